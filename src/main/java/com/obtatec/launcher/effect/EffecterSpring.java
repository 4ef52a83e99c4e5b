/*
 * Drives a squeeze page turn that scales pages horizontally only. start() caches the current page
 * and its neighbours, wrapping around in loop mode, and onPageIndexChange() refreshes them. On
 * each setFactor() call, the current page narrows to 1-|factor| of its width while the incoming
 * neighbour widens to |factor|. The two widths therefore always add up to one page width. A
 * positive factor brings in the previous page; zero or negative brings in the next page. end()
 * resets all three views to identity and notifies the effectee.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterSpring extends Effecter
{
    private Effectee mEE = null;
    private int mCurPageIndex;
    private int mPageCount;
    
    private SView mCurPageSView = null;
    private SView mPrePageSView = null;
    private SView mNextPageSView = null;
    
    private boolean mIsLoop = false;
    
    Camera mCamera = new Camera();
    int mWidth = 0;
    int mHeight = 0;

    @Override
    public void setEffectee(Effectee effectee)
    {
        mEE = effectee;
    }
    
    @Override
    public void start(boolean isLoop)
    {
        // This flag is reused by onPageIndexChange() and by the neighbour animations until end()
        // clears it.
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
        
        mEE.onEffectMatrixChange();
    }
    
    @Override
    public void setFactor(float factor)
    {
        // Nothing has been cached before start() runs, so earlier calls are ignored.
        if(mCurPageSView == null)
        {
            return;
        }
        long start = System.currentTimeMillis();

        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        
        Debug.asserts((pageIndex >= 0) && (pageIndex <= pageCount -1),
        		"pageIndex = " + pageIndex + ";pageCount = " + pageCount);

        // Both neighbours are reset every frame because only one is re-scaled. Otherwise, when
        // factor changes sign, the other would keep a stale scale.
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
        Log.d("jdoe-time", "Bulldze-->dur time = " + (end - start));
    }


    /**
     * For factor > 0, the scale is taken about x = width, so the right edge stays put: at factor
     * 0.25 the page covers [0.25*width, width]. For factor <= 0 it scales about x = 0 and keeps
     * its left edge: at -0.25 it covers [0, 0.75*width].
     */
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();

            if(factor > 0)
            {
                matrix.setScale(1.0f - factor, 1.0f);
                matrix.preTranslate(-width, 0);
                matrix.postTranslate(width, 0);
            } else
            {
                matrix.setScale(1.0f + factor, 1.0f);
            }
            pageSView.onEffectMatrixChange();
        }
    }

    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();
            
            // factor is <= 0 here, so -factor is a non-negative width fraction. At factor 0 the
            // page is squeezed to zero width.
            matrix.setScale(-factor, 1.0f);
            
            // The preTranslate maps the page's right edge to x = 0, so at factor -0.25 the page
            // spans [-0.25*width, 0] in its own coordinates. In loop mode on the last page, the
            // wrapped-in page 0 is moved a further pageCount widths right.
            if(mIsLoop && pageIndex == pageCount - 1)
            {
                matrix.preTranslate(-width,0);
                matrix.postTranslate(pageCount*width, 0);
            }
            else
            {
                matrix.preTranslate(-width,0);
                matrix.postTranslate(0, 0);
            }
            
            pageSView.onEffectMatrixChange();
        }
    }

    /**
     * The page is scaled about x = 0 and then moved right by width, so at factor 0.25 it spans
     * [width, 1.25*width] in its own coordinates. Alongside the current page's 0.75 share, the two
     * again fill one page width.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView pageSView)
    {
        int width = mWidth;
        if(pageSView  != null)
        {
            Matrix matrix = pageSView.getEffectMatrix();
            
            matrix.setScale(factor, 1.0f);
            
            // In loop mode on the first page, the previous view is the last page, so it is moved
            // pageCount widths further left.
            if(mIsLoop && pageIndex == 0)
            {
                matrix.preTranslate(0,0);
                matrix.postTranslate(width - pageCount*width, 0);
            }
            else
            {
                matrix.preTranslate(0,0);
                matrix.postTranslate(width, 0);
            }
            
            pageSView.onEffectMatrixChange();
        }
    }




    @Override
    public void onPageIndexChange()
    {
        // The old views are reset before being replaced, so a view that stops being a neighbour is
        // not left scaled.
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
