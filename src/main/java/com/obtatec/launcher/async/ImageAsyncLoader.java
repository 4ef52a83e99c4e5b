/*
 * Runs one image load off the UI thread and delivers the drawable to a callback. A caller sets a
 * worker, optionally a priority, then calls executeForResult, which posts a delayed start on
 * G.mEventHandler. The worker's load runs in the background, and the callback receives the result,
 * or null if the task is cancelled.
 */
package com.obtatec.launcher.async;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

/* Do *Not* use this image loader twice, just new one for every image!!*/
public class ImageAsyncLoader extends AsyncTask<ImageAsyncLoader.AsyncLoaderWorker, Void, Drawable>{
	private int mThreadPriority=0;
	private AsyncLoaderResult mResult;
	private AsyncLoaderWorker mWorker;
	
	public void setWorker(AsyncLoaderWorker worker){
		mWorker = worker;
	}
	
	public void setThreadPriority(int priority) {
		mThreadPriority = priority;
		// The priority is applied to the background thread when the load runs; it is also stored
		// to delay the start.
	}

	public void executeForResult(AsyncLoaderResult result){
		mResult = result;
		// The start waits priority times 100 ms, so priority 10 waits 1000 ms; a cancel within
		// that delay skips execute.
		G.mEventHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isCancelled()){
					execute(mWorker);
				}
				
			}
		}, mThreadPriority * 100);
		
	}
	
	@Override
	protected Drawable doInBackground(AsyncLoaderWorker... params) {
		Debug.asserts(params.length == 1);
		if (mThreadPriority != 0){
			android.os.Process.setThreadPriority(mThreadPriority);
		}
		Drawable d = null;
		try{
			// Exceptions from the worker are logged and become a null drawable, so onPostExecute
			// still hands the callback a value.
			d =	params[0].load();
		}catch (Exception e){
			Log.w("image-async", "doInBackground mThreadPriority="+mThreadPriority, e);
		}
		return d;
	}
	
	protected void onPostExecute(Drawable d){
		mResult.onLoad(d);
	}
	
	protected void onCancelled(){
		// Cancellation reports null, so the callback must accept null.
		mResult.onLoad(null);
	}
	
	public interface AsyncLoaderWorker{
		public Drawable load();
	}
	
	public interface AsyncLoaderResult{
		public void onLoad(Drawable d);
	}
}
