/*
 * Counts unread messages off the UI thread and hands the count to G.mNotification on the UI
 * thread under EF_Query_Miss_Message: the rows of the SMS inbox and of the MMS inbox whose read
 * flag is 0, added up. A null cursor counts 0; a failed query counts 0 for the whole.
 */
package com.obtatec.launcher.async;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

public class AsynQueryMissMessages extends AsyncTask<Void, Void, Integer>{

	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	public static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			return getUnreadCount(SMS_INBOX_URI) + getUnreadCount(MMS_INBOX_URI);
		} catch(Exception e){
			Log.d("AsynQueryMissMessages", "exception happened" , e);
			Debug.asserts(false, e.toString());
		}
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer count) {
		G.mNotification.setAndNotify(DataModel.EF_Query_Miss_Message, count);
	}

	private int getUnreadCount(Uri uri) {
		ContentResolver cr = G.S.getContentResolver();
		Cursor cursor = cr.query(uri, new String[] {"_id"}, "read=0", null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
