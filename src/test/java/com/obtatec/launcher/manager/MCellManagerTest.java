/*
 * The rules MCellManager answers desktop cell questions by: a block is empty only inside the grid
 * of an existing page, searches hand back cells carrying the screen they searched, the nearest
 * search goes round the screens from the current one, and findEmptyCell gives (row, column)
 * where assignCell gives (column, row), both leaving the output alone when nothing fits.
 */
package com.obtatec.launcher.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.sview.PagedSView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MCellManagerTest {
    PagedSView mPages;
    int mSavedW, mSavedH;
    boolean mSavedShop;

    @Before
    public void setUp() {
        mSavedW = LauncherSettings.CELL_WIDTH;
        mSavedH = LauncherSettings.CELL_HEIGHT;
        mSavedShop = LauncherSettings.ENABLE_TAOBAO_MARKET;
        LauncherSettings.CELL_WIDTH = 100;
        LauncherSettings.CELL_HEIGHT = 150;
        LauncherSettings.ENABLE_TAOBAO_MARKET = false;
        // Views repaint through the launcher's event handler as soon as they are added.
        EventHandler.getInstance();
        mPages = new PagedSView();
        for (int i = 0; i < 3; i++) {
            mPages.newPage(4, 4);
        }
        MCellManager.register(mPages);
    }

    @After
    public void tearDown() {
        LauncherSettings.CELL_WIDTH = mSavedW;
        LauncherSettings.CELL_HEIGHT = mSavedH;
        LauncherSettings.ENABLE_TAOBAO_MARKET = mSavedShop;
        MCellManager.register(null);
        G.mEventHandler = null;
    }

    @Test
    public void emptyOnlyInsideGridOfExistingPage() {
        mPages.lock(1, Cell.obtain(1, 1, 1, 1, 1));
        assertTrue(MCellManager.isEmpty(1, 0, 0, 4, 1));
        assertFalse(MCellManager.isEmpty(1, 0, 1, 2, 1));
        assertFalse(MCellManager.isEmpty(1, 3, 0, 2, 1));
        assertFalse(MCellManager.isEmpty(1, 0, 3, 1, 2));
        assertFalse(MCellManager.isEmpty(5, 0, 0, 1, 1));
        assertNull(MCellManager.searchAvailableCellSeq(5, 1, 1));
    }

    @Test
    public void searchesGiveCellsOnTheSearchedScreen() {
        mPages.lock(2, Cell.obtain(2, 0, 0, 2, 1));
        assertEquals(Cell.obtain(2, 2, 0, 1, 1), MCellManager.searchAvailableCellSeq(2, 1, 1));
        assertEquals(Cell.obtain(2, 2, 0, 2, 2), MCellManager.searchAvailableCellSeq(2, 2, 2));
        assertEquals(Cell.obtain(2, 0, 1, 3, 1), MCellManager.searchAvailableCellSeq(2, 3, 1));
        // Nearest to the centre of the taken cell (0,0): (0,1) is 150 away, (2,0) 200.
        assertEquals(Cell.obtain(2, 0, 1, 1, 1),
                MCellManager.assignNearestAvailableCell(2, 50, 75, 1, 1));
        assertNull(MCellManager.searchAvailableCellSeq(2, 5, 1));
    }

    @Test
    public void nearestSearchGoesOnToLaterScreensThenWrapsRound() {
        mPages.lock(1, Cell.obtain(1, 0, 0, 4, 4));
        mPages.lock(2, Cell.obtain(2, 0, 0, 4, 4));
        // From screen 1 with 3 screens: 1 and 2 are full, so the search wraps round to 0.
        assertEquals(Cell.obtain(0, 3, 3, 1, 1),
                MCellManager.assignNearestAvailableCellFromCurScreenNum(3, 1, 350, 525, 1, 1));
        mPages.lock(0, Cell.obtain(0, 0, 0, 4, 4));
        assertNull(MCellManager.assignNearestAvailableCellFromCurScreenNum(3, 1, 0, 0, 1, 1));
    }

    @Test
    public void occupiedGridSearchesOrderAndLeaveOutputWhenFull() {
        boolean[][] occupied = new boolean[4][3];
        for (int x = 0; x < 4; x++) {
            occupied[x][0] = true;
        }
        occupied[0][1] = true;
        int[] pos = new int[2];
        assertTrue(MCellManager.assignCell(pos, 2, 1, 4, 3, occupied));
        assertArrayEquals(new int[] {1, 1}, pos);
        int[] xy = new int[2];
        assertTrue(MCellManager.findEmptyCell(xy, 1, 2, 4, 3, occupied));
        // row first, then column: the block at column 1, row 1
        assertArrayEquals(new int[] {1, 1}, xy);
        assertTrue(MCellManager.findEmptyCell(xy, 3, 1, 4, 3, occupied));
        assertArrayEquals(new int[] {1, 1}, xy);
        occupied[1][1] = true;
        assertTrue(MCellManager.findEmptyCell(xy, 3, 1, 4, 3, occupied));
        assertArrayEquals(new int[] {2, 0}, xy);

        xy[0] = 7;
        xy[1] = 8;
        assertFalse(MCellManager.findEmptyCell(xy, 1, 4, 4, 3, occupied));
        assertArrayEquals(new int[] {7, 8}, xy);
    }
}
