/*
 * Decides whether launching an intent needs a mobile-data confirmation, then launches it.
 * isDispose stores the intent in static state, builds the confirmation dialog once, and reports
 * whether the target class is in G.getNet3G2GRequiredApps. dispose checks data state and operator
 * code for SIM slots 0 and 1, then either shows the dialog or launches directly. Both paths end in
 * startActivity, which launches the stored intent.
 */
package com.obtatec.launcher.structs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Telephony.SIMInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;

import java.util.HashSet;

public class StartActivityUtils {
	private static final String TAG = "Need";
	
	/**
	 * Last intent passed to isDispose. A later call replaces the intent that a dialog already on
	 * screen will start.
	 */
	private static Intent mIntent = null;
	private static boolean sListInited = false;
	private static Context sDialogContext = null;
	public static AlertDialog mDialog = null;
	public static boolean isDispose(Intent intent) {
		boolean ret = false;
		Context context = G.mLauncherActivity;
		mIntent = intent;
		HashSet<String> sDisposeList = G.getNet3G2GRequiredApps();
		// Built on the first call and again when the launcher activity changes. The listeners read
		// mIntent when clicked, not the intent captured here.
		if (!sListInited || sDialogContext != context) {
			sListInited = true;
			sDialogContext = context;
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setMessage(context.getString(R.string.need_message).toString());
			b.setPositiveButton(context.getString(R.string.need_continue).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity();
				}
			});
			b.setNegativeButton(context.getString(R.string.need_cacal).toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mDialog = b.create();
			mDialog.setCanceledOnTouchOutside(false);
		}
		// An intent with no explicit component always yields false.
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			String className = cn.getClassName();
			if (sDisposeList.contains(className)) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * False when the slot has no SIM info; otherwise the data setting for that slot.
	 */
	private static boolean getMobileDataEnabledGemini(int slot) {
		boolean isEnable = false;
		Context context = G.mLauncherActivity;
		SIMInfo mSimInfo = null;
		mSimInfo = SIMInfo.getSIMInfoBySlot(context, slot);
		if (mSimInfo != null) {
			long simId = mSimInfo.mSimId;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			isEnable = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId((int) simId).isDataEnabled();
		}
		return isEnable;
	}
	
	/**
	 * Asks for confirmation before launching when mobile data is on for a China Mobile SIM,
	 * otherwise launches the pending intent directly.
	 */
	public static void dispose() {
		boolean isDataOn0 = getMobileDataEnabledGemini(0);
		boolean isDataOn1 = getMobileDataEnabledGemini(1);
		TelephonyManager manager = (TelephonyManager) G.mLauncherActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String operator0 = manager.getSimOperatorNumericForPhone(0);
		String operator1 = manager.getSimOperatorNumericForPhone(1);
		Log.d("operator", "operator0=" + operator0 + ";isDataOn0=" + isDataOn0 
				+ ";isDataOn1=" + isDataOn1 + ";operator1=" + operator1);
		
		// Needs isDispose to have run first, since it creates mDialog and stores mIntent. Example:
		// slot 0 has data off and slot 1 has data on with "46002", so the dialog shows; with any
		// other code the intent launches directly.
		if ((isDataOn0 && isChinaMobileSim(operator0)) || (isDataOn1 && isChinaMobileSim(operator1))) {
			mDialog.show();
		} else {
			startActivity();
		}
	}
	
	// MCC+MNC codes used by China Mobile
	private static boolean isChinaMobileSim(String operator) {		
		// A null operator matches none of the codes, so an empty slot never triggers the dialog.
		return ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator) ? true : false);
	}
	
	private static void startActivity() {
		Context context = G.mLauncherActivity;
		try {
			// Any launch failure is logged and shown as a toast instead of being thrown.
			context.startActivity(mIntent);
		} catch (Exception e) {
			Log.w(TAG,"StartActivityUtils startActivity exception e=" + e);
			GnToast.showMessage(R.string.no_find_app);
		}
	}
	
	private static boolean checkSimState(int slot) {
		Context context = G.mLauncherActivity;
		boolean isPukRequest = SimCardUtils.isSimPukRequest(slot);
		boolean isPinRequest = SimCardUtils.isSimPinRequest(slot);
		boolean isSimInserted = SimCardUtils.isSimInserted(slot);
		boolean isRadioOn = SimCardUtils.isSetRadioOn(context.getContentResolver(), slot);
		boolean isFdnEnabed = SimCardUtils.isFdnEnabed(slot);
		boolean isSimInfoReady = SimCardUtils.isSimInfoReady();
		// True only with a SIM inserted, the radio on, no PIN or PUK request, FDN off and SIM info
		// ready.
		return !isPukRequest && isRadioOn && !isFdnEnabed && !isPinRequest && isSimInserted && isSimInfoReady; 
	}
}
