/*
 * Contract for an animation on an SView: the caller fills an AnimationInfo, passes it to
 * setAnimationInfo, then calls start. Listener receives start, end and cancel notices.
 */
package com.obtatec.launcher.animation;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.obtatec.launcher.sview.SView;

public interface SViewAnimator {
	static Interpolator sConstDefInterpolator = new LinearInterpolator();
	public final static int DEFAULT_DURATION = 180;
	
	public static class AnimationInfo {
		protected SView mSView;
		
		public void clear() {
			mSView = null;
		}
		
		public boolean isClear() {
			return (mSView == null);
		}
		
		public void setSView(SView sv) {
			mSView = sv; 
		}
	}
	
	/**
	 * Empty defaults, so a subclass overrides only the callbacks it needs.
	 */
	public static abstract class Listener {
		public void onStart() { }
		public void onEnd() { }
		public void onCancel() { }
	}
	
	public void setAnimationInfo(AnimationInfo ainfo);

	/**
	 * 开始播放ainfo中的动画
	 */
	public void start();
	
	public void setListener(Listener l);
	
	public void cancel();
	
	public boolean isAnimating();

}
