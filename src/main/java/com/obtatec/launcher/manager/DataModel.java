/*
 * Holds the launcher's in-memory model of desktop, hotseat and main-menu items and keeps it in
 * step with the settings content provider and SharedPreferences. init reads preferences, the
 * ROM-upgrade replace config and the favorites table (loadWorkspace), then posts loadMainMenu to
 * the event handler, which finishes by setting mInit. Later package installs, updates and removals
 * go through opAddApp, opUpdateApp and opRemoveApp; screen edits go through addScreen,
 * deleteScreen and writeScreenChange, mostly as one ContentProviderOperation batch each. Changes
 * reach the UI either through G.mNotification or through postNotify, which merges change bits into
 * one posted dispatch to listeners whose masks match. Widgets and picker shortcuts that need a
 * configuration activity are parked in InfoConfigureData until onActivityResult reports the
 * outcome.
 */
package com.obtatec.launcher.manager;

import android.app.Activity;
import android.app.ThemeManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.InfoConfigureData;
import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherApplication;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.ResultTracker;
import com.obtatec.launcher.async.AsynQueryMissCalls;
import com.obtatec.launcher.async.AsynQueryMissMessages;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.layers.Mini2DesktopLayer;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.model.Notifications;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.GnMainMenu;
import com.obtatec.launcher.structs.IntPair;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.DownloadAppsInfo;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TaoBaoMarketSView;
import com.obtatec.launcher.utils.ImageUtil;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts both as the model and as one of its own listeners: the constructor registers it for
 * CONCERN_FLAGS, so miss-count and app-update events arrive back in onNotify like any other
 * listener's events.
 */
public class DataModel implements Model, Model.Listener {
    private static final String TAG = "DataModel";

    /**
     * Host id passed to LauncherAppWidgetHost when init creates the shared host.
     */
    static final int APPWIDGET_HOST_ID = 1024;

    /**
     * Request codes for startActivityForResult; onActivityResult ignores them and routes only on
     * the result code, so the pending item in InfoConfigureData decides what the result belongs
     * to.
     */
    private static final int REQUEST_CREATE_SHORTCUT = 1;

    private static final int REQUEST_CREATE_APPWIDGET = 5;

    /**
     * SharedPreferences file and key holding the last seen ROM version number as a string,
     * compared with G.getRomVersionNum() in loadOTAUpdateDataIfPossible.
     */
    private static final String OTA_UPDATE_PREFERENCE = "ota_update";

    private static final String ROM_VERSION_NUMBER = "rom_version_num";

    public static final int EVENT_LIMIT = 64;

    /**
     * Union of change bits posted since the last dispatch. Zero means no delayedNotification is
     * queued; postNotify relies on that to post the runnable exactly once per batch.
     */
    private long mPendingFlags = 0;

    /**
     * True only while delayedNotification is inside notify; postNotify throws if it sees it set.
     */
    private boolean mIsHandlingNotification = false;

    /**
     * Cleared at the start of init and set only at the end of loadMainMenu, so it reads false for
     * the whole asynchronous load.
     */
    private boolean mInit;

    /**
     * Taken at construction from the list AppShortcut.getAppShortcutList() returns; loadWorkspace
     * clears and refills the list that accessor returns, and the removal helpers below edit this
     * field directly.
     */
    private ArrayList<AppShortcut> mAppShortcutList = AppShortcut.getAppShortcutList();

    private ArrayList<Widget> mWidgetList = Widget.getWidgetList();

    private ArrayList<Shortcut> mShortcutList = Shortcut.getShortcutList();

    /**
     * Top-level folders on the desktop and in the hotseat; their children are held by the folders
     * themselves.
     */
    private ArrayList<UserFolder> mDesktopAndHotSeatUserFolderList =
            UserFolder.getDesktopAndHotSeatFolderList();

    private ArrayList<SuperFolder> mDesktopAndHotSeatSuperFolderList =
            SuperFolder.getDesktopAndHotSeatFolderList();

    /**
     * Pending downloads keyed by package name, filled from the DownloadApps table in loadWorkspace
     * and drained by loadMainMenu and opAddApp when the package shows up installed.
     */
    private HashMap<String, DownloadAppsInfo> mDownloadAppsHashMap = DownloadAppsInfo
            .getDownloadApppsMap();

    /**
     * Dispatches everything gathered by postNotify in one call. The flags are copied first, notify
     * runs with the guard flag set, and mPendingFlags is only zeroed afterwards so that a later
     * postNotify posts a fresh runnable.
     */
    private Runnable delayedNotification = new Runnable() {
        @Override
        public void run() {
            long flags = mPendingFlags;
            mIsHandlingNotification = true;
            DataModel.this.notify(flags);
            mIsHandlingNotification = false;
            // Any bit added while listeners ran would be lost by the reset below, so a change in
            // mPendingFlags during dispatch is treated as a hard error instead.
            if (flags != mPendingFlags) {
                throw new RuntimeException();
            }
            mPendingFlags = 0;
        }
    };

    /**
     * Each event is one bit so several can be OR-ed into one mask and tested with &; every EF_
     * value equals 1L shifted by the ES_ index of the same name, e.g. EF_Widget_List is 1 << 10 =
     * 1024 and ES_Widget_List is 10.
     */
    public static final long EF_AppShortcut_Create = 1 << 0;

    public static final long EF_APPShortcut_Remove = 1 << 1;

    public static final long EF_Shortcut_Create = 1 << 2;

    public static final long EF_Shortcut_Remove = 1 << 3;

    public static final long EF_Widget_Create = 1 << 4;

    public static final long EF_Widget_Remove = 1 << 5;

    public static final long EF_UserFolder_Create = 1 << 6;

    public static final long EF_UserFolder_Remove = 1 << 7;

    public static final long EF_Shortcut_List = 1 << 8;

    public static final long EF_AppShortcut_List = 1 << 9;

    public static final long EF_Widget_List = 1 << 10;

    public static final long EF_UserFolder_List = 1 << 11;

    public static final long EF_Desktop_Setting_Desktop_Loop_Changed = 1 << 12;

    public static final long EF_Desktop_Setting_DesktopEffects_Changed = 1 << 13;

    public static final long EF_Add_Screen = 1 << 14;

    public static final long EF_Delete_Screen = 1 << 15;

    public static final long EF_All_Apps = 1 << 16;

    public static final long EF_Bottom_Tooler_App = 1 << 17;

    public static final long EF_AppShortcut_Update = 1 << 18;

    public static final long EF_Shortcut_Update = 1 << 19;

    public static final long EF_Widget_Update = 1 << 20;

    public static final long EF_UserFolder_Update = 1 << 21;

    public static final long EF_Clean_UnInstall_Desktop = 1 << 22;

    public static final long EF_Query_Miss_Message = 1 << 23;

    public static final long EF_Query_Miss_Call = 1 << 24;

    public static final long EF_Setting_Home_Screen = 1 << 25;

    public static final long EF_Screen_ChangeSequence = 1 << 26;

    public static final long EF_desktop_already = 1 << 27;

    public static final long EF_desktop_page_count = 1 << 28;

    public static final long EF_SuperFolder_List = 1 << 29;

    public static final long EF_SuperFolder_Update = 1 << 30;

    /**
     * From bit 31 up the shift must be done on a long: the int expression 1 << 31 is negative and
     * would widen to a long with every high bit set, and 1 << 32 on an int wraps back to 1.
     */
    public static final long EF_SuperFolder_Create = 1l << 31;

    /**
     * Bit 33 is Update and bit 32 is Create, so these two are declared out of bit order; the ES_
     * indexes below match the same bits.
     */
    public static final long EF_MShortcut_Update = 1l << 33;

    public static final long EF_MShortcut_Create = 1l << 32;

    public static final long EF_MShortcut_Remove = 1l << 34;

    public static final long EF_App_Update_Info = 1l << 35;

    /**
     * The only events this object handles in its own onNotify: missed messages, missed calls and
     * app update info.
     */
    static final long CONCERN_FLAGS = EF_Query_Miss_Message | EF_Query_Miss_Call
            | EF_App_Update_Info;

    /**
     * Bit positions of the EF_ flags, for code that needs an index instead of a mask;
     * ES_SuperFolder_Create is 31 and ES_SuperFolder_Update is 30, matching EF_ even though
     * declared in the other order.
     */
    public static final int ES_AppShortcut_Create = 0;

    public static final int ES_APPShortcut_Remove = 1;

    public static final int ES_Shortcut_Create = 2;

    public static final int ES_Shortcut_Remove = 3;

    public static final int ES_Widget_Create = 4;

    public static final int ES_Widget_Remove = 5;

    public static final int ES_UserFolder_Create = 6;

    public static final int ES_UserFolder_Remove = 7;

    public static final int ES_Shortcut_List = 8;

    public static final int ES_AppShortcut_List = 9;

    public static final int ES_Widget_List = 10;

    public static final int ES_UserFolder_List = 11;

    public static final int ES_Desktop_Setting_Desktop_Loop_Changed = 12;

    public static final int ES_Desktop_Setting_DesktopEffects_Changed = 13;

    public static final int ES_Add_Screen = 14;

    public static final int ES_Delete_Screen = 15;

    public static final int ES_All_Apps = 16;

    public static final int ES_Bottom_Tooler_App = 17;

    public static final int ES_AppShortcut_Update = 18;

    public static final int ES_Shortcut_Update = 19;

    public static final int ES_Widget_Update = 20;

    public static final int ES_UserFolder_Update = 21;

    public static final int ES_Clean_UnInstall_Desktop = 22;

    public static final int ES_Query_Miss_Message = 23;

    public static final int ES_Query_Miss_Call = 24;

    public static final int ES_Setting_Home_Screen = 25;

    public static final int ES_Screen_ChangeSequence = 26;

    public static final int ES_desktop_already = 27;

    public static final int ES_desktop_page_count = 28;

    public static final int ES_SuperFolder_List = 29;

    public static final int ES_SuperFolder_Create = 31;

    public static final int ES_SuperFolder_Update = 30;

    public static final int ES_MShortcut_Update = 33;

    public static final int ES_MShortcut_Create = 32;

    public static final int ES_MShortcut_Remove = 34;

    public static final int ES_App_Update_Info = 35;

    /**
     * Listener entries with a mask each; entries whose soft reference has been cleared are pruned
     * lazily, only when a matching event is dispatched.
     */
    private ArrayList<ListenerData> mListeners = new ArrayList<ListenerData>();

    /**
     * Every main-menu application record, including ones inside folders, used for lookups by
     * package and class.
     */
    private ArrayList<ApplicationInfo> mAllApplicationList = new ArrayList<ApplicationInfo>();

    /**
     * Top-level main-menu items (apps and shortcuts with container -1, plus folders); the seat
     * code treats list index as seat, so it must be sorted with getMainMenuSeatComparator before
     * index-based updates.
     */
    private ArrayList<GnBasicInfo> mMainMenuList = new ArrayList<GnBasicInfo>();

    private ArrayList<UserFolder> mMainMenuUserFolderList = UserFolder.getMainMenuUserFolderList();

    private ArrayList<SuperFolder> mMainMenuSuperFolderList =
            SuperFolder.getMainMenuSuperFolderList();

    /**
     * Predefined main-menu seats read by preparePreferedAppSeat; getAppInitSeat iterates it
     * directly, so preparePreferedAppSeat has to run before any opAddApp.
     */
    private static ArrayList<AppInMainMenuSeat> sAppInitSeatList;

    /**
     * Components kept out of the main menu, keyed by package name concatenated with class name;
     * prepareAppsHideFromMainMenu must run before main-menu loading, opAddApp or
     * scanAndSaveAppsNotInDB, which call get on it without a null check.
     */
    private static HashMap<String, ComponentName> sAppsHideFromMainMenu;

    /**
     * Package names from R.array.gionee_app_list; isIconNoTray treats a null array as empty.
     */
    private String[] mGNAppList;

    /**
     * Each map comes from one child element of a replace block and holds one old-to-new component
     * pair; isReplaceWieget walks the maps in list order, so list order is the order replacements
     * chain in.
     */
    private static ArrayList<HashMap<ComponentName, ComponentName>> sReplaceWidgetMapList;

    private static ArrayList<HashMap<ComponentName, ComponentName>> sReplaceAppshortcutMapList;

    private AppWidgetManager mAppWidgetManager;

    /**
     * Desktop widgets dropped during loadWorkspace because a replacement provider is installed,
     * with the cell they occupied and their old component, exposed through getReplaceCellList.
     */
    ArrayList<ReplaceInfo> mReplaceInfoList;

    /**
     * Child cap applied to super folders whose mShowAddBtn is 0 or 1 on the desktop and hotseat,
     * and only 0 in the main menu.
     */
    public static final int SUPER_FOLDER_MAX_CHILDS = 12;

    /**
     * Only getInstance creates the object; the self-registration means a second instance would
     * also receive these events.
     */
    private DataModel() {
        registerListener(CONCERN_FLAGS, this);
    }

    /**
     * Orders items by one linear seat number: screen times cells per screen, plus row times
     * columns, plus column. With 4 columns and 5 rows, screen 1, cellY 2, cellX 3 gives 1*20 + 2*4
     * + 3 = 31. The difference of two such seats is returned, which stays small for real grid
     * sizes.
     */
    public static Comparator<GnBasicInfo> getSeatComparator(final int cols, final int rows) {
        return new Comparator<GnBasicInfo>() {
            @Override
            public int compare(GnBasicInfo app1, GnBasicInfo app2) {
                int seat1 = app1.mScreen * (cols * rows) + (app1.mCellY * cols + app1.mCellX);
                int seat2 = app2.mScreen * (cols * rows) + (app2.mCellY * cols + app2.mCellX);
                return seat1 - seat2;
            }
        };
    }

    public static Comparator<GnBasicInfo> getMainMenuSeatComparator() {
        return getSeatComparator(LauncherSettings.MAIN_MENU_COLUMN_NUM,
                LauncherSettings.MAIN_MENU_ROW_NUM);
    }

    /**
     * False until loadMainMenu has finished; callers can use it to tell whether the main-menu
     * lists are complete.
     */
    public boolean isInitFinish() {
        return mInit;
    }

    /**
     * Load order matters: preferences come first because loadWorkspace needs the screen count and
     * G.mTaoBaoMarketScreen, and the replace config must be read before loadWorkspace checks
     * G.mUpdateDeprecatedWidget and G.mUpdateDeprecatedAppshortcut.
     */
    public void init() {
        mInit = false;
        try {
            // Reads a boolean feature switch from the FeatureOption class by reflection. Any
            // failure skips the rest of the block, so both mIsThemeOpen and mGNAppList keep their
            // previous values, which for mGNAppList on a first run is null.
            Class<?> c = Class.forName("com.mediatek.featureoption.FeatureOption");
            Object obj = c.newInstance();
            Field f = c.getField("GN_APP_THEME_SUPPORT");
            Boolean b = f.getBoolean(obj);
            LauncherSettings.mIsThemeOpen = b;
            mGNAppList = G.sRes.getStringArray(R.array.gionee_app_list);
        } catch (Exception e) {
            Debug.tw("no find class com.mediatek.featureoption.FeatureOption", e);
        }

        int screenNum = loadConfigFile();

        mAppWidgetManager = AppWidgetManager.getInstance(G.mLauncherApp);

        // The widget host is created and started once per process; a failure here is ignored and
        // leaves G.mLauncherAppWidgetHost null.
        if (G.mLauncherAppWidgetHost == null) {
            try {
                G.mLauncherAppWidgetHost = new LauncherAppWidgetHost(G.mLauncherApp,
                        APPWIDGET_HOST_ID);
                G.mLauncherAppWidgetHost.startListening();
            } catch (Exception e) {

            }
        }
        loadOTAUpdateDataIfPossible();

        loadWorkspace(screenNum);
    }

    /**
     * Parses the apps_hide_from_mainmenu XML once. Each app element's attributes are copied into a
     * reused map, and the component is stored under packageName plus className, e.g. "com.x" +
     * "com.x.Main". A parse error stops reading but leaves the map non-null, so entries read so
     * far stay and the file is not parsed again.
     */
    public static void prepareAppsHideFromMainMenu() {
        if (sAppsHideFromMainMenu == null) {
            sAppsHideFromMainMenu = new HashMap<String, ComponentName>();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                Utilities.autoInput(xpp, "apps_hide_from_mainmenu", G.sRes);
                int type = xpp.getEventType();
                HashMap<String, String> map = new HashMap<String, String>();
                while (type != XmlPullParser.END_DOCUMENT) {

                    if (type == XmlPullParser.START_TAG) {
                        if ("app".equals(xpp.getName())) {
                            int count = xpp.getAttributeCount();
                            // The map is reused across elements, so it is cleared first; without
                            // that an element lacking an attribute would inherit the previous
                            // element's value.
                            map.clear();
                            for (int x = 0; x < count; x++) {
                                map.put(xpp.getAttributeName(x), xpp.getAttributeValue(x));
                            }
                            String cls = map.get("className");

                            String pkg = map.get("packageName");
                            sAppsHideFromMainMenu.put(pkg + cls,
                                    new ComponentName(pkg, cls));
                        }
                    }
                    type = xpp.next();
                }
            } catch (Exception ex) {
                Log.d("parse-xml", "", ex);
            }
        }
    }

    /**
     * Makes sure the hidden set is loaded, then asks AppShortcut to delete shortcuts for every
     * hidden component.
     */
    public static void deleteHiddenAppCreatedShortcuts() {
        if (sAppsHideFromMainMenu == null) {
            prepareAppsHideFromMainMenu();
        }
        AppShortcut.delete(sAppsHideFromMainMenu.values());
    }

    /**
     * Lazily creates the list if needed, though loadOTAUpdateDataIfPossible replaces both replace
     * lists with fresh ones on every init.
     */
    public static ArrayList<HashMap<ComponentName, ComponentName>> getReplaceWidgetMapList() {
        if (sReplaceWidgetMapList == null) {
            sReplaceWidgetMapList = new ArrayList<HashMap<ComponentName,ComponentName>>();
        }

        return sReplaceWidgetMapList;
    }

    public static ArrayList<HashMap<ComponentName, ComponentName>> getReplaceshortcutMapList() {
        if (sReplaceAppshortcutMapList == null) {
            sReplaceAppshortcutMapList = new ArrayList<HashMap<ComponentName,ComponentName>>();
        }

        return sReplaceAppshortcutMapList;
    }

    /**
     * Follows the replacement chain through the maps in order: with map 0 mapping A to B and map 1
     * mapping B to C, key A ends at C. Returns true only when the final component differs from the
     * original and is an installed widget provider. sReplaceWidgetMapList must already exist.
     */
    private boolean isReplaceWieget(String packageName, String className) {
        ComponentName key = new ComponentName(packageName, className);
        ComponentName newKey = key;
        for(int i = 0; i < sReplaceWidgetMapList.size(); ++i) {
            HashMap<ComponentName, ComponentName> replaceWidgetMap = sReplaceWidgetMapList.get(i);
            if (replaceWidgetMap.containsKey(newKey)) {
                newKey = replaceWidgetMap.get(newKey);
            }
        }
        return getAppWidgetProviderInfo(newKey.getPackageName(), newKey.getClassName()) != null
                && !newKey.equals(key);
    }

    /**
     * Used when a widget's provider is not to be replaced. It walks the same chain as
     * isReplaceWieget, collecting every component reached, and after each map step removes from
     * that map any entries keyed by a collected component.
     */
    private void replaceWidgetExistsDoRemove(String packageName, String className) {
        ComponentName key = new ComponentName(packageName, className);
        ComponentName newKey = key;
        ArrayList<ComponentName> keyList = null;
        for(int i = 0; i < sReplaceWidgetMapList.size(); ++i) {
            HashMap<ComponentName, ComponentName> replaceWidgetMap = sReplaceWidgetMapList.get(i);
            if (replaceWidgetMap.containsKey(newKey)) {
                newKey = replaceWidgetMap.get(newKey);
                if (keyList == null) {
                    keyList = new ArrayList<ComponentName>();
                }
                keyList.add(newKey);
            }
            if (keyList != null && !keyList.isEmpty()) {
                for (ComponentName cn : keyList) {
                    replaceWidgetMap.remove(cn);
                }
            }
        }
    }

    /**
     * Reads through G.mDataModel, so it returns null until the singleton exists and init has
     * loaded the array.
     */
    public static String[] getGnAppList() {
        return G.mDataModel.mGNAppList;
    }

    /**
     * Lazy singleton stored in G.mDataModel; the first call runs the constructor and its
     * self-registration.
     */
    public static DataModel getInstance() {
        if (G.mDataModel == null) {
            G.mDataModel = new DataModel();
        }
        return G.mDataModel;
    }

    /**
     * Listeners are held through SoftReference, so registering does not keep a listener alive.
     * Registering the same listener twice adds two entries and it will be called twice per event.
     */
    @Override
    public void registerListener(long flags, Listener l) {
        ListenerData ld = new ListenerData();
        ld.mFlags = flags;
        ld.mListener = new SoftReference<Model.Listener>(l);
        mListeners.add(ld);
    }

    /**
     * Removes every entry for this listener, compared by identity; entries whose reference has
     * already been cleared are left for notify to prune.
     */
    public void unregisterListener(Listener l) {
        Iterator<ListenerData> iter = mListeners.iterator();
        while (iter.hasNext()) {
            ListenerData i = iter.next();
            if (i.mListener.get() == l) {
                iter.remove();
            }
        }
    }

    /**
     * Merges change bits and dispatches them later in one go. For example
     * postNotify(EF_Widget_List) then postNotify(EF_All_Apps) before the handler runs posts one
     * runnable and leaves mPendingFlags = 1024 | 65536. Calling this from inside a dispatch
     * throws, since the pending flags are about to be reset.
     */
    @Override
    public void postNotify(long changedFlags) {
        if (mIsHandlingNotification) {
            throw new RuntimeException();
        }
        Debug.t("postNotify mPendingFlags=" + mPendingFlags);
        // The runnable is posted only for the first bits of a batch; later calls just OR into
        // mPendingFlags.
        if (mPendingFlags == 0) {
            G.mEventHandler.post(delayedNotification);
        }
        mPendingFlags |= changedFlags;
    }

    /**
     * Dispatches synchronously on the calling thread. Each listener receives only the bits its
     * mask shares with changeFlags: a CONCERN_FLAGS listener sent EF_Query_Miss_Call | EF_All_Apps
     * gets just EF_Query_Miss_Call. Listeners with no shared bits are skipped.
     */
    @Override
    public void notify(long changeFlags) {
        ArrayList<ListenerData> listeners = mListeners;
        if (listeners != null) {
            Iterator<ListenerData> iter = listeners.iterator();
            while (iter.hasNext()) {
                ListenerData l = iter.next();
                long flgs = l.mFlags & changeFlags;
                if (flgs != 0) {
                    Listener listener = l.mListener.get();
                    if (listener != null) {
                        listener.onNotify(flgs);
                    } else {
                        // A cleared soft reference means the listener was collected, so its entry
                        // is dropped through the iterator without disturbing the loop.
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * One registration: the event mask and the soft reference to the listener.
     */
    private static class ListenerData {
        long mFlags;

        SoftReference<Listener> mListener;
    }

    /**
     * Encodes the bitmap as PNG and returns the bytes, or null if the stream throws. The width
     * times height times 4 figure only sizes the buffer's initial capacity; PNG is lossless, so
     * the quality argument has no effect.
     */
    public static byte[] flattenBitmap(Bitmap bitmap) {
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w("Favorite", "Could not write icon");
            return null;
        }
    }

    /**
     * Runs after every child of every folder has been collected, so each folder is filled once:
     * its children are sorted with Folder.sortList, added as a batch, and the folder is saved
     * without notification.
     */
    private void adjustChildrenInFolder(HashMap<Folder, ArrayList<GnBasicInfo>> childrenHash) {
        Iterator<Map.Entry<Folder, ArrayList<GnBasicInfo>>> iter =
                childrenHash.entrySet().iterator();
        Folder folder;
        ArrayList<GnBasicInfo> children;
        while (iter.hasNext()) {
            Map.Entry<Folder, ArrayList<GnBasicInfo>> entry = iter.next();
            folder = entry.getKey();
            children = entry.getValue();
            Folder.sortList(children);
            folder.addList(children, true);
            folder.save(false, false);
        }
    }

    /**
     * Returns null when no shortcuts are loaded, otherwise a possibly empty list of shortcuts
     * whose intent names a component in the given package; shortcuts whose intent has no component
     * never match.
     */
    private ArrayList<Shortcut> getShortcutList(String packageName) {
        ArrayList<Shortcut> shorcutList = null;
        ArrayList<Shortcut> allShorcutList = mShortcutList;
        if (allShorcutList.size() > 0) {
            shorcutList = new ArrayList<Shortcut>();
            for (Shortcut shortcut : allShorcutList) {
                ComponentName cn = shortcut.mIntent.getComponent();
                if (cn != null) {
                    String pkg = cn.getPackageName();
                    if (pkg.equals(packageName)) {
                        shorcutList.add(shortcut);
                    }
                }
            }
        }

        return shorcutList;
    }

    /**
     * Matches when both titles are null or when equals holds; like getShortcutList it returns
     * null, not an empty list, when no shortcuts are loaded.
     */
    public ArrayList<Shortcut> getShortcutListEqualTitle(String title) {
        ArrayList<Shortcut> shorcutList = null;
        ArrayList<Shortcut> allShorcutList = mShortcutList;
        if (allShorcutList.size() > 0) {
            shorcutList = new ArrayList<Shortcut>();
            for (Shortcut shortcut : allShorcutList) {
                if (shortcut.mTitle == title || (shortcut.mTitle != null && shortcut.mTitle.equals(title))) {
                    shorcutList.add(shortcut);
                }
            }
        }
        return shorcutList;
    }

    /**
     * Deletes each record's row from the favorites table by id, all in one batch; entries that are
     * not GnBasicInfo are skipped. In-memory lists are not touched, so callers must already have
     * left these items out of them.
     */
    private void rmInvalidNumber(ArrayList<Object> list) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        Debug.t("list.size()=" + list.size());
        if (list.size() > 0) {
            Iterator<Object> iter = list.iterator();
            long id;
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof GnBasicInfo) {

                    id = ((GnBasicInfo) obj).mId;
                    Uri uri = ContentUris.withAppendedId(LauncherSettings.Favorites.CONTENT_URI, id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newDelete(uri);
                    ContentProviderOperation op = builder.build();
                    opList.add(op);

                    Log.d("launcher-warn", "rmInvalidNumber obj=" + obj);
                }
            }

            ContentResolver cr = G.S.getContentResolver();
            ContentProviderResult[] result = null;
            try {
                result = cr.applyBatch("com.obtatec.launcher.settings", opList);
            } catch (Exception e) {
                Debug.t("error");
                Debug.tw("rmInvalidNumber error", e);
            }

            Debug.asserts(result != null);
        }
    }

    /**
     * Returns the first folder whose id equals the item's container, searching the lists in
     * argument order; callers pass user folders before super folders. Returns null when the item
     * is top-level or its folder was not loaded.
     */
    private static Folder findFolder(GnBasicInfo obj, ArrayList<? extends Folder>... folderLists) {
        for (ArrayList<? extends Folder> folderList : folderLists) {
            for (Folder folder : folderList) {
                if (obj.mContainer == folder.mId) {
                    return folder;
                }
            }
        }

        return null;
    }

    /**
     * Deletes only GnBasicInfo items, through their own delete; any other object is ignored.
     */
    public void removeFromDB(Object info, boolean isNotify) {
        if (info instanceof GnBasicInfo) {
            ((GnBasicInfo) info).delete(isNotify);
        }
    }

    /**
     * Same contract as getShortcutList, but it assumes every app shortcut's intent has a
     * component.
     */
    private ArrayList<AppShortcut> getAppShortcutList(String packageName) {
        ArrayList<AppShortcut> appShorcutList = null;
        ArrayList<AppShortcut> allAppShortcut = mAppShortcutList;
        if (allAppShortcut.size() > 0) {
            appShorcutList = new ArrayList<AppShortcut>();
            for (AppShortcut appShorcut : allAppShortcut) {
                ComponentName cn = appShorcut.mIntent.getComponent();
                String pkg = cn.getPackageName();
                if (pkg.equals(packageName)) {
                    appShorcutList.add(appShorcut);
                }
            }
        }
        return appShorcutList;
    }

    /**
     * Matches widgets by the package of their provider; every widget kept by loadDesktopWidget has
     * its provider info set before it enters mWidgetList.
     */
    private ArrayList<Widget> getWidgetList(String packageName) {
        ArrayList<Widget> tempList = null;
        ArrayList<Widget> widgetList = mWidgetList;
        if (widgetList.size() > 0) {
            tempList = new ArrayList<Widget>();
            for (Widget w : widgetList) {
                AppWidgetProviderInfo a = w.mWidgetInfo;
                String pkn = a.provider.getPackageName();
                if (pkn.equals(packageName)) {
                    tempList.add(w);
                }
            }
        }
        return tempList;
    }

    /**
     * Builds one delete per item, selected by _id at the given URI, and applies them in one batch;
     * an empty list sends nothing.
     */
    private void bOpUninstallDB(ArrayList<GnBasicInfo> infoList, Uri uri) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        if (infoList.size() > 0) {

            for (GnBasicInfo info : infoList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(uri);
                builder.withSelection("_id=?", new String[] {
                    String.valueOf(info.mId)
                });
                ContentProviderOperation op = builder.build();
                opList.add(op);
            }

            ContentResolver cr = G.S.getContentResolver();
            ContentProviderResult[] result = null;
            try {
                result = cr.applyBatch("com.obtatec.launcher.settings", opList);
            } catch (Exception e) {
                Debug.tw("opUninstallDB error", e);
            }

            Debug.asserts(result != null);
        }
    }

    private void opUninstallDB(ArrayList<GnBasicInfo> infoList) {
        Debug.t("infoList.size=" + infoList.size());
        bOpUninstallDB(infoList, LauncherSettings.Favorites.CONTENT_URI);
    }

    /**
     * Checks whether a favorites row has exactly this title and the exact toUri(0) string of the
     * shortcut's wrapped intent. The intent is given ACTION_MAIN when it has none, and the market
     * flag is copied from the outer intent when that feature is on, so the string is built the
     * same way the stored shortcut is expected to be. Any other difference in extras makes it
     * count as new.
     */
    public boolean isShortcutExists(String title, Intent oIntent) {
        ContentResolver cr = G.S.getContentResolver();
        final Intent intent = (Intent) oIntent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_MAIN);
        }
        if(LauncherSettings.ENABLE_TAOBAO_MARKET && oIntent.hasExtra("taobao_shop_on_gionee_desktop")){
            intent.putExtra("taobao_shop_on_gionee_desktop", true);
        }
        String intentUri = intent.toUri(0);
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, new String[] {
            "title", "intent"
        }, "title=? and intent=?", new String[] {
            title, intentUri
        }, null);
        boolean result;
        try {
            // The cursor is closed in finally so a failure in moveToFirst does not leak it.
            result = c.moveToFirst();
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Reads desktop settings from the launcherPreference file into G, falling back to
     * LauncherSettings defaults, and pushes loop mode, page count and effect type through
     * G.mNotification. Returns the stored screen count that loadWorkspace uses as its upper screen
     * bound.
     */
    private int loadConfigFile() {
        SharedPreferences sp = G.mLauncherApp.getSharedPreferences("launcherPreference", 0);
        int screenTotal = sp.getInt("screenTotal", LauncherSettings.DEFAULT_SCREEN_COUNT);
        G.mIsWallpaperScroll = sp.getBoolean("wallpaper_scrolling",
                LauncherSettings.bEnableWallpaperScroll);
        G.mHomeScreen = sp.getInt("home_screenNum", LauncherSettings.DEFAULT_HOME_SCREEN);
        G.mTaoBaoMarketScreen = sp.getInt("taobao_market_home",
                LauncherSettings.DEFALUT_TAOBAO_MARKET_SCREEN);
        Boolean isDeskTopLoop = sp.getBoolean("desktop_loop",
                LauncherSettings.isDesktopLoop);
        G.mNotification.setAndNotify(EF_Desktop_Setting_Desktop_Loop_Changed, isDeskTopLoop);
        G.mIsMainMenuLoop = sp.getBoolean("main_menu_loop", LauncherSettings.bEnableMainMenuLoop);

        G.mIsGestureUp = sp.getBoolean("gesture_up", LauncherSettings.bEnableGestureUp);
        G.mIsGestureDown = sp.getBoolean("gesture_down", LauncherSettings.bEnableGestureDown);
        G.mCloseWallpaperScrollPosX = sp.getFloat("wallpaper_pos",
                LauncherSettings.DEFAULT_WALLPAPER_POS);
        String desktopEffect = sp.getString("desktopEffects",
                LauncherSettings.DESKTOP_EFFECT_TYPE);
        G.mNotification.setAndNotify(EF_desktop_page_count, screenTotal);
        G.mNotification.setAndNotify(EF_Desktop_Setting_DesktopEffects_Changed, desktopEffect);
        Debug.t("screenTotal=" + screenTotal);
        // Debug check that the home screen index lies inside the stored screen count, e.g. home 5
        // with 5 screens fails.
        Debug.asserts(G.mHomeScreen < screenTotal,
                "screenTotal=" + screenTotal + ",GlobalObject.mHomeScreen=" + G.mHomeScreen);
        return screenTotal;
    }

    /**
     * Routes a configuration result to the pending item in InfoConfigureData. RESULT_OK and
     * RESULT_FIRST_USER count as success, RESULT_CANCELED and every other code as failure; the
     * request code is not consulted.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InfoConfigureData configData = G.mLauncherApp.mInfoConfigData;

        if (resultCode == Activity.RESULT_OK) {
            configData.onConfigSuccess(data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            configData.onConfigFail(data);
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            Log.d("onActivityResult", "resultCode=" + resultCode);
            configData.onConfigSuccess(data);
        } else {
            Log.d("onActivityResult", "resultCode=" + resultCode);
            configData.onConfigFail(data);
        }
    }

    public ArrayList<ApplicationInfo> getAppInfoList() {

        return getAppInfoList(false);
    }

    /**
     * Returns the cached list, rebuilding it when it is empty or forceReload is set. Only
     * main-menu records whose component still resolves among launcher activities are kept; the
     * rest are skipped without touching the database. getResolveInfo scans the whole activity list
     * for each record.
     */
    public ArrayList<ApplicationInfo> getAppInfoList(boolean forceReload) {

        if (mAllApplicationList.size() == 0 || forceReload) {
            mAllApplicationList.clear();
            Context context = G.mLauncherApp;

            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> allApps = pm.queryIntentActivities(mainIntent, 0);

            ContentResolver cr = context.getContentResolver();
            ArrayList<ActiveRecord> ars = ActiveRecord
                    .queryAllAppsOnMainMenu(cr);

            Iterator<ActiveRecord> iter = ars.iterator();

            while (iter.hasNext()) {
                ActiveRecord ar = iter.next();

                ApplicationInfo applicationInfo = ApplicationInfo.from(ar);

                String pkn = applicationInfo.mPackageName;
                String cls = applicationInfo.mClassName;
                ComponentName cn = new ComponentName(pkn, cls);
                Intent intent1 = buildLaunchableIntent();
                intent1.setComponent(cn);
                applicationInfo.mIntent = intent1;

                ResolveInfo resolveInfo = getResolveInfo(pkn, cls, allApps);
                if (resolveInfo != null) {
                    G.updateTitleAndIcon(applicationInfo, resolveInfo);
                    // Unless theming is on or the package is in mGNAppList, the icon is shrunk to
                    // a thumbnail and drawn over the common base image.
                    if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkn)) {
                        applicationInfo.mIcon = Utilities.addBaseMap(Utilities
                                .createIconThumbnail(applicationInfo.mIcon, context));
                    }
                    mAllApplicationList.add(applicationInfo);
                }
            }
        }
        return mAllApplicationList;
    }

    /**
     * The intent every main-menu app launches with: MAIN plus LAUNCHER, in a new task, resetting
     * that task if needed.
     */
    private static Intent buildLaunchableIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    private static Intent buildLaunchableIntent(ComponentName component) {
        Intent intent = buildLaunchableIntent();
        intent.setComponent(component);
        return intent;
    }

    /**
     * Persists one more screen, capped at 9. With 9 screens the incremented count 10 exceeds the
     * cap, a toast is shown and nothing is stored; with 4 screens 5 is committed and, if
     * requested, EF_Add_Screen is sent at once with the new count.
     */
    public void addScreen(boolean isNotify) {
        int screenTotal = G.getScreenCount();
        if (++screenTotal > 9) {
            showAllScreenFull();
            --screenTotal;
        } else {
            SharedPreferences sp = G.mLauncherApp.getSharedPreferences("launcherPreference", 0);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("screenTotal", screenTotal);
            edit.commit();

            if (isNotify) {
                G.mNotification.setAndNotifyImm(EF_Add_Screen, screenTotal);
            }

        }
    }

    /**
     * Stores the home screen index and optionally notifies at once; the index must lie inside the
     * current screen count.
     */
    public void setHome(int screenId, boolean isNotify) {
        Debug.asserts(screenId >= 0 && screenId < G.getScreenCount());
        SharedPreferences sp = G.mLauncherApp.getSharedPreferences("launcherPreference", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("home_screenNum", screenId);
        edit.commit();
        if (isNotify) {
            G.mNotification.setAndNotifyImm(EF_Setting_Home_Screen, screenId);
        }
    }

    /**
     * Only writes the preference; G.mTaoBaoMarketScreen is not updated here and no event is sent,
     * so the value is picked up when loadConfigFile next runs.
     */
    public void setTaoBaoMarketHome(int screenId) {
        Debug.asserts(screenId >= 0 && screenId < G.getScreenCount());
        SharedPreferences sp = G.mLauncherApp.getSharedPreferences("launcherPreference", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("taobao_market_home", screenId);
        edit.commit();
    }

    /**
     * Deletes the rows on one screen and shifts every later screen down, all in one batch. With 5
     * screens and screen 1 deleted the batch is: delete screen 1, then 2 to 1, 3 to 2, 4 to 3. The
     * ascending order matters: each update moves rows into a screen the previous step just
     * emptied, whereas running 4 to 3 first would merge rows from 4 with those still on 3.
     */
    private boolean deleteScreenDB(int delScreenNo, int screenNum) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder delbuilder = ContentProviderOperation
                .newDelete(
                        LauncherSettings.Favorites.CONTENT_URI);
        delbuilder.withSelection("screen=?", new String[] {
            String.valueOf(delScreenNo)
        });
        ContentProviderOperation delOp = delbuilder.build();
        opList.add(delOp);

        // Shift every following screen down by one
        for (int i = delScreenNo + 1; i < screenNum; ++i) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(LauncherSettings.Favorites.CONTENT_URI);

            builder.withSelection("screen=?", new String[] {
                String.valueOf(i)
            });

            builder.withValue("screen", i - 1);
            ContentProviderOperation op = builder.build();
            opList.add(op);
        }

        ContentResolver contentResolver = G.S.getContentResolver();
        try {
            if (contentResolver.applyBatch("com.obtatec.launcher.settings", opList) != null) {
                return true;
            }
        } catch (Exception e) {
            Debug.tw("deleteScreenDB fail", e);
        }
        return false;
    }

    /**
     * Refuses to delete the only screen. Otherwise the database is changed first, and the
     * in-memory items and the stored count follow only if the batch succeeded. The notification
     * carries the deleted index and the current screen index as an IntPair.
     */
    public void deleteScreen(int delScreenNO, boolean isNotify) {
        Debug.asserts(delScreenNO >= 0 && delScreenNO < G.getScreenCount(), delScreenNO
                + ",GlobalObject.mScreenNum="
                + G.getScreenCount());

        int screenTotal = G.getScreenCount();
        int oldScreenNum = screenTotal;
        if (--screenTotal < 1) {
            GnToast.showMessage(R.string.no_del_one_screen);
            ++screenTotal;
        } else {

            if (deleteScreenDB(delScreenNO, oldScreenNum)) {
                delScreenElement(delScreenNO);

                SharedPreferences sp = G.mLauncherApp.getSharedPreferences(
                        "launcherPreference", 0);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("screenTotal", screenTotal);
                edit.commit();

                if (isNotify) {
                    G.mNotification.setAndNotifyImm(EF_Delete_Screen, new IntPair(delScreenNO,
                            G.getCurScreenIndex()));
                }
            }
        }
    }

    /**
     * Collects every top-level desktop item on the deleted screen first, then removes them in a
     * second pass, so the lists are never edited while being iterated. Only memory and widget host
     * ids are changed here; deleteScreenDB has already removed the rows.
     */
    public void delScreenElement(int delScreenNO) {
        ArrayList<AppShortcut> appShortcutList = mAppShortcutList;
        ArrayList<Shortcut> shortcutList = mShortcutList;
        ArrayList<UserFolder> userFolderList = mDesktopAndHotSeatUserFolderList;
        ArrayList<SuperFolder> superFolderList = mDesktopAndHotSeatSuperFolderList;
        ArrayList<Widget> widgetList = mWidgetList;

        ArrayList<GnBasicInfo> delList = new ArrayList<GnBasicInfo>();

        for (Iterator<AppShortcut> iter = appShortcutList.iterator(); iter.hasNext();) {
            AppShortcut appShortcut = iter.next();
            if (appShortcut.mScreen == delScreenNO) {
                delList.add(appShortcut);
            }
        }

        for (Iterator<Shortcut> iter = shortcutList.iterator(); iter.hasNext();) {
            Shortcut shortcut = iter.next();
            if (shortcut.mScreen == delScreenNO) {
                delList.add(shortcut);
            }
        }

        for (Iterator<UserFolder> iter = userFolderList.iterator(); iter.hasNext();) {
            UserFolder folder = iter.next();
            if (folder.mScreen == delScreenNO) {
                delList.add(folder);
            }
        }

        for (Iterator<SuperFolder> iter = superFolderList.iterator(); iter.hasNext();) {
            SuperFolder folder = iter.next();
            if (folder.mScreen == delScreenNO) {
                delList.add(folder);
            }
        }

        for (Iterator<Widget> iter = widgetList.iterator(); iter.hasNext();) {
            Widget widget = iter.next();
            if (widget.mScreen == delScreenNO) {
                delList.add(widget);
            }
        }

        for (Iterator<GnBasicInfo> iter = delList.iterator(); iter.hasNext();) {
            GnBasicInfo info = iter.next();

            // Folder children are expected to share their folder's screen; this debug check
            // catches a child whose screen disagrees with its folder.
            if (info.mFolder != null) {
                Debug.asserts(info.mScreen == info.mFolder.mScreen, "info=" + info
                        + ",info.mUserFolder"
                        + info.mFolder);
            }

            Log.d("dev-rms", "info=" + info);

            if (info instanceof AppShortcut) {

                rmAppShortcutFromList((AppShortcut) info);
            } else if (info instanceof Shortcut) {

                rmShortcutFromList((Shortcut) info);
            } else if (info instanceof UserFolder) {

                rmUserFolderFromList((UserFolder) info);
            } else if (info instanceof Widget) {
                // A removed widget's id is released from the host before the widget leaves the
                // list.
                G.mLauncherAppWidgetHost.deleteAppWidgetId(((Widget) info).mWidgetID);

                rmWidgetFromList((Widget) info);
            } else if (info instanceof SuperFolder) {
                rmSuperFolderFromList((SuperFolder) info);
            }
        }
        delList.clear();
    }

    /**
     * Tries the nearest free cell of the required span first. If none is found and curScreenNum is
     * below 9, a screen is added and the search runs in sequence from curScreenNum. Returns null
     * when nothing fits, including when addScreen refused because 9 screens already exist.
     */
    public Cell assignCell(int curScreenNum, int screen, int px, int py, int spanX, int spanY) {
        Debug.t("cursreennum:" + curScreenNum + ";screen:" + screen + ";px:" + px + ";py:" + py
                + ";spanx:" + spanX + ";spanY" + spanY);
        Cell cell = MCellManager.assignNearestAvailableCellFromCurScreenNum(curScreenNum, screen,
                px, py, spanX, spanY);
        if (cell == null) {
            if (curScreenNum < 9) {
                addScreen(true);
                cell = MCellManager.searchAvailableCellSeq(curScreenNum, spanX, spanY);
            }
        }
        Debug.t("cell=" + cell);
        return cell;
    }

    public void showAddCurScreenFail() {
        GnToast.showMessage(R.string.add_cur_screen_fail);
    }

    public void showAllScreenFull() {
        GnToast.showMessage(R.string.screen_full);
    }

    public void showCurScreenFull() {
        GnToast.showMessage(R.string.cur_screen_full);
    }

    /**
     * True when the installed package carries FLAG_SYSTEM; an unknown package logs the exception
     * and returns false.
     */
    public static boolean isSystemApp(String packageName) {
        boolean flag = false;
        PackageManager packageManager = G.mLauncherApp.getPackageManager();
        try {
            android.content.pm.ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    packageName, 0);
            if ((appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                flag = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * If the activity cannot be started, the pending configuration is failed with null data so
     * InfoConfigureData stops waiting, and a toast is shown.
     */
    void startActivityForResultSafely(Intent intent, int requestCode) {
        try {

            G.mLauncherActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.d("s", "startActivityForResultSafely|failed,e=" + e);
            if (G.mLauncherApp != null) {
                G.mLauncherApp.mInfoConfigData.onConfigFail(null);
            }
            GnToast.showMessage(R.string.activity_not_found);
        }
    }

    /**
     * Opens the system chooser for ACTION_SET_WALLPAPER with a localised title.
     */
    public void startWallpaper() {
        final Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
        Intent chooser = Intent.createChooser(pickWallpaper, G.mLauncherActivity.getResources()
                .getText(R.string.chooser_wallpaper));
        G.mLauncherActivity.startActivity(chooser);
    }

    /**
     * True only when the package name appears in mGNAppList; callers use a true result to skip the
     * thumbnail and base image step. A null list gives false.
     */
    public static boolean isIconNoTray(String packegeName) {
        boolean flag;
        flag = false;
        String[] appList = getGnAppList();
        if (appList != null) {
            for (int i = 0; i < appList.length; i++) {
                if (packegeName.equals(appList[i])) {
                    return true;
                }
            }
        }

        return flag;
    }

    /**
     * Each element names a screen, and for every adjacent pair the rows on screen l[i+1] are moved
     * to screen l[i]. For l = {3, 1, 2} the batch moves screen 1 to 3 and then screen 2 to 1, so
     * each step fills a screen the previous step emptied. l[0] is only ever a target and the last
     * element only a source. Returns true when the batch was applied.
     */
    public boolean writeScreenChange(int[] l) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < l.length - 1; ++i) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(LauncherSettings.Favorites.CONTENT_URI);

            builder.withSelection("screen=?", new String[] {
                String.valueOf(l[i + 1])
            });
            // Every target screen must lie inside the current screen count.
            Debug.asserts(l[i] < G.getScreenCount());
            builder.withValue("screen", l[i]);
            ContentProviderOperation op = builder.build();
            opList.add(op);
        }

        ContentResolver contentResolver = G.S.getContentResolver();
        try {
            if (contentResolver.applyBatch("com.obtatec.launcher.settings", opList) != null) {
                return true;
            }
        } catch (Exception e) {
            Debug.tw("writeScreenChange fail", e);
        }
        return false;
    }

    /**
     * Uses the activity info when present, otherwise the service info of the resolve result.
     */
    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        return info.activityInfo != null ? new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name)
                : new ComponentName(info.serviceInfo.packageName,
                        info.serviceInfo.name);
    }

    public static List<AppWidgetProviderInfo> getInstalledWidgetProviders() {
        return getInstalledWigetProviders(G.mLauncherApp);
    }

    /**
     * Calls the vendor method enableReadGnWidget(true) by reflection, reads the installed
     * providers, then calls it with false. When the method is missing the platform list is
     * returned as is. If the first invoke fails for another reason the method is still non-null,
     * so the reset is still attempted.
     */
    public static List<AppWidgetProviderInfo> getInstalledWigetProviders(Context ctx) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        Method method = null;
        try {
            method = AppWidgetManager.class.getMethod("enableReadGnWidget", boolean.class);
            method.invoke(appWidgetManager, true);
        } catch (NoSuchMethodException e) {

            Log.d("DataModel", "no enableReadGnWidget method");
        } catch (Exception ex) {
            Log.d("DataModel", "getInstalledWigetProviders", ex);
        }

        List<AppWidgetProviderInfo> providers = appWidgetManager.getInstalledProviders();
        if (method != null) {
            try {
                method.invoke(appWidgetManager, false);
            } catch (Exception ex) {
                Log.d("DataModel", "getInstalledWigetProviders", ex);
            }
        }
        return providers;
    }

    /**
     * Returns the activities answering ACTION_CREATE_SHORTCUT with a null entry inserted at index
     * 0, so every consumer has to handle a null first element.
     */
    public static List<ResolveInfo> getShortcutList() {
        PackageManager mPackageManager = G.mLauncherApp.getPackageManager();

        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        List<ResolveInfo> shortcuts = mPackageManager.queryIntentActivities(shortcutsIntent, 0);
        shortcuts.add(0, null);
        return shortcuts;
    }

    /**
     * Handles the events this object registered for in its constructor. Miss counts are copied
     * from G.mNotification into G and the views are refreshed. For app update info a null value is
     * ignored, mIsUpdate true stores the info in G.sOTAUpdateInfo and false clears it, and both
     * cases refresh.
     */
    @Override
    public void onNotify(long changeFlags) {
        if ((changeFlags & (CONCERN_FLAGS)) != 0) {
            Notifications notifications = G.mNotification;

            if ((changeFlags & EF_Query_Miss_Message) != 0) {
                G.mMissMmsCount = (Integer) notifications.getNotification(EF_Query_Miss_Message);
                setMissedCount();
            }

            if ((changeFlags & EF_Query_Miss_Call) != 0) {
                G.mMissedCallCount = (Integer) notifications.getNotification(EF_Query_Miss_Call);
                setMissedCount();
            }

            if ((changeFlags & EF_App_Update_Info) != 0) {
                G.OTAUpdateInfo updateInfo = (G.OTAUpdateInfo) notifications
                        .getNotification(EF_App_Update_Info);
                if(updateInfo != null) {
                    if(updateInfo.mIsUpdate) {
                        G.sOTAUpdateInfo = updateInfo;
                    } else {
                        G.sOTAUpdateInfo = null;
                    }
                    setUpdateInfo();
                }
            }
        }
    }

    /**
     * Refreshes every main-menu app view, then the desktop items and folders through
     * setMissedCount.
     */
    private void setUpdateInfo() {
        ArrayList<ApplicationInfo> applicationList = mAllApplicationList;
        if(applicationList.size() > 0) {
            for(final ApplicationInfo application : applicationList) {
                application.scheduleRefreshSView();
            }
        }
        setMissedCount();
    }

    /**
     * Schedules a view refresh for every desktop and hotseat app shortcut, user folder and super
     * folder. Once the launcher is fully inited and the mini desktop is visible, every screen is
     * also marked changed through notifyScreenContentChange.
     */
    private void setMissedCount() {
        ArrayList<AppShortcut> appShortcutList = mAppShortcutList;
        ArrayList<UserFolder> userFolderList = mDesktopAndHotSeatUserFolderList;
        ArrayList<SuperFolder> superFolderList = mDesktopAndHotSeatSuperFolderList;

        if (appShortcutList.size() > 0) {
            for (final AppShortcut app : appShortcutList) {
                app.scheduleRefreshSView();
            }
        }

        if (userFolderList.size() > 0) {
            for (final UserFolder folder : userFolderList) {
                folder.scheduleRefreshSView();
            }
        }

        if (superFolderList.size() > 0) {
            for (final SuperFolder folder : superFolderList) {
                folder.scheduleRefreshSView();
            }
        }

        if (G.mInited) {

            Mini2DesktopLayer mini = LayerManager.getMini2DesktopLayer();
            if (mini != null && mini.isVisible()) {
                int screenCount = G.getScreenCount();
                DesktopLayer desktop = LayerManager.getDesktopLayer();
                for (int i = 0; i < screenCount; i++) {
                    desktop.notifyScreenContentChange(i);
                }
            }
        }
    }

    /**
     * The rm helpers edit memory only and assert the item was present; database rows are handled
     * by their callers.
     */
    private void rmAppShortcutFromList(AppShortcut appShortcut) {
        Log.d("dev-rms", "rmAppShortcutFromList");
        ArrayList<AppShortcut> appShortcutList = mAppShortcutList;
        Debug.asserts(appShortcutList.contains(appShortcut), "appShortcut=" + appShortcut);
        appShortcutList.remove(appShortcut);
    }

    /**
     * Returns a decorated icon, or null when none applies, in which case callers keep the icon
     * they had. The market package always gets the market tray image when that feature is on. With
     * theming on, ThemeManager restyles icons of packages it does not count as system apps, with a
     * null package treated as not system. Otherwise the base image is added unless the package is
     * both a system app and listed in mGNAppList.
     */
    public static CDrawable trayDispose(String packageName, CDrawable icon) {
        CDrawable trayIcon = null;
        Context context = G.mLauncherApp;

        if (LauncherSettings.ENABLE_TAOBAO_MARKET && "com.taobao.taobao".equals(packageName)) {
            Drawable tray = G.getDrawable(R.drawable.gn_taobao_tray_icon);
            trayIcon = Utilities.addBaseMap(Utilities.createIconThumbnail(icon, context), tray);
        }  else if (LauncherSettings.mIsThemeOpen) {
            ThemeManager themeManager = (ThemeManager) context.getSystemService("theme");
            if (packageName == null || !themeManager.isSystemApp(packageName)) {
                trayIcon = CDrawable.createCDrawable(themeManager.getAppIcon(
                        new BitmapDrawable(G.sRes, icon.getBitmap())));
            }
        } else if ((packageName == null || !isSystemApp(packageName) || !isIconNoTray(packageName))) {
            trayIcon = Utilities.addBaseMap(Utilities.createIconThumbnail(icon, context));
        }
        return trayIcon;
    }

    /**
     * Saves the shortcut, with the immediate flag always true, and returns false if saving fails.
     * On success the tray is applied and mResolveInfo is cleared, so needConfigure no longer
     * treats this shortcut as waiting for configuration; the view, and the folder icon if it sits
     * in a folder, are scheduled to refresh.
     */
    private boolean createShortcut(Shortcut shortcut, boolean isNotify, boolean isImm) {
        boolean isSuccess = shortcut.save(isNotify, true);
        if (!isSuccess) {
            return false;
        } else {
            shortcut.applyTray();
            shortcut.mResolveInfo = null;
            shortcut.scheduleRefreshSView();
            if (shortcut.mFolder != null) {
                shortcut.mFolder.scheduleIconRefresh();
            }
            return true;
        }
    }

    private void rmShortcutFromList(Shortcut shortcut) {
        Log.d("dev-rms", "rmShortcutFromList");
        ArrayList<Shortcut> shortcutList = mShortcutList;
        Debug.asserts(shortcutList.contains(shortcut), "shortcut=" + shortcut);
        shortcutList.remove(shortcut);
    }

    private void rmWidgetFromList(Widget widget) {
        Log.d("dev-rms", "rmWidgetFromList");
        ArrayList<Widget> widgetList = mWidgetList;
        Debug.asserts(widgetList.contains(widget), "widget=" + widget);
        widgetList.remove(widget);
    }

    private void rmUserFolderFromList(UserFolder userFolder) {
        ArrayList<UserFolder> userFolderList = mDesktopAndHotSeatUserFolderList;
        Debug.asserts(userFolderList.contains(userFolder), "userFolder=" + userFolder);
        userFolderList.remove(userFolder);
    }

    private void rmSuperFolderFromList(SuperFolder superFolder) {
        ArrayList<SuperFolder> userFolderList = mDesktopAndHotSeatSuperFolderList;
        Debug.asserts(userFolderList.contains(superFolder), "superFolder=" + superFolder);
        userFolderList.remove(superFolder);
    }

    /**
     * Puts a shortcut into a folder. A shortcut that still carries mResolveInfo must first run its
     * creation activity; its grid position is worked out in the callback from the folder size at
     * that moment, e.g. size 5 with 4 columns gives cellX 1, cellY 1. Otherwise it is added and
     * saved at once.
     */
    private void addShortcutChildInUserFolder(final Folder folder, final Shortcut info) {
        info.mScreen = folder.mScreen;

        final int columns = LauncherSettings.COLUMN_NUM;

        info.mContainer = folder.mId;
        info.mFolder = folder;

        if (info.mResolveInfo != null) {

            configInfoIfNeeded(info, new Runnable() {
                @Override
                public void run() {

                    int size = folder.getSize();
                    info.mCellX = size % columns;
                    info.mCellY = size / columns;
                    folder.add(info);
                    writeDesktopToDB(info, false);
                }
            });
        } else {
            folder.add(info);
            Debug.asserts(info.mContainer == folder.mId, "userFolder=" + folder + ",info=" + info);
            info.save(false, false);
        }
    }

    /**
     * Adds an app shortcut or shortcut to an existing folder. Returns true only when the folder
     * has space and the add was attempted; a full folder shows a toast and returns false.
     */
    public boolean mergeTwoItem(Object itemOne, Object itemTwo) {
        boolean flag = false;
        if (itemOne != null && itemTwo != null
                && (itemOne instanceof AppShortcut || itemOne instanceof Shortcut)
                && itemTwo instanceof Folder) {
            Folder folder = (Folder) itemTwo;
            if (folder.isHaveSpace()) {
                Debug.t("folder.size=" + folder.getSize());
                flag = true;
                if (itemOne instanceof AppShortcut) {
                    addAppShortcutChildInUserFolder(folder, (AppShortcut) itemOne);
                } else if (itemOne instanceof Shortcut) {
                    addShortcutChildInUserFolder(folder, (Shortcut) itemOne);
                }
            } else {
                GnToast.showMessage(R.string.folder_full);
            }
        }
        return flag;
    }

    /**
     * Creates a 1x1 user folder at the given cell and moves both items into it. The folder is
     * saved before the children are added, since the add helpers compare each child's container
     * with folder.mId.
     */
    public boolean mergeTwoItem(Object itemOne, Object itemTwo, int cellX, int cellY, int screen,
            boolean bNotify) {
        ContentResolver cr = G.S.getContentResolver();
        boolean flag = false;

        if (itemOne != null && itemTwo != null
                && (itemOne instanceof AppShortcut || itemOne instanceof Shortcut)
                && (itemTwo instanceof AppShortcut || itemTwo instanceof Shortcut)) {
            flag = true;

            UserFolder userFolder = new UserFolder(cr, LauncherSettings.Favorites.CONTENT_URI);

            userFolder.mSpanX = 1;
            userFolder.mSpanY = 1;
            userFolder.mTitle = G.sRes.getText(R.string.folder_name);
            userFolder.mCellX = cellX;
            userFolder.mCellY = cellY;
            userFolder.mScreen = screen;
            userFolder.save(bNotify, false);

            mergeTwoItem(itemOne, userFolder);

            mergeTwoItem(itemTwo, userFolder);
        }
        Debug.asserts(flag);
        return flag;
    }

    /**
     * folder.add is expected to set the child's container; the assertion checks that before the
     * child is saved without notification.
     */
    private void addAppShortcutChildInUserFolder(Folder folder, AppShortcut info) {
        folder.add(info);
        Debug.asserts(info.mContainer == folder.mId, "userFolder=" + folder + ",info=" + info);
        info.save(false, false);
    }

    /**
     * Widgets replaced during the last loadWorkspace; an empty list when none were replaced.
     */
    public ArrayList<ReplaceInfo> getReplaceCellList() {
        return mReplaceInfoList;
    }

    /**
     * Re-queries the installed providers on every call and returns the first exact package and
     * class match, or null.
     */
    public static AppWidgetProviderInfo getAppWidgetProviderInfo(String packageName, String className) {
        List<AppWidgetProviderInfo> providerList = getInstalledWidgetProviders();
        for(Iterator<AppWidgetProviderInfo> iter = providerList.iterator(); iter.hasNext();) {
            AppWidgetProviderInfo info = iter.next();
            String pkg = info.provider.getPackageName();
            String cls = info.provider.getClassName();
            if(pkg.equals(packageName) && cls.equals(className)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Rebuilds the desktop and hotseat from the favorites table. Each row is checked for screen
     * range and cell conflicts and resolved against installed packages; rows that fail are queued
     * in invalidNumberList and deleted at the end. Parent folders are then matched, the lists are
     * published, pending downloads are read, folders are filled, and loadMainMenu is posted to run
     * later on the event handler.
     */
    private void loadWorkspace(int screenNum) {
        ArrayList<AppShortcut> appShortcutList = AppShortcut.getAppShortcutList();
        ArrayList<Shortcut> shortcutList = Shortcut.getShortcutList();
        ArrayList<Widget> widgetList = Widget.getWidgetList();
        ArrayList<UserFolder> desktopUserFolderList = new ArrayList<UserFolder>();
        ArrayList<SuperFolder> desktopSuperFolderList = new ArrayList<SuperFolder>();

        // These are the lists the accessors return, which the fields above were also taken from,
        // so clearing them resets what the rest of this class sees.
        appShortcutList.clear();
        shortcutList.clear();
        widgetList.clear();

        ArrayList<ReplaceInfo> replaceInfoList = new ArrayList<ReplaceInfo>();
        mReplaceInfoList = replaceInfoList;

        // Rows that failed a check; they are kept out of memory and deleted in one batch by
        // rmInvalidNumber near the end.
        ArrayList<Object> invalidNumberList = new ArrayList<Object>();
        // Cells already claimed across all screens, for conflict checks. Rows are taken in query
        // order, so of two overlapping items the one read first keeps its place.
        ArrayList<Cell> cellList = new ArrayList<Cell>();
        ArrayList<AppShortcut> hotSeatAppList = new ArrayList<AppShortcut>();
        ArrayList<Shortcut> hotSeatShortList = new ArrayList<Shortcut>();
        ArrayList<UserFolder> hotSeatUserFolderList = new ArrayList<UserFolder>();
        ArrayList<SuperFolder> hotSeatSuperFolderList = new ArrayList<SuperFolder>();
        ArrayList<GnBasicInfo> hotSeatList = new ArrayList<GnBasicInfo>();

        Context context = G.mLauncherApp;
        PackageManager pm = context.getPackageManager();
        ContentResolver cr = context.getContentResolver();
        ArrayList<ActiveRecord> activeRecordList = ActiveRecord.getAll(cr,
                LauncherSettings.Favorites.CONTENT_URI);

        // Item types: 0 app, 1 shortcut, 2 user folder, 3 super folder, 4 widget, 2000 main menu
        Iterator<ActiveRecord> iter = activeRecordList.iterator();
        while (iter.hasNext()) {
            ActiveRecord ar = iter.next();
            Debug.asserts(ar != null);
            int type = ar.getAsInteger("itemType");
            int screen = ar.getAsInteger("screen");
            // Screen 1111 marks items in the hotseat
            if (screen == LauncherSettings.HOTSEAT_SCREEN) {
                // Hotseat rows are not range- or conflict-checked; rows of any type not handled
                // here, widgets included, are neither loaded nor deleted.
                if (type == 0) {
                    loadHotSeatAppShortcut(ar, hotSeatAppList, context, pm);
                } else if (type == 1) {
                    loadHotSeatShortcut(ar, hotSeatShortList, pm);
                } else if (type == 2) {
                    UserFolder userFolder = UserFolder.from(ar);
                    hotSeatUserFolderList.add(userFolder);
                } else if (type == 2000) {
                    GnMainMenu info = GnMainMenu.from(ar);
                    hotSeatList.add(info);
                } else if (type == 3) {
                    SuperFolder superFolder = SuperFolder.from(ar);
                    // Only super folders with mShowAddBtn 0 or 1 get the child cap; other values
                    // keep whatever limit SuperFolder.from gave them.
                    if (superFolder.mShowAddBtn == 0
                            || superFolder.mShowAddBtn == 1) {
                        superFolder.setMaxChildCount(SUPER_FOLDER_MAX_CHILDS);
                    }
                    hotSeatSuperFolderList.add(superFolder);
                    Log.d("sfolder", "superFolder=" + superFolder);
                }
            } else {
                if (type == 0) {
                    loadDesktopAppShortcut(ar, appShortcutList, cellList, screen, screenNum,
                            invalidNumberList, context, pm);
                } else if (type == 1) {
                    loadDesktopShortcut(ar, shortcutList, cellList, screen, screenNum,
                            invalidNumberList, pm);
                } else if (type == 4) {
                    loadDesktopWidget(ar, widgetList, cellList, screen, screenNum,
                            invalidNumberList, replaceInfoList);
                } else if (type == 2) {
                    UserFolder folder = UserFolder.from(ar);
                    loadDesktopFolder(folder, desktopUserFolderList,
                            cellList, screen, screenNum, invalidNumberList);
                } else if (type == 3) {
                    SuperFolder folder = SuperFolder.from(ar);
                    if (folder.mShowAddBtn == 0
                            || folder.mShowAddBtn == 1) {
                        folder.setMaxChildCount(SUPER_FOLDER_MAX_CHILDS);
                    }
                    loadDesktopFolder(folder,
                            desktopSuperFolderList, cellList, screen, screenNum,
                            invalidNumberList);
                    Log.d("sfolder", "superFolder=" + folder);
                }
            }
        }

        // Occupancy checking is finished once every row has been read, so the list is emptied.
        cellList.clear();
        HashMap<Folder, ArrayList<GnBasicInfo>> childrenHash = new HashMap<Folder, ArrayList<GnBasicInfo>>();
        ArrayList<AppShortcut> desktopAppShortcutList = new ArrayList<AppShortcut>();
        // At this point appShortcutList holds only desktop app shortcuts; hotseat ones are added
        // at the end, after the desktop lists have been published.
        appShortcutForMothers(appShortcutList, desktopAppShortcutList, desktopUserFolderList,
                desktopSuperFolderList, invalidNumberList, childrenHash, screenNum);

        ArrayList<Shortcut> desktopShortcutList = new ArrayList<Shortcut>();
        shortcutForMothers(shortcutList, desktopShortcutList, desktopUserFolderList,
                desktopSuperFolderList, invalidNumberList, childrenHash, screenNum);

        if (desktopUserFolderList.size() > 0) {
            G.mNotification.setAndNotify(EF_UserFolder_List, desktopUserFolderList);
        }

        if (desktopSuperFolderList.size() > 0) {
            G.mNotification.setAndNotify(EF_SuperFolder_List, desktopSuperFolderList);
        }

        if (desktopAppShortcutList.size() > 0) {
            G.mNotification.setAndNotify(EF_AppShortcut_List, desktopAppShortcutList);
        }

        if (desktopShortcutList.size() > 0) {
            G.mNotification.setAndNotify(EF_Shortcut_List, desktopShortcutList);
        }

        // Listeners get a copy, so later removals from the live widget list do not change what
        // they were given.
        if (widgetList.size() > 0) {
            ArrayList<Widget> newWidgetList = (ArrayList<Widget>) widgetList.clone();
            G.mNotification.setAndNotify(EF_Widget_List, newWidgetList);
        }

        // Hotseat items pass 1111 as the screen bound, so the check (screen > 9 && screen ==
        // screenNum) accepts their screen 1111. For a desktop bound such as 5 that clause never
        // holds, and screen < 5 alone decides.
        ArrayList<Shortcut> hotSeatShortcutList = new ArrayList<Shortcut>();
        shortcutForMothers(hotSeatShortList, hotSeatShortcutList, hotSeatUserFolderList,
                hotSeatSuperFolderList, invalidNumberList, childrenHash, LauncherSettings.HOTSEAT_SCREEN);

        ArrayList<AppShortcut> hotSeatAppShortcutList = new ArrayList<AppShortcut>();
        appShortcutForMothers(hotSeatAppList, hotSeatAppShortcutList, hotSeatUserFolderList,
                hotSeatSuperFolderList, invalidNumberList, childrenHash, LauncherSettings.HOTSEAT_SCREEN);

        // Hotseat items join the shared lists only now, so the desktop lists published above
        // contained desktop items only.
        appShortcutList.addAll(hotSeatAppList);
        hotSeatList.addAll(hotSeatAppShortcutList);
        hotSeatList.addAll(hotSeatShortcutList);
        hotSeatList.addAll(hotSeatUserFolderList);
        hotSeatList.addAll(hotSeatSuperFolderList);
        shortcutList.addAll(hotSeatShortList);

        // Both folder lists are cleared here before the desktop and hotseat folders are
        // appended.
        if(!mDesktopAndHotSeatSuperFolderList.isEmpty()) {
            mDesktopAndHotSeatSuperFolderList.clear();
        }
        mDesktopAndHotSeatUserFolderList.clear();
        mDesktopAndHotSeatUserFolderList.addAll(desktopUserFolderList);
        mDesktopAndHotSeatSuperFolderList.addAll(desktopSuperFolderList);
        mDesktopAndHotSeatUserFolderList.addAll(hotSeatUserFolderList);
        mDesktopAndHotSeatSuperFolderList.addAll(hotSeatSuperFolderList);

        Log.d("xml", "mUpdateDeprecatedAppshortcut = " + G.mUpdateDeprecatedAppshortcut);
        if (G.mUpdateDeprecatedAppshortcut) {
            LauncherProvider.doOTAUpdateIfPossible();
        }

        HashMap<String, DownloadAppsInfo> downloadAppsHashMap = new HashMap<String, DownloadAppsInfo>();
        activeRecordList = null;
        // A failure reading the DownloadApps table is ignored and simply leaves no pending
        // downloads.
        try {
            activeRecordList = ActiveRecord.getAll(cr,
                    LauncherSettings.DownloadApps.CONTENT_URI);
        } catch(Exception e) {

        }

        if (activeRecordList != null && activeRecordList.size() != 0) {

            iter = activeRecordList.iterator();
            while (iter.hasNext()) {
                ActiveRecord ar = iter.next();
                Debug.asserts(ar != null);
                byte[] iconByte = ar.getAsByteArray("icon");
                CDrawable drawable = ImageUtil.getDrawableFromByteArray(iconByte);
                String title = ar.getAsString("title");
                String pkgName = ar.getAsString("packageName");
                DownloadAppsInfo downloadAppsInfo = new DownloadAppsInfo();
                downloadAppsInfo.setIcon(drawable);
                downloadAppsInfo.setTitle(title);
                downloadAppsInfo.setFolderTitle(ar.getAsString("folderTitle"));

                // Entries are keyed by package name, so a later row for the same package replaces
                // an earlier one.
                mDownloadAppsHashMap.put(pkgName, downloadAppsInfo);
            }
        }

        // Folders are filled only now, after both the desktop and the hotseat passes have added
        // children to childrenHash.
        adjustChildrenInFolder(childrenHash);

        if (hotSeatList.size() > 0) {
            G.mNotification.setAndNotify(EF_Bottom_Tooler_App, hotSeatList);
        }

        G.mNotification.setAndNotify(EF_desktop_already, Boolean.valueOf(true));

        new AsynQueryMissCalls().execute();
        new AsynQueryMissMessages().execute();

        // Rows rejected above are removed from the database once loading has finished.
        if (invalidNumberList.size() > 0) {
            rmInvalidNumber(invalidNumberList);
        }
        invalidNumberList.clear();

        // The main menu is loaded in a later handler turn, not inside init; mInit turns true when
        // that run finishes.
        G.mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                loadMainMenu();
            }
        });
    }

    /**
     * Resets both replace lists and compares the stored ROM version with the current one. Stored 3
     * and current 5: the replace config is parsed, both deprecated-update flags are set and 5 is
     * stored. Stored 0, the first run: nothing is parsed and the current number is stored. Equal
     * versions or an older current version change nothing.
     */
    private void loadOTAUpdateDataIfPossible() {
        sReplaceWidgetMapList = new ArrayList<HashMap<ComponentName,ComponentName>>();
        sReplaceAppshortcutMapList = new ArrayList<HashMap<ComponentName,ComponentName>>();

        SharedPreferences otaPref = G.mLauncherApp.getSharedPreferences(
                OTA_UPDATE_PREFERENCE, 0);
        String verNumStr = otaPref.getString(ROM_VERSION_NUMBER, "0");
        int verNum = Integer.parseInt(verNumStr);
        int currVerNum = Integer.parseInt(G.getRomVersionNum());
        Log.d("xml", "old verNum = " + verNum + " curr VerNum = " + currVerNum);

        if (currVerNum > verNum && verNum != 0) {
            G.mUpdateDeprecatedWidget = true;
            G.mUpdateDeprecatedAppshortcut = true;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                Utilities.autoInput(xpp, "ota_replace_config", G.mLauncherApp.getResources());
                Log.d("xml", " before parse xml");
                int type = xpp.getEventType();
                HashMap<String, String> map = new HashMap<String, String>();
                // next is called before the first check, so the document's opening event is
                // skipped. The attribute map is not cleared between elements here; saveReplaceItem
                // clears it when it handles a replace block.
                do {
                    type = xpp.next();

                    if (type == XmlPullParser.START_TAG) {
                        int count = xpp.getAttributeCount();
                        for (int x = 0; x < count; x++) {
                            map.put(xpp.getAttributeName(x), xpp.getAttributeValue(x));
                        }
                        if ("replace".equals(xpp.getName())) {
                            saveReplaceItem(xpp, map, verNum);
                        }
                    }
                } while (type != XmlPullParser.END_DOCUMENT);
            } catch (Exception ex) {
                Log.d("upgrade", "", ex);
            }
        }
        if (verNum == 0 || currVerNum > verNum) {
            SharedPreferences.Editor editor = otaPref.edit();
            editor.putString(ROM_VERSION_NUMBER,
                    G.getRomVersionNum());
            editor.commit();
        }
    }

    /**
     * Applies one replace block when its tag attribute is at least the previously stored version:
     * with old version 3, tag 2 is skipped while tags 3 and 4 apply. Each child element gives a
     * one-entry old-to-new map, added to the widget or app shortcut list by element name. The loop
     * stops at the first END_TAG it sees, which is the block's own end, because each child's end
     * tag is consumed right after the child is read.
     */
    private void saveReplaceItem(XmlPullParser xpp, HashMap<String, String> map, int verNum) {
        int tag = Integer.parseInt(map.get("tag"));
        Integer.parseInt(G.getRomVersionNum());

        if (tag >= verNum) {
            Log.d("xml", "get it , tag = " + tag);
            try {
                int eventType = xpp.next();
                while (eventType != XmlPullParser.END_TAG) {
                    if (eventType == XmlPullParser.START_TAG) {
                        map.clear();
                        String tagName = xpp.getName();
                        HashMap<ComponentName, ComponentName> attrMap = new HashMap<ComponentName, ComponentName>();
                        int count = xpp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                        }
                        ComponentName k = new ComponentName(
                                map.get("oldPackageName"), map.get("oldClassName"));
                        ComponentName v = new ComponentName(
                                map.get("newPackageName"), map.get("newClassName"));

                        attrMap.put(k, v);
                        if (attrMap.size() != 0) {
                            if ("replace-widget".equals(tagName)) {
                                sReplaceWidgetMapList.add(attrMap);
                            } else if ("replace-appshortcut".equals(tagName)) {
                                sReplaceAppshortcutMapList.add(attrMap);
                            }
                        }

                        consumeEndTag(xpp);
                    }
                    eventType = xpp.next();
                }
            } catch (Exception ex) {
                Log.d("xml", "", ex);
            }
        }
        map.clear();
    }

    /**
     * Consumes the end tag that follows a child element, so the caller's loop never mistakes it
     * for the end of the enclosing block.
     */
    private void consumeEndTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        Debug.asserts(eventType == XmlPullParser.END_TAG);
    }

    /**
     * Sorts loaded app shortcuts three ways: into childrenHash under their folder, onto list when
     * top-level (container -1) and on a screen below screenNum (or exactly the hotseat bound), or
     * into the invalid lists otherwise. Invalid ones are always queued for deletion; release
     * builds also remove them from the source list, while debug builds assert there were none.
     */
    private void appShortcutForMothers(ArrayList<AppShortcut> appShortcutList,
            ArrayList<AppShortcut> list,
            ArrayList<UserFolder> userFolderList,
            ArrayList<SuperFolder> superFolderList,
            ArrayList<Object> invalidNumberList,
            HashMap<Folder, ArrayList<GnBasicInfo>> childrenHash, int screenNum) {
        ArrayList<AppShortcut> invalidAppShortcutList = new ArrayList<AppShortcut>();
        {
            for (Iterator<AppShortcut> iter = appShortcutList.iterator(); iter.hasNext();) {
                AppShortcut appShortcut = iter.next();

                int screen = appShortcut.mScreen;
                Folder folder = findFolder(appShortcut, userFolderList, superFolderList);

                if (folder != null) {
                    ArrayList<GnBasicInfo> children = childrenHash.get(folder);
                    if (children == null) {
                        children = new ArrayList<GnBasicInfo>();
                        childrenHash.put(folder, children);
                    }
                    children.add(appShortcut);
                } else if (appShortcut.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT
                        && ((screen < screenNum) || (screen > 9 && screen == screenNum))) {
                    list.add(appShortcut);
                } else {
                    invalidAppShortcutList.add(appShortcut);
                    invalidNumberList.add(appShortcut);
                }
            }

            if (!LauncherSettings.isDebugVersion) {
                Iterator<AppShortcut> iter = invalidAppShortcutList.iterator();
                while (iter.hasNext()) {
                    AppShortcut appShortcut = iter.next();
                    appShortcutList.remove(appShortcut);
                }

                invalidAppShortcutList.clear();
            } else {

                Debug.asserts(invalidAppShortcutList.size() == 0);
            }
        }
    }

    /**
     * Same classification as appShortcutForMothers, applied to non-app shortcuts.
     */
    private void shortcutForMothers(ArrayList<Shortcut> shortcutList, ArrayList<Shortcut> list,
            ArrayList<UserFolder> userFolderList,
            ArrayList<SuperFolder> superFolderList,
            ArrayList<Object> invalidNumberList,
            HashMap<Folder, ArrayList<GnBasicInfo>> childrenHash, int screenNum) {
        ArrayList<Shortcut> invalidShortcutList = new ArrayList<Shortcut>();
        {
            for (Iterator<Shortcut> iter = shortcutList.iterator(); iter.hasNext();) {
                Shortcut shortcut = iter.next();

                int screen = shortcut.mScreen;
                Folder folder = findFolder(shortcut, userFolderList, superFolderList);
                if (folder != null) {
                    ArrayList<GnBasicInfo> children = childrenHash.get(folder);
                    if (children == null) {
                        children = new ArrayList<GnBasicInfo>();
                        childrenHash.put(folder, children);
                    }
                    children.add(shortcut);
                } else if (shortcut.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT
                        && ((screen < screenNum) || (screen > 9 && screen == screenNum))) {
                    list.add(shortcut);
                } else {
                    invalidShortcutList.add(shortcut);
                    invalidNumberList.add(shortcut);
                }
            }

            if (!LauncherSettings.isDebugVersion) {
                Iterator<Shortcut> iter = invalidShortcutList.iterator();
                while (iter.hasNext()) {
                    Shortcut shortcut = iter.next();
                    shortcutList.remove(shortcut);
                }

                invalidShortcutList.clear();
            } else {

                Debug.asserts(invalidShortcutList.size() == 0);
            }
        }
    }

    /**
     * An app shortcut whose activity still resolves takes its current title and icon. An
     * unresolved one is kept with the default icon when Utilities.isHalfLife holds for its
     * package; otherwise its row is deleted and it is not added. A malformed intent URI deletes
     * the row.
     */
    private void loadHotSeatAppShortcut(ActiveRecord ar, ArrayList<AppShortcut> hotSeatAppList,
            Context context, PackageManager pm) {
        AppShortcut appShortcut = null;
        try {
            appShortcut = AppShortcut.from(ar);

            Intent intent = appShortcut.mIntent;
            String pkn = intent.getComponent().getPackageName();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo != null) {

                G.upTitleAndIcon(appShortcut, resolveInfo);
                hotSeatAppList.add(appShortcut);
            } else {

                if (!Utilities.isHalfLife(pkn, pm)) {
                    Log.d("DataModel", "deleted pkn=" + pkn);
                    ar.delete();
                } else {
                    hotSeatAppList.add(appShortcut);
                    appShortcut.mIcon = Utilities.getSysDefaultIcon(G.sRes);
                }
            }

            // The thumbnail and base image step runs whether or not the item was kept above.
            if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkn)) {
                appShortcut.mIcon = Utilities.addBaseMap(Utilities.createIconThumbnail(
                        appShortcut.mIcon,
                        context));
            }
        } catch (URISyntaxException e) {
            Log.d("launcher-warn", "", e);
            ar.delete();
        }
    }

    /**
     * Shortcuts whose package Utilities.isGhost reports are deleted. An icon package that cannot
     * be found leaves the default icon; any other exception deletes the row as well.
     */
    private void loadHotSeatShortcut(ActiveRecord ar, ArrayList<Shortcut> hotSeatShortList,
            PackageManager pm) {
        Shortcut shortcut;
        try {
            shortcut = Shortcut.from(ar);

            String packageName = null;
            ComponentName cm = shortcut.mIntent.getComponent();

            if (cm != null) {
                packageName = cm.getPackageName();

                if (Utilities.isGhost(packageName, pm)) {
                    ar.delete();
                    return;
                }
            }

            // Icon type 0: icon given as a resource of another package
            if (shortcut.mIconType == 0) {
                try {
                    Resources resources = pm.getResourcesForApplication(shortcut.mIconPackage);
                    int id = resources.getIdentifier(shortcut.mIconResource, null, null);
                    shortcut.mIcon = CDrawable.createCDrawable(resources.getDrawable(id));
                } catch (PackageManager.NameNotFoundException e) {
                    shortcut.mIcon = Utilities.getSysDefaultIcon(G.sRes);
                }
            } else {

                shortcut.mIcon = new CDrawable(shortcut.mOriginalIcon);
            }
            CDrawable icon = trayDispose(packageName, shortcut.mIcon);

            if (icon != null) {
                shortcut.mIcon = icon;
            }
            hotSeatShortList.add(shortcut);
        } catch (Exception e) {
            ar.delete();
        }
    }

    /**
     * Linear scan; true as soon as any claimed cell intersects the candidate.
     */
    private boolean isConflict(ArrayList<Cell> cellList, Cell cell) {
        for (Cell tempCell : cellList) {

            if (cell.intersects(tempCell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Desktop rows must sit on a screen from 0 to screenNum - 1 and, with the market feature on,
     * off the market screen; others go to the invalid list. Only top-level items claim grid cells,
     * since folder children live inside their folder. The cell is claimed before resolving, so it
     * stays claimed even if the row is then deleted as uninstalled.
     */
    private void loadDesktopAppShortcut(ActiveRecord ar,
            ArrayList<AppShortcut> appShortcutList,
            ArrayList<Cell> cellList, int screen, int screenNum,
            ArrayList<Object> invalidNumberList, Context context, PackageManager pm) {
        AppShortcut appShortcut;
        try {
            appShortcut = AppShortcut.from(ar);

            if (screen >= 0
                    && screen < screenNum
                    && (!LauncherSettings.ENABLE_TAOBAO_MARKET || screen != G.mTaoBaoMarketScreen)) {
                if (appShortcut.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT) {
                    Cell cell = appShortcut.getCell();
                    if (isConflict(cellList, cell)) {
                        invalidNumberList.add(appShortcut);
                        return;
                    } else {
                        cellList.add(cell);
                    }
                }
                Intent intent = appShortcut.mIntent;
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                ComponentName cn = intent.getComponent();
                String pkn = cn.getPackageName();

                if (resolveInfo != null) {
                    G.upTitleAndIcon(appShortcut, resolveInfo);
                    if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkn)) {
                        appShortcut.mIcon = Utilities.addBaseMap(Utilities.createIconThumbnail(
                                appShortcut.mIcon, context));
                    }
                    appShortcutList.add(appShortcut);
                } else {

                    if (!Utilities.isHalfLife(pkn, pm)) {
                        Log.d("launcher-warn", "deleted pkn=" + pkn);
                        ar.delete();
                    } else {

                        appShortcut.mIcon = Utilities.getSysDefaultIcon(G.sRes);
                        appShortcutList.add(appShortcut);
                    }
                }
            } else {
                invalidNumberList.add(appShortcut);
            }
        } catch (URISyntaxException e) {

            Log.d("launcher-warn", "", e);
            ar.delete();
        }
    }

    /**
     * Same screen and cell rules as app shortcuts, plus: with the market feature on, the market
     * screen accepts only shop shortcuts. An icon package that cannot be found leaves the default
     * icon; any other exception while loading deletes the row.
     */
    private void loadDesktopShortcut(ActiveRecord ar,
            ArrayList<Shortcut> shortcutList,
            ArrayList<Cell> cellList, int screen, int screenNum,
            ArrayList<Object> invalidNumberList, PackageManager pm) {
        Shortcut shortcut;
        try {
            shortcut = Shortcut.from(ar);
            if (screen >= 0 && screen < screenNum) {
                Intent intent = shortcut.mIntent;

                if(LauncherSettings.ENABLE_TAOBAO_MARKET) {
                    boolean bTaoBaoShortcut = TaoBaoMarketSView.isTaoBaoShop(intent);
                    if(!bTaoBaoShortcut && screen == G.mTaoBaoMarketScreen) {
                        invalidNumberList.add(shortcut);
                        return;
                    }
                }

                if (shortcut.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT) {
                    Cell cell = shortcut.getCell();
                    if (isConflict(cellList, cell)) {
                        invalidNumberList.add(shortcut);
                        return;
                    } else {
                        cellList.add(cell);
                    }
                }

                String packageName = null;
                ComponentName cm = intent.getComponent();

                if (cm != null) {
                    packageName = cm.getPackageName();

                    if (Utilities.isGhost(packageName, pm)) {
                        ar.delete();
                        return;
                    }
                }

                if (shortcut.mIconType == 0) {
                    try {
                        Resources resources = pm.getResourcesForApplication(shortcut.mIconPackage);
                        int id = resources.getIdentifier(shortcut.mIconResource, null, null);
                        shortcut.mIcon = CDrawable.createCDrawable(resources.getDrawable(id));
                    } catch (PackageManager.NameNotFoundException e) {
                        shortcut.mIcon = Utilities.getSysDefaultIcon(G.sRes);
                    }
                } else {

                    shortcut.mIcon = new CDrawable(shortcut.mOriginalIcon);
                }
                CDrawable icon = trayDispose(packageName, shortcut.mIcon);
                if (icon != null) {
                    shortcut.mIcon = icon;
                }
                shortcutList.add(shortcut);
            } else {
                invalidNumberList.add(shortcut);
            }
        } catch (Exception e) {
            Debug.tw("desktop ITEM_TYPE_SHORTCUT", e);
            ar.delete();
        }
    }

    /**
     * Rejects a widget that is off range, on the market screen, overlapping a claimed cell, or
     * whose host id has no provider. During a ROM upgrade a widget whose provider has an installed
     * replacement is also dropped and recorded in replaceInfoList. Rejected widgets have their
     * host id released and their row queued for deletion; kept ones claim their cell only after
     * passing every check.
     */
    private void loadDesktopWidget(ActiveRecord ar,
            ArrayList<Widget> widgetList, ArrayList<Cell> cellList, int screen,
            int screenNum, ArrayList<Object> invalidNumberList,
            ArrayList<ReplaceInfo> replaceInfoList) {
        boolean addDesktop = true;

        Widget widget = Widget.from(ar);
        Cell cell = widget.getCell();
        if (screen < 0
                || screen >= screenNum
                || (LauncherSettings.ENABLE_TAOBAO_MARKET && screen == G.mTaoBaoMarketScreen)) {
            addDesktop = false;
        } else if (cellList.size() > 0) {

            boolean isConflict = isConflict(cellList, cell);
            if (isConflict) {
                addDesktop = false;
            }
        }
        if (addDesktop) {
            AppWidgetProviderInfo provider = mAppWidgetManager.getAppWidgetInfo(widget.mWidgetID);
            if (provider == null || provider.provider == null
                    || provider.provider.getPackageName() == null) {
                addDesktop = false;
            }
            if (addDesktop && G.mUpdateDeprecatedWidget) {
                String pkg = provider.provider.getPackageName();
                String cls = provider.provider.getClassName();
                if (isReplaceWieget(pkg, cls)) {
                    addDesktop = false;
                    ReplaceInfo replaceInfo = new ReplaceInfo();
                    replaceInfo.mCell = cell;
                    replaceInfo.mOldPackageName = pkg;
                    replaceInfo.mOldClassName = cls;
                    replaceInfoList.add(replaceInfo);
                } else {
                    replaceWidgetExistsDoRemove(pkg, cls);
                }

            }
            if (addDesktop) {
                widget.setAppWidgetProviderInfo(provider);
                widgetList.add(widget);
                cellList.add(cell);
            }
        }

        if (!addDesktop) {

            G.mLauncherAppWidgetHost.deleteAppWidgetId(widget.mWidgetID);
            invalidNumberList.add(widget);
        }
    }

    /**
     * Folders follow the same range, market-screen and cell rules as app shortcuts and are added
     * to folderList only when their cell is free.
     */
    private <T extends Folder> void loadDesktopFolder(T folder,
            ArrayList<T> folderList,
            ArrayList<Cell> cellList, int screen, int screenNum,
            ArrayList<Object> invalidNumberList) {
        Debug.t("info=" + folder);
        if (screen >= 0 && screen < screenNum
                && (!LauncherSettings.ENABLE_TAOBAO_MARKET || screen != G.mTaoBaoMarketScreen)) {

            Cell cell = folder.getCell();

            boolean isConflict = isConflict(cellList, cell);

            if (isConflict) {
                invalidNumberList.add(folder);
            } else {
                cellList.add(cell);
                folderList.add(folder);
            }
        } else {
            invalidNumberList.add(folder);
        }
    }

    /**
     * Returns true when a configuration activity was started and run will execute on success;
     * false means nothing was started and the caller must carry on itself.
     */
    public boolean configInfoIfNeeded(GnBasicInfo info, Runnable run) {
        if (needConfigure(info)) {

            configInfo(info, run);
            return true;
        }
        return false;
    }

    /**
     * Writes the item, first through its configuration activity when needConfigure says so; always
     * returns true because the write may only happen later.
     */
    public boolean writeToDBAutoConfig(final GnBasicInfo info,
            final boolean isNotify) {
        Log.d("sfolder", "writeToDBAutoConfig info=" + info);
        if (needConfigure(info)) {

            configInfo(info, new Runnable() {

                @Override
                public void run() {
                    G.mDataModel.writeDesktopToDB(info, isNotify);
                }
            });
        } else {
            writeDesktopToDB(info, isNotify);
        }

        return true;
    }

    /**
     * Refuses while another configuration is pending, calling tracker.onFail and returning false,
     * so tracker must be non-null. Otherwise the write goes through configuration or directly, and
     * the tracker receives the outcome.
     */
    public boolean writeToDBAutoConfig(final GnBasicInfo info,
            final boolean isNotify, final boolean bImmNotify, final ResultTracker tracker) {
        if (G.mLauncherApp.mInfoConfigData.isPending()) {
            Log.d("writeToDBAutoConfig", "info is not null,block info="
                    + G.mLauncherApp.mInfoConfigData);
            tracker.onFail();
            return false;
        }

        else if (needConfigure(info)) {

            configInfo(info, new Runnable() {

                @Override
                public void run() {
                    G.mDataModel.writeDesktopToDB(info, isNotify, bImmNotify, tracker);
                }
            }, tracker);
        }

        else {
            writeDesktopToDB(info, isNotify, bImmNotify, tracker);
        }

        return true;
    }

    /**
     * Only a new widget whose provider declares a configure activity, or a shortcut still carrying
     * mResolveInfo from the creation picker, needs configuring; everything else returns false.
     */
    public boolean needConfigure(GnBasicInfo info) {

        if (info instanceof Widget) {

            Widget widget = (Widget) info;
            if (widget.isNew() && widget.mWidgetInfo.configure != null) {

                return true;
            }
        } else if (info instanceof Shortcut) {

            Shortcut sc = (Shortcut) info;
            if (sc.mResolveInfo != null) {

                return true;
            }
        }
        return false;
    }

    public void configInfo(GnBasicInfo info, Runnable run) {
        configInfo(info, run, null);
    }

    /**
     * The pending data is registered before anything is launched, so onActivityResult can find it.
     * configShortcut always reports success, since a launch failure is already reported inside
     * startActivityForResultSafely; only a failed widget bind reaches the onConfigFail call here.
     */
    public void configInfo(final GnBasicInfo info, Runnable run, ResultTracker configResultTracker) {
        InfoConfigureData infoConfigure = G.mLauncherApp.mInfoConfigData;

        boolean success;
        infoConfigure.set(info, run, configResultTracker);
        if (info instanceof Widget) {
            Widget widget = (Widget) info;
            success = configWidget(widget);
        } else {
            Debug.asserts(info instanceof Shortcut);
            Shortcut shortcut = (Shortcut) info;
            success = configShortcut(shortcut);
        }
        if (!success) {
            infoConfigure.onConfigFail(null);
        }
    }

    private boolean configShortcut(Shortcut shortcut) {
        startActivityForResultSafely(shortcut.mIntent, REQUEST_CREATE_SHORTCUT);
        return true;
    }

    /**
     * Binds the widget id first, then starts the provider's configure activity with that id. A
     * failed bind or an exception shows the add-failed toast and returns false.
     */
    private boolean configWidget(Widget widget) {
        AppWidgetProviderInfo widgetInfo = widget.mWidgetInfo;

        Debug.t("widget.mWidgetID=" + widget.mWidgetID);
        try {

            if (widget.bindWidget()) {

                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(widgetInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.mWidgetID);
                startActivityForResultSafely(intent, REQUEST_CREATE_APPWIDGET);
                return true;
            }
        } catch (Exception ex) {

            Debug.asserts(false);
            Log.d("configWidget", "failed", ex);
        }
        GnToast.showMessage(R.string.add_fail);

        return false;
    }

    public void writeDesktopToDB(GnBasicInfo info, boolean isNotify) {
        writeDesktopToDB(info, isNotify, false, null);
    }

    /**
     * New items must pass checkInfoOnCreate and are then created through createDispatch; existing
     * items are saved in place. A new widget without an id is bound before the tracker is told of
     * success, so a failed bind is reported as a failure.
     */
    public void writeDesktopToDB(GnBasicInfo info, boolean isNotify, boolean isImm,
            ResultTracker tracker) {
        // For super folders the log call includes a new exception so the calling stack is
        // recorded.
        if(info.mItemType == 3)
            Log.d("sfolder","info=" + info,new Exception());

        if (info.isNew()) {
            if (!checkInfoOnCreate(info) || (info instanceof Widget
                    && ((Widget) info).mWidgetID == -1 && !((Widget) info).bindWidget())) {
                Log.d("add_fail", "add_fail DataModel");
                GnToast.showMessage(R.string.add_fail);
                if (tracker != null) {
                    tracker.onFail();
                }
            } else {
                if (tracker != null) {
                    tracker.onSuccess();
                }
                createDispatch(info, isNotify, isImm);
            }
        } else {
            if (!checkInfoOnUpdate(info)) {
                if (tracker != null) {
                    tracker.onFail();
                }
            } else {
                if (tracker != null) {
                    tracker.onSuccess();
                }
                info.save(isNotify, isImm);
            }
        }
    }

    /**
     * Widgets arrive bound by writeDesktopToDB and are saved. Shortcuts go through
     * completeAddShortcut; app shortcuts and folders are saved directly.
     */
    private void createDispatch(GnBasicInfo info, boolean isNotify, boolean isImm) {

        Log.d("sfolder", "createDispatch");

        if (info instanceof Widget) {
            info.save(isNotify, isImm);
        } else if (info instanceof Shortcut) {

            completeAddShortcut((Shortcut) info, isNotify, isImm);
        } else if (info instanceof AppShortcut || info instanceof UserFolder
                || info instanceof SuperFolder) {
            info.save(isNotify, isImm);
        }
    }

    /**
     * Handles two shapes of shortcut. One that already has icon, title and intent but no wrapped
     * intent is saved as it is. Otherwise mIntent is a creation result: the wrapped launch intent,
     * name and icon are taken from its extras and replace the shortcut's fields. A bitmap icon
     * wins over an icon resource; a resource that cannot be loaded returns false without saving.
     */
    public boolean completeAddShortcut(Shortcut shortcut, boolean isNotify,
            boolean isImm) {
        Intent data = shortcut.mIntent;
        Intent wrappedIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        boolean save;
        if (shortcut.mIcon != null && !TextUtils.isEmpty(shortcut.mTitle)
                && shortcut.mIntent != null && wrappedIntent == null) {

            save = shortcut.save(isNotify, true);
        } else {

            Debug.asserts(wrappedIntent != null);
            if(LauncherSettings.ENABLE_TAOBAO_MARKET
                    && data.hasExtra("taobao_shop_on_gionee_desktop")) {

                wrappedIntent.putExtra("taobao_shop_on_gionee_desktop",true);
            }

            Bitmap customIcon = null;
            String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // A missing name becomes an empty title, not null.
            if (name == null) {
                name = "";
            }
            Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

            // Icon type 1: bitmap icon, icon type 0: resource icon
            if (bitmap != null) {

                customIcon = (Bitmap) bitmap;

                shortcut.mIconType = 1;
            } else {

                Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
                if (iconResource == null) {
                    customIcon = Utilities.getSysDefaultIcon(G.sRes).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                    shortcut.mIconType = 1;
                } else {
                    shortcut.mIconResource = iconResource.resourceName;
                    shortcut.mIconPackage = iconResource.packageName;

                    shortcut.mIconType = 0;
                }
            }
            if (shortcut.mIconType == 0) {
                PackageManager packageManager = G.mLauncherApp.getPackageManager();
                try {
                    Resources resources = packageManager.getResourcesForApplication(
                            shortcut.mIconPackage);
                    int id = resources.getIdentifier(shortcut.mIconResource, null, null);
                    shortcut.mIcon = CDrawable.createCDrawable(resources.getDrawable(id));
                } catch (Exception e) {
                    Log.w(TAG, "completeAddShortcut error e=" + e);
                    return false;
                }
            } else {

                shortcut.mIcon = new CDrawable(customIcon);
            }

            shortcut.mIntent = wrappedIntent;
            shortcut.mTitle = name;

            save = createShortcut(shortcut, isNotify, isImm);
        }

        return save;
    }

    /**
     * Parses app_position once into package, class and seat strings; parse errors are logged and
     * leave the list with whatever was read.
     */
    public static void preparePreferedAppSeat() {
        if (sAppInitSeatList == null) {
            sAppInitSeatList = new ArrayList<AppInMainMenuSeat>();
            ArrayList<AppInMainMenuSeat> appList = sAppInitSeatList;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                Utilities.autoInput(xpp, "app_position", G.sRes);

                int eventType = xpp.getEventType();
                HashMap<String, String> map = new HashMap<String, String>();

                do {
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("app".equals(xpp.getName())) {

                            int count = xpp.getAttributeCount();
                            AppInMainMenuSeat app = new AppInMainMenuSeat();
                            map.clear();
                            for (int x = 0; x < count; x++) {
                                map.put(xpp.getAttributeName(x), xpp.getAttributeValue(x));
                            }

                            app.mClassName = map.get("className");
                            app.mPackageName = map.get("packageName");
                            app.mSeat = map.get("seat");
                            appList.add(app);
                        }
                    }
                    eventType = xpp.next();
                } while (eventType != XmlPullParser.END_DOCUMENT);
                Log.d("parse-xml", "size=" + appList.size());
            } catch (XmlPullParserException e) {
                Log.d("parse-xml", "XmlPullParserException", e);
            } catch (IOException e) {
                Log.d("parse-xml", "IOException", e);
            } catch (Exception e) {

                Log.d("parse-xml", "Exception", e);
            }
        }
    }

    /**
     * The last matching entry wins; returns -1 when the component has no predefined seat.
     */
    private int getAppInitSeat(String pkn, String cls) {
        int seat = -1;
        ArrayList<AppInMainMenuSeat> appList = sAppInitSeatList;

        for (AppInMainMenuSeat app : appList) {
            if (pkn.equals(app.mPackageName) && cls.equals(app.mClassName)) {
                seat = Integer.parseInt(app.mSeat);
            }
        }

        return seat;
    }

    /**
     * Key is package name concatenated with class name, the same scheme as sAppsHideFromMainMenu;
     * a later duplicate overwrites an earlier one.
     */
    public static HashMap<String, ResolveInfo> buildPackageResolveInfoMap(
            List<ResolveInfo> resolveInfoList) {
        long start = SystemClock.uptimeMillis();
        HashMap<String, ResolveInfo> map = new HashMap<String, ResolveInfo>();
        if (resolveInfoList != null && resolveInfoList.size() != 0) {
            int len = resolveInfoList.size();
            for (int i = 0; i < len; ++i) {
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                String pkg = resolveInfo.activityInfo.packageName;
                String cls = resolveInfo.activityInfo.name;

                map.put(pkg + cls, resolveInfo);
            }

            long consumed = SystemClock.uptimeMillis() - start;
            Log.d("bprim", "buildPackageResolveInfoMap consumed=" + consumed);
        }
        return map;
    }

    public static HashMap<String, ApplicationInfo> buildPackageApplicationInfoMap(
            List<ApplicationInfo> appInfoList) {
        long start = SystemClock.uptimeMillis();
        HashMap<String, ApplicationInfo> map = new HashMap<String, ApplicationInfo>();
        if (appInfoList != null && appInfoList.size() != 0) {
            int len = appInfoList.size();
            for (int i = 0; i < len; ++i) {
                ApplicationInfo appInfo = appInfoList.get(i);

                String pkg = appInfo.mPackageName;
                String cls = appInfo.mClassName;

                map.put(pkg + cls, appInfo);
            }

            long consumed = SystemClock.uptimeMillis() - start;
            Log.d("bpaim", "buildPackageResolveInfoMap consumed=" + consumed);
        }
        return map;
    }

    /**
     * Fills the four caller-supplied lists from the main-menu table; they are cast to
     * ApplicationInfo, GnBasicInfo, UserFolder and SuperFolder lists, so callers must pass lists
     * of those types. Hidden apps are dropped, apps whose package is gone lose their row, folders
     * receive their children, the top-level list is sorted by seat, newly installed apps are
     * appended and saved, and seats are made dense.
     */
    public void loadMainMenuWithoutNotify(ArrayList<?> outAllAppInfoList,
            ArrayList<?> outMainMenuList, ArrayList<?> outMainMenuUserFolderList,
            ArrayList<?> outMainMenuSuperFolderList) {

        long start = SystemClock.uptimeMillis();
        Context context = G.mLauncherApp;

        ContentResolver cr = context.getContentResolver();

        ArrayList<ActiveRecord> aRList = ActiveRecord.getAll(cr,
                LauncherSettings.MainMenu.CONTENT_URI);

        @SuppressWarnings("unchecked")
        ArrayList<ApplicationInfo> allAppInfoList = (ArrayList<ApplicationInfo>) outAllAppInfoList;

        @SuppressWarnings("unchecked")
        ArrayList<GnBasicInfo> mainMenuList = (ArrayList<GnBasicInfo>) outMainMenuList;

        @SuppressWarnings("unchecked")
        ArrayList<UserFolder> mainMenuUserFolderList = (ArrayList<UserFolder>) outMainMenuUserFolderList;

        @SuppressWarnings("unchecked")
        ArrayList<SuperFolder> mainMenuSuperFolderList = (ArrayList<SuperFolder>) outMainMenuSuperFolderList;

        ArrayList<Shortcut> shortcutListInMainmenu = new ArrayList<Shortcut>();
        allAppInfoList.clear();
        mainMenuList.clear();
        mainMenuUserFolderList.clear();
        mainMenuSuperFolderList.clear();
        PackageManager pm = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appsAvailableInSys = pm.queryIntentActivities(mainIntent, 0);
        Log.d("installapp", "allApps.size=" + appsAvailableInSys.size());
        int listSize = aRList.size();
        Debug.asserts(listSize > 0, "listSize=" + listSize);
        // The map turns each record's activity lookup into one hash lookup instead of a list scan.
        HashMap<String, ResolveInfo> pknRiMap = buildPackageResolveInfoMap(appsAvailableInSys);

        Iterator<ActiveRecord> iter = aRList.iterator();
        while (iter.hasNext()) {
            // The try sits inside the loop, so a bad intent URI skips only that record.
            try {
                ActiveRecord ar = iter.next();

                int type = ar.getAsInteger("itemType");
                int iconType = ar.getAsInteger("iconType");

                if (type == 0) {

                    ApplicationInfo appInfo = ApplicationInfo.from(ar);

                    String pkn = appInfo.mPackageName;
                    String cls = appInfo.mClassName;

                    // Hidden components are skipped here, but their rows stay in the table.
                    if(sAppsHideFromMainMenu.get(pkn + cls) == null) {
                        ComponentName cn = new ComponentName(pkn, cls);

                        Intent intent = buildLaunchableIntent();
                        intent.setComponent(cn);
                        appInfo.mIntent = intent;

                        ResolveInfo ri = pknRiMap.get(pkn + cls);
                        if (ri != null) {

                            G.updateTitleAndIcon(appInfo, ri);
                            if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkn)) {
                                appInfo.mIcon = Utilities.addBaseMap(Utilities
                                        .createIconThumbnail(appInfo.mIcon, context));
                            }

                            allAppInfoList.add(appInfo);
                        } else {

                            // An app without a launcher activity is kept with the default icon
                            // when Utilities.isHalfLife holds for its package; otherwise its row
                            // is deleted.
                            if (!Utilities.isHalfLife(pkn, pm)) {
                                Log.d("DataModel", "ghost found=" + appInfo + ";pkn=" + pkn);
                                ar.delete();
                            } else {

                                appInfo.mIcon = Utilities.getSysDefaultIcon(G.sRes);
                                allAppInfoList.add(appInfo);
                            }
                        }
                    }
                } else if (type == 2) {
                    UserFolder userFolder = UserFolder.from(ar);
                    mainMenuUserFolderList.add(userFolder);
                } else if (type == 3) {
                    SuperFolder superFolder = SuperFolder.from(ar);
                    if (superFolder.mShowAddBtn == 0) {
                        superFolder.setMaxChildCount(SUPER_FOLDER_MAX_CHILDS);
                    }
                    mainMenuSuperFolderList.add(superFolder);
                    Log.d("sfolder", "find super folder=" + superFolder);
                } else if (type == 1) {
                    Log.d("sfolder", "ar=" + ar);
                    Shortcut shortcut = Shortcut.from(ar);
                    String packageName = null;
                    ComponentName cm = shortcut.mIntent.getComponent();

                    if (cm != null) {
                        packageName = cm.getPackageName();

                        if (Utilities.isGhost(packageName, pm)) {
                            Log.d("DataModel", "ghost found=" + shortcut + ";packageName="
                                    +
                                    packageName);
                            ar.delete();
                            continue;
                        }
                    }

                    // Main-menu shortcuts are expected to store their icon as a bitmap, icon type
                    // 1.
                    Debug.asserts(shortcut.mIconType == 1,
                            "shortcut.mIconType=" + shortcut.mIconType + ";mOriginalIcon="
                                    + shortcut.mOriginalIcon + ";shortcut=" + shortcut);

                    shortcut.mIcon = new CDrawable(shortcut.mOriginalIcon);
                    CDrawable icon = trayDispose(packageName, shortcut.mIcon);
                    if (icon != null) {
                        shortcut.mIcon = icon;
                    }
                    shortcutListInMainmenu.add(shortcut);
                } else {
                    Debug.asserts(false);
                }
            } catch (URISyntaxException e) {

                Log.d("DataModel", "parse shortcut info failed.", e);
            }
        }

        // Folders go in first; assocAppWithItsFolder then appends top-level apps and shortcuts,
        // and the sort below puts everything in seat order.
        mainMenuList.addAll(mainMenuUserFolderList);
        mainMenuList.addAll(mainMenuSuperFolderList);

        ArrayList<GnBasicInfo> allItemsInMenu = new ArrayList<GnBasicInfo>(allAppInfoList);
        allItemsInMenu.addAll(shortcutListInMainmenu);

        HashMap<Folder, ArrayList<GnBasicInfo>> folderChildrenMap = assocAppWithItsFolder(
                allItemsInMenu, mainMenuList, mainMenuUserFolderList, mainMenuSuperFolderList);

        adjustChildrenInFolder(folderChildrenMap);

        Collections.sort(mainMenuList, DataModel.getMainMenuSeatComparator());

        // New apps take seats after the last sorted item, and adjustAppnFolderSeatOnMenu then
        // closes any gaps.
        scanAndSaveAppsNotInDB(allAppInfoList, mainMenuList, appsAvailableInSys);

        adjustAppnFolderSeatOnMenu(mainMenuList);

        long consumed = SystemClock.uptimeMillis() - start;
        Log.d("lmmwn", "loadMainMenuWithoutNotify consumed=" + consumed);
    }

    /**
     * Removes the app from the full list and, when it is top-level, from mMainMenuList; an app
     * inside a folder stays in the folder's own child list.
     */
    public void rmApplicationInfoFromList(ApplicationInfo info) {
        Log.d("s", "----rmApplicationInfoFromList");

        mAllApplicationList.remove(info);
        if (info.mFolder != null) {
            Log.d("s", "rm info from user folder");

        } else {
            Log.d("s", "rm info from main menu list");
            mMainMenuList.remove(info);
        }
    }

    /**
     * Items with container -1 go onto mainMenuList; the rest are grouped under their folder. An
     * item whose container matches no loaded folder ends up in neither, though it stays in the
     * caller's full list.
     */
    private HashMap<Folder, ArrayList<GnBasicInfo>> assocAppWithItsFolder(
            ArrayList<GnBasicInfo> allAppInfoList,
            ArrayList<GnBasicInfo> mainMenuList,
            ArrayList<UserFolder> mainMenuFolderList,
            ArrayList<SuperFolder> mainMenuSuperFolderList) {
        HashMap<Folder, ArrayList<GnBasicInfo>> folderChildrenMap =
                new HashMap<Folder, ArrayList<GnBasicInfo>>();
        for (GnBasicInfo app : allAppInfoList) {

            if (app.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT) {
                mainMenuList.add(app);
            } else {
                Folder folder = findFolder(app, mainMenuFolderList, mainMenuSuperFolderList);
                if (folder != null) {
                    {
                        ArrayList<GnBasicInfo> children = folderChildrenMap.get(folder);
                        if (children == null) {
                            children = new ArrayList<GnBasicInfo>();
                            folderChildrenMap.put(folder, children);
                        }
                        children.add(app);
                    }
                }
            }
        }

        return folderChildrenMap;
    }

    /**
     * Finds launcher activities with no main-menu record, skipping the launcher's own activity,
     * known components and hidden ones, and saves them in one batch. Needs G.mLauncherActivity to
     * be set. Since mainMenuList grows inside the loop, the seat is its current size plus i: from
     * size 30, three new apps get seats 30, 32 and 34, which adjustAppnFolderSeatOnMenu then
     * packs.
     */
    private void scanAndSaveAppsNotInDB(ArrayList<ApplicationInfo> allAppInfoList,
            ArrayList<GnBasicInfo> mainMenuList,
            List<ResolveInfo> appsAvailableInSys) {
        Context context = G.mLauncherActivity;
        ContentResolver cr = context.getContentResolver();
        PackageManager pm = context.getPackageManager();
        {
            ArrayList<ApplicationInfo> surplus = new ArrayList<ApplicationInfo>();
            HashMap<String, ApplicationInfo> pknAppInfoMap = buildPackageApplicationInfoMap(
                    allAppInfoList);

            for (ResolveInfo resolveInfo : appsAvailableInSys) {
                String pkg = resolveInfo.activityInfo.packageName;
                String cls = resolveInfo.activityInfo.name;

                if (pkg.equals("com.obtatec.launcher")
                        && cls.equals("com.obtatec.launcher.GNLauncherActivity")) {
                    continue;
                }

                if (pknAppInfoMap.get(pkg + cls) != null) {
                    continue;
                }

                if(sAppsHideFromMainMenu.get(pkg + cls) != null) {
                    continue;
                }

                ApplicationInfo appInfo = new ApplicationInfo(cr, LauncherSettings.MainMenu.CONTENT_URI);
                appInfo.mPackageName = pkg;
                appInfo.mClassName = cls;
                ComponentName component = new ComponentName(pkg, cls);
                Intent intent = buildLaunchableIntent(component);
                appInfo.mIntent = intent;
                appInfo.mSpanX = 1;
                appInfo.mSpanY = 1;

                G.updateTitleAndIcon(appInfo, resolveInfo);
                if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkg)) {
                    appInfo.mIcon = Utilities.addBaseMap(Utilities.createIconThumbnail(
                            resolveInfo.loadIcon(pm), context));
                }

                surplus.add(appInfo);
            }

            int surplusSize = surplus.size();
            if (surplusSize > 0) {

                for (int i = 0; i < surplusSize; ++i) {
                    ApplicationInfo app = surplus.get(i);
                    Log.d("installapp", "surplus PackageName" + app.mPackageName + ",ClassName" +
                            app.mClassName);
                    app.setCell(getCell(mainMenuList.size() + i));
                    app.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
                    allAppInfoList.add(app);
                    mainMenuList.add(app);
                }

                batchSave(surplus);
            }
        }
    }

    /**
     * Expects the list sorted by seat and renumbers so the item at index i sits at seat i, writing
     * only the items that moved. Seats 0, 1, 3 become 0, 1, 2. A moved folder's children take its
     * screen, since folder children carry the folder's page.
     */
    public static void adjustAppnFolderSeatOnMenu(ArrayList<GnBasicInfo> mainMenuList) {

        int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
        int rows = LauncherSettings.MAIN_MENU_ROW_NUM;

        int mainMenuListSize = mainMenuList.size();

        ArrayList<GnBasicInfo> updateList = new ArrayList<GnBasicInfo>();
        for(int i = 0; i < mainMenuListSize; ++i) {

            GnBasicInfo app = mainMenuList.get(i);

            int seat = app.mScreen * (cols * rows) + (app.mCellY * cols + app.mCellX);

            if (seat != i) {
                app.setCell(getCell(i));
                updateList.add(app);

                if (app instanceof Folder) {
                    Folder folder = (Folder) app;
                    int childrenSize = folder.getSize();
                    for (int j = 0; j < childrenSize; j++) {
                        GnBasicInfo child = (GnBasicInfo) folder.getItem(j);
                        child.mScreen = app.mScreen;
                    }
                }
            }
        }

        opMainMenuUpdateToDB(updateList, LauncherSettings.MainMenu.CONTENT_URI);
    }

    public void adjustAppnFolderSeatOnMenu() {
        adjustAppnFolderSeatOnMenu(mMainMenuList);
    }

    /**
     * Loads the main menu into the member lists, then files each installed pending download into
     * main-menu and desktop super folders whose title matches its folder title. Afterwards the
     * handled downloads are removed, the menu is published, mInit is set and pending intents are
     * posted. A failed save returns early and skips all of that, mInit included.
     */
    @Deprecated
    public void loadMainMenu() {
        if(!mMainMenuSuperFolderList.isEmpty()) {
            mMainMenuSuperFolderList.clear();
        }
        loadMainMenuWithoutNotify(mAllApplicationList, mMainMenuList, mMainMenuUserFolderList,
                mMainMenuSuperFolderList);
        HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo
                .getDownloadApppsMap();
        Set<String> keySet = downloadAppsHashMap.keySet();
        List delList = new ArrayList();
        boolean isRemove = false;
        Debug.x("superFolder", "before get into downloadApp compare ");
        // Packages are collected in delList and removed only after the loop, because removing from
        // the map while iterating its key set would throw.
        for (String pkgName : keySet) {
            ApplicationInfo appInfo = getAppInfoBy(pkgName, mAllApplicationList);

            if (appInfo != null) {
                isRemove = true;
                Debug.x("superFolder", "App info name = " + appInfo.getTitle());
                delList.add(appInfo.mPackageName);
                ArrayList<SuperFolder> desktopAndHotSeatSuperFolderList =
                        SuperFolder.getDesktopAndHotSeatFolderList();
                String folderName = downloadAppsHashMap.get(pkgName).getFolderTitle();
                int downloadAppCount = 0;
                for (int i = 0; i < mMainMenuSuperFolderList.size(); i++) {

                    if (folderName.equals(mMainMenuSuperFolderList.get(i).getTitle())) {
                        SuperFolder superFolder = mMainMenuSuperFolderList.get(i);
                        appInfo.mContainer = superFolder.mId;
                        appInfo.setCell(getCell(superFolder.getSize()));
                        superFolder.getDownloadingCount();
                        // One pending download has now arrived, so the folder's downloading count
                        // drops by one, and the desktop copies below take over the same value.
                        --superFolder.mDownloadingAppCount;
                        downloadAppCount = superFolder.mDownloadingAppCount;
                        addApp2FolderOnMainMenu(appInfo, superFolder);
                        Debug.x("superFolder", "app info = " + appInfo
                                + " has been saved to mainmenu  sfolder:" + appInfo.mContainer);
                        break;
                    }
                }
                for (int i = 0; i < desktopAndHotSeatSuperFolderList.size(); i++) {
                    if (folderName.equals(desktopAndHotSeatSuperFolderList.get(i).getTitle())) {
                        SuperFolder superFolder = desktopAndHotSeatSuperFolderList.get(i);
                        AppShortcut shortcutInfo = AppShortcut.fromApplicationInfo(appInfo);
                        shortcutInfo.mContainer = superFolder.mId;
                        shortcutInfo.setCell(getCell(superFolder.getSize()));
                        // A copy placed in a hotseat folder gets screen 1111, so it is filed with
                        // the hotseat like its folder.
                        if (superFolder.mScreen == LauncherSettings.HOTSEAT_SCREEN) {
                            shortcutInfo.mScreen = LauncherSettings.HOTSEAT_SCREEN;
                        }
                        if (!shortcutInfo.save(false, false)) {
                            return;
                        }
                        superFolder.mDownloadingAppCount = downloadAppCount;
                        Debug.x("superFolder", "shortcut info = "
                                + shortcutInfo.getTitle() + " has been saved to mainmenu  sfolder:"
                                + shortcutInfo.mContainer);
                        Log.d("Downloading", superFolder.mId + "Downloading count = "
                                + superFolder.mDownloadingAppCount);
                        superFolder.add(shortcutInfo);
                    }
                }
                if (!appInfo.save()) {
                    return;
                }
            }
        }
        ContentResolver cr = G.S.getContentResolver();
        if (!delList.isEmpty() && isRemove == true) {
            for (int i = 0; i < delList.size(); i++) {
                downloadAppsHashMap.remove(delList.get(i));
                cr.delete(LauncherSettings.DownloadApps.CONTENT_URI, "packageName = ?",
                        new String[] {
                            delList.get(i).toString()
                        });
                Debug.x("superFolder",
                        "packageName = " + delList.get(i).toString());
            }
        }
        Debug.x("superFolder", "end get into downloadApp compare ");
        notifyMainMenuList();

        Log.d("loadMainMenu", "mInited=true");
        mInit = true;
        LauncherApplication l = G.mLauncherApp;
        l.postPendingIntent();
    }

    /**
     * Linear search by package and class; null, with a log line, when the component is not among
     * the given activities.
     */
    private ResolveInfo getResolveInfo(String packageName, String className,
            List<ResolveInfo> rsList) {
        for (Iterator<ResolveInfo> iter = rsList.iterator(); iter.hasNext();) {
            ResolveInfo info = iter.next();
            String pkg = info.activityInfo.packageName;
            String cls = info.activityInfo.name;
            if (pkg.equals(packageName) && cls.equals(className)) {
                return info;
            }
        }
        Log.d("installapp", "packageName=" + packageName + ",className=" + className +
                ",ResolveInfo=null");
        return null;
    }

    /**
     * Builds an unsaved top-level main-menu record for the resolved activity at the given seat,
     * with the same icon treatment as loaded apps.
     */
    private static ApplicationInfo createApplicatioInfoFromResolveInfo(ResolveInfo rInfo, int seat) {
        ContentResolver cr = G.S.getContentResolver();
        Context context = G.mLauncherApp;
        String pkg = rInfo.activityInfo.packageName;
        String cls = rInfo.activityInfo.name;
        ComponentName cn = new ComponentName(pkg, cls);
        Intent intent = buildLaunchableIntent(cn);
        ApplicationInfo info = new ApplicationInfo(cr, LauncherSettings.MainMenu.CONTENT_URI);
        info.mIntent = intent;
        info.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
        info.mSpanX = 1;
        info.mSpanY = 1;
        info.setCell(getCell(seat));
        info.mPackageName = pkg;
        info.mClassName = cls;
        G.updateTitleAndIcon(info, rInfo);

        if (!LauncherSettings.mIsThemeOpen && !isIconNoTray(pkg)) {
            Drawable icon = Utilities.createIconThumbnail(info.mIcon, context);
            info.mIcon = Utilities.addBaseMap(icon);
        }

        return info;
    }

    /**
     * Adds one installed activity to the main menu and returns true when it was saved. Returns
     * false for hidden components, when the main menu is not loaded yet, when bCheckExists finds
     * it already present, or when a save fails. A predefined seat inside the current list inserts
     * it there and shifts later items; otherwise it goes at the end. A pending download instead
     * files it into the super folders whose title matches.
     */
    public boolean opAddApp(ResolveInfo rInfo, boolean bCheckExists) {
        boolean added;
        ArrayList<ApplicationInfo> allAppInfoList = mAllApplicationList;

        added = false;
        ArrayList<GnBasicInfo> mainMenuList = mMainMenuList;
        String pkg = rInfo.activityInfo.packageName;
        String cls = rInfo.activityInfo.name;
        if (sAppsHideFromMainMenu.get(pkg + cls) != null) {
            return false;
        }
        if (allAppInfoList.size() != 0) {
            if (!bCheckExists || !hasAppAlreadyExists(pkg, cls, allAppInfoList)) {
                int mainMenuListSize = mainMenuList.size();

                boolean isPreDefinedApp = false;

                int seat = getAppInitSeat(pkg, cls);
                // Sorting makes list index equal to seat, which the shifting loop below depends
                // on.
                if (seat != -1 && seat < mainMenuListSize) {
                    Collections.sort(mainMenuList, DataModel.getMainMenuSeatComparator());
                    isPreDefinedApp = true;
                } else {
                    seat = mainMenuListSize;
                }
                Log.d("s", "op add, seat=" + seat);

                ApplicationInfo info = createApplicatioInfoFromResolveInfo(rInfo, seat);

                DownloadAppsInfo downloadInfo = getAppInfoFromDownloadMap(pkg);

                ArrayList<SuperFolder> mainMenuSuperFolderList = SuperFolder
                        .getMainMenuSuperFolderList();
                ArrayList<SuperFolder> desktopAndHotSeatSuperFolderList = SuperFolder
                        .getDesktopAndHotSeatFolderList();
                Debug.x("superFolder", "opAddApp begin, pkg = " + pkg
                        + " downloadInfo = " + downloadInfo);
                if (downloadInfo != null) {
                    Log.d("DownloadApp", "downloadInfo.getFolderTitle() = "
                            + downloadInfo.getFolderTitle());
                    String folderName = downloadInfo.getFolderTitle();
                    int downloadAppCount = 0;
                    for (int i = 0; i < mainMenuSuperFolderList.size(); i++) {

                        if (folderName.equals(mainMenuSuperFolderList.get(i).getTitle())) {
                            SuperFolder superFolder = mainMenuSuperFolderList.get(i);
                            info.mContainer = superFolder.mId;
                            info.setCell(getCell(superFolder.getSize()));
                            superFolder.add(info);
                            --superFolder.mDownloadingAppCount;
                            downloadAppCount = superFolder.mDownloadingAppCount;
                            Debug.x("superFolder", "info = " + info
                                    + " has benn added to mainmenu sfolder:" + info.mContainer);
                            Debug.x("DownloadApp", superFolder.mId + "Downloading count = "
                                    + superFolder.mDownloadingAppCount);
                            break;
                        }
                    }
                    for (int i = 0; i < desktopAndHotSeatSuperFolderList.size(); i++) {

                        if (folderName.equals(desktopAndHotSeatSuperFolderList.get(i).getTitle())) {
                            Log.d("DownloadApp", "into desk and hotseat ,i = " + i
                                    + " folderName = " + folderName + " id = "
                                    + desktopAndHotSeatSuperFolderList.get(i).mId);
                            SuperFolder superFolder = desktopAndHotSeatSuperFolderList.get(i);
                            AppShortcut shortcutInfo = AppShortcut.fromApplicationInfo(info);
                            shortcutInfo.mContainer = superFolder.mId;
                            shortcutInfo.setCell(getCell(superFolder.getSize()));
                            if (superFolder.mScreen == LauncherSettings.HOTSEAT_SCREEN) {
                                shortcutInfo.mScreen = LauncherSettings.HOTSEAT_SCREEN;
                            }
                            if (!shortcutInfo.save(false, false)) {
                                return false;
                            }
                            superFolder.mDownloadingAppCount = downloadAppCount;
                            Log.d("Downloading", superFolder.mId + "Downloading count = "
                                    + superFolder.mDownloadingAppCount);
                            superFolder.add(shortcutInfo);
                            Debug.x("superFolder", "shortcut info = "
                                    + shortcutInfo.getTitle()
                                    + " has benn added to desktop sfolder:"
                                    + shortcutInfo.mContainer);
                        }
                    }

                    mDownloadAppsHashMap.remove(pkg);
                    ContentResolver cr = G.S.getContentResolver();
                    cr.delete(LauncherSettings.DownloadApps.CONTENT_URI, "packageName = ?",
                            new String[] {
                                pkg
                            });
                }
                Debug.x("superFolder",
                        "add downloadApps the end, info.container = "
                                + info.mContainer);
                if (!info.save()) {
                    return false;
                }

                if (isPreDefinedApp) {
                    ArrayList<GnBasicInfo> updateList = new ArrayList<GnBasicInfo>();
                    // Items from index seat onward move up by one, e.g. seat 3 in a list of 6
                    // moves items 3, 4 and 5 to seats 4, 5 and 6.
                    for (int i = seat; i < mainMenuListSize; i++) {
                        GnBasicInfo gnInfo = mainMenuList.get(i);
                        gnInfo.setCell(getCell(i + 1));
                        updateList.add(gnInfo);
                        opMainMenuUpdateToDB(updateList, LauncherSettings.MainMenu.CONTENT_URI);
                    }
                }

                // Apps filed into a main-menu super folder stay out of the top-level list.
                if (info.mContainer == LauncherSettings.Favorites.CONTAINER_DEFAULT) {
                    mMainMenuList.add(info);
                }

                allAppInfoList.add(info);
                added = true;
            }
        }
        return added;
    }

    private DownloadAppsInfo getAppInfoFromDownloadMap(String pkg) {
        Log.d("DownloadApp", "mDownloadAppsHashMap = " + mDownloadAppsHashMap + "pkg = " + pkg);
        return mDownloadAppsHashMap.get(pkg);
    }

    /**
     * Clears the cached icon first so the reload picks up the new package's icon. An unknown
     * component is added, and matching desktop shortcuts then take its title and icon; a known one
     * is refreshed in place.
     */
    public boolean opUpdateApp(ResolveInfo resolveInfo) {
        boolean opAddApp;
        String pkg = resolveInfo.activityInfo.packageName;
        String cls = resolveInfo.activityInfo.name;
        ComponentName componentName = new ComponentName(pkg, cls);
        G.removeIconCache(componentName);

        if (!hasAppAlreadyExists(pkg, cls, mAllApplicationList)) {
            opAddApp = opAddApp(resolveInfo, false);
            if (opAddApp) {
                for (AppShortcut appShortcut : mAppShortcutList) {
                    ComponentName cn = appShortcut.mIntent.getComponent();
                    if (cn.getPackageName().equals(pkg) && cn.getClassName().equals(cls)) {
                        G.upTitleAndIcon(appShortcut, resolveInfo);
                        appShortcut.scheduleRefreshSView();
                        if (appShortcut.mFolder != null) {
                            appShortcut.mFolder.scheduleIconRefresh();
                        }
                    }
                }
            }
        } else {
            opAddApp = updateIconAndTitleForApp(resolveInfo);
        }
        return opAddApp;
    }

    /**
     * Handles every launcher activity of a package that became available again: unknown ones are
     * added, known ones refreshed. Returns true if any activity was added or updated; an empty
     * match list logs a warning and returns false.
     */
    public boolean opUpdateAppOnSDCardReady(String packageName) {
        Log.d("s", "onUpdateAppOnSDCardReady");
        List<ResolveInfo> matches = Utilities.findActivitiesForPackage(packageName);
        int size = matches.size();
        boolean changed;
        if (size <= 0) {
            Log.w("launcher-complain",
                    "something unplesant, Launcher was defrouded, packageName=" + packageName);
            changed = false;
        } else {
            changed = false;
            for (int i = 0; i < size; ++i) {
                ResolveInfo resolveInfo = matches.get(i);

                String pkg = resolveInfo.activityInfo.packageName;
                String cls = resolveInfo.activityInfo.name;

                Log.d("s", "opUpdateAppOnSDCardReady|pkg=" + pkg + ";cls=" + cls);
                if (!hasAppAlreadyExists(pkg, cls, mAllApplicationList)) {
                    boolean bAdded = opAddApp(resolveInfo, false);
                    if (bAdded) {
                        for (AppShortcut appShortcut : mAppShortcutList) {
                            ComponentName cn = appShortcut.mIntent.getComponent();
                            if (cn.getPackageName().equals(pkg) && cn.getClassName().equals(cls)) {
                                G.upTitleAndIcon(appShortcut, resolveInfo);
                                appShortcut.scheduleRefreshSView();
                                if (appShortcut.mFolder != null) {
                                    appShortcut.mFolder.scheduleIconRefresh();
                                }
                            }
                        }
                        changed = true;
                    }
                } else {
                    boolean bUp = updateIconAndTitleForApp(resolveInfo);
                    if (bUp) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Refreshes title and icon of the main-menu app and of every desktop shortcut to the same
     * component. A record is saved only when its old title was neither the wait_app placeholder
     * nor equal to the new title. Returns true only when a main-menu app was found; shortcuts are
     * refreshed either way.
     */
    private boolean updateIconAndTitleForApp(ResolveInfo resolveInfo) {
        String defautLabel = G.sRes.getString(R.string.wait_app);
        String pkg = resolveInfo.activityInfo.packageName;
        String cls = resolveInfo.activityInfo.name;
        boolean bUpdate;
        bUpdate = false;
        ApplicationInfo appInfo = getAppInfoBy(pkg, cls, mAllApplicationList);
        if (appInfo != null) {
            String originLabel = appInfo.getTitle();
            if (originLabel == null) {
                Debug.asserts(false, "updateIconAndTitleForApp found origName null!");
                originLabel = G.sRes.getString(R.string.wait_app);
            }

            G.updateTitleAndIcon(appInfo, resolveInfo);

            if (!defautLabel.equals(originLabel) &&
                    !originLabel.equals(appInfo.getTitle())) {
                appInfo.save();
            }

            appInfo.scheduleRefreshSView();
            if (appInfo.mFolder != null) {
                appInfo.mFolder.scheduleIconRefresh();
            }
            bUpdate = true;
        }

        for (AppShortcut appShortcut : mAppShortcutList) {
            ComponentName cn = appShortcut.mIntent.getComponent();
            if (cn.getPackageName().equals(pkg) && cn.getClassName().equals(cls)) {
                String originName = appShortcut.getTitle();
                G.upTitleAndIcon(appShortcut, resolveInfo);
                String updatedLabel = appShortcut.getTitle();

                if (!originName.equals(defautLabel) && !originName.equals(updatedLabel)) {
                    appShortcut.save(false, false);
                }

                appShortcut.scheduleRefreshSView();
                if (appShortcut.mFolder != null) {
                    appShortcut.mFolder.scheduleIconRefresh();
                }
            }
        }
        return bUpdate;
    }

    /**
     * Removes every main-menu app of the package, from the top-level list or from its folder, and
     * drops their icon cache entries. The remaining items are packed into dense seats, desktop
     * shortcuts, app shortcuts and widgets of the package are removed, the database rows are
     * deleted or updated, and the main menu is published again.
     */
    public boolean opRemoveApp(String packageName) {
        int column = LauncherSettings.MAIN_MENU_COLUMN_NUM;
        int row = LauncherSettings.MAIN_MENU_ROW_NUM;

        ArrayList<ApplicationInfo> allAppInfoList = mAllApplicationList;
        ArrayList<GnBasicInfo> mainMenuList = mMainMenuList;
        Collections.sort(mainMenuList, getMainMenuSeatComparator());
        if (allAppInfoList.size() != 0) {

            ArrayList<GnBasicInfo> mainMenuDelList = new ArrayList<GnBasicInfo>();
            {
                for (Iterator<ApplicationInfo> iter = allAppInfoList.iterator(); iter.hasNext();) {
                    ApplicationInfo app = iter.next();
                    String pkg = app.mPackageName;

                    if (pkg.equals(packageName)) {
                        mainMenuDelList.add(app);
                        // A top-level app leaves the list directly; otherwise it is removed from
                        // its folder, which itself must be top-level.
                        if (mainMenuList.contains(app)) {
                            mainMenuList.remove(app);
                        } else {
                            Folder folder = app.mFolder;
                            Debug.asserts(mainMenuList.contains(folder),
                                    "folder=" + folder);
                            folder.remove(app);
                        }
                    }
                }

                {
                    Iterator<GnBasicInfo> iter = mainMenuDelList.iterator();
                    while (iter.hasNext()) {
                        GnBasicInfo info = iter.next();

                        G.removeIconCache(((ApplicationInfo) info).mIntent.getComponent());

                        allAppInfoList.remove(info);
                    }
                }
                ArrayList<GnBasicInfo> updateList = new ArrayList<GnBasicInfo>();

                int mainMenuListSize = mainMenuList.size();
                // Same seat packing as adjustAppnFolderSeatOnMenu, relying on the sort done at the
                // start of this method.
                for (int i = 0; i < mainMenuListSize; ++i) {
                    GnBasicInfo app = mainMenuList.get(i);

                    int seat = app.mScreen * (column * row)
                            + (app.mCellY * column + app.mCellX);
                    if (seat != i) {
                        app.setCell(getCell(i));
                        updateList.add(app);

                        if (app instanceof Folder) {
                            Folder folder = (Folder) app;
                            int childsSize = folder.getSize();
                            for (int j = 0; j < childsSize; ++j) {
                                GnBasicInfo child = (GnBasicInfo) folder.getItem(j);
                                child.mScreen = app.mScreen;
                            }
                        }
                    }
                }

                ArrayList<GnBasicInfo> rmObjectList = new ArrayList<GnBasicInfo>();

                ArrayList<Shortcut> rmShortcutList = getShortcutList(packageName);
                if (rmShortcutList != null && rmShortcutList.size() > 0) {

                    for (Iterator<Shortcut> iter = rmShortcutList.iterator(); iter.hasNext();) {
                        Shortcut shortcut = iter.next();
                        rmShortcutFromList(shortcut);
                        rmObjectList.add(shortcut);
                    }
                }

                ArrayList<AppShortcut> rmAppShortcutList = getAppShortcutList(packageName);
                if (rmAppShortcutList != null && rmAppShortcutList.size() > 0) {
                    for (Iterator<AppShortcut> iter = rmAppShortcutList.iterator();
                            iter.hasNext();) {
                        AppShortcut appShortcut = iter.next();
                        rmAppShortcutFromList(appShortcut);
                        rmObjectList.add(appShortcut);
                    }
                }

                ArrayList<Widget> rmWidgetList = getWidgetList(packageName);
                if (rmWidgetList != null && rmWidgetList.size() > 0) {

                    for (Iterator<Widget> iter = rmWidgetList.iterator(); iter.hasNext();) {
                        Widget w = iter.next();
                        G.mLauncherAppWidgetHost.deleteAppWidgetId(w.mWidgetID);
                        rmWidgetFromList(w);
                        rmObjectList.add(w);
                    }
                }

                // Desktop rows are deleted in one batch and listeners receive the removed objects
                // through EF_Clean_UnInstall_Desktop.
                if (rmObjectList.size() > 0) {
                    opUninstallDB(rmObjectList);

                    G.mNotification.setAndNotify(EF_Clean_UnInstall_Desktop, rmObjectList);
                }

                opMainMenuDelToDB(mainMenuDelList, LauncherSettings.MainMenu.CONTENT_URI);
                opMainMenuUpdateToDB(updateList, LauncherSettings.MainMenu.CONTENT_URI);

                notifyMainMenuList();
            }
        }
        return false;
    }

    /**
     * Matches by the package of each app's launch component; always returns a list, empty when
     * nothing matches.
     */
    public ArrayList<ApplicationInfo> getAppInfoList(String packageName) {

        ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        ArrayList<ApplicationInfo> allApplicationList = mAllApplicationList;
        if (allApplicationList.size() > 0) {
            for (ApplicationInfo info : allApplicationList) {
                String pkg = info.mIntent.getComponent().getPackageName();
                if (pkg.equals(packageName)) {
                    appList.add(info);
                }
            }
        }

        return appList;
    }

    /**
     * Turns a linear main-menu seat into page, column and row. With 4 columns and 5 rows, index 27
     * gives page 27 / 20 = 1, remainder 7, row 7 / 4 = 1, column 7 % 4 = 3.
     */
    private static Cell getCell(int index) {

        int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
        int rows = LauncherSettings.MAIN_MENU_ROW_NUM;
        int size = cols * rows;
        int pageIndex = index / size;

        int tmp = index % size;
        int y = tmp / cols;
        int x = tmp % cols;
        return new Cell(pageIndex, x, y, 1, 1);
    }

    /**
     * Writes screen, cell and container for each item in one batch, and for folders also updates
     * each child's screen, since a child's cell is its place inside the folder. An empty list
     * returns true without calling the provider.
     */
    private static boolean opMainMenuUpdateToDB(ArrayList<GnBasicInfo> list, Uri uri) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        int size = list.size();
        boolean saved;
        if (size == 0) {
            saved = true;
        } else {
            for (GnBasicInfo info : list) {
                Uri updateUri = ContentUris.withAppendedId(uri, info.mId);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(updateUri);

                builder.withValue("screen", info.mScreen);
                builder.withValue("cellX", info.mCellX);
                builder.withValue("cellY", info.mCellY);
                builder.withValue("container", info.mContainer);

                ContentProviderOperation op = builder.build();
                opList.add(op);

                if (info instanceof Folder) {
                    Folder folder = (Folder) info;
                    int childsSize = folder.getSize();
                    for (int i = 0; i < childsSize; ++i) {
                        GnBasicInfo child = (GnBasicInfo) folder.getItem(i);
                        Uri childUpdateUri = ContentUris.withAppendedId(uri,
                                child.mId);
                        ContentProviderOperation.Builder childBuilder =
                                ContentProviderOperation.newUpdate(childUpdateUri);

                        childBuilder.withValue("screen", info.mScreen);
                        ContentProviderOperation childOp = childBuilder.build();

                        opList.add(childOp);
                    }
                }
            }

            ContentResolver cr = G.S.getContentResolver();
            try {
                saved = cr.applyBatch("com.obtatec.launcher.settings", opList) != null;
            } catch (Exception e) {
                Debug.tw("opMainMenuUpdateToDB Exception", e);
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Sends the live top-level list, not a copy.
     */
    public void notifyMainMenuList() {

        G.mNotification.setAndNotify(EF_All_Apps, mMainMenuList);
    }

    /**
     * Deletes each item's row by id in one batch; an empty list returns true without calling the
     * provider.
     */
    private boolean opMainMenuDelToDB(ArrayList<GnBasicInfo> list, Uri uri) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        int size = list.size();
        boolean saved;
        if (size == 0) {
            saved = true;
        } else {
            for (GnBasicInfo info : list) {
                Uri delUri = ContentUris.withAppendedId(uri, info.mId);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(delUri);
                ContentProviderOperation op = builder.build();
                opList.add(op);
            }

            ContentResolver contentResolver = G.S.getContentResolver();
            try {

                saved = contentResolver.applyBatch("com.obtatec.launcher.settings", opList) != null;
            } catch (Exception e) {
                Debug.tw("opMainMenuDelToDB Exception", e);
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Counts loaded widgets whose provider class equals className, whatever the package.
     */
    public int getWidgetCount(String className) {
        ArrayList<Widget> widgets = mWidgetList;
        int count = 0;
        for (Widget w : widgets) {
            AppWidgetProviderInfo info = w.mWidgetInfo;
            if (info != null && info.provider != null) {
                String cls = info.provider.getClassName();

                if (cls != null && cls.equals(className)) {
                    count++;
                }
            }
        }
        Log.d("dev", "getWidgetCount count=" + count);
        return count;
    }

    /**
     * Copies every column of each new app into its ActiveRecord, saves all records in one batch,
     * then copies the ids back so later updates address the right rows. Returns the result of the
     * batch save.
     */
    private boolean batchSave(ArrayList<ApplicationInfo> infos) {
        ArrayList<ActiveRecord> ars = new ArrayList<ActiveRecord>();
        {
            for (Iterator<ApplicationInfo> iter = infos.iterator(); iter.hasNext();) {
                ApplicationInfo info = iter.next();
                {
                    ActiveRecord ar = info.getActiveRecord();
                    ar.put("_id", Long.valueOf(info.mId));
                    ar.put("screen", Integer.valueOf(info.mScreen));
                    ar.put("cellX", Integer.valueOf(info.mCellX));
                    ar.put("cellY", Integer.valueOf(info.mCellY));
                    ar.put("spanX", Integer.valueOf(info.mSpanX));
                    ar.put("spanY", Integer.valueOf(info.mSpanY));
                    ar.put("itemType", Integer.valueOf(info.mItemType));
                    ar.put("packageName", info.mPackageName);
                    ar.put("className", info.mClassName);
                    ar.put("container", Long.valueOf(info.mContainer));
                    ar.put("title", info.getTitle().toString());
                    ar.put("isHide", Integer.valueOf(info.mIsHide));
                    ar.put("rate", Integer.valueOf(info.mRate));
                    ars.add(info.getActiveRecord());
                }
            }
        }

        boolean bSaved = ActiveRecord.batchSave(ars);
        for (Iterator<ApplicationInfo> iter = infos.iterator(); iter.hasNext();) {
            ApplicationInfo info = (ApplicationInfo) iter.next();
            {
                info.mId = info.getActiveRecord().getId();
            }
        }

        return bSaved;
    }

    private static boolean hasAppAlreadyExists(String pkg, String cls,
            ArrayList<ApplicationInfo> list) {
        return getAppInfoBy(pkg, cls, list) != null;
    }

    /**
     * First exact package and class match, or null.
     */
    private static ApplicationInfo getAppInfoBy(String pkg, String cls,
            ArrayList<ApplicationInfo> list) {
        ApplicationInfo info;
        {
            for (Iterator<ApplicationInfo> iter = list.iterator(); iter.hasNext();) {
                info = iter.next();
                if (info.mPackageName.equals(pkg) && info.mClassName.equals(cls)) {
                    return info;
                }
            }
            info = null;
        }

        return info;
    }

    /**
     * First app of the package, whatever its class, or null.
     */
    private ApplicationInfo getAppInfoBy(String pkg, ArrayList<ApplicationInfo> list) {
        ApplicationInfo info;
        {
            for (Iterator<ApplicationInfo> iter = list.iterator(); iter.hasNext();) {
                info = iter.next();
                if (info.mPackageName.equals(pkg)) {
                    return info;
                }
            }
            info = null;
        }

        return info;
    }

    /**
     * Rotates main-menu seats after a reorder. Walking from the end, each item takes the cell of
     * the item before it, and the first item then gets startSeq. Going backwards matters:
     * forwards, each item would copy a cell that had just been overwritten. For views A, B, C on
     * seats 5, 6, 7 with startSeq 7, C gets 6, B gets 5 and A gets 7.
     */
    public void writeMainMenuSequenceChanges(int startSeq, SView[] seqs) {
        ArrayList<GnBasicInfo> updateList = new ArrayList<GnBasicInfo>();

        int length = seqs.length;
        Debug.asserts(length > 0, "length=" + length);
        if (length > 1) {

            // Each item takes over the seat of the item before it
            for (int i = length - 1; i > 0; --i) {

                GnBasicInfo info1 = (GnBasicInfo) seqs[i - 1].getInfo();
                GnBasicInfo info2 = (GnBasicInfo) seqs[i].getInfo();

                info2.mCellX = info1.mCellX;
                info2.mCellY = info1.mCellY;
                info2.mScreen = info1.mScreen;
                updateList.add(info2);
            }
        }

        GnBasicInfo info = (GnBasicInfo) seqs[0].getInfo();
        info.setCell(getCell(startSeq));

        updateList.add(info);

        opMainMenuUpdateToDB(updateList, LauncherSettings.MainMenu.CONTENT_URI);
    }

    /**
     * Creates an empty folder at page 0, cell 0 and returns null if it cannot be saved.
     */
    public UserFolder createMainMenuUserFolder() {
        ContentResolver cr = G.S.getContentResolver();
        UserFolder folder = new UserFolder(cr, LauncherSettings.MainMenu.CONTENT_URI);
        folder.mTitle = G.sRes.getText(R.string.folder_name);
        folder.setCell(new Cell(0, 0, 0, 1, 1));
        if (!folder.save(false, false)) {
            folder = null;
        }
        return folder;
    }

    /**
     * Moves two items into a new folder at the given cell; top-level items are taken off
     * mMainMenuList first. Items already inside a folder are not removed from that folder here,
     * and the new folder is not added to mMainMenuList. Returns null when the save fails.
     */
    public UserFolder createMainMenuUserFolder(GnBasicInfo info1, GnBasicInfo info2, Cell cell) {
        ContentResolver cr = G.S.getContentResolver();
        UserFolder folder = new UserFolder(cr, LauncherSettings.MainMenu.CONTENT_URI);
        folder.mTitle = G.sRes.getText(R.string.folder_name);
        folder.setCell(cell);

        if (info1.mFolder == null) {
            rmInfoFromMainMenuList(info1);
        }
        if (info2.mFolder == null) {
            rmInfoFromMainMenuList(info2);
        }

        folder.add(info1);
        folder.add(info2);
        if (!folder.save(false, false)) {
            folder = null;
        }
        return folder;
    }

    public boolean addApp2FolderOnMainMenu(final GnBasicInfo info, final Folder folder) {
        return addApp2FolderOnMainMenu(info, folder, -1);
    }

    /**
     * Adds an item to a main-menu folder at index, or at the end when index is -1. A full folder
     * shows a toast and returns false. A top-level item is first taken off mMainMenuList, an item
     * already in the folder is not added twice, and the folder's save result is returned.
     */
    public boolean addApp2FolderOnMainMenu(final GnBasicInfo info, final Folder folder, int index) {
        boolean saved;

        if(folder instanceof SuperFolder) {
            Debug.x("superFolder",folder.getTitle() + " folder ID = " + folder.mId + "  getDownloadingCount = " + ((SuperFolder)folder).mDownloadingAppCount + " getSize = " + folder.getSize() + " haveSpace = " + folder.isHaveSpace());
        }

        if (!folder.isHaveSpace()) {
            GnToast.showMessage(R.string.folder_full);
            saved = false;
        } else {

            if (info.mFolder == null) {
                rmInfoFromMainMenuList(info);
            }

            if (!folder.contains(info)) {

                if (index == -1) {
                    folder.add(info);
                } else {
                    folder.addAt(info, index);
                }
            }

            saved = folder.save(false, false);
        }
        return saved;
    }

    /**
     * Debug check against adding the same item twice.
     */
    public void addInfoToMainMenuList(GnBasicInfo info) {
        Debug.asserts(!mMainMenuList.contains(info), "info=" + info);
        mMainMenuList.add(info);
    }

    public void rmInfoFromMainMenuList(GnBasicInfo info) {
        ArrayList<GnBasicInfo> list = mMainMenuList;
        Debug.asserts(list.contains(info), "info=" + info);
        list.remove(info);
    }

    /**
     * Only shortcuts can fail: one without an icon or title must carry a wrapped
     * EXTRA_SHORTCUT_INTENT, from which completeAddShortcut builds the missing fields.
     */
    public boolean checkInfoOnCreate(GnBasicInfo info) {
        boolean result = true;
        if (info instanceof Shortcut) {
            Shortcut shortcut = (Shortcut) info;

            if (shortcut.mIcon == null || TextUtils.isEmpty(shortcut.mTitle)) {
                Intent intent = (Intent) shortcut.mIntent
                        .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                if (intent == null) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Updates are never rejected.
     */
    private boolean checkInfoOnUpdate(GnBasicInfo info) {
        return true;
    }

    /**
     * One predefined seat read from app_position; the seat stays a string until getAppInitSeat
     * parses it.
     */
    private static class AppInMainMenuSeat {
        public String mPackageName;

        public String mClassName;

        public String mSeat;
    }

    /**
     * A widget dropped during loading because a replacement provider is installed: the cell it
     * occupied and its old provider component.
     */
    public static class ReplaceInfo {
        public Cell mCell;

        public String mOldPackageName;

        public String mOldClassName;
    }
}
