/*
 * Queues uninstall-shortcut broadcasts and later, on a scheduled runnable, removes the stored
 * shortcuts each one names. A request needs both a shortcut intent and a name. Shortcuts with that
 * exact title are fetched from the data model, and those whose intent matches are deleted. One
 * removal notification and a toast then go out for the request.
 */
package com.obtatec.launcher.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtatec.launcher.R;
import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.structs.Shortcut;

import java.util.ArrayList;

public class UninstallShortcutReceiver extends BroadcastReceiver {
	public static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	private ArrayList<Intent> mIntentList = null;
	private SingleRunnableScheduler mScheduler;
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			for (Intent data : mIntentList) {
				Log.d("shortcut-un", "data = " + data);
				Intent intent = (Intent) data
						.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				boolean duplicate = data.getBooleanExtra(
						"duplicate", true);
				if (intent != null && name != null) {
					final DataModel dm = G.mDataModel;
					ArrayList<Shortcut> rmShortcutList = dm
							.getShortcutListEqualTitle(name);
					ArrayList<Object> removeObjectList = new ArrayList<Object>();

					if (rmShortcutList != null && rmShortcutList.size() > 0) {
						for (Shortcut shortcut : rmShortcutList) {
							// filterEquals compares action, data, type, component and categories
							// but not extras. With the duplicate extra false only the first match
							// is removed; when the extra is absent it defaults to true and every
							// match is removed.
							if (intent.filterEquals(shortcut.mIntent)) {
								dm.removeFromDB(shortcut, false);
								removeObjectList.add(shortcut);

								if (!duplicate) {
									break;
								}
							}
						}
					}

					if (removeObjectList.size() > 0) {
						G.mNotification.setAndNotify(DataModel.EF_Clean_UnInstall_Desktop,
								removeObjectList);
						GnToast.showMessage(R.string.shortcut_uninstalled,
								name);
					}

				}
			}
			// Cleared after the pass so the same requests are not handled again on a later run.
			mIntentList.clear();
		}
	};

	@Override
	public void onReceive(Context context, Intent data) {
		if (ACTION_UNINSTALL_SHORTCUT.equals(data.getAction())) {
			if(mIntentList == null){
				mIntentList = new ArrayList<Intent>();
			}
			mIntentList.add(data);
			// Without G.mEventHandler nothing is scheduled. The intent stays queued and is only
			// processed with a later broadcast that does schedule.
			if(G.mEventHandler != null){
				if(mScheduler == null){
					mScheduler = new SingleRunnableScheduler(G.mEventHandler);
				}
				mScheduler.schedule(mRunnable);
			}
		}
	}
}
