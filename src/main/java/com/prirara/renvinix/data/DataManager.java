/*
 * Keeps the single Data instance for the app. initData loads it once from the JSON stored under
 * k_data. cache stamps it with the current time and writes it back, and syncServerData posts it to
 * the server and merges the reply. cache dereferences getData(), so initData must run before any
 * model change that caches.
 */
package com.prirara.renvinix.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.renvinix.znlib.common.MyLogger;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;

public class DataManager {

    public static final String K_DATA = "k_data";
    private MyLogger logger = MyLogger.getLogger("DataManager");
    private static DataManager dataManager;
    Gson gson = new Gson();

    private Data data;

    private DataManager() {

    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DataManager getInstance() {

        if (dataManager == null) {
            dataManager = new DataManager();
        }

        return dataManager;
    }

    public void initData() {

        // Loads only on the first call; later calls keep the in-memory data.
        if (data == null) {

            String dataStr = PreferenceUtils.getPrefString(K_DATA, "");

            if (!TextUtils.isEmpty(dataStr)) {
                // JSON that fails to parse is dropped and replaced by an empty Data.
                try {
                    data = gson.fromJson(dataStr, Data.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new Data();
                }
            } else {
                data = new Data();
            }
        }
    }

    public void cache() {
        cache(false);
    }

    public void cache(boolean networkSync) {

        // The timestamp is set before serializing, so the stored JSON carries the time of this
        // write.
        getData().setTimestamp(System.currentTimeMillis());

        Log.e("alex cache1: ",dataStr());
        PreferenceUtils.setPrefString(K_DATA, dataStr());
        // Passes no callback, so the reply updates only the timestamp and last MAC, never the
        // lights.
        if (networkSync) syncServerData(null);
    }

    public String dataStr(){

        return gson.toJson(data);
    }

    public void syncServerData(final SyncCallback syncCallback) {
        try {
            // Any exception while building or sending the request is caught below and reported
            // through onFail.
            int uid = UserHelper.getUser().getUid();

            OkHttpUtils.post().url(RequestURL.SYNC_DATA).addParams("uid", uid + "").addParams("data", dataStr())

                    .build().execute(new MagicCallback() {
                @Override
                public void onSuccess(JSONObject object) {

                    try {

                        // getString throws when the reply has no data key, and the catch reports
                        // that as onFail. onFinish still runs when the value is empty.
                        String dataStr = object.getString("data");
                        Log.e( "onSuccess: ", dataStr);
                        if (!TextUtils.isEmpty(dataStr)) {
                            Data data = gson.fromJson(object.getString("data"), Data.class);

                            handler(data, syncCallback != null);

                            // Writes directly rather than through cache(), so the server's
                            // timestamp is kept instead of being replaced by the current time.
                            PreferenceUtils.setPrefString(K_DATA, dataStr());
                        }

                        if (syncCallback != null) syncCallback.onFinish();

                    } catch (Exception e) {
                        if (syncCallback != null) syncCallback.onFail();

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();

                    if (syncCallback != null) syncCallback.onFail();
                }

            });


        } catch (Exception e) {
            if (syncCallback != null) syncCallback.onFail();

            e.printStackTrace();
        }
    }

    /**
     * Always takes the timestamp and last MAC from the server copy. Uses setLastConnMacNoSync so
     * that no cache() call restamps the time.
     */
    private void handler(Data serverData, boolean replaceLights) {

        this.data.setTimestamp(serverData.getTimestamp());
        this.data.setLastConnMacNoSync(serverData.getLastConnMac());

        if (replaceLights) {
            this.data.setLights(serverData.getLights());
        }
    }


    public Data getData() {
        return data;
    }

    /**
     * Replaces the instance without writing it to preferences.
     */
    public void setData(Data data) {
        this.data = data;
    }

    public interface SyncCallback {

        void onFinish();

        void onFail();
    }
}
