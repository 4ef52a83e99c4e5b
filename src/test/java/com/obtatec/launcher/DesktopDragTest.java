/*
 * Dragging icons on the desktop as a user does: long press, move, drop. The icon's new place must
 * be on the page and in the provider's favorites table; icons in the way are pushed aside; held at
 * the page's edge, the drag turns the page and the icon lands on the next page.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtatec.launcher.layers.DesktopDraggingObserver;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopDragTest {
    @After
    public void tearDown() {
        TestPhone.stop();
    }

    /** Screen x of the centre of desktop column cx. */
    static float cellX(int cx) {
        return cx * LauncherSettings.CELL_WIDTH + LauncherSettings.CELL_WIDTH / 2;
    }

    /** Screen y of the centre of desktop row cy (the desktop sits under the deletion bar). */
    static float cellY(int cy) {
        return LauncherSettings.DEL_LAYER_HEIGHT + cy * LauncherSettings.CELL_HEIGHT
                + LauncherSettings.CELL_HEIGHT / 2;
    }

    /**
     * Screen x over the centre of column cx while a drag runs: the desktop then shrinks to
     * SCALE_X of its size, offset by TRANS_X of its width.
     */
    static float dragX(int cx) {
        return cellX(cx) * DesktopDraggingObserver.SCALE_X
                + DesktopDraggingObserver.TRANS_X * LayerManager.getDesktopLayer().getW();
    }

    /** Screen y over the centre of row cy while a drag runs. */
    static float dragY(int cy) {
        float pageY = cy * LauncherSettings.CELL_HEIGHT + LauncherSettings.CELL_HEIGHT / 2;
        return LauncherSettings.DEL_LAYER_HEIGHT + pageY * DesktopDraggingObserver.SCALE_Y
                + DesktopDraggingObserver.TRANS_Y * LayerManager.getDesktopLayer().getH();
    }

    /**
     * Long press at (x0,y0) (the centre of an icon), then one move just past the touch slop,
     * which starts the drag there: the dragged icon then trails the finger by the slop, plus the
     * pixel the gesture detector pulls back on each axis (y counts as moved up). Returns the down
     * time for the moves that follow.
     */
    static long pickUp(float x0, float y0) {
        long down = SystemClock.uptimeMillis();
        TestPhone.touch(MotionEvent.ACTION_DOWN, x0, y0, down);
        TestPhone.settle(1000);
        TestPhone.touch(MotionEvent.ACTION_MOVE, x0 + SLOP_X, y0, down);
        return down;
    }

    static final int SLOP_X = SView.DefaultMoveDeterminator.PRESS_SLOP + 1;

    /** Moves the finger in steps so the dragged icon's centre goes from (x0,y0) to (x1,y1). */
    static void moveIcon(float x0, float y0, float x1, float y1, long down) {
        for (int i = 1; i <= 10; i++) {
            TestPhone.touch(MotionEvent.ACTION_MOVE, SLOP_X - 1 + x0 + (x1 - x0) * i / 10,
                    1 + y0 + (y1 - y0) * i / 10, down);
        }
    }

    /** Lifts the finger where the dragged icon's centre is at (x,y). */
    static void dropIcon(float x, float y, long down) {
        TestPhone.touch(MotionEvent.ACTION_UP, SLOP_X - 1 + x, 1 + y, down);
        TestPhone.settle();
    }

    /**
     * Drags the icon centred at (x0,y0) until its centre is at (x1,y1), rests there past the
     * 600 ms the launcher waits before pushing or merging, and drops it.
     */
    static void drag(float x0, float y0, float x1, float y1) {
        long down = pickUp(x0, y0);
        moveIcon(x0, y0, x1, y1, down);
        TestPhone.settle(700);
        dropIcon(x1, y1, down);
    }

    /** The view titled title on desktop page, or null. */
    static SView viewOnPage(int page, String title) {
        SGridSView grid = (SGridSView) LayerManager.getDesktopLayer().getDesktopSView().getPage(page);
        for (SView sv : grid.getAllSViews()) {
            GnBasicInfo info = (GnBasicInfo) sv.getInfo();
            if (info != null && title.equals(info.getTitle())) {
                return sv;
            }
        }
        return null;
    }

    /** screen, cellX, cellY and container of the favorites row titled title, or null. */
    static int[] savedPlace(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.obtatec.launcher.settings/favorites"),
                new String[] {"screen", "cellX", "cellY", "container"}, "title=?",
                new String[] {title}, null);
        try {
            return c.moveToFirst()
                    ? new int[] {c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)} : null;
        } finally {
            c.close();
        }
    }

    static void assertAt(String title, int screen, int x, int y) {
        SView sv = viewOnPage(screen, title);
        assertNotNull(title + " not on page " + screen, sv);
        assertEquals(Cell.obtain(screen, x, y, 1, 1), sv.getCell());
        int[] saved = savedPlace(title);
        assertEquals(screen, saved[0]);
        assertEquals(x, saved[1]);
        assertEquals(y, saved[2]);
        assertEquals(-1, saved[3]);
    }

    @Test
    public void dragToEmptyCellMovesAndSavesIcon() {
        TestPhone.start();
        // Clock sits at (0,0) of the home page (screen 2); (1,1) is free.
        drag(cellX(0), cellY(0), dragX(1), dragY(1));
        assertAt("Clock", 2, 1, 1);
    }

    @Test
    public void dropOnIconPushesItAside() {
        TestPhone.start();
        // Settings at (3,3); Clock comes onto it off its centre, so it is pushed, not merged into
        // a folder.
        drag(cellX(0), cellY(0), dragX(3) - 50, dragY(3));
        assertAt("Clock", 2, 3, 3);
        SView settings = viewOnPage(2, "Settings");
        assertNotNull(settings);
        Cell moved = settings.getCell();
        assertFalse(moved.mX == 3 && moved.mY == 3);
        int[] saved = savedPlace("Settings");
        assertEquals(moved.mX, saved[1]);
        assertEquals(moved.mY, saved[2]);
    }

    @Test
    public void dragHeldAtRightEdgeGoesToNextPage() {
        TestPhone.start();
        assertEquals(2, G.getCurScreenIndex());
        long down = pickUp(cellX(1), cellY(0));
        // Held in the band at the right edge, the drag turns to the next page.
        moveIcon(cellX(1), cellY(0), 680, dragY(2), down);
        TestPhone.settle(2000);
        assertEquals(3, G.getCurScreenIndex());
        moveIcon(680, dragY(2), dragX(2), dragY(2), down);
        TestPhone.settle(700);
        dropIcon(dragX(2), dragY(2), down);
        assertNull(viewOnPage(2, "Calendar"));
        assertAt("Calendar", 3, 2, 2);
    }
}
