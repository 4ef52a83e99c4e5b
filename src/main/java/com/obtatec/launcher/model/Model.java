/*
 * Lets listeners subscribe to long codes and be notified directly or by posting.
 */
package com.obtatec.launcher.model;

public interface Model {
	public static interface Listener {
		public void onNotify(long code);
	}
	
	public void registerListener(long code, Listener listener);
	
	public void notify(long code);
	
	public void postNotify(long code);
}
