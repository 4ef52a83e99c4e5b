/*
 * Handles uncaught exceptions as a lazily created singleton that remembers whichever default
 * handler existed when it was first built. On the first crash it collects version, device and
 * exception text, passes them to writeToErrFile, and then hands the exception to the remembered
 * handler. mCrashing makes that work happen once, so a second exception raised while handling goes
 * straight to the finally block. Whatever happens, FLog is shut down, the crash is logged, and the
 * process kills itself.
 */
package com.obtatec.launcher.utils.debug;

import android.util.Log;

import com.obtatec.launcher.utils.ExceptionInfo;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GlobalExceptionHandler";
    /**
     * Created on the first getInstance call; synchronized access keeps two threads from building
     * separate instances.
     */
    private static GlobalExceptionHandler instance;
    Thread.UncaughtExceptionHandler mOldHandler = null;
    private boolean mCrashing;

    public static synchronized GlobalExceptionHandler getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new GlobalExceptionHandler();
            return instance;
        }
    }

    private GlobalExceptionHandler() {
        // Captured at construction, so it holds the default handler in place at the first
        // getInstance call, not any handler installed later.
        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (!mCrashing) {
                mCrashing = true;
                String versionInfo = ExceptionInfo.getVersionInfo();
                String mobileInfo = ExceptionInfo.getMobileInfo();
                String errorInfo = ex instanceof Exception
                        ? ExceptionInfo.getExceptionInfo((Exception) ex) : Log.getStackTraceString(ex);
                try {
                    writeToErrFile(versionInfo, mobileInfo, errorInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // May return normally; the finally block still ends the process.
                mOldHandler.uncaughtException(thread, ex);
            }
        } catch (Throwable e) {
        } finally {
            FLog.onDestroy();
            System.out.println("Our Launcher died with honor!!! ");
            android.util.Log.d(TAG, "Our Launcher died with honor!!! ", ex);
            // Runs even after the catch-all swallows a failure in the steps above, so a crash
            // always ends with the process killed.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void writeToErrFile(String versionInfo, String mobileInfo, String errorInfo) {
    }

}
