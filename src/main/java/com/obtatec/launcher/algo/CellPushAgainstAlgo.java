/*
 * Works out, while a view is dragged over a cell grid, where the views in its way move so that
 * the cells it would land on become free. initPlayground records the grid and the views of the
 * page (a [column][row] array where a view spanning several cells sits in each of them) as the
 * original layout. Each pushAgainst asks the Callback for the cells the dragged view would cover,
 * starts again from the original layout, and moves every view overlapping those cells to the free
 * block of its span nearest its original place. The result is kept until the next pushAgainst or
 * reset: the dynamic screen (which view sits in each cell now), a translate info for each view
 * whose place changed in this push (pixel positions from, to and original) and a modified info
 * for each view no longer at its original cells (its new cells). A push that frees nothing, or
 * finds no room, puts everything back to the original layout and returns false.
 */
package com.obtatec.launcher.algo;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CellPushAgainstAlgo {
    private Callback mCallback;
    private int mColNum;
    private int mRowNum;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Cells (in cell units) each view covered when initPlayground ran, in row order of each
     * view's top-left cell.
     */
    private final LinkedHashMap<SView, Rect> mOrigRects = new LinkedHashMap<SView, Rect>();
    /**
     * One squeeze info per view, shared by every cell of the dynamic screen that the view covers;
     * its mRect is the view's current cells.
     */
    private final HashMap<SView, SViewSqueezeInfo> mSqueezeInfos = new HashMap<SView, SViewSqueezeInfo>();
    /**
     * Indexed [column][row]; null until initPlayground, null entries are free cells.
     */
    private SViewSqueezeInfo[][] mDynamicScreen;
    private final HashMap<SView, SViewTranslateInfo> mTranslateInfos = new HashMap<SView, SViewTranslateInfo>();
    private final HashMap<SView, SViewModifiedInfo> mModifiedInfos = new HashMap<SView, SViewModifiedInfo>();

    /**
     * Asks the host which cells, in cell units, the dragged view would take if dropped now.
     */
    public interface Callback {
        Rect getShadowCellForSView(SView ufo);
    }

    /**
     * A view and the cells, in cell units, it covers in the current layout.
     */
    public static class SViewSqueezeInfo {
        public SView mSView;
        public final Rect mRect = new Rect();

        public SViewSqueezeInfo(SView sv) {
            mSView = sv;
        }
    }

    /**
     * A view moved away from its original cells, with the cells (in cell units) it takes now.
     */
    public static class SViewModifiedInfo {
        public SView mSView;
        public Rect mNewRect;

        public SViewModifiedInfo(SView sv, Rect newRect) {
            mSView = sv;
            mNewRect = newRect;
        }
    }

    /**
     * Pixel positions, in grid pixels, of a view's top-left: where it was before this push
     * (mFrom), where it goes (mTo) and where its original cells are (mOrig).
     */
    public static class SViewTranslateInfo {
        public Point mFrom;
        public Point mTo;
        public Point mOrig;

        public SViewTranslateInfo(Point from, Point to, Point orig) {
            mFrom = from;
            mTo = to;
            mOrig = orig;
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void initPlayground(int colNum, int rowNum, int cellWidth, int cellHeight, SView[][] contents) {
        mColNum = colNum;
        mRowNum = rowNum;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mOrigRects.clear();
        mSqueezeInfos.clear();
        mTranslateInfos.clear();
        mModifiedInfos.clear();
        mDynamicScreen = new SViewSqueezeInfo[colNum][rowNum];

        // Row order, so a view is first met at its top-left cell; its rect grows to cover every
        // cell it is found in.
        for (int y = 0; y < rowNum; y++) {
            for (int x = 0; x < colNum; x++) {
                SView sv = contents[x][y];
                if (sv != null) {
                    Rect r = mOrigRects.get(sv);
                    if (r == null) {
                        mOrigRects.put(sv, new Rect(x, y, x + 1, y + 1));
                    } else {
                        r.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        applyLayout(mOrigRects);
    }

    /**
     * Opens the cells the dragged view would land on. Views in the way are listed in
     * modifiedViews (exactly the views away from their original cells afterwards) and every view
     * whose place changed since the last push goes into animators, with its translate info.
     * Returns true when the cells are open by moving views; false, with the original layout
     * back, when no view was in the way or the moved views found no room.
     */
    public boolean pushAgainst(SView dragee, ArrayList<SView> animators, ArrayList<SView> modifiedViews) {
        Debug.asserts(mDynamicScreen != null && mCallback != null);
        final Rect target = mCallback.getShadowCellForSView(dragee);
        final int cols = mColNum, rows = mRowNum;

        final LinkedHashMap<SView, Rect> newRects = new LinkedHashMap<SView, Rect>();
        final ArrayList<SView> victims = new ArrayList<SView>();
        for (Map.Entry<SView, Rect> e : mOrigRects.entrySet()) {
            SView sv = e.getKey();
            if (sv == dragee) {
                // the dragged view leaves its cells
                continue;
            }
            Rect r = e.getValue();
            if (Rect.intersects(r, target)) {
                victims.add(sv);
            } else {
                newRects.put(sv, new Rect(r));
            }
        }

        if (victims.isEmpty()) {
            restoreOriginal();
            return false;
        }

        // Cells taken by the views that stay and by the dragged view's landing cells.
        boolean[][] taken = new boolean[cols][rows];
        for (Rect r : newRects.values()) {
            mark(taken, r);
        }
        mark(taken, target);

        // Bigger views first, as they have fewer places to go; then in row order.
        Collections.sort(victims, new Comparator<SView>() {
            @Override
            public int compare(SView a, SView b) {
                Rect ra = mOrigRects.get(a), rb = mOrigRects.get(b);
                int areaA = ra.width() * ra.height(), areaB = rb.width() * rb.height();
                if (areaA != areaB) {
                    return areaB - areaA;
                }
                if (ra.top != rb.top) {
                    return ra.top - rb.top;
                }
                return ra.left - rb.left;
            }
        });

        for (SView sv : victims) {
            Rect orig = mOrigRects.get(sv);
            Rect place = findNearestFree(taken, orig, target);
            if (place == null) {
                Debug.f("pushAgainst: no room for " + sv + " from " + orig);
                restoreOriginal();
                return false;
            }
            mark(taken, place);
            newRects.put(sv, place);
        }

        // Translate infos for the views whose place changes in this push.
        mTranslateInfos.clear();
        for (Map.Entry<SView, Rect> e : newRects.entrySet()) {
            SView sv = e.getKey();
            Rect to = e.getValue();
            SViewSqueezeInfo cur = mSqueezeInfos.get(sv);
            Rect from = cur.mRect;
            if (!from.equals(to)) {
                mTranslateInfos.put(sv, new SViewTranslateInfo(toPixel(from), toPixel(to),
                        toPixel(mOrigRects.get(sv))));
                if (!animators.contains(sv)) {
                    animators.add(sv);
                }
            }
        }

        // Modified infos for every view away from its original cells.
        mModifiedInfos.clear();
        modifiedViews.clear();
        for (Map.Entry<SView, Rect> e : newRects.entrySet()) {
            SView sv = e.getKey();
            Rect r = e.getValue();
            if (!r.equals(mOrigRects.get(sv))) {
                mModifiedInfos.put(sv, new SViewModifiedInfo(sv, new Rect(r)));
                modifiedViews.add(sv);
            }
        }

        applyLayout(newRects);
        return true;
    }

    public SViewTranslateInfo getTranslateInfo(SView sv) {
        return mTranslateInfos.get(sv);
    }

    public SViewModifiedInfo getModifiedInfo(SView sv) {
        return mModifiedInfos.get(sv);
    }

    /**
     * The view covering cell (x, y) in the current layout, or null when the cell is free.
     */
    public SViewSqueezeInfo getSqueezeInfo(int x, int y) {
        return mDynamicScreen[x][y];
    }

    /**
     * The current layout, indexed [column][row]; read it, do not change it.
     */
    public SViewSqueezeInfo[][] getDynamicScreen() {
        return mDynamicScreen;
    }

    /**
     * Drops every push; the playground keeps the original layout of the last initPlayground.
     */
    public void reset() {
        if (mDynamicScreen != null) {
            restoreOriginal();
        }
    }

    private void restoreOriginal() {
        mTranslateInfos.clear();
        mModifiedInfos.clear();
        applyLayout(mOrigRects);
    }

    /**
     * Rebuilds the dynamic screen from the given rects; a view not in the map has no cells.
     */
    private void applyLayout(Map<SView, Rect> rects) {
        final SViewSqueezeInfo[][] screen = mDynamicScreen;
        for (int x = 0; x < mColNum; x++) {
            for (int y = 0; y < mRowNum; y++) {
                screen[x][y] = null;
            }
        }
        for (Map.Entry<SView, Rect> e : rects.entrySet()) {
            SView sv = e.getKey();
            Rect r = e.getValue();
            SViewSqueezeInfo info = mSqueezeInfos.get(sv);
            if (info == null) {
                info = new SViewSqueezeInfo(sv);
                mSqueezeInfos.put(sv, info);
            }
            info.mRect.set(r);
            for (int x = r.left; x < r.right; x++) {
                for (int y = r.top; y < r.bottom; y++) {
                    screen[x][y] = info;
                }
            }
        }
    }

    private static void mark(boolean[][] taken, Rect r) {
        for (int x = r.left; x < r.right; x++) {
            for (int y = r.top; y < r.bottom; y++) {
                taken[x][y] = true;
            }
        }
    }

    /**
     * The free block of orig's span whose top-left is nearest orig's. On equal distance the block
     * farther from the target's centre wins, so views are pushed away from where the dragged view
     * lands, and then the first in row order. Example: a 1x1 view at (1,1) under a target at
     * (1,1) with all four neighbours free goes to (1,0), (0,1), (2,1) or (1,2), the one farthest
     * from the target's centre; all are equally far here, so (1,0).
     */
    private Rect findNearestFree(boolean[][] taken, Rect orig, Rect target) {
        final int w = orig.width(), h = orig.height();
        // doubled coordinates keep the centres whole
        final int tcx = target.left + target.right, tcy = target.top + target.bottom;
        int bestX = -1, bestY = -1;
        int bestDist = Integer.MAX_VALUE, bestAway = -1;
        for (int y = 0; y + h <= mRowNum; y++) {
            for (int x = 0; x + w <= mColNum; x++) {
                if (!isFree(taken, x, y, w, h)) {
                    continue;
                }
                int dx = x - orig.left, dy = y - orig.top;
                int dist = dx * dx + dy * dy;
                int ax = 2 * x + w - tcx, ay = 2 * y + h - tcy;
                int away = ax * ax + ay * ay;
                if (dist < bestDist || (dist == bestDist && away > bestAway)) {
                    bestDist = dist;
                    bestAway = away;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        if (bestX == -1) {
            return null;
        }
        return new Rect(bestX, bestY, bestX + w, bestY + h);
    }

    private static boolean isFree(boolean[][] taken, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (taken[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    private Point toPixel(Rect r) {
        return new Point(r.left * mCellWidth, r.top * mCellHeight);
    }
}
