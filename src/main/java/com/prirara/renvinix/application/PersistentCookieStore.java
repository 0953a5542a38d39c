/*
 * Implements the HTTP client's CookieStore with a map in memory mirrored in the cookie_prefs file.
 * Every add and remove changes both together, and the constructor rebuilds the map from the file.
 * All public methods are synchronized on the store, so no thread reads the map while another
 * changes it. File writes use apply and finish in the background.
 */
package com.prirara.renvinix.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.zhy.http.okhttp.cookie.store.CookieStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie store kept in memory and in SharedPreferences, so cookies survive a restart. Each cookie
 * is stored under name@domain+path as its domain, a space and its Set-Cookie text.
 */
public class PersistentCookieStore implements CookieStore {

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookie_prefs", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Every value add writes has the form domain, space, cookie text, so the cast and
            // split hold for entries this class stored.
            String value = (String) entry.getValue();
            int i = value.indexOf(' ');
            // Cookie.parse needs a URL to check the cookie against, and a URL on the stored domain
            // lets the cookie's own domain attribute pass. Entries that fail to parse are skipped
            // but stay in the file.
            HttpUrl url = HttpUrl.parse("http://" + value.substring(0, i) + "/");
            Cookie cookie = url == null ? null : Cookie.parse(url, value.substring(i + 1));
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    private static String key(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    @Override
    public synchronized void add(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            // Name, domain and path together form the key, so a cookie with the same three
            // replaces the old one, while different paths are kept apart.
            String key = key(cookie);
            // A cookie that is already expired is the server deleting it.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                editor.putString(key, cookie.domain() + " " + cookie);
            }
        }
        // The map is already updated here, and apply writes the file in the background.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies.values()) {
            // Expired cookies are left out but stay stored until add or remove drops them; matches
            // applies the cookie's domain, path and secure rules to the url.
            if (cookie.expiresAt() >= now && cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized boolean remove(HttpUrl url, Cookie cookie) {
        // The entry is found by the cookie's name, domain and path, and the result tells whether
        // it was in memory.
        String key = key(cookie);
        prefs.edit().remove(key).apply();
        return cookies.remove(key) != null;
    }

    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        prefs.edit().clear().apply();
        return true;
    }
}
