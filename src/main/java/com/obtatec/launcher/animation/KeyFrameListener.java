/*
 * Fires integer keys spread evenly over an animation's progress. Each callback turns the value
 * into how many keys are due, and only keys not yet sent go to the OnKeyFrameListener. onStart and
 * onEnd reset the count so one instance can serve repeated runs.
 */
package com.obtatec.launcher.animation;

import com.obtatec.launcher.utils.debug.Debug;

import java.util.Arrays;

public class KeyFrameListener implements SValueAnimator.Listener {
	public interface OnKeyFrameListener {
		// 表示在关键帧获得的相关消息, 用int作为key
		public void onKeyFrame(int key);
	}

	int[] mKeys = null;
	OnKeyFrameListener mListener = null;
	int mLastNotifiedIndex = 0;

	private KeyFrameListener(OnKeyFrameListener listener, int... keys) {
		Debug.asserts(listener != null);
		mListener = listener;
		// The keys are copied, so later changes to the caller's array have no effect.
		mKeys = Arrays.copyOf(keys, keys.length);
	}

	public static KeyFrameListener ofInt(OnKeyFrameListener listener, int... keys) {
		return new KeyFrameListener(listener, keys);	
	}

	private void notifyFrameOfRange(int[] keys, int fromIndex, int toIndex) {
		OnKeyFrameListener listener = mListener; 
		for (int i = fromIndex; i < toIndex; i++) {
			listener.onKeyFrame(keys[i]);
		}
	}

	private void notifyFrameOfValue(float curValue) {
		final int[] ints = mKeys;
		final int length = ints.length;
		// Example: 4 keys at value 0.6 give index 2 and fire keys 0 and 1; value 1 then gives 4
		// and fires keys 2 and 3. If the value falls, nothing fires but the index moves back, so
		// those keys fire again later.
		final int needNotifyMaxIndex = (int)(length * curValue);
		notifyFrameOfRange(ints, mLastNotifiedIndex, needNotifyMaxIndex);
		mLastNotifiedIndex = needNotifyMaxIndex;
	}

	@Override
	public void onStart(float value) {
		mLastNotifiedIndex = 0;
		notifyFrameOfValue(value);
	}

	@Override
	public void onFrame(float value) {
		notifyFrameOfValue(value);
	}

	@Override
	public void onCancel(float value) {
		notifyFrameOfValue(value);
	}

	@Override
	public void onEnd(float value) {
		notifyFrameOfValue(value);
		mLastNotifiedIndex = 0;
	}
}
