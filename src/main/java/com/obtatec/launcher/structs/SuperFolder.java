/*
 * Represents a launcher folder that holds its children in an in-memory list. The folder's own row
 * lives in either the favorites table or the main-menu table, chosen by its ActiveRecord's table
 * URI. Instances come from a loaded record via from(), or are deep-copied into another table by
 * the copying constructor. Both paths read per-title flags from the "super_folder" preferences and
 * pick an icon by title. Add, insert and remove keep each child's cell equal to its list index in
 * row-major order. save() and delete() keep the static per-host lists in step with the database.
 */
package com.obtatec.launcher.structs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.DownloadAppsInfo;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SuperFolder extends Folder {
    
    public static final int ICON_HIDE = 0;
    public static final int ICON_SHOW_BOTH = 2;
    public static final int ICON_SHOW_ONLY_MAINMENU = 1;
    
    /**
     * Host values produced by getFolderHost(); RESIDE_NONE stays in effect when the table URI
     * matches neither favorites nor main menu.
     */
    public static final int RESIDE_IN_MAINMENU = 0;
    public static final int RESIDE_IN_FAVORITES = 1;
    public static final int RESIDE_NONE = 2;
    
    /**
     * Capacity checked by isHaveSpace() together with mDownloadingAppCount; it is 11 unless
     * setMaxChildCount changes it.
     */
    private int mMaxChildCount = 11;
    /**
     * Children in display order; the child at index i sits at cell (i % COLUMN_NUM, i /
     * COLUMN_NUM) on the folder's screen.
     */
    private ArrayList<GnBasicInfo> mItemList = new ArrayList<GnBasicInfo>();
    private int mFolderHost = RESIDE_NONE;
    
    /**
     * Set in from() when the stored title was replaced by a configured string; saveToActiveRecord
     * then leaves the title column untouched, so the stored key survives.
     */
    public boolean mbDynTitle = false;
    public CharSequence mTitle;
    public CDrawable mIcon;
    private static ArrayList<SuperFolder> sDesktopAndHotSeatSuperFolderList;
    private static ArrayList<SuperFolder> sMainMenuSuperFolderList;
    
    //是否允许拖动进出
    public boolean mIsAllowedDragInandOut = true;
    public boolean mIsShowBottomLink = true;
    //是否显示各个按钮（控制有些superfolder搜索按钮不显示等）, 0 全部显示，1主菜显示，2不显示
    public int mShowSearchBtn = 0;
    /**
     * Same three-state encoding as mShowSearchBtn, read from the "only_mainmenu_add" preference
     * key.
     */
    public int mShowAddBtn = 0;
    //正在下载的个数
    public int mDownloadingAppCount = 0;
    
    /**
     * Created on the first scheduleIconRefresh call and reused for every later one.
     */
    private SingleRunnableScheduler mScheduler;
    
    /**
     * Every constructor and from() pass through here so the item type is always set.
     */
    private SuperFolder() {
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_SUPER_FOLDER;
    }
    
    /**
     * Returns the same list on every call and creates it on first access; save() and the delete
     * paths add and remove folders here.
     */
    public static ArrayList<SuperFolder> getDesktopAndHotSeatFolderList() {
        if (sDesktopAndHotSeatSuperFolderList == null) {
            sDesktopAndHotSeatSuperFolderList = new ArrayList<SuperFolder>();
        }
        return sDesktopAndHotSeatSuperFolderList;
    }
    
    public static ArrayList<SuperFolder> getMainMenuSuperFolderList() {
        if (sMainMenuSuperFolderList == null) {
            sMainMenuSuperFolderList = new ArrayList<SuperFolder>();
        }
        return sMainMenuSuperFolderList;
    }
    
    @Override
    public void scheduleIconRefresh() {
        // With no event handler yet, the refresh request is dropped rather than queued.
        if (G.mEventHandler != null) {
            if (mScheduler == null) {
                mScheduler = new SingleRunnableScheduler(G.mEventHandler);
            }
            mScheduler.schedule(mIconRefresher);
        }
    }
    
    /**
     * Deferred work handed to the scheduler; it only forwards to scheduleRefreshSView.
     */
    private Runnable mIconRefresher = new Runnable() {

        @Override
        public void run() {
            scheduleRefreshSView();
        }
        
    };
    
    /**
     * Creates an unsaved folder bound to tableUri; its id is assigned when persist() saves the
     * record.
     */
    public SuperFolder(ContentResolver cr, Uri tableUri){
        this();
        
        mAR = new ActiveRecord(cr, tableUri);
    }

    /**
     * Copies position, title and download count from referCp, then re-reads the preference flags
     * and icon for that title. Each child is copied into tableUri as a new record. An
     * ApplicationInfo becomes an AppShortcut and a Shortcut becomes a Shortcut; only these two
     * child types are copied.
     */
    public SuperFolder(ContentResolver cr, Uri tableUri, SuperFolder referCp) {
        this(cr, tableUri);
        
        mScreen = referCp.mScreen;
        mCellX = referCp.mCellX;
        mCellY = referCp.mCellY;
        mSpanX = referCp.mSpanX;
        mSpanY = referCp.mSpanY;
        mTitle = referCp.mTitle;
        mDownloadingAppCount = referCp.mDownloadingAppCount;
        mIsAllowedDragInandOut = getSuperFolderAttr(mTitle, "drag_in_and_out");
        mIsShowBottomLink = getSuperFolderAttr(mTitle, "show_bottom_link");
        mShowSearchBtn = getBtnVisibleState(mTitle, "only_mainmenu_search");
        Log.d("sf", "title = " + mTitle + " mShowSearchBtn = " + mShowSearchBtn);
        mShowAddBtn = getBtnVisibleState(mTitle, "only_mainmenu_add");
        mIcon = getSuperFolderIcon(mTitle);
        Debug.asserts(mIcon != null);
        
        GnBasicInfo objCp = null;
        // add() gives each copy a fresh position from its new index and sets its container to this
        // copy's current mId.
        int size = referCp.getSize();
        for (int i = 0; i < size; i++) {
            GnBasicInfo obj = referCp.getItem(i);
            objCp = null;
            if (obj instanceof ApplicationInfo) {
                objCp = new AppShortcut(cr, tableUri, (ApplicationInfo)obj);
            } else if (obj instanceof Shortcut) {
                objCp = new Shortcut(cr, tableUri, (Shortcut)obj);
            }
            add(objCp);
        }
        // Recounts pending downloads for this title, overwriting the count copied from referCp.
        getDownloadingCount();
    }
    
    /**
     * Builds a folder from a loaded record. The stored title is passed through
     * Utilities.getConfiguredString. If the result differs, the title is marked dynamic so saving
     * never overwrites the stored value. The record is then cleared and kept for later saves.
     */
    public static SuperFolder from(ActiveRecord ar) {
        SuperFolder uf = new SuperFolder();
        uf.mId = ar.getId();
        uf.mScreen = ar.getAsInteger("screen");
        uf.mCellX = ar.getAsInteger("cellX");
        uf.mCellY = ar.getAsInteger("cellY");
        uf.mSpanX = ar.getAsInteger("spanX");
        uf.mSpanY = ar.getAsInteger("spanY");
        uf.mItemType = ar.getAsInteger("itemType");
        String title = ar.getAsString("title");
        Log.d("sfolder1", "SuperFolder.from title=" + title);
        uf.mTitle = Utilities.getConfiguredString(G.mLauncherApp, title);
        
        if (!uf.mTitle.equals(title)) {
            uf.mbDynTitle = true;
        }       
        uf.mAR = ar;
        // Clearing drops the loaded values, so the next saveToActiveRecord starts from an empty
        // record.
        ar.clear();
        
        //取下载个数
        uf.mDownloadingAppCount = getDownloadingCountByTitle(uf.mTitle);
        
        uf.mIsAllowedDragInandOut = getSuperFolderAttr(uf.mTitle, "drag_in_and_out");
        uf.mIsShowBottomLink = getSuperFolderAttr(uf.mTitle, "show_bottom_link");
        uf.mShowSearchBtn = getBtnVisibleState(uf.mTitle, "only_mainmenu_search");
        Log.d("sf", "title = " + uf.mTitle + " mShowSearchBtn = " + uf.mShowSearchBtn);
        uf.mShowAddBtn = getBtnVisibleState(uf.mTitle, "only_mainmenu_add");
        uf.mIcon = getSuperFolderIcon(uf.getTitle());       
        return uf;
    }
    
    /**
     * Recomputes the host from the record's table URI on each call and caches it. Any other URI
     * leaves the previous value, which is RESIDE_NONE until a match is found.
     */
    private int getFolderHost() {
        Uri tableUri = mAR.getTableUri();
        if (LauncherSettings.Favorites.CONTENT_URI.equals(tableUri)) {
            mFolderHost = RESIDE_IN_FAVORITES;
        } else if (LauncherSettings.MainMenu.CONTENT_URI.equals(tableUri)) {
            mFolderHost = RESIDE_IN_MAINMENU;
        }
        return mFolderHost;
    }
    
    /**
     * Writes id, position, type and, for non-dynamic titles, the title into the record; persist()
     * then stores it.
     */
    @Override
    public void saveToActiveRecord() {
        ActiveRecord ar = mAR; 
        ar.put(android.provider.BaseColumns._ID, mId);
                
        ar.put("screen", mScreen);
        Log.d("track15", "mScreen=" + mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);
        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);
        
        ar.put("itemType", mItemType);
        if (!mbDynTitle) {  // if mTitle is not config value, that is dynamic value
            ar.put("title", mTitle.toString());
        }
    }

    @Override
    public boolean save(boolean needNotify, boolean immediately) {
        boolean isNew = isNew();
        boolean ret = persist();
        if (!ret) {
            return  ret;
        }
        
        int host = getFolderHost();
        Log.d("save", "save folder|host=" + host +";isSaved=" + ret + ";isNew=" + isNew);
        if (isNew) {
            if (host == RESIDE_IN_FAVORITES) {
                getDesktopAndHotSeatFolderList().add(this);
                for (GnBasicInfo info : mItemList) {
                    if (info instanceof AppShortcut) {
                        AppShortcut.getAppShortcutList().add((AppShortcut)info);
                    } else if (info instanceof Shortcut){
                        Shortcut.getShortcutList().add((Shortcut)info);
                    }
                }
            } else if (host == RESIDE_IN_MAINMENU) {
                getMainMenuSuperFolderList().add(this);
                G.mDataModel.addInfoToMainMenuList(this);
            }

            if (needNotify) {
                G.mNotification.setAndNotify(DataModel.EF_SuperFolder_Create, this, immediately);
            }
        } else {
            if (needNotify) {
                G.mNotification.setAndNotify(DataModel.EF_SuperFolder_Update, this, immediately);
            }
        }
        return ret;
    }
    
    /**
     * Saves the folder row first so its id is known. It then batch-saves the children with that id
     * as their container and the folder's screen as their screen.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord ar = mAR;
        boolean ret = ar.save();
        ar.clear();
        mId = ar.getId();
        if (ret) {
            batchSave(mItemList, mId, mScreen);
        }
        return ret;
    }
    
    @Override
    public boolean delete() {
        return delete(false);
    }

    @Override
    public boolean delete(boolean needNotify) {
        boolean isDeleted = false;
        int host = getFolderHost();
        Debug.asserts(host != RESIDE_NONE, "folder not saved found!");
        if (host == RESIDE_IN_MAINMENU) {
            Debug.asserts(mId == mAR.getId());
            boolean ret = mAR.delete();
            if (ret) {
                getMainMenuSuperFolderList().remove(this);
                G.mDataModel.rmInfoFromMainMenuList(this);
                if (getSize() == 0) {
                    isDeleted = true;
                }
                Debug.asserts(isDeleted);
                isDeleted = true;
            }
        } else {
            isDeleted = deleteFolderOnDesktop(needNotify);
        }
        return isDeleted;
    }
    
    /**
     * Deletes the folder and its child rows in one batch. Only if that batch succeeds does it
     * remove the children from the global lists and the folder from the desktop list, then
     * optionally notify.
     */
    private boolean deleteFolderOnDesktop(boolean needNotify) {
        boolean isDeleted = false;
        boolean ret = batchRemoveUserFolder(this, LauncherSettings.Favorites.CONTENT_URI);
        if (ret) {
            rmFolderChildsFromAppShortcutList(this);
            rmFolderChildsFromShortcutList(this);
            
            getDesktopAndHotSeatFolderList().remove(this);
            if (needNotify) {
                G.mNotification.setAndNotify(DataModel.EF_UserFolder_Remove, this);
            }
            isDeleted = true;
        }
        return isDeleted;
    }
    
    /**
     * Removes each AppShortcut child from the global AppShortcut list; other child types are
     * ignored.
     */
    private static void rmFolderChildsFromAppShortcutList(SuperFolder superFolder) {
        List<AppShortcut> shortcutList = AppShortcut.getAppShortcutList();
        int size = superFolder.getSize();
        for (int i = 0; i < size; i++) {
            GnBasicInfo obj = superFolder.getItem(i);
            if (obj instanceof AppShortcut) {
                shortcutList.remove(obj);
            }
        }
    }
    
    /**
     * Removes each Shortcut child from the global Shortcut list; in debug builds it asserts that
     * each one was registered.
     */
    private static void rmFolderChildsFromShortcutList(SuperFolder superFolder) {
        List<Shortcut> shortcutList = Shortcut.getShortcutList();
        int size = superFolder.getSize();
        for (int i = 0; i < size; i++) {
            GnBasicInfo obj = superFolder.getItem(i);
            if (obj instanceof Shortcut) {
                Debug.asserts(shortcutList.contains(obj), "obj=" + obj.toString());
                shortcutList.remove(obj);
            }
        }
    }

    /**
     * Builds two delete operations: the folder row by id, and every row whose container equals the
     * folder id. Both are applied in a single applyBatch call. Any exception is logged and
     * reported as false, and a null result also counts as failure.
     */
    private boolean batchRemoveUserFolder(SuperFolder superUserFolder, Uri tableUri) {
        boolean ret = false;
        final ArrayList < ContentProviderOperation > cpList;
        cpList = new ArrayList < ContentProviderOperation >();
        long userFolderId = superUserFolder.mId;
        Uri uri = ContentUris.withAppendedId(tableUri, userFolderId);
        ContentProviderOperation.Builder b;
        b = ContentProviderOperation.newDelete(uri);
        ContentProviderOperation op = b.build();
        cpList.add(op);

        b = ContentProviderOperation.newDelete(tableUri);
        b.withSelection("container=?",      
                new String[] { String.valueOf(userFolderId) });
        op = b.build();
        cpList.add(op);

        ContentResolver cr = G.mLauncherApp.getContentResolver();
        try {
            ContentProviderResult[] rret = cr.applyBatch("com.obtatec.launcher.settings", cpList);
            ret = rret != null;
        } catch (Exception e) {
            Debug.tw("remove user folder failed", e);
        }

        return ret;
    }

    /**
     * Maps a list index to a row-major cell. For example, with COLUMN_NUM 4, index 6 gives cellX 6
     * % 4 = 2 and cellY 6 / 4 = 1. The screen is copied from the folder.
     */
    private void updatePos(GnBasicInfo info, int position) {
        // container set by outer logic
        int cellNumPerLine = LauncherSettings.COLUMN_NUM;
        info.mCellX = position % cellNumPerLine;
        info.mCellY = position / cellNumPerLine;
        info.mScreen = mScreen;
    }
    
    @Override
    public void add(GnBasicInfo info) {
        add(info, true);
    }

    /**
     * Appends at the end, so the new child's position is the old size. Its container and folder
     * back-reference are set here. Passing false skips the icon refresh.
     */
    public void add(GnBasicInfo info, boolean needScheduleIconRefresh) {
        final int size = getSize();
        updatePos(info, size);
        info.mContainer = mId;
        info.mFolder = this;
        mItemList.add(info);
        if (needScheduleIconRefresh) {
            scheduleIconRefresh();
        }
        
        if (LauncherSettings.isDebugVersion) {
            Debug.asserts(isAllItemPosCorrect());
        }
    }
    
    @Override
    public void clear() {
        mItemList.clear();
    }
    
    public void addList(List<GnBasicInfo> infoList) {
        addList(infoList, true);
    }
    
    @Override
    public void addList(List<GnBasicInfo> infoList, boolean needScheduleIconRefresh) {
        for (GnBasicInfo info : infoList) {
            add(info, needScheduleIconRefresh);
        }
    }
    
    @Override
    public void addAt(GnBasicInfo info, int index) {
        final int size = getSize();
        if (index > size - 1) {
            add(info);
        } else {
            if (LauncherSettings.isDebugVersion) {
                Debug.asserts(isAllItemPosCorrect());
            }
            info.mFolder = this;
            ArrayList<GnBasicInfo> itemList = mItemList;
            itemList.add(index, info);
            final int size2 = itemList.size();
            for (int i = index; i < size2; i++) {
                GnBasicInfo tInfo = itemList.get(i);
                updatePos(tInfo, i);
            }
            if (LauncherSettings.isDebugVersion) {
                Debug.asserts(isAllItemPosCorrect());
            }
            scheduleIconRefresh();
        }
    }
    
    @Override
    public void remove(GnBasicInfo info) {
        ArrayList<GnBasicInfo> itemList = mItemList;
        int index = itemList.indexOf(info);
        itemList.remove(index);
        final int size = itemList.size();
        for (int i = index; i < size; i++) {
            GnBasicInfo tInfo = itemList.get(i);
            updatePos(tInfo, i);
        }
        scheduleIconRefresh();
        if (LauncherSettings.isDebugVersion) {
            Debug.asserts(isAllItemPosCorrect());
        }
    }
    
    @Override
    public int getSize() {
        return mItemList.size();
    }

    @Override
    public boolean contains(GnBasicInfo info) {
        return mItemList.contains(info);
    }
    
    @Override
    public GnBasicInfo getItem(int index) {
        return mItemList.get(index);
    }
    
    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    @Override
    public String getTitle() {
        return mTitle.toString();
    }
    
    @Override
    public boolean isHaveSpace() {
        return (mItemList.size()+mDownloadingAppCount < mMaxChildCount);
    }
    
    @Override
    public String toString(){
        String string = "SuperUserFolder title =" + mTitle 
                + ",id=" + mId
                + ",screen=" + mScreen
                + ",cellX = " + mCellX
                + ",cellY=" + mCellY
                + ",spanX=" + mSpanX
                + ",spanY=" + mSpanY
                + ",container=" + mContainer
                + ",size=" + mItemList.size();
        return string;
    }

    /**
     * Debug check that each child's cell matches its index in the row-major layout; the screen is
     * not checked.
     */
    private boolean isAllItemPosCorrect() {
        final int nCellNumPerLine = LauncherSettings.COLUMN_NUM;
        final ArrayList<GnBasicInfo> itemList = mItemList;
        final int size = itemList.size();
        boolean ret = true;
        for (int i = 0; i < size; i++) {
            GnBasicInfo info = itemList.get(i);
            if (info.mCellX != i % nCellNumPerLine 
                    || info.mCellY != i / nCellNumPerLine) {
                ret = false;
                break;
            }
        }

        return ret;
    }
    
    /**
     * Replaces only the title; the preference flags, icon and mbDynTitle are not recomputed.
     */
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    public int getMaxChildCount() {
        return mMaxChildCount;
    }

    /**
     * 设置正在下载的个数
     */
    public void setDownloadingCount(int count) {
        mDownloadingAppCount = count;
    }
    
    /**
     * 根据传进来的title 找出正在下载其属于此文件夹的个数
     */
    private static int getDownloadingCountByTitle(CharSequence title) {
        int count = 0;
        HashMap<String, DownloadAppsInfo> downApps = DownloadAppsInfo.getDownloadApppsMap();
        Set<String> pkgSet = downApps.keySet();
        for(String pkg:pkgSet) {
            if(title.equals(downApps.get(pkg).getFolderTitle())) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * 找出正在下载的app中属于此文件夹的个数
     */
    public int getDownloadingCount() {
        int count = 0;
        HashMap<String, DownloadAppsInfo> downApps = DownloadAppsInfo.getDownloadApppsMap();
        Set<String> pkgSet = downApps.keySet();
        for(String pkg:pkgSet){
            if(getTitle().equals(downApps.get(pkg).getFolderTitle())) {
                count++;
            }
        }
        mDownloadingAppCount = count;
        return mDownloadingAppCount;
    }
    
    /**
     * 获取配置文件内超级文件夹属性
     *
     */
    public static boolean getSuperFolderAttr(CharSequence title,String domainName){
        boolean isAllowedDragInandOut = true;
        SharedPreferences sharedPreferences = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
        
        String key = title + ":" + domainName;
        String value = sharedPreferences.getString(key, "");
        Log.d("sf", "title = " + title + "key = " + key + "value = " + value);
        if(!TextUtils.isEmpty(value) && value.equals("false")) 
            isAllowedDragInandOut = false;
        return isAllowedDragInandOut;
    }
    
    /**
     * Maps the same key format to a three-state value: missing or empty gives 0, "true" gives 1,
     * and anything else gives 2.
     */
    public static int getBtnVisibleState(CharSequence title, String domainName){
        int state = 0;
        SharedPreferences sharedPreferences = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
        
        String key = title + ":" + domainName;
        String value = sharedPreferences.getString(key, "");
        Log.d("sf", "title = " + title + "key = " + key + "value = " + value);
        if(!TextUtils.isEmpty(value)){
            if(value.equals("true"))   
                state =  1;
            else state = 2;
        }
        return state;
    }
    
    /**
     * 为了设置superfolder的MaxChildCount数字
     * @param count
     */
    public void setMaxChildCount(int count) {
        mMaxChildCount = count;
    }
    
    /**
     * Four fixed titles map to their own drawables; every other title gets the default folder
     * background.
     */
    public static CDrawable getSuperFolderIcon(CharSequence title) {
        CDrawable icon = null;
        if (title.equals("购物"))
            icon = G.getDrawable(R.drawable.gn_super_folder_shopping);
        else if (title.equals("游戏"))
            icon = G.getDrawable(R.drawable.gn_super_folder_game);
        else if (title.equals("推荐"))
            icon = G.getDrawable(R.drawable.gn_super_folder_reading);
        else if (title.equals("金管家"))
            icon = G.getDrawable(R.drawable.gn_super_folder_steward);
        else
            icon = G.getDrawable(R.drawable.gn_launcher_super_folder_bg);
        return icon;
    }

}
