/*
 * Drives a stacked page-swipe transition. setFactor receives a signed swipe fraction and sets the
 * effect matrix, alpha and background of the current page and of one neighbour. The previous page
 * slides over the current page, or the current page slides away to uncover the next page growing
 * beneath it. setEffectee and then start must run first to read the page size and pick the
 * current, previous and next pages. onPageIndexChange re-picks them when the index moves, and end
 * resets every touched page.
 */
package com.obtatec.launcher.effect;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterStack extends Effecter {
	Effectee mEE;
	private SView mCurPageSView = null;
	private SView mPrePageSView = null;
	private SView mNextPageSView = null;
	private float CAMERA_LOCATION_Z;
	/**
	 * Set by start and cleared by end; when true, the first page's previous neighbour and the last
	 * page's next neighbour wrap around to the other end.
	 */
	private boolean mIsLoop = false;
    /**
     * Stays true until the first setFactor of a gesture changes z-order; end sets it back so the
     * next gesture does so again.
     */
    private boolean mOnOff = true;
    private static final float OVERSCROLL_ROTATION = 45;
	
	public void setEffectee(Effectee ee) {
    	mEE = ee;
    }
	
	public void start(boolean bLoop) {
		mIsLoop = bLoop;
		Effectee ee = mEE;
		Resources res = G.sRes;
		Effectee.PageDimens dimen = new Effectee.PageDimens();
		mEE.getPageDimens(dimen);
		int width = dimen.mWidth;
		int height = dimen.mHeight;
		mWidth = width;
		mHeight = height;
		
		// The glow drawables are static, so the first start of any instance loads them and every
		// instance then shares them.
		if(mOverScrollLeft == null)
			mOverScrollLeft = G.getDrawable(R.drawable.gn_overscroll_glow_left);
		if(mOverScrollRight == null)
			mOverScrollRight = G.getDrawable(R.drawable.gn_overscroll_glow_right);
		// Android defines density as densityDpi / 160, so this is 5000 / 160 = 31.25 on every
		// screen; the overscroll tilt uses it negated as the camera's z location.
		CAMERA_LOCATION_Z = 5000.0f * res.getDisplayMetrics().density / res.getDisplayMetrics().densityDpi;
		
		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;
		
		mCurPageSView = ee.getPage(curPageIndex);
		// With looping, page 0 takes the last page as its previous page and the last page takes
		// page 0 as its next; otherwise the plain neighbours are requested, and setFactor skips a
		// neighbour that is null.
		if (curPageIndex == 0 && mIsLoop) {
			mPrePageSView = ee.getPage(pageCount - 1);
			mNextPageSView = ee.getPage(curPageIndex + 1);
		} else if(curPageIndex == pageCount - 1 && mIsLoop) {
			mPrePageSView = ee.getPage(curPageIndex - 1);
			mNextPageSView = ee.getPage(0);
		} else {
			mPrePageSView = ee.getPage(curPageIndex - 1);
			mNextPageSView = ee.getPage(curPageIndex + 1);
		}
		
	}
 
	Camera mCamera = new Camera();
	int mWidth = 0;
	int mHeight = 0;
	public void end() {
		clearPageSView(mCurPageSView);
		clearPageSView(mPrePageSView);
		clearPageSView(mNextPageSView);
		mIsLoop = false;
		mOnOff = true;
		if (mOverScrollLeft != null) {
			mOverScrollLeft.setVisible(false, false);
		}
		if (mOverScrollRight != null) {
			mOverScrollRight.setVisible(false, false);
		}
		if (mEE != null) {
			mEE.onEffectMatrixChange();
		}
	}
	/**
	 * A positive factor brings in the previous page and a negative one the next; all three pages
	 * are reset first so a frame never keeps a transform from an earlier frame or from the other
	 * direction.
	 */
	public void setFactor(float factor) {
        if (mCurPageSView != null) {
        	long start = System.currentTimeMillis();

        	int pageIndex = mCurPageIndex;
            int pageCount = mPageCount;      
            Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = "+pageIndex+";pageCount = "+pageCount);
        	
        	clearPageSView(mCurPageSView);
            clearPageSView(mPrePageSView);
    		clearPageSView(mNextPageSView);     		
    		
            if (factor > 0) {
            	if (mPrePageSView != null) {
            		// Only the first frame after start or end changes z-order: here the previous
            		// page is raised so it slides over the current one, and in the other branch
            		// the current page is raised so it covers the next page.
            		if (mOnOff) {
            			mOnOff = false;
            			mPrePageSView.bringToFront();
            		}
            		setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
            	}
            } else {
                if (mNextPageSView != null) {
                	if (mOnOff) {
            			mOnOff = false;
            			mCurPageSView.bringToFront();
            		}
                	setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
                }
            }
            setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);
            
            long end = System.currentTimeMillis();
            Log.d("effect-time", "Stack-->dur time = " + (end - start));
        }
    }
	
	/**
	 * 设置Page的动画
	 *
	 */
	
	private void setPrePageAnimation(float factor, int pageIndex,
			int pageCount, SView prePage) {
		int width = mWidth;
		Matrix matrix = prePage.getEffectMatrix();
		// In loop mode the previous page of page 0 is the last page, so it is also shifted back by
		// pageCount widths; e.g. pageCount 5, width 720 and factor 0.5 give -3600 + 360 = -3240.
		if (pageIndex == 0 && mIsLoop) {
			matrix.setTranslate(- pageCount * width + width * factor, 0);
		} else {
			matrix.setTranslate(width * factor, 0);
		}
		prePage.onEffectMatrixChange();
	}
	
	private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView curPage) {
		int width = mWidth;
		int height = mHeight;
		int halfw = width / 2;
		int halfh = height / 2;
		if(factor > 0) {
			// DecelerateInterpolator(2) maps f to 1 - (1 - f)^4, so f = 0.5 becomes 0.9375 and
			// most of the change happens early in the swipe.
			DecelerateInterpolator polator = new DecelerateInterpolator(2);
			factor = polator.getInterpolation(factor);
			// Swiping back from the first page of a non-looping set shows the left glow and tilts
			// the page up to 45 degrees, instead of revealing a neighbour.
			if (!mIsLoop && pageIndex == 0) { 
				if (mOverScrollLeft != null) {
					curPage.setBackground(mOverScrollLeft);
				}
				mCamera.save();
                mCamera.setLocation(0.0f, 0.0f, -CAMERA_LOCATION_Z);
                mCamera.rotateY(OVERSCROLL_ROTATION * factor);
				Matrix matrix = curPage.getEffectMatrix();
	            mCamera.getMatrix(matrix);
	            mCamera.restore();
	            // Translating by minus half the size before the camera matrix and by plus half the
	            // size after it moves the rotation pivot from the top-left corner to the page
	            // centre.
	            matrix.preTranslate(-halfw, -halfh);
                matrix.postTranslate(halfw, halfh);
                curPage.onEffectMatrixChange();
			} else {
				Matrix matrix = curPage.getEffectMatrix();
				// The page shrinks about its centre and fades as the previous page covers it; e.g.
				// an interpolated factor of 0.9375 gives scale 0.53 and alpha 0.0625.
				matrix.setScale(1 - factor / 2, 1 - factor / 2);
				matrix.preTranslate(-halfw, -halfh);
                matrix.postTranslate(halfw, halfh);
				curPage.setAlpha(1 - factor);
                curPage.onEffectMatrixChange();
			}
		} else {
			if(!mIsLoop && pageIndex == pageCount - 1) {
				DecelerateInterpolator polator = new DecelerateInterpolator(2);
				// The interpolator takes values from 0 to 1, so it gets the magnitude and the sign
				// is restored, which makes the tilt negative at the right edge.
				factor = -polator.getInterpolation(-factor);
				if (mOverScrollRight != null) {
					curPage.setBackground(mOverScrollRight);
				}
				mCamera.save();
                mCamera.setLocation(0.0f, 0.0f, -CAMERA_LOCATION_Z);
                mCamera.rotateY(OVERSCROLL_ROTATION * factor);
				Matrix matrix = curPage.getEffectMatrix();
	            mCamera.getMatrix(matrix);
	            mCamera.restore();
	            matrix.preTranslate(-halfw, -halfh);
                matrix.postTranslate(halfw, halfh);
                curPage.onEffectMatrixChange();
			} else {
				Matrix matrix = curPage.getEffectMatrix();
				// Toward the next page, the current page slides left by the raw, uninterpolated
				// fraction of the width.
				matrix.setTranslate(width * factor, 0);
				curPage.onEffectMatrixChange();
			}
		}
	}
	
	private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView nextPage) {
		int width = mWidth;
		int height = mHeight;
		int halfw = width / 2;
		int halfh = height / 2;
		Matrix matrix = nextPage.getEffectMatrix();
		// For factors from 0 to -1, the next page grows from half size to full size; factor -0.5
		// gives scale 0.75, and alpha -factor fades it in at the same pace.
		matrix.setScale(-factor / 2 + 0.5f, -factor / 2 + 0.5f);
		if (mIsLoop && pageIndex == pageCount - 1){
			matrix.preTranslate(-halfw, - halfh);
            // When looping from the last page, the next page is page 0, so it is shifted forward
            // by (pageCount - 1) widths; otherwise it moves one width left of the centre-scaled
            // position.
            matrix.postTranslate((pageCount - 1) * width + halfw, halfh);
		} else {
			matrix.preTranslate(-halfw, - halfh);
            matrix.postTranslate(halfw - width, halfh);
		}
		
		nextPage.setAlpha(- factor);
		nextPage.onEffectMatrixChange();
	}
	
	private void clearPageSView(SView pageSView) {
    	if(pageSView != null) {
    		pageSView.setBackground(null);
    		pageSView.setAlpha(1);
    		pageSView.setVisible(true);
            Matrix m = pageSView.getEffectMatrix();
            // The effectee is notified only when the matrix held a transform, so resetting
            // untouched pages triggers no extra update.
            if(!m.isIdentity()) {
                m.reset();
                pageSView.onEffectMatrixChange();
            }
        }
    }
	
	 private static CDrawable mOverScrollLeft = null;
	 private static CDrawable mOverScrollRight = null;
	
	private int mCurPageIndex;
	private int mPageCount;
	/**
	 * The old pages are reset before new ones are picked, so a page that leaves the set keeps no
	 * transform; page size, loop mode and the bring-to-front flag stay as start left them.
	 */
	public void onPageIndexChange() {
		clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
		
		Effectee ee = mEE;
		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;
		
		mCurPageSView = ee.getPage(curPageIndex);
		if (curPageIndex == 0 && mIsLoop) {
			mPrePageSView = ee.getPage(pageCount - 1);
			mNextPageSView = ee.getPage(curPageIndex + 1);
		} else if(curPageIndex == pageCount - 1 && mIsLoop) {
			mPrePageSView = ee.getPage(curPageIndex - 1);
			mNextPageSView = ee.getPage(0);
		} else {
			mPrePageSView = ee.getPage(curPageIndex - 1);
			mNextPageSView = ee.getPage(curPageIndex + 1);
		}
	}

}
