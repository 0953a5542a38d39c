/*
 * Settings screen of the left menu. It shows the app and firmware versions, opens the about and
 * agreement pages in WebViewActivity, logs the user out and runs over-the-air firmware upgrades of
 * the connected light. getOtaList fetches the server's OTA list and matches the light's name and
 * model against it. A match fills the shared fields signSku, binUrl and ver and toggles the red
 * dot, and the firmware button later passes ver and binUrl to updateUrl. An upgrade runs on a
 * worker thread, either through BleHepler.startOta or through downloadFile and the PhyCore
 * library, which reports back to this class as its UpgradeCallback. Every progress, success and
 * failure report becomes a Message for one Handler, which updates the loading view on the thread
 * that built the fragment.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.OtaNameList;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.UpgradeCallback;
import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.renvinix.znlib.common.MyApplication;
import com.renvinix.znlib.common.MyToast;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UpgradeCallback so that PhyCore, registered in initEvent, reports the progress,
 * status, success and failure of its upgrade straight to this fragment.
 */
public class FragmentSetting extends BaseLeftMenu implements UpgradeCallback {
    public static final String TAG= "FragmentSetting";
    /**
     * Message.what codes for handler: 1 shows the loading view, 2 changes its text, and 3 and 4
     * (SUCCESS, FAIL) end an upgrade; handleMessage switches on them, so the four values must stay
     * distinct.
     */
    private static final int SHOELOADING = 1;
    private static final int SHOELOADINGTEXT=2;
    /**
     * Set by initData from the country of the current locale and read by setLanguageCn to choose
     * which set of page addresses to use.
     */
    private boolean isLanguageCn ;
    //购买商品地址
    private String goodsBuyUrl = "";
    //关于
    private String aboutUrl = "";
    //反馈
    private String feedbackUrl = "";
    private static final int SUCCESS = 3;
    private static final int FAIL = 4;
    private TextView versionTxt;
    private TextView tvSettingFirmwareVersion;
    /**
     * Tracks whether the fragment is showing: true from onCreate and whenever it is shown again,
     * false once onHiddenChanged reports it hidden.
     */
    private boolean isCurFragmentVisible;
    private Button toAboutBtn;
    private Button logOutBtn;
    private RelativeLayout firmwareUpdateRl;
    /**
     * The hosting activity, captured in initFragmentView; the agreement button starts its Intent
     * from it.
     */
    private Context context;
    /**
     * Firmware download address of the OTA row matched in getOtaList. It stays null until a match,
     * and updateUrl treats null as a cue to reload the list instead of upgrading.
     */
    private String binUrl;
    /**
     * Red dot beside the firmware button, shown when the matched row's ver is above the light's
     * current version.
     */
    private ImageView ivReddot;
    private RelativeLayout settingXieyiBtn;
    /**
     * Target firmware version from the matched OTA row. It is 0 until a match, and a later list
     * with no matching row leaves the last value in place.
     */
    private int ver=0;
    /**
     * Request code passed to requestPermissions; the click handler does not wait for the result,
     * so the user taps the button again after granting.
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;//读写权限

    /**
     * Built with the Handler(Callback) constructor, so it runs on the Looper of the thread that
     * constructs the fragment. Worker threads, BleHepler callbacks and PhyCore callbacks all post
     * here, and the loading view is only changed on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOELOADING:
                    //你可打出后台运行的日志信息查看程序运行到什么地方了
                    Log.v("liu_upgrade", "handler--1");
                    showLoading();
                    break;
                case SHOELOADINGTEXT:
                    Log.v("liu_upgrade", "handler--2" + msg.arg1);
                    // arg1 0 means there is no percentage, so only the text in obj is shown. For
                    // example, arg1 42 puts a progress string formatted with 42 in
                    // setLoadingText's first argument and obj in its second.
                    if(msg.arg1 == 0){
                        setLoadingText(null,(String) msg.obj);
                    }else{
                        setLoadingText(String.format(MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress),msg.arg1),(String) msg.obj);
                    }
                    break;
                // Success shows a finished text, switches to a second text after 13 s, and at 15 s
                // hides the loading view, clears the red dot, records ver as the light's version
                // and broadcasts UPGRADE_FLASH.
                case SUCCESS:
                    Log.v("liu_upgrade", "handler--success");
                    setLoadingText(null,MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress_txt2));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingText(null, MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress_txt3));
                        }
                    }, 13000);
                    handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ivReddot.setVisibility(View.GONE);
                                // Stores the version taken from the OTA list, not one read back
                                // from the light, so ver must still hold the value used for this
                                // upgrade when the 15 s delay ends.
                                DataManager.getInstance().getData().currLight().setVer(ver);
                                sendDataChangeBroadcast(BroadType.UPGRADE_FLASH,null);
                            }
                        }, 15000);

                    break;
                case FAIL:
                    Log.v("liu_upgrade", "handler--fail");
                    // A failure leaves the fail text on screen for 3 s before the loading view is
                    // hidden.
                    setLoadingText(null,MyApplication.mApplicationContext.getString(R.string.device_upgrate_fail));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    }, 3000);

                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * PhyCore singleton used on the downloadFile path; initEvent registers this fragment as its
     * upgrade callback.
     */
    private PhyCore phyCore;
    /**
     * Bluetooth device of the current BleHepler connection, read again in downloadFile so that
     * PhyCore can connect to the same device after BleHepler lets it go.
     */
    private BluetoothDevice device;
    /**
     * Model name of the connected light with spaces removed. It is kept in a field because the
     * getOtaList response callback compares it against each row.
     */
    String modelName;

    @Override
    public View initFragmentView() {
        View view=getInflater().inflate(R.layout.fragment_setting, null);
        versionTxt = (TextView) view.findViewById(R.id.setting_version_txt);
        tvSettingFirmwareVersion = (TextView) view.findViewById(R.id.tv_setting_firmware_version);
        ivReddot = view.findViewById(R.id.iv_reddot);
        firmwareUpdateRl =(RelativeLayout)view.findViewById(R.id.setting_firmware_update_btn);
        settingXieyiBtn =(RelativeLayout)view.findViewById(R.id.setting_xieyi_btn);
        toAboutBtn = (Button)view.findViewById(R.id.setting_about_btn);
        logOutBtn = (Button)view.findViewById(R.id.login_out_btn);
        context = this.getActivity();
        return view;
    }

    @Override
    public void initEvent() {
        phyCore = PhyCore.getInstance(getActivity());
        phyCore.setUpgradeCallback(this);
        device = BleHepler.getBleApi().getDevice();
        firmwareUpdateRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                 // The firmware button checks, in order, that a current light exists, that storage
                 // write permission is granted, that the battery is above 10 and that the light is
                 // connected; any failed check shows a toast and stops.
                 if(DataManager.getInstance().getData().currLight() == null){
                     MyToast.showShort(R.string.connect_the_bicycle_light_tip);
                      return;
                  }
                if (!(ContextCompat.checkSelfPermission(FragmentSetting.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED )) {
                ActivityCompat.requestPermissions(FragmentSetting.this.getActivity(),
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                MyToast.showShort(R.string.allow_permission);
                 return;
            }
                Light light =DataManager.getInstance().getData().currLight();
                int battery = light.getBattery();
                // A reported battery of 0 is treated as 50, so a light that reports no level is
                // not blocked. For example, 0 becomes 50 and passes, while 10 is rejected.
                if(light.getBattery() == 0){
                    battery = 50;

                }
                if (battery <= 10){
                    // Models M1 and T1 get their own low-battery message; every other name shares
                    // the second one.
                    if("M1".equals(light.getRealName())||"T1".equals(light.getRealName())){
                        MyToast.showShort(R.string.fragment_setting_low_electricity_M1);
                    }else{
                        MyToast.showShort(R.string.fragment_setting_low_electricity_M2);
                    }
                    return;
                }
                if(DataManager.getInstance().getData().currLight().isConnected()){
                    new CustomTextViewDialog(view.getContext()){
                        @Override
                        public void callback() {
                            // Runs only after the user confirms the dialog, using the ver and
                            // binUrl left by the last getOtaList.
                            updateUrl(ver,binUrl);
                        }
                    }.setMessage(R.string.fragment_setting_firmware_update_confirm)
                            .show();
                }else{
                    MyToast.showShort(R.string.connect_the_bicycle_light_tip);
                }
            }
        });
        toAboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("webview_title", FragmentSetting.this.getString(R.string.fragment_setting_about));
                b.putString("webview_url" , FragmentSetting.this.aboutUrl);
                forward(WebViewActivity.class, b);
            }
        });
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout asks for confirmation, then uploads local data via syncServerData.
                // loginOut runs on both success and failure; the toast only tells the user which
                // one happened.
                new CustomTextViewDialog(FragmentSetting.this.getContext()){
                    @Override
                    public void callback() {
                            DataManager.getInstance().syncServerData(new DataManager.SyncCallback() {
                                @Override
                                public void onFinish() {
                                    MyToast.showShort(R.string.fragment_setting_login_out_upload_data_success);
                                    loginOut();
                                }

                                @Override
                                public void onFail() {
                                    MyToast.showShort(R.string.fragment_setting_login_out_upload_data_fail);
                                    loginOut();
                                }
                            });
                    }
                }.setMessage(R.string.fragment_setting_login_out_info)
                        .show();
            }
        });
        settingXieyiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("webview_title", FragmentSetting.this.getString(R.string.fragment_setting_agreement));
                b.putString("webview_url" , "https://www.vendor-cn.example/nd.jsp?id=35#_jcp=1");
                // Starts WebViewActivity directly with an Intent built on the cached context,
                // carrying the same title and address extras that the about button passes to
                // forward.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

    }
    /**
     * Starts the upgrade once the user confirms. A null binUrl means no OTA row has matched yet,
     * so the list is requested again and the user must tap once more. Otherwise the upgrade runs
     * only if newVer is above the light's stored version: newVer 5 against 4 proceeds, while 4
     * against 4 shows the latest-version toast.
     */
    private void updateUrl(final int newVer, final String binUrl) {
        if(binUrl == null){
            getOtaList();
            return;
        }
        if(newVer > DataManager.getInstance().getData().currLight().getVer()){
            new Thread(){
                @Override
                public void run() {
                    try {
                        // The worker thread needs its own Looper because MyToast is shown from it;
                        // the toast is queued for the loop that starts at the end of run.
                        Looper.prepare();
                        MyToast.showLong(R.string.do_not_leave);
                        // Nothing is downloaded unless external storage is mounted; otherwise the
                        // thread only runs its loop and ends.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Message message=new Message();
                            message.what=SHOELOADINGTEXT;
                            message.obj= MyApplication.mApplicationContext.getString(R.string.downloading_please_wait_later);
                            // Tells the handler to show the downloading text; arg1 stays 0, so no
                            // percentage appears.
                            handler.sendMessage(message);

                            String destFileDir = Environment.getExternalStorageDirectory() + "/magic/";
                            // Picks the upgrade path from the SKU sign set by getOtaList. This
                            // branch streams the file itself and hands it to BleHepler.startOta;
                            // the else branch passes the address to downloadFile and PhyCore.
                            if(getSign().equals("1") && getSign().equals("2") && getSign().equals("3") && getSign().equals("4") && getSign().equals("101") && !getSign().equals("102")){
                                URL url = new URL(binUrl);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.connect();
                                int length = conn.getContentLength();
                                InputStream is = conn.getInputStream();

                                File file = new File(destFileDir);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // The firmware is always written to one file named bin in the
                                // magic folder, replacing any earlier download.
                                String apkFile = destFileDir + "bin";

                                File ApkFile = new File(apkFile);
                                FileOutputStream fos = new FileOutputStream(ApkFile);
                                int count = 0;
                                byte[] buffer = new byte[1024];
                                // Copies the stream in 1 KB chunks until it ends or count reaches
                                // the expected length.
                                while (true) {
                                    int numRead = is.read(buffer);
                                    count += numRead;
                                    if (numRead < 0) {
                                        break;
                                    }
                                    fos.write(buffer, 0, numRead);

                                    if (count >= length) {
                                        break;
                                    }
                                }
                                fos.flush();
                                fos.close();
                                is.close();
                                // BleHepler runs the OTA over its own connection. Its success,
                                // fail and progress calls are relayed to the handler as SUCCESS,
                                // FAIL and SHOELOADINGTEXT messages, with the percentage in arg1.
                                BleHepler.getSelf().startOta(destFileDir + "bin", new com.prirara.renvinix.callback.UpgradeCallback() {
                                    @Override
                                    public void success() {
                                        Message message = new Message();
                                        message.what = SUCCESS;
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void fail() {
                                        Message message = new Message();
                                        message.what = FAIL;
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void progress(int i) {
                                        Message message = new Message();
                                        message.what = SHOELOADINGTEXT;
                                        message.arg1 = i;
                                        message.obj = MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress_txt1);
                                        handler.sendMessage(message);
                                    }
                                });
                            } else {
                                downloadFile(binUrl);
                            }
                        }
                        // Lets what is already queued run, then ends the loop and the thread.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }catch(IOException e){
                        // An exception anywhere in the download or setup drops the loading view
                        // and skips the rest of run, so this thread's loop never starts.
                        hideLoading();
                        e.printStackTrace();
                    }catch (Exception e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                }
            }.start();
        }else{
            MyToast.showLong(R.string.is_the_latest_version);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCurFragmentVisible = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            hideLoading();
            isCurFragmentVisible = false;
        }else{
            isCurFragmentVisible = true;
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Only the country code is checked, so any locale with country CN, whatever its language,
        // gets the first set of addresses.
        if(getResources().getConfiguration().locale.getCountry().equals("CN")){
            isLanguageCn = true;
        }else{
            isLanguageCn = false;
        }
        setLanguageCn();
        getVersion();
        initFirmwareVersion();
        getOtaList();
    }
    private void setLanguageCn(){
        if(isLanguageCn){
            goodsBuyUrl = "https://vendor-shop.example";
            aboutUrl = "https://www.vendor-cn.example/";
            feedbackUrl = "https://form.mikecrm.com/37vsVI";
        }else{
            goodsBuyUrl = "http://www.vendor.example";
            aboutUrl = "https://vendor.example/art/contact-us-9.html";
            feedbackUrl = "https://form.mikecrm.com/BXq1C5";
        }
    }
    /**
     * Reads versionName from the package manager and shows it with a leading v, so 2.1 becomes
     * v2.1; a lookup error leaves the text unchanged.
     */
    private void getVersion(){
        try{
            String verName = this.getContext().getPackageManager().getPackageInfo(
                    this.getContext().getPackageName(), 0 ).versionName;
            versionTxt.setText("v" + verName);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Asks the firmware-update endpoint for the newest version, with the SKU sign appended to the
     * URL. The response's v object must hold ver and bin; a missing key shows the not-supported
     * toast. A newer version starts the same download-and-upgrade thread as updateUrl.
     */
    private void checkFirmwareIsUpdate(){

        // signSku is empty until getOtaList matches a row, so a call before that sends the bare
        // endpoint URL.
        String url=RequestURL.CHECK_FIRMWARE_UPDATE + getSign();
        OkHttpUtils.post()
                .url(url)
                .build()
                .execute(new MagicCallback(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject dataObj=response.getJSONObject("v");
                            int newVer = dataObj.getInt("ver");
                            String binUrl = dataObj.getString("bin");
                            // Reads the light's version from DataManager, so a current light must
                            // exist when the response arrives.
                            if(newVer > DataManager.getInstance().getData().currLight().getVer()){
                                new Thread(){
                                    @Override
                                    public void run() {
                                        try {
                                            Looper.prepare();
                                            MyToast.showLong(R.string.do_not_leave);
                                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                                Message message=new Message();
                                                message.what=SHOELOADINGTEXT;
                                                message.obj= MyApplication.mApplicationContext.getString(R.string.downloading_please_wait_later);
                                                handler.sendMessage(message);

                                                String destFileDir = Environment.getExternalStorageDirectory() + "/magic/";
                                                if(getSign().equals("1") && getSign().equals("2") && getSign().equals("3") && getSign().equals("4") && getSign().equals("101") && !getSign().equals("102")){
                                                    URL url = new URL(binUrl);
                                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                                    conn.connect();
                                                    int length = conn.getContentLength();
                                                    InputStream is = conn.getInputStream();

                                                    File file = new File(destFileDir);
                                                    if (!file.exists()) {
                                                        file.mkdirs();
                                                    }
                                                    String apkFile = destFileDir + "bin";

                                                    File ApkFile = new File(apkFile);
                                                    FileOutputStream fos = new FileOutputStream(ApkFile);
                                                    int count = 0;
                                                    byte[] buffer = new byte[1024];
                                                    while (true) {
                                                        int numRead = is.read(buffer);
                                                        count += numRead;
                                                        if (numRead < 0) {
                                                            break;
                                                        }
                                                        fos.write(buffer, 0, numRead);

                                                        if (count >= length) {
                                                            break;
                                                        }
                                                    }
                                                    fos.flush();
                                                    fos.close();
                                                    is.close();

                                                    BleHepler.getSelf().startOta(destFileDir + "bin", new com.prirara.renvinix.callback.UpgradeCallback() {
                                                        @Override
                                                        public void success() {
                                                            Message message = new Message();
                                                            message.what = SUCCESS;
                                                            handler.sendMessage(message);
                                                        }

                                                        @Override
                                                        public void fail() {
                                                            Message message = new Message();
                                                            message.what = FAIL;
                                                            handler.sendMessage(message);
                                                        }

                                                        @Override
                                                        public void progress(int i) {
                                                            Message message = new Message();
                                                            message.what = SHOELOADINGTEXT;
                                                            message.arg1 = i;
                                                            message.obj = MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress_txt1);
                                                            handler.sendMessage(message);
                                                        }
                                                    });
                                                } else {
                                                    downloadFile(binUrl);
                                                }
                                            }
                                            // Lets what is already queued run, then ends the loop and the thread.
                                            Looper.myLooper().quitSafely();
                                            Looper.loop();
                                        }catch(IOException e){
                                            hideLoading();
                                            e.printStackTrace();
                                        }catch (Exception e) {
                                            hideLoading();
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            } else {
                                MyToast.showLong(R.string.is_the_latest_version);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyToast.showLong(R.string.device_not_support_upgrate);
                        }
                    }

                    @Override
                    public void onFail() {
                        MyToast.showLong(R.string.device_not_support_upgrate);
                    }
                });
    }
    /**
     * Downloads the firmware with OkHttpUtils into getSavePath, naming the file after the current
     * time in seconds: 123456789 ms gives 123456.bin. The file is then handed to PhyCore. A
     * download error posts FAIL, and every progress tick calls showLoading.
     */
    private  void downloadFile(String url) {
        // Read here, before onResponse disconnects BleHepler, so that PhyCore is given the device
        // of the connection that is about to close.
        device = BleHepler.getBleApi().getDevice();

        Long currentTimeMillis=System.currentTimeMillis();
        Long time=currentTimeMillis/1000;
        OkHttpUtils.get().url(url).build().execute
                (new FileCallBack(getSavePath(), time+".bin") {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Log.e(TAG , "onError :" +e.getMessage());
                            Message message = new Message();
                            message.what = FAIL;
                            handler.sendMessage(message);
                        }
                        @Override
                        public void inProgress(float progress, long total,int id) {
                            Log.e(TAG , "inProgress"+(int)(progress*100));
                            showLoading();
                        }

                        @Override
                        public void onResponse(final File file,int id) {
                            Log.e(TAG , "onResponse :" + file.getAbsolutePath());

                            // Releases the light from BleHepler's link so that PhyCore can open
                            // its own connection to the same device.
                            if (BleHepler.getBleApi().isConnected()) {

                                BleHepler.getBleApi().disconnect();

                            }
                            Log.e(TAG , "onResponse :" + device);

                            if (device != null) {
                                phyCore.connect(device);
                            }

                            setLoadingText(null, "准备升级中");
                            // Waits 10 s on a separate thread to give PhyCore time to connect. It
                            // stops with a toast if PhyCore is not connected or already upgrading;
                            // otherwise it checks the device type and starts the upgrade.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!phyCore.isConnected()) {
                                        MyToast.showLong("设备未连接或已断开连接，正在扫描OTA模式设备。");
                                        Log.e(TAG , "onError :设备未连接或已断开连接，正在扫描OTA模式设备。");
                                        hideLoading();
                                        return;
                                    }
                                    if (phyCore.isUpgrade()) {
                                        MyToast.showLong("当前设备正在升级中，请在升级结束再选择。");
                                        Log.e(TAG , "onError :当前设备正在升级中，请在升级结束再选择。");
                                        hideLoading();
                                        return;
                                    }
                                    DeviceType deviceType = phyCore.getDeviceType();

                                    // checkFileType returns true when the device type cannot be
                                    // upgraded, which ends this thread.
                                    if (checkFileType(deviceType)) return;

                                    phyCore.startUpgrade(file.getAbsolutePath());
                                    // Kept so that onSuccess can delete the downloaded file
                                    // afterwards.
                                    filePath = file.getAbsolutePath();
                                }
                            }.start();

                        }
                    }
                );

    }

    /**
     * On releases above Android 10 (API 29) the app-specific external files folder is used; on 10
     * and below, the root of shared external storage is used.
     */
    private String getSavePath() {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
            return getContext().getExternalFilesDir(null).getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    private String filePath;

    /**
     * Returns true when the upgrade must stop: an unknown or null device type shows a toast. A
     * DEV_SLB device switches PhyCore to the SLB file type, and every other known type keeps
     * PhyCore's current file type and carries on.
     */
    private boolean checkFileType(DeviceType type) {
        if (type == DeviceType.UNKNOWN || type == null) {
            MyToast.showLong("请抱歉，此设备不能进行OTA升级。");
            Log.e(TAG , "onError :请抱歉，此设备不能进行OTA升级。");
            return true;
        }
        if (type == DeviceType.DEV_SLB) {
            phyCore.setFileType(FileType.FILE_SLB);
            return false;
        }
        return false;
    }
    /**
     * Disconnects and releases the BLE helper, sets the stored user's uid to 0 and writes it back,
     * then ends the process with System.exit, so nothing runs after it. A User must already be
     * stored under userInfo.
     */
    private void loginOut(){
        if (BleHepler.getBleApi().isConnected()) {

            BleHepler.getBleApi().disconnect();

        }
        BleHepler.destory();
        User user = (User)PreferenceUtils.getSerializable("userInfo");
        user.setUid(0);
        PreferenceUtils.setSerializable("userInfo",user);
        System.exit(0);
    }

    @Override
    public void dataChangeHander(int cmd, Bundle extras) {
        super.dataChangeHander(cmd, extras);
        switch (cmd){
            case BroadType.INFO_RECEIVED_COMPLETE:
                initFirmwareVersion();
                getOtaList();
                break;
            case BroadType.BLE_DISCONNECTED:
                tvSettingFirmwareVersion.setText("");
                ivReddot.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSpecialExceptionHandling(int reason) {

    }

    /**
     * Shows the stored firmware version of a connected light as v<ver>.0, so 3 becomes v3.0; with
     * no connected light the label is left as it is.
     */
    private void initFirmwareVersion(){
        Light currLight = DataManager.getInstance().getData().currLight();
        if(currLight != null && currLight.isConnected() ? true: false){
            tvSettingFirmwareVersion.setText("v" +String.valueOf(currLight.getVer())+ ".0");
        }
    }

    /**
     * 初始化固件更新红点
     */
    private void initRedDot(){
        // Sends the same firmware-update request as checkFirmwareIsUpdate but only sets the red
        // dot. Reading bin makes a response without that key throw, which leaves the dot
        // unchanged.
        if(DataManager.getInstance().getData().currLight() != null && DataManager.getInstance().getData().currLight().isConnected() ? true: false){
            String url=RequestURL.CHECK_FIRMWARE_UPDATE + getSign();
            OkHttpUtils.post()
                    .url(url)
                    .build()
                    .execute(new MagicCallback(this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                JSONObject dataObj=response.getJSONObject("v");
                                int newVer = dataObj.getInt("ver");
                                dataObj.getString("bin");
                                if(newVer > DataManager.getInstance().getData().currLight().getVer()){
                                    ivReddot.setVisibility(View.VISIBLE);
                                }else{
                                    ivReddot.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFail() {
                        }
                    });
        }
    }
    /**
     * SKU of the OTA row matched in getOtaList, empty until then. getSign returns it for the
     * update URL and for the path choice in the upgrade threads.
     */
    String signSku="";
    private String getSign() {
        return signSku;
    }
    @Override
    public void onProgress(double progress) {
        Message message = new Message();
        message.what = SHOELOADINGTEXT;
        message.arg1= (int) progress;
        message.obj = MyApplication.mApplicationContext.getString(R.string.fragment_setting_upgrade_progress_txt1);
        handler.sendMessage(message);
        Log.e(TAG , "onError :升级中");
    }

    @Override
    public void onFailed(BasePhyDevice basePhyDevice) {
        phyCore.disconnect();
        Message message = new Message();
        message.what = FAIL;
        handler.sendMessage(message);
        MyToast.showLong("升级失败");
        Log.e(TAG , "onError :升级失败");
    }

    @Override
    public void onSuccess() {
        phyCore.disconnect();
        Message message = new Message();
        message.what = SUCCESS;
        handler.sendMessage(message);
        Log.e(TAG , "onError :升级成功");
        deleteFile(filePath);
    }

    @Override
    public void onStatus(String msg) {
    }
    /**
     * Returns false without deleting when path is not an existing regular file; otherwise returns
     * the result of File.delete.
     */
    private boolean deleteFile(String path) {
        boolean flag = false;
        File file = new File(path);
        // 如果path不是一个有效的文件路径，或这个文件已被删除，则返回
        if (!file.isFile() || !file.exists()) {
            return flag;
        }
        return file.delete();
    }

    /**
     * 获取下载源名称 用于进行比对的名称
     * modelName 用于区分如T1M1T2M2等设备
     */
    private void getOtaList(){
        //获取当前连接设备
        Light currLight = DataManager.getInstance().getData().currLight();
        // Needs a connected light. The OTA list is searched for rows whose name equals the light's
        // name. When the light has a model name, the row's model must also match by containment
        // once spaces are removed: row model M2 Pro and device model M2 match, and the first such
        // row wins. Without a model name, each row with that name overwrites the fields in turn,
        // so the last one wins.
        if(currLight != null && currLight.isConnected()){
            String name = currLight.getName();
            modelName = currLight.getModelName();
            if(modelName != null){
                modelName  =  modelName.replace(" ","");
            }
            // A light without a name sends no request, although modelName has already been updated
            // above.
            if(name == null) return;
            String url=RequestURL.CHECK_CAR_LIGHT_WAR;
            OkHttpUtils.get()
                    .url(url)
                    .build()
                    .execute(new MagicCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            if(jsonObject!=null) {
                                try {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    OtaNameList otaNameList = new Gson().fromJson(data.toString(), OtaNameList.class);
                                    for (int i =0;i<otaNameList.getRows().size();i++){
                                        if(otaNameList.getRows().get(i).getName().equals(name)){//名称判断
                                            if(modelName != null){
                                                String rowModel  = otaNameList.getRows().get(i).getModel().replace(" ","");
                                                Log.e(TAG , rowModel+"--"+modelName);
                                                if(rowModel.contains(modelName) || modelName.contains(rowModel)){//型号判断
                                                    signSku = String.valueOf(otaNameList.getRows().get(i).getSku());
                                                    binUrl = otaNameList.getRows().get(i).getBin();
                                                    ver = otaNameList.getRows().get(i).getVer();
                                                    break;
                                                }

                                            }else{
                                                signSku = String.valueOf(otaNameList.getRows().get(i).getSku());
                                                binUrl = otaNameList.getRows().get(i).getBin();
                                                ver = otaNameList.getRows().get(i).getVer();
                                            }
                                        }
                                    }
                                    // Compares against ver as left by this call or an earlier
                                    // match. If no row has ever matched, ver is 0 and does not
                                    // exceed a non-negative version, so the dot is hidden.
                                    if(ver > DataManager.getInstance().getData().currLight().getVer()){
                                        ivReddot.setVisibility(View.VISIBLE);
                                    }else{
                                        ivReddot.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }
}
