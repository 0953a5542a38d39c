/*
 * Lists the scenes of the current light and lets the user open one for editing, add a new one, or
 * delete one with a long press. The light and its scene list are read in initData and read again
 * on BLE_CONNECTED or INFO_RECEIVED_COMPLETE. Click positions index straight into sceneList. If
 * there is no current light, the user gets a toast and is sent to MainActivity with the my-light
 * menu item selected.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.EditSceneActivity;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.adapter.SceneManagerAdapter;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.renvinix.znlib.common.MyToast;

import java.util.List;

/**
 * 场景管理
 */
public class FragmentSceneManager extends BaseLeftMenu {

    private LinearLayout noDataLayout;
    private SceneManagerAdapter adapter;
    private ListView scenceListView;
    private Button addSceneBtn;

    /**
     * This is the list object returned by light.getScenes(). It stays null when initData finds no
     * current light.
     */
    private List<Scene> sceneList;

    private Light light;

    @Override
    public View initFragmentView() {
        View view = getInflater().inflate(R.layout.fragment_scene_manager, null);
        scenceListView = (ListView) view.findViewById(R.id.scene_listview);
        noDataLayout = (LinearLayout) view.findViewById(R.id.scene_no_data_layout);
        addSceneBtn = (Button) view.findViewById(R.id.add_scene_btn);
        return view;
    }

    @Override
    public void initData() {
        light = DataManager.getInstance().getData().currLight();
        adapter = new SceneManagerAdapter(getContext());
        scenceListView.setAdapter(adapter);
        // Without a current light, sceneList and the views are not set up, and "home_show_index"
        // tells MainActivity to open the my-light page.
        if (light != null) {
            sceneList = light.getScenes();
            initVisibilityView();
        } else {
            MyToast.showShort(R.string.activity_scene_manager_no_light);
            Bundle bundle = new Bundle();
            bundle.putInt("home_show_index", R.id.menu_my_light);
            forward(MainActivity.class, bundle);
        }
    }

    private void initVisibilityView() {
        // A null or empty scene list shows the no-data layout in place of the list.
        if (sceneList != null && sceneList.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            scenceListView.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            scenceListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initEvent() {
        scenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // "scene_edit_edit" and the scene id tell EditSceneActivity to edit an existing
                // scene; toEditScene sends "scene_edit_add" with no id.
                bundle.putString("scene_edit_type", "scene_edit_edit");
                bundle.putLong("scene_id", sceneList.get(position).getId());
                forward(EditSceneActivity.class, bundle);
            }
        });
        scenceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Scene scene = sceneList.get(position);
                // The current light's active scene, matched by id, cannot be deleted; every other
                // scene first gets a confirmation dialog.
                if (DataManager.getInstance().getData().currLight().currScene().getId() != scene.getId()) {
                    new CustomTextViewDialog(getContext()) {

                        @Override
                        public void callback() {
                            // The scene is removed from the light only when its id is still in
                            // sceneList.
                            for (int i = 0; i < sceneList.size(); i++) {
                                Scene sc = sceneList.get(i);
                                if (sc.getId() == scene.getId()) {// 删除同一个场景
                                    light.removeScene(scene);
                                    break;
                                }
                            }
                            adapter.reload();
                        }
                    }.setMessage(R.string.dialog_delete_scene_content).show();
                } else {
                    MyToast.showShort(R.string.activity_scene_currScene_scene);
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // the same touch.
                return true;
            }
        });
        addSceneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toEditScene();
            }
        });
    }

    /**
     * 添加场景
     */
    private void toEditScene() {
        Bundle bundle = new Bundle();
        bundle.putString("scene_edit_type", "scene_edit_add");
        forward(EditSceneActivity.class, bundle);
    }

    @Override
    public void dataChangeHander(int type, Bundle bundle) {
        super.dataChangeHander(type, bundle);
        switch (type) {
        // These types only refresh the views and keep the same sceneList reference.
        case BroadType.SCENE_TYEP:
        case BroadType.DELETE_SCENE:
            initVisibilityView();
            adapter.reload();
            break;
        case BroadType.BLE_CONNECTED:
        case BroadType.INFO_RECEIVED_COMPLETE:
            // After a connection or a completed info transfer, the light and sceneList are read
            // again from DataManager, so the screen follows the current light's data.
            light = DataManager.getInstance().getData().currLight();
            sceneList = light.getScenes();
            adapter.reload();
            initVisibilityView();
            break;
        }
    }

}
