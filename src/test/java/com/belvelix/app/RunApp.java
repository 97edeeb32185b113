/*
 * Starts one activity of the app under Robolectric and prints the text on its screen. Before the
 * activity is built, it fills shared preferences and intent extras from the system properties
 * "prefs" and "extras". It then runs the main looper for about two seconds and walks the view tree
 * depth first. Each visible TextView that has text is printed, prefixed by its resource entry name
 * when it has an id.
 */
package com.belvelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvelix.app.util.SharedPreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, and prints the texts on the screen. Not a test:
 * run it with mvn -B test -Dtest=RunApp -Dserver=http://127.0.0.1:PORT, and optionally
 * -Dactivity=NAME -Dextras=key=value,... -Dprefs=key=value,...
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Preferences are written before the activity is built, so they can be read when it is
        // created. Every item must contain "=", because pref[1] is read without a check.
        for (String[] pref : pairs(System.getProperty("prefs", ""))) {
            SharedPreferenceUtil.putStringValueByKey(app, pref[0], pref[1]);
        }
        String activity = System.getProperty("activity", "");
        Intent intent;
        // With no activity named, this resolves the app's own launcher activity from its
        // MAIN/LAUNCHER intent.
        if (activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        } else {
            // A name without a dot is taken as a class in com.belvelix.app.activity, so
            // "VersionActivity" becomes "com.belvelix.app.activity.VersionActivity". A dotted name
            // is used as it is.
            activity = activity.contains(".") ? activity : "com.belvelix.app.activity." + activity;
            intent = new Intent();
        }
        // This runs for the launcher intent too, so buildActivity always gets an explicit
        // component for the class loaded below.
        intent.setClassName(app, activity);
        for (String[] extra : pairs(System.getProperty("extras", ""))) {
            intent.putExtra(extra[0], extra[1]);
        }
        // setup() takes the activity through create, start and resume. asSubclass throws
        // ClassCastException if the named class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup().get();
        // Each of the 100 rounds advances the paused main looper's clock by 20 ms and also sleeps
        // 20 ms of real time. Together this gives background work about two seconds to post its
        // results before the screen is printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("== " + activity);
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // For example, a view with id tv_version prints as "tv_version: …", and a view without
            // an id prints its text alone.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String[][] pairs(String list) {
        // This check is needed because "".split(",") gives one empty item, which would otherwise
        // become a pair with no value.
        if (list.isEmpty()) {
            return new String[0][];
        }
        String[] items = list.split(",");
        String[][] pairs = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            // A limit of 2 splits only at the first "=", so "a=b=c" gives key "a" and value "b=c".
            pairs[i] = items[i].split("=", 2);
        }
        return pairs;
    }
}
