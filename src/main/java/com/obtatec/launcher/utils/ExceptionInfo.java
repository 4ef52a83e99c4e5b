/*
 * Crash report texts for GlobalExceptionHandler: the launcher's version, the device's build
 * fields, and an exception's full stack trace.
 */
package com.obtatec.launcher.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtatec.launcher.manager.G;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds three plain-text pieces of a crash report: the launcher's version as read from the
 * package manager, the device's model and build fields, and an exception's complete stack trace as
 * one string.
 */
public class ExceptionInfo {

    public static String getVersionInfo() {
        try {
            PackageInfo info = G.mLauncherApp.getPackageManager().getPackageInfo(
                    G.mLauncherApp.getPackageName(), 0);
            return "versionName=" + info.versionName + ",versionCode=" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Only reached if the launcher's own package lookup fails; the report then still
            // carries a version field.
            return "versionName=unknown";
        }
    }

    public static String getMobileInfo() {
        return "MODEL=" + Build.MODEL + ",MANUFACTURER=" + Build.MANUFACTURER + ",DISPLAY="
                + Build.DISPLAY + ",SDK_INT=" + Build.VERSION.SDK_INT;
    }

    public static String getExceptionInfo(Exception e) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the chain of causes, so nested exceptions appear in the
        // returned text.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
