/*
 * Records whether an upgrade-check broadcast reported a newer version. The boolean result extra,
 * false when missing, is stored on the application only while upgrades are enabled.
 */
package com.obtatec.launcher.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.launcher.LauncherApplication;

public class UpdateReceiver extends BroadcastReceiver {
	private final String LAUNCHER_UPDATE_ACTION = "com.obtatec.launcher.action_appupgrade_check_update_result";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (LAUNCHER_UPDATE_ACTION.equals(action)) {
			boolean haveVersion = intent.getBooleanExtra("result", false);
			if (G.mLauncherApp.isEnableUpgrade()) {
			     LauncherApplication gApp = (LauncherApplication) context
                         .getApplicationContext();
			     gApp.setHaveUpgradeInfo(haveVersion);
			}
			
		}
	}

}
