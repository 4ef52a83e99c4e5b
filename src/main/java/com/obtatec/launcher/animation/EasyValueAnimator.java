/*
 * Runs a time-based animation by posting messages to a Handler on the caller's Looper. start posts
 * a start message, and each frame message turns elapsed time into an interpolated fraction and
 * reposts itself about every 10 ms until the fraction reaches 1 or a cancel arrives. Every step is
 * passed to the registered Listeners, which map the fraction onto their own start-to-end range.
 * Duration and interpolator must be set before start, and every callback except cancel(true) runs
 * on that Looper's thread.
 */
package com.obtatec.launcher.animation;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class EasyValueAnimator {
	private static final long DEFAULT_FRAME_DELAY = 10;
    // messages handle
	private static final int ANIMATION_START = 0;
	private static final int ANIMATION_FRAME = 1;
	private static final int ANIMATION_CANCEL = 3;
	private static final int ANIMATION_END = 2;

	private final Handler mHandler;
	private Interpolator mInterpolator;
	private float mCurInterpolatedValue;
	private long mDuration;
	private long mStartTime;
	private ArrayList<Listener> mListeners = new ArrayList<EasyValueAnimator.Listener>();
	/**
	 * True from the handled start message until end or cancel, so it is still false during the
	 * delay given to start.
	 */
	private boolean mbAnimating;

	/**
	 * 构造函数.
	 * 
	 * @param handler  提供动画运行所在Looper的handler对象
	 */
	public EasyValueAnimator(Handler handler) {
		super();
		final Handler.Callback msgHandlerCB = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				final Handler handler = mHandler;
				final long curTime =  AnimationUtils.currentAnimationTimeMillis();
				switch (msg.what) {
					case ANIMATION_START: {
						mbAnimating = true;
						// Frame timing is measured from when the start message is handled, not
						// from the call to start.
						mStartTime = curTime;
						mCurInterpolatedValue = 0;
						onStart(mCurInterpolatedValue);
						handler.sendEmptyMessageDelayed(ANIMATION_FRAME, DEFAULT_FRAME_DELAY);
						break;
					}

					case ANIMATION_FRAME: {
						final long startTime = mStartTime;
						// 加上0.0f, 确保按浮点数做除法
						final float pointIndex = (curTime - startTime + 0.0f) / mDuration;
						// Example: with duration 300 ms and 150 ms elapsed the fraction is 0.5;
						// once 300 ms have passed the end is reported with exactly 1 and no
						// further frame is posted.
						if (pointIndex >= 1.0f) {
							// end
							mCurInterpolatedValue = 1;
							onEnd(1);
							break;
						}
						// mInterpolator is used without a null check, so setInterpolator must be
						// called before start.
						final float interpolatedValue = mInterpolator.getInterpolation(pointIndex); 
						mCurInterpolatedValue = interpolatedValue;
						onFrame(mCurInterpolatedValue);
						final long frameDiff = AnimationUtils.currentAnimationTimeMillis() - curTime;
						// Time spent in listeners is subtracted to keep a steady 10 ms pace; if
						// they took longer, Handler treats the negative delay as zero and posts
						// the next frame at once.
						final long nextFrameDelay = DEFAULT_FRAME_DELAY - frameDiff;
						handler.sendEmptyMessageDelayed(ANIMATION_FRAME, nextFrameDelay);
						break;
					}

					case ANIMATION_END: {
						mCurInterpolatedValue = 1;
						onEnd(1);
						break;
					}

					case ANIMATION_CANCEL: {
						onCancel(mCurInterpolatedValue);
						break;
					}


					default:
						break;
				}
				// 返回false, 则Handler自身的handleMessage仍会被调用
				return false;
			}
		};
		// The private Handler shares the given handler's Looper, so messages run on that thread,
		// while removeMessages affects only this animator's own queued messages.
		mHandler = new Handler(handler.getLooper(), msgHandlerCB);
	}

	abstract public static class Listener {
		// 按插值比例计算范围内的当前值
		private float calcValue(float curInterpolatedValue) {
			// Example: range 100 to 300 and fraction 0.25 give 200 * 0.25 + 100 = 150.
			return mDiff * curInterpolatedValue + mStart;
		}

		float mStart;
		float mEnd;
		float mDiff;

		public Listener(){
		}

		public Listener(float start, float end) { 
			setRange(start, end);
		}

		public void setRange(float start, float end) {
			mStart = start;
			mEnd = end;
			mDiff = end - start;
		}

		/**
		 * Start and end pass the exact range endpoints rather than computed values, so the last
		 * value a listener sees on end is mEnd.
		 */
		public void doStart(float curInterpolatedValue) {
			onStart(mStart);
		}

		public void doEnd(float curInterpolatedValue) {
			onEnd(mEnd);
		}

		public void doFrame(float curInterpolatedValue) {
			onFrame(calcValue(curInterpolatedValue));
		}

		public void doCancel(float curInterpolatedValue) {
			onCancel(calcValue(curInterpolatedValue));
		}
		// these are actual listen functions need implement in the subclass.
		public abstract void onStart(float value);
		public abstract void onFrame(float value);
		public abstract void onCancel(float value);
		public abstract void onEnd(float value);
	}

	/**
	 * 取消动画: 移除待处理的消息并通知所有监听者
	 * @param curInterpolatedValue  动画完成了多少
	 */
	protected void onCancel(float curInterpolatedValue) {
		// Clearing pending messages stops the frame loop and any queued start, so nothing more
		// runs until start is called again.
		mHandler.removeMessages(ANIMATION_START);
		mHandler.removeMessages(ANIMATION_FRAME);
		mHandler.removeMessages(ANIMATION_END);
		mbAnimating = false;
		// Listeners must not be added or removed from inside a callback, because the list is
		// walked with an iterator here and in the other notifiers.
		for (Listener l : mListeners) {
			l.doCancel(curInterpolatedValue);
		}
	}

	/**
	 * called on every frame of the animation
	 * @param curInterpolatedValue
	 */
	protected void onFrame(float curInterpolatedValue) {
		for (Listener l : mListeners) {
			l.doFrame(curInterpolatedValue);
		}
	}


	/**
	 * called when the animation ends
	 * @param curInterpolatedValue
	 */
	protected void onEnd(float curInterpolatedValue) {
		for (Listener l : mListeners) {
			l.doEnd(curInterpolatedValue);
		}
		mbAnimating = false;
	}

	/**
	 * called when the animation begins
	 * @param curInterpolatedValue
	 */
	protected void onStart(float curInterpolatedValue) {
		for (Listener l : mListeners) {
			l.doStart(curInterpolatedValue);
		}
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public void setDuration(long animDuration) {
		mDuration = animDuration;
	}

	public void start(int delayedMillis) {
		Debug.asserts(mDuration > 0);
		mHandler.sendEmptyMessageDelayed(ANIMATION_START, delayedMillis);
	}

	public void cancel() {
		mHandler.sendEmptyMessageDelayed(ANIMATION_CANCEL, 0);
	}

	/**
	 * With immediate true, onCancel runs at once on the calling thread with the last fraction;
	 * otherwise the cancel is queued and handled on the Looper thread.
	 */
	public void cancel(boolean immediate) {
		if (!immediate) {
			mHandler.sendEmptyMessageDelayed(ANIMATION_CANCEL, 0);
		} else {
			onCancel(mCurInterpolatedValue);
		}
	}

	public boolean hasListener(Listener listener) {
		return mListeners.contains(listener);		
	}

	public boolean removeListener(Listener l) {
		return mListeners.remove(l);
	}
	public void removeAllListeners() {
		mListeners.clear();
	}

	public boolean isAnimating() {
		return mbAnimating;
	}
}
