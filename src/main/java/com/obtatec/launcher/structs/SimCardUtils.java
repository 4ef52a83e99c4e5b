/*
 * Answers questions about the SIM card in a slot for StartActivityUtils, from Android's
 * TelephonyManager (the card's state per slot) and Settings (airplane mode). Slots count from 0.
 */
package com.obtatec.launcher.structs;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obtatec.launcher.manager.G;

public class SimCardUtils {

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) G.mLauncherApp.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static int getSimState(int slot) {
        return getTelephonyManager().getSimState(slot);
    }

    /**
     * The card in the slot is locked until its PUK is entered.
     */
    public static boolean isSimPukRequest(int slot) {
        return getSimState(slot) == TelephonyManager.SIM_STATE_PUK_REQUIRED;
    }

    /**
     * The card in the slot is locked until its PIN is entered.
     */
    public static boolean isSimPinRequest(int slot) {
        return getSimState(slot) == TelephonyManager.SIM_STATE_PIN_REQUIRED;
    }

    /**
     * A card sits in the slot: its state is known and is not "absent".
     */
    public static boolean isSimInserted(int slot) {
        int state = getSimState(slot);
        return state != TelephonyManager.SIM_STATE_ABSENT
                && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * The radio is switched on for the slot, that is, airplane mode is off (Android switches the
     * radios of all slots together).
     */
    public static boolean isSetRadioOn(ContentResolver cr, int slot) {
        return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * Android does not let an app read a card's fixed-dialing (FDN) switch, so no slot is taken
     * to have FDN on, and launching is never held back for it.
     */
    public static boolean isFdnEnabed(int slot) {
        return false;
    }

    /**
     * The cards' information has been read: no slot is still in an unknown or not-ready state
     * (an empty slot counts as read).
     */
    public static boolean isSimInfoReady() {
        TelephonyManager tm = getTelephonyManager();
        int count = tm.getActiveModemCount();
        for (int slot = 0; slot < count; slot++) {
            int state = tm.getSimState(slot);
            if (state == TelephonyManager.SIM_STATE_UNKNOWN
                    || state == TelephonyManager.SIM_STATE_NOT_READY) {
                return false;
            }
        }
        return true;
    }
}
