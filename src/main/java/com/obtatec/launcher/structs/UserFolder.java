/*
 * Models a launcher folder that owns an ordered list of child items, places them row by row on a
 * grid LauncherSettings.COLUMN_NUM wide, and persists itself and its children through an
 * ActiveRecord. Children enter through add, addAt or addList, each of which rewrites the
 * children's cellX/cellY from their list index and asks for an icon redraw on G.mEventHandler.
 * save writes the folder row first, takes the row id it gets back, then batch-saves the children
 * under that id. Only on a new row does it register the folder, and for the favorites table its
 * children too, in the static shared lists. Which lists are used and which delete path runs is
 * chosen from the table URI the ActiveRecord was built with.
 */
package com.obtatec.launcher.structs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.CFolderDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserFolder extends Folder {
    /**
     * Connected to this folder in the constructor so it can draw from the folder's children;
     * redrawn by mIconRefresher.
     */
    public CFolderDrawable mIcon;

    /**
     * Children in display order; the child at index i must sit at cell (i % COLUMN_NUM, i /
     * COLUMN_NUM), which updatePos sets and isAllItemPosCorrect checks.
     */
    private ArrayList<GnBasicInfo> mItemList = new ArrayList<GnBasicInfo>();

    /**
     * Static lists shared across all folders; save adds to them only on the first save of a new
     * row, and the delete paths remove from them.
     */
    private static ArrayList<UserFolder> sDesktopAndHotSeatUserFolderList = new ArrayList<UserFolder>();
    private static ArrayList<UserFolder> sMainMenuFolderList = new ArrayList<UserFolder>();

    public static final int RESIDE_IN_MAINMENU = 0;
    public static final int RESIDE_IN_FAVORITES = 1;
    public static final int RESIDE_NONE = 2;

    /**
     * Stays RESIDE_NONE until getFolderHost sees one of the two known table URIs; delete asserts
     * it has moved off RESIDE_NONE.
     */
    private int mFolderHost = RESIDE_NONE;

    /**
     * Only isHaveSpace reads this limit; add and addAt accept children past it.
     */
    private static final int MAX_CHILDS_NUM = 12;

    public CharSequence mTitle;

    /**
     * Created lazily on the first scheduleIconRefresh that finds an event handler.
     */
    private SingleRunnableScheduler mScheduler;

    /**
     * The same Runnable instance is handed to mScheduler on every refresh request; it redraws the
     * icon immediately, then schedules the small-view refresh.
     */
    private Runnable mIconRefresher = new Runnable() {
        
        @Override
        public void run() {
            mIcon.refreshImm();
            scheduleRefreshSView();
        }
    };

    /**
     * Shared by from() and the public constructors: sets the item type and builds and draws the
     * folder icon before any children exist.
     */
    private UserFolder() {
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_USER_FOLDER;
        CFolderDrawable smallIcon = new CFolderDrawable(R.drawable.gn_launcher_folder_bg);
        smallIcon.connectFolderInfo(this);
        mIcon = smallIcon;
        mIcon.refreshImm();
    }

    public static ArrayList<UserFolder> getDesktopAndHotSeatFolderList() {
        return sDesktopAndHotSeatUserFolderList;
    }

    public static ArrayList<UserFolder> getMainMenuUserFolderList() {
        return sMainMenuFolderList;
    }

    @Override
    public void scheduleIconRefresh() {
        // With no event handler yet, the request is dropped and the icon keeps its current drawing
        // until a later call.
        if (G.mEventHandler == null) {
            return;
        }

        if (mScheduler == null) {
            mScheduler = new SingleRunnableScheduler(G.mEventHandler);
        }

        mScheduler.schedule(mIconRefresher);
    }

    public UserFolder(ContentResolver cr, Uri tableUri) {
        this();
        mAR = new ActiveRecord(cr, tableUri);
    }

    /**
     * Copies position, span and title from refer, then rebuilds each child as a new record on the
     * same table: ApplicationInfo children become AppShortcut, Shortcut children become Shortcut
     * copies. Children get fresh cells from add in refer's order, not refer's stored cells.
     */
    public UserFolder(ContentResolver cr, Uri tableUri, UserFolder refer) {
        this(cr, tableUri);
        this.mScreen = refer.mScreen;

        this.mCellX = refer.mCellX;
        this.mCellY = refer.mCellY;

        this.mSpanX = refer.mSpanX;
        this.mSpanY = refer.mSpanY;

        this.mTitle = refer.mTitle;

        Debug.asserts(mIcon != null);

        final int N = refer.getSize();
        for (int i = 0; i < N; i++) {
            GnBasicInfo info = refer.getItem(i);
            GnBasicInfo obj = null;
            if (info instanceof ApplicationInfo) {
                obj = new AppShortcut(cr, tableUri, (ApplicationInfo)info);
            } else if (info instanceof Shortcut) {
                obj = new Shortcut(cr, tableUri, (Shortcut)info);
            }
            add(obj);
        }
    }

    /**
     * Builds a folder from a loaded row. Children are not loaded here, so the list starts empty.
     * The record's values are cleared after copying, but the record stays attached for later save
     * and delete by id.
     */
    public static UserFolder from(ActiveRecord ar) {
        UserFolder userFolder = new UserFolder();

        userFolder.mId = ar.getId();

        userFolder.mScreen = ar.getAsInteger("screen");

        userFolder.mCellX = ar.getAsInteger("cellX");
        userFolder.mCellY = ar.getAsInteger("cellY");

        userFolder.mSpanX = ar.getAsInteger("spanX");
        userFolder.mSpanY = ar.getAsInteger("spanY");

        userFolder.mItemType = ar.getAsInteger("itemType");

        userFolder.mTitle = ar.getAsString("title");

        userFolder.mAR = ar;
        ar.clear();

        return userFolder;
    }

    /**
     * Derives the host from the table URI on every call and caches it in mFolderHost; an
     * unrecognised URI leaves the previous value.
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

    @Override
    public void saveToActiveRecord() {
        ActiveRecord ar = mAR;

        ar.put("_id", mId);

        ar.put("screen", mScreen);
        Log.d("track15", "mScreen="+mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);

        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);

        ar.put("itemType", mItemType);

        ar.put("title", mTitle.toString());
    }

    @Override
    public boolean save(final boolean isNotify, boolean isImm) {

        // Read before persist, because persist overwrites mId with the saved row id.
        boolean isNew = isNew();
        boolean isSaved = persist();

        if (!isSaved) {
            return isSaved;
        }

        int host = getFolderHost();

        Log.d("save", "save folder|host=" + host + ";isSaved=" + isSaved + ";isNew=" + isNew);

        // Registration happens once, on the first successful save. In favorites, children go to
        // the AppShortcut or Shortcut list. The AppShortcut test runs first, so an item matching
        // both lands only in the AppShortcut list. In the main menu, only the folder itself is
        // registered.
        if (isNew) {
            if (host == RESIDE_IN_FAVORITES) {

                getDesktopAndHotSeatFolderList().add(this);

                for (GnBasicInfo item : mItemList) {
                    if (item instanceof AppShortcut) {
                        AppShortcut.getAppShortcutList().add((AppShortcut)item);
                    } else if (item instanceof Shortcut) {
                        Shortcut.getShortcutList().add((Shortcut)item);
                    }
                }

            } else if (host == RESIDE_IN_MAINMENU) {
                sMainMenuFolderList.add(this);
                G.mDataModel.addInfoToMainMenuList(this);
            }

            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_UserFolder_Create, this, isImm);
            }

        } else {
            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_UserFolder_Update, this, isImm);
            }
        }

        return isSaved;
    }

    /**
     * The folder row is saved first so that mId holds the real row id before batchSave writes the
     * children with it as their container.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord ar = mAR;
        boolean b = ar.save();
        ar.clear();
        mId = ar.getId();

        if (b) {
            batchSave(mItemList, mId, mScreen);
        }
        return b;
    }

    @Override
    public boolean delete() {
        return delete(false);
    }

    @Override
    public boolean delete(final boolean isNotify) {
        boolean bOk = false;

        int host = getFolderHost();

        Debug.asserts(host != RESIDE_NONE, "folder not saved found!");

        if (host == RESIDE_IN_MAINMENU) {
            Debug.asserts(mId == mAR.getId());
            bOk = mAR.delete();
            if (bOk) {
                sMainMenuFolderList.remove(this);
                G.mDataModel.rmInfoFromMainMenuList(this);

                Debug.asserts(getSize() == 0);
            }

        } else {
            return deleteFolderOnDesktop(isNotify);
        }

        return bOk;
    }

    /**
     * The folder and its children are dropped from the shared lists only after the batch delete
     * succeeds; on failure every list is left as it was.
     */
    private boolean deleteFolderOnDesktop(final boolean isNotify) {

        boolean isOk = batchRemoveUserFolder(this, LauncherSettings.Favorites.CONTENT_URI);

        if (isOk) {
            rmFolderChildsFromAppShortcutList(this);
            rmFolderChildsFromShortcutList(this);

            getDesktopAndHotSeatFolderList().remove(this);

            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_UserFolder_Remove, this);
            }

        }

        return isOk;
    }

    /**
     * Removes each AppShortcut child of the folder from the shared AppShortcut list; other child
     * types are skipped.
     */
    private static void rmFolderChildsFromAppShortcutList(final UserFolder folder) {
        List<AppShortcut> list = AppShortcut.getAppShortcutList();

        int N = folder.getSize();

        for (int i = 0; i < N; i++) {
            GnBasicInfo obj = folder.getItem(i);
            if (obj instanceof AppShortcut) {
                list.remove(obj);
            }
        }
    }

    /**
     * Removes each Shortcut child from the shared Shortcut list, asserting it was there first.
     */
    private static void rmFolderChildsFromShortcutList(final UserFolder userFolder) {
        List<Shortcut> list = Shortcut.getShortcutList();

        int N = userFolder.getSize();

        for (int i = 0; i < N; i++) {
            GnBasicInfo obj = userFolder.getItem(i);
            if (obj instanceof Shortcut) {
                Debug.asserts(list.contains(obj), "obj=" + obj.toString());
                list.remove(obj);
            }
        }
    }

    // Deletes the folder row and all rows contained in it in one batch.
    private boolean batchRemoveUserFolder(final UserFolder userFolder, final Uri uri) {

        // Two operations: delete the folder row by id, then delete every row whose container
        // column equals that id.
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        long folderId = userFolder.mId;

        Uri folderUri = ContentUris.withAppendedId(uri, folderId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(folderUri);
        ContentProviderOperation op = builder.build();
        opList.add(op);

        builder = ContentProviderOperation.newDelete(uri);
        builder.withSelection("container=?", new String[] {
                String.valueOf(folderId)
        });
        op = builder.build();
        opList.add(op);

        ContentResolver cr = G.mLauncherApp.getContentResolver();
        try {
            // Success means only that a non-null result array came back; any exception is logged
            // and yields false.
            ContentProviderResult[] result = cr.applyBatch("com.obtatec.launcher.settings", opList);
            if (result != null) {
                return true;
            }
        } catch (Exception e) {
            Debug.tw("remove user folder failed", e);
        }

        return false;
    }

    /**
     * Maps a list index to a cell on the folder grid and gives the child the folder's screen. If
     * COLUMN_NUM were 4, index 6 would give cellX 2, cellY 1.
     */
    private void updatePos(GnBasicInfo info, int index) {
        int mColumnNum = LauncherSettings.COLUMN_NUM;

        int x = index % mColumnNum;
        int y = index / mColumnNum;

        info.mCellX = x;
        info.mCellY = y;

        info.mScreen = mScreen;
    }

    @Override
    public void add(GnBasicInfo info) {
        add(info, true);
    }

    /**
     * Appends at the end, so the new child's cell comes from the current size. The container is
     * whatever mId holds now; persist passes the saved id to batchSave later.
     */
    public void add(GnBasicInfo info, boolean refresh) {
        int size = getSize();

        updatePos(info, size);
        info.mContainer = mId;
        info.mFolder = this;

        mItemList.add(info);

        if (refresh) {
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

    public void addList(List<GnBasicInfo> list) {
        addList(list, true);
    }

    @Override
    public void addList(final List<GnBasicInfo> list, final boolean refresh) {
        final int N = list.size();

        for (int i = 0; i < N; i++) {
            GnBasicInfo info = list.get(i);
            add(info, refresh);
        }
    }

    /**
     * An index past the last element appends through add. Otherwise the child is inserted and
     * every child from index onward is renumbered. For example, inserting at 2 in a list of 5
     * recomputes cells for indexes 2 to 5.
     */
    @Override
    public void addAt(GnBasicInfo info, int index) {
        int size = getSize();

        if (index > size - 1) {
            add(info);
        } else {

            if (LauncherSettings.isDebugVersion) {
                Debug.asserts(isAllItemPosCorrect());
            }

            info.mFolder = this;

            ArrayList<GnBasicInfo> list = mItemList;

            list.add(index, info);

            size = list.size();

            for (int i = index; i < size; i++) {
                GnBasicInfo tInfo = list.get(i);
                updatePos(tInfo, i);
            }

            if (LauncherSettings.isDebugVersion) {
                Debug.asserts(isAllItemPosCorrect());
            }

            scheduleIconRefresh();

        }
    }

    /**
     * Later children shift back one slot, so their cells are recomputed from the removed index to
     * the end.
     */
    @Override
    public void remove(GnBasicInfo info) {
        ArrayList<GnBasicInfo> list = mItemList;
        int index = list.indexOf(info);

        list.remove(index);

        int size = list.size();

        for (int i = index; i < size; i++) {
            GnBasicInfo tInfo = list.get(i);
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
    public boolean contains(final GnBasicInfo info) {
        return mItemList.contains(info);
    }

    @Override
    public GnBasicInfo getItem(final int index) {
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

    /**
     * True while there are fewer than 12 children.
     */
    @Override
    public boolean isHaveSpace() {
        return !(mItemList.size() >= MAX_CHILDS_NUM);
    }

    @Override
    public String toString() {
        String str = "UserFolder title =" + mTitle + ",id=" + mId + ",screen=" + mScreen + ",cellX = " + mCellX
                + ",cellY=" + mCellY + ",spanX=" + mSpanX + ",spanY=" + mSpanY + ",container=" + mContainer + ",size="
                + mItemList.size();
        return str;
    }

    /**
     * Debug check that every child's cell matches its list index; screen is not compared.
     */
    private boolean isAllItemPosCorrect() {
        int columnNum = LauncherSettings.COLUMN_NUM;

        ArrayList<GnBasicInfo> list = mItemList;
        int N = list.size();

        for (int i = 0; i < N; i++) {
            GnBasicInfo info = list.get(i);
            int x = i % columnNum;
            int y = i / columnNum;

            if ((info.mCellX != x || info.mCellY != y)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inverse of updatePos. If COLUMN_NUM were 4, cell (2,1) would give index 1*4+2 = 6.
     */
    public static int calcIndexByInfo(GnBasicInfo info) {
        int columnNum = LauncherSettings.COLUMN_NUM;
        int index = info.mCellY * columnNum + info.mCellX;
        return index;
    }

    /**
     * Sorts the items by row, then by column.
     */
    public static void sortList(List<GnBasicInfo> list) {
        // Orders by row first; within the same row, by the column difference.
        Comparator<GnBasicInfo> c = new Comparator<GnBasicInfo>() {

            @Override
            public int compare(GnBasicInfo obj1, GnBasicInfo obj2) {
                int x1 = obj1.mCellX;
                int y1 = obj1.mCellY;

                int x2 = obj2.mCellX;
                int y2 = obj2.mCellY;

                int o;
                if (compare(y1, y2) == 0) {
                    o = x1 - x2;
                } else {
                    o = compare(y1, y2);
                }
                return o;

            }

            // Three-way int comparison used for rows.
            public int compare(int lhs, int rhs) {
                return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
            }
        };

        Collections.sort(list, c);
    }

    @Override
    public void setTitle(String t) {
        this.mTitle = t;
    }

}
