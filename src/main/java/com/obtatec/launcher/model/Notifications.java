/*
 * Holds one extra object per single-bit code in a static 64-slot array shared by all instances. It
 * then signals the code through G.mDataModel, either posted or immediately.
 */
package com.obtatec.launcher.model;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

public class Notifications {
	private static Object mNotifications[] = new Object[64];
	
	/**
	 * The slot is the index of the set bit. Code 8 shifts to 4, then counts 4, 2, 1 to give slot
	 * 3; code 1 gives slot 0.
	 */
	private int getSlot(long ef) {
		ASSERT_HAS_ONLY_ONE_BIT(ef);
		
		int es = slowerConvertEF2ES(ef);
		return es;
	}
	
	private static void ASSERT_HAS_ONLY_ONE_BIT(long ef) {
		int count = 0;
		int i = 0;
		while (ef != 0) {
			if ((ef & 0x01) != 0)
				count++;
			ef = ef >>> 1;
			i++;
		}
		
		Debug.asserts(count == 1, "i=" + i);
		
	}
	
	private int slowerConvertEF2ES(long ef) {
		long _ef = ef >>> 1;
		int es = 0;
		while (_ef != 0) {
			_ef = _ef >>> 1;
			es++;
		}
		
		return es;
	}
	
	public void setAndNotify(long code, Object extra, boolean immediately) {
		if (immediately) {
			setAndNotifyImm(code, extra);
		} else {
			setAndNotify(code, extra);
		}
	}
	
	public void setAndNotify(long code, Object extra) {
		int slot = getSlot(code);
		
		// The extra is overwritten, not queued, so a second set before readers fetch it replaces
		// the first.
		mNotifications[slot] = extra;
		
		if (G.mDataModel != null) {
			G.mDataModel.postNotify(code);
		}
	}
	
	public void setAndNotifyImm(long code, Object extra) {
		int slot = getSlot(code);
		
		mNotifications[slot] = extra;
		
		if (G.mDataModel != null) {
			G.mDataModel.notify(code);
		}
	}
	
	public Object getNotification(long code) {
		int slot = getSlot(code);
		
		return mNotifications[slot];
	}
	
	public void clear() {
	    for (int i = 0; i < mNotifications.length; i++) {
	        mNotifications[i] = null;
	    }
	}
}
