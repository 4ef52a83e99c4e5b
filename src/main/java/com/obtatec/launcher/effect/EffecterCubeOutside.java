/*
 * Animates a cube-outside page turn. The current page and one neighbour rotate about a shared
 * vertical edge using android.graphics.Camera, with no z push, and a page is hidden once its turn
 * reaches 90 degrees. setEffectee stores the effectee; start reads the page size and picks the
 * previous, current and next pages. setFactor rebuilds the matrices for a signed progress, and end
 * resets them. The rotation magnitude comes from getRotateAngle, which changes with progress
 * instead of staying at 90.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterCubeOutside extends Effecter {
    /**
     * Must be set before start, which reads the page dimensions and the pages from it.
     */
    private Effectee mEE;
    private SView mCurPageSView = null;
    private int mCurPageIndex;
    private int mPageCount;
    private SView mPrePageSView = null;
    private SView mNextPageSView = null;
    private boolean mIsLoop = false;
    Camera mCamera = new Camera(); //相机
    int mWidth = 0;
    int mHeight = 0;

    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }

    /**
     * The page size is re-read on every start, so a size change between effects is picked up. With
     * looping, page 0 takes the last page as previous and the last page takes page 0 as next;
     * otherwise index-1 and index+1 are requested and kept even when null.
     */
    @Override
    public void start(boolean isLoop) {
        mIsLoop = isLoop;

        Effectee ee = mEE;

        Effectee.PageDimens dimen = new Effectee.PageDimens();
        mEE.getPageDimens(dimen);
        mWidth = dimen.mWidth;
        mHeight = dimen.mHeight;

        int pageCount;
        int pageIndex;
        pageIndex = ee.getCurPageIndex();
        mCurPageIndex = pageIndex;
        pageCount = ee.getPageCount();
        mPageCount = pageCount;
        mCurPageSView = ee.getPage(pageIndex);
        if (pageIndex == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        } else if (pageIndex == pageCount - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        }
    }

    @Override
    public void end() {
        // Restores visibility and identity on all three pages, which also undoes any hiding done
        // by the 90-degree rule.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }

    /**
     * A positive factor animates the previous page, a negative one the next page, and exactly 0
     * neither. The current page is animated in every case; at factor 0 its matrix composes
     * translate(-width, -halfHeight), a zero rotation and translate(width, halfHeight), which is
     * identity in effect.
     */
    @Override
    public void setFactor(float factor) {
        if (mCurPageSView == null) {
            return;
        }

        long start = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex + ";pageCount = " + pageCount);
        // Each frame starts from identity and visible pages, so a neighbour shown or hidden in the
        // last frame is not left that way.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        if (factor > 0) {
            setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
        } else if (factor < 0) {
            setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
        }
        setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);
        long end = System.currentTimeMillis();
        Log.d("fx-time", "CubeOutside-->dur time = " + (end-start));
    }

    /**
     * Rotates the previous page by -angle*(1-factor) about its right edge, and that edge lands at
     * width + width*factor.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView prepageSView) {
        int width = mWidth;
        int height = mHeight;
        int halfHeight = height / 2;

        float angle = getRotateAngle(factor);

        if (prepageSView != null) {
            if (!prepageSView.isVisible()) {
                prepageSView.setVisible(true);
            }
            // Hides the page once the remaining turn is 90 degrees or more. Example: factor 0.05
            // gives angle 104.58, and 0.95*104.58 = 99.35, so the page is hidden; factor 0.2 gives
            // 0.8*96.48 = 77.18, so it stays visible.
            if ((1 - factor) * angle >= 90) {
                prepageSView.setVisible(false);
            }

            mCamera.save();
            mCamera.rotateY(-angle * (1 - factor));


            Matrix prePageMatrix = prepageSView.getEffectMatrix();
            mCamera.getMatrix(prePageMatrix);
            mCamera.restore();

            // The looped branch is offset by exactly -width*pageCount from the normal one.
            if (mIsLoop && pageIndex == 0) { // 第0个向前一个pageCount屏滚动的悬空处理
                prePageMatrix.preTranslate(-width, -halfHeight);
                prePageMatrix.postTranslate(width - width * pageCount + width * factor, halfHeight);
            } else { // 正常的处理
                prePageMatrix.preTranslate(-width, -halfHeight);
                prePageMatrix.postTranslate(width + width * factor, halfHeight);
            }
            prepageSView.onEffectMatrixChange();
        }
    }

    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView currentPageSView) {
        int width = mWidth;
        int height = mHeight;
        int halfHeight = height / 2;
        // The angle is taken from |factor|, but the rotation below uses the signed factor, so the
        // turn direction follows the swipe.
        float angle = getRotateAngle(Math.abs(factor));

        if (currentPageSView != null) {
            if (!currentPageSView.isVisible()) {
                currentPageSView.setVisible(true);
            }

            float all = angle * factor;
            // Example: factor 0.9 gives angle 101.52 and all = 91.37, so the current page is
            // hidden; factor 0.8 gives 77.18, so it stays visible.
            if (all <= -90 || all >= 90) {
                currentPageSView.setVisible(false);
            }

            mCamera.save();
            mCamera.rotateY(angle * factor);

            Matrix currentMatrix = currentPageSView.getEffectMatrix();
            mCamera.getMatrix(currentMatrix);
            mCamera.restore();
            // The pivot is the left edge for a forward swipe and the right edge (preTranslate by
            // -width) for a backward one.
            if (factor > 0) { // 向前滚动
                currentMatrix.preTranslate(0, -halfHeight);
                currentMatrix.postTranslate(width * factor, halfHeight);
            } else { // 向后滚动
                currentMatrix.preTranslate(-width, -halfHeight);
                currentMatrix.postTranslate(width + width * factor, halfHeight);
            }
            currentPageSView.onEffectMatrixChange();
        }
    }


    /**
     * Rotates the next page by (1+factor)*angle about its left edge, which is placed at
     * width*factor. The angle uses -factor, which is positive in this branch.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView nextPageSview) {
        int width = mWidth;
        int height = mHeight;
        int halfHeight = height / 2;
        float angle = getRotateAngle(-factor);
        if (nextPageSview != null) {
            if (!nextPageSview.isVisible()) {
                nextPageSview.setVisible(true);
            }
            // Uses the same 90-degree hiding rule as the previous page, with 1+factor as the
            // remaining share of the turn.
            if ((1 + factor) * angle >= 90) {
                nextPageSview.setVisible(false);
            }
            mCamera.save();
            mCamera.rotateY((1 + factor) * angle);
            Matrix tailMatrix = nextPageSview.getEffectMatrix();
            mCamera.getMatrix(tailMatrix);
            mCamera.restore();
            // The looped branch is offset by +width*pageCount from the normal one.
            if (mIsLoop && pageIndex == pageCount - 1) { // 最后一个向后一个pageCount屏滚动的悬空处理
                tailMatrix.preTranslate(0, -halfHeight);
                tailMatrix.postTranslate(width * pageCount + width * factor, halfHeight);
            } else { // 正常的处理
                tailMatrix.preTranslate(0, -halfHeight);
                tailMatrix.postTranslate(width * factor, halfHeight);
            }
            nextPageSview.onEffectMatrixChange();
        }
    }

    //根据进度计算每次旋转的角度
    private float getRotateAngle(float progress) {
        // The quadratic gives 108 at progress 0 and at 1, and its minimum of 90 at 0.5 (18 - 36 +
        // 108). It is symmetric about 0.5, so the turn is steepest near the ends of a swipe.
        return 72 * progress * progress - 72 * progress + 108;
    }

    /**
     * Makes the page visible and resets its matrix, notifying only when the matrix was not already
     * identity.
     */
    private void clearPageSView(SView pageSView) {
        if (pageSView != null) {
            pageSView.setVisible(true);
            Matrix matrix = pageSView.getEffectMatrix();
            if (!matrix.isIdentity()) {
                matrix.reset();
                pageSView.onEffectMatrixChange();
            }
        }
    }

    @Override
    public void onPageIndexChange() {
        // The old trio is reset before the new one is fetched, so a page leaving the trio keeps no
        // transform or hidden state; mIsLoop keeps its value from start.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        
        int pageCount;
        int pageIndex;
        Effectee ee = mEE;
        pageIndex = ee.getCurPageIndex();
        mCurPageIndex = pageIndex;
        pageCount = ee.getPageCount();
        mPageCount = pageCount;
        mCurPageSView = ee.getPage(pageIndex);
        if (mIsLoop && pageIndex == 0) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        } else if (pageIndex == pageCount - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        }
    }
    
}
