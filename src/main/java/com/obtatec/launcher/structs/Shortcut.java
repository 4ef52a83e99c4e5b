/*
 * Models a launcher shortcut: an Intent plus title and icon data kept in an ActiveRecord row,
 * loaded by from() and written by saveToActiveRecord through persist. Two icons are kept: mIcon
 * for display, which applyTray may replace, and mOriginalIcon, which is the one stored. Saving a
 * new shortcut adds it to the static sShortcutList and deleting removes it, each with an optional
 * notification through G.mNotification. Launching copies the intent and, if that fails, retries
 * once with a rebuilt launcher intent.
 */
package com.obtatec.launcher.structs;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class Shortcut extends GnBasicInfo implements StartActivity, Uninstallable {
    public Intent mIntent;
    public CDrawable mIcon;
    /**
     * 原始图标，用于存数据库
     */
    public CDrawable mOriginalIcon;
    public CharSequence mTitle;
    public int mIconType = -1;
    public String mIconPackage;
    public String mIconResource;
    /**
     * Shared by all instances: save adds a shortcut when it was new and delete removes it; nothing
     * here clears it.
     */
    private static ArrayList<Shortcut> sShortcutList = new ArrayList<Shortcut>();

    public ResolveInfo mResolveInfo = null;

    /**
     * Item type 1 by default; from() and the copying constructor overwrite it.
     */
    private Shortcut() {
        super();
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
    }

    public Shortcut(ContentResolver cr, Uri uri) {
        this();

        mAR = new ActiveRecord(cr, uri);
    }

    /**
     * Returns the shared list itself, so callers see and can change its contents.
     */
    public static ArrayList<Shortcut> getShortcutList() {
        return sShortcutList;
    }

    @Override
    public boolean save(boolean isNotify, boolean isImm) {
        // isNew is read before persist so the result reflects the record's state prior to this
        // save.
        boolean isNew = isNew();
        boolean isSuccess = persist();
        Log.d("track10", "isNew=" + isNew + ";isSuccess=" + isSuccess);
        if (!isSuccess) {
            return false;
        }
        // A new shortcut joins sShortcutList and, if requested, is announced with one event code,
        // while an existing one gets a different code; isImm is passed through to the
        // notification.
        if (isNew) {
            sShortcutList.add(this);
            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_Shortcut_Create, this, isImm);
            }
        } else {
            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_Shortcut_Update, this, isImm);
            }
        }
        return true;
    }

    /**
     * Looks up a replacement icon keyed by the intent's component package, falling back to
     * mIconPackage when the intent has no component. mIcon changes only when DataModel.trayDispose
     * returns non-null, and mOriginalIcon is never touched.
     */
    public void applyTray() {
        CDrawable icon = mIcon;
        final String packageName;
        Intent originalIntent = mIntent;

        ComponentName comp = originalIntent.getComponent();
        if (comp != null) {
            packageName = comp.getPackageName();
        } else {
            packageName = null;
        }
        String iconPackage = mIconPackage;

        Debug.t("packageName=" + (packageName == null ? iconPackage : packageName));
        final CDrawable newIcon = DataModel.trayDispose(packageName == null ? iconPackage : packageName, icon);
        
        if (newIcon != null) {
            mIcon = newIcon;
        }
    }

    /**
     * The intent column is required and parsed with Intent.parseUri, whose URISyntaxException
     * propagates to the caller. The numeric position, itemType and container columns are unboxed
     * directly and must be present. mIcon is not set here.
     */
    public static Shortcut from(ActiveRecord ar) throws URISyntaxException {
        final Shortcut shortcut = new Shortcut();
        shortcut.mId = ar.getId();
        shortcut.mScreen = ar.getAsInteger("screen");
        shortcut.mCellX = ar.getAsInteger("cellX");
        shortcut.mCellY = ar.getAsInteger("cellY");
        shortcut.mSpanX = ar.getAsInteger("spanX");
        shortcut.mSpanY = ar.getAsInteger("spanY");
        final String intentUriStr = ar.getAsString("intent");
        Debug.asserts(intentUriStr != null, "shortcut=" + shortcut);
        shortcut.mIntent = Intent.parseUri(intentUriStr, 0);
        shortcut.mItemType = ar.getAsInteger("itemType");
        shortcut.mContainer = ar.getAsLong("container");

        // The stored title goes through Utilities.getConfiguredString; when the result differs,
        // mbDynTitle is set so saveToActiveRecord keeps the stored text instead of writing the
        // resolved one.
        String title=ar.getAsString("title");
        shortcut.mTitle =Utilities.getConfiguredString(G.mLauncherApp, title);
        if(!shortcut.mTitle.equals(title)){
        	shortcut.mbDynTitle =  true;
        }
        // 图标信息
        final Integer iconType = ar.getAsInteger("iconType");
        // A missing iconType column becomes -1.
        shortcut.mIconType = iconType == null ? -1 : iconType.intValue();
        shortcut.mIconPackage = ar.getAsString("iconPackage");
        shortcut.mIconResource = ar.getAsString("iconResource");
        final byte[] iconData = ar.getAsByteArray("icon");
        if (iconData != null) {
            // 从数据库中读出来的为原始图标
            shortcut.mOriginalIcon = new CDrawable(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
            // A stored icon blob forces mIconType to 1, whatever the iconType column held.
            shortcut.mIconType = 1;
        }
        shortcut.mAR = ar;
        ar.clear();
        return shortcut;
    }

    /**
     * Copies position, intent, title and icon fields from another shortcut onto a fresh record for
     * uri; the Intent and drawables are the same objects, not duplicates. mContainer is reset to
     * -1, so the copy belongs to no container until one is set.
     */
    public Shortcut(ContentResolver cr, Uri uri, Shortcut shortcut) {
        this(cr, uri);
        mId = shortcut.mId;
        mScreen = shortcut.mScreen;
        mCellX = shortcut.mCellX;
        mCellY = shortcut.mCellY;
        mSpanX = shortcut.mSpanX;
        mSpanY = shortcut.mSpanY;
        mIntent = shortcut.mIntent;
        mItemType = shortcut.mItemType;
        mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
        mTitle = shortcut.mTitle;
        mIconType = shortcut.mIconType;
        mIconPackage = shortcut.mIconPackage;
        mIconResource = shortcut.mIconResource;
        mOriginalIcon = shortcut.mOriginalIcon;
        
        mbDynTitle = shortcut.mbDynTitle;
        mIcon = shortcut.mIcon;
        mFolder=shortcut.mFolder;
    }
    /**
     * Set when the loaded title resolved to a different string; it blocks title writes in
     * saveToActiveRecord.
     */
    public boolean mbDynTitle = false;

    @Override
    public void saveToActiveRecord() {
        final ActiveRecord ar = mAR;
        ar.put(BaseColumns._ID, mId);
        // Fills mOriginalIcon from the display icon on the first save so the icon column has a
        // source; if both are null, the final icon write throws NullPointerException.
        if (mOriginalIcon == null && mIcon != null) {
            mOriginalIcon = new CDrawable(mIcon);
        }
        ar.put("screen", mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);
        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);
        ar.put("itemType", mItemType);
        // mIntent must be non-null; it is stored as its URI string and read back with parseUri in
        // from().
        ar.put("intent", mIntent.toUri(0));

        // Empty package or resource names are removed from the record rather than stored as empty
        // strings.
        if (TextUtils.isEmpty(mIconPackage)) {
            ar.remove("iconPackage");
        } else {
            ar.put("iconPackage", mIconPackage);
        }

        if (TextUtils.isEmpty(mIconResource)) {
            ar.remove("iconResource");
        } else {
            ar.put("iconResource", mIconResource);
        }

        if (mIconType != -1) {
        	ar.put("iconType", mIconType);
        } else {
              ar.remove("iconType");
        }
        ar.put("container", mContainer);
        // Skipped for dynamic titles so the stored title is not replaced by the resolved one.
        if (!mbDynTitle) {
            ar.put("title", mTitle.toString());
        }
        ar.put("icon", DataModel.flattenBitmap(mOriginalIcon.getBitmap()));
    }

    /**
     * The id is taken from the record right after saving and before clearing, so a newly inserted
     * row's id is kept in mId.
     */
    private boolean persist() {
        final ActiveRecord ar = mAR;
        saveToActiveRecord();
        final boolean result = ar.save();
        mId = (ar.getId());
        ar.clear();
        return result;
    }

    /**
     * Deletes without sending a notification.
     */
    public boolean delete() {
        return delete(false);
    }

    @Override
    public boolean delete(boolean isNotify) {
        // The cached id must match the record's id. A failed delete returns false and leaves
        // sShortcutList unchanged.
        Debug.asserts(mId == mAR.getId());
        boolean isSuccess = mAR.delete();
        if (!isSuccess) {
            return false;
        }
        getShortcutList().remove(this);
        if (isNotify) {
            G.mNotification.setAndNotify(DataModel.EF_Shortcut_Remove, this);
        }
        return true;
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    @Override
    public String getTitle() {
        // Falls back to the no_find_app string when there is no title.
        return mTitle != null ? mTitle.toString() : G.sRes.getString(R.string.no_find_app);
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Launches with no source bounds.
     */
    public void startActivity() {
        startActivity(null);
    }

    private static boolean uninstallPkg(String pkgName) {
        Uri packageURI = Uri.parse("package:" + pkgName);
        final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        G.mLauncherActivity.startActivity(uninstallIntent);
        return true;
    }

    /**
     * Unlike ApplicationInfo, there is no icon check here: any intent with a component whose
     * package is not a system app qualifies.
     */
    public boolean canUninstall() {
        boolean result = false;
        final Intent intent = mIntent;
        final ComponentName compoment = intent.getComponent();
        if (compoment != null) {
            final String pkgName = compoment.getPackageName();
            if (!DataModel.isSystemApp(pkgName)) {
                result = true;
            }
        }
        return result;

    }

    /**
     * Requires a component in mIntent; without one, this throws NullPointerException.
     */
    public boolean uninstall() {
        String pkgName = mIntent.getComponent().getPackageName();
        return uninstallPkg(pkgName);
    }

    @Override
    public String toString() {
        // A null intent prints as an empty string.
        final String iStr = (mIntent != null ? mIntent.toUri(0) : "");
        StringBuilder sb = new StringBuilder();
        sb.append("Shortcut ").append("title =" + mTitle).append(",id=" + mId).append(
                ",screen=" + mScreen).append(",cellX = " + mCellX).append(
                ",cellY=" + mCellY).append(",spanX=" + mSpanX).append(
                ",spanY=" + mSpanY).append(
                ",container=" + mContainer + ";").append("intent=" + iStr);
        return sb.toString();
    }

    @Override
    public void startActivity(Rect bound) {
        // A copy is used so the bounds and the NEW_TASK flag never change mIntent.
        final Intent shortcutIntent = new Intent(mIntent);
        shortcutIntent.setSourceBounds(bound);
        try {
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.mLauncherActivity.startActivity(shortcutIntent);
        } catch (Exception e) {
            try {
                // Retry with the class name prefixed by the package name
                final ComponentName componentName = mIntent.getComponent();
                final String pkg = componentName.getPackageName();
                String cls = componentName.getClassName();
                // The names are joined with no separator, e.g. package com.example.app with class
                // .Main gives com.example.app.Main. A null component throws inside this block and
                // is caught below.
                cls = pkg + cls;
                ComponentName componet = new ComponentName(pkg, cls);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(componet);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setSourceBounds(bound);
                G.mLauncherActivity.startActivity(intent);
            } catch (Exception e1) {
                GnToast.showMessage(R.string.no_find_app);

            }
        }
    }
}
