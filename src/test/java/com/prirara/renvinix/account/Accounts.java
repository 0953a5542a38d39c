/*
 * Helpers for the account tests: API addresses on the server, a guest user created over HTTP and
 * stored where the app reads it, and a wait for the next started screen that doesn't launch it.
 */
package com.prirara.renvinix.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.PreferenceUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the account tests: a user made on the stand-in server, the next started screen. */
final class Accounts {

    private Accounts() {
    }

    /** An API address; reads the stand-in server first, so RequestURL takes its host. */
    static String api(String route) {
        return "http://" + AppHost.SERVER.getHost() + "/api/" + route;
    }

    /** Logs in on the server as a guest with this open id and saves the user as the app keeps it. */
    static User savedUser(String openId) throws Exception {
        // Uses its own OkHttpClient, outside the app's client. It posts open_id with open_type "1"
        // as form fields.
        Request request = new Request.Builder().url(api("user/login_open"))
                .post(new FormBody.Builder().add("open_id", openId).add("open_type", "1").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The reply's body.user object is mapped to User and stored under "userInfo", the key
            // the tests read back.
            User user = new Gson().fromJson(JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("body").get("user"), User.class);
            PreferenceUtils.setSerializable("userInfo", user);
            return user;
        }
    }

    /** Waits for the next activity the app starts, without starting it. */
    static Intent next() {
        Intent[] next = new Intent[1];
        // Takes the started intent off the list without starting the activity; fails after 10 s.
        AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                != null, 10000);
        return next[0];
    }

    static String screen(Intent intent) {
        // Needs an intent with an explicit component.
        return intent.getComponent().getClassName();
    }
}
