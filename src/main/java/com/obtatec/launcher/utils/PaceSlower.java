/*
 * Throttles responses: canResponse is true only when more than minTimeSpan ms of uptime have
 * passed since recordResponseTime. Example: span 300, recorded at 1000, gives false at 1300 and
 * true at 1301.
 */
package com.obtatec.launcher.utils;

import android.os.SystemClock;

public class PaceSlower {
    private int mMinTimeSpan = 0;
    private long mLastResponseTime = 0;
    
    public PaceSlower(int minTimeSpan) {
        mMinTimeSpan = minTimeSpan;
    }
    
    public void recordResponseTime() {
        mLastResponseTime = SystemClock.uptimeMillis();
    }
    
    public boolean canResponse() {
        long curTime = SystemClock.uptimeMillis();
        
        return curTime - mLastResponseTime > mMinTimeSpan;
    }
}
