/*
 * Reads and writes single values in the private "cmcc_sso" preferences file, looked up by name on
 * each call. Every write goes through commit, so the value is on disk before the call returns. put
 * is another name for putString.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings and state, in one SharedPreferences file.
 */
public final class PrefsUtil {
    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("cmcc_sso", Context.MODE_PRIVATE);
    }

    public static String getString(final Context context, final String key, final String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(final Context context, final String key, final String value) {
        // commit blocks until the write finishes; its boolean result is not passed on.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void put(final Context context, final String key, final String value) {
        putString(context, key, value);
    }

    public static boolean getBoolean(final Context context, final String key, final boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(final Context context, final String key, final boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
