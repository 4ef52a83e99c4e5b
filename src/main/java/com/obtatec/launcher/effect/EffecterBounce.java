/*
 * Slides the current page sideways with the swipe factor while lifting it by a matching share of
 * its height, and brings the neighbour being revealed down from one page height above. start and
 * onPageIndexChange cache the page size, index and count, plus the previous, current and next page
 * views, wrapping around the ends when looping is on. Each setFactor first resets all three cached
 * views, then writes absolute translations into their effect matrices; end resets them and
 * notifies the Effectee.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterBounce extends Effecter {

	private Effectee mEE;
	private int mCurPageIndex;
	private SView mCurPageSView = null;
	private SView mPrePageSView = null;
	private SView mNextPageSView = null;
	private int mPageCount;
	private boolean mIsLoop = false;

	public EffecterBounce() {
	}

	@Override
	public void setEffectee(Effectee effectee) {
		mEE = effectee;
	}

	@Override
	public void start(boolean loop) {
		mIsLoop = loop;
		Effectee ee = mEE;
		
		Effectee.PageDimens dimens = new Effectee.PageDimens();
		mEE.getPageDimens(dimens);
		int width = dimens.mWidth;
		int height = dimens.mHeight;
		mWidth = width;
		mHeight = height;

		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;

		mCurPageSView = ee.getPage(mCurPageIndex);

		// With looping, index 0 takes the last page as its previous page and the last index takes
		// page 0 as its next. Otherwise the neighbours are index -1 and +1 even at the ends, and
		// the animation helpers skip a null view.
		if (mCurPageIndex == 0 && mIsLoop) {
			mPrePageSView = ee.getPage(pageCount - 1);
			mNextPageSView = ee.getPage(mCurPageIndex + 1);
		} else if (mCurPageIndex == pageCount - 1 && mIsLoop) {
			mPrePageSView = ee.getPage(mCurPageIndex - 1);
			mNextPageSView = ee.getPage(0);
		} else {
			mPrePageSView = ee.getPage(mCurPageIndex - 1);
			mNextPageSView = ee.getPage(mCurPageIndex + 1);
		}
	}

	@Override
	public void end() {
		clearPageSView(mCurPageSView);
		clearPageSView(mPrePageSView);
		clearPageSView(mNextPageSView);
		mIsLoop = false;

		mEE.onEffectMatrixChange();
	}

	int mWidth = 0;
	int mHeight = 0;
	Camera mCamera = new Camera();

	@Override
	public void setFactor(float factor) {
		if (null != mCurPageSView) {
			long t1 = System.currentTimeMillis();

			int pageIndex = mCurPageIndex;
			int pageCount = mPageCount;
			Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex + ";pageCount = "
					+ pageCount);

			clearPageSView(mCurPageSView);
			clearPageSView(mPrePageSView);
			clearPageSView(mNextPageSView);

			// Only one neighbour moves per call. Factor 0 takes the next-page branch, which places
			// the next page one full height up.
			if (factor > 0) {
				setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
			} else {
				setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
			}

			setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);

			long t2 = System.currentTimeMillis();
			long dt = t2 - t1;
			Log.d("perf-time", "Bounce-->dur time = " + dt);
		}
	}

	private void setCurPageAnimation(float factor, int pageIndex,
			int pageCount, SView sv) {
		int width = mWidth;
		int height = mHeight;
		if (sv != null) {
			Matrix m = sv.getEffectMatrix();
			// setTranslate replaces the whole matrix; e.g. width 720, height 1280, factor -0.25
			// gives (-180, -320), the same lift as +0.25.
			m.setTranslate(width * factor, -height * Math.abs(factor));
			sv.onEffectMatrixChange();
		}
	}

	private void setNextPageAnimation(float factor, int pageIndex,
			int pageCount, SView sv) {
		int width = mWidth;
		int height = mHeight;
		if (sv != null) {
			Matrix m = sv.getEffectMatrix();
			// When looping from the last page, the first page is shifted past the end
			if (mIsLoop && pageIndex == pageCount - 1) {
				// e.g. pageCount 5, width 720, height 1280, factor -0.5: x = 3600 - 360 = 3240, y
				// = -640.
				m.setTranslate(pageCount * width + width * factor,
						-height * (1 + factor));
			} else {
				m.setTranslate(width * factor, -height * (1 + factor));
			}
			sv.onEffectMatrixChange();
		}
	}

	private void setPrePageAnimation(float factor, int pageIndex,
			int pageCount, SView sv) {
		int width = mWidth;
		int height = mHeight;
		if (sv != null) {
			Matrix m = sv.getEffectMatrix();
			// When looping from the first page, the last page is shifted before the start
			if (mIsLoop && pageIndex == 0) {
				// e.g. pageCount 5, width 720, height 1280, factor 0.5: x = 360 - 3600 = -3240, y
				// = -640.
				m.setTranslate(width * factor - pageCount * width, -height
						* (1 - factor));
			} else {
				m.setTranslate(width * factor, -height * (1 - factor));
			}
			sv.onEffectMatrixChange();
		}
	}

	@Override
	public void onPageIndexChange() {
		// The old trio is reset first, so a view that drops out of the new trio keeps no offset.
		clearPageSView(mCurPageSView);
		clearPageSView(mPrePageSView);
		clearPageSView(mNextPageSView);
		
		Effectee ee = mEE;
		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;

		mCurPageSView = ee.getPage(mCurPageIndex);

		if (mCurPageIndex == 0 && mIsLoop) {
			mPrePageSView = ee.getPage(pageCount - 1);
			mNextPageSView = ee.getPage(mCurPageIndex + 1);
		} else if (mCurPageIndex == pageCount - 1 && mIsLoop) {
			mPrePageSView = ee.getPage(mCurPageIndex - 1);
			mNextPageSView = ee.getPage(0);
		} else {
			mPrePageSView = ee.getPage(mCurPageIndex - 1);
			mNextPageSView = ee.getPage(mCurPageIndex + 1);
		}
	}

	/**
	 * Makes the view visible and resets its matrix. It notifies only when the matrix was not
	 * already identity, so the repeated clears in every setFactor cause no needless matrix
	 * callbacks.
	 */
	private void clearPageSView(SView sv) {
		if (null != sv) {
			sv.setVisible(true);
			
			Matrix m = sv.getEffectMatrix();
			if (!m.isIdentity()) {
				m.reset();
				sv.onEffectMatrixChange();
			}
		}
	}
}
