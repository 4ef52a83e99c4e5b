/*
 * A horizontal pager that moves its content by translationX and settles on whole steps. Pages
 * added through addSView are laid out left to right at the page width. The owner sets step width,
 * total steps and page width, as GridSView.layoutHScrollSView does. Drag events shift the
 * translation; on release, click, long click or a cancel with code 1, judgeCurStep picks a step
 * from position, direction and velocity. The step-change listener is then told, and the animator
 * slides to -step times the step width. The Indicator receives the absolute offset throughout; the
 * default one ignores it until setIndicator replaces it.
 */
package com.obtatec.launcher.sview;

import android.util.Log;

import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.Indicator;
import com.obtatec.launcher.layers.Layer;

import java.util.ArrayList;

public class HScrollSView extends Layer {

    public static final String LOG_TAG = "HScrollSView";
    /**
     * Only these views are laid out as pages; removal must take them out of this list as well as
     * out of the child layers.
     */
    ArrayList<SView> mSViews = new ArrayList<SView>();
    /**
     * The committed step. A drag settle updates it when its animation ends; setStep updates it at
     * once.
     */
    private int mCurStep;
    private int mStepWidth;
    private int mPageWith;
    private int mTotalSteps;

    private Indicator mIndicator = new Indicator() {

        @Override
        public void setPageCount(int pageCount) {

        }

        @Override
        public void setHotspot(int leftPos, int rightPos, int hotspot) {

        }

        @Override
        public void flash() {

        }
    };

    public HScrollSView() {
        enable(new SView.TriggerListenerAdapter() {
            @Override
            public void onScrollStart(SView sv, float dx, float dy) {
                d("EH/HScrollSView:onScrollStart");
                // The start of a scroll is applied as the first move with its own delta.
                onScroll(sv, dx, dy, dx, dy);
            }

            @Override
            public boolean onScrollEnd(SView sv, float dx, float dy, int vx, int vy) {
                d("EH/HScrollSView:onScrollEnd;" );
                judgeCurStepAndAdjustPos(vx);
                d("vx:" + vx);
                return true;
            }

            private int judgeCurStep(HScrollSView sv, final float v) {
                // lastTX is the pixel offset of the committed step and tX the current offset,
                // which is positive when content has moved left; curStep starts as the step at or
                // before tX.
                final float lastTX = mCurStep * mStepWidth;
                final float tX = -getTranslationX();
                int curStep = (int) (tX / mStepWidth);

                float mod = Math.abs(tX) % mStepWidth;
                /*
                 * 如果新的位移大于上次记录的一个页数，且该级所占范围超过三分一时
                 */
                if (tX > lastTX) {
                    float factor = mod * 1.0f / mStepWidth;
                    // Moving forward advances a step past a third of the way, or on a leftward
                    // fling: step width 540 and tX 200 gives factor 0.37, so 1; tX 100 with v =
                    // -800 gives 0.185 times 800 = 148, also 1.
                    if (factor > 0.33 || (factor > 0 && -v * factor > 100)) {
                        curStep++;
                    }
                } else if (tX < lastTX) {
                    float factor = 1.0f - mod / mStepWidth;
                    d("factor:" + factor);
                    d("factor*v:" + factor * v);
                    // Moving back from step 2 (1080): at tX 900, mod 360 and 3 times 360 is not
                    // above 1080, so step 1. At tX 1000 with v 0, the result returns to step 2.
                    // With v 800, 0.148 times 800 = 118, so step 1. The increment applies only
                    // when tX is above 0.
                    if ((3 * mod <= 2 * mStepWidth) || factor * v > 100) {
                        d("Step backward");
                    } else {
                        d("Step unchanged");
                        if (tX > 0)
                            curStep++;
                    }
                }
                // Clamped to the range 0 to totalSteps - 1, which covers a drag past either end.
                if (curStep < 0) {
                    curStep = 0;
                }
                if (curStep >= sv.getTotalSteps()) {
                    curStep = sv.getTotalSteps() - 1;
                }
                return curStep;
            }

            private void judgeCurStepAndAdjustPos(float v) {
                HScrollSView hSView = HScrollSView.this;
                adjustPos(hSView, v);
            }

            /*
             * 滚动手指松开的时候进行,主要进行有效位置修正
             */
            private void adjustPos(final HScrollSView sv, float v) {
                final int curStep = judgeCurStep(sv, v);
                d("Current step:" + curStep);
                // The listener hears the new step before the slide starts, while mCurStep still
                // holds the old one.
                if (curStep != mCurStep && mStepChangeListener != null) {
                    mStepChangeListener.onStepChanged(curStep);
                }

                // 自动回缩
                GnAnimator anim = getAnimator();
                final float sx = getTranslationX();
                final float ex = -curStep * mStepWidth;
                // No animation runs when the content already sits on the target offset.
                if (sx != ex) {
                    d("AnimStartX:" + sx + ",AnimEndx:" + ex);
                    anim.x(sx, ex, new GnAnimator.AnimatorListenerAdapter() {
                        @Override
                        public boolean onEnd(GnAnimator anim, float value) {
                            super.onEnd(anim, value);
                            int val = (int) Math.abs(value);
                            mIndicator.setHotspot(0, mPos[2], val);
                            mCurStep = curStep;
                            return true;
                        }

                        @Override
                        public void onFrame(GnAnimator anim, float value) {
                            super.onFrame(anim, value);
                            int val = (int) Math.abs(value);
                            mIndicator.setHotspot(0, mPos[2], val);
                        }
                    }).start();
                } else {
                    mCurStep = curStep;
                }
            }

            @Override
            public boolean onPress(SView sView, int x, int y) {
                d("\n\nEH/HScrollSView:onPress");
                // Stops any running slide so a press can catch a moving page.
                getAnimator().cancel(false);
                return true;
            }
            @Override
            public void onPressCancel(SView sView, int x, int y,int cr) {
                Log.d("edit", "onPressCancel of HScrollSView;cr="+cr);
                // Only cancel code 1 settles the position.
                if(cr==1){
                    judgeCurStepAndAdjustPos(0.0f);
                }
            }

            @Override
            public boolean onLongClick(SView sView, int x, int y) {
                d("EH/HScrollSView:onLongClick");
                judgeCurStepAndAdjustPos(0);
                return true;
            }

            @Override
            public boolean onClick(SView sView, int x, int y) {
                d("EH/HScrollSView:onClick");
                // Clicks and long clicks on the scroller snap to the nearest valid step with zero
                // velocity.
                judgeCurStepAndAdjustPos(0);
                return true;
            }
            
            @Override
            public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy){
                float transX = getTranslationX() + dx;
                setTranslationX(transX);
                // Dragging past the left edge gives a positive translation, which is reported to
                // the indicator as 0.
                float lp = transX > 0 ? 0 : Math.abs(transX);
                mIndicator.setHotspot(0, mPos[2], (int) lp);
                return true;
            }
            
        }, 3);

    }

    public StepChangeListener mStepChangeListener;

    public int getCurStep(){
        return mCurStep;
    }
    
    public void setIndicator(Indicator indicator) {
        mIndicator = indicator;
    }
    
    public void setStepChangeListener(StepChangeListener listener){
        mStepChangeListener = listener; 
    }
    
    public boolean hasAdjusted(){
        // True when the translation is a whole multiple of the step width, for example -1080 with
        // a width of 540; cells use this to gate clicks.
        boolean aysTx = getTranslationX() % mStepWidth == 0;
        d("hasAdjusted:"+aysTx);
        return aysTx;
    }
    
    public ArrayList<SView>getSViews(){
        return mSViews;
    }

    @Override
    public SView copy() {
        return null;
    }

    public void setStepWidth(int width) {
        mStepWidth = width;
    }

    protected int getTotalSteps() {
        return mTotalSteps;
    }
    
    public void setTotalSteps(int steps){
        mTotalSteps = steps;
    }

    @Override
    public void layout() {
        super.layout();
        int x = 0;
        // Pages are placed side by side at the full height: with a page width of 540 they start at
        // x 0, 540 and 1080.
        for (SView sv : mSViews) {
            d("PageX:" + x);
            sv.setSize(mPageWith, mPos[3]);
            sv.setPos(x, 0);
            x += mPageWith;
        }
    }
    
    public void setPageWith(int width){
        mPageWith = width;
    }
    
    public void addSView(SView view){
        mSViews.add(view);
        // Added both to the page list and as a child layer.
        add(view);
    }
    
    private static void d(String msg){
    }
    
    public void setStep(int step, boolean isAnim) {
        
        // Requesting the current step does nothing. Unlike a drag, this path never calls
        // mStepChangeListener.
        if(step != mCurStep){
            int totalSteps = getTotalSteps();
            // Steps outside 0 to totalSteps - 1 are logged and then thrown.
            if (step < 0 || step >= totalSteps) {
                String msg = "Step out of range [0, " + (totalSteps - 1) + "]";
                Log.e(LOG_TAG, msg);
                throw new RuntimeException(msg);
            }

            mCurStep = step;
            d("Current step set to:" + mCurStep);
            float targetX = -step * mStepWidth;
            if (isAnim) {
                GnAnimator anim = getAnimator();
                // Any running slide is cancelled before the new one starts from the current
                // translation.
                anim.cancel(false);
                anim.x(getTranslationX(), targetX, new GnAnimator.AnimatorListenerAdapter() {
                    @Override
                    public void onFrame(GnAnimator anim, float value) {
                        int val = (int) Math.abs(value);
                        mIndicator.setHotspot(0, mPos[2], val);
                    }
                
                    @Override
                    public boolean onEnd(GnAnimator anim, float value) {
                        int val = (int) Math.abs(value);
                        mIndicator.setHotspot(0, mPos[2], val);
                        return true;
                    }
                }).start();
            } else {
                setTranslationX(targetX);
                mIndicator.setHotspot(0, mPos[2], (int)Math.abs(targetX));
            }
        }
    }
    
    public void setStep(int step){
        // Animates by default.
        setStep(step ,true);    
    }
    
    /**
     * 步数变化的响应器
     */
    public interface StepChangeListener{
        public void onStepChanged(int step);
    }
    
}
