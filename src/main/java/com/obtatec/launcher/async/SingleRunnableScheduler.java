/*
 * Coalesces requests to run one runnable on a Handler, so at most one run is pending at a time.
 * schedule posts a proxy only when nothing is pending. The proxy clears the flag before running,
 * so the runnable may schedule itself again.
 */
package com.obtatec.launcher.async;

import android.os.Handler;

import com.obtatec.launcher.utils.debug.Debug;

public class SingleRunnableScheduler{
	boolean mbScheduling;
	Handler mHandler;
	
	public SingleRunnableScheduler(Handler h) {
		mHandler = h;
	}

	public boolean isScheduling(){
		return mbScheduling;
	}
	
	private void setScheduling(boolean schedule){
		mbScheduling = schedule;
	}
	
	Runnable mRunnableProxy =new Runnable() {
		public void run() {
			Debug.asserts(isScheduling());
			setScheduling(false);
			mLastScheduled.run();
		}};
	
	Runnable mLastScheduled;
	public void schedule(Runnable r) {
		if (isScheduling()) {
			Debug.asserts(r == mLastScheduled);
		} else {
			mLastScheduled = r;
			mHandler.post(mRunnableProxy);
			setScheduling(true);
		}
	}
	
	public void unschedule(Runnable r) {
		if (isScheduling()) {
			Debug.asserts(r == mLastScheduled);
			// Removing the proxy, not r, is what cancels the pending run, because only the proxy
			// was posted.
			mHandler.removeCallbacks(mRunnableProxy);
			setScheduling(false);
		}
	}
}
