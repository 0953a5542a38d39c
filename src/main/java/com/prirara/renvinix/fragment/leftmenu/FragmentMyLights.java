/*
 * Shows the saved lights in a pull-to-refresh list and lets the user connect, disconnect, rename
 * or delete each one over BLE. Row actions arrive through listeners handed to the adapter. The
 * results of BLE actions come back later as broadcast types in dataChangeHander, which reloads the
 * adapter, hides the loading indicator and clears pending state. The fields currConnectLight and
 * isDisconnect carry state from a user action to that later broadcast. Each onResume asks for
 * Bluetooth if it is off, then rebuilds the adapter and listeners through getOtaList.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.FindLightActivity;
import com.prirara.renvinix.adapter.MyLightAdapter;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.BleScanCallback;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.OtaNameList;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.prirara.renvinix.listener.ConntctLightClickListener;
import com.prirara.renvinix.listener.DeleteClickListener;
import com.prirara.renvinix.listener.MyLightClickListener;
import com.prirara.renvinix.listener.MyLightNameClickListener;
import com.prirara.renvinix.utils.ModifyNameDialog;
import com.renvinix.znlib.common.MyToast;
import com.zhy.http.okhttp.OkHttpUtils;

import cz.msebera.android.httpclient.util.TextUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的灯
 */
public class FragmentMyLights extends BaseLeftMenu {

    private Button addLightBtn;
    private ListView listView;
    /** 没有数据 */
    private LinearLayout noDataLayout;

    private MyLightAdapter adapter;

    /** 等待蓝牙开启后连接的灯 */
    private Light currConnectLight;

    private PtrFrameLayout prtLayout;

    /**
     * True only between a user-started disconnect and the next BLE_DISCONNECTED, so a link lost
     * for other reasons shows no success toast.
     */
    private boolean isDisconnect = false;

    private DeleteClickListener deleteClickListener = new DeleteClickListener() {

        @Override
        public void setDeleteLightClick(Light light) {
            // A connected light cannot be removed, so the user has to disconnect it first; after
            // removal the MY_LIGHT broadcast reloads the list and switches to the empty view if
            // none are left.
            if (light.isConnected()) {
                MyToast.showShort(R.string.activity_edit_light_undelete);
                return;
            }
            DataManager.getInstance().getData().removeLight(light);
            sendDataChangeBroadcast(BroadType.MY_LIGHT,
                                    null);
        }
    };

    private MyLightNameClickListener lightNameClickListen = new MyLightNameClickListener() {

        @Override
        public void setLightNameClick(final Light light) {
            final ModifyNameDialog modifyNameDialog = new ModifyNameDialog(getActivity());
            modifyNameDialog.setSureButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String text = modifyNameDialog.getContextText();
                    // A null or empty name is rejected and the dialog stays open, so the user can
                    // retry.
                    if (!TextUtils.isEmpty(text)) {
                        light.setName(text);
                        // The rename is saved first, then broadcast, so this fragment's MY_LIGHT
                        // case redraws the list with the new name.
                        DataManager.getInstance().getData().addOrUpdateLight(light);
                        sendDataChangeBroadcast(BroadType.MY_LIGHT,
                                                null);
                        modifyNameDialog.dismiss();
                    } else {
                        MyToast.showShort(R.string.activity_edit_light_name_null);
                    }
                }
            });
            modifyNameDialog.show();
        }

    };

    private MyLightClickListener lightClickListen = new MyLightClickListener() {

        @Override
        public void setLightClick(Light light) {
            // The check looks at whether the phone has any connection, not whether the tapped
            // light is the connected one.
            if (BleHepler.getBleApi().isConnected()) {
                sendDataChangeBroadcast(BroadType.BLE_FORWARD_PAGE, null);
            } else {
                MyToast.showLong(R.string.activity_scene_manager_light_disconnent);
            }
        }
    };

    private ConntctLightClickListener conntctLightListener = new ConntctLightClickListener() {

        @Override
        public void connectLight(Light light) {
            if (!BleHepler.getBleApi().isBtEnabled()) {
                // Bluetooth is off, so the light is kept here and the connection is started later
                // in the handler for BLE_OPENED. The light is cleared again after BLE_CONNECTED or
                // BLE_DISCONNECTED.
                currConnectLight = light;
                BleHepler.getBleApi().openBluetooth();
                return;
            }
            if (light.isConnected()) {
                // 断开灯连接
                showLoading();
                isDisconnect = true;
                // Setting this flag makes the handler for BLE_DISCONNECTED show the "disconnected"
                // toast once the disconnect is reported.
                BleHepler.getBleApi().disconnect();// 断开灯
            } else {
                // 手机只有跟一个灯连接
                if (BleHepler.getBleApi().isConnected()) {
                    MyToast.showShort(R.string.fragment_my_light_want_connection);
                } else {
                    // 连接灯
                    showLoading();
                    // The loading indicator stays up until BLE_CONNECTED or BLE_DISCONNECTED hides
                    // it in dataChangeHander.
                    BleHepler.getBleApi().connect(light.getMac());
                }
            }
        }
    };

    @Override
    public View initFragmentView() {
        View view = getInflater().inflate(R.layout.fragment_my_light, null);
        prtLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_main);
        listView = (ListView) view.findViewById(R.id.my_light_listview);
        noDataLayout = (LinearLayout) view.findViewById(R.id.light_no_data_layout);
        addLightBtn = (Button) view.findViewById(R.id.add_light_btn);
        return view;
    }

    @Override
    public void initEvent() {
        addLightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the screen for finding and adding lights.
                forward(FindLightActivity.class);
            }
        });
    }

    @Override
    public void initData() {
        // All setup goes through getOtaList, which onResume also calls, so the adapter and its
        // listeners are rebuilt on every resume.
        getOtaList();
    }

    private void getOtaList() {
        // A new adapter replaces the previous one, which is why initListener reattaches every row
        // listener each time.
        adapter = new MyLightAdapter(getActivity());
        listView.setAdapter(adapter);
        // The request is asynchronous, so initListener runs before any response. On success the
        // "data" object is parsed with Gson into OtaNameList and its rows go to the adapter. A
        // JSONException is only printed, and the list is shown without those rows.
        OkHttpUtils.get().url(RequestURL.CHECK_CAR_LIGHT_WAR).build().execute(new MagicCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                if (json != null) {
                    try {
                        JSONObject data = json.getJSONObject("data");
                        OtaNameList otaNameList = new Gson().fromJson(data.toString(),
                                                                      OtaNameList.class);
                        adapter.notifyData(otaNameList.getRows());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        initListener();
    }

    private void initListener() {
        visibilityView();
        adapter.setLightListener(lightClickListen);
        adapter.setConnectLightListener(conntctLightListener);
        adapter.setLightNameClick(lightNameClickListen);
        adapter.setDeleteLightClick(deleteClickListener);
        // The list is read once when the handler is installed, and every pull-to-refresh resets
        // RSSI on that same list object.
        final List<Light> lightList = DataManager.getInstance().getData().getLights();
        prtLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
                                                                     header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With Bluetooth off no scan starts, so the refresh header is closed here;
                // otherwise the scan's end() callback closes it.
                if (!BleHepler.getBleApi().isBtEnabled()) {
                    MyToast.showShort(R.string.my_light_no_open_bluetooth);
                    frame.refreshComplete();
                    return;
                }
                reloadRssi(lightList);
            }
        });
    }

    private void reloadRssi(List<Light> list) {
        if (list != null && list.size() > 0) {
            // Before each scan, connected lights get RSSI 4 and all others get -1. Scan results
            // reported through FOUND_DEVICE then overwrite these values.
            for (Light light : list) {
                if (light.isConnected()) {
                    light.setRssi(4);
                } else {
                    light.setRssi(-1);
                }
            }
        }
        // end() runs when the scan stops. It redraws the rows with the RSSI values set by
        // FOUND_DEVICE and closes the refresh header.
        BleHepler.getBleApi().startScanning(new BleScanCallback() {

            @Override
            public void end() {
                adapter.notifyDataSetChanged();
                prtLayout.refreshComplete();
            }
        });
    }

    @Override
    public void dataChangeHander(int type, Bundle bundle) {
        // The base class handles the broadcast first, then this fragment reacts to the types it
        // cares about.
        super.dataChangeHander(type, bundle);
        switch (type) {
        case BroadType.MY_LIGHT:// 灯操作
            visibilityView();
            adapter.reload();
            break;
        // The list is reloaded to show the changed states before the BLE helper is torn down.
        case BroadType.BLE_CLOSE:
            adapter.reload();
            BleHepler.destory();
            break;
        case BroadType.FOUND_DEVICE:
            // The bundle is read for "mac" and "rssi". A MAC that matches no saved light changes
            // nothing, but the list is still reloaded.
            String mac = bundle.getString("mac");
            Light light = DataManager.getInstance().getData().findLight(mac);
            if (light != null) {
                light.setRssi(bundle.getInt("rssi"));
            }
            adapter.reload();
            break;
        case BroadType.BLE_CONNECTED:
            MyToast.showShort(R.string.fragment_my_light_success);
            adapter.reload();
            // Clearing the pending light keeps a later BLE_OPENED from starting a second
            // connection.
            currConnectLight = null;
            hideLoading();
            // 利用广播取刷新灯状态
            sendDataChangeBroadcast(BroadType.BLE_FORWARD_PAGE, null);
            break;
        case BroadType.BLE_DISCONNECTED:
            // 刷新灯RSSI
            reloadRssi(DataManager.getInstance().getData().getLights());
            if (isDisconnect) {
                MyToast.showShort(R.string.fragment_my_light_disconnected_success);
                isDisconnect = false;
            }
            hideLoading();
            currConnectLight = null;
            adapter.reload();
            break;
        case BroadType.BLE_OPENED:
            // Set only when connectLight found Bluetooth off, so this connects the light the user
            // tapped once Bluetooth is on.
            if (currConnectLight != null) {
                showLoading();
                BleHepler.getBleApi().connect(currConnectLight.getMac());// 连接灯
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Bluetooth prompt is shown before the list and the server request are rebuilt.
        openBluetooth();
        getOtaList();
    }

    /**
     * 判断显示控件
     */
    private void visibilityView() {
        // A null or empty list hides the pull-to-refresh container and shows the no-data layout
        // instead.
        List<Light> list = DataManager.getInstance().getData().getLights();
        if (list != null && list.size() > 0) {
            prtLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            prtLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 打开蓝牙
     */
    private void openBluetooth() {
        if (!BleHepler.getBleApi().isBtEnabled()) {
            // The dialog is built only while Bluetooth is off, and its callback() asks the BLE
            // layer to turn it on.
            new CustomTextViewDialog(getContext()) {

                @Override
                public void callback() {
                    BleHepler.getBleApi().openBluetooth();
                }
            }.setMessage(R.string.dialog_open_bluetooth_content).show();
        }
    }
}
