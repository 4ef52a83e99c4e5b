/*
 * Shrinks and spins every child of both views while showing only one view at a time. The current
 * view is shown while degree is in (-0.5, 0], and the next view otherwise.
 */
package com.landalia.launcher.effect;

import android.util.Log;

public class Rotate {

    public static void updateEffect(ViewGroup3D curView, ViewGroup3D nextView, float degree,
            float yScale, float thisWidth) {
        int cur_size = curView.getChildCount();
        int next_size = nextView.getChildCount();
        Log.d("rotate", "cur_size="+cur_size+";next_size="+next_size);
        float ratio;
        // Icons scale from 1.0 at degree 0 down to 0.2 near -0.5. In the other branch they grow
        // back from 0.2 at -0.5 to 1.0 at -1.
        if (degree <= 0 && degree > -0.5f) {          
            ratio = 0.8f*(2*degree+1) + 0.2f;
            curView.show();
            nextView.hide();
        } else {
            ratio = 0.8f*(-2*degree-1) +0.2f;
            curView.hide();
            nextView.show();
        }
        for (int i = 0; i < cur_size; i ++ ) {
            // The live child count is re-checked so that a child list smaller than the sizes read
            // above is never indexed past its end.
            if ( i < curView.getChildCount() ) {
                ViewGroup3D icon = curView.getChildAt(i);
                icon.setScale(ratio, ratio);
                // At degree -0.25 each icon turns -90; the modulo keeps the angle within one turn.
                icon.setRotationZ(360*degree%360);  
                icon.endLandaliaEffect();
            }            
        } 
        for (int i = 0; i < next_size; i ++ ) {
            if ( i < nextView.getChildCount() ) {
                ViewGroup3D icon = nextView.getChildAt(i);
                icon.setScale(ratio, ratio);
                icon.setRotationZ(360*degree%360);  
                icon.endLandaliaEffect();
            }            
        } 
        curView.endLandaliaEffect();
        nextView.endLandaliaEffect();
        return;
    }
    
}
