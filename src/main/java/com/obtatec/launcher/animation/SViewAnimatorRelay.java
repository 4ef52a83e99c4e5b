/*
 * Keeps the animators it has started so they can all be stopped together; cancelAll cancels the
 * running ones and empties the list.
 */
package com.obtatec.launcher.animation;

import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;

public class SViewAnimatorRelay {
	ArrayList<SViewAnimator> mAnims = new ArrayList<SViewAnimator>();
	
	public SViewAnimatorRelay() { }
	
	/**
	 * 添加并开始播放动画,不取消正在播放的动画
	 */
	public void addAnimator(SViewAnimator anim) {
		addAnimator(anim, false);
	}

	public void addAnimator(SViewAnimator anim, boolean bCancelPrev) {
		if (bCancelPrev) {
			cancelAll();
		}
		
		// Finished animators stay in the list until the next cancelAll.
		mAnims.add(anim);
		anim.start();
	}

	/**
	 * 取消所有正在播放的动画
	 */
	public void cancelAll() {
		Iterator<SViewAnimator> iter = mAnims.iterator();
		while (iter.hasNext()) {
			SViewAnimator next = iter.next();
			if (next.isAnimating()) {
				// Animators that have already finished are only removed, not cancelled.
				next.cancel();
			}
			iter.remove();
		}
		
		Debug.asserts(mAnims.size() == 0);
	}
}
