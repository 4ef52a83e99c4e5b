/*
 * The launcher's receivers and settings observers, each sent what other apps and the phone send:
 * install/uninstall-shortcut and install-widget broadcasts, the backup app's broadcasts, the
 * upgrade checker's result, package added/removed broadcasts and changes of the two settings.
 */
package com.obtatec.launcher.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * Each test starts the launcher with TestPhone.start. It calls TestPhone.settle after its
 * broadcasts or settings changes, and only then checks the database, the desktop views or the sent
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiversTest {
    static final Uri FAVORITES = LauncherSettings.Favorites.CONTENT_URI;
    static final Uri MAIN_MENU = LauncherSettings.MainMenu.CONTENT_URI;

    /**
     * Broadcasts are sent through this application, and lastSent reads back what it sent.
     */
    final Context mContext = RuntimeEnvironment.getApplication();

    /** The launcher's background queries (AsyncTask) run at once, so each test sees their result. */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    /**
     * Counts the rows matching the selection. Because args is varargs, a selection with no "?"
     * passes an empty array.
     */
    int count(Uri uri, String selection, String... args) {
        Cursor c = mContext.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The titles and the component classes of everything on the desktop pages. */
    static ArrayList<String> desktopItems() {
        // Walks every desktop page as an SGridSView and adds each item's title. When the item's
        // intent has a component, it also adds the class name, so shortcuts are found by title and
        // apps by class name. String.valueOf turns a null title into "null".
        ArrayList<String> items = new ArrayList<String>();
        for (SView page : LayerManager.getDesktopLayer().getDesktopSView().getAllPages()) {
            for (SView sv : ((SGridSView) page).getAllSViews()) {
                GnBasicInfo info = (GnBasicInfo) sv.getInfo();
                items.add(String.valueOf(info.getTitle()));
                if (info.getIntent() != null && info.getIntent().getComponent() != null) {
                    items.add(info.getIntent().getComponent().getClassName());
                }
            }
        }
        return items;
    }

    /** What a browser sends to put a bookmark on the desktop. */
    static Intent bookmark(String name, String url, String action) {
        // The shortcut intent views the URL, and the icon is a blank 96 by 96 bitmap. The same
        // helper serves both install and uninstall; only the action changes.
        Intent i = new Intent(action);
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        return i;
    }

    @Test
    public void installShortcutPutsOneShortcutOnTheDesktop() {
        TestPhone.start();
        mContext.sendBroadcast(bookmark("News", "http://example.com/", InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT));
        TestPhone.settle();
        // Exactly one: a second receiver for the same broadcast would place it twice.
        assertEquals(1, count(FAVORITES, "title=? and container=-1", "News"));
        // The check covers both the stored row and the live desktop views.
        assertTrue(desktopItems().contains("News"));

        // One sent with no icon at all still lands, with the default icon.
        Intent noIcon = bookmark("Mail", "http://example.org/", InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT);
        // Removes only the icon extra, leaving the name and the intent in place.
        noIcon.removeExtra(Intent.EXTRA_SHORTCUT_ICON);
        mContext.sendBroadcast(noIcon);
        TestPhone.settle();
        assertEquals(1, count(FAVORITES, "title=? and container=-1", "Mail"));
        assertTrue(desktopItems().contains("Mail"));
    }

    @Test
    public void installShortcutWithDuplicateFalseIsRefusedWhenItExists() {
        TestPhone.start();
        Intent i = bookmark("News", "http://example.com/", InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT);
        mContext.sendBroadcast(i);
        TestPhone.settle();
        // The same intent object is sent again. The first send had no "duplicate" extra. With
        // false, the count stays at 1; with true, a second row appears.
        i.putExtra("duplicate", false);
        mContext.sendBroadcast(i);
        TestPhone.settle();
        assertEquals(1, count(FAVORITES, "title=?", "News"));
        i.putExtra("duplicate", true);
        mContext.sendBroadcast(i);
        TestPhone.settle();
        assertEquals(2, count(FAVORITES, "title=?", "News"));
    }

    @Test
    public void uninstallShortcutRemovesTheMatchingShortcut() {
        TestPhone.start();
        mContext.sendBroadcast(bookmark("News", "http://example.com/", InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT));
        // Two shortcuts with the same name but different URLs, both sent before a single settle.
        mContext.sendBroadcast(bookmark("News", "http://example.org/", InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT));
        TestPhone.settle();
        // The uninstall carries the example.com intent, so only that shortcut should match.
        mContext.sendBroadcast(bookmark("News", "http://example.com/", UninstallShortcutReceiver.ACTION_UNINSTALL_SHORTCUT));
        TestPhone.settle();
        // Only the shortcut whose intent matches goes; the other of the same name stays.
        Cursor c = mContext.getContentResolver().query(FAVORITES, new String[] {"intent"}, "title=?", new String[] {"News"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored intent string is also passed as the failure message, so a failing run shows
        // what was kept.
        assertTrue(c.getString(0), c.getString(0).contains("example.org"));
        c.close();
        // The desktop views must agree with the table and keep exactly one "News" item.
        assertEquals(1, java.util.Collections.frequency(desktopItems(), "News"));
    }

    static final ComponentName CLOCK_WIDGET = new ComponentName("com.android.deskclock",
            "com.android.alarmclock.DigitalAppWidgetProvider");

    Intent installWidget(ComponentName cn) {
        Intent i = new Intent("com.obtatec.launcher.action.INSTALL_WIDGET");
        i.putExtra("intall_widget_packageName", cn.getPackageName());
        i.putExtra("intall_widget_className", cn.getClassName());
        // The answer returns this flag so that the sender can match it to the request.
        i.putExtra("install_widget_flagId", "request-7");
        return i;
    }

    Intent lastSent(String action) {
        // Scans every broadcast the application has sent and keeps the last one with the action,
        // or returns null if none was sent.
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void installWidgetPlacesTheWidgetAndAnswers() {
        // The provider is registered with the shadow AppWidgetManager before the launcher starts,
        // with a minimum size of 200 by 100.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = CLOCK_WIDGET;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = CLOCK_WIDGET.getPackageName();
        info.providerInfo.name = CLOCK_WIDGET.getClassName();
        info.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = CLOCK_WIDGET.getPackageName();
        info.minWidth = 200;
        info.minHeight = 100;
        shadowOf(AppWidgetManager.getInstance(mContext)).addInstalledProvider(info);
        TestPhone.start();

        mContext.sendBroadcast(installWidget(CLOCK_WIDGET));
        TestPhone.settle();
        Intent answer = lastSent("com.obtatec.launcher.send.INSTALL_WIDGET_RESULT");
        assertEquals("request-7", answer.getStringExtra("install_widget_request_flag"));
        // A result flag of 0 comes with a widget id, and exactly one favorites row of itemType 4
        // carries that id.
        assertEquals(0, answer.getIntExtra("install_widget_result_flag", -1));
        int widgetId = answer.getIntExtra("_install_widget_result_widget_id", -1);
        assertEquals(1, count(FAVORITES, "itemType=4 and appWidgetId=?", String.valueOf(widgetId)));
    }

    @Test
    public void installWidgetOfUnknownProviderAnswersOther() {
        TestPhone.start();
        mContext.sendBroadcast(installWidget(new ComponentName("com.example", "com.example.NoWidget")));
        TestPhone.settle();
        // For a provider that is not installed, the answer has flag 3 and no widget row is
        // written.
        assertEquals(3, lastSent("com.obtatec.launcher.send.INSTALL_WIDGET_RESULT")
                .getIntExtra("install_widget_result_flag", -1));
        assertEquals(0, count(FAVORITES, "itemType=4"));
    }

    @Test
    public void backupReadsAndRestoresTheDesktopSettings() {
        GNLauncherActivity first = TestPhone.start();
        mContext.sendBroadcast(new Intent("com.obtatec.launcher.getDesktopSettingData"));
        TestPhone.settle();
        // The settings come back as ten dash-separated fields.
        assertEquals("5-true-2-1-false-false-true-true-0.0-1",
                lastSent("com.obtatec.launcher.sendDesktopSettingData")
                        .getStringExtra("com.obtatec.launcher.desktopSettingData"));

        Intent restore = new Intent("com.obtatec.launcher.recreate");
        // This string differs from the one read above in several fields. After the restart the
        // test expects six pages, G.mHomeScreen 3 and wallpaper scrolling off.
        restore.putExtra("com.obtatec.launcher.desktopSettingData", "6-false-3-1-true-false-true-true-0.5-2");
        mContext.sendBroadcast(restore);
        TestPhone.settle();
        // The launcher starts again over the restored settings: six pages, home on the fourth.
        assertNotSame(first, TestPhone.sController.get());
        assertEquals(6, LayerManager.getDesktopLayer().getDesktopSView().getAllPages().size());
        assertEquals(3, G.mHomeScreen);
        assertFalse(G.mIsWallpaperScroll);
        // Reading the settings again gives the restored string back unchanged.
        mContext.sendBroadcast(new Intent("com.obtatec.launcher.getDesktopSettingData"));
        TestPhone.settle();
        assertEquals("6-false-3-1-true-false-true-true-0.5-2",
                lastSent("com.obtatec.launcher.sendDesktopSettingData")
                        .getStringExtra("com.obtatec.launcher.desktopSettingData"));
    }

    @Test
    public void upgradeResultOpensTheUpgradeDialog() {
        // The phone has the upgrade app; the application looks for it when it starts.
        G.mLauncherApp.UPGRADE_SUPPORT = true;
        // The flag is set before start, so the launcher comes up with upgrade support on.
        GNLauncherActivity launcher = TestPhone.start();
        Intent result = new Intent("com.obtatec.launcher.action_appupgrade_check_update_result");
        result.putExtra("result", true);
        mContext.sendBroadcast(result);
        TestPhone.settle();
        // A true result makes the launcher start an activity whose action and "package" extra are
        // checked below.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.obtatec.appupgrade.action.GN_APP_UPGRAGE_SHOW_DIALOG", started.getAction());
        assertEquals("com.obtatec.launcher", started.getStringExtra("package"));
    }

    @Test
    public void installedAppJoinsTheMainMenuAndRemovedAppLeavesEverywhere() {
        TestPhone.start();
        ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // The MAIN/LAUNCHER filter makes the package manager report the activity as launchable,
        // under the label "Notes".
        pm.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, filter);
        // The package name travels in the "package:" data address of the broadcast.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        TestPhone.settle();
        // The app must reach both the stored table and the in-memory list.
        assertEquals(1, count(MAIN_MENU, "packageName=?", "com.example.notes"));
        assertTrue(mainMenuPackages().contains("com.example.notes"));

        // The music browser is on the desktop from the start, so the removal has something to take
        // away.
        assertTrue(desktopItems().contains("com.android.music.MusicBrowserActivity"));
        // The package leaves the package manager before the removal broadcast is sent.
        pm.deletePackage("com.android.music");
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.music")));
        TestPhone.settle();
        assertFalse(mainMenuPackages().contains("com.android.music"));
        assertEquals(0, count(MAIN_MENU, "packageName=?", "com.android.music"));
        assertFalse(desktopItems().contains("com.android.music.MusicBrowserActivity"));
        // The pattern matches any stored intent that names a component in the music package,
        // written as "package/class".
        assertEquals(0, count(FAVORITES, "intent like ?", "%com.android.music/%"));
    }

    static ArrayList<String> mainMenuPackages() {
        ArrayList<String> packages = new ArrayList<String>();
        // Reads the in-memory app list from G.mDataModel rather than the table.
        for (ApplicationInfo app : G.mDataModel.getAppInfoList()) {
            packages.add(app.mPackageName);
        }
        return packages;
    }

    @Test
    public void guestModeAndVibrationSettingsReachTheLauncher() {
        TestPhone.start();
        // Both flags start off once the launcher is running.
        assertFalse(G.mGioneeGuestModeEnabled);
        assertFalse(G.mVibrationOpen);
        ContentResolver cr = mContext.getContentResolver();
        // Guest mode lives in the secure settings and vibration in the system settings; a value of
        // 1 turns each on.
        Settings.Secure.putInt(cr, "gionee_guest_mode", 1);
        Settings.System.putInt(cr, "selectapp_vibration_enabled", 1);
        TestPhone.settle();
        assertTrue(G.mGioneeGuestModeEnabled);
        assertTrue(G.mVibrationOpen);
        // Any value but 1 turns them off again.
        Settings.Secure.putInt(cr, "gionee_guest_mode", 2);
        TestPhone.settle();
        // After the change to 2, only guest mode is checked again, and it is off.
        assertFalse(G.mGioneeGuestModeEnabled);
    }
}
