/*
 * The rules CellPushAgainstAlgo pushes icons aside by while one is dragged over a grid: the icons
 * under the landing cells go to the nearest free block of their own span (on a tie the one
 * farther from the landing cells), the dragged icon's own cells count as free, a push with no
 * room or with nothing in the way leaves the original layout, and reset undoes a push.
 */
package com.obtatec.launcher.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CellPushAgainstAlgoTest {
    static final int W = 100, H = 150;

    final CellPushAgainstAlgo mAlgo = new CellPushAgainstAlgo();
    final Rect mTarget = new Rect();
    final ArrayList<SView> mAnimators = new ArrayList<SView>();
    final ArrayList<SView> mModified = new ArrayList<SView>();

    /** A plain view standing for an icon. */
    static SView icon() {
        return new SGridSView(1, 1);
    }

    /** Puts sv into every cell of the block at (x, y) spanning w x h. */
    static void place(SView[][] grid, SView sv, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                grid[i][j] = sv;
            }
        }
    }

    void init(SView[][] grid) {
        mAlgo.setCallback(new CellPushAgainstAlgo.Callback() {
            @Override
            public Rect getShadowCellForSView(SView ufo) {
                return new Rect(mTarget);
            }
        });
        mAlgo.initPlayground(grid.length, grid[0].length, W, H, grid);
    }

    boolean pushTo(SView dragee, int x, int y) {
        mTarget.set(x, y, x + 1, y + 1);
        return mAlgo.pushAgainst(dragee, mAnimators, mModified);
    }

    SView at(int x, int y) {
        CellPushAgainstAlgo.SViewSqueezeInfo info = mAlgo.getSqueezeInfo(x, y);
        return info == null ? null : info.mSView;
    }

    @Test
    public void iconInTheWayMovesToNearestFreeCellAndDrageeCellIsFree() {
        SView[][] grid = new SView[4][4];
        SView a = icon(), b = icon(), dragee = icon();
        place(grid, a, 1, 1, 1, 1);
        place(grid, b, 1, 0, 1, 1);
        place(grid, dragee, 2, 1, 1, 1);
        init(grid);

        assertTrue(pushTo(dragee, 1, 1));
        // Free neighbours at distance 1: (0,1), (1,2) and the dragee's own (2,1); all as far
        // from the landing cell, so the first in row order wins.
        assertSame(a, at(0, 1));
        assertNull(at(1, 1));
        assertNull(at(2, 1));
        assertSame(b, at(1, 0));
        assertEquals(Collections.singletonList(a), mModified);
        assertEquals(new Rect(0, 1, 1, 2), mAlgo.getModifiedInfo(a).mNewRect);
        CellPushAgainstAlgo.SViewTranslateInfo ti = mAlgo.getTranslateInfo(a);
        assertEquals(new Point(W, H), ti.mFrom);
        assertEquals(new Point(0, H), ti.mTo);
        assertEquals(new Point(W, H), ti.mOrig);
        assertEquals(Collections.singletonList(a), mAnimators);
    }

    @Test
    public void wideIconKeepsItsSpanAndGoesAwayFromTheLandingCell() {
        SView[][] grid = new SView[4][4];
        SView wide = icon(), dragee = icon();
        place(grid, wide, 0, 0, 2, 1);
        place(grid, dragee, 3, 3, 1, 1);
        init(grid);

        assertTrue(pushTo(dragee, 0, 0));
        // (1,0) and (0,1) are both one cell from (0,0); (1,0) is farther from the landing cell.
        assertEquals(new Rect(1, 0, 3, 1), mAlgo.getModifiedInfo(wide).mNewRect);
        assertSame(wide, at(1, 0));
        assertSame(wide, at(2, 0));
        assertNull(at(0, 0));
    }

    @Test
    public void noRoomFailsAndKeepsOriginalLayout() {
        SView[][] grid = new SView[2][1];
        SView a = icon(), b = icon();
        place(grid, a, 0, 0, 1, 1);
        place(grid, b, 1, 0, 1, 1);
        init(grid);

        // An icon from elsewhere (not on this grid) lands on a full grid.
        assertFalse(pushTo(icon(), 0, 0));
        assertSame(a, at(0, 0));
        assertSame(b, at(1, 0));
        assertNull(mAlgo.getModifiedInfo(a));
        assertNull(mAlgo.getTranslateInfo(a));
        assertTrue(mModified.isEmpty());
    }

    @Test
    public void pushOverFreeCellOrResetUndoesEarlierPush() {
        SView[][] grid = new SView[4][4];
        SView a = icon(), dragee = icon();
        place(grid, a, 1, 1, 1, 1);
        place(grid, dragee, 3, 3, 1, 1);
        init(grid);

        assertTrue(pushTo(dragee, 1, 1));
        assertNull(at(1, 1));
        // Moving on over a free cell: nothing is in the way, the push is undone.
        assertFalse(pushTo(dragee, 3, 0));
        assertSame(a, at(1, 1));
        assertNull(mAlgo.getModifiedInfo(a));

        assertTrue(pushTo(dragee, 1, 1));
        mAlgo.reset();
        assertSame(a, at(1, 1));
        assertSame(dragee, at(3, 3));
        assertNull(mAlgo.getTranslateInfo(a));
    }
}
