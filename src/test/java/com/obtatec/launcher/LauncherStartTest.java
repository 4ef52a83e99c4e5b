/*
 * The start example: plays the phone's part through TestPhone (the apps the default layout names
 * are installed), starts GNLauncherActivity as Android would, lets the looper run,
 * checks that the default workspace stands on the desktop and writes the painted screen to
 * target/launcher.png.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {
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

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    @Test
    public void startShowsDefaultWorkspace() throws Exception {
        TestPhone.start();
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
