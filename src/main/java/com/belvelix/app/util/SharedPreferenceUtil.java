/*
 * Static helpers that read, write and remove string values in one private preferences file. Every
 * call looks the file up again from the given context.
 */
package com.belvelix.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and stored records, all in one preferences file.
 */
public class SharedPreferenceUtil {
    private static final String FILE_NAME = "belvelix";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringFromSharedPreference(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putStringValueByKey(Context context, String key, String value) {
        // commit writes to disk before it returns, so a read right after sees the value; its
        // boolean result is not checked.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
