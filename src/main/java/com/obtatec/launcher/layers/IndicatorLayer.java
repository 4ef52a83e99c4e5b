/*
 * Draws one dot per page in a centred row of equal-width units. The current page uses the selected
 * drawable and every other page the unselected one. setPageCount adds or removes dots at the end
 * and clamps the current index. setHotspot derives the page from a scroll position and swaps the
 * drawables. layout positions the dots and re-marks the current one.
 */
package com.obtatec.launcher.layers;

import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class IndicatorLayer extends Layer {
    public static final int INDICATOR_RECT_DRAW_WIDTH_MAX = 30;
    public static final int INDICATOR_RECT_DRAW_WIDTH_MIN = 20;
    public static final int INDICATOR_RECT_WIDTH = 40;

    public static final String TAG = "IndicatorLayer";

    private int mCurPageIndex = 0;
    private int mPageWidth = 0;
    private int mUnitWidth = 0;
    private CDrawable mSel, mUnsel;

    public IndicatorLayer() {
        mSel = G.getDrawable(R.drawable.indicator_sel);
        mUnsel = G.getDrawable(R.drawable.indicator_unsel);

        // The radii are half of each drawable's intrinsic width. The smaller and the larger are
        // picked regardless of which drawable is which.
        int rAdius1 = mUnsel.getIntrinsicWidth() / 2;
        int rAdius2 = mSel.getIntrinsicWidth() / 2;
        int smallR, bigR;
        if (rAdius1 < rAdius2) {
            smallR = rAdius1;
            bigR = rAdius2;
        } else {
            smallR = rAdius2;
            bigR = rAdius1;
        }
        // One small diameter plus one big radius. With radii 6 and 10, each unit is 22 wide.
        mUnitWidth = smallR * 2 + bigR;
        Debug.asserts(mUnitWidth < 50, "mUnitWidth=" + mUnitWidth + ";smallR=" + smallR + ";bigR="
                + bigR);
    }

    public void setPageCount(int pageCount) {
        int nChild = getChildCount();
        // New dots are appended unselected, and extra dots are removed from the end, so the
        // existing dots keep their indices.
        while (nChild < pageCount) {
            nChild++;
            ImageSView sv = new ImageSView();
            sv.setDrawable(mUnsel);
            add(sv);
        }
        while (nChild > pageCount) {
            nChild--;
            removeAt(nChild);
        }

        if (mCurPageIndex >= pageCount) {
            mCurPageIndex = pageCount - 1;
        }
        layout();
    }

    public void setHotspot(int startPos, int endPos, int curPos) {
        int pageCount = getChildCount();
        // Needs at least one dot and a span of at least the dot count, or the divisions fail. Span
        // 0..2160 with 3 dots gives pages 720 wide, so curPos 1500 maps to index 2.
        mPageWidth = (endPos - startPos) / pageCount;
        int curPageIndex = (curPos - startPos) / mPageWidth;

        // Stays 0 when the page is unchanged, so dot 0 is reset to unselected before the current
        // dot is marked selected again.
        int lastPageIndex = 0;
        if (curPageIndex != mCurPageIndex) {
            lastPageIndex = mCurPageIndex;
            mCurPageIndex = curPageIndex;
            Debug.asserts(mCurPageIndex < pageCount);
            Debug.asserts(mCurPageIndex < 0 ? false : true);

            // Clamps into 0..pageCount-1 whatever the asserts above do.
            if (mCurPageIndex >= pageCount) {
                mCurPageIndex = pageCount - 1;
            } else if (mCurPageIndex < 0) {
                mCurPageIndex = 0;
            }
        }

        if (lastPageIndex < pageCount) {
            ImageSView iSView = (ImageSView) getChildAt(lastPageIndex);
            iSView.setDrawable(mUnsel);
        }
        ImageSView iSView = (ImageSView) getChildAt(mCurPageIndex);
        iSView.setDrawable(mSel);
        invalidate();
    }

    @Override
    public void layout() {
        final int[] pos = mPos;
        final int width = pos[2], height = pos[3];
        final int pageCount = getChildCount();
        if (pageCount <= 0 || width <= 0 || height <= 0) {
            return;
        }

        final int unitWidth = mUnitWidth;
        final int lengthTotal = unitWidth * pageCount;
        Debug.asserts(
                width > lengthTotal,
                " width=" + width + ";lengthTotal=" + lengthTotal + ";unitWidth=" + unitWidth);
        // Centres the row within the layer. Width 300 with 3 units of 22 gives a total of
        // 66, so the first dot starts at 117.
        int startPos = (width - lengthTotal) / 2;
        for (int i = 0; i < pageCount; i++) {
            SView sv = getChildAt(i);
            sv.setPos(startPos, 0);
            sv.setSize(unitWidth, height);
            startPos += unitWidth;
        }

        // Layout re-applies the selected drawable, so a relayout keeps the current page marked.
        ImageSView iSView = (ImageSView) getChildAt(mCurPageIndex);
        iSView.setDrawable(mSel);
        invalidate();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public SView copy() {
        return null;
    }

}
