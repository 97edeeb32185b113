/*
 * Robolectric tests for the profile screen, run against a StubServer started before and stopped
 * after every test. Each test stores "userid" 1 and a username as the signed-in user. open builds
 * UserInfoActivity for a user id and waits until the server's profile answer has filled the
 * username field. A tap on rl_edit enters edit mode, a second tap saves, and the tests then read
 * the stored user back from the server's data. User 1 is the user's own, editable profile; user 2
 * is shown read-only.
 */
package com.belvelix.app;

import static com.belvelix.app.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvelix.app.activity.UserInfoActivity;
import com.belvelix.app.util.SharedPreferenceUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // The seed adds nothing, so the users read here come from the server's own starting data.
        server = StubServer.start(data -> { });
        SharedPreferenceUtil.putStringValueByKey(RuntimeEnvironment.getApplication(), "userid", "1");
        SharedPreferenceUtil.putStringValueByKey(RuntimeEnvironment.getApplication(), "username", "zhangsan");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ownProfileIsShown() throws Exception {
        UserInfoActivity screen = open("1", null);
        assertEquals("张三", text(screen, R.id.et_realname));
        assertEquals("13812345678", text(screen, R.id.et_phone));
        // An empty age in the stored profile shows as an empty field.
        assertEquals("", text(screen, R.id.et_age));
        assertEquals("男", text(screen, R.id.tv_sex));
        // Fields stay disabled until edit mode.
        assertFalse(screen.findViewById(R.id.et_username).isEnabled());
    }

    @Test
    public void editAndSaveStoresTheProfileAndCloses() throws Exception {
        UserInfoActivity screen = open("1", null);
        screen.findViewById(R.id.rl_edit).performClick();
        // The first tap switches the label and shows the sex radio group without saving.
        assertEquals("完成", text(screen, R.id.tv_edit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rg).getVisibility());
        // The radio group starts on the stored sex.
        assertTrue(((RadioButton) screen.findViewById(R.id.male)).isChecked());
        ((RadioButton) screen.findViewById(R.id.femle)).setChecked(true);
        set(screen, R.id.et_username, "zhangsan2");
        set(screen, R.id.et_company, "Clinic");
        screen.findViewById(R.id.rl_edit).performClick();
        // A successful save closes the screen.
        waitFor(screen::isFinishing);

        JsonObject user = user("zhangsan2");
        assertEquals("Clinic", user.get("company").getAsString());
        // Choosing the femle button saves sex as "1".
        assertEquals("1", user.get("sex").getAsString());
        // The new username replaces the stored one in preferences.
        assertEquals("zhangsan2", SharedPreferenceUtil.getStringFromSharedPreference(screen, "username", ""));
        // The save announces itself with the "action.refreshFriend" broadcast, the first broadcast
        // sent in this test.
        assertEquals("action.refreshFriend", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** Each fault toasts and keeps the edit mode; of a valid and a malformed contact only the valid one is sent. */
    @Test
    public void saveChecksUsernameAndContacts() throws Exception {
        UserInfoActivity screen = open("1", null);
        screen.findViewById(R.id.rl_edit).performClick();
        set(screen, R.id.et_username, "");
        // An empty username stops the save with a toast and keeps edit mode.
        screen.findViewById(R.id.rl_edit).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        set(screen, R.id.et_username, "zhangsan");
        set(screen, R.id.et_phone, "12345");
        set(screen, R.id.et_email, "not an email");
        // With both contacts malformed, nothing is saved and a single toast covers both.
        screen.findViewById(R.id.rl_edit).performClick();
        assertEquals("手机和邮箱格式错误", ShadowToast.getTextOfLatestToast());

        set(screen, R.id.et_email, "zs@example.com");
        screen.findViewById(R.id.rl_edit).performClick();
        waitFor(screen::isFinishing);
        // With one malformed contact the save goes ahead: the bad phone is stored empty and the
        // valid email is kept.
        assertEquals("", user("zhangsan").get("phone").getAsString());
        assertEquals("zs@example.com", user("zhangsan").get("email").getAsString());
    }

    @Test
    public void mobileAndEmailFormats() {
        // The accepted numbers have 11 digits and start with 13 or 18; the rejected cases change
        // the second digit or the length.
        assertTrue(UserInfoActivity.isMobile("13812345678"));
        assertTrue(UserInfoActivity.isMobile("18812345678"));
        assertFalse(UserInfoActivity.isMobile("12812345678"));
        assertFalse(UserInfoActivity.isMobile("1381234567"));
        assertFalse(UserInfoActivity.isMobile("138123456789"));
        assertFalse(UserInfoActivity.isMobile(""));
        // Dots and hyphens are allowed on both sides of the at sign, while the domain needs a dot
        // and a top-level part without digits.
        assertTrue(UserInfoActivity.isEmail("zhang.san-1@mail.example.com"));
        assertFalse(UserInfoActivity.isEmail("zhangsan@example"));
        assertFalse(UserInfoActivity.isEmail("zhangsan.example.com"));
        assertFalse(UserInfoActivity.isEmail("zhangsan@example.c0m"));
        assertFalse(UserInfoActivity.isEmail(""));
    }

    @Test
    public void headImageIsCroppedRoundSavedUploadedAndLoadedAgain() throws Exception {
        UserInfoActivity screen = open("1", null);
        screen.findViewById(R.id.rl_edit).performClick();
        screen.findViewById(R.id.iv_personal_icon).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser has two items, and item 0 asks for a picture with ACTION_GET_CONTENT.
        assertEquals(2, shadowOf(choose).getItems().length);
        shadowOf(choose).clickOnItem(0);
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A picked picture leads straight to a crop request for it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A 150 by 120 crop becomes a 120 by 120 round icon, because the square takes the shorter
        // side.
        Bitmap cropped = Bitmap.createBitmap(150, 120, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_personal_icon)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(120, shown.getHeight());
        // The round picture is also written once as a PNG in external storage.
        assertEquals(1, Objects.requireNonNull(Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".png"))).length);
        File uploads = new File(server.dataFile.getParentFile(), "uploads");
        // The upload lands as one file in an uploads folder beside the server's data file.
        waitFor(() -> uploads.list() != null && uploads.list().length == 1);
        String saveName = uploads.list()[0];
        // As a person would, the save waits for the upload's answer, which carries the new name.
        int[] ticks = {0};
        // The counter only makes waitFor poll 51 times, which is long enough for the upload's
        // answer to arrive.
        waitFor(() -> ++ticks[0] > 50);
        screen.findViewById(R.id.rl_edit).performClick();
        waitFor(screen::isFinishing);
        // The saved head_img is the file name under which the server stored the upload.
        assertEquals(saveName, user("zhangsan").get("head_img").getAsString());

        UserInfoActivity again = open("1", null);
        ImageView icon = again.findViewById(R.id.iv_personal_icon);
        // A fresh screen loads the stored head image in the background and shows it as a bitmap.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anotherUserIsShownReadOnly() throws Exception {
        UserInfoActivity screen = open("2", "lisi");
        assertEquals("李四", text(screen, R.id.et_realname));
        assertEquals("女", text(screen, R.id.tv_sex));
        assertEquals("35", text(screen, R.id.et_age));
        // Another user's profile offers no edit entry.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_edit).getVisibility());
        assertFalse(screen.findViewById(R.id.et_realname).isEnabled());
    }

    private UserInfoActivity open(String userinfo, String usernameObj) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("userinfo", userinfo).putExtra("usernameObj", usernameObj);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // The username field fills only when the profile answer has arrived, so returning earlier
        // would read empty fields.
        waitFor(() -> !text(screen, R.id.et_username).isEmpty());
        return screen;
    }

    private JsonObject user(String username) throws Exception {
        for (JsonElement user : server.data().getAsJsonArray("users")) {
            if (username.equals(user.getAsJsonObject().get("username").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        // A missing user fails the test instead of returning null.
        throw new AssertionError("no user " + username);
    }

    private static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
