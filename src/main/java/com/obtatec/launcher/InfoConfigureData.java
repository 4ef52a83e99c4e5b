/*
 * Holds one item awaiting a configuration result, together with a follow-up runnable and a
 * tracker. set arms it, and onConfigSuccess or onConfigFail consumes it. Both clear the item and
 * the runnable, so isPending then reports false.
 */
package com.obtatec.launcher;

import android.content.Intent;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.utils.debug.Debug;

public class InfoConfigureData{
    
    private GnBasicInfo mGnBasicInfo = null;
    private Runnable mRunnableAfterSuccess;
    private ResultTracker mConfigResultTracker;

    public boolean isPending() {
        return mGnBasicInfo != null;
    }
    
    public void set(GnBasicInfo info, Runnable runnableAfterSuccess, ResultTracker configResultTracker) {
        mGnBasicInfo = info;
        mRunnableAfterSuccess = runnableAfterSuccess;
        mConfigResultTracker = configResultTracker;
    }
    
    public String toString() {
        return mGnBasicInfo != null ? mGnBasicInfo.toString() : "null";
    }
    
    /**
     * On failure, a pending widget's id is released from the widget host. The tracker is told once
     * and then dropped.
     */
    public void onConfigFail(Intent data) {
        GnBasicInfo info = mGnBasicInfo ;
        if (info != null && info instanceof Widget) {
            Widget widget = (Widget) info;
            Debug.t("widget.mWidgetID=" + widget.mWidgetID);
            G.mLauncherAppWidgetHost.deleteAppWidgetId(widget.mWidgetID);
        }
        
        if (mConfigResultTracker != null) {
            mConfigResultTracker.onFail();
            mConfigResultTracker = null;
        }
        mGnBasicInfo = null;
        mRunnableAfterSuccess = null;
    }
    
    public void onConfigSuccess(Intent data) {
        GnBasicInfo info = mGnBasicInfo ;
        if (info != null && info instanceof Shortcut) {
            Shortcut shortcut = (Shortcut) info;
            // On success, a pending shortcut takes the returned Intent. The follow-up runnable is
            // posted to G.mEventHandler and is skipped when that handler is null.
            shortcut.mIntent = data;
        }
        
        if (mRunnableAfterSuccess != null) {
            if (G.mEventHandler != null) {
                G.mEventHandler.post(mRunnableAfterSuccess);
            }
        }
        
        if (mConfigResultTracker != null) {
            mConfigResultTracker.onSuccess();
            mConfigResultTracker = null;
        }
        mGnBasicInfo = null;
        mRunnableAfterSuccess = null;
    }
}
