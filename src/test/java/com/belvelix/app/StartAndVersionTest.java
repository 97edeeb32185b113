/*
 * Tests the app's start-up and version check against a StubServer that each test starts on the
 * shared port. The start-up tests store records in shared preferences under "1", "2" and "4", then
 * call MyApplication.onCreate. They check which records reach the server's results and which
 * records stay stored. The version tests open VersionActivity and check what its click and back
 * key start.
 */
package com.belvelix.app;

import static com.belvelix.app.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belvelix.app.activity.HomeActivity;
import com.belvelix.app.activity.VersionActivity;
import com.belvelix.app.application.MyApplication;
import com.belvelix.app.util.SharedPreferenceUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndVersionTest {
    /**
     * The tests only rely on the first field arriving as "name" and the last as "ex_time".
     */
    private static final String RECORD_1 = "王五,0,45,170,65,5.6,7.8,10.2,30.5,6.1,2026-12-01 08:00";
    private static final String RECORD_2 = "赵六,1,38,160,52,5.1,6.9,8.4,25.0,5.5,2026-12-02 09:30";
    private StubServer server;

    @After
    public void stopServer() {
        // Every test must assign server, or this throws NullPointerException. A test that restarts
        // the server must store the new one here.
        server.stop();
    }

    /** Records "1" and "2" are sent with their MD5s and removed; "4" is after the empty key "3". */
    @Test
    public void startUploadsStoredResultsUpToTheFirstEmptyKey() throws Exception {
        server = StubServer.start(data -> { });
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        storeRecords(app);
        // onCreate is called again here because Robolectric ran it when the application was
        // created, before the records were stored.
        app.onCreate();
        waitFor(() -> SharedPreferenceUtil.getStringFromSharedPreference(app, "1", "").isEmpty()
                && SharedPreferenceUtil.getStringFromSharedPreference(app, "2", "").isEmpty());

        // The two uploads run side by side, so the server may take them in either order.
        Map<String, JsonObject> results = new HashMap<>();
        for (JsonElement result : server.data().getAsJsonArray("results")) {
            results.put(result.getAsJsonObject().get("name").getAsString(), result.getAsJsonObject());
        }
        assertEquals(2, results.size());
        // The field name md5Vlaue is the one the app sends and the stub matches on.
        assertEquals("cde0e499b25d479aff95382681c37d01", results.get("王五").get("md5Vlaue").getAsString());
        assertEquals("639144bab41def8cabc8ce08c9adb540", results.get("赵六").get("md5Vlaue").getAsString());
        assertEquals("2026-12-02 09:30", results.get("赵六").get("ex_time").getAsString());
        // Key "4" holds the same text as "1", so it would share its name and MD5. Only this check,
        // that it is still stored, shows it was not sent.
        assertEquals(RECORD_1, SharedPreferenceUtil.getStringFromSharedPreference(app, "4", ""));
    }

    /** A record whose upload fails stays stored for the next start. */
    @Test
    public void failedUploadKeepsItsRecord() throws Exception {
        server = StubServer.start(data -> { });
        // The real stub is stopped and a server that answers 500 binds the same port before
        // onCreate, so both uploads fail.
        StubServer.Failing failing = server.failing();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        storeRecords(app);
        app.onCreate();
        // Waits for both failed requests and their handling, then restarts the stub on the same
        // data file. The new instance is reassigned so that @After stops it.
        server = failing.restore(2);
        assertEquals(RECORD_1, SharedPreferenceUtil.getStringFromSharedPreference(app, "1", ""));
        assertEquals(RECORD_2, SharedPreferenceUtil.getStringFromSharedPreference(app, "2", ""));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        server = StubServer.start(data -> { });
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // With no active network info, the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        storeRecords(app);
        app.onCreate();
        assertEquals(RECORD_1, SharedPreferenceUtil.getStringFromSharedPreference(app, "1", ""));
        assertEquals(0, server.data().getAsJsonArray("results").size());
    }

    @Test
    public void versionIsLatestAndBackGoesHome() throws Exception {
        server = StubServer.start(data -> { });
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals("当前版本:1.0", ((TextView) screen.findViewById(R.id.tv_version)).getText().toString());
        // The click listener is not yet set right after setup, so the test idles the looper until
        // it appears.
        waitFor(() -> screen.findViewById(R.id.tv_check).hasOnClickListeners());
        screen.findViewById(R.id.tv_check).performClick();
        // With the shipped data, the check reports the app as up to date and starts no activity.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Only ACTION_DOWN is dispatched, and that is enough to start HomeActivity.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionOpensItsDownloadAddress() throws Exception {
        // Against app version 1.0, the stub's newer("1.0.1", "1.0") compares 1 with 1 and 0 with
        // 0, then 1 with a missing 0. So it is newer and the download address is returned.
        server = StubServer.start(data -> {
            data.addProperty("version", "1.0.1");
            data.addProperty("download", "http://127.0.0.1/belvelix-1.0.1.apk");
        });
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.tv_check).hasOnClickListeners());
        screen.findViewById(R.id.tv_check).performClick();
        // The newer version makes the click open an ACTION_VIEW intent on the download address.
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/belvelix-1.0.1.apk", download.getDataString());
    }

    /**
     * Key "3" is left unset so that the record under "4" lies past the first empty key.
     */
    private static void storeRecords(Context app) {
        SharedPreferenceUtil.putStringValueByKey(app, "1", RECORD_1);
        SharedPreferenceUtil.putStringValueByKey(app, "2", RECORD_2);
        SharedPreferenceUtil.putStringValueByKey(app, "4", RECORD_1);
    }
}
