/*
 * Tests the login paths. They cover the Chinese-locale privacy consent on first start, the check
 * of a saved user, guest login, and e-mail code login with its input checks. Each test reads the
 * stored user from preferences and, where one is made, looks it up on the server by uid. next
 * waits for the screen a step starts without launching it, so the activity under test stays
 * current.
 */
package com.prirara.renvinix.account;

import static com.prirara.renvinix.account.Accounts.next;
import static com.prirara.renvinix.account.Accounts.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.AdPageActivity;
import com.prirara.renvinix.activity.DataStartedActivity;
import com.prirara.renvinix.activity.LoginActivity;
import com.prirara.renvinix.activity.StartActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.activity.user.EmailLoginActivity;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        // Drains HTTP calls and executors, so late answers don't reach the next test.
        AppHost.reset();
    }

    private static Activity start(Class<?> screen) {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Returns null when no login has stored a user under "userInfo".
     */
    private static User user() {
        return (User) PreferenceUtils.getSerializable("userInfo");
    }

    // first start in Chinese: privacy dialog (exit, agreement link, agree) then guest login
    @Test
    @Config(qualifiers = "zh")
    public void firstChineseStartAsksConsentThenLogsInAsGuest() {
        // The zh qualifier is set on this test alone; with it the first start shows the consent
        // dialog.
        Activity first = start(StartActivity.class);
        // Pressing exit in the dialog finishes StartActivity without logging in.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout).performClick();
        assertTrue(first.isFinishing());
        // A second start shows the dialog again, since consent was not given.
        start(StartActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The agreement link opens WebViewActivity while the dialog stays, so agree can still be
        // pressed.
        dialog.findViewById(R.id.user_xieyi).performClick();
        assertEquals(WebViewActivity.class.getName(), screen(next()));
        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals(DataStartedActivity.class.getName(), screen(next()));
        // After agreeing, "isfirst" is stored as true.
        assertTrue(PreferenceUtils.getPrefBoolean("isfirst", false));
        // The guest login created a user that the server knows by the stored uid.
        assertTrue(AppHost.SERVER.getUser(user().getUid()) != null);
    }

    // a saved user is checked with user/check_token and kept
    @Test
    public void savedUserIsCheckedAndKept() throws Exception {
        // The user is stored before StartActivity starts, so the start finds it saved.
        int uid = Accounts.savedUser("start-saved").getUid();
        start(StartActivity.class);
        // No dialog of any kind was shown during this start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(DataStartedActivity.class.getName(), screen(next()));
        // The same uid means the token check kept the stored user and didn't log in afresh.
        assertEquals(uid, user().getUid());
    }

    // guest button logs in and opens the ads
    @Test
    public void guestButtonLogsInAndOpensAds() {
        // Guest login from the login screen leads to the ads, not straight to the data start.
        start(LoginActivity.class).findViewById(R.id.guest_mode).performClick();
        assertEquals(AdPageActivity.class.getName(), screen(next()));
        assertTrue(AppHost.SERVER.getUser(user().getUid()) != null);
    }

    // e-mail code sent, login with the mailed code opens the ads
    @Test
    public void emailCodeLogsIn() {
        Activity activity = start(EmailLoginActivity.class);
        ((EditText) activity.findViewById(R.id.email_account_edt)).setText("rider3@mail.com");
        activity.findViewById(R.id.send_veify_code_btn).performClick();
        // The server records the code once the send request arrives; the short idle then lets the
        // app's success toast post.
        AppHost.idleUntil(() -> AppHost.SERVER.getCode("rider3@mail.com") != null, 10000);
        AppHost.idle(200);
        assertEquals("Verification code sent", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.email_verify_code_edt))
                .setText(AppHost.SERVER.getCode("rider3@mail.com"));
        activity.findViewById(R.id.email_login).performClick();
        assertEquals(AdPageActivity.class.getName(), screen(next()));
        assertTrue(AppHost.SERVER.getUser(user().getUid()) != null);
    }

    // Rule: e-mail check refuses empty and malformed addresses, an empty code, and a wrong code fails
    @Test
    public void emailCheckRefusals() {
        Activity activity = start(EmailLoginActivity.class);
        EditText mail = activity.findViewById(R.id.email_account_edt);
        // Sending with the field still empty shows the first refusal.
        activity.findViewById(R.id.send_veify_code_btn).performClick();
        assertEquals("Please enter your e-mail first", ShadowToast.getTextOfLatestToast());
        // The addresses have no @, no dot after the @, and a space.
        for (String bad : new String[] {"rider.mail.com", "rider@mail", "rider @mail.com"}) {
            mail.setText(bad);
            activity.findViewById(R.id.send_veify_code_btn).performClick();
            // The address is the assertion message, so a failure names the input.
            assertEquals(bad, "Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
            AppHost.idle(100);
            // After the idle, the server still has no code for it, so no request was sent.
            assertNull(AppHost.SERVER.getCode(bad));
        }
        // A subdomain, a two-part ending and a long ending are all accepted and reach the server.
        for (String good : new String[] {"r@mail.example.com", "rider@example.co.uk", "rider@example.museum"}) {
            mail.setText(good);
            activity.findViewById(R.id.send_veify_code_btn).performClick();
            AppHost.idleUntil(() -> AppHost.SERVER.getCode(good) != null, 10000);
        }
        mail.setText("rider5@mail.com");
        // Login with an empty code is refused before any request.
        activity.findViewById(R.id.email_login).performClick();
        assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.send_veify_code_btn).performClick();
        AppHost.idleUntil(() -> AppHost.SERVER.getCode("rider5@mail.com") != null, 10000);
        ((EditText) activity.findViewById(R.id.email_verify_code_edt)).setText("x");
        activity.findViewById(R.id.email_login).performClick();
        // After a second of idling, nothing has started, no user is stored and the screen stays
        // open.
        AppHost.idle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(user());
        assertFalse(activity.isFinishing());
    }
}
