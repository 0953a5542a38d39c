/*
 * Tests the profile screens. One test edits the nickname and sex through user/update. Another sets
 * the avatar from a camera picture, checking the exact uploaded bytes and the image request. A
 * third shows that a cancelled camera or an unresolved gallery image uploads nothing. Each test
 * starts from a guest user made by Accounts.savedUser and reads that user's record on the server
 * to see what the app changed.
 */
package com.prirara.renvinix.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prirara.renvinix.AppHost;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.user.EditUserActivity;
import com.prirara.renvinix.activity.user.UserInfoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @After
    public void tearDown() {
        // Drains HTTP calls and executors, so late answers don't reach the next test.
        AppHost.reset();
    }

    private static Activity start(Class<?> screen) {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    // the user is shown; nickname (empty refused) and sex are edited through user/update
    @Test
    public void editsNicknameAndSex() throws Exception {
        // The test reads this same object again after each edit to see what the server stored.
        JsonObject user = AppHost.SERVER.getUser(Accounts.savedUser("user-edit").getUid());
        Activity info = start(EditUserActivity.class);
        TextView nickname = info.findViewById(R.id.user_nickname_tv);
        // A new guest has no nickname yet.
        assertEquals("Not set", nickname.getText().toString());
        info.findViewById(R.id.nickname_layout).performClick();
        // Starts the edit screen that the nickname row opened.
        Activity child = AppHost.follow(5000);
        EditText input = child.findViewById(R.id.edit_user_info_input_et);
        // An empty input is refused with a toast before any request.
        child.findViewById(R.id.edit_user_btn).performClick();
        assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
        input.setText("Rider");
        child.findViewById(R.id.edit_user_btn).performClick();
        // The info screen shows the new name only after the update finished and the edit screen
        // returned.
        AppHost.idleUntil(() -> "Rider".equals(nickname.getText().toString()), 10000);
        assertEquals("Rider", user.get("nickname").getAsString());
        info.findViewById(R.id.sex_layout).performClick();
        // This dialog button picks Female.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_sex_gril).performClick();
        AppHost.idleUntil(() -> user.get("sex").getAsString().equals("Female"), 10000);
        assertEquals("Female", ((TextView) info.findViewById(R.id.user_sex_tv)).getText().toString());
    }

    // tapping the avatar opens the head dialog; the camera's picture is uploaded and then shown
    @Test
    public void avatarFromCameraIsUploaded() throws Exception {
        JsonObject user = AppHost.SERVER.getUser(Accounts.savedUser("user-avatar").getUid());
        // Mounted external storage lets the app create the file that the camera writes to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity info = start(UserInfoActivity.class);
        info.findViewById(R.id.user_avtar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.take_phote_btn).performClick();
        // The capture intent was started for a result, not run.
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG stands for the camera picture and is written to the file named by
        // EXTRA_OUTPUT, as a camera app would.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] photo = png.toByteArray();
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        // The result carries no data, so the app has to read the picture from the file it named.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        assertFalse(dialog.isShowing());
        AppHost.idleUntil(() -> "Avatar updated".equals(ShadowToast.getTextOfLatestToast()), 10000);
        Request header = new Request.Builder().url(user.get("header").getAsString()).build();
        // The bytes served at the new header address equal the written photo, so the upload kept
        // it unchanged.
        assertArrayEquals(photo, new OkHttpClient().newCall(header).execute().body().bytes());
        View avatar = info.findViewById(R.id.user_avtar);
        // Glide's tag on the view holds its request, whose text includes the model; this waits for
        // a request for the new header address.
        AppHost.idleUntil(() -> String.valueOf(avatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
                .contains("[model=" + user.get("header").getAsString() + ","), 5000);
    }

    // Rules: a cancelled camera, or a picked image the gallery can't resolve, uploads nothing and doesn't crash
    @Test
    public void cancelledOrUnresolvedPhotoIsNotUploaded() throws Exception {
        JsonObject user = AppHost.SERVER.getUser(Accounts.savedUser("user-cancel").getUid());
        // String.valueOf turns a missing header into "null", so the check below also holds when
        // there is no header.
        String header = String.valueOf(user.get("header"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity info = start(UserInfoActivity.class);
        info.findViewById(R.id.user_avtar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_phote_btn).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        // Cancels the camera; the app must stay on the screen and upload nothing.
        shadowOf(info).receiveResult(camera, Activity.RESULT_CANCELED, null);
        info.findViewById(R.id.user_avtar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_album_btn).performClick();
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppHost.idle(1000);
        // No toast at all was shown, neither success nor error.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The server record still has the header it had before.
        assertEquals(header, String.valueOf(user.get("header")));
    }
}
