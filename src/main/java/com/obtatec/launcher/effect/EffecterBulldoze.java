/*
 * Drives a "bulldoze" page-swipe effect. start() caches the page size, the current index, the page
 * count and the current, previous and next page SViews, wrapping around when looping. Each
 * setFactor() call then rewrites their effect matrices: the incoming neighbor slides in by
 * width*factor while the current page is squeezed horizontally against the edge away from it.
 * onPageIndexChange() picks the three pages again, and end() resets every matrix and notifies the
 * effectee. setEffectee() must run before start(), and start() before setFactor().
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterBulldoze extends Effecter {

    private Effectee mEE;
    /**
     * The three pages being animated; every use checks a page for null first.
     */
    private SView mCurPageSView = null;
    private SView mPrePageSView = null;
    private SView mNextPageSView = null;

    private int mPageCount;
    private int mCurPageIndex;
    /**
     * Whether page indexes wrap around; set by start() and cleared by end(), it decides which
     * pages are neighbors and whether their offsets add a full cycle.
     */
    private boolean mIsLoop = false;

    Camera mCamera = new Camera();
    /**
     * Page width from the effectee, the unit every offset and scale is measured in.
     */
    int mWidth = 0;
    int mHeight = 0;

    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }

    @Override
    public void start(boolean bLoop) {
        Effectee ee = this.mEE;
        mIsLoop = bLoop;

        Effectee.PageDimens dimen = new Effectee.PageDimens();
        mEE.getPageDimens(dimen);
        mWidth = dimen.mWidth;
        mHeight = dimen.mHeight;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        mCurPageSView = ee.getPage(cur);

        // With looping, page 0's previous page is the last page and the last page's next page is
        // page 0; otherwise the neighbors are cur-1 and cur+1, which at the two ends are indexes
        // outside the page range.
        if (cur == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(count - 1);
            mNextPageSView = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(cur - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(cur - 1);
            mNextPageSView = ee.getPage(cur + 1);
        }
    }

    @Override
    public void end() {

        // Every page goes back to an identity matrix before the effectee as a whole is told that
        // its matrices changed.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);

        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }

    @Override
    public void setFactor(float fFactor) {
        if (null == mCurPageSView) {
            // If the "mCurPageSView" is null,just return.
            return;
        }
        long oldTime = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts((pageIndex >= 0 && pageIndex <= pageCount - 1), "pageIndex = " + pageIndex + ";pageCount = " + pageCount);
        // Each frame starts from identity matrices, so offsets never accumulate across factors and
        // the neighbor not used this frame returns to rest.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);

        // A positive factor moves the pages right, so the previous page is pulled in from the
        // left; zero or a negative factor pulls in the next page. Only one neighbor is transformed
        // per frame.
        if (fFactor > 0.0f) {
            setPrePageAnimation(fFactor, pageIndex, pageCount, mPrePageSView);
        } else {
            setNextPageAnimation(fFactor, pageIndex, pageCount, mNextPageSView);
        }

        setCurPageAnimation(fFactor, pageIndex, pageCount, mCurPageSView);
        long curTime = System.currentTimeMillis();
        Log.d("jdoe-time", "BulldzeSimple-->dur time = " + (curTime - oldTime));
    }

    /**
     * 设置当前页的动画
     *
     * @param fFactor PageView在水平方向相对PageView.getWidth()的偏移值占的比例.
     * 范围为[-1,1]，0代表没有偏移（即如刚开始滑动PageView时） ;
     * x∈(0，1]代表当前页面往右移动,x = 0.5代表偏移值为PageView.getWidth()的一半
     * x∈[-1，0）代表当前页面往左移动,x = -0.5代表偏移值为PageView.getWidth()的一半.
     * @param pageIndex 所有Page中的第pageIndex页为当前页.范围为[0,pageCount-1]
     * @param pageCount 所有Page的页数
     * @param curPageSView 当前页的PageView对应的SView.
     */
    private void setCurPageAnimation(float fFactor, int pageIndex, int pageCount,
            SView curPageSView) {
        int width = mWidth;

        if (curPageSView == null) {
            return;
        }
        
        Matrix m = curPageSView.getEffectMatrix();
        // The scale is anchored at the right edge: with width 100 and factor 0.25, x maps to
        // (x-100)*0.75+100, so x=100 stays put and x=0 moves to 25.
        if (fFactor > 0.0f) {
            m.setScale(1.0f - (float) fFactor, 1.0f);
            m.preTranslate(-width, 0);
            m.postTranslate(width, 0);
        } else {
            // A negative factor scales about the left edge instead: factor -0.25 keeps x=0 fixed
            // and moves x=100 to 75.
            m.setScale(1.0f + fFactor, 1.0f);
        }
        
        curPageSView.onEffectMatrixChange();
    }


    /**
     * 在setFactor()中调用，设置下一页的动画(如果Next页存在的话).
     *
     * @param factor 参考setCurPageAnimation()中的fFactor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param nextPageSView 下一页的SVIew.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount,
            SView nextPageSView) {
        int width = mWidth;

        if (nextPageSView != null) {
            Matrix m = nextPageSView.getEffectMatrix();
            boolean isLoop = mIsLoop; 
            // When looping on the last page, the next page is page 0, so its offset gains
            // pageCount widths: width 100, 5 pages and factor -0.3 give 500-30 = 470.
            if (isLoop && pageIndex == pageCount - 1) {
                m.setTranslate(width * pageCount + width * factor, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            nextPageSView.onEffectMatrixChange();
        }
    }


    /**
     * 在setFactor()中调用，设置前一页的动画(如果存在Pre页的话).
     *
     * @param factor 参考setCurPageAnimation()中的fFactor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param prePageSView 前一页的SVIew.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount,
            SView prePageSView) {
        int width = mWidth;
        if (prePageSView != null) {
            Matrix m = prePageSView.getEffectMatrix();
            boolean isLoop = mIsLoop;
            // On page 0 with looping, the previous page is the last page, so it is shifted a whole
            // cycle left: width 100, 5 pages and factor 0.3 give 30-500 = -470.
            if (isLoop && pageIndex == 0) {
                m.setTranslate(width * factor - width * pageCount, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            prePageSView.onEffectMatrixChange();
        }
    }

    @Override
    public void onPageIndexChange() {
        // The old pages are cleared before their references are replaced; otherwise they would
        // keep the last frame's matrices.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);

        Effectee ee = this.mEE;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        mCurPageSView = ee.getPage(cur);

        if (cur == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(count - 1);
            mNextPageSView = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(cur - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(cur - 1);
            mNextPageSView = ee.getPage(cur + 1);
        }
    }

    private void clearPageSView(SView sv) {
        if (sv == null) {
            return;
        }
        sv.setVisible(true);
        boolean changedMatrix = false;
        Matrix m = sv.getEffectMatrix();
        // Only a non-identity matrix is reset and reported, so a page already at rest triggers no
        // change notification.
        if (!m.isIdentity()) {
            m.reset();
            changedMatrix = true;
        }
        
        if (changedMatrix) {
            sv.onEffectMatrixChange();
        }
    }
}
