/*
 * Scans for Bluetooth LE lights that are not yet stored in DataManager and lists them for
 * selection. onResume checks location services, asks to turn Bluetooth on, and starts a
 * pull-to-refresh 200 ms later. The refresh handler resets signal strengths and starts a scan.
 * Devices arrive as FOUND_DEVICE broadcasts in dataChangeHander and are merged by MAC into
 * lightList, which the adapter shares. When the scan ends, the list or the empty text is shown,
 * and tapping a row toggles its check flag.
 */
package com.prirara.renvinix.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.renvinix.R;
import com.prirara.renvinix.adapter.FindLightAdapter;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.BleScanCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.renvinix.znlib.common.MyToast;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 搜素灯列表
 */
public class FindLightActivity extends BaseMagicActivity {

    /**
     * The adapter holds this same list, so entries are changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<Light> lightList = new ArrayList<>();
    private FindLightAdapter adapter;
    private ListView lightListView;
    private TextView emptyTxt;
    private PtrFrameLayout prtLayout;
    private TextView openLocationServices;

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
        setTitle(getString(R.string.app_name));
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_find_light);
        lightListView = (ListView) findViewById(R.id.find_light_listview);
        emptyTxt = (TextView) findViewById(R.id.bluetooth_info_btn);
        prtLayout = (PtrFrameLayout) findViewById(R.id.ptr_main);
        openLocationServices = (TextView) findViewById(R.id.open_location_services);
        // The link is shown only while checkLocationServices finds both the GPS and the network
        // provider off.
        openLocationServices.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    @Override
    public void initData() {
        // The permission request is asynchronous, so the refresh handler is installed at once and
        // pulling works either way.
        initPermission();
        initAutoFresh();
        adapter = new FindLightAdapter(this, lightList);
        lightListView.setAdapter(adapter);
    }

    private void initPermission() {
        // Below Android M, permissions are granted at install time and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断用户是否已经给过下级权限 ,ACCESS_FINE_LOCATION和ACCESS_COARSE_LOCATION同属一组 如果给过租权限则不需要再次给出提示框
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Both branches make the same request with code 1, which
                    // onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1); //自定义的code
                    Log.d("info:", "-----get--Permissions--success--1-");
                } else {
                    Log.d("info:", "-----get--Permissions--success--2-");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                if (checkLocationServices()) {
                    initAutoFresh();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each result is handled on its own; a denial shows a toast and opens this app's details
        // screen in system settings.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了"始终允许"
                    initAutoFresh();
                    Log.d("info:", "-----get--Permissions--success--3-");
                } else {
                    Toast.makeText(this, "请在设置中更改定位权限", Toast.LENGTH_SHORT).show();
                    Log.d("info:", "-----get--Permissions--success--4-");
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // If the explicit settings component cannot be resolved, it is cleared and the
                    // plain ACTION_APPLICATION_DETAILS_SETTINGS intent is used.
                    if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
                    startActivityForResult(intent, 1);
                }
            }
        }
    }


    private void initAutoFresh() {
        prtLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // With Bluetooth off, the refresh is ended at once so the header does not keep
                // spinning.
                if (!BleHepler.getBleApi().isBtEnabled()) {
                    MyToast.showShort(R.string.my_light_no_open_bluetooth);
                    prtLayout.refreshComplete();
                    return;
                }
                // Every listed light is set to -1 before scanning, and a FOUND_DEVICE broadcast
                // overwrites it. Entries are never removed, so a light out of range keeps -1.
                if (lightList != null && lightList.size() > 0) {
                    for (Light light : lightList) {
                        // 搜索灯的时候信号强度为-1
                        light.setRssi(-1);
                    }
                }
                // Results reach this screen as broadcasts, not through this callback; end only
                // runs when the scan is over.
                BleHepler.getBleApi().startScanning(new BleScanCallback() {
                    @Override
                    public void end() {
                        adapter.notifyDataSetChanged();
                        prtLayout.refreshComplete();

                        // Shows the empty text in place of the list when the scan found nothing.
                        if (lightList.isEmpty()) {
                            lightListView.setVisibility(View.GONE);
                            emptyTxt.setVisibility(View.VISIBLE);
                        } else {
                            lightListView.setVisibility(View.VISIBLE);
                            emptyTxt.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    @Override
    public void initEvent() {
        lightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check state lives on the Light object itself, so it survives later signal
                // updates of that entry.
                Light light = lightList.get(position);
                if (light.getIsCheck()) {
                    light.setIsCheck(false);
                } else {
                    light.setIsCheck(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including from the settings screens, so the link and
        // the Bluetooth prompt follow the current state.
        checkLocationServices();
        openBluetooth();
        prtLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts a refresh in code, which runs onRefreshBegin and so a scan.
                prtLayout.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    public void dataChangeHander(int type, Bundle data) {
        super.dataChangeHander(type, data);
        switch (type) {
            // The bundle carries "mac", "name" and "rssi"; the name is stored both as the display
            // name and as the real name.
            case BroadType.FOUND_DEVICE:
                Light light = new Light();
                String mac = data.getString("mac");
                String name = data.getString("name");
                light.setName(name);
                light.setRealName(name);
                light.setMac(mac);
                light.setRssi(data.getInt("rssi"));
                light.setType(getString(R.string.activity_edit_light_type));

                // 如果这个灯已经存在于手机了则不显示在扫描列表
                if (DataManager.getInstance().getData().findLight(light.getMac()) == null) {
                    Light listedLight = isContain(light.getMac());
                    // 当前没有到列表里进行刷新
                    if (listedLight == null) {
                        lightList.add(light);
                    } else {
                        // 如果已经添加过则只更新信号强度
                        listedLight.setRssi(data.getInt("rssi"));
                    }
                    adapter.notifyDataSetChanged();
                }

                break;
            case BroadType.BLE_OPENED:
                // Reruns initData, which requests permission again, reinstalls the refresh handler
                // and builds a new adapter over the same list.
                initData();
                break;
            case BroadType.BLE_CLOSE:
                BleHepler.destory();
                break;
        }
    }

    /**
     * Linear, exact search by MAC; returns null when the list is empty or has no match.
     */
    private Light isContain(String mac) {
        if (lightList != null && lightList.size() > 0) {
            for (int i = 0; i < lightList.size(); i++) {
                if (TextUtils.equals(lightList.get(i).getMac(), mac)) {
                    return lightList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 如果蓝牙没有打开则给出蓝牙打开对话框
     */
    private void openBluetooth() {
        // Shown on every resume while Bluetooth is off; confirming initializes the Bluetooth API
        // before asking it to turn Bluetooth on.
        if (!BleHepler.getBleApi().isBtEnabled()) {
            new CustomTextViewDialog(this) {
                @Override
                public void callback() {
                    BleHepler.getBleApi().initialize();
                    BleHepler.getBleApi().openBluetooth();
                }
            }.setMessage(R.string.dialog_open_bluetooth_content).show();
        }
    }


    /**
     * 没有就打开定位
     */
    private boolean checkLocationServices() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled. The method
        // returns true when both are off and the link is shown, and false otherwise.
        boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!locationEnabled) {
            openLocationServices.setVisibility(View.VISIBLE);
            return true;
        } else {
            openLocationServices.setVisibility(View.GONE);
            return false;
        }
    }

}
