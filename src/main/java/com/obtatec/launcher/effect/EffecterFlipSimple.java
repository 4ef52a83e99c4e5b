/*
 * Animates a single-card flip. In the first half of a swipe, the current page turns about its
 * vertical centre line up to 90 degrees; past the half, the current page is hidden and the
 * neighbour finishes the turn from the other side. start reads the page size, computes the camera
 * distance and picks the page trio. setFactor rebuilds one matrix per frame, onPageIndexChange
 * reloads the trio, and end resets everything. Only one page carries a transform in any frame.
 */
package com.obtatec.launcher.effect;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterFlipSimple extends Effecter {

    /**
     * Must be set before start, which reads the page size, the page count and the pages from it.
     */
    Effectee mEE;
    private SView mCurPageSView = null;
    private int mCurPageIndex;
    private int mPageCount;
    private SView mPrePageSView = null; //前一页
    private SView mNextPageSView = null; //后一页
    /**
     * Computed in start and applied negated with Camera.setLocation before every rotation.
     */
    private float CAMERA_LOCATION_Z;//镜头的位置
    private boolean mIsLoop = false; //是否是一个循环滚动
    Camera mCamera = new Camera(); //相机
    int mWidth = 0; //页面宽
    int mHeight = 0; //页面高

    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }

    @Override
    public void start(boolean isLoop) {
        mIsLoop = isLoop;

        Effectee ee = mEE;
        Resources res = G.sRes;

        Effectee.PageDimens dimen = new Effectee.PageDimens();
        mEE.getPageDimens(dimen);
        mWidth = dimen.mWidth;
        mHeight = dimen.mHeight;

        int pageIndex;
        int pageCount;
        pageIndex = ee.getCurPageIndex();
        mCurPageIndex = pageIndex;
        pageCount = ee.getPageCount();
        mPageCount = pageCount;
        
        // DisplayMetrics.density is densityDpi/160, so this comes to about 5000/160 = 31.25 on any
        // screen.
        CAMERA_LOCATION_Z = 5000 * res.getDisplayMetrics().density / res.getDisplayMetrics().densityDpi;

        mCurPageSView = ee.getPage(pageIndex);
        // With looping, page 0 takes the last page as previous and the last page takes page 0 as
        // next; otherwise index-1 and index+1 are requested and kept even when null.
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
        // Restores visibility as well as identity, which also undoes the hiding of the current
        // page.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        mIsLoop = false;
        mEE.onEffectMatrixChange();

    }

    @Override
    public void setFactor(float factor) {
        if (mCurPageSView == null) {
            return;
        }

        long start = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex + ";pageCount = " + pageCount);
        // Clearing first makes the current page visible again, undoing the hide done by a
        // neighbour animation in the last frame.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);

        // Above 0.5 the previous page flips in; below -0.5 the next page flips in; otherwise the
        // current page turns. Exactly ±0.5 stays with the current page, which is then at 90
        // degrees, edge-on.
        if ((float) (factor) > 0.5) {//向右翻页
            setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
        } else if ((float) (factor) < -0.5) {//向左翻页
            setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
        } else {
            setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);
        }
        long end = System.currentTimeMillis();
        Log.d("fx-time", "FlipSimple-->dur time = " + (end - start));
    }

    //前一页动画
    private void setPrePageAnimation(float factor, int currentScreenIndex, int pageCount, SView headSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        // The current page is hidden so that only the flipping neighbour shows. If the previous
        // page is null, nothing is hidden and the current page stays visible at identity from the
        // clear in setFactor.
        if (headSView != null) {
            mCurPageSView.setVisible(false);
            mCamera.save();
            mCamera.setLocation(0, 0, -CAMERA_LOCATION_Z);
            // -180*(1-factor) runs from -90 at factor 0.5 to 0 at factor 1, for example -45 at
            // 0.75, so this page completes the turn the current page started.
            mCamera.rotateY(-180 * (1 - factor));

            Matrix headMatrix = headSView.getEffectMatrix();
            mCamera.getMatrix(headMatrix);
            mCamera.restore();

            // The rotation is about the page centre. The normal branch then shifts the page by
            // +width net (halfWidth + width - halfWidth), and the looped branch by width -
            // pageCount*width, for example -2880 for width 720 and 5 pages.
            if (mIsLoop && currentScreenIndex == 0) { // 第0个向前一个pageCount屏滚动的悬空处理
                headMatrix.preTranslate(-halfWidth, -halfHeight);
                headMatrix.postTranslate(halfWidth - pageCount * width + width, halfHeight);
            } else { // 正常的处理
                headMatrix.preTranslate(-halfWidth, -halfHeight);
                headMatrix.postTranslate(halfWidth + width, halfHeight);
            }
            headSView.onEffectMatrixChange();
        }
    }

    //当前页动画
    private void setCurPageAnimation(float factor, int currentScreenIndex, int pageCount, SView currentSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        if (currentSView != null) {
            mCurPageSView.setVisible(true);

            mCamera.save();
            mCamera.setLocation(0, 0, -CAMERA_LOCATION_Z);
            // 180*factor is 0 at factor 0 and ±90 at factor ±0.5. Wrapping the camera matrix in
            // ∓(halfWidth, halfHeight) keeps the rotation about the centre with no net shift.
            mCamera.rotateY(180 * factor);

            Matrix currentMatrix = currentSView.getEffectMatrix();
            mCamera.getMatrix(currentMatrix);
            mCamera.restore();

            currentMatrix.preTranslate(-halfWidth, -halfHeight);
            currentMatrix.postTranslate(halfWidth, halfHeight);

            currentSView.onEffectMatrixChange();
        }
    }

    //后一页动画
    private void setNextPageAnimation(float factor, int currentScreenIndex, int pageCount, SView tailSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        if (tailSView != null) {
            // Hides the current page for the same reason as in the previous-page case; a null next
            // page leaves it visible at identity.
            mCurPageSView.setVisible(false);

            mCamera.save();
            mCamera.setLocation(0, 0, -CAMERA_LOCATION_Z);
            // 180*(1+factor) runs from 90 at factor -0.5 down to 0 at factor -1.
            mCamera.rotateY(180 * (1 + factor));

            Matrix tailMatrix = tailSView.getEffectMatrix();
            mCamera.getMatrix(tailMatrix);
            mCamera.restore();

            // After rotating about the centre, the net shift is -width in the normal branch and
            // pageCount*width - width in the looped one.
            if (mIsLoop && currentScreenIndex == pageCount - 1) { // 最后一个向后一个pageCount屏滚动的悬空处理
                tailMatrix.preTranslate(-halfWidth, -halfHeight);
                tailMatrix.postTranslate(pageCount * width + halfWidth - width, halfHeight);
            } else { // 正常的处理
                tailMatrix.preTranslate(-halfWidth, -halfHeight);
                tailMatrix.postTranslate(halfWidth - width, halfHeight);
            }

            tailSView.onEffectMatrixChange();
        }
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
        
        int pageIndex;
        int pageCount;
        Effectee ee = mEE;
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

}
