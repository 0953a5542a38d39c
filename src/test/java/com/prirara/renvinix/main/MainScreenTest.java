/*
 * Checks the main screen's left menu and page switching. leftMenu and needsConnectedLight reach
 * the main screen through DataStartTest.launch, with the light reconnected in the first and none
 * connected in the second. newIntentShowsItsPage builds the screen directly. Pages are fragments
 * tagged with their menu id, which shown reads. Started screens are read from the application's
 * queue of started intents.
 */
package com.prirara.renvinix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.activity.user.EditUserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean shown(MainActivity main, int id) {
        // Each page fragment is tagged with String.valueOf of its menu id; a page never shown has
        // no fragment and the call throws a NullPointerException.
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id)).isVisible();
    }

    @Test // menu tabs, run-time entry for M2, FAQ -> about page, avatar -> user editing, back asks again
    public void leftMenu() {
        // Reconnecting the M2 makes the run-time tab visible and lets the light-dependent tabs
        // open.
        DataStartTest.launch(DataStartTest.SEEN);
        MainActivity main = (MainActivity) AppHost.follow(20000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_endurance).getVisibility());
        for (int id : new int[] {R.id.menu_scene_manager, R.id.menu_endurance, R.id.menu_my_light}) {
            main.findViewById(id).performClick();
            AppHost.idle(100);
            assertTrue(shown(main, id));
        }
        main.findViewById(R.id.menu_faqs).performClick();
        Intent about = next();
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getStringExtra("webview_url").startsWith("https://"));
        // The avatar reacts to an ACTION_DOWN touch, not to a click.
        main.findViewById(R.id.user_avtar_riv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(EditUserActivity.class.getName(), next().getComponent().getClassName());
        // The first back press only shows a toast and does not close the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.activity_back_key), ShadowToast.getTextOfLatestToast());
    }

    @Test // rule: a new intent shows the page it asks for
    public void newIntentShowsItsPage() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // The new intent reaches the screen that is already set up and switches it to the settings
        // page.
        main.newIntent(new Intent(start).putExtra("home_show_index", R.id.menu_set));
        AppHost.idle(100);
        assertTrue(shown(main.get(), R.id.menu_set));
    }

    @Test // rule: light control and scenes refuse without a connected light
    public void needsConnectedLight() {
        // With no last MAC no light is connected, so both tabs refuse and my lights stays checked.
        DataStartTest.launch("");
        MainActivity main = (MainActivity) AppHost.follow(20000);
        for (int id : new int[] {R.id.menu_light_control, R.id.menu_scene_manager}) {
            // Clearing the toasts first makes sure the toast checked comes from this click.
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals(main.getString(R.string.activity_scene_manager_light_disconnent), ShadowToast.getTextOfLatestToast());
            assertTrue(((RadioButton) main.findViewById(R.id.menu_my_light)).isChecked());
        }
    }
}
