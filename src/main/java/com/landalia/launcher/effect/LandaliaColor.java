/*
 * The colour a page effect gives a wrapped view; only its alpha a (0 transparent, 1 opaque) is
 * drawn, as the view's alpha.
 */
package com.landalia.launcher.effect;

public class LandaliaColor {

    public float a = 1.0f;

}
