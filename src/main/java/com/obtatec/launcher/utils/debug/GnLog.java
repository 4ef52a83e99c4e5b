/*
 * While DEBUG is on, logs each message under the caller's tag and again at debug level under the
 * shared TAG, with the caller's tag as a prefix.
 */
package com.obtatec.launcher.utils.debug;

import android.util.Log;

public class GnLog {
    private static final boolean DEBUG = true;
    private static final String TAG = "gioneelauncher";

    public static void d(String tag,String msg) {
        if(DEBUG) {
            Log.d(tag, msg);
            Log.d(TAG, "TAG=" + tag + ":" +msg);
        }
    }

    public static void w(String tag,String msg) {
        if(DEBUG) {
            Log.w(tag, msg);
            Log.d(TAG, "TAG=" + tag + ":" + msg);
        }
    }
}
