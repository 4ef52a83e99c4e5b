/*
 * Hands a page turn to the effect its type names. factor runs from 0 (curView in place) to -1
 * (nextView in place). Bigfan, Rotate and Wheel get the pages' width as their last argument. A
 * type with no effect of its own shows curView up to half of the turn and nextView after it, with
 * no transform, so the two pages, which EffecterLandalia lays over each other, never show at once.
 */
package com.landalia.launcher.effect;

public class APageEase {

    public static void updateEffect(ViewGroup3D curView, ViewGroup3D nextView, float factor,
            float yScale, int effectType) {
        final float width = curView.getWidth();
        switch (effectType) {
            case EffecterLandalia.LANDALIA_EFFECT_BIGFAN:
                Bigfan.updateEffect(curView, nextView, factor, yScale, width);
                break;
            case EffecterLandalia.LANDALIA_EFFECT_ROTATE:
                Rotate.updateEffect(curView, nextView, factor, yScale, width);
                break;
            case EffecterLandalia.LANDALIA_EFFECT_WHEEL:
                Wheel.updateEffect(curView, nextView, factor, yScale, width);
                break;
            default:
                if (factor > -0.5f) {
                    curView.show();
                    nextView.hide();
                } else {
                    curView.hide();
                    nextView.show();
                }
                curView.endLandaliaEffect();
                nextView.endLandaliaEffect();
                break;
        }
    }

}
