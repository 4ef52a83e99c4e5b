/*
 * Turns package and external-storage broadcasts into launcher model updates. onReceive notifies
 * the registered listeners. It then either hands the intent to the application while the data
 * model is not initialised, or appends it to a list shared with one reusable
 * InstallAndUninstallAppRunnable and schedules that runnable on a Handler. The runnable drains the
 * list, closes the edit-mode and folder layers, maps each action to a PackageUpdatedTask operation
 * and posts the task to G.mEventHandler. The task calls the DataModel add, update and remove
 * methods and refreshes the main menu. postIntentList posts a ready-made list straight to
 * G.mEventHandler without the scheduler.
 */
package com.obtatec.launcher.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;

import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.layers.Drag2DesktopHelper;
import com.obtatec.launcher.layers.EditModeLayer;
import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.utils.debug.GnLog;

import java.util.ArrayList;
import java.util.List;

public class InstallAndUninstallAppReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallAndUninstallAppReceiver";
    /**
     * Listeners are called on every broadcast, before the action filter, so they also fire for
     * actions that are then ignored.
     */
    private ArrayList<PackageChangedListener> mPackageChangeListeners = new ArrayList<PackageChangedListener>();
    private SingleRunnableScheduler mScheduler;
    /**
     * Created on the first accepted broadcast; the same list object is handed to mRunnable, which
     * clears it after each run, so intents that arrive before a run are handled together in that
     * run.
     */
    private ArrayList<Intent> mIntentList = null;
    /**
     * Bound to the thread that constructs the receiver; the scheduler is built on this handler,
     * not on G.mEventHandler.
     */
    private Handler mHandler = new Handler();
    /**
     * A single runnable instance serves every broadcast; postIntentList uses its own instance.
     */
    private InstallAndUninstallAppRunnable mRunnable = new InstallAndUninstallAppRunnable();

    public interface PackageChangedListener {
        public void onPackageChange();
    }

    public void addPackageChangeListener(PackageChangedListener listener) {
        mPackageChangeListeners.add(listener);
    }

    public void removePackageChangeListener(PackageChangedListener listener) {
        mPackageChangeListeners.remove(listener);
    }

    /**
     * Posts a separate runnable for intentList to G.mEventHandler directly; an empty list posts
     * nothing. The runnable clears the given list after its run.
     */
    public void postIntentList(ArrayList<Intent> intentList) {
        Debug.asserts( G.mEventHandler != null);
        if (intentList.size() > 0) {
            GnLog.d(TAG,"postIntentList");
            InstallAndUninstallAppRunnable runnable = new InstallAndUninstallAppRunnable();
            runnable.setIntentList(intentList);
            G.mEventHandler.post(runnable);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (PackageChangedListener listener : mPackageChangeListeners) {
            listener.onPackageChange();
        }
        String action = intent.getAction();
        GnLog.d(TAG, "InstallAndUninstallAppReceiver onReceive action=" + action);
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)
                || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            DataModel dm = G.mDataModel;
            // Until the data model reports its initialisation finished, the intent goes to
            // G.mLauncherApp and is not queued here.
            if (dm == null || !dm.isInitFinish()) {
                GnLog.d(TAG, "Environment not ready to.");
                G.mLauncherApp.addPendingIntent(intent);
                return;
            }
            if (mIntentList == null) {
                GnLog.d(TAG, "new mIntentList");
                mIntentList = new ArrayList<Intent>();
            }
            mIntentList.add(intent);
            if (mScheduler == null) {
                GnLog.d(TAG, "new SingleRunnableScheduler");
                mScheduler = new SingleRunnableScheduler(mHandler);
            }
            // Set on every broadcast so the runnable always drains mIntentList.
            mRunnable.setIntentList(mIntentList);
            mScheduler.schedule(mRunnable);
        }
    }

    /**
     * Static, so it reaches launcher state only through G and keeps nothing but the list reference
     * it was given.
     */
    private static class InstallAndUninstallAppRunnable implements Runnable {
        private ArrayList<Intent> mIntentList;

        public void setIntentList(ArrayList<Intent> intentList) {
            mIntentList = intentList;
        }


        @Override
        public void run() {
            // If the launcher has not finished initialising, every queued intent is discarded
            // rather than kept for a later run.
            if(!G.mInited) {
                Log.d("InstallAndUninstallAppReceiver", "not init yet");
                mIntentList.clear();
                return;
            }
            for (Intent intent : mIntentList) {
                String action = intent.getAction();
                GnLog.d("InstallAndUninstallAppReceiver", "action=" + action);
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                        || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // Open layers are closed and the controller state is cancelled before the
                    // package name is checked, so even an intent skipped below still closes them.
                    closeEditModeLayer();
                    closeFolderLayer();
                    G.mController.cancelCurState();
                    String packageName = intent.getData().getSchemeSpecificPart();
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    int op = PackageUpdatedTask.OP_NONE;
                    if (packageName == null || packageName.length() == 0) {
                        // they sent us a bad intent
                        continue;
                    }

                    // CHANGED maps to OP_UPDATE; REMOVED maps to OP_REMOVE unless replacing; ADDED
                    // maps to OP_ADD, or to OP_UPDATE when replacing. An upgrade that arrives as
                    // REMOVED with replacing true and then ADDED with replacing true therefore
                    // posts nothing for the first intent and one OP_UPDATE for the second.
                    if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                        op = PackageUpdatedTask.OP_UPDATE;
                    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        if (!replacing) {
                            op = PackageUpdatedTask.OP_REMOVE;
                        }
                        // else, we are replacing the package, so a PACKAGE_ADDED will be sent
                        // later, we will update the package at this time
                    } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        if (!replacing) {
                            op = PackageUpdatedTask.OP_ADD;
                        } else {
                            op = PackageUpdatedTask.OP_UPDATE;
                        }
                    }

                    if (op != PackageUpdatedTask.OP_NONE) {
                        G.mEventHandler.post(new PackageUpdatedTask(op, new String[]{packageName}));
                    }
                } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                    Log.d("s", "ACTION_EXTERNAL_APPLICATIONS_AVAILABLE");
                    closeEditModeLayer();
                    closeFolderLayer();
                    G.mController.cancelCurState();

                    // All packages named in the changed-package list go into one task, so a single
                    // OP_UPDATE_APP_FROM_SD run covers them and refreshes the menu at most once.
                    String[] packages = intent
                            .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                    for (int i = 0; i < packages.length; i++) {
                        GnLog.d("InstallAndUninstallAppReceiver", "packages[" + i + "]=" + packages[i]);
                    }
                    G.mEventHandler.post(new PackageUpdatedTask(PackageUpdatedTask.OP_UPDATE_APP_FROM_SD, packages));
                } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                    // Unavailable and locale broadcasts pass the receiver's filter but are only
                    // logged here.
                    GnLog.d(TAG, "ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE");
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    GnLog.d(TAG, "ACTION_LOCALE_CHANGED");
                }
            }
            // Clearing here also empties the receiver's mIntentList, since both fields point at
            // the same object.
            mIntentList.clear();
        }

        /**
         * When an edit-mode layer exists but is not visible, the desktop is unfrozen first; the
         * layer is then closed in either case.
         */
        private void closeEditModeLayer() {
            EditModeLayer eml = LayerManager.getEditModeLayer();
            if (null != eml) {
                if (!eml.isVisible()) {
                    Drag2DesktopHelper.unfreezeDesktop();
                }
                EditModeLayer.close();
            }
        }

        private void closeFolderLayer() {
            FolderLayer folderLy = LayerManager.getFolderLayer();
            if (null != folderLy) {
                FolderLayer.closeFolder();
            }
        }
    }

    /**
     * Runs on G.mEventHandler and applies one operation to each package name in mPackages; the OP_
     * values are chosen by InstallAndUninstallAppRunnable.
     */
    private static class PackageUpdatedTask implements Runnable {
        public static final int OP_NONE = 0;
        public static final int OP_ADD = 1;
        public static final int OP_UPDATE = 2;
        public static final int OP_REMOVE = 3; // uninstalled
        public static final int OP_UPDATE_APP_FROM_SD = 4;

        int mOp;
        String[] mPackages;

        public PackageUpdatedTask(int op, String[] packages) {
            mOp = op;
            mPackages = packages;
        }

        @Override
        public void run() {
            String[] packages = mPackages;
            final int N = packages.length;
            switch (mOp) {
                // Additions refresh the main menu after each activity that opAddApp accepts, while
                // the two update cases collect a flag and refresh once after the loop.
                case OP_ADD:
                    for (int i = 0; i < N; i++) {
                        opAdd(packages[i]);
                    }
                    break;
                case OP_UPDATE:
                    boolean bNotify = false;
                    for (int i = 0; i < N; i++) {
                        if (opUpdate(packages[i])) {
                            bNotify = true;
                        }
                    }
                    if (bNotify) {
                        G.mDataModel.notifyMainMenuList();
                    }
                    break;
                case OP_REMOVE: {
                    // Remove all the components associated with this package
                    for (int i = 0; i < N; i++) {
                        opRemove(packages[i]);
                    }
                    break;
                }

                case OP_UPDATE_APP_FROM_SD: {
                    boolean bNotifySdCard = false;
                    for (int i = 0; i < N; i++) {
                        if (opUpdateOnSDCardReady(packages[i])) {
                            bNotifySdCard = true;
                        }
                    }
                    if (bNotifySdCard) {
                        G.mDataModel.notifyMainMenuList();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Every launchable activity the package resolves to is offered to opAddApp; a package that
         * resolves to none adds nothing.
         */
        private void opAdd(String packageName) {
            GnLog.d(TAG, "opAdd packageName=" + packageName);
            List<ResolveInfo> matches = Utilities.findActivitiesForPackage(packageName);
            DataModel dm = G.mDataModel;
            if (matches.size() > 0) {
                for (ResolveInfo rs : matches) {
                    if (dm.opAddApp(rs, true)) {
                        dm.notifyMainMenuList();
                    }
                }
            }
        }

        private void opRemove(String packageName) {
            GnLog.d(TAG, "opRemove packageName=" + packageName);
            DataModel dm = G.mDataModel;
            dm.opRemoveApp(packageName);
        }

        /**
         * @param apps
         * @param component 查看是否符合component要求的activity已经在apps中
         */
        private boolean findActivity(List<ResolveInfo> apps, ComponentName component) {
            // Compares class names only; the callers pass activities of a single package, so the
            // package part of the component is not checked.
            final String className = component.getClassName();
            for (ResolveInfo info : apps) {
                final ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo.name.equals(className)) {
                    return true;
                }
            }
            return false;
        }

        private boolean opUpdate(String packageName) {
            return opUpdate(packageName, false);

        }

        /**
         * With bFromSDCard, DataModel handles the whole package. Otherwise the stored entries are
         * checked against the package's current activities, and every current activity is then
         * passed to opUpdateApp. The result tells run whether to refresh the main menu.
         */
        private boolean opUpdate(String packageName, boolean bFromSDCard) {
            boolean bNotify = false;

            GnLog.d(TAG, "opUpdate packageName=" + packageName + ";bFromSDCard=" + bFromSDCard);
            DataModel dm = G.mDataModel;
            // Update package on SD Card
            if (bFromSDCard) {
                bNotify = dm.opUpdateAppOnSDCardReady(packageName);
            } else {
                List<ResolveInfo> matches = Utilities.findActivitiesForPackage(packageName);
                if (matches.size() > 0) {
                    List<ApplicationInfo> appList = dm.getAppInfoList(packageName);
                    //发现已经存在的Activity是否完整
                    for (ApplicationInfo app : appList) {
                        ComponentName cn = app.mIntent.getComponent();
                        // Example: stored entries A and B, current activities only A. B is not
                        // found, so the whole package is removed, and opUpdateApp is then called
                        // for A.
                        if (!findActivity(matches, cn)) {
                            // Package changed,remove all
                            GnLog.d(TAG, "opUpdate opRemove 1 packageName=" + packageName);
                            opRemove(packageName);
                            // One missing activity is enough; the remaining stored entries are not
                            // checked once the package has been removed.
                            break;
                        }
                    }
                    // Update package include one or more activities
                    for (ResolveInfo rInfo : matches) {
                        if (dm.opUpdateApp(rInfo)) {
                            bNotify = true;
                        }
                    }
                } else {
                    // Package changed,remove all
                    GnLog.d(TAG, "opUpdate opRemove 2 packageName=" + packageName);
                    // A package that resolves to no launchable activities loses all its entries,
                    // and bNotify stays false.
                    opRemove(packageName);
                }

            }
            return bNotify;
        }

        /**
         * Reached only for packages listed by the external-applications-available broadcast.
         */
        private boolean opUpdateOnSDCardReady(String packageName) {
            Log.d("a", "opUpdateOnSDCardReady|packageName=" + packageName);
            return opUpdate(packageName, true);
        }
    }
}
