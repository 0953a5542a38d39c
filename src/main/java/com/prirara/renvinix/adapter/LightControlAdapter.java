/*
 * Binds the gears of the current light's current scene to expandable list rows. Each row shows a
 * level choice (type 0 to 2), a mode choice (1 to 4) and a brightness bar. Any user change updates
 * the Gear in place, writes a BrightWrite ADD_UPDATE command over BLE for that gear number, and
 * asks DataManager to sync with the server. Delete and expand taps are passed to the
 * LightControClickListener. The ListView is cached on the first getView so that brightness drags
 * can stop the list from scrolling.
 */
package com.prirara.renvinix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prirara.renvinix.R;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.cmd.BrightWrite;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.listener.LightControClickListener;
import com.prirara.renvinix.widget.BrightProgressView;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;
import com.renvinix.znlib.common.MyLogger;

public class LightControlAdapter extends QuickAdapter<Gear> {
    private MyLogger logger = MyLogger.getLogger(LightControlAdapter.class.getSimpleName());
    /**
     * Captured in getView before any row is bound. The brightness touch handlers depend on it
     * being set.
     */
    private ListView mListView;
    private LightControClickListener listener;

    public LightControlAdapter(Context context, LightControClickListener listener) {
        super(context, R.layout.item_light_control_footer);
        this.listener = listener;
        // Both the scene and its gear list may be null, and then the adapter starts empty.
        if (DataManager.getInstance().getData().currLight().currScene() != null) {
            if (DataManager.getInstance().getData().currLight().currScene().getGears() != null) {
                addAll(DataManager.getInstance().getData().currLight().currScene().getGears());
            }
        }
    }

    @Override
    protected void convert(BaseAdapterHelper helper, final Gear item) {
        helper.setText(R.id.satll_name, String.format(helper.getView().getContext().getResources().getString(R.string.fragment_light_control_gear_name), item.getNumber()));
        helper.setText(R.id.light_bright, String.format(helper.getView().getContext().getResources().getString(R.string.comm_percentage), item.getBright()));
        RadioGroup modelRg = helper.getView(R.id.model_r);

        RadioGroup stallRg = helper.getView(R.id.light_rg);
        //灯型不是M2或M3时隐藏档位选择，M2时隐藏第三档
        RadioButton button3 = helper.getView(R.id.light_rb3);
        // The level group is shown only for lights whose real name contains M2 or M3. For M2, the
        // third level button is hidden as well.
        if (!DataManager.getInstance().getData().currLight().getRealName().contains("M3") && !DataManager.getInstance().getData().currLight().getRealName().contains("M2"))
            stallRg.setVisibility(View.GONE);
        else
            stallRg.setVisibility(View.VISIBLE);
        if (DataManager.getInstance().getData().currLight().getRealName().contains("M2"))
            button3.setVisibility(View.GONE);
        // The listener is cleared before check() so that restoring the saved level does not fire a
        // BLE write and a server sync while rows are being bound.
        stallRg.setOnCheckedChangeListener(null);
        // Type 0, 1 and 2 select the first, second and third level button and icon. Any other
        // value leaves the group's previous check as it was.
        switch (item.getType()) {
            case 0:
                stallRg.check(R.id.light_rb1);
                helper.setImageResource(R.id.light_icon, R.drawable.check_1);
                break;
            case 1:
                stallRg.check(R.id.light_rb2);
                helper.setImageResource(R.id.light_icon, R.drawable.check_2);
                break;
            case 2:
                stallRg.check(R.id.light_rb3);
                helper.setImageResource(R.id.light_icon, R.drawable.check_3);

                break;
        }
        stallRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.light_rb1:
                        item.setType(0);
                        break;
                    case R.id.light_rb2:
                        item.setType(1);
                        break;
                    case R.id.light_rb3:
                        item.setType(2);
                        break;
                }
                Log.e("checkedId", item.getType() + " 1 " + item.getBright() + " " + item.getModel());
                // The command carries the gear number and its current type, brightness and mode,
                // so each change resends the whole gear state.
                BleHepler.getSelf().writeData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(item.getNumber()).PwmBright(item.getType(), 1, item.getBright(), item.getModel()).toByte());
                DataManager.getInstance().syncServerData(null);
            }
        });
        // Cleared for the same reason as the level group: check() below must not count as a user
        // change.
        modelRg.setOnCheckedChangeListener(null);
        // Mode 1, or any unlisted mode, keeps the mode-1 label. Only 1 to 4 check a button.
        int strId = R.string.fragment_light_control_mode_1;
        switch (item.getModel()) {
            case 1:
                modelRg.check(R.id.light_iv);
                break;
            case 2:
                strId = R.string.fragment_light_control_mode_2;
                modelRg.check(R.id.sos_iv);
                break;
            case 3:
                strId = R.string.fragment_light_control_mode_3;
                modelRg.check(R.id.flashon_iv);
                break;
            case 4:
                strId = R.string.fragment_light_control_mode_4;
                modelRg.check(R.id.note_iv);
                break;
        }
        helper.setText(R.id.light_mode, helper.getView().getContext().getString(strId));
        //根据展开状态切换显示内容
        if (item.isCheck()) {
            helper.setImageResource(R.id.pull_iv, R.drawable.icon_pull_up);
            helper.setVisible(R.id.light_state_layout, false);
            helper.setVisible(R.id.light_stall_info_layout, true);
            helper.setVisible(R.id.light_control_delete_gear_btn,true);
        } else {
            helper.setImageResource(R.id.pull_iv, R.drawable.icon_pull_down);
            helper.setVisible(R.id.light_state_layout, true);
            helper.setVisible(R.id.light_stall_info_layout, false);
            helper.setVisible(R.id.light_control_delete_gear_btn,false);
        }
        //设置亮度控制
        initBrightView(helper, item);
        //删除gear
        helper.setOnClickListener(R.id.light_control_delete_gear_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteGear(item);
                }
            }
        });

        //条目点击效果
        helper.setOnClickListener(R.id.light_control_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The row height is passed so the listener can size or scroll for the expanded
                    // view.
                    listener.onOpenViewClick(item, helper.getView().getHeight());
                }
            }
        });

        modelRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to mode 1 if the checked id matches none of the four buttons.
                int id = 1;
                switch (checkedId) {
                    case R.id.light_iv:
                        id = 1;
                        break;
                    case R.id.sos_iv:
                        id = 2;
                        break;
                    case R.id.flashon_iv:
                        id = 3;
                        break;
                    case R.id.note_iv:
                        id = 4;
                        break;
                }
                item.setModel(id);
                BleHepler.getSelf().writeData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(item.getNumber()).PwmBright(item.getType(), 1, item.getBright(), item.getModel()).toByte());
                DataManager.getInstance().syncServerData(null);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (mListView == null)
            mListView = (ListView) parent;
        return super.getView(position, convertView, parent);
    }

    /**
     * 设置亮度
     *
     * @param item
     */
    private void initBrightView(BaseAdapterHelper helper, final Gear item) {
        final BrightProgressView brightView = helper.getView(R.id.brightProgressView);
        brightView.setProgress(item.getBright());
        brightView.setOnBrightTouchListener(new BrightProgressView.OnBrightTouchListener() {
            @Override
            public void onUpEvent(int progress) {
                // The list gets its touch handling back on release, then the new brightness is
                // stored and sent.
                mListView.requestDisallowInterceptTouchEvent(false);
                item.setBright(progress);
                Log.e(TAG, "onUpEvent: " + item.getType() + " 1 " + item.getBright() + " " + item.getModel());
                BleHepler.getSelf().writeData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(item.getNumber()).PwmBright(item.getType(), 1, item.getBright(), item.getModel()).toByte());
                //修改亮度界面
                reload();
                DataManager.getInstance().syncServerData(null);
            }

            @Override
            public void onDownEvent(int progress) {
                // Down and move block the ListView from taking the gesture, so a drag on the bar
                // changes brightness instead of scrolling the list.
                mListView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onMoveEvent(int progress) {
                mListView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onCancelEvent(int progress) {
                // A cancelled drag releases the list but leaves the brightness unchanged and sends
                // nothing.
                mListView.requestDisallowInterceptTouchEvent(false);
            }
        });
    }

    /**
     * reload
     */
    public void reload() {
        // These are the same null checks as the constructor; if either is null, the current rows
        // are kept.
        if (DataManager.getInstance().getData().currLight().currScene() != null) {
            if (DataManager.getInstance().getData().currLight().currScene().getGears() != null) {
                replaceAll(DataManager.getInstance().getData().currLight().currScene().getGears());
            }
        }
    }
}
