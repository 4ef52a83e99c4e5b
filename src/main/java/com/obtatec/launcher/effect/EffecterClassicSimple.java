/*
 * Drives a lighter form of the classic swipe: the current page and the incoming neighbor slide
 * together by width*factor. When not looping, a drag past either end moves the current page at
 * most half its width along a decelerating curve, with no tilt, camera or glow drawable. start()
 * caches the width, index, count and three pages, and setFactor() rebuilds the matrices from
 * identity on every frame. onPageIndexChange() picks the pages again, and end() resets them and
 * notifies the effectee.
 */
package com.obtatec.launcher.effect;

import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterClassicSimple extends Effecter {

    Effectee mEE;
    private int mWidth = 0;
    private SView mCurPage = null;
    private SView mNextPage = null;
    private SView mPrePage = null;

    private int mPageCount;
    private int mCurPageIndex;
    /**
     * Set by start() and cleared by end(); it decides the wrapped neighbors and whether overscroll
     * applies at the ends.
     */
    private boolean mIsLoop = false;

    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }

    @Override
    public void start(boolean bLoop) {
        Effectee ee = this.mEE;
        mIsLoop = bLoop;

        Effectee.PageDimens dimen = new Effectee.PageDimens();
        ee.getPageDimens(dimen);
        mWidth = dimen.mWidth;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        mCurPage = ee.getPage(cur);

        // Looping wraps the neighbors of the first and last pages around; otherwise they are cur-1
        // and cur+1 even at the ends.
        if (cur == 0 && mIsLoop) {
            mPrePage = ee.getPage(count - 1);
            mNextPage = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(0);
        } else {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(cur + 1);
        }
    }

    @Override
    public void end() {
        // All three pages return to identity before the effectee is notified once for the whole
        // effect.
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);

        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }

    @Override
    public void setFactor(float fFactor) {
        if (null == mCurPage) {
            // If the "mCurPage" is null,just return.
            return;
        }

        long oldTime = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts((pageIndex >= 0 && pageIndex <= pageCount - 1),
            "pageIndex = " + pageIndex + ";pageCount = " + pageCount);

        // Resetting first keeps offsets from accumulating and returns the neighbor not used this
        // frame to rest.
        clearPageSView(mCurPage);
        clearPageSView(mPrePage);
        clearPageSView(mNextPage);

        // A positive factor brings in the previous page and zero or a negative factor the next
        // one; only that neighbor moves.
        if (fFactor > 0.0f) {
            setPrePageAnimation(fFactor, pageIndex, pageCount, mPrePage);
        } else {
            setNextPageAnimation(fFactor, pageIndex, pageCount, mNextPage);
        }

        setCurPageAnimation(fFactor, pageIndex, pageCount, mCurPage);
        long curTime = System.currentTimeMillis();
        Log.d("jdoe-time", "Classic-->dur time = " + (curTime - oldTime));
    }

    /**
     * 在setFactor()中调用，设置前一页的动画(如果存在Pre页的话).
     * 
     * @param factor 参考setCurPageAnimation()中的factor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param prePage 前一页的SVIew.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView prePage) {
        int width = mWidth;

        if (prePage != null) {
            Matrix m = prePage.getEffectMatrix();
            // The wrapped previous page of page 0 is shifted a full cycle left: width 720, 4 pages
            // and factor 0.5 give -2880+360 = -2520.
            if (mIsLoop && pageIndex == 0) {
                m.setTranslate(-width * pageCount + width * factor, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            prePage.onEffectMatrixChange();
        }
    }

    /**
     * 设置当前页的动画
     * 
     * @param factor PageView在水平方向相对PageView.getWidth()的偏移值占的比例.
     *            范围为[-1,1]，0代表没有偏移（即如刚开始滑动PageView时） ;
     *            x∈(0，1]代表当前页面往右移动,x = 0.5代表偏移值为PageView.getWidth()的一半
     *            x∈[-1，0）代表当前页面往左移动,x = -0.5代表偏移值为PageView.getWidth()的一半.
     * @param pageIndex 所有Page中的第pageIndex页为当前页.范围为[0,pageCount-1]
     * @param pageCount 所有Page的页数
     * @param curPage 当前页的PageView对应的SView.
     */
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView curPage) {
        int width = mWidth;
        int halfWidth = width / 2;

        // Left-end overscroll: 1-(1-x)^4 moves the page fast at first and then slowly. Width 720
        // and factor 0.5 give 360*0.9375 = 337.5, and the offset reaches its largest value, 360,
        // at factor 1.
        if (!mIsLoop && pageIndex == 0 && factor > 0.0f) {
            DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(2.0f);
            float rotateAmount = scrollInterpolator.getInterpolation(factor);
            Matrix m = mCurPage.getEffectMatrix();
            m.setTranslate(halfWidth * rotateAmount, 0);
        } else if (!mIsLoop && pageIndex == pageCount - 1 && factor < 0.0f) {
            DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(2.0f);
            float rotateAmount = -scrollInterpolator.getInterpolation(-factor);

            Matrix m = mCurPage.getEffectMatrix();
            m.setTranslate(halfWidth * rotateAmount, 0);
        } else {
            // Normal paging slides by exactly the neighbor's offset, keeping the pages adjacent;
            // width 720 and factor -0.25 give -180.
            Matrix m = mCurPage.getEffectMatrix();
            m.setTranslate(width * factor, 0);
        }
        mCurPage.onEffectMatrixChange();
    }


    /**
     * 在setFactor()中调用，设置下一页的动画(如果Next页存在的话).
     * 
     * @param factor 参考setCurPageAnimation()中的factor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param nextPage 下一页的SVIew.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView nextPage) {
        int width = mWidth;

        if (nextPage != null) {
            Matrix m = nextPage.getEffectMatrix();
            // On the last page with looping, the next page is page 0, shifted a full cycle right:
            // width 720, 4 pages and factor -0.5 give 2880-360 = 2520.
            if (mIsLoop && pageIndex == pageCount - 1) {
                m.setTranslate(width * pageCount + width * factor, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            nextPage.onEffectMatrixChange();
        }
    }

    public void clearPageSView(SView sv) {
        if (sv == null) {
            return;
        }

        // Every reset leaves the page with no background.
        sv.setBackground(null);

        Matrix m = sv.getEffectMatrix();
        // The matrix is reset and reported only when it differs from identity, so pages at rest
        // cause no notification.
        if (!m.isIdentity()) {
            m.reset();
            sv.onEffectMatrixChange();
        }
    }

    @Override
    public void onPageIndexChange() {
        // The old pages are cleared before their references are replaced, so none keeps the last
        // frame's offset.
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);

        Effectee ee = this.mEE;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        mCurPage = ee.getPage(cur);

        if (cur == 0 && mIsLoop) {
            mPrePage = ee.getPage(count - 1);
            mNextPage = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(0);
        } else {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(cur + 1);
        }
    }

}
