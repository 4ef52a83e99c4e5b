/*
 * Fans two page views about the Y axis by a quarter turn per unit of degree, cross-fading them,
 * and logs how long the update took.
 */
package com.landalia.launcher.effect;

import android.os.SystemClock;
import android.util.Log;

/**
 * Fan
 *
 */
public class Bigfan {

    public static void updateEffect(ViewGroup3D curView, ViewGroup3D nextView, float degree,
            float yScale, float thisWidth) {
        long btime =0;
        btime = SystemClock.uptimeMillis();
        // At degree -0.5 the current view turns to -45 with alpha 0.5 and the next turns to 45
        // with alpha 0.5. At -1 the current view reaches -90 and is fully transparent.
        curView.setRotationY(degree * 90);
        LandaliaColor color = curView.getColor();
        color.a = 1.0f-Math.abs(degree);
        curView.setColor(color);
        nextView.setRotationY((degree + 1) * 90);
                
        color = nextView.getColor();
        color.a = Math.abs(degree);
        nextView.setColor(color);
        curView.endLandaliaEffect();
        nextView.endLandaliaEffect();
        long atime =SystemClock.uptimeMillis();
        Log.d("landalia", "time span="+(atime-btime));
    }
    
}
