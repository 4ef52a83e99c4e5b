/*
 * Keeps G.mVibrationOpen in step with a system setting, which is read once after construction and
 * again about a second after the last change notice. Each read runs in an AsyncTask, and the flag
 * becomes true only for the value 1. reset stops pending reads and cancels the running one.
 */
package com.obtatec.launcher.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class VibrationOpenObserver extends ContentObserver{
	
	private Context mContext;
	/**
	 * Handler() binds to the constructing thread's Looper, so the observer must be built on a
	 * thread that has one.
	 */
	private Handler mHandler = new Handler();
	
	private Runnable mDoQuery = new Runnable() {
        
        @Override
        public void run() {
            mCurTask = new VibrationOpenTask().execute();
        }
    };
	private AsyncTask<Object, Object, Integer> mCurTask;
	public VibrationOpenObserver(Context context) {
		super(null);
		mContext = context;
		mHandler.post(mDoQuery);
	}

	@Override
	public synchronized void onChange(boolean selfChange) {
		if(mContext != null){
			mHandler.removeCallbacks(mDoQuery);
			// Removing before posting with a delay collapses a burst of changes into a single
			// read. The mContext check skips work after reset, when mHandler is null.
			mHandler.postDelayed(mDoQuery, 1000);
		}
	}
	
	private class VibrationOpenTask extends AsyncTask<Object, Object, Integer>{
		
		private ContentResolver mCR = mContext.getContentResolver();
		
		@Override
		protected Integer doInBackground(Object... params) {
			Log.d("thread-name","VibrationOpenObserver:"+Thread.currentThread().toString());
			return Settings.System.getInt(mCR, "selectapp_vibration_enabled", 0);
		}

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            final boolean enabled = (result == 1);
            Log.d("1105", "enabled="+enabled);
            G.mVibrationOpen = enabled;
        }
		
		
	}
	
	public synchronized void reset(){
		mContext = null;
		if(mHandler != null){
			mHandler.removeCallbacks(mDoQuery);
			mHandler = null;
		}
		if(mCurTask != null){
			mCurTask.cancel(true);
			mCurTask = null;
		}
	}

}
