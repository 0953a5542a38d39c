/*
 * Start-up screen that checks location permission, plus Bluetooth scan on Android 12 and later,
 * and asks for it if missing. It then plays a frame animation while DataManager syncs server data.
 * After the sync it tries to reconnect the last-connected light: when Bluetooth is on and that
 * light is stored, a scan collects devices through dataChangeHander, and the light is connected
 * only if the scan saw it. BLE_CONNECTED opens MainActivity on the light-control tab; the other
 * sync and scan outcomes, and BLE_DISCONNECTED, open it on the my-light tab. Either way this
 * screen then finishes after 300 ms.
 */
package com.prirara.renvinix.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.blankj.utilcode.util.PermissionUtils;
import com.prirara.renvinix.R;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.BleScanCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.widget.indicator.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class DataStartedActivity extends BaseMagicActivity {

    private ImageView iv;

    /**
     * Holds the devices seen during the scan, at most one per MAC; it is filled in
     * dataChangeHander and read through isContain when the scan ends.
     */
    private List<Light> lightList = new ArrayList<>();

    @Override
    public void initView() {
        setContentView(R.layout.activity_data_start);
        iv = findViewById(R.id.ad_page_iv);
    }

    @Override
    public void initTitleBar() {

    }

    @Override
    public void initData() {
        // If permission is already granted the page opens at once; otherwise an explanation dialog
        // must be confirmed before any system request is made.
        boolean isGranted = getGrantedPermission();
        if (isGranted) {
            openPage();
        } else {
            showApplyPermissionDialog();
        }

    }

    private boolean getGrantedPermission() {
        // Below Android 12 (S) only the location group is checked; from S on, BLUETOOTH_SCAN must
        // also be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PermissionUtils.isGranted("LOCATION");
        } else {
            return PermissionUtils.isGranted("LOCATION", "android.permission.BLUETOOTH_SCAN");
        }
    }

    private void openPage() {
        // The image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
        animationDrawable.start();

        DataManager manager = DataManager.getInstance();
        manager.syncServerData(new DataManager.SyncCallback() {
            @Override
            public void onFinish() {
                // A null or empty saved MAC skips reconnection and goes straight to the my-light
                // tab.
                String lastConnStr = DataManager.getInstance().getData().getLastConnMac();
                if (!TextUtils.isEmpty(lastConnStr)) {
                    if (BleHepler.getBleApi().isBtEnabled()) {
                        // A saved MAC with no matching stored light also skips the scan.
                        Light light = DataManager.getInstance().getData().findLight(lastConnStr);
                        if (light == null) {
                            forMyLight();
                        } else {
                            BleHepler.getBleApi().startScanning(new BleScanCallback() {
                                @Override
                                public void end() {

                                    // lightList is filled by FOUND_DEVICE during the scan, so the
                                    // saved light is connected only if this scan saw it.
                                    if (isContain(light.getMac())) {
                                        BleHepler.getBleApi().connect(light.getMac());
                                    } else {
                                        forMyLight();
                                    }
                                }
                            });
                        }
                    } else {
                        forMyLight();
                    }

                } else {
                    forMyLight();
                }
            }

            @Override
            public void onFail() {
                forMyLight();
            }
        });
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void dataChangeHander(int what, Bundle bundle) {
        switch (what) {
            case BroadType.FOUND_DEVICE:
                // A scanned device is collected once per address
                String mac = bundle.getString("mac");
                String name = bundle.getString("name");
                Light light = new Light();
                light.setName(name);
                light.setRealName(name);
                light.setMac(mac);
                light.setRssi(bundle.getInt("rssi"));
                // Later reports of an address already in the list are ignored, so its name and
                // RSSI stay those of the first report.
                if (!isContain(light.getMac())) {
                    lightList.add(light);
                }

                break;
            case BroadType.BLE_CONNECTED:
                // On a successful connection, MainActivity is opened with the light-control menu
                // item passed as the home_show_index extra.
                Bundle mBundle = new Bundle();
                mBundle.putInt("home_show_index", R.id.menu_light_control);
                forward(MainActivity.class, mBundle);
                finishDelay();
                break;
            case BroadType.BLE_DISCONNECTED:
                forMyLight();
                break;
        }
    }

    /**
     * A linear search using TextUtils.equals, which treats two nulls as equal, so a null MAC
     * matches an entry whose MAC is null.
     */
    private boolean isContain(String mac) {
        for (int i = 0; i < lightList.size(); i++) {
            if (TextUtils.equals(lightList.get(i).getMac(), mac)) {
                return true;
            }
        }
        return false;
    }

    private void forMyLight() {
        Bundle mBundle = new Bundle();
        mBundle.putInt("home_show_index", R.id.menu_my_light);
        forward(MainActivity.class, mBundle);
        finishDelay();
    }

    private void showApplyPermissionDialog() {
        CommonDialog dialog = new CommonDialog(this,
                R.string.apply_permission_tips,
                R.string.cancle,
                R.string.sure);

        // Cancel closes the screen without opening MainActivity; confirm starts the chain of
        // permission requests.
        dialog.setOnLeftClickListener((source, d, which) -> {
            d.dismiss();
            finish();
        }).setOnRightClickListener((source, d, which) -> {
            d.dismiss();
            requestLocation();
        }).createDialog().show();
    }

    private void requestLocation() {
        // On Android 12 and later a location grant leads on to the Bluetooth request; below that
        // it opens the page directly.
        PermissionUtils.permissionGroup("LOCATION").rationale((activity, shouldRequest) -> {
            // 拒绝一次后，将进入此回调
        }).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothScan();
                } else {
                    openPage();
                }
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // A permanent denial shows the dialog that leads to settings; a plain denial asks
                // again at once, repeating until the user grants or denies permanently.
                if (permissionsDeniedForever.size() > 0) {
                    deniedForeverDialog(R.string.apply_permission_location_tip);
                } else if (permissionsDenied.size() > 0) {
                    requestLocation();
                }
            }
        }).request();
    }

    /**
     * Requests the three Bluetooth runtime permissions; this is reached only on Android 12 and
     * later, after location has been granted.
     */
    private void requestBluetoothScan() {
        PermissionUtils.permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT").rationale((activity, shouldRequest) -> {
            // 拒绝一次后，将进入此回调
        }).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                openPage();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                if (permissionsDeniedForever.size() > 0) {
                    deniedForeverDialog(R.string.apply_permission_bluetooth_tip);
                } else if (permissionsDenied.size() > 0) {
                    // A plain denial here starts again from the location request, which leads back
                    // to this request once location is granted.
                    requestLocation();
                }
            }
        }).request();
    }

    private void deniedForeverDialog(int stringDesResId) {
        CommonDialog dialog = new CommonDialog(this,
                stringDesResId,
                R.string.cancle,
                R.string.sure);

        dialog.setOnLeftClickListener((source, d, which) -> {
            d.dismiss();
            finish();
        }).setOnRightClickListener((source, d, which) -> {
            d.dismiss();
            // Aims at the system settings app's detail screen for this package; if no activity
            // resolves for that explicit component, the component is cleared so the plain settings
            // action is used.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.applications.InstalledAppDetails"));
            intent.setData(Uri.parse("package:" + getPackageName()));
            if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
            startActivityForResult(intent, 2);
        }).createDialog().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings with request code 2 runs the whole permission chain again, so a
        // grant made there ends in openPage.
        if (requestCode == 2) {
            requestLocation();
        }
    }

}
