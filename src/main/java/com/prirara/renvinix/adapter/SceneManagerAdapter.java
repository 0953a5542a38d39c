/*
 * Lists the current light's scenes and labels the one whose id matches its active scene as
 * enabled; with no current light the list starts empty and reload() keeps the rows it has.
 */
package com.prirara.renvinix.adapter;

import android.content.Context;

import com.prirara.renvinix.R;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Scene;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;

/**
 * 描述:场景管理适配器
 */
public class SceneManagerAdapter extends QuickAdapter<Scene> {

    public SceneManagerAdapter(Context context) {
        super(context, R.layout.item_secene);
        if (DataManager.getInstance().getData().currLight() != null) {
            addAll(DataManager.getInstance().getData().currLight().getScenes());
        }
    }

    @Override
    protected void convert(BaseAdapterHelper helper, Scene item) {
        helper.setText(R.id.scene_name, item.getName());
        // Unlike the constructor and reload(), this assumes a current light with an active scene;
        // other rows get an empty label so reused views are cleared.
        helper.setText(R.id.scene_enabled, (DataManager.getInstance().getData().currLight().currScene().getId() == item.getId()) ? helper.getView().getContext().getString(R.string.comm_enabled) : "");
    }

    public void reload() {
        if (DataManager.getInstance().getData().currLight() != null) {
            replaceAll(DataManager.getInstance().getData().currLight().getScenes());
        }
    }
}
