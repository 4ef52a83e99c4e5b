/*
 * Drives a page turn in which pages rotate while they slide. start() caches the page size, current
 * index, page count and the current, previous and next page views, wrapping around at the ends in
 * loop mode. Each setFactor() call then rewrites those views' effect matrices: the current page
 * spins and slides off while one neighbour spins into place. A positive factor brings in the
 * previous page; zero or negative brings in the next page. onPageIndexChange() keeps the cached
 * views in step with the current page, and end() restores them to identity.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterRoll extends Effecter
{
    private Effectee mEE = null;
    private int mCurPageIndex;
    private int mPageCount;
    
    private SView mCurPageSView = null;
    private SView mPrePageSView = null;
    private SView mNextPageSView = null;
    
    /**
     * Set by start() and cleared by end(). It decides which pages become neighbours and whether
     * the neighbour animations add the wrap-around shift.
     */
    private boolean mIsLoop = false;
    
    Camera mCamera = new Camera();
    int mWidth = 0;
    int mHeight = 0;

    @Override
    public void setEffectee(Effectee effectee)
    {
        mEE = effectee;
    }
    
    /**
     * setEffectee must be called first, because this reads mEE at once. Until this runs, setFactor
     * does nothing, because mCurPageSView stays null.
     */
    @Override
    public void start(boolean isLoop)
    {
        mIsLoop = isLoop;
        
        Effectee effectee = mEE;
        Effectee.PageDimens dimens = new Effectee.PageDimens();
        mEE.getPageDimens(dimens);
        
                
        int width = dimens.mWidth;
        int height = dimens.mHeight;
        
        mWidth = width;
        mHeight = height;

        int curPageIndex = effectee.getCurPageIndex();
        mCurPageIndex = curPageIndex;
        int pageCount = effectee.getPageCount();
        mPageCount = pageCount;
        
        mCurPageSView = effectee.getPage(curPageIndex);
        // 当前页面是第一页，且是cycle模式
        if (curPageIndex == 0 && isLoop) 
        {
            mPrePageSView = effectee.getPage(pageCount - 1);
            mNextPageSView = effectee.getPage(curPageIndex + 1);
        // 当前页面是最后一页，且是cycle模式
        } else if (curPageIndex == pageCount - 1 && isLoop) 
        {
            mPrePageSView = effectee.getPage(curPageIndex - 1);
            mNextPageSView = effectee.getPage(0);
        // 系统正常
        } else 
        {
            mPrePageSView = effectee.getPage(curPageIndex - 1);
            mNextPageSView = effectee.getPage(curPageIndex + 1);
        }
        
      
    }
    
    @Override
    public void end()
    {
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        
        mIsLoop = false;
        
        // After resetting each page, this also notifies the effectee itself of the matrix change.
        mEE.onEffectMatrixChange();
    }
    
    @Override
    public void setFactor(float factor)
    {
        if(mCurPageSView == null)
        {
            return;
        }
        long start = System.currentTimeMillis();

        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        
        // The index checked here is the one cached by start() or onPageIndexChange(), not a fresh
        // query.
        Debug.asserts((pageIndex >= 0) && (pageIndex <= pageCount -1),
        		"pageIndex = " + pageIndex + ";pageCount = " + pageCount);

        // All three views are reset first because only one neighbour is animated per call. Without
        // this, a neighbour transformed on an earlier frame, when factor had the opposite sign,
        // would keep its old matrix.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        
        if (factor > 0)
        {
            setPrePageAnimation(factor,pageIndex,pageCount,mPrePageSView);
        } else
        {
            setNextPageAnimation(factor,pageIndex,pageCount,mNextPageSView);
        }
        setCurPageAnimation(factor,pageIndex,pageCount,mCurPageSView);
     
        long end = System.currentTimeMillis();
        Log.d("jdoe-time", "Roll-->dur time = " + (end - start));
    }


    /**
     * Builds T(cx + 2*width*factor, cy) · R(180*factor) · T(-cx, -cy). The page turns about its
     * own center while that center moves right by two widths per unit of factor. With width 480
     * and factor 0.5, the page is turned 90° and its center sits 480 px right of where it started.
     */
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        int height = mHeight;
        
        int cx = width / 2;
        int cy = height / 2;
        
        int distance = 2 * width;
        
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();

            matrix.setRotate(180f * factor);

            // The preTranslate is applied before the rotation and the postTranslate after it, so
            // the pivot is the page center rather than its top-left corner.
            matrix.preTranslate(-cx, -cy);
            matrix.postTranslate(cx + distance * factor, cy);

            pageSView.onEffectMatrixChange();
        }
    }

    /**
     * Used for factor <= 0. The rotation 180*(1+factor) falls from 180° at factor 0 to 0° at
     * factor -1. Over the same range the center x runs from cx + width to cx - width, so the next
     * page ends upright.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        int height = mHeight;
        
        int cx = width / 2;
        int cy = height / 2;
        int distance = 2 * width;
        
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();
            
            matrix.setRotate(180f * (1f + factor));
            
            // In loop mode on the last page, the next view is page 0, so its center is pushed a
            // further pageCount widths to the right.
            if(mIsLoop && pageIndex == pageCount - 1)
            {
                matrix.preTranslate(-cx,-cy);
                matrix.postTranslate(cx + pageCount*width + width + distance*factor, cy);
            }
            else
            {
                matrix.preTranslate(-cx,-cy);
                matrix.postTranslate(cx + width + distance*factor, cy);
            }
            
            pageSView.onEffectMatrixChange();
        }
    }

    /**
     * Mirrors the next-page case for factor > 0. The rotation -180*(1-factor) goes from -180° to
     * 0° at factor 1, while the center x moves from cx - width to cx + width.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        int height = mHeight;
        
        int cx = width / 2;
        int cy = height / 2;
        int distance = 2 * width;
        
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();
            
            matrix.setRotate(-180f * (1f - factor));
            
            // In loop mode on the first page, the previous view is the last page, so it is pulled
            // a further pageCount widths to the left.
            if(mIsLoop && pageIndex == 0)
            {
                matrix.preTranslate(-cx,-cy);
                matrix.postTranslate(cx - pageCount*width -width + distance*factor, cy);
            }
            else
            {
                matrix.preTranslate(-cx,-cy);
                matrix.postTranslate(cx - width + distance*factor, cy);
            }
            
            pageSView.onEffectMatrixChange();
        }
    }

    /**
     * Keeps the mIsLoop set by start(). The old views are reset before being replaced, so a page
     * that drops out of the cached set is not left transformed.
     */
    @Override
    public void onPageIndexChange()
    {
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        
        Effectee effectee = mEE;
        int curPageIndex = effectee.getCurPageIndex();
        mCurPageIndex = curPageIndex;
        int pageCount = effectee.getPageCount();
        mPageCount = pageCount;
        
        mCurPageSView = effectee.getPage(curPageIndex);
        // 当前页面是第一页，且是cycle模式
        if (curPageIndex == 0 && mIsLoop) 
        {
            mPrePageSView = effectee.getPage(pageCount - 1);
            mNextPageSView = effectee.getPage(curPageIndex + 1);
        // 当前页面是最后一页，且是cycle模式
        } else if (curPageIndex == pageCount - 1 && mIsLoop) 
        {
            mPrePageSView = effectee.getPage(curPageIndex - 1);
            mNextPageSView = effectee.getPage(0);
        // 系统正常
        } else 
        {
            mPrePageSView = effectee.getPage(curPageIndex - 1);
            mNextPageSView = effectee.getPage(curPageIndex + 1);
        }
    }

    private void clearPageSView(SView pageSView)
    {
        if(pageSView  != null)
        {
            pageSView.setVisible(true);
            Matrix matrix = pageSView.getEffectMatrix();
            // When the matrix is already identity, the reset and the change notification are both
            // skipped.
            if (!matrix.isIdentity())
            {
                matrix.reset();
                pageSView.onEffectMatrixChange();
            }
        }
        
    }

  
}
