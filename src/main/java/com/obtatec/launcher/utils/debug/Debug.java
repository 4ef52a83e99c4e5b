/*
 * Debug logging channels and soft assertions. Each single-letter channel logs under its own tag
 * (f, m, t, u), x and d take the caller's tag, and the w forms log a warning with the exception.
 * asserts logs a failed condition as an error with the caller's stack instead of ending the
 * process.
 */
package com.obtatec.launcher.utils.debug;

import android.util.Log;

public class Debug {
    private static final String TAG = "Debug";

    public static void asserts(boolean condition) {
        asserts(condition, "");
    }

    public static void asserts(boolean condition, String msg) {
        if (!condition) {
            Log.e(TAG, "assertion failed: " + msg, new Throwable());
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void x(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void f(String msg) {
        Log.d("Debug-f", msg);
    }

    public static void m(String msg) {
        Log.d("Debug-m", msg);
    }

    public static void t(String msg) {
        Log.d("Debug-t", msg);
    }

    public static void u(String msg) {
        Log.d("Debug-u", msg);
    }

    public static void mw(String msg, Exception e) {
        Log.w("Debug-m", msg, e);
    }

    public static void tw(String msg, Exception e) {
        Log.w("Debug-t", msg, e);
    }
}
