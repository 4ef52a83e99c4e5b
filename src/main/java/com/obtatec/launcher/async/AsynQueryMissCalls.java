/*
 * Counts new missed calls off the UI thread and hands the count to G.mNotification on the UI
 * thread under a fixed key. The background step queries the call log for rows of type 3 whose new
 * flag is nonzero and uses the row count; a null cursor gives 0.
 */
package com.obtatec.launcher.async;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.util.Log;

import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

public class AsynQueryMissCalls extends AsyncTask<Void, Void, Integer>{

	@Override
	protected Integer doInBackground(Void... params) {
		return getMissedCallCount();
	}
	
	@Override
	protected void onPostExecute(Integer count) {
		G.mNotification.setAndNotify(DataModel.EF_Query_Miss_Call, count);
	}

	private int getMissedCallCount() {
		ContentResolver cr = G.S.getContentResolver();
		Cursor cursor = null;
		try {
			// query all new missed calls
			cursor = cr.query(CallLog.Calls.CONTENT_URI, null, "type=3 and new<>0" , null,"date DESC");

			if (cursor == null) {
				return 0;
			}

			return cursor.getCount();
		} catch(Exception e){
			Log.d("AsynQueryMissCalls", "exception happened" , e);
			Debug.asserts(false, e.toString());
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only after an exception, so any query failure reports zero missed calls.
		return 0;
	
	}
}
