/*
 * Represents an installed-app entry on the launcher. It loads its position, title, component names
 * and icon from an ActiveRecord row, writes them back through saveToActiveRecord and save, and
 * launches or uninstalls the app through G.mLauncherActivity. The record stays in mAR for the
 * object's life, so every save reuses it and then reads back the row id. Uninstall eligibility
 * combines the icon check in isAvailable with DataModel.isSystemApp on the intent's component
 * package.
 */
package com.obtatec.launcher.structs;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.utils.ImageUtil;
import com.obtatec.launcher.utils.debug.Debug;

public class ApplicationInfo extends GnBasicInfo implements Uninstallable, StartActivity {
    public static final String LOG_TAG = "ApplicationInfo";

    public Intent mIntent; // Launch intent
    private CharSequence mTitle; // Application title
    public String mPackageName;
    public String mClassName;
    public CDrawable mIcon; // Icon
    public int mIsHide = 0;
    /**
     * saveToActiveRecord writes this and from() reads it back; a missing stored value leaves 0.
     */
    public int mRate = 0;
    /**
     * -1 means no custom icon type, and saveToActiveRecord then skips both the icon blob and the
     * iconType column.
     */
    public int mIconType = -1;

    /**
     * Private, so instances come only from from() or the ContentResolver constructor; the item
     * type 0 set here is overwritten by from() with the stored value.
     */
    private ApplicationInfo() {
        super();
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    /**
     * An entry whose icon is still the default counts as unavailable, which makes canUninstall and
     * isSystemApp return false.
     */
    public boolean isAvailable() {
        return !G.isDefaultIcon(mIcon);
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    /**
     * Every integer column except iconType is unboxed directly, so a missing screen, cell, span,
     * itemType, container or isHide value throws NullPointerException; a missing iconType just
     * leaves -1. The record is kept as mAR and cleared only after every value, including the icon
     * built by ImageUtil, has been read.
     */
    public static ApplicationInfo from(ActiveRecord ar) {
        final ApplicationInfo application = new ApplicationInfo();
        application.mId = ar.getId();
        application.mScreen = ar.getAsInteger("screen");
        application.mCellX = ar.getAsInteger("cellX");
        application.mCellY = ar.getAsInteger("cellY");
        application.mSpanX = ar.getAsInteger("spanX");
        application.mSpanY = ar.getAsInteger("spanY");
        application.mTitle = ar.getAsString("title");
        application.mPackageName = ar.getAsString("packageName");
        application.mClassName = ar.getAsString("className");
        application.mItemType = ar.getAsInteger("itemType");
        application.mContainer = ar.getAsLong("container");
        application.mIsHide = ar.getAsInteger("isHide");
        application.mAR = ar;
        application.mIcon = ImageUtil.getDrawableFromAr(ar);
        if (ar.getAsInteger("iconType") != null) {
            application.mIconType = ar.getAsInteger("iconType");
        }
        if (ar.getAsInteger("rate") != null) {
            application.mRate = ar.getAsInteger("rate");
        }
        ar.clear();
        return application;
    }

    /**
     * Starts with a fresh record for the given URI; mId stays -1 until save() reads the assigned
     * id back.
     */
    public ApplicationInfo(ContentResolver cr, Uri uri) {
        this();
        mAR = new ActiveRecord(cr, uri);
    }

    @Override
    public void saveToActiveRecord() {
        final ActiveRecord ar = mAR;
        ar.put(BaseColumns._ID, mId);
        ar.put("screen", mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);
        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);
        ar.put("itemType", mItemType);
        ar.put("packageName", mPackageName);
        ar.put("className", mClassName);

        ar.put("container", mContainer);
        // A null title is not put into the record at all.
        if (mTitle != null) {
            ar.put("title", mTitle.toString());
        }
        ar.put("isHide", mIsHide);
        ar.put("rate", mRate);
        // The icon blob is written only together with a real icon type, so mIcon must be non-null
        // whenever mIconType is not -1.
        if (mIconType != -1) {
            ar.put("icon", DataModel.flattenBitmap(mIcon.getBitmap()));
            ar.put("iconType", mIconType);
        }
    }

    /**
     * Copies the fields into the record, saves it, clears it, then takes the record's id into mId
     * so a newly inserted row keeps the id it was given; returns the record's save result.
     */
    public boolean save() {
        saveToActiveRecord();
        final ActiveRecord ar = mAR;
        final boolean result = ar.save();
        ar.clear();
        mId = ar.getId();
        return result;
    }

    public boolean save(boolean isNotify, boolean isImm) {
        // Only the plain save is supported here: the assert requires both flags to be false.
        Debug.asserts(!isNotify && !isImm);
        return save();
    }

    @Deprecated
    public boolean save(boolean force) {
        saveToActiveRecord();
        final ActiveRecord ar = mAR;
        // Replaces the id just written by saveToActiveRecord with -1 before saving.
        ar.put(BaseColumns._ID, -1);
        final boolean result = ar.save();
        ar.clear();
        mId = ar.getId();
        return result;
    }

    public boolean delete() {
        // The cached id must match the record's id before the row is deleted.
        Debug.asserts(mId == mAR.getId());
        return mAR.delete();
    }

    @Override
    public String getTitle() {
        final String result;
        // A missing title is logged with the item's location and shown as the wait_app string
        // instead.
        if (mTitle == null) {
            Log.d(LOG_TAG, "title=null, mIntent=" + mIntent + ",cell=" + getCell() + ",mContainer=" + mContainer + ",id=" + mId
                    + ",folder=" + mFolder);
            result = G.sRes.getString(R.string.wait_app);
        } else {
            result = mTitle.toString();
        }
        return result;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * True only when the intent names a component, the icon is not the default, and DataModel does
     * not report the package as a system app; mIntent itself must be non-null.
     */
    public boolean canUninstall() {
        boolean result = false;
        final Intent intent = mIntent;
        final ComponentName name = intent.getComponent();
        if (name != null) {
            final String pkgName = name.getPackageName();
            if (isAvailable()) {
                if (!DataModel.isSystemApp(pkgName)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Same checks as canUninstall with the system-app test inverted, so an entry with no component
     * or a default icon is neither uninstallable nor a system app.
     */
    public boolean isSystemApp(){
    	boolean result = false;
        final Intent intent = mIntent;
        final ComponentName name = intent.getComponent();
        if (name != null) {
            final String pkgName = name.getPackageName();
            if (isAvailable()) {
                if (DataModel.isSystemApp(pkgName)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Assumes the intent has a component; a null component throws NullPointerException here.
     */
    public boolean uninstall() {
        String pkgName = mIntent.getComponent().getPackageName();
        return uninstallPkg(pkgName);
    }

    /**
     * Opens the system uninstall screen for a package: URI such as package:com.example.app and
     * returns true as soon as the request is started, whatever the user then decides.
     */
    private static boolean uninstallPkg(String pkgName) {
        Uri packageURI = Uri.parse("package:" + pkgName);
        final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        G.mLauncherActivity.startActivity(uninstallIntent);
        return true;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }


    @Override
    public void startActivity() {
        try {
            // Works on a copy so adding FLAG_ACTIVITY_NEW_TASK never changes the stored mIntent.
            final Intent intent = new Intent(mIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // StartActivityUtils may claim this intent, in which case dispose() runs instead of a
            // normal launch.
            if (StartActivityUtils.isDispose(intent)) {

                StartActivityUtils.dispose();
            } else {
                G.mLauncherActivity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.d("s1", "", e);
            GnToast.showMessage(R.string.no_find_app);
        }
    }

    /**
     * The bounds are ignored; the launch is the same as startActivity().
     */
    @Override
    public void startActivity(Rect bounds) {
        startActivity();
    }


    /**
     * Uses getTitle, so a null title also logs and prints the wait_app text.
     */
    public String toString() {
        return "ApplicationInfo" + ":title=" + getTitle() + ",mIntent=" + mIntent + ",cell=" + getCell() + ",mContainer="
                + mContainer + ",id=" + mId + ",folder=" + mFolder;
    }
}
