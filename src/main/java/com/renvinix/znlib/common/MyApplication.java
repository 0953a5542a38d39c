/*
 * onCreate stores the application as the static context that DisplayUtil, FileUtils and MyToast
 * read; mCache is one process-wide cache, lost when the process ends.
 */
package com.renvinix.znlib.common;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyApplication extends Application {

  public static Context mApplicationContext;
  public static JsonCache mCache = new JsonCache();

  @Override
  public void onCreate() {
    super.onCreate();
    mApplicationContext = this;
  }

  /**
   * In-memory JSON cache. Entries put with a lifetime in seconds expire after it; the others stay
   * until overwritten.
   */
  public static class JsonCache {
    private Map<String, JSONObject> values = new HashMap<>();
    private Map<String, Long> deadlines = new HashMap<>();

    public JSONObject getAsJSONObject(String key) {
      Long deadline = deadlines.get(key);
      // Expiry is checked only on read, so a stale entry stays in memory until its key is read or
      // overwritten; a read at exactly the deadline still returns it.
      if (deadline != null && deadline < SystemClock.elapsedRealtime()) {
        values.remove(key);
        deadlines.remove(key);
      }
      return values.get(key);
    }

    public void put(String key, JSONObject value) {
      values.put(key, value);
      // Drops any earlier lifetime, so the new value never expires on an old deadline.
      deadlines.remove(key);
    }

    public void put(String key, JSONObject value, int seconds) {
      values.put(key, value);
      // elapsedRealtime ignores wall-clock changes; 60 seconds gives a deadline 60000 ms ahead,
      // and the long multiply avoids int overflow.
      deadlines.put(key, SystemClock.elapsedRealtime() + seconds * 1000L);
    }
  }
}
