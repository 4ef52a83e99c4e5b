/*
 * Lifecycle of a page-switch effect: bind an Effectee, start, drive it with setFactor, then end.
 */
package com.obtatec.launcher.effect;

public abstract class Effecter {
	public abstract void setEffectee(Effectee ee);
	
	public abstract void start(boolean loop);
	
	public abstract void end();
	
	public abstract void setFactor(float factor);
	
	public abstract void onPageIndexChange();
}
