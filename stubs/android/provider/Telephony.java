/*
 * Stand-in for the phone firmware's dual-SIM additions to android.provider.Telephony
 * (Telephony.SIMInfo), which Android 15 lacks. Only the nested SIMInfo is declared here; it
 * reads the SIM in a slot from Android's SubscriptionManager, so a phone with no SIM card
 * answers null for every slot.
 */
package android.provider;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public final class Telephony {

    public static class SIMInfo {
        public long mSimId;
        public int mSlot;

        public static SIMInfo getSIMInfoBySlot(Context context, int slot) {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info = sm == null ? null
                    : sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info == null) {
                return null;
            }
            SIMInfo simInfo = new SIMInfo();
            simInfo.mSimId = info.getSubscriptionId();
            simInfo.mSlot = slot;
            return simInfo;
        }
    }
}
