/*
 * Turning desktop pages by swiping on the launcher's surface: the page follows the finger and
 * stops at the last page without loop, and every style the effect factory gives (the 2D effects
 * and the 3D ones of EffecterLandalia) draws a half-turned page and leaves the pages clean after
 * the turn.
 */
package com.obtatec.launcher.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageTurnTest {
    @After
    public void closeLauncher() {
        TestPhone.stop();
    }

    /** A swipe across empty desktop space, leftwards (to the next page) or rightwards. */
    static void swipe(boolean toNext) {
        if (toNext) {
            TestPhone.swipe(600, 640, 100, 640);
        } else {
            TestPhone.swipe(100, 640, 600, 640);
        }
    }

    @Test
    public void swipeTurnsPagesAndStopsAtTheLastWithoutLoop() {
        TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        int home = desktop.getCurPageIndex();
        int count = desktop.getPageCount();
        assertTrue(count > home + 1);

        swipe(true);
        assertEquals(home + 1, desktop.getCurPageIndex());
        assertEquals(home + 1, G.getCurScreenIndex());
        swipe(false);
        assertEquals(home, desktop.getCurPageIndex());

        for (int i = home; i < count - 1; i++) {
            swipe(true);
        }
        assertEquals(count - 1, desktop.getCurPageIndex());
        swipe(true);
        assertEquals(count - 1, desktop.getCurPageIndex());
    }

    @Test
    public void quickFlickAtTheEndOfASlowDragTurnsThePage() {
        TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        int home = desktop.getCurPageIndex();
        // A slow start, then a flick; 160 px in all, less than a third of the page.
        long down = SystemClock.uptimeMillis();
        TestPhone.touch(MotionEvent.ACTION_DOWN, 600, 640, down);
        for (int x = 590; x >= 560; x -= 10) {
            TestPhone.settle(100);
            TestPhone.touch(MotionEvent.ACTION_MOVE, x, 640, down);
        }
        for (int x = 520; x >= 440; x -= 40) {
            TestPhone.touch(MotionEvent.ACTION_MOVE, x, 640, down);
        }
        TestPhone.touch(MotionEvent.ACTION_UP, 440, 640, down);
        TestPhone.settle();
        assertEquals(home + 1, desktop.getCurPageIndex());
    }

    @Test
    public void everyEffectStyleDrawsTheTurnAndLeavesPagesClean() {
        TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        int home = desktop.getCurPageIndex();
        Bitmap frame = Bitmap.createBitmap(G.mDisplayWidth, G.mDisplayHeight, Bitmap.Config.ARGB_8888);
        for (int style = 1; style <= 14; style++) {
            // What EffectListActivity announces after a pick.
            G.mNotification.setAndNotify(DataModel.EF_Desktop_Setting_DesktopEffects_Changed, String.valueOf(style));
            TestPhone.settle(100);
            Effecter effecter = desktop.getEffecter();
            assertEquals(EffecterFactory.creator(style).getClass(), effecter.getClass());

            // Half a page to the left, one frame drawn mid-turn, then the finger lifts.
            long down = SystemClock.uptimeMillis();
            TestPhone.touch(MotionEvent.ACTION_DOWN, 600, 640, down);
            for (int x = 550; x >= 250; x -= 50) {
                TestPhone.touch(MotionEvent.ACTION_MOVE, x, 640, down);
            }
            G.mLayerManager.draw(new Canvas(frame));
            TestPhone.touch(MotionEvent.ACTION_UP, 250, 640, down);
            TestPhone.settle();

            assertEquals("style " + style, home + 1, desktop.getCurPageIndex());
            for (int i = 0; i < desktop.getPageCount(); i++) {
                SView page = desktop.getPage(i);
                assertTrue("style " + style + " page " + i, page.isVisible());
                assertTrue("style " + style + " page " + i, page.getEffectMatrix().isIdentity());
                assertTrue("style " + style + " page " + i, page.getPostMatrix().isIdentity());
            }
            swipe(false);
            assertEquals("style " + style, home, desktop.getCurPageIndex());
        }
    }
}
