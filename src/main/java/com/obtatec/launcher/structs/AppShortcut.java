/*
 * Models a shortcut row in the launcher's favorites table: intent, title, icon, grid cell, span
 * and container. Rows are loaded by from(ActiveRecord) and written back through saveToActiveRecord
 * and persist, both via the ActiveRecord mAR. save and delete keep the static sAppShortcutList in
 * step with the database and, on request, post notifications. A static delete removes, in one
 * batch, all rows whose stored intent matches given components. An instance can also launch its
 * intent and open the uninstall screen for its package.
 */
package com.obtatec.launcher.structs;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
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

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

public class AppShortcut extends GnBasicInfo implements StartActivity,
        Uninstallable {

    /**
     * Shared list of saved shortcuts: save adds a new shortcut after its first successful write,
     * and delete removes it after its row is deleted.
     */
    private static ArrayList<AppShortcut> sAppShortcutList = new ArrayList<AppShortcut>();
    public CDrawable mIcon;
    public CharSequence mTitle;
    public Intent mIntent;
    public int mIconType;
 
    /**
     * Binds the shortcut to a row of the given table; the private no-arg constructor binds none,
     * so from() sets mAR itself.
     */
    public AppShortcut(ContentResolver cr, Uri tableUri) {
        this();
        mAR = new ActiveRecord(cr, tableUri);
    }

    /**
     * canUninstall and isSystemApp both return true only for a shortcut whose icon passes this
     * check.
     */
    public boolean isAvailable(){
        return !G.isDefaultIcon(mIcon);
    }
    
    public static ArrayList<AppShortcut> getAppShortcutList() {
        return sAppShortcutList;
    }

    private AppShortcut() {
        // Item type 0 is the default; from() overwrites it with the stored value.
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }
    
    /**
     * Query the launcher db to find if there is shortcut matches the specify
     * intent then delete them.
     * 
     * @param components
     *            specify ComponentName list which need be delete.
     * @return return false if exception happen in deleting process. return true
     *         if every intent that match can be delete successfully and also applied to
     *         DB. Besides, if the componentNames is null or have no element in
     *         it, will return true too.
     */
    public static boolean delete(Collection<ComponentName> components){
        if (components == null || components.size() == 0) {
            return true;
        }

        boolean result = true;
        
        ArrayList<ContentProviderOperation> operationList = 
                new ArrayList<ContentProviderOperation>();
        // Rows are matched on the exact intent URI string, so only rows stored with this same
        // action, category and flags plus the given component are deleted.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        for (ComponentName com : components) {
            // setComponent changes the one shared intent, so each URI differs from the others only
            // in its component.
            String uri = intent.setComponent(com).toUri(0);
            ContentProviderOperation.Builder delBuilder =
                    ContentProviderOperation
                            .newDelete(LauncherSettings.Favorites.CONTENT_URI);
            delBuilder.withSelection("intent=?", new String[] {uri});
            ContentProviderOperation delOps = delBuilder.build();
            operationList.add(delOps);
        }

        ContentResolver contentResolver = G.S.getContentResolver();

        try {
            ContentProviderResult[] delResult = contentResolver
                    .applyBatch("com.obtatec.launcher.settings", operationList);
            result = delResult != null;
        } catch (Exception ex) {
            Log.d("AppShortcut", "delete|", ex);
            result = false;
        }
        return result;
    }
    
    
    /**
     * Shall use the existed icon and name.
     */
    public static AppShortcut fromApplicationInfo(GnBasicInfo obj) {
        // The new shortcut is bound to the favorites table but not yet saved; the fields below
        // mark it as not yet placed.
        AppShortcut asc = new AppShortcut(G.S.getContentResolver(),
                LauncherSettings.Favorites.CONTENT_URI);
        Debug.asserts(obj instanceof GnBasicInfo,"obj = " + obj);
        GnBasicInfo info = obj;
        asc.mIntent = info.getIntent();
        asc.mIcon = info.getIcon();
        asc.mTitle = info.getTitle();
        // save to the temporary screen, not yet placed
        asc.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
        // Cell -1,-1 and container -1 mean no position yet, and the span is a single 1x1 cell.
        asc.mCellX = -1;
        asc.mCellY = -1;
        asc.mSpanX = 1;
        asc.mSpanY = 1;
        asc.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
        asc.mFolder=null;
        Debug.m("appShortcut = " + asc);
        return asc;
    }

    public AppShortcut(ContentResolver cr, Uri tableUri, ApplicationInfo refer) {
        this(cr, tableUri);
        mScreen= refer.mScreen;
        mCellX = refer.mCellX;
        mCellY = refer.mCellY;
        mSpanX = refer.mSpanX;
        mSpanY = refer.mSpanY;
        mTitle = refer.getTitle();
        mIcon = refer.mIcon;
        mIntent = refer.mIntent;

    }

    /**
     * Builds a shortcut from a loaded row; a stored intent that Intent.parseUri cannot parse
     * throws URISyntaxException to the caller.
     */
    public static AppShortcut from(ActiveRecord ar) throws URISyntaxException {
        AppShortcut asc = new AppShortcut();
        asc.mId = ar.getId();
        asc.mScreen = ar.getAsInteger("screen");
        asc.mCellX = ar.getAsInteger("cellX");
        asc.mCellY = ar.getAsInteger("cellY");
        asc.mSpanX = ar.getAsInteger("spanX");
        asc.mSpanY = ar.getAsInteger("spanY");
        asc.mTitle = ar.getAsString("title");
        asc.mIntent = Intent.parseUri(ar
                .getAsString("intent"), 0);
        asc.mItemType = ar.getAsInteger("itemType");
        asc.mContainer = ar.getAsLong("container");
        asc.mAR = ar;
        // The icon and icon type are read only when an iconType value is stored; otherwise mIcon
        // stays null.
        if (ar.getAsInteger("iconType") != null) {
            asc.mIconType = ar.getAsInteger("iconType");
            asc.mIcon = ImageUtil.getDrawableFromAr(ar);
        }
        // mId and every column were read before the record is cleared, and the cleared record is
        // kept as mAR for later saves.
        ar.clear();
        return asc;
    }

    @Override
    public void saveToActiveRecord() {
    	ActiveRecord ar = mAR;
        ar.put("_id", mId);
        ar.put("screen", mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);
        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);
        ar.put("itemType", mItemType);
        ar.put("intent", mIntent.toUri(0));
        ar.put("container", mContainer);
        // Uses getTitle, so a null title is stored as the placeholder string.
        ar.put("title", (String) getTitle());
    }

    @Override
    public boolean save(boolean needToastIfFull,boolean immediately) {
        // Read before persist, which assigns mId, so the shortcut is still known to be new after
        // it is saved.
        boolean isNew = isNew();
        boolean result = false;       
        
        if(persist()){
            if(isNew){
                getAppShortcutList().add(this);
                if(needToastIfFull){
                    // A new shortcut and an updated one post different notification codes, and
                    // only when needToastIfFull is set.
                    G.mNotification.setAndNotify(DataModel.EF_AppShortcut_Create,this,immediately);
                }
            }else{
                if(needToastIfFull){
                    G.mNotification.setAndNotify(DataModel.EF_AppShortcut_Update,this,immediately);
                }
            }
            result = true;
        }
  
        return result;
    }

    /**
     * Order matters: fill the record, save it, clear it, then copy back the id, which a first save
     * assigns.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord ar = mAR;
        boolean result = ar.save();
        ar.clear();
        mId = ar.getId();
        return result;
    }

    @Override
    public boolean delete() {
        return delete(false);
    }
    
    @Override
    public boolean delete(boolean immediately){
        boolean result = false;
        // The object and its record must refer to the same row before it is deleted.
        Debug.asserts(mId == mAR.getId());
        // The shortcut leaves the shared list only when the row delete succeeds; delete() passes
        // false, so it posts no notification.
        if (mAR.delete()) {
            getAppShortcutList().remove(this);
            if(immediately){
                G.mNotification.setAndNotify(DataModel.EF_APPShortcut_Remove,this);
            }
            result = true;
        }

        return result;
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    @Override
    public String getTitle() {
    	// The placeholder is stored in mTitle, so later saves persist it as the title.
    	if (mTitle == null) {
    		mTitle = G.sRes.getString(R.string.wait_app);
    	}
        return mTitle.toString();
    }

    public void startActivity() {
        try {
            // Works on a copy, so adding NEW_TASK leaves the stored mIntent unchanged.
            Intent i = new Intent(mIntent);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (StartActivityUtils.isDispose(i)) {
                StartActivityUtils.dispose();
            } else {
                G.mLauncherActivity.startActivity(i);
            }
        } catch (Exception e) {
            GnToast.showMessage(R.string.no_find_app);
            return;
        }
    }
    
    
    /**
     * Opens the uninstall screen for the package through ACTION_DELETE on a package: URI and
     * returns true once it is started, not when the uninstall ends.
     */
    private static boolean uninstallPkg(String packageName){
        Uri packageURI = Uri.parse("package:" + packageName);

        // Create the Intent from our delete action
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        G.mLauncherActivity.startActivity(uninstallIntent);
        return true;
    }

    @Override
    public boolean canUninstall() {
        boolean result = false;
        
        // A shortcut whose intent has no component never counts as uninstallable.
        ComponentName componentName = mIntent.getComponent();
        if(componentName != null){
            String pkgName = componentName.getPackageName();
            if(isAvailable() && !DataModel.isSystemApp(pkgName)){
                result = true;
            }
        }
        
        return result;
    }
    
    public boolean isSystemApp(){
        boolean result = false;
        
        ComponentName componentName = mIntent.getComponent();
        if(componentName != null){
            String pkgName = componentName.getPackageName();
            if(isAvailable() && DataModel.isSystemApp(pkgName)){
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public boolean uninstall() {
        // Needs an intent with a component; canUninstall returns true only for such shortcuts.
        String pkgName = mIntent.getComponent().getPackageName();
        return uninstallPkg(pkgName);
    }

    @Override
    public void startActivity(Rect bounds) {
        // The bounds are ignored; the launch is the same as startActivity().
        startActivity();
    }

    @Override
    public String toString() {
        // An intent that names no component gives null package and class names.
        ComponentName cn = mIntent.getComponent();
        String str =
                "AppShortcut" + " title ="
                        + mTitle + ",id=" + mId
                        + ",screen=" + mScreen
                        +",cellX = "+mCellX+",cellY="+mCellY
                        +",spanX="+mSpanX
                        +",spanY="+mSpanY
                        +",container="
                        +mContainer
                        +",PackageName = " +(cn != null ? cn.getPackageName() : null)
                        +";ClassName = "+(cn != null ? cn.getClassName() : null);
        return str;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }
}
