/*
 * Computes a badge count for a launcher item and renders it into one shared text view. getInstance
 * builds the provider on first use, sizing its single TextSView from the miss background drawable;
 * reset drops it so the next getInstance rebuilds it. getMissedCount picks a rule by item type. An
 * app matching the pending OTA update component counts 1. A shortcut adds the missed-call or
 * missed-message count for the dialer or messaging class, plus 1 for an OTA match. A folder
 * combines its children. getSView(int) writes the count into that same view on every call, so all
 * callers share it and it shows only the latest count.
 */
package com.obtatec.launcher.sview;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;

public class MissCallnMmsViewProvider implements CellUnitSView.ViewProvider {
    public static final String LOG_TAG = "MissCallnMmsViewProvider";

    private static CellUnitSView.ViewProvider sViewProvider;

    public static void reset() {
        sViewProvider = null;
    }

    /**
     * The constructor replaces this instance, so the provider owns exactly one view, and its text
     * is overwritten by each getSView(int) call.
     */
    private TextSView mView = new TextSView();

    private MissCallnMmsViewProvider() {
        mView = new TextSView();
        // The view takes the background's intrinsic size, so the badge always matches the
        // drawable's natural dimensions.
        Drawable dr = G.getDrawable(R.drawable.gn_launcher_miss_bg);
        mView.setBackground(dr);
        mView.setSize(dr.getIntrinsicWidth(),
                      dr.getIntrinsicHeight());
    }

    public static CellUnitSView.ViewProvider getInstance() {
        if(sViewProvider == null) {
            sViewProvider = new MissCallnMmsViewProvider();
        }
        return sViewProvider;
    }


    /**
     * Caller must pass a Folder, since info is cast without a check. The flags and the 0/1 update
     * value make each source count at most once, however many children match. Example: a folder
     * with a dialer shortcut, two messaging shortcuts and the OTA app, with 3 missed calls and 2
     * messages, gives 3 + 2 + 1 = 6. Only AppShortcut children add call or message counts;
     * ApplicationInfo children only set the update flag.
     */
    private int getMissCountOnFolder(GnBasicInfo info) {	
	Folder folder = (Folder)info;
	int childrenCount = folder.getSize();
	
	boolean hasDialtacts = false;
	boolean hasMms = false;
	
	int update = 0;
	for (int i = 0; i < childrenCount; i++) {	    
	    Object item = folder.getItem(i);
	    Intent intent = null;
	    String cls = null;
	    String pkg = null;
	    G.OTAUpdateInfo upInfo = null;
	    if (item instanceof AppShortcut) {
		intent = ((AppShortcut)item).mIntent;
		if (intent != null && intent.getComponent() != null) {
		    cls = intent.getComponent().getClassName();
		    pkg = intent.getComponent().getPackageName();
		    if (cls.equals(LauncherSettings.CONTACTS_DIALTACTS_CLN)){
			hasDialtacts = true;
		    }
		    if (cls.equals(LauncherSettings.MMS_CLN)) {
			hasMms = true;
		    }
		    upInfo = G.sOTAUpdateInfo;
		    if (upInfo != null) {
			if (upInfo.mClassName.equals(cls) && upInfo.mPackageName.equals(pkg)) {
			    update = 1;
			}
		    }
		}
	    } else if (item instanceof ApplicationInfo) {
		intent = ((ApplicationInfo)item).mIntent;
		if (intent != null) {
		    upInfo = G.sOTAUpdateInfo;
		    if (upInfo != null) {			
			cls = intent.getComponent().getClassName();	
			pkg = intent.getComponent().getPackageName();
			if (upInfo.mClassName.equals(cls) && upInfo.mPackageName.equals(pkg)) {
			    update = 1;
			}
		    }
		}
	    }
	}
	int missCount = 0;
	if (hasDialtacts) {
	    missCount = G.mMissedCallCount;
	}
	if (hasMms) {
	    missCount += G.mMissMmsCount;
	}
	return missCount + update;
    }

    /**
     * An ApplicationInfo matching the OTA component returns 1 at once. Otherwise, types other than
     * AppShortcut or Folder end at 0. Example: a dialer shortcut with 5 missed calls that is also
     * the OTA component gives 5 + 1 = 6.
     */
    public int getMissedCount(GnBasicInfo info) {
        Log.d(LOG_TAG,"MissCallnMmsViewProvider-->getMissedCount-->info = "+info);
	int result = 0;
	if (info instanceof ApplicationInfo) {
	    Intent intent = ((ApplicationInfo)info).mIntent;
	    ComponentName cn = intent.getComponent();
	    G.OTAUpdateInfo upInfo = G.sOTAUpdateInfo;
	    if (upInfo != null) {
		if (upInfo.mClassName.equals(cn.getClassName()) && upInfo.mPackageName.equals(cn.getPackageName())) {
		    result = 1;
		    return result;
		}
	    }
	}
	if (info instanceof AppShortcut) {
	    boolean bDialtacts = false;
	    boolean bMms = false;
	    if (((AppShortcut)info).mIntent != null && ((AppShortcut)info).mIntent.getComponent() != null) {
		ComponentName component = ((AppShortcut)info).mIntent.getComponent();
		String className = component.getClassName();
		bDialtacts = className.equals(LauncherSettings.CONTACTS_DIALTACTS_CLN);
		bMms = className.equals(LauncherSettings.MMS_CLN);
		if(bDialtacts) {
		    result += G.mMissedCallCount;
		}
		if(bMms) {
		    result += G.mMissMmsCount;
		}
		G.OTAUpdateInfo upInfo = G.sOTAUpdateInfo;
		if (upInfo != null) {
		    if (upInfo.mClassName.equals(component.getClassName()) && upInfo.mPackageName.equals(component.getPackageName())) {
			result += 1;
		    }
		}
	    }
	} else if (info instanceof Folder) {
	    result = getMissCountOnFolder(info);
	}
	return result;
    }

    /**
     * Shortcut for getMissedCount followed by getSView(int), so it returns null when nothing is
     * pending.
     */
    @Override
    @Deprecated
    public SView getSView(GnBasicInfo info) {
	
	int missCount = getMissedCount(info);
	return getSView(missCount);
    }

    /**
     * Returns null for zero or negative counts so no badge is drawn. Counts above 99 are capped in
     * the text: 42 shows "42", 150 shows "99+".
     */
    public SView getSView(int missCount) {	
	SView result = null;
        if(missCount > 0) {
            String sMissCallCount;
            if(missCount > 99) {
                sMissCallCount = "99+";
            } else {
                sMissCallCount = Integer.toString(missCount);
            }
            mView.setText(sMissCallCount);
            result = mView;
        }
        return result;
    }
}
