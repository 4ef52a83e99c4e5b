/*
 * Drives a paged horizontal scroll effect: touch drags add up into a pixel span, and the span
 * becomes a factor in (-1, 1) that is pushed to the scrollee's Effecter; on release an
 * SValueAnimator animates that factor to -1, 0 or 1. mScrollState goes STOPPED -> TOUCH_SCROLLING
 * in scrollFromCurPoint, then to INERTIA_SCROLLING in endScroll, and back to STOPPED when the
 * animator's onEnd runs or stop is called. A touch during inertia pauses the animation, and
 * dragging resumes from the current factor. When the factor crosses ±1, the scrollee's page index
 * moves by one and the factor shifts back by one; this wraps around only in loop mode. setScrollee
 * must come first, because it attaches the listener and every method reads mScrollEffectee.
 */
package com.obtatec.launcher.animation;

import android.os.Handler;
import android.view.animation.Interpolator;

import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.effect.Effecter;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

public class ScrollAnimator{
	public static final int STOPPED = 1;
	public static final int TOUCH_SCROLLING = 2;
	public static final int INERTIA_SCROLLING = 3;
	public static final int PAUSED = 4;
	private static float NONZERO_EPSILON = 0.02f;
	private Effectee mScrollEffectee;
	/**
	 * Horizontal drag in pixels since the last page change; dividing it by the page width gives
	 * the factor.
	 */
	private float mScrollSpanX = 0.0f;
	/**
	 * Built with a no-argument Handler, so the ScrollAnimator must be constructed on a thread that
	 * has a Looper.
	 */
	private final SValueAnimator mAnimator = new SValueAnimator(new Handler());
	/**
	 * Last factor pushed to the Effecter; pause, scrollFromCurPoint and endScroll all continue
	 * from this value.
	 */
	private float mCurFrameValue = 0.0f;
	/**
	 * Together with mEndValue, the endpoints of the running inertia animation; scheduleAnimation
	 * sets them and every listener callback reads them.
	 */
	private float mStartValue = 0.0f;
	private float mEndValue = 0.0f;
	private Interpolator mInterpolator = new ViscousInterpolator();
	/**
	 * Together with mMaxDuration, the millisecond bounds that endScroll clamps the computed
	 * duration to; init replaces both.
	 */
	private int mMinDuration = 200;
	private int mMaxDuration = 600;
	private FactorListener mFactorListener;
	/**
	 * One-shot flag: the next endScroll animates back to 0 whatever the position or velocity, then
	 * clears the flag.
	 */
	private boolean mbStay = false;
	private boolean mbLoop = false;
	/**
	 * Velocity threshold scaled by screen density; endScroll compares vx-derived terms against it
	 * to decide whether a fling turns the page.
	 */
	private static final float VELOCITY_LIMIT = 160 * G.mDensity;
	public interface FactorListener{
		void onFactorChange(float factor);
	}
	public void init(int min, int max){
		mMinDuration = min;
		mMaxDuration = max;
	}
	private SValueAnimator.Listener mSelfListener = new SValueAnimator.Listener(){
		// Maps animator progress through the interpolator onto the start-to-end range, e.g. start
		// 0.4, end 1 and interpolated 0.5 give 0.4 + 0.5 * 0.6 = 0.7.
		private float calcFrameValue(float factor, float fromValue, float endValue){
			float interval = getInterpolation(factor);
			return fromValue + interval * (endValue - fromValue);
		}
		private float getInterpolation(float factor){
			return mInterpolator.getInterpolation(factor);
		}
		@Override
		public void onCancel(float factor) {}
		@Override
		public void onEnd(float factor) {  
			float frameValue = calcFrameValue(factor, mStartValue, mEndValue);
			mCurFrameValue = frameValue;
			Effecter er = mScrollEffectee.getEffecter();
			er.end();
			mScrollState = STOPPED;
			// End values are only -1, 0 or 1, so ±0.5 separates a completed page turn from a
			// return to the current page; stepping the page turns the final factor into 0.
			if(frameValue > 0.5){
				skipToPrevPage(1.0f);
			} else if(frameValue < -0.5){
				skipToNextPage(-1.0f);
			}
			if(mScrollEffectee instanceof DesktopLayer){
				if(G.mHeavyWidgetHostManager != null){
					G.mHeavyWidgetHostManager.onEffectEnd();
				}
				if(G.mGnWidgetManager != null){
					G.mGnWidgetManager.onEffectEnd(G.getCurScreenIndex());
				}
			}
			// The factor goes back to 0 even after a page turn, because the new page is now the
			// current one.
			mCurFrameValue = 0.0f;
			if(mFactorListener != null){
				mFactorListener.onFactorChange(0.0f);
			}
		}
		@Override
		public void onStart(float factor) {
			float frameValue = calcFrameValue(factor, mStartValue, mEndValue);
			frameValue = setFactor(mScrollEffectee, frameValue);
			mCurFrameValue = frameValue;
			if(mFactorListener != null){
				mFactorListener.onFactorChange(frameValue);
			}
		}
		@Override
		public void onFrame(float factor) {
			float frameValue = calcFrameValue(factor, mStartValue, mEndValue);
			frameValue = setFactor(mScrollEffectee, frameValue);
			mCurFrameValue = frameValue;
			if(mFactorListener != null){
				mFactorListener.onFactorChange(frameValue);
			}
		}
	};
	private int mScrollState = STOPPED;
	public ScrollAnimator(){
	}
	public int getState(){
		return mScrollState;
	}
	/**
	 * Calling it again only swaps the target; a running animation is left as it is.
	 */
	public void setScrollee(Effectee scrollee){
		mScrollEffectee = scrollee;
		mAnimator.listener(mSelfListener);
	}
	/**
	 * Only sets TOUCH_SCROLLING: it does not start the Effecter or notify the widget managers the
	 * way scrollFromCurPoint does.
	 */
	public boolean start(){
		Debug.asserts(mScrollState == STOPPED);
		if(mScrollState == PAUSED){
			clearPauseState();
		}
		mScrollState = TOUCH_SCROLLING;
		return true;
	}
	private void clearPauseState(){
		mCurFrameValue = 0f;
	}
	/**
	 * called when any touch scroll begins and when any inertia scroll pauses, means "any" finger touches 
	 * the screen.
	 * @param x horizontal scroll step
	 * @param y vertical scroll step
	 */
	public void scrollFromCurPoint(float x, float y){
		Effecter er = mScrollEffectee.getEffecter();
		//state transitions:
		//STOPPED->TOUCH_SCROLLING
		//INERTIA_SCROLLING->PAUSED->TOUCH_SCROLLING
		if(mScrollState == TOUCH_SCROLLING){
			scroll(x, y);
		}else if(mScrollState == INERTIA_SCROLLING){
			pause();
		}
		// This check reads the state that pause() above may have just set to PAUSED, so a single
		// call handles the whole pause-then-drag transition.
		if(mScrollState == STOPPED){
			Debug.asserts((mCurFrameValue == 0f) || (mCurFrameValue == 1f) || (mCurFrameValue == -1f), 
					"mCurFrameValue=" + mCurFrameValue);
			if(mScrollEffectee instanceof DesktopLayer){
				if(G.mHeavyWidgetHostManager != null){
					G.mHeavyWidgetHostManager.onEffectStart();
				}
				if(G.mGnWidgetManager != null){
					G.mGnWidgetManager.onEffectStart();
				}
			}
			// The Effecter is started before scroll() so that the first setFactor reaches a
			// running effect.
			er.start(mbLoop);
			mScrollState = TOUCH_SCROLLING;
			scroll(x, y);
		}else if(mScrollState == PAUSED){
			// An animation heading to a page turn can be paused at or past ±1, so the page is
			// stepped first, e.g. 1.0 becomes 0.0 with the previous page current.
			if(mCurFrameValue >= 1.0f){
				mCurFrameValue = skipToPrevPage(mCurFrameValue);
			}
			else if (mCurFrameValue <= -1.0f){
				mCurFrameValue = skipToNextPage(mCurFrameValue);
			}
			//continue the scroll from the paused position
			mScrollSpanX = mCurFrameValue * G.mDisplayWidth;
			// The span above is rebuilt with G.mDisplayWidth while scroll() divides by the
			// PageDimens width, so the drag only resumes at the same factor when the two widths
			// match.
			mScrollState = TOUCH_SCROLLING;
			scroll(x, y);
		}
	}
	/**
	 * moves to the previous page and returns curFactor minus 1.0f; at the first page without
	 * loop mode the page stays and curFactor is returned unchanged.
	 * @param curFactor
	 * @return
	 */
	private float skipToPrevPage(float curFactor){
		// If the page does not change, adding 1 back returns the input: 1.3 at page 0 without loop
		// stays 1.3, and scroll() then leaves the span alone.
		float factor = curFactor - 1.0f;
		Debug.asserts(factor >= 0.0f, "factor =" + curFactor);
		Effectee scrollee = mScrollEffectee;
		int curIndex = scrollee.getCurPageIndex();
		if(curIndex <= 0){
			if(mbLoop){
				scrollee.setPageIndexImm(scrollee.getPageCount() - 1);
				Effecter er = scrollee.getEffecter();
				er.onPageIndexChange();
			} else{
				factor += 1.0f;
			}
		}else{
			scrollee.setPageIndexImm(curIndex - 1);
			Effecter er = scrollee.getEffecter();
			er.onPageIndexChange();
		}
		return factor;
	}
	/**
	 * moves to the next page and returns curFactor plus 1.0f; at the last page without
	 * loop mode the page stays and curFactor is returned unchanged.
	 * @param curFactor
	 * @return
	 */
	private float skipToNextPage(float curFactor){
		// e.g. -1.2 on the last page with loop becomes -0.2 and wraps to page 0; without loop it
		// stays -1.2.
		float factor = curFactor + 1.0f;
		Debug.asserts(factor <= 0.0f, "factor =" + curFactor);
		Effectee scrollee = mScrollEffectee;
		int curIndex = scrollee.getCurPageIndex();
		int pageCount = scrollee.getPageCount();
		if(curIndex >= pageCount - 1){
			if(mbLoop){
				scrollee.setPageIndexImm(0);
				Effecter er = scrollee.getEffecter();
				er.onPageIndexChange();
			} else {
				factor -= 1.0f;
			}
		}else{
			scrollee.setPageIndexImm(curIndex + 1);
			Effecter er = scrollee.getEffecter();
			er.onPageIndexChange();
		}
		return factor;
	}
	/**
	 * return mCurFrameValue
	 * @param x horizontal scroll step
	 * @param y vertical scroll step
	 * @return
	 */
	public float scroll(float x, float y){
		// Each x is added to the span, and factor = span / page width, e.g. span 540 with width
		// 1080 gives 0.5.
		Debug.asserts(mScrollState == TOUCH_SCROLLING, "mScrollState=" + mScrollState);
		Effectee scrollee = mScrollEffectee;
		float stepX = x;
		mScrollSpanX += stepX;
		Effectee.PageDimens pgDimens = new Effectee.PageDimens();
		scrollee.getPageDimens(pgDimens);
		int w = pgDimens.mWidth;
		float newFactor = mScrollSpanX / w;
		int pageCount = scrollee.getPageCount();
		// One step is expected to move less than a page, so at most one page change happens per
		// call.
		Debug.asserts(newFactor > -2.0f && newFactor < 2.0f);
		if(newFactor >= 1.0f){
			newFactor = skipToPrevPage(newFactor);
			// A result below 1 means the page really changed; otherwise the edge was reached
			// without loop and the span keeps growing.
			if(newFactor < 1.0f){
				//the page changed, so bring the span back into (-w, w)
				mScrollSpanX -= w;
				Debug.asserts(mScrollSpanX > -w && mScrollSpanX < w);
			}
		}else if(newFactor <= -1.0f){
			newFactor = skipToNextPage(newFactor);
			if(newFactor > -1.0f){
				mScrollSpanX += w;
				Debug.asserts(mScrollSpanX > -w && mScrollSpanX < w);
			}
		}
		int curIndex = scrollee.getCurPageIndex();
		// At an edge with no loop the factor is halved, which resists the drag: 0.6 at page 0
		// shows as 0.3, and 1.3 stays below 1 as 0.65.
		if(((curIndex <= 0) && (newFactor > 0.0f)) || ((curIndex >= pageCount - 1) && (newFactor < 0.0f))){
			if(!mbLoop){
				newFactor = newFactor / 2f;
			}
		}
		Debug.asserts(newFactor > -1.0f && newFactor < 1.0f);
		newFactor = setFactor(scrollee, newFactor);
		mCurFrameValue = newFactor;
		if(mFactorListener != null){
			mFactorListener.onFactorChange(newFactor);
		}
		return newFactor;
	}
	private float setFactor(Effectee scrollee, float factor){
		// Exact comparison; its effect is to turn -0.0 into +0.0 before the Effecter sees it.
		if(iszero(factor)) factor = 0;
		Effecter er = scrollee.getEffecter();
		er.setFactor(factor);
		return factor;
	}
	/**
	 * Picks the target factor (0 stays on the page, 1 goes to the previous page, -1 to the next)
	 * from the current factor and the horizontal velocity, then animates toward it.
	 */
	public void endScroll(float x, float y, int vx, int vy){
		Debug.asserts(mScrollState == TOUCH_SCROLLING, "mScrollState=" + mScrollState);
		Effectee scrollee = mScrollEffectee;
		float fromValue = mCurFrameValue;
		float endValue = 0f;
		int curIndex = scrollee.getCurPageIndex();
		int pageCount = scrollee.getPageCount();
		if(!mbStay){
			boolean bfound = false;
			double overHalf = 0.33;
			// vFactor is negative when the velocity points back toward 0, and such a fling ends on
			// the current page when it is strong or the drag is within a third of a page.
			float vFactor = fromValue * vx;
			float negLimit = -VELOCITY_LIMIT;
			if(vFactor < 0f 
					&& ((fromValue < overHalf && fromValue > -overHalf) || -vFactor > -negLimit)) {
				bfound = true;
				endValue  = 0f;
			}
			if(!bfound){
				// Otherwise, more than a third of a page or a strong same-direction fling turns
				// the page unless an edge blocks it, e.g. fromValue 0.2 and vx 300 give 300 - 60 =
				// 240, which is compared with VELOCITY_LIMIT.
				if((fromValue > overHalf) || (fromValue > 0 && vx - vFactor > -negLimit)){
					if(mbLoop || curIndex > 0){
						endValue = 1f;
					} else {
						endValue = 0f;
					}
				} else if(fromValue < -overHalf || fromValue < 0 && -vx - vFactor > -negLimit){
					if(mbLoop || curIndex < pageCount - 1){
						endValue = -1f;
					} else {
						endValue = 0f;
					}
				}
			}
		}else{
			mbStay = false;
		}
		// vx is divided by 1000 and the display width to match the factor scale, e.g. distance 0.5
		// at 0.001 gives 0.5 / 0.002 = 250 ms; a zero or negative estimate is raised to
		// mMinDuration.
		float du = ViscousInterpolator.getDurationInterpolator(fromValue, endValue, vx / (1000.0f * G.mDisplayWidth));
		if(du < mMinDuration){
			du = mMinDuration;
		} else if(du > mMaxDuration){
			du = mMaxDuration;
		}
		int duration = (int)du;
		scheduleAnimation(duration, fromValue, endValue);
		mScrollState = INERTIA_SCROLLING;
		// The animation now owns the value, so the next drag rebuilds the span from
		// mCurFrameValue.
		mScrollSpanX = 0f;
	}
	public void stayForCurrentScroll(){
		mbStay = true;
	}
	private void scheduleAnimation(int duration, float fromValue,float endValue){
		mStartValue = fromValue;
		mEndValue = endValue;
		mAnimator.duration(duration);
		mAnimator.start(0);
	}
	public boolean isAnimating(){
		return mAnimator.animating();
	}
	public void pause(){
		Debug.asserts(mScrollState == INERTIA_SCROLLING, "mScrollState=" + mScrollState);
		mScrollState = PAUSED;
		// The factor stays at its last frame value, so scrollFromCurPoint or resumeForInertia can
		// continue from it.
		mAnimator.cancel(false);
	}
	public boolean resumeForInertia(){
		Debug.asserts(mScrollState == PAUSED, "mScrollState=" + mScrollState);
		// Setting TOUCH_SCROLLING first meets endScroll's state check; zero velocity then lets the
		// paused factor alone choose the target.
		mScrollState = TOUCH_SCROLLING;
		// restart the inertia animation from the current frame value
		endScroll(0, 0, 0, 0);
		return true;
	}
	public boolean isScrolling(){
		return (mScrollState == TOUCH_SCROLLING || mScrollState ==INERTIA_SCROLLING);
	}
	public boolean paused(){
		return mScrollState == PAUSED;
	}
	/**
	 * Unlike onEnd, this never steps the page: any partial offset is dropped and the current page
	 * is kept.
	 */
	public void stop(){
		if(mScrollState != STOPPED){
			mScrollState = STOPPED;
			mCurFrameValue = 0f;
			mScrollSpanX = 0f;
			mAnimator.cancel(false);
			Effectee scrollee = mScrollEffectee;
			Effecter er = scrollee.getEffecter();
			er.end();
			if(mScrollEffectee instanceof DesktopLayer){
				if(G.mHeavyWidgetHostManager != null){
					G.mHeavyWidgetHostManager.onEffectEnd();
				}
				if(G.mGnWidgetManager != null){
					G.mGnWidgetManager.onEffectEnd(G.getCurScreenIndex());
				}
			}
		}
	}
	public void setonFactorChange(FactorListener listen){
		mFactorListener = listen;
	}
	/**
	 * enables wrapping from the last page to the first and back.
	 * @param bLoop
	 */
	public void setLoopMode(boolean bLoop){
		mbLoop = bLoop;
	}
	private static boolean iszero(float f)
	{
		return f == 0f;	
	}	
	/**
	 * Mid-scroll, the old effect is ended and the new one is started in the same loop mode at the
	 * current factor, so the switch keeps its position.
	 */
	public void setEffecter(Effecter ef){
		Effecter oldEF = mScrollEffectee.getEffecter();
		mScrollEffectee.setEffecter(ef);
		if(mScrollState != STOPPED){
			oldEF.end();
			ef.start(mbLoop);
			ef.setFactor(mCurFrameValue);
		}
	}
}
