/*
 * Thin wrappers over android.util.Log that fix the tag. log writes at info level, exactly as info
 * does.
 */
package com.cmcc.sso.util;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
public final class Logger2 {
    private static final String TAG = "CmccSso";

    public static void debug(final String msg) {
        Log.d(TAG, msg);
    }

    public static void info(final String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(final String msg) {
        Log.w(TAG, msg);
    }

    public static void error(final String msg) {
        Log.e(TAG, msg);
    }

    public static void log(final String msg) {
        Log.i(TAG, msg);
    }
}
