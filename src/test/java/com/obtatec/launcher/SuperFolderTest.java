/*
 * The super folder of the default main menu (app_position's "Media"): a tap on it in the main
 * menu opens it in the super folder's own panel with its items, and a tap on an item there
 * starts that app.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.layers.SuperFolderCenterLayer;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SuperFolderTest {
    @After
    public void tearDown() {
        TestPhone.stop();
    }

    /** Taps the centre of sv as it is placed on screen. */
    static void tapView(SView sv, int dy) {
        int[] loc = new int[2];
        sv.getLocationInWindow(loc);
        TestPhone.tap(loc[0] + sv.getW() / 2, loc[1] + dy);
    }

    @Test
    public void superFolderOpensFromMainMenuAndStartsItsApp() {
        TestPhone.start();
        // The main-menu button in the middle of the hot seat.
        SView menuButton = null;
        Layer hotseat = LayerManager.getHotseatLayer();
        for (int i = 0; i < hotseat.getChildCount(); i++) {
            if (hotseat.getChildAt(i).getInfo() instanceof com.obtatec.launcher.structs.GnMainMenu) {
                menuButton = hotseat.getChildAt(i);
            }
        }
        tapView(menuButton, menuButton.getH() / 2);
        SGridSView firstPage = (SGridSView) LayerManager.getCategoryMainMenuLayer()
                .getMainMenu().getPager().getPage(0);
        SView media = null;
        for (SView sv : firstPage.getAllSViews()) {
            if (sv.getInfo() instanceof SuperFolder) {
                media = sv;
            }
        }
        assertNotNull(media);
        assertEquals("Media", ((SuperFolder) media.getInfo()).getTitle());

        tapView(media, media.getH() / 2);
        assertEquals(FolderLayer.OPENED, FolderLayer.sStatus);
        SView center = LayerManager.getFolderLayer().getChildAt(0);
        assertTrue(center instanceof SuperFolderCenterLayer);
        Layer items = ((SuperFolderCenterLayer) center).getPlayerHostLayer();
        assertEquals(1, items.getChildCount());
        SView music = items.getChildAt(0);
        assertEquals("Music", ((GnBasicInfo) music.getInfo()).getTitle());

        // The icon's upper part (the folder's bottom link strip covers its lower edge).
        tapView(music, music.getH() / 4);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.android.music.MusicBrowserActivity",
                started.getComponent().getClassName());
    }
}
