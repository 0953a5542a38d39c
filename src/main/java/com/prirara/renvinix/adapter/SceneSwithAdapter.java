/*
 * Lists the current light's scenes with gear and use counts and a button to switch to each one.
 * Tapping it makes that scene active, broadcasts the change, writes a BrightAllDelete command over
 * BLE, adds one use to the now-active scene and closes the activity. The constructor and reload()
 * both need a current light.
 */
package com.prirara.renvinix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.cmd.BrightAllDelete;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Scene;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;

/**
 * 描述:场景切换适配器
 */
public class SceneSwithAdapter extends QuickAdapter<Scene> {

    public SceneSwithAdapter(Context context) {
        super(context, R.layout.item_sence_swith);
        addAll(DataManager.getInstance().getData().currLight().getScenes());
    }

    @Override
    protected void convert(final BaseAdapterHelper helper, final Scene item) {
        helper.setText(R.id.sence_swith_name, item.getName());
        helper.setText(R.id.sence_swith_gear_count, "" + item.getGears().size());
        helper.setText(R.id.sence_swith_use_count, "" + item.getUseCount());

        Button setBtn = helper.getView(R.id.scene_swith_setting_btn);
        // A checked scene shows the enabled text with its button disabled, so it cannot be chosen
        // again; other rows re-enable the button because views are reused.
        if (item.isCheck()) {
            helper.setText(R.id.scene_swith_setting_btn, context.getResources().getString(R.string.comm_enabled));
            setBtn.setEnabled(false);
        } else {
            helper.setText(R.id.scene_swith_setting_btn, context.getResources().getString(R.string.comm_enables));
            setBtn.setEnabled(true);
        }

        helper.setOnClickListener(R.id.scene_swith_setting_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置场景
                DataManager.getInstance().getData().currLight().setCurrScene(item.getId());
                //发广播
                BaseMagicActivity activity = (BaseMagicActivity) helper.getView().getContext();
                activity.sendDataChangeBroadcast(BroadType.SCENE_SWITH, null);
                //写入灯里
                BleHepler.getSelf().writeData(new BrightAllDelete().toByte());

                //增加一次使用次数
                DataManager.getInstance().getData().currLight().currScene().userCount();
                // Closes the hosting activity only after the switch, broadcast, write and count
                // above have run.
                activity.finish();
            }
        });

    }

    public void reload() {
        replaceAll(DataManager.getInstance().getData().currLight().getScenes());
    }
}
