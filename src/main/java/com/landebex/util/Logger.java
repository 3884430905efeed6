/*
 * Wraps android.util.Log under the tag "Boom", or "Boom->tag" for the tagged overloads, and
 * prefixes "" so a null message prints as "null". Debug, error and warning calls without a
 * Throwable log only when the static DEBUG flag is true; info and every Throwable overload always
 * log.
 */
package com.landebex.util;

import android.util.Log;

/**
 *
 * 封装输出日志
 *
 */
public final class Logger {
    private static String TAG = "Boom";
    public static boolean DEBUG = false;

    public static void i(String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, "" + msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, "" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(TAG + "->" + tag, "" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(TAG + "->" + tag, "" + msg);
        }
    }

    public static void w(String msg) {
        if (DEBUG) {
            Log.w(TAG, "" + msg);
        }
    }

    public static void w(String msg, Throwable e) {
        Log.w(TAG, "" + msg, e);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, "" + msg, e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "Something Wrong!", e);
    }


}
