/*
 * Produces a 0-to-1 fraction over a set duration by posting messages to a Handler on the looper of
 * the handler it is given. start marks the animator as running and posts ANIMATION_START,
 * optionally delayed. Handling that message records the start time and reports 0. After that,
 * ANIMATION_FRAME messages report elapsed time divided by duration and keep posting themselves
 * until the duration is reached. The final message clears mbAnimating and calls onEnd(1.0f). A
 * listener and a positive duration must be set before start.
 */
package com.obtatec.launcher.animation;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

import com.obtatec.launcher.utils.debug.Debug;

public class SValueAnimator {
    private static final long DEFAULT_FRAME_DELAY = 0;
    private final static int ANIMATION_START = 0;
    private final static int ANIMATION_FRAME = 1;

    private int mDuration;

    /**
     * Set when ANIMATION_START is handled, not in start(), so an afterMS delay does not use up any
     * of the duration.
     */
    private long mStartTime;

    public static interface Listener {
        public void onStart(float fraction);

        public void onFrame(float fraction);

        public void onEnd(float fraction);

        public void onCancel(float fraction);
    }

    private Listener mListener;
    private final Handler mHandler;
    /**
     * Last fraction reported to the listener; cancel passes it to onCancel.
     */
    private float mCurFraction;
    /**
     * Set true in start() before any message runs, so animating() is already true during the
     * afterMS wait.
     */
    private boolean mbAnimating;

    public SValueAnimator(Handler baseHandler) {
        Handler.Callback msgHandlerCB = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Handler handler = mHandler;
                Listener listener = mListener;
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                switch (msg.what) {
                    case ANIMATION_START: {
                        mStartTime = currentTime;
                        mCurFraction = 0f;
                        // The listener is called without a null check, so one must be set before
                        // start.
                        listener.onStart(0.0f);

                        handler.sendEmptyMessageDelayed(ANIMATION_FRAME, DEFAULT_FRAME_DELAY);
                        break;
                    }

                    case ANIMATION_FRAME:
                        /*
						 * The animation is still running so continue to animate frames..
						 */
                        long elapsedTime = currentTime - mStartTime;
                        if (elapsedTime < mDuration) {
                            // Example: with a duration of 200 and 50 ms elapsed, the fraction is
                            // 0.25.
                            float fraction = (float) elapsedTime / mDuration;
                            mCurFraction = fraction;
                            listener.onFrame(fraction);
                            handler.sendEmptyMessageDelayed(ANIMATION_FRAME, DEFAULT_FRAME_DELAY - (AnimationUtils.currentAnimationTimeMillis() - currentTime));
                            break;
                        }

                        // 调用func onEnd 计算到最终frame
                        mCurFraction = 1.0f;
                        // Cleared before onEnd, so a listener may start this animator again there.
                        mbAnimating = false;
                        // The last call always reports exactly 1.0f, even if time overshot: 210 ms
                        // of a 200 ms run ends at 1.0f, not 1.05f.
                        listener.onEnd(1.0f);

                        break;

                    default:
                        break;
                }
                return false;
            }
        };
        // Every callback runs on the base handler's looper thread, whichever thread calls start.
        mHandler = new Handler(baseHandler.getLooper(), msgHandlerCB);
    }

    /**
     * Removing both message kinds ends the run, because each frame message is what posts the next
     * one; no listener is called here.
     */
    private void doCancel() {
        mHandler.removeMessages(ANIMATION_START);
        mHandler.removeMessages(ANIMATION_FRAME);
        mbAnimating = false;
    }

    public SValueAnimator listener(Listener l) {
        mListener = l;
        return this;
    }

    public SValueAnimator duration(int duration) {
        mDuration = duration;
        return this;
    }

    public void start() {
        start(0);
    }

    public void start(int afterMS) {
        // 动画播放，必设置时间
        Debug.asserts(mDuration > 0);

        // cancel previous
        if (animating()) {
            // A restart drops the pending messages without calling onCancel.
            doCancel(); // remove handler msg
        }

        mbAnimating = true;
        // afterMS delays only the start message; the frame timing is measured from when it runs.
        mHandler.sendEmptyMessageDelayed(ANIMATION_START, afterMS);
    }

    public void cancel(boolean bNotifyListener) {
        // animaing的过程中cancel才有用
        if (mbAnimating) {
            doCancel();

            // onCancel is sent only if the animator was running and the caller asked for it.
            if (bNotifyListener) {
                Listener uc = mListener;
                uc.onCancel(mCurFraction);
            }
        }
    }

    /**
     * 如果不播放,就什么都不会做
     */
    public void cancel() {
        cancel(false);
    }

    public boolean animating() {
        return mbAnimating;
    }

    public int getDuration() {
        return mDuration;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
