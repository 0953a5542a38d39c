/*
 * Checks the request helpers of the BaseMagicActivity base class against a live test host reached
 * through api(): GET and POST answers, the head-status rules and the cache lifetimes. A bare
 * Screen subclass turns every callback into a short string in its list. The send helper runs one
 * request and waits until enough "-" finish markers have arrived, then returns only the entries
 * that request added. Cache checks step the main looper's clock forward between requests, so each
 * check depends on the clock left by the ones before it.
 */
package com.prirara.renvinix.account;

import static com.prirara.renvinix.account.Accounts.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.renvinix.znlib.base.BaseHelper.CacheTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZnlibRequestTest {

    /** A base-class screen that records what the requests hand back ("-" for each finished answer). */
    public static class Screen extends BaseMagicActivity {
        /**
         * Callback record in arrival order: "-" from hideLoading, "tag body" for an object, "tag
         * length" for an array, "error code" from onError; send and get slice it by the size taken
         * before each request.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void initData() {
        }

        @Override
        public void initTitleBar() {
        }

        @Override
        public void initEvent() {
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
            // The finish marker that send and get count; every answer ends with exactly one, so
            // counting markers counts answers.
            got.add("-");
        }

        @Override
        public void onDataBinding(JSONObject jobj, int tag) {
            // Keeps the whole object text, so a test can match on a body prefix such as
            // "{\"uid\":".
            got.add(tag + " " + jobj);
        }

        @Override
        public void onDataBinding(JSONArray jarr, int tag) {
            // Only the array length is kept, e.g. "-1 2" for a two-item list bound with the
            // default tag -1.
            got.add(tag + " " + jarr.length());
        }

        @Override
        public void onError(JSONObject jobj) {
            // A missing errCode reads as 0 through optInt.
            got.add("error " + jobj.optInt("errCode"));
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        // A fresh activity per test, taken through setup() so its lifecycle has run before any
        // request is made.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears host state shared between tests, including the clock that the cache tests move.
        AppHost.reset();
    }

    /** Runs the request and waits for that many finished answers; returns what came. */
    private List<String> send(Runnable request, int answers) {
        // Only entries added after this point belong to this request.
        int before = screen.got.size();
        request.run();
        // Waits until the new entries hold at least the given number of "-" markers, giving up
        // after 10000.
        AppHost.idleUntil(() -> Collections.frequency(screen.got.subList(before, screen.got.size()), "-") >= answers,
                10000);
        // Binding may follow the finish marker, as in "[-, -1 2]", so the host idles a little
        // longer to catch it.
        AppHost.idle(300);
        // A copy, so later callbacks can't change what the caller is asserting on.
        return new ArrayList<>(screen.got.subList(before, screen.got.size()));
    }

    private static RequestParams login(String openId) {
        // Login parameters; each openId gives a separate account at the host.
        return new RequestParams("open_id", openId, "open_type", "1");
    }

    // GET and POST through HttpUtil reach onDataBinding with the body field
    @Test
    public void getAndPostBindData() {
        // "advs" picks the array field out of the body; the default tag comes out as -1 and the
        // list holds 2 items.
        assertEquals("[-, -1 2]", send(() -> screen.requestForGet(api("adv/list"), "advs"), 1).toString());
        // Tag 7 and field "user" bind the user object, whose text starts with its uid.
        List<String> got = send(() -> screen.requestForPost(api("user/login_open"), login("znlib-1"), 7, "user"), 1);
        assertTrue(got.toString(), got.get(1).startsWith("7 {\"uid\":"));
    }

    // Rule: head status 1 binds the bodyField (or the whole body), 0 toasts and calls onError, 403 stays silent
    @Test
    public void statusHandling() {
        // With no body field, the whole body is bound under tag -1; entry 0 is the "-" marker.
        String body = send(() -> screen.requestForPost(api("user/login_open"), login("znlib-2"), null), 1).get(1);
        assertTrue(body, body.startsWith("-1 {\"first_login\":\"1\",\"user\":{"));
        // Selecting first_login, which the body above holds as a plain string, ends with the
        // marker alone and no binding.
        assertEquals("[-]", send(() -> screen.requestForPost(api("user/login_open"), login("znlib-2"), 3,
                "first_login"), 1).toString());
        // Status 0: onError gets errCode 404 and the server message is toasted.
        assertEquals("[-, error 404]", send(() -> screen.requestForGet(api("adv/none"), "advs"), 1).toString());
        assertEquals("unknown api adv/none", ShadowToast.getTextOfLatestToast());
        // Cleared so the assertNull below sees only toasts from the next request.
        ShadowToast.reset();
        // The silent case: the marker comes, but no binding, no onError and no toast.
        assertEquals("[-]", send(() -> screen.requestForPost(api("user/check_token"),
                new RequestParams("uid", "999999"), null), 1).toString());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Sends one cached GET; checks how many answers came at once from the cache and how many in all. */
    private void get(CacheTime time, int fromCache, int all) {
        // Array holder, because the lambda can only write through an effectively final reference.
        int[] atOnce = new int[1];
        List<String> got = send(() -> {
            int before = screen.got.size();
            // Each lifetime gets its own URL, so the four cache entries are kept apart.
            screen.requestForGet(api("adv/list?cache=" + time), -1, null, "advs", time);
            // Markers recorded before requestForGet returns were answered from the cache with no
            // network round trip.
            atOnce[0] = Collections.frequency(screen.got.subList(before, screen.got.size()), "-");
        }, all);
        assertEquals(time + " from cache", fromCache, atOnce[0]);
        assertEquals(time + " answers", all, Collections.frequency(got, "-"));
    }

    private static void later(int seconds) {
        // Moves the main looper clock forward; the cache ages are measured against that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Rule: cache lifetimes: NOCACHE always asks, SHORT keeps 180 s, LONG 300 s, FOREVER answers from cache and asks again
    @Test
    public void cacheLifetimes() {
        // Primes every lifetime with one network answer; nothing is cached yet, so each call gives
        // 0 from the cache and 1 in all.
        for (CacheTime time : CacheTime.values()) {
            get(time, 0, 1);
        }
        get(CacheTime.NOCACHE, 0, 1);
        get(CacheTime.SHORT, 1, 1);
        get(CacheTime.FOREVER, 1, 2);
        // 181 s after priming, SHORT's 180 s has run out, while LONG, at 181 of 300 s, still
        // answers from the cache.
        later(181);
        get(CacheTime.SHORT, 0, 1);
        get(CacheTime.LONG, 1, 1);
        // Now 301 s after priming, so LONG has expired; the cache hit at 181 s did not restart its
        // age.
        later(120);
        get(CacheTime.LONG, 0, 1);
        // Even after 100000 s, FOREVER answers at once from the cache and still sends a request,
        // so there are 2 answers.
        later(100000);
        get(CacheTime.FOREVER, 1, 2);
    }
}
