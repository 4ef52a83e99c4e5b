/*
 * Handles two broadcasts that back up and restore launcher state. The restore action parses a
 * hyphen-separated settings string into the launcherPreference store. It then gives every stored
 * itemType 4 row a fresh widget id, deleting rows that cannot be bound and updating the rest in
 * one provider batch, and recreates the launcher activity. The query action builds the same string
 * from stored preferences, with defaults for missing keys, and broadcasts it back under the same
 * extra key. getDesktopSettingData writes its ten fields in the order recoverDesktopSetting reads
 * them, so the two must change together.
 */
package com.obtatec.launcher.manager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.exception.DataCorruptException;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Settings are restored before widgets; a missing extras bundle skips the settings step,
        // but widgets are still rebound.
        if (ACTION.equals(action)) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String setting = bundle.getString(KEY);
                    // Parse errors from a short or malformed string surface as
                    // NumberFormatException or an index exception and are turned into
                    // DataCorruptException, so one handler below deals with both.
                    try {
                        recoverDesktopSetting(setting, context);
                    } catch (NumberFormatException e) {
                        throw new DataCorruptException();
                    } catch (IndexOutOfBoundsException e) {
                        throw new DataCorruptException();
                    }
                }
                recoverWidget(context);
            } catch (DataCorruptException e) {
                Log.d("Launcher-BackupReceiver", "the data recovered is corrupted", e);
                // On corrupt data the launcher wipes its own data and restarts rather than run
                // with partly restored state; when the settings step throws, widget recovery is
                // skipped.
                Utilities.clearSelfDataAndRestart(context);
            }
            // Recreation runs whether or not recovery succeeded, so a running launcher reloads the
            // restored preferences and widget rows.
            if (G.mLauncherActivity != null) {
                G.mLauncherActivity.recreate();
            }
        } else if (ACTION_GET_DESKTOP_SETTING_DATA.equals(action)) {
            String data = getDesktopSettingData(context);
            Bundle bundle = new Bundle();
            bundle.putString(KEY, data);
            // The reply uses KEY, the same extra the restore branch reads, so the returned string
            // can be sent back unchanged to restore.
            Intent newintent = new Intent(ACTION_SEND_DESKTOP_SETTING_DATA);
            newintent.putExtras(bundle);
            context.sendBroadcast(newintent);
        }
    }

    /**
     * Loads every itemType 4 row, sorts each into a deletion list or an update list with a newly
     * bound id, and hands both lists to backupOP.
     */
    private void recoverWidget(Context context) {
        if (G.mLauncherAppWidgetHost == null) {
            G.mLauncherAppWidgetHost = new LauncherAppWidgetHost(context, APPWIDGET_HOST_ID);
        }
        // deleteHost releases every id the host held, so the ids stored in the rows are stale from
        // here on and each row needs a new one.
        G.mLauncherAppWidgetHost.deleteHost();
        G.mLauncherAppWidgetHost.startListening();
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, "itemType=?",
                new String[] {"4"}, null);

        final ArrayList<Widget> widgets = new ArrayList<Widget>();

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (c != null) {
            try {
                final int idIndex = c.getColumnIndexOrThrow("_id");
                final int intentIndex = c.getColumnIndexOrThrow("intent");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                final int spanXIndex = c.getColumnIndexOrThrow("spanX");
                final int spanYIndex = c.getColumnIndexOrThrow("spanY");
                final int itemTypeIndex = c
                        .getColumnIndexOrThrow("itemType");
                final int appWidgetIdIndex = c
                        .getColumnIndexOrThrow("appWidgetId");

                Widget widget;
                while (c.moveToNext()) {
                    widget = new Widget(cr, LauncherSettings.Favorites.CONTENT_URI);
                    widget.mId = c.getLong(idIndex);

                    // An intent that fails to parse stays null, which sends the row to the
                    // deletion list below.
                    if (c.getString(intentIndex) != null) {
                        try {
                            widget.mIntent = Intent.parseUri(c.getString(intentIndex), 0);
                        } catch (URISyntaxException e) {
                            widget.mIntent = null;
                        }
                    }
                    widget.mCellX = c.getInt(cellXIndex);

                    widget.mCellY = c.getInt(cellYIndex);
                    widget.mScreen = c.getInt(screenIndex);
                    widget.mSpanX = c.getInt(spanXIndex);
                    widget.mSpanY = c.getInt(spanYIndex);

                    widget.mItemType = c.getInt(itemTypeIndex);
                    Debug.asserts(
                            widget.mItemType == 4,
                            "widget.mItemType=" + widget.mItemType);
                    // The stored id is read here but is replaced by a newly allocated one when
                    // binding succeeds.
                    widget.mWidgetID = c.getInt(appWidgetIdIndex);
                    widgets.add(widget);
                }
            } finally {
                c.close();
            }
        }
        ArrayList<Widget> dangList = new ArrayList<Widget>();
        ArrayList<Widget> UpdateList = new ArrayList<Widget>();
        if (widgets.size() > 0) {
            for (Widget w : widgets) {
                Intent it = w.mIntent;
                // A row is deleted when it has no intent, no component, or a provider that
                // declares a configuration activity; only the others are bound.
                if (it == null) {
                    dangList.add(w);
                    continue;
                }
                ComponentName cn = it.getComponent();
                if (cn == null) {
                    dangList.add(w);
                    continue;
                }
                if (isConfig(context, cn)) {
                    dangList.add(w);
                    continue;
                }
                // The INVALID_APPWIDGET_ID sentinel tells the catch block whether allocation
                // happened, so only a real id is released when binding throws; the row is then
                // deleted.
                int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                try {
                    appWidgetId = G.mLauncherAppWidgetHost.allocateAppWidgetId();
                    appWidgetManager.bindAppWidgetId(appWidgetId, cn);
                    w.mWidgetID = appWidgetId;
                    UpdateList.add(w);
                } catch (Exception e) {
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        G.mLauncherAppWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                    dangList.add(w);
                }
            }
        }
        backupOP(dangList, UpdateList);
    }

    /**
     * Expects at least ten hyphen-separated fields typed int, boolean, int, int, four booleans,
     * float and string, stored in that order under the keys below. For example
     * "5-true-2-3-false-false-true-true-0.5-classic" sets screenTotal to 5 and home_screenNum to
     * 2. A null string changes nothing.
     */
    private void recoverDesktopSetting(String setting, Context context) throws DataCorruptException {
        if (setting != null) {
            Log.d("launcher-dev", "recoverDesktopSetting data=" + setting);
            String[] splitStrs = setting.split("-");
            int screenTotal = Integer.parseInt(splitStrs[0]);
            // A screen total of zero or less is rejected as corrupt before anything is written.
            if (screenTotal <= 0) {
                throw new DataCorruptException();
            }
            SharedPreferences settings = context.getSharedPreferences("launcherPreference",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("screenTotal", screenTotal);
            // Boolean.parseBoolean never throws: any text other than true, in any case, is stored
            // as false.
            edit.putBoolean("wallpaper_scrolling", Boolean.parseBoolean(splitStrs[1]));
            edit.putInt("home_screenNum", Integer.parseInt(splitStrs[2]));
            edit.putInt("taobao_market_home", Integer.parseInt(splitStrs[3]));
            edit.putBoolean("desktop_loop", Boolean.parseBoolean(splitStrs[4]));
            edit.putBoolean("main_menu_loop", Boolean.parseBoolean(splitStrs[5]));
            edit.putBoolean("gesture_up", Boolean.parseBoolean(splitStrs[6]));
            edit.putBoolean("gesture_down", Boolean.parseBoolean(splitStrs[7]));
            edit.putFloat("wallpaper_pos", Float.parseFloat(splitStrs[8]));
            // Fewer than ten fields throw an index exception; split also drops a trailing empty
            // field, so an empty effect counts as missing. Because commit comes last, any failure
            // leaves the stored preferences untouched.
            edit.putString("desktopEffects", splitStrs[9]);
            edit.commit();
        }
    }

    /**
     * Serialises the ten preferences in the order recoverDesktopSetting parses them, using
     * LauncherSettings defaults for keys never saved; booleans print as true or false and the
     * float in its Java string form, such as 0.5, which the parser reads back.
     */
    private String getDesktopSettingData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("launcherPreference",
                Context.MODE_PRIVATE);
        // get screenTotal
        int screenTotal = sharedPreferences.getInt("screenTotal",
                LauncherSettings.DEFAULT_SCREEN_COUNT);
        String data = screenTotal + "-";
        // get isWallpaperScroll
        boolean isWallpaperScroll = sharedPreferences.getBoolean("wallpaper_scrolling",
                LauncherSettings.bEnableWallpaperScroll);
        data = data + isWallpaperScroll + "-";
        // get homeScreen
        int homeScreen = sharedPreferences.getInt("home_screenNum",
                LauncherSettings.DEFAULT_HOME_SCREEN);
        data = data + homeScreen + "-";
        // get taoBaoMarketScreen
        int taoBaoMarketScreen = sharedPreferences.getInt("taobao_market_home",
                LauncherSettings.DEFALUT_TAOBAO_MARKET_SCREEN);
        data = data + taoBaoMarketScreen + "-";
        // isDeskTopLoop
        boolean isDeskTopLoop = sharedPreferences.getBoolean("desktop_loop",
                LauncherSettings.isDesktopLoop);
        data = data + isDeskTopLoop + "-";
        // isMainMenuLoop
        boolean isMainMenuLoop = sharedPreferences.getBoolean("main_menu_loop",
                LauncherSettings.bEnableMainMenuLoop);
        data = data + isMainMenuLoop + "-";
        // isGestureUp
        boolean isGestureUp = sharedPreferences.getBoolean("gesture_up",
                LauncherSettings.bEnableGestureUp);
        data = data + isGestureUp + "-";
        // isGestureDown
        boolean isGestureDown = sharedPreferences.getBoolean("gesture_down",
                LauncherSettings.bEnableGestureDown);
        data = data + isGestureDown + "-";
        // closeWallpaperScrollPosX
        float closeWallpaperScrollPosX = sharedPreferences.getFloat("wallpaper_pos",
                LauncherSettings.DEFAULT_WALLPAPER_POS);
        data = data + closeWallpaperScrollPosX + "-";
        // desktopEffect
        String desktopEffect = sharedPreferences.getString("desktopEffects",
                LauncherSettings.DESKTOP_EFFECT_TYPE);
        data = data + desktopEffect;
        Log.d("launcher-dev", "getDesktopSettingData data=" + data);
        return data;
    }

    /**
     * Deletes each row of delList and writes the new appWidgetId into each row of updateList,
     * addressing rows by mId, in a single applyBatch call on the settings authority. Returns true
     * when there is nothing to do or the batch returns a result, and false when it returns null or
     * throws.
     */
    private boolean backupOP(ArrayList<Widget> delList, ArrayList<Widget> updateList) {
        // delete widgets that could not be restored
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Widget w : delList) {
            Uri uri = ContentUris.withAppendedId(LauncherSettings.Favorites.CONTENT_URI, w.mId);
            ContentProviderOperation.Builder delOp = ContentProviderOperation.newDelete(uri);
            ContentProviderOperation operation = delOp.build();
            operations.add(operation);
        }
        // store the newly bound widget ids
        for (Widget w : updateList) {
            Uri uri = ContentUris.withAppendedId(LauncherSettings.Favorites.CONTENT_URI, w.mId);
            ContentProviderOperation.Builder bOp = ContentProviderOperation.newUpdate(uri);
            bOp.withValue("appWidgetId", w.mWidgetID);
            ContentProviderOperation operation = bOp.build();
            operations.add(operation);
        }

        boolean applied = true;
        if (operations.size() == 0) {
            return true;
        }
        ContentResolver cr = G.mLauncherApp.getContentResolver();
        try {
            applied = true;
            if (cr.applyBatch("com.obtatec.launcher.settings", operations) != null) {
                applied = true;
            } else {
                applied = false;
            }
        } catch (Exception ex) {
            applied = false;
        }
        return applied;
    }

    private boolean isConfig(Context context, ComponentName cn) {
        // True only when an installed provider matches the component and declares a configure
        // activity; a component with no installed provider gives false, so binding is still tried
        // for it.
        List<AppWidgetProviderInfo> providers = DataModel.getInstalledWigetProviders(context);
        for (AppWidgetProviderInfo provider : providers) {
            if (provider.provider.equals(cn) && (provider.configure != null)) {
                return true;
            }
        }
        return false;
    }

    static final int APPWIDGET_HOST_ID = 1024;
    private static final String ACTION = "com.obtatec.launcher.recreate";
    private static final String ACTION_GET_DESKTOP_SETTING_DATA = "com.obtatec.launcher.getDesktopSettingData";
    private static final String ACTION_SEND_DESKTOP_SETTING_DATA = "com.obtatec.launcher.sendDesktopSettingData";
    /**
     * Extra key for the settings string, used both for incoming restore data and for the outgoing
     * reply.
     */
    private static final String KEY = "com.obtatec.launcher.desktopSettingData";
}
