/*
 * Drives a page-swing transition: each page near the current one is rotated about a point above
 * its horizontal centre, by an angle that follows the scroll factor. setEffectee must run first to
 * read the page size. start caches the current page and its two neighbours, wrapping around when
 * looping, and setFactor rewrites their effect matrices on every step. onPageIndexChange picks the
 * three pages again, and end resets every matrix and notifies the effectee. Each step clears all
 * three cached pages before applying new matrices, so no rotation carries over from one frame to
 * the next.
 */
package com.obtatec.launcher.effect;

import android.graphics.Matrix;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterWinnower extends Effecter{

    /**
     * Source of page size, current index, page count and page views; set in setEffectee and read
     * by start, end and onPageIndexChange.
     */
    private Effectee mEE;

    /**
     * Vertical offset of the rotation pivot; cos(0) is 1, so it equals the page width (720 for a
     * 720-pixel page), which puts the pivot one page width above the page's top edge.
     */
    private float mValue;

    /**
     * Half the page width, computed with integer division before widening, so a 721-pixel page
     * gives 360, not 360.5.
     */
    private float mHalfWidth;

    /**
     * Index and count are captured by start or onPageIndexChange; setFactor uses them to choose
     * the wrap-around offsets.
     */
    private int mCurPageIndex;

    private int mPageCount;
    /**
     * current page in pagedview
     */
    private SView mCurPageSView = null;

    /**
     * page before current page in pagedview
     */
    private SView mPrePageSView = null;

    /**
     * page after current page in pagedview
     */
    private SView mNextPageSView = null;

    /**
     * When true, the first and last pages count as neighbours, and the wrap branches shift them
     * across the whole strip of pages.
     */
    private boolean mIsLoop = false;
    
    /**
     * Largest swing in degrees: a page at the far edge of the transition is rotated by this much.
     */
    private static final int R = 50;

    int mWidth = 0;
    
    int mHeight = 0;

    /**
     * Must run before start or setFactor, because the widths and pivot offsets the animations use
     * are filled only here.
     */
    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
        Effectee.PageDimens pd = new Effectee.PageDimens();
        mEE.getPageDimens(pd);
        int width = pd.mWidth;
        
        mWidth = width;
        mHeight =  pd.mHeight;
        
        mValue = (float)(width * Math.cos(Math.toRadians(0)));
        mHalfWidth = width/2;
    }

    /**
     * Without looping, an edge page still asks for index -1 or pageCount; the helpers below skip
     * any neighbour that comes back null.
     */
    @Override
    public void start(boolean isLoop) {
        mIsLoop = isLoop;
        
        Effectee ee = mEE;
        int curIndex = ee.getCurPageIndex();
        mCurPageIndex = curIndex;
        int pageCount = ee.getPageCount();

        mPageCount = pageCount;
        mCurPageSView = ee.getPage(curIndex);
        // Looping on the first page: the previous neighbour wraps round to the last page.
        if(curIndex == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(curIndex+1);
        }else if(curIndex == pageCount-1 && mIsLoop) {
            mPrePageSView = ee.getPage(curIndex-1);
            mNextPageSView = ee.getPage(0);
        }else {
            mPrePageSView = ee.getPage(curIndex-1);
            mNextPageSView = ee.getPage(curIndex+1);
        }
    }
    
    /**
     * Resets all three matrices before telling the effectee that its effect state changed.
     */
    @Override
    public void end() {
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }

    /**
     * A positive factor swings the previous page in, and zero or a negative factor swings the next
     * page in; the current page always turns by -R*factor, so a factor of 0.5 gives -25 degrees.
     */
    @Override
    public void setFactor(float factor) {
        if(mCurPageSView != null) {
            int pageIndex = mCurPageIndex;
            int pageCount = mPageCount;
            Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex +";pageCount = " + pageCount);

            // Clearing first means a neighbour left out of this frame (the next page while the
            // factor is positive) returns to identity instead of keeping an old rotation.
            clearPageSView(mCurPageSView);
            clearPageSView(mPrePageSView);
            clearPageSView(mNextPageSView);
            if(factor > 0) {
                setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
            }else {
                setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
            }
            setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);
        }
    }

    /**
     * Builds T(w/2, -mValue)·Rot·T(-w/2, mValue), a rotation about the point half a width across
     * and one width above the page top; factor 1 gives -50 degrees and factor 0 gives none.
     */
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView page) {
        int width = mWidth;
        if(page != null) {
            Matrix m = page.getEffectMatrix();
            m.setRotate(-R * factor);
            m.preTranslate(-width/2, mValue);
            m.postTranslate(width/2, -mValue);
            page.onEffectMatrixChange();
        }
    }

    /**
     * Called with factor <= 0: the angle -R*(1+factor) runs from -50 at factor 0 to 0 at factor
     * -1, about the same pivot, and then the page is moved left by one width.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView page) {
        int width = mWidth;
        if(page != null) {
            Matrix m = page.getEffectMatrix();
            m.setRotate(-R * (1+factor));
            m.preTranslate(-mHalfWidth, mValue);
            // When looping from the last page, the next page is page 0, so it is moved by
            // (pageCount-1)*width instead; with 5 pages of 720 that is +2880.
            if(mIsLoop && pageIndex == pageCount - 1) {
                m.postTranslate(-width+mHalfWidth + pageCount*width, -mValue);
            }else {
                m.postTranslate(-width+mHalfWidth, -mValue);
            }
            page.onEffectMatrixChange();
        }
    }

    /**
     * Mirror of the next-page case for factor > 0: the angle R*(1-factor) is 50 at the start and 0
     * at factor 1, and the page is moved right by one width.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView page) {
        int width = mWidth;
        if(page != null) {
            Matrix m = page.getEffectMatrix();
            m.setRotate(R * (1 - factor));
            m.preTranslate(-mHalfWidth, mValue);
            // From page 0 in loop mode the previous page is the last one, so the shift is width -
            // pageCount*width, which is -2880 for 5 pages of 720.
            if(mIsLoop && pageIndex == 0) {
                m.postTranslate(width+mHalfWidth - pageCount*width, -mValue);
            }else {
                m.postTranslate(width+mHalfWidth, -mValue);
            }
            page.onEffectMatrixChange();
        }
    }

    /**
     * Same neighbour selection as start, but the old three pages are reset first because they may
     * no longer be the ones being animated.
     */
    @Override
    public void onPageIndexChange() {
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        Effectee ee = mEE;
        int curIndex = ee.getCurPageIndex();
        mCurPageIndex = curIndex;
        int pageCount = ee.getPageCount();
        mPageCount = pageCount;
        mCurPageSView = ee.getPage(curIndex);
        if(curIndex == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(curIndex+1);
        }else if(curIndex == pageCount-1 && mIsLoop) {
            mPrePageSView = ee.getPage(curIndex-1);
            mNextPageSView = ee.getPage(0);
        }else {
            mPrePageSView = ee.getPage(curIndex-1);
            mNextPageSView = ee.getPage(curIndex+1);
        }
    }

    /**
     * Makes the page visible and returns its matrix to identity, notifying the page only when the
     * matrix actually changed, so repeated clears cause no extra notifications.
     */
    private void clearPageSView(SView sv) {
        if(sv != null) {
            sv.setVisible(true);
            Matrix m = sv.getEffectMatrix();
            if(!m.isIdentity()) {
                m.reset();
                sv.onEffectMatrixChange();
            }
        }
    }
}
