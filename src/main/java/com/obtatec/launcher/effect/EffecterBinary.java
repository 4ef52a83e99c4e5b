/*
 * Applies no transform of its own. It tracks the current page's view, clears that view's effect
 * matrix on each page change and on end, and asks the Effectee to redraw.
 */
package com.obtatec.launcher.effect;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;

public class EffecterBinary extends Effecter {
	public static final String TAG = "EffecterBinary";
	private Effectee mEE;
	private SView mCurPage;
	private SView mNextPage;
	
	private boolean mbLoop;
	
	public void setEffectee(Effectee effectee) {
		mEE = effectee;
	}
	
	public void start(boolean loop) {
		G.getCurScreenIndex();
		
		mbLoop = loop;
	}
	
	public void end() {
		mbLoop = false;
		clearEffects();
		
		mEE.onEffectMatrixChange();
	}
	
	public void setFactor(float factor) {
		// mCurPage is set only by onPageIndexChange, so setFactor does nothing until the page
		// index has changed once.
		if (null != mCurPage) {
			mEE.onEffectMatrixChange();
		}
	}
	
	private void clearEffects() {
		if (mCurPage != null) {
			mCurPage.clearEffectMatrix();
		}
		if (mNextPage != null) {
			mNextPage.clearEffectMatrix();
		}
	}

	@Override
	public void onPageIndexChange() {
		int curPageIndex = mEE.getCurPageIndex();
		mCurPage = mEE.getPage(curPageIndex);
		
		clearEffects();
	}
}
