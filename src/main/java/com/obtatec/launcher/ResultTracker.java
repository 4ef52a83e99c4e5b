/*
 * Callback pair that reports only whether some operation succeeded or failed, carrying no result
 * data.
 */
package com.obtatec.launcher;

public interface ResultTracker {
	void onSuccess();
	void onFail();
}
