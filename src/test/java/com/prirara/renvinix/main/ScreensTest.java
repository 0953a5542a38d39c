/*
 * Covers screens and base classes outside the light flows: the web, agreement and Bluetooth pages,
 * the znlib camera screen, the znlib base activity and fragment through the small Host and Page
 * classes, data-change broadcasts, the crash handler, the Play services check and the WeChat
 * callback screen. Each test starts its own screens, and AppHost.reset clears what they leave
 * behind.
 */
package com.prirara.renvinix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.share.GooglePlayHelper;
import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.AgreementActivity;
import com.prirara.renvinix.activity.BluetroothActivity;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.data.UserHelper;
import com.prirara.renvinix.exception.CrashHandler;
import com.prirara.renvinix.fragment.BaseMagicFragment;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.prirara.renvinix.wxapi.WXEntryActivity;
import com.renvinix.znlib.base.BaseFragmentActivity;
import com.renvinix.znlib.widget.TitleView;
import com.renvinix.znlib.widget.camera.ActivityCamera;
import com.renvinix.znlib.widget.camera.AutoFocusManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static String url(Activity activity, int id) {
        // Robolectric's WebView shadow records the last URL loaded; it is null if nothing was
        // loaded.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    @Test // web page with its title, agreement page, Bluetooth page button -> main screen
    public void pages() {
        Activity web = AppHost.start(new Intent(app, WebViewActivity.class)
                .putExtra("webview_title", "About").putExtra("webview_url", "https://a.example/"));
        assertTrue(AppHost.texts(web).contains("About"));
        assertEquals("https://a.example/", url(web, R.id.my_web_view));
        assertTrue(url(AppHost.start(new Intent(app, AgreementActivity.class)), R.id.agreement_webview).startsWith("https://"));
        Activity bluetooth = AppHost.start(new Intent(app, BluetroothActivity.class));
        // The button starts the main screen, and the Bluetooth screen finishes once the looper
        // runs.
        bluetooth.findViewById(R.id.bluetooth_info_btn).performClick();
        assertTrue(AppHost.follow(5000) instanceof MainActivity);
        AppHost.idle(300);
        assertTrue(bluetooth.isFinishing());
    }

    @Test // camera opens, flash cycles, camera switches, picture -> result 20 with the path; cancel closes
    public void camera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing, back; camera 1 is front-facing, the one the switch
        // must open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        File photo = new File(app.getCacheDir(), "head.jpg");
        Intent intent = new Intent(app, ActivityCamera.class).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // Touch and picture before the camera is set up; a pause then drops the pending open, the resume opens it
        ActivityController<ActivityCamera> early = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        early.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        early.get().findViewById(R.id.takepicture).performClick();
        early.pause();
        AppHost.idle(300);
        // The floor view's animation is how these asserts tell whether the camera was opened.
        assertNull(early.get().findViewById(R.id.floor).getAnimation());
        early.resume();
        AppHost.idle(300);
        assertTrue(early.get().findViewById(R.id.floor).getAnimation() != null);
        // A tap at the corner focuses and meters at the corner of the camera's area range
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Allowing two metering areas lets the screen add a second one that covers the whole
        // range.
        Shadow.<ShadowCamera.ShadowParameters>extract(parameters).setMaxNumMeteringAreas(2);
        early.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A tap at (0, 0) maps to the range's top-left corner, -1000, and the area is 200 units
        // wide.
        Rect corner = new Rect(-1000, -1000, -800, -800);
        assertEquals(corner, parameters.getFocusAreas().get(0).rect);
        assertEquals(corner, parameters.getMeteringAreas().get(0).rect);
        assertEquals(new Rect(-1000, -1000, 1000, 1000), parameters.getMeteringAreas().get(1).rect);
        // A focus manager started twice at once, stopped, then started again
        AutoFocusManager focus = new AutoFocusManager(Camera.open(0), early.get().getmDrawCaptureRect());
        focus.startAutoFocus();
        // The second start comes while the first is still running and must not fail.
        focus.startAutoFocus();
        AppHost.idle(100);
        focus.stopAutoFocus();
        focus.startAutoFocus();
        early.pause();
        // A fresh camera screen on the same intent, opened normally.
        Activity camera = AppHost.start(intent);
        AppHost.idle(300);
        assertTrue(camera.findViewById(R.id.floor).getAnimation() != null);
        // Clicking the visible flash button hides it and shows the next; off repeats at the end,
        // so i = 2 clicks on and checks that off is shown again.
        int[] flash = {R.id.flash_off_btn, R.id.flash_auto_btn, R.id.flash_on_btn, R.id.flash_off_btn};
        for (int i = 0; i < 3; i++) {
            camera.findViewById(flash[i]).performClick();
            assertEquals(View.GONE, camera.findViewById(flash[i]).getVisibility());
            assertEquals(View.VISIBLE, camera.findViewById(flash[i + 1]).getVisibility());
        }
        camera.findViewById(R.id.switch_camera_btn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.takepicture).performClick();
        // Taking the picture sets RESULT_CODE_TAKEPHOTO, writes the photo to the EXTRA_OUTPUT file
        // and puts its path first in the "paths" list.
        assertEquals(ActivityCamera.RESULT_CODE_TAKEPHOTO, shadowOf(camera).getResultCode());
        assertEquals(photo.getPath(), shadowOf(camera).getResultIntent().getStringArrayListExtra("paths").get(0));
        assertTrue(photo.exists() && camera.isFinishing());
        Activity second = AppHost.start(intent);
        // Cancel finishes the screen without taking a picture.
        second.findViewById(R.id.cancel_btn).performClick();
        assertTrue(second.isFinishing());
    }

    /** A base-class screen that shows a fragment by its tag through switchDiffFragmentContent. */
    public static class Host extends BaseFragmentActivity {
        @Override public void initView() { }
        @Override public void initData() { }
        @Override public void initTitleBar() { }
        @Override public void initEvent() { }

        void show(Fragment fragment) {
            // The fragment is shown in the window's content view.
            switchDiffFragmentContent(fragment, android.R.id.content, 1, false);
        }
    }

    /** A base-class fragment that records the request codes of the results it gets. */
    public static class Page extends BaseMagicFragment {
        /**
         * Request codes in the order the results arrive.
         */
        final List<Integer> codes = new ArrayList<>();

        @Override
        protected View initFragmentView() {
            // A plain view is all the base fragment needs.
            return new FrameLayout(getActivity());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            codes.add(requestCode);
        }
    }

    @Test // znlib bases: switch to a fragment added before, result of forwardForResult, title bar's default colours
    public void znlibBases() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Page page = new Page();
        // commitNow adds the page before the switch, so the switch has to show a fragment that is
        // already added rather than add it again.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        host.show(page);
        AppHost.idle(50);
        assertTrue(page.isVisible());
        // Request code 0; the result goes to the host activity and must be passed on to the
        // fragment, and the assert message prints the codes received.
        page.forwardForResult(WebViewActivity.class, null, 0);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(page.codes.toString(), page.codes.contains(0));
        TitleView title = new TitleView(host);
        // A new TitleView with no attributes must use these default text and background colours.
        assertEquals(0xffffffff, ((TextView) title.findViewById(R.id.title_text)).getCurrentTextColor());
        assertEquals(0xffa7000b, ((ColorDrawable) title.findViewById(R.id.container).getBackground()).getColor());
    }

    @Test // a data-change broadcast reaches the open screen's and its fragments' dataChangeHander
    public void dataChangeBroadcast() {
        DataStartTest.launch("");
        MainActivity main = (MainActivity) AppHost.follow(20000);
        User user = UserHelper.getUser();
        user.setNickname("Rider");
        // The nickname is stored before the broadcasts, so the name view can only show it if a
        // broadcast made the screen read the user again.
        PreferenceUtils.setSerializable("userInfo", user);
        main.sendDataChangeBroadcast(1, null);
        main.sendDataChangeBroadcast(18, null);
        AppHost.idle(100);
        assertEquals("Rider", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
        // After the second broadcast the settings page is the visible fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.menu_set)).isVisible());
    }

    @Test // crash recorded in crash.log and handed on; no Play services here; WeChat callback closes
    public void crashPlayAndWeChat() throws Exception {
        // The test application has already installed CrashHandler as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        // The default handler is now the recorder, and CrashHandler is set up again; handed[0] is
        // then only set if CrashHandler passes the crash on to the recorder.
        CrashHandler.getInstance().init(app, app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join makes sure the crash has been handled before the asserts read it.
        thread.join();
        assertEquals("boom", handed[0].getMessage());
        // The crash is written to crash.log in the app's files directory.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath())).contains("boom"));
        assertFalse(GooglePlayHelper.isGooglePlayServiceAvailable(app));
        // The WeChat callback screen finishes as soon as it starts.
        assertTrue(AppHost.start(new Intent(app, WXEntryActivity.class)).isFinishing());
    }
}
