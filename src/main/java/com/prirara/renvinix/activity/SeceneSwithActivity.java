/*
 * Lists the current light's scenes with the active one checked, and reloads the list when scene or
 * connection events arrive. initData sets each Scene's check flag by comparing ids with the
 * light's current scene before building the adapter. The adapter is given only the activity, not
 * sceneList.
 */
package com.prirara.renvinix.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.adapter.SceneSwithAdapter;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Scene;

import java.util.List;

public class SeceneSwithActivity extends BaseMagicActivity {

    private ListView enableListView;
    private SceneSwithAdapter adapter;
    private List<Scene> sceneList;

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_secene_swith);
        enableListView = (ListView) findViewById(R.id.enable_listview);
    }

    @Override
    public void initData() {
        sceneList = DataManager.getInstance().getData().currLight().getScenes();

        Scene currentScene = DataManager.getInstance().getData().currLight().currScene();
        // Every scene is visited so stale flags from an earlier visit are cleared. If no id
        // matches the current scene, none end up checked.
        for (Scene scene : sceneList) {
            if (currentScene.getId() == scene.getId()) {
                scene.setCheck(true);
            } else {
                scene.setCheck(false);
            }
        }

        adapter = new SceneSwithAdapter(this);
        enableListView.setAdapter(adapter);
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void dataChangeHander(int actionId, Bundle bundle) {
        super.dataChangeHander(actionId, bundle);
        switch (actionId) {
            case BroadType.SCENE_TYEP:
            case BroadType.DELETE_SCENE: {
                adapter.reload();
                break;
            }
            // After a reconnect, the scene list is fetched again from the current light before the
            // adapter reloads.
            case BroadType.BLE_CONNECTED:
                sceneList = DataManager.getInstance().getData().currLight().getScenes();
                adapter.reload();
                break;
        }
    }

}
