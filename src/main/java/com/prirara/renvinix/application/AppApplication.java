/*
 * Sets up process-wide services when the app starts: a bitmap memory cache, the shared HTTP
 * client, stored app data, the Bluetooth helper and crash handling. It also exposes three
 * single-thread executors for background work. onCreate runs these steps in an order that later
 * steps rely on, and other classes reach the instance through getInstance.
 */
package com.prirara.renvinix.application;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;

import androidx.collection.LruCache;

import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.exception.CrashHandler;
import com.renvinix.znlib.common.MyApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class AppApplication extends MyApplication {

    /**
     * Each pool has one thread, so tasks submitted to the same pool run one at a time in
     * submission order. exec feeds pool, exec1 feeds pool1 and execOta feeds pool_ota, so work on
     * different pools can interleave.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(1);
    private ExecutorService pool1 = Executors.newFixedThreadPool(1);
    private ExecutorService pool_ota = Executors.newFixedThreadPool(1);

    public String WX_APP_ID = "";
    public String WX_APP_SECRET = "";
    public String APP_ID_QQ = "";
    public String APP_KEY_QQ = "";

    public static LruCache<String, Bitmap> mBitmapCache;

    @Override
    public void onCreate() {
        super.onCreate();

        // Replace the VM policy with a default one on Android N and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // 取得该应用程序允许分配的最大内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // 设置最大内存的 1/8作为图片缓存
        mBitmapCache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        CookieJarImpl cookieJarImpl = new CookieJarImpl(new PersistentCookieStore(getApplicationContext()));

        // Connect and read each give up after 5 seconds, and hostname checks are handed to the
        // platform's default verifier. The client is installed globally through
        // OkHttpUtils.initClient.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJarImpl)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        HostnameVerifier hv = HttpsURLConnection
                                .getDefaultHostnameVerifier();
                        return hv.verify(hostname, session);
                    }
                })
                .build();
        OkHttpUtils.initClient(okHttpClient);

        // Data is loaded before Bluetooth starts because the helper's connection callbacks read
        // the stored light list. getBleApi must run before getSelf, which returns null until the
        // helper exists.
        DataManager.getInstance().initData();
        BleHepler.getBleApi();
        BleHepler.getSelf().regeditBluetoothStatus();

        CrashHandler.getInstance().init(this, this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BleHepler.getSelf().unRegeditBluetoothStatus();
        if (!pool.isShutdown()) {
            pool.shutdownNow();
        }
    }

    public static synchronized AppApplication getInstance() {
        return (AppApplication) mApplicationContext;
    }

    public void exec(Runnable runnable) {
        pool.execute(runnable);
    }

    public void exec1(Runnable runnable) {
        pool1.execute(runnable);
    }

    public void execOta(Runnable runnable) {
        pool_ota.execute(runnable);
    }

}
