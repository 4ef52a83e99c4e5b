/*
 * Gives access to an object's EasyValueAnimator.Listener.
 */
package com.obtatec.launcher.animation;

public interface AnimatorListenerOwner {
		public EasyValueAnimator.Listener getAnimatorListener();
}
