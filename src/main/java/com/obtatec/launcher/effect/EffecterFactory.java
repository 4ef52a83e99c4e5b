/*
 * Maps an integer effect style to a new Effecter instance. Styles 1 to 9 get dedicated classes,
 * four further styles share EffecterLandalia built with different integer arguments, and every other
 * value falls back to EffecterClassic.
 */
package com.obtatec.launcher.effect;

import com.landalia.launcher.effect.EffecterLandalia;

public class EffecterFactory {
    
    /**
     * These are the only style codes that creator matches; the caller must pass the same integers.
     */
    private static final int EffectStyle_Classic = 1;
    private static final int EffectStyle_Cube_Outside = 2;
    private static final int EffectStyle_Cube_Inside = 3;
    private static final int EffectStyle_Flip_Simple = 4;
    private static final int EffectStyle_Stack = 5;
    private static final int EffectStyle_Spring = 6;
    private static final int EffectStyle_Roll = 7;
    private static final int EffectStyle_Bounce = 8;
    private static final int EffectStyle_Winnower = 9;
    private static final int EffectStyle_Bigfan = 10 ;
    private static final int EffectStyle_Rotate = 11 ;
    private static final int EffectStyle_Binaries = 12 ;
    /**
     * Has no case in creator, so style 13 yields EffecterClassic through the default branch.
     */
    private static final int EffectStyle_Wheel = 13 ;
    private static final int EffectStyle_Ball = 14 ;
    
    /**
     * Returns a fresh instance on every call and never null, because the default branch catches
     * every unmatched value, including 0 and negatives. The effecters shown here need setEffectee
     * before start.
     */
    public static Effecter creator(int effect) {
        Effecter effecter = null;
        switch(effect) {
        case EffectStyle_Classic:
            effecter = new EffecterClassic();
            break;
        case EffectStyle_Cube_Outside:
            effecter = new EffecterCubeOutside();
            break;
        case EffectStyle_Cube_Inside:
            effecter = new EffecterCubeInside();
            break;
        case EffectStyle_Flip_Simple:
            effecter = new EffecterFlipSimple();
            break;
        case EffectStyle_Stack:
            effecter = new EffecterStack();
            break;
        case EffectStyle_Spring:
            effecter = new EffecterSpring();
            break;
        case EffectStyle_Roll:
            effecter = new EffecterRoll();
            break;
        case EffectStyle_Bounce:
            effecter = new EffecterBounce();
            break;
        case EffectStyle_Winnower:
            effecter = new EffecterWinnower();
            break;
        // The integer argument is passed unchanged to EffecterLandalia, which alone decides its
        // meaning.
        case EffectStyle_Bigfan:
            effecter = new EffecterLandalia(6);
            break;
        case EffectStyle_Rotate:
            effecter = new EffecterLandalia(17);
            break;
        case EffectStyle_Binaries:
            effecter = new EffecterLandalia(3);
            break;
        case EffectStyle_Ball:
            effecter = new EffecterLandalia(10);
            break;
        default:
            effecter = new EffecterClassic();
            break;
        }
        return effecter;
    }
    
}
