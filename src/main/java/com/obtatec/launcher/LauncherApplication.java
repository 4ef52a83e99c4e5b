/*
 * Sets global state at application startup and owns the package-change receiver and the
 * app-upgrade handshake. onCreate installs a default uncaught exception handler, records this
 * instance and the screen density, registers one receiver for package, external-storage and locale
 * broadcasts, and checks whether the com.obtatec.appupgrade package is installed. Activities add
 * and remove package listeners through this object, and queued intents are handed to the receiver
 * in one batch. The upgrade dialog opens once both an upgrade notice and a running activity are
 * present, in whichever order they arrive.
 */
package com.obtatec.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.InstallAndUninstallAppReceiver;
import com.obtatec.launcher.utils.debug.GlobalExceptionHandler;
import com.obtatec.launcher.utils.debug.GnLog;

import java.util.ArrayList;

public class LauncherApplication extends Application {

    private static final String TAG = "LauncherApplication";

    public InfoConfigureData mInfoConfigData = new InfoConfigureData();
    private InstallAndUninstallAppReceiver mInstallAndUnInstallAppReceiver;

    /**
     * Holds intents queued by addPendingIntent; postPendingIntent hands the whole list to the
     * receiver, which needs onCreate to have created it. The list is never cleared here, so queued
     * intents remain after posting.
     */
    private ArrayList<Intent> mInstallAndUninstallPeddingIntentList = new ArrayList<Intent>();

    /**
     * add for upgrade
     */
    private boolean mHaveUpgradeInfo = false;
    private Activity mRunningActivity = null;

    public boolean UPGRADE_SUPPORT = true;

    private static float sScreenDensity;

    public void addPendingIntent(Intent intent) {
        mInstallAndUninstallPeddingIntentList.add(intent);
    }

    public void postPendingIntent() {
        mInstallAndUnInstallAppReceiver
                .postIntentList(mInstallAndUninstallPeddingIntentList);
    }

    /**
     * Listeners registered before onCreate has created the receiver are dropped without notice.
     */
    public void registerPackageChangeListener(InstallAndUninstallAppReceiver.PackageChangedListener l) {
        if (mInstallAndUnInstallAppReceiver != null) {
            mInstallAndUnInstallAppReceiver.addPackageChangeListener(l);
        }
    }

    public void unRegisterPackageChangeListener(InstallAndUninstallAppReceiver.PackageChangedListener l) {
        if (mInstallAndUnInstallAppReceiver != null) {
            mInstallAndUnInstallAppReceiver.removePackageChangeListener(l);
        }
    }

    @Override
    public void onCreate() {
        Log.d("sfolder", "application onCreate");
        G.mLauncherApp = this;
        final GlobalExceptionHandler handler = GlobalExceptionHandler.getInstance();
        // Installed before the rest of initialization so that exceptions thrown during it reach
        // the handler.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        G.initAtApplication();
        super.onCreate();
        
        // Stored statically; getScreenDensity returns 0 until this line has run.
        sScreenDensity = getResources().getDisplayMetrics().density;
        GnLog.d(TAG, "new InstallAndUninstallAppReceiver");
        mInstallAndUnInstallAppReceiver = new InstallAndUninstallAppReceiver();
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package add, remove and change broadcasts carry a package data URI, so the filter needs
        // this scheme to match them.
        intentFilter.addDataScheme("package");
        registerReceiver(mInstallAndUnInstallAppReceiver, intentFilter);
        // A second filter with no data scheme is needed because storage-availability and locale
        // broadcasts carry no data and would not match the first filter.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mInstallAndUnInstallAppReceiver, intentFilter);

        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                // Only whether the lookup succeeds matters: a missing package turns upgrade
                // support off. If no package manager is available, the field keeps its default of
                // true.
                pm.getApplicationInfo(
                        "com.obtatec.appupgrade",
                        PackageManager.GET_ACTIVITIES);
                UPGRADE_SUPPORT = true;
            } catch (PackageManager.NameNotFoundException e) {
                UPGRADE_SUPPORT = false;
            }
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        GnLog.d(TAG, "onTerminate");
        if (mInstallAndUnInstallAppReceiver != null) {
            unregisterReceiver(mInstallAndUnInstallAppReceiver);
        }
    }
    
    public static float getScreenDensity() {
        return sScreenDensity;
    }

    public static LauncherApplication getInstance() {
        return G.mLauncherApp;
    }

    /**
     * add for upgrade
     */

    public void setHaveUpgradeInfo(boolean haveUpgradeInfo) {
        mHaveUpgradeInfo = haveUpgradeInfo;
        // If an activity is already registered, the dialog opens now and the flag is cleared, so
        // one notice opens at most one dialog; otherwise the notice waits for
        // registerVersionCallback.
        if(mHaveUpgradeInfo && mRunningActivity != null) {
            startVersionActivity(mRunningActivity);
            mHaveUpgradeInfo = false;
        }

    }

    public void startVersionActivity(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(
                    "com.obtatec.appupgrade.action.GN_APP_UPGRAGE_SHOW_DIALOG");
            intent.putExtra("package", this.getPackageName());
            activity.startActivity(intent);

        }
    }

    public void registerVersionCallback(Activity activity) {
        mRunningActivity = activity;
        // The same handshake from the other side: a notice that arrived before any activity was
        // registered is delivered to this one and then cleared.
        if (mHaveUpgradeInfo) {
            startVersionActivity(mRunningActivity);
            mHaveUpgradeInfo = false;
        }
    }

    public void unregisterVersionCallback(Activity activity) {
        // Clears the stored activity whichever activity is passed in.
        mRunningActivity = null;
    }

    public boolean isEnableUpgrade() {
        return UPGRADE_SUPPORT;
    }

}
