/*
 * Holds a row of child SViews laid side by side, each one step wide, and pages between them by
 * shifting its own translationX in whole multiples of the step width. Drags move the translation
 * directly. When a drag, click or long click ends, the step is worked out again from the
 * translation and fling velocity, and the layer animates to -step*stepWidth. mCurStep is the state
 * shared by the drag handler, setStep and delSView, and translation changes are reported to the
 * offset listener and the indicator hotspot. setStepWidth should come before layout or paging,
 * since child widths and all page offsets are multiples of it.
 */
package com.obtatec.launcher.sview;

import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.Indicator;
import com.obtatec.launcher.layers.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MHScrollSView extends Layer {

	public static final String LOG_TAG = "MHScrollSView";
	/**
	 * A no-op Indicator, so the hotspot updates below need no null check until setIndicator
	 * supplies a real one.
	 */
	private Indicator mIndicator = new Indicator() {
		@Override
		public void setPageCount(int count) {
		}
		
		@Override
		public void setHotspot(int hotspot, int approxi, int exacti) {
		}

		@Override
		public void flash() {
		}
	};

	/**
	 * The page the layer rests on. After a drag it is written in the settle animation's onEnd, or
	 * at once when no settle is needed, so while that animation runs it still holds the previous
	 * page, which judgeCurStep uses as its reference.
	 */
	private int mCurStep;

	public int getCurStep() {
		return mCurStep;
	}

	private static void d(String msg){
	}

	public void setIndicator(Indicator indicator) {
		mIndicator = indicator;
	}

	public interface StepChangeListener {
		public void onStepChanged(int step);
	}
	public interface OffsetChangeListener{
		public void onOffsetChanged(float offset);
	}

	public StepChangeListener mStepChangeListener;
	public OffsetChangeListener mOffsetChangeListener;

	public void setStepChangeListener(StepChangeListener l) {
		mStepChangeListener = l;
	}

	public void setOffsetChangeListener(OffsetChangeListener l) {
		mOffsetChangeListener = l;
	}
	
	@Override
	public void setTranslationX(float x){
		super.setTranslationX(x);
		if(mOffsetChangeListener!=null){
			mOffsetChangeListener.onOffsetChanged(x);
		}
	}
	
	/**
	 * True when the translation is an exact multiple of the step: with width 360, -720 leaves 0
	 * and gives true, while -500 leaves -140 and gives false.
	 */
	public boolean hasAdjusted(){
		boolean hasAdjusted = (getTranslationX() % mStepWidth) == 0;
		d("hasAdjusted:"+hasAdjusted);
		return hasAdjusted;
	}

	private int mStepWidth;// 步长，单位像素

	/**
	 * With no children a new empty list is returned, so adding to it does not change the layer.
	 */
	public ArrayList<SView> getSViews() {
		return mChildren == null ? new ArrayList<SView>() : mChildren;
	}

	public void setStepWidth(int stepWidth) {
		mStepWidth = stepWidth;
	}

	public MHScrollSView() {
		enable(new TriggerListenerAdapter() {
			@Override
			public void onScrollStart(SView sv, float downX, float downY) {
				d("EH/HScrollSView:onScrollStart");
				onScroll(sv, downX, downY, downX, downY);
			}
			
			@Override
			public boolean onScrollEnd(SView sView, float downX, float downY,
					int vX, int vY) {
				d("EH/HScrollSView:onScrollEnd;");
				judgeCurStepAndAdjustPos(vX);
				d("vx:"+vX);
				return true;
			}
			
			/* 此方法用于判断当前位于第几块 */
			private int judgeCurStep(MHScrollSView sv, float vX) {
				// Both offsets are made positive towards higher pages: lastTX is where the
				// previous page rests and tX is the current offset negated. The division then
				// truncates to the page whose left edge has been passed.
				float lastTX = mCurStep*mStepWidth;
				float tX = -getTranslationX();
				int curStep = (int) (tX / mStepWidth);//当前应该处于的屏幕下标
				float absTransX = Math.abs(tX);
				float mod = absTransX%mStepWidth;
				float factor;
				// Moving forward: advance when more than a third of the next page shows, or when
				// any of it shows and a leftward fling is strong enough. Width 360, from step 1 to
				// tX 450: mod 90, factor 0.25; vX -500 gives 125 > 100, so step 2.
				if(tX>lastTX){//如果当前应该处于的屏幕大于前一次位于的屏幕
					factor = 1f*mod/mStepWidth;
					if(factor>0.33||(factor>0&&(-vX*factor)>100)){
						curStep++;
					}
				}else if(tX<lastTX){
					factor = 1-mod/mStepWidth;
					d("factor:"+factor);
					d("factor*v:"+factor*vX);
					if(!(mod * 3 <= (mStepWidth *2)) && !((factor * vX)>100)){
						d("Step unchanged");
						if(tX>0){
							curStep++;
						}
					}else{
						d("Step backward");
					}
				}
				// Clamps into [0, totalSteps-1]; with no children the result ends as -1.
				if(curStep<0){
					curStep = 0;
				}
				if(curStep>=sv.getTotalSteps()){
					curStep = sv.getTotalSteps()-1;
				}
				return curStep;
			}
			
			private void judgeCurStepAndAdjustPos(float vX){
				MHScrollSView hSView = MHScrollSView.this;
				adjustPos(hSView,vX);
			}

			private void adjustPos(MHScrollSView sv,float vX) {
				final int curStep = judgeCurStep(sv,vX);
				d("Current step:" + curStep);
				// The step listener hears the new step at once, but mCurStep changes when the
				// animation ends. If the layer already sits at the target, no animation runs and
				// mCurStep is set at once.
				if (curStep != mCurStep && mStepChangeListener != null) {
					mStepChangeListener.onStepChanged(curStep);
				}
				GnAnimator anim = getAnimator();
				float sx = getTranslationX();
				float ex = -curStep * mStepWidth;
				if (sx != ex) {
					d("AnimStartX:"+sx+",AnimEndx:"+ex);
					anim.x(sx,
							ex, new GnAnimator.AnimatorListenerAdapter() {
								@Override
								public boolean onEnd(GnAnimator anim, float y) {
									super.onEnd(anim, y);
									final int val = (int) Math.abs(y);
									mIndicator.setHotspot(0, mPos[2], val);
									mCurStep = curStep;
									return true;
								}

								@Override
								public void onFrame(GnAnimator anim, float y) {
									super.onFrame(anim, y);
									final int val = (int) Math.abs(y);
									mIndicator.setHotspot(0, mPos[2], val);
								}
							}).start();
				} else {
					mCurStep = curStep;
				}
			}

			// Cancels a running settle animation, so a touch stops paging where it is.
			@Override
			public boolean onPress(SView sView, int x, int y) {
				d("\n\nEH/HScrollSView:onPress");
				GnAnimator anim = getAnimator();
				anim.cancel(false);
				return true;
			}
			
			@Override
			public boolean onLongClick(SView sView, int x, int y) {
				d("EH/HScrollSView:onLongClick");
				// Clicks settle with zero velocity, so only the position thresholds in
				// judgeCurStep decide.
				judgeCurStepAndAdjustPos(0);
				return true;
			}
			
			@Override
			public boolean onClick(SView sView, int x, int y) {
				d("EH/HScrollSView:onClick");
				judgeCurStepAndAdjustPos(0);
				return true;
			}

			@Override
			public boolean onScroll(SView sv, float downX, float downY,
					float totalDx, float totalDy) {
				// totalDx is added to the current translation on every call, not to the offset
				// from the drag's start.
				float transX = getTranslationX() + totalDx;
				setTranslationX(transX);
				int hostPot = 0;
				float lp = transX;
				// Dragging right past the first page reports hotspot 0 instead of a positive
				// offset.
				if (lp > 0) {// 右溢出
					lp = 0;
				} else {
					lp = Math.abs(lp);
				}
				mIndicator.setHotspot(hostPot, mPos[2], (int)lp);
				return true;
			}
		}, 3);
	}

	@Override
	public SView copy() {
		return null;
	}

	/**
	 * One step per child.
	 */
	public int getTotalSteps() {
		return getChildCount();
	}
	
	public boolean delSView(SView sv){
		if(mChildren==null){
			return false;
		}
		int lastStep = getChildCount()-1;
		// Stepping back first keeps mCurStep in range once the last child is gone. The layer then
		// snaps to the new offset without animation and without telling the step listener.
		if(mCurStep==lastStep&&lastStep>0){//如果是最后一个，则步进-1
			mCurStep--;
		}
		remove(sv);
		setTranslationX(-mCurStep*mStepWidth);
		return true;
	}

	public void setStep(int step) {
		setStep(step, true, false);
	}

	/**
	 * force re-applies an unchanged step. With no children the allowed range is [0, -1], so every
	 * step throws. Unlike the drag path, mCurStep and the listener are updated before any
	 * animation.
	 */
	public void setStep(int step, boolean needAnim, boolean force) {
		if (step == mCurStep && ! force) {
			d("setStep,step=" + step + "curStep:" + mCurStep);
			d("set step but step not changed!");
			return;
		}
		final int totalSteps = getTotalSteps();
		if (step < 0 || step >= totalSteps) {
			final String err = "Step out of range [0, "
					+ (totalSteps - 1) + "]";
			throw new RuntimeException(err);
		}
		mCurStep = step;
		if(mStepChangeListener!=null){
			mStepChangeListener.onStepChanged(step);
		}
		d("Current step set to:" + mCurStep);
		final float targetX = -step * mStepWidth;
		GnAnimator anim = getAnimator();
		anim.cancel(false);
		if (needAnim) {
			// The animation starts from the current translation.
			anim.x(getTranslationX(), targetX, new GnAnimator.AnimatorListenerAdapter() {
				@Override
				public void onFrame(GnAnimator anim, float y) {
					final int val = (int) Math.abs(y);
					mIndicator.setHotspot(0, mPos[2], val);
				}

				@Override
				public boolean onEnd(GnAnimator anim, float y) {
					final int val = (int) Math.abs(y);
					mIndicator.setHotspot(0, mPos[2], val);
					return true;
				}
			}).start();
		} else {
			setTranslationX(targetX);
			mIndicator.setHotspot(0, mPos[2], (int) (Math.abs(targetX)));
		}
	}

	@Override
	public void layout() {
		super.layout();
		final int size = getChildCount();
		// Each child gets the step width and the layer's height and sits at index*stepWidth; with
		// width 360 the third child starts at x 720.
		for(int i = 0;i<size;++i){
			SView sv = getChildAt(i);//信息窗
			sv.setSize(mStepWidth, mPos[3]);
			sv.setPos(mStepWidth * i, 0);// 很动态的位置适应
		}
	}
	
	/**
	 * Orders children by their current x, ascending, so list order follows left-to-right position.
	 */
	public void sortByPos(){
		if(mChildren!=null){
			Comparator<SView> comparator = new Comparator<SView>() {
				@Override
				public int compare(SView s1, SView s2) {
					int x1 = s1.getX();
					int x2 = s2.getX();
					return x1 - x2;
				}
			};
			Collections.sort(mChildren, comparator);		
		}
	}
	
	public void delAll(){
		removeAllChildren();
	}

}
