/*
 * The phone's part in the tests: installs the apps that the default layout names, starts
 * GNLauncherActivity as Android does, runs the main looper with the clock moving (the
 * launcher's animators repost frames with no delay, so the clock must advance between them)
 * and touches the launcher's surface.
 */
package com.obtatec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LauncherProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

public class TestPhone {
    /** The apps that res/raw/default_workspace and bottom_tooler name: package, activity, label. */
    public static final String[][] APPS = {
        {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
        {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
        {"com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages"},
        {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
        {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
        {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
        {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
        {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
        {"com.android.settings", "com.android.settings.Settings", "Settings"},
        {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
        {"com.android.email", "com.android.email.activity.Welcome", "Email"},
        {"com.android.music", "com.android.music.MusicBrowserActivity", "Music"},
    };

    public static ActivityController<GNLauncherActivity> sController;

    public static void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] app : APPS) {
            ComponentName cn = new ComponentName(app[0], app[1]);
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = app[2];
            pm.addIntentFilterForActivity(cn, filter);
        }
        // Robolectric built the launcher's provider, and with it the default workspace, before
        // the apps above were there; on a phone they are installed first, so the provider is
        // built again over a fresh database.
        RuntimeEnvironment.getApplication().deleteDatabase("gioneelauncher.db");
        Robolectric.setupContentProvider(LauncherProvider.class, "com.obtatec.launcher.settings");
    }

    /** Installs the apps, starts the launcher through resume and lets it settle. */
    public static GNLauncherActivity start() {
        // The firmware's ROM version, which the launcher compares across updates.
        ShadowSystemProperties.override("ro.gn.gnznvernumber", "ROM_V1");
        // LauncherSettings.loadConfig scales the option-list sizes by the density in place, once
        // per process; Robolectric keeps the statics from test to test while each test's
        // application loads the config again, so the sizes are set back to one scaling of the
        // compiled dp values.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        LauncherSettings.GN_MENU_ITEM_WIDTH = (int) (187 * density);
        LauncherSettings.GN_MENU_ITEM_HEIGHT = (int) (44 * density);
        LauncherSettings.GN_MENU_ITEM_TEXT_SIZE = (int) (17 * density);
        installApps();
        sController = Robolectric.buildActivity(GNLauncherActivity.class).setup();
        // The window creates the launcher's surface, and surfaceCreated first has the surface
        // view read its attach info (which the widget views are attached with). Robolectric's
        // holder never reports a surface and has none to draw on, so only that step is played.
        G.mSurfaceCanvas.init();
        settle();
        return sController.get();
    }

    /**
     * Closes the launcher as Android does (pause, stop, destroy, which resets G). Call it after
     * each test that started the launcher: G's state is static and outlives the test, and the
     * next test's start would otherwise reuse the previous launcher's layers and receivers.
     */
    public static void stop() {
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    /**
     * Runs the main looper for ms of phone time, advancing the clock between tasks. Tasks due
     * later stay queued (runOneTask would run them at once and move the clock to them, so a
     * long press would fire during a short pause), and the clock ends at now + ms.
     */
    public static void settle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.equals(Duration.ZERO) || next.toMillis() > end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
                return;
            }
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    public static void settle() {
        settle(3000);
    }

    /** Sends one touch event at x,y to the launcher's surface, as the window would. */
    public static void touch(int action, float x, float y, long downTime) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        G.mSurfaceCanvas.dispatchTouchEvent(ev);
        ev.recycle();
        settle(20);
    }

    public static void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
        settle();
    }

    /** Presses at (x0,y0) past the long-press time, then moves in steps to (x1,y1) and lifts. */
    public static void longPressDrag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0, down);
        settle(1000);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
        }
        settle(600);
        touch(MotionEvent.ACTION_UP, x1, y1, down);
        settle();
    }

    /** Taps the middle of a launcher view, wherever its layers have put it on the screen. */
    public static void tapView(com.obtatec.launcher.sview.SView sv) {
        int[] loc = new int[2];
        sv.getLocationInWindow(loc);
        tap(loc[0] + sv.getW() / 2, loc[1] + sv.getH() / 2);
    }

    /** Presses and releases a key as the window delivers it: through the activity's decor view. */
    public static void pressKey(android.app.Activity activity, int keyCode) {
        android.view.View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Installs one more app with a launcher activity (before start(), as if it came with the phone). */
    public static void installApp(String pkg, String cls, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** A quick swipe from (x0,y0) to (x1,y1). */
    public static void swipe(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0, down);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, down);
        }
        touch(MotionEvent.ACTION_UP, x1, y1, down);
        settle();
    }
}
