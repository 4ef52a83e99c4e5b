/*
 * Takes the same arguments as the other page effects, but only reads the view height and derives
 * local values, leaving both views unchanged.
 */
package com.landalia.launcher.effect;

/**
 * Wheel
 * 
 */
public class Wheel {

    // Computes the wheel parameters only; no transformation is applied to the views.
    public static void updateEffect(ViewGroup3D curView, ViewGroup3D nextView, float degree,
            float yScale, float thisWidth) {
        curView.getHeight();
        float radius = thisWidth/3;
        float degreeT = yScale*90;
    }

}
