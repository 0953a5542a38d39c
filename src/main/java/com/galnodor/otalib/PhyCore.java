/*
 * Runs an over-the-air firmware upgrade of a BLE device, receiving GATT events back from
 * BleGattCallback through the BleGattCallbackImpl interface and reporting to the app through the
 * static UpgradeCallback. That callback must be set before connect, because connect and every
 * event call it. mUpgradeState links the steps: a single-bank app command sets SCAN_DEVICE, so the
 * following disconnect starts a scan for the OTA advertiser and its ready event calls startUpgrade
 * again. Progress moves the state to IN_UPGRADE and onFinish moves it to REBOOT, so a single-bank
 * disconnect then counts as success. Scanning and connecting each run under a countdown that
 * reports a timeout through a special exception code.
 */
package com.galnodor.otalib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.BinFile;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.OtaType;
import com.galnodor.otalib.bean.UpgradeState;
import com.galnodor.otalib.ble.BleGattCallback;
import com.galnodor.otalib.ble.BleGattCallbackImpl;
import com.galnodor.otalib.ble.BleHelper;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.EasySP;
import com.galnodor.otalib.utils.HexString;

/**
 * OTA ble communication kernel
 */
public class PhyCore implements BleGattCallbackImpl {

    public static final String TAG = PhyCore.class.getSimpleName();

    /**
     * Held statically and cast to Activity when the timers are built, so the context passed in
     * must be an Activity.
     */
    private static Context mContext;
    private BleGattCallback mGattCallback;
    /**
     * Static, so the most recent setUpgradeCallback call wins for every PhyCore instance.
     */
    static UpgradeCallback mUpgradeCallback;

    /**
     * Holds the last MTU reported through onMtuChanged, and stays 0 until that callback runs.
     */
    public static int MTU_SIZE;
    private boolean isConnected;
    private boolean isReady;

    private boolean isUpgrade;

    private BluetoothDevice mDevice;

    private BluetoothGatt mGatt;

    private DeviceType mDeviceType;

    private String mFilePath;

    private FileType mFileType;

    /**
     * Null until first assigned, so a disconnect before any upgrade step matches no state and is
     * reported through onFailed.
     */
    private UpgradeState mUpgradeState;

    private MyScanCallBack myScanCallBack;
    private CountDownTimer scanCountDownTimer;
    private CountDownTimer connectCountDownTimer;
    // Scan and connect each time out after 15 seconds
    private final long TOTAL_TIME = 1000 * 15;
    /**
     * Ticks once a second; onTick divides the remaining milliseconds by 1000, so 14999 ms shows as
     * 14 s.
     */
    private final long INTERVAL_TIME = 1000 * 1;

    /**
     * Set only by startUpgradeMulti and not cleared in this class, so later ready events in INIT
     * state still run the multi-device type check.
     */
    private OtaType mOtaType;

    private static volatile PhyCore mInstance;

    /**
     * Double-checked locking on a volatile field; the context of the first call is kept and later
     * contexts are ignored.
     */
    public static PhyCore getInstance(Context context) {
        if (null == mInstance) {
            synchronized (PhyCore.class) {
                if (null == mInstance) {
                    mInstance = new PhyCore(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers this object as the GATT callback's listener; runOnUiThread posts the timer
     * creation when called off the main thread, so the timers may not exist yet when the
     * constructor returns.
     */
    public PhyCore(Context context) {
        mContext = context;
        mGattCallback = new BleGattCallback(mContext);
        mGattCallback.setBleGattCallback(this);
        initCountDownTimer();
    }

    public void setUpgradeCallback(UpgradeCallback callback) {
        mUpgradeCallback = callback;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setFileType(FileType fileType) {
        mFileType = fileType;
    }

    /**
     * Unlisted types return null; a null type throws from the switch.
     */
    private String getDeviceTypeInfo(DeviceType deviceType) {
        String typeInfo = null;
        switch (deviceType) {
            case DEV_SLB:
                typeInfo = "SLB";
                break;
            case DEV_SBH_APP:
                typeInfo = "Single Bank APP";
                break;
            case DEV_SBH_OTA:
                typeInfo = "Single Bank OTA";
                break;
            case UNKNOWN:
                typeInfo = "Unknown Device";
                break;
        }
        return typeInfo;
    }

    /**
     * @return connection status
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * @return bluetooth device initialization  status
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * @return upgrade status
     */
    public boolean isUpgrade() {
        return isUpgrade;
    }

    /**
     * @param device ble device
     */
    public void connect(BluetoothDevice device) {
        if (null == device) {
            Log.d(TAG, "connect: device is null");
            return;
        }
        this.mDevice = device;
        // mUpgradeCallback must already be set, or this line throws.
        mUpgradeCallback.onStatus("connecting...");
        // A gatt from an earlier connect is closed before it is replaced.
        if (null != mGatt) {
            mGatt.close();
        }
        // API 26 and later also request the 2M PHY; older releases connect with the default PHY.
        // Both paths use a direct connection (autoConnect false) over LE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_2M_MASK);
        } else {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        // Cancelled by the next connection-state event; if none arrives within 15 s, onFinish
        // disconnects and reports 2002.
        connectCountDownTimer.start();
    }

    /**
     * disconnect and close the bluetooth gatt
     */
    public void disconnect() {
        // Does nothing when no gatt is held; isConnected is only cleared on the path that closes
        // one.
        if (null != mGatt) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            isConnected = false;
        }
    }

    /**
     * OTA in a normal mode,
     *
     * @param filePath path of the upgrade file
     */
    public void startUpgrade(String filePath) {
        mFilePath = filePath;
        isUpgrade = true;
        // mDeviceType comes from onDeviceType and must be set first; UNKNOWN sends nothing but
        // still sets isUpgrade.
        switch (mDeviceType) {
            case DEV_SLB:
                byte[] binData = BinFile.readFileToByteArray(filePath);
                if (binData == null) {
                    mUpgradeCallback.onStatus(".bin file could not be parsed");
                    return;
                }
                mGattCallback.setBinData(binData);
                // The binary is stored on the GATT callback and the version request starts the SLB
                // exchange there.
                mGattCallback.sendGetDeviceVersionCmd(mGatt);
                break;
            case DEV_SBH_APP:
                String cmd = createAppCmd();
                BleHelper.sendCmd(mGatt, cmd, mDeviceType, false);
                // SCAN_DEVICE makes the disconnect that follows this command start a scan rather
                // than report a failure.
                mUpgradeState = UpgradeState.SCAN_DEVICE;
                break;
            case DEV_SBH_OTA:
                sendPartitionCmd();
                break;
        }
    }

    /**
     * Upgrade multiple devices at the same time
     *
     * @param address  The address of the device to be upgraded
     * @param filePath path of the upgrade file
     */
    public void startUpgradeMulti(String address, String filePath) {
        mOtaType = OtaType.MULTIPLE_DEVICES;
        mUpgradeState = UpgradeState.INIT;
        mFilePath = filePath;
        // Picks the file type from the extension, for example "fw.res" gives FILE_RES; an
        // unmatched extension leaves the previous mFileType in place.
        if (mFilePath.endsWith(".hex16") || filePath.endsWith(".hex") || filePath.endsWith(".hexe")) {
            mFileType = FileType.FILE_HEX;
        } else if (filePath.endsWith(".res")) {
            mFileType = FileType.FILE_RES;
        } else if (filePath.endsWith(".hexe16")) {
            mFileType = FileType.FILE_HEX_SECURITY;
        } else if (filePath.endsWith(".bin")) {
            mFileType = FileType.FILE_SLB;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address; otherwise
        // connect leads to onDeviceReady, which checks the types before upgrading.
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
        connect(bluetoothDevice);
    }

    private void sendPartitionCmd() {
        FirmWareFile file = new FirmWareFile(mFilePath);
        // Any code other than 200 from FirmWareFile is reported as failure 1000.
        if (file.getCode() != 200) {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), String.valueOf(1000)));
            return;
        }
        mGattCallback.setFirmWareFile(file, mFileType);
        // Builds "01", the partition count as a hex byte string, then "00"; the file and its type
        // were handed to the GATT callback first so it can send the partitions.
        String partitionCmd = "01" + HexString.int2ByteString(file.getList().size()) + "00";
        BleHelper.sendCmd(mGatt, partitionCmd, mDeviceType, true);
        Log.d(TAG, "Sending partitions");
        mUpgradeCallback.onStatus("Sending partitions");
    }

    /**
     * FILE_HEX and FILE_RES map to fixed commands; secure hex stores the key and random string on
     * the GATT callback, then sends "05" plus the random string encrypted with the key. Other
     * types give null. The key is read from the stored "AESKey" entry and is null if none was
     * saved.
     */
    private String createAppCmd() {
        String appCmd = null;
        switch (mFileType) {
            case FILE_HEX:
                appCmd = "0102";
                break;
            case FILE_RES:
                appCmd = "0103";
                break;
            case FILE_HEX_SECURITY:
                String password = EasySP.getString("AESKey", null);
                String randomStr = BleHelper.getRandomStr();
                mGattCallback.setPassword(password);
                mGattCallback.setRandomStr(randomStr);
                appCmd = "05" + AESTool.encrypt(randomStr, password);
                break;
        }
        return appCmd;
    }


    @Override
    public void onConnectionStateChange(boolean isConnected, int status, int newState) {
        // Any state change, disconnect included, ends the connect timeout.
        connectCountDownTimer.cancel();
        this.isConnected = isConnected;
        mUpgradeCallback.onStatus((this.isConnected ? "Connected" : "Disconnect"));
        Log.e(TAG, "onConnectionState: status：" + status + " newState：" + newState);
        if (!this.isConnected) {
            // Only DEV_SLB takes the self-boot path; null and the single-bank types use the
            // single-bank handler.
            if (mDeviceType == DeviceType.DEV_SLB) {
                handleSelfBootDisconnect(status);
            } else {
                handleSingleBankDisconnect(status);
            }
        }
    }

    private void handleSelfBootDisconnect(int status) {
        if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("Disconnected during upgrade");
            specialExceptionHandling(2000);
        } else {
            // Outside an upgrade the failure code joins 1006 with the GATT status, so status 8
            // gives "1006 8".
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "1006 " + status));
        }
    }

    /**
     * Special exception handling
     *
     * @param resultCode Exception code
     */
    final void specialExceptionHandling(int resultCode) {
        // Resets the flags and state without closing the gatt. Codes used here are 2000
        // (disconnect during upgrade), 2001 (scan timeout), 2002 (connect timeout) and 2004
        // (device and file type mismatch).
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        mUpgradeCallback.onSpecialExceptionHandling(resultCode);
    }

    private void handleSingleBankDisconnect(int status) {
        if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            mUpgradeCallback.onStatus("Scan for OTA devices");
            startScan();
        } else if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("Disconnected during upgrade");
            specialExceptionHandling(2000);
        } else if (mUpgradeState == UpgradeState.REBOOT) {
            // A disconnect in REBOOT follows the reboot command sent by onFinish, so it counts as
            // success.
            onSuccess();
        } else {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "1006 " + status));
        }
    }

    /**
     * Initialize the countdowns for scanning and connecting
     */
    private void initCountDownTimer() {
        ((Activity) mContext).runOnUiThread(() -> {
            // Created inside runOnUiThread, so each timer's ticks and finish run on the main
            // thread.
            scanCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    mUpgradeCallback.onStatus("Scan for OTA devices " + second + " s");
                }

                @Override
                public void onFinish() {
                    // The scan timed out: scanning stops and 2001 is reported.
                    stopScan();
                    specialExceptionHandling(2001);
                }
            };
            connectCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    mUpgradeCallback.onStatus("connecting... " + second + " s");
                }

                @Override
                public void onFinish() {
                    // No connection-state event came within 15 s, so the gatt is closed before
                    // 2002 is reported.
                    disconnect();
                    specialExceptionHandling(2002);
                }
            };
        });
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A fresh callback each scan; stopScan stops whichever one was stored last.
        myScanCallBack = new MyScanCallBack();
        adapter.getBluetoothLeScanner().startScan(myScanCallBack);
        scanCountDownTimer.start();
    }

    final void stopScan() {
        BluetoothManager manager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // Skipped when Bluetooth is off, since the platform gives no LE scanner then.
        if (null != adapter && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(myScanCallBack);
        }
    }

    @Override
    public void onDeviceType(DeviceType type) {
        // Sets the type that startUpgrade and multipleDevicesCheck switch on.
        mDeviceType = type;
        Log.d(TAG, "onDeviceType: " + mDeviceType);
        mUpgradeCallback.onStatus(getDeviceTypeInfo(mDeviceType));
    }

    @Override
    public void onMtuChanged(int mtuSize) {
        MTU_SIZE = mtuSize;
        mUpgradeCallback.onStatus("mtuSize: " + mtuSize);
    }

    @Override
    public void onDeviceReady(boolean isReady) {
        this.isReady = isReady;
        mUpgradeCallback.onStatus((this.isReady ? "Device onReady" : "onReady Failed"));
        // Runs even when isReady is false. Multi-device mode starts in INIT, checks the types,
        // then upgrades; the reconnect after a single-bank app command arrives in SCAN_DEVICE and
        // calls startUpgrade again, now usually as DEV_SBH_OTA.
        if (mOtaType == OtaType.MULTIPLE_DEVICES && mUpgradeState == UpgradeState.INIT) {
            if (!multipleDevicesCheck()) {
                specialExceptionHandling(2004);
                return;
            }
            startUpgrade(mFilePath);
        } else if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            startUpgrade(mFilePath);
        }
    }

    /**
     * @return True, the device type matches the upgrade file type
     */
    private boolean multipleDevicesCheck() {
        // SLB devices accept only .bin files and single-bank types accept any file but .bin, so
        // UNKNOWN returns false and leads to 2004; a null type throws.
        switch (mDeviceType) {
            case DEV_SLB:
                return mFileType == FileType.FILE_SLB;
            case DEV_SBH_APP:
                return mFileType != FileType.FILE_SLB;
            case DEV_SBH_OTA:
                return mFileType != FileType.FILE_SLB;
        }
        return false;
    }

    @Override
    public void onStartSecurityData() {
        // After the security step, upgrading continues with the partition command, as on the
        // DEV_SBH_OTA path.
        sendPartitionCmd();
    }

    @Override
    public void onProgress(float progress) {
        mUpgradeCallback.onProgress(progress);
        // The first progress report marks IN_UPGRADE, so later disconnects report 2000 instead of
        // a failure.
        mUpgradeState = UpgradeState.IN_UPGRADE;
    }

    @Override
    public void onFailed(BasePhyDevice device) {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        // The connection is dropped before the app is told, so the app sees the flags already
        // reset.
        disconnect();
        mUpgradeCallback.onFailed(device);
    }

    private void onSuccess() {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        disconnect();
        mUpgradeCallback.onStatus("Success");
        mUpgradeCallback.onSuccess();
    }

    @Override
    public void onFinish(BluetoothGatt gatt) {
        // REBOOT is set before the command goes out, so the disconnect that follows is handled as
        // success on single-bank devices. The command goes through mGatt, and the gatt is
        // disconnected only if the send succeeds.
        mUpgradeState = UpgradeState.REBOOT;
        boolean rebootCmd = BleHelper.sendCmd(mGatt, "04", mDeviceType);
        Log.d(TAG, "Send reboot command");
        if (rebootCmd)
            gatt.disconnect();
    }

    @Override

    public void onStatus(String msg) {
        mUpgradeCallback.onStatus(msg);
    }

    @Override
    public void onSpecialExceptionHandling(int resultCode) {
        specialExceptionHandling(resultCode);
    }

    @Override
    public void onSlbUpgradeSuccess() {
        onSuccess();
    }

    class MyScanCallBack extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Advertisers with no name, or an empty name, in their scan record are ignored.
            if (result.getScanRecord().getDeviceName() == null) {
                return;
            }
            if (result.getScanRecord().getDeviceName().isEmpty()) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            Log.d(TAG, "address: " + address);
            // mDevice is still the device connected before the scan, so both addresses compared
            // below derive from it.
            String otaAddress = BleHelper.getOTAMac(mDevice.getAddress());
            Log.d(TAG, "otaAddress: " + otaAddress);
            // && binds tighter than ||, so this matches either the original device already
            // advertising as PPlusOTA at its own address, or a PPlusOTA advertiser at the address
            // BleHelper.getOTAMac derives from the original one. The advertised name is the scan
            // record's, since a device's cached name may be null.
            if ("PPlusOTA".equals(mDevice.getName()) && device.getAddress().equals(mDevice.getAddress()) ||
                    result.getScanRecord().getDeviceName().equals("PPlusOTA") && device.getAddress().equals(otaAddress)) {
                // The scan and its countdown stop first so the 2001 timeout cannot fire while
                // connect runs its own 15 s countdown.
                stopScan();
                scanCountDownTimer.cancel();
                connect(device);
                mUpgradeCallback.onStatus("Connect OTA device");
            }
        }
    }

    /**
     * Only resets the state and flag; the gatt, scan and timers are left running, and a later
     * single-bank disconnect in INIT is reported through onFailed.
     */
    public void cancelUpgrade() {
        mUpgradeState = UpgradeState.INIT;
        isUpgrade = false;
    }
}
