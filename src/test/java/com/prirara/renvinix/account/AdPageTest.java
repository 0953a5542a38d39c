/*
 * Tests the ad pager: the ads from adv/list, the indicator dots, opening an ad's page, skipping
 * from the last page, and going straight on when the list fails or is missing.
 */
package com.prirara.renvinix.account;

import static com.prirara.renvinix.account.Accounts.next;
import static com.prirara.renvinix.account.Accounts.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.AdPageActivity;
import com.prirara.renvinix.activity.DataStartedActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh app start through TestAppApplication; tearDown drains calls and executors
 * before the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPageTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static Activity start() {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AdPageActivity.class));
    }

    // ads from adv/list in the pager with dots; tap opens the ad's page, skip on the last page goes on
    @Test
    public void adsShowTapAndSkip() {
        Activity activity = start();
        ViewPager pager = activity.findViewById(R.id.ad_page_viewpager);
        // The adapter is set only once the ad list has arrived, so this waits for the HTTP answer.
        AppHost.idleUntil(() -> pager.getAdapter() != null, 10000);
        // One dot per ad; the server's list gives two.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ad_page_indicator)).getChildCount());
        View first = pager.getChildAt(0);
        // The skip layout is hidden on the first page and shown only on the last.
        assertEquals(View.GONE, first.findViewById(R.id.ad_page_layout).getVisibility());
        first.performClick();
        // next only reads the started intent, so the ad page stays in front for the steps after
        // it.
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), screen(web));
        assertEquals("http://www.vendor.example", web.getStringExtra("webview_url"));
        pager.setCurrentItem(1);
        // Lets the page change settle, so the second dot is selected.
        AppHost.idle(100);
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_page_indicator)).getChildAt(1).isSelected());
        View skip = pager.getChildAt(1).findViewById(R.id.ad_page_layout);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(DataStartedActivity.class.getName(), screen(next()));
        // Skipping both starts the data screen and finishes the ad page.
        assertTrue(activity.isFinishing());
    }

    // a failed ad list, or an answer without an ad list ("advs"), goes straight on to the data start
    @Test
    public void failedAdListGoesOn() {
        for (String route : new String[]{"adv/none", "ota/list"}) {
            // The interceptor sends every request to the given route instead. adv/none gives a
            // failed ad list, and ota/list gives an answer with no "advs". initClient replaces the
            // app's client for the rest of the test.
            OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().url(Accounts.api(route)).build())).build());
            // Each route gets a new AdPageActivity, and each must go on by itself.
            Activity activity = start();
            assertEquals(DataStartedActivity.class.getName(), screen(next()));
            assertTrue(activity.isFinishing());
        }
    }
}
