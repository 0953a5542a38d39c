/*
 * Lists the gears of a scene being edited in EditSceneActivity, sorted by Gear's natural order,
 * and lets each be deleted after a confirmation dialog. setGearList() must run before reload(),
 * and setScene() before any delete is confirmed, since both fields are read then. Deleting a gear
 * of the light's active scene also writes delete commands to the light through the activity and
 * syncs to the server once the write succeeds; a gear of another scene is removed only from the
 * adapter's list. Either way the list is re-sorted, the activity reloads its data and a
 * scene-change broadcast is sent.
 */
package com.prirara.renvinix.adapter;

import android.view.View;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.activity.EditSceneActivity;
import com.prirara.renvinix.cmd.BrightAllDelete;
import com.prirara.renvinix.cmd.BrightWrite;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述:编辑模式中档位的显示
 */
public class SceneGearAdapter extends QuickAdapter<Gear> {
    private Scene scene;
    private EditSceneActivity mActivity;
    private List<Gear> gearLists;

    public SceneGearAdapter(EditSceneActivity activity) {
        super(activity, R.layout.item_scene_gear);
        this.mActivity = activity;
    }

    /**
     * Keeps the caller's list by reference and sorts it in place, so the caller sees the new order
     * too.
     */
    public void setGearList(List<Gear> gears) {
        gearLists = gears;
        Collections.sort(gearLists);
        addAll(gearLists);
    }

    public void setScene(Scene currScene) {
        this.scene = currScene;
    }

    @Override
    protected void convert(final BaseAdapterHelper helper, final Gear item) {
        // Gear number and brightness fill placeholders in localized format strings.
        helper.setText(R.id.gear_name_tv, String.format(helper.getView().getContext().getResources().getString(R.string.fragment_light_control_gear_name), item.getNumber()));
        helper.setText(R.id.gear_bright, String.format(helper.getView().getContext().getResources().getString(R.string.comm_percentage), item.getBright()));
        int txt = R.string.fragment_light_control_mode_1;
        // Models 1 to 4 each pick their own label; any other value keeps the mode 1 label.
        switch (item.getModel()) {
            case 1:
                txt = R.string.fragment_light_control_mode_1;
                break;
            case 2:
                txt = R.string.fragment_light_control_mode_2;
                break;
            case 3:
                txt = R.string.fragment_light_control_mode_3;
                break;
            case 4:
                txt = R.string.fragment_light_control_mode_4;
                break;
        }
        helper.setText(R.id.gear_mode, helper.getView().getContext().getString(txt));

        helper.setOnClickListener(R.id.scene_delete_gear_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出确定提示框
                CustomTextViewDialog tipDialog = new CustomTextViewDialog(context) {
                    @Override
                    public void callback() {
                        //删除的档位是当前场景的档位
                        BaseMagicActivity activity = (BaseMagicActivity) helper.getView().getContext();
                        // Compares by id the light's active scene with the scene given to
                        // setScene().
                        if (DataManager.getInstance().getData().currLight().currScene().getId() == scene.getId()) {
                            //删除灯里档位
                            DataManager.getInstance().getData().currLight().currScene().removeGear(item);
                            List<byte[]> byteDatas = new ArrayList<>();
                            // Two commands in order: a DELETE for this gear's number, built from
                            // its type, brightness and model, then BrightAllDelete.
                            byteDatas.add(new BrightWrite().flag(BrightWrite.FLAG.DELETE).whitch(item.getNumber()).PwmBright(item.getType(), 1, item.getBright(), item.getModel()).toByte());
                            byteDatas.add(new BrightAllDelete().toByte());
                            activity.whiteData(byteDatas, new BaseMagicActivity.Callback() {
                                @Override
                                public void success() {
                                    // The server sync runs only after the write reports success.
                                    DataManager.getInstance().syncServerData(null);
                                }
                            });
                        } else {
                            //删除的不是当前场景的档位,不需要向灯里写数据
                            gearLists.remove(item);
                        }
                        // Runs for both branches: re-sorts gearLists and replaces the shown rows
                        // with it.
                        reload();
                        //刷新页面
                        mActivity.initData();
                        //发送广播
                        mActivity.sendDataChangeBroadcast(BroadType.SCENE_TYEP, null);
                    }
                };
                tipDialog.setMessage(R.string.activity_scene_edit_remove_gear);
                tipDialog.show();
            }
        });
    }

    /**
     * Sorts gearLists in place, so setGearList() must have supplied it.
     */
    public void reload() {
        Collections.sort(gearLists);
        replaceAll(gearLists);
    }
}
