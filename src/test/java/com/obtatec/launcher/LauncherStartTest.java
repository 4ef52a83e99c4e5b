/*
 * The start example: plays the phone's part (the apps the default layout names are installed
 * with launcher activities), starts GNLauncherActivity as Android would, lets the looper run,
 * checks that the default workspace stands on the desktop and writes the painted screen to
 * target/launcher.png.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LauncherProvider;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {
    /** The apps that res/raw/default_workspace and bottom_tooler name: package, activity, label. */
    static final String[][] APPS = {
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

    static void installApps() {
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

    static GNLauncherActivity start() {
        // The firmware's ROM version, which the launcher compares across updates.
        ShadowSystemProperties.override("ro.gn.gnznvernumber", "ROM_V1");
        installApps();
        GNLauncherActivity activity = Robolectric.buildActivity(GNLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The component class names of the items on every desktop page. */
    static HashSet<String> desktopClasses() {
        HashSet<String> classes = new HashSet<String>();
        for (SView page : LayerManager.getDesktopLayer().getDesktopSView().getAllPages()) {
            ArrayList<SView> items = ((SGridSView) page).getAllSViews();
            for (SView sv : items) {
                GnBasicInfo info = (GnBasicInfo) sv.getInfo();
                if (info != null && info.getIntent() != null && info.getIntent().getComponent() != null) {
                    classes.add(info.getIntent().getComponent().getClassName());
                } else if (info != null) {
                    classes.add(info.getTitle());
                }
            }
        }
        return classes;
    }

    @Test
    public void startShowsDefaultWorkspace() throws Exception {
        start();
        assertTrue(G.mInited);
        HashSet<String> classes = desktopClasses();
        assertTrue(classes.toString(), classes.contains("com.android.settings.Settings"));
        assertTrue(classes.toString(), classes.contains("com.android.deskclock.DeskClock"));
        assertTrue(classes.toString(), classes.contains("com.android.music.MusicBrowserActivity"));
        assertTrue(classes.toString(), classes.contains("Tools"));

        Bitmap screen = Bitmap.createBitmap(G.mDisplayWidth, G.mDisplayHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The phone's wallpaper, which shows through the launcher's translucent surface.
        canvas.drawColor(Color.rgb(40, 60, 90));
        G.mLayerManager.draw(canvas);
        File out = new File("target/launcher.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
