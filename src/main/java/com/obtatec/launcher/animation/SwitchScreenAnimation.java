/*
 * Declares the two calls that switch the screen left or right.
 */
package com.obtatec.launcher.animation;

public interface SwitchScreenAnimation {

	public abstract void switchLeft();

	public abstract void switchRight();

}
