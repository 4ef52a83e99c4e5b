/*
 * Moves an SView along a path by feeding values from an EasyValueAnimator into a
 * DrawingTransformTranslateXY. setAnimationInfo takes the transform prepared in a
 * SViewTranslateAnimateInfo. start runs the value animator for DEFAULT_DURATION with a linear
 * interpolator. Each frame sets the transform factor, and the end applies the final value. Start,
 * end and cancel are forwarded to the optional SViewAnimator.Listener. The constructor requires
 * G.mEventHandler to be set already.
 */
package com.obtatec.launcher.animation;

import com.obtatec.launcher.algo.CellPushAgainstAlgo;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class SViewTranslateAnimator extends EasyValueAnimator.Listener implements SViewAnimator{
	private EasyValueAnimator mValueAnimator;
	private SViewAnimator.Listener mListener;
	private DrawingTransformTranslateXY mDT;
	private SView mSView;
	
	CellPushAgainstAlgo.SViewTranslateInfo mTi;
	
	public SViewTranslateAnimator() { 
		Debug.asserts(G.mEventHandler != null);
		mValueAnimator = new EasyValueAnimator(G.mEventHandler);
		mValueAnimator.addListener(this);
		setRange(0f, 1f);
	}

	public static class SViewTranslateAnimateInfo extends SViewAnimator.AnimationInfo {
		protected CellPushAgainstAlgo.SViewTranslateInfo mTi;
		private DrawingTransformation mOrigDT = null;
		/**
		 * The info owns this transform; setAnimationInfo hands the same object to the animator,
		 * which writes each frame's factor into it.
		 */
		final DrawingTransformTranslateXY mNewDT = new DrawingTransformTranslateXY();
		
		@Override
		public void clear() {
			super.clear();
			mTi = null;
		}
		@Override
		public boolean isClear() {
			return super.isClear() && (mTi == null);
		}
		@Override
		public void setSView(SView sv) {
			super.setSView(sv);
		}
		public void setTranslateInfo(CellPushAgainstAlgo.SViewTranslateInfo ti) {
			mTi = ti;
			// The path is set as soon as the info arrives, so ti must not be null.
			mNewDT.setTranslateRoad(ti.mFrom, ti.mTo, ti.mOrig);
		}
	}
	
	@Override
	public void setAnimationInfo(SViewAnimator.AnimationInfo ainfo) {
		// Passing any other AnimationInfo type throws ClassCastException.
		SViewTranslateAnimateInfo ati = (SViewTranslateAnimateInfo)ainfo;
		Debug.asserts(ati.mTi != null);
		CellPushAgainstAlgo.SViewTranslateInfo ti = ((SViewTranslateAnimateInfo)ainfo).mTi;
		mDT = ati.mNewDT;
		mTi = ti;
		mSView = ainfo.mSView;
	}
	@Override
	public void start() {
		// setAnimationInfo must have been called first, or mSView is still null.
		Debug.asserts(mValueAnimator != null && mSView != null);
		mValueAnimator.setDuration(DEFAULT_DURATION);
		mValueAnimator.setInterpolator(sConstDefInterpolator);
		mValueAnimator.start(0);
	}
	
	@Override
	public void setListener(SViewAnimator.Listener l) {
		mListener = l;
	}
	@Override
	public void cancel() {
		mValueAnimator.cancel();
	}

	@Override
	public void onStart(float startValue) {
		SViewAnimator.Listener l = mListener;
		if (l != null) {
			l.onStart();
		}
	}

	@Override
	public void onFrame(float value) {
		// Only the transform is updated; nothing here invalidates the view.
		mDT.setTransformFactor(value);
	}

	@Override
	public void onCancel(float value) {
		SViewAnimator.Listener l = mListener;
		if (l != null) {
			l.onCancel();
		}
	}

	@Override
	public void onEnd(float factor) {
		SViewAnimator.Listener l = mListener;
		if (l != null) {
			l.onEnd();
		}
		// apply the final factor
		mDT.setTransformFactor(factor);
	}

	@Override
	public boolean isAnimating() {
		return mValueAnimator.isAnimating();
	}
}
