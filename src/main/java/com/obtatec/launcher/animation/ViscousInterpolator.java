/*
 * Eases animation progress along a viscous-fluid curve: below a fifth of the input it approaches
 * exponentially, above that it decays exponentially, and the curve is scaled so input 1 maps to 1.
 * It also gives ScrollAnimator a duration estimate from distance and velocity.
 */
package com.obtatec.launcher.animation;

import android.view.animation.Interpolator;

public class ViscousInterpolator implements Interpolator {
	private static float sViscousFluidScale = 5.0f;
	private static float sViscousFluidNormalize = 1.0f;
	static {
		// Runs while the normalizer still holds 1, so viscousFluid(1) returns the raw end value
		// that is then inverted.
		sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
	}
	static float viscousFluid(float x) {
		x *= sViscousFluidScale;
		if (x < 1.0f) {
			x -= (1.0f - (float)Math.exp(-x));
		} else {
			float start = 0.36787944117f; // 1/e == exp(-1)
			x = 1.0f - (float)Math.exp(1.0f - x);
			x = start + x * (1.0f - start);
		}
		x *= sViscousFluidNormalize;
		return x;
	}
	
    @Override
    public float getInterpolation(float input) {
    	return viscousFluid(input);
	}
    
	float mV = 0;
	float mA = 0;
	float mDuration = 0;
	private static float getDuration(float fromValue, float endValue, float v0){
		// A zero velocity becomes a tiny one with endValue's sign, which avoids dividing by zero;
		// the result is distance divided by twice the speed.
		float amp = (v0 == 0f) ? ( endValue < 0f ? -0.0001f : 0.0001f) : v0;
		float mDuration = (endValue - fromValue) / (2 * amp);
		return mDuration;
	}
	public static float getDurationInterpolator(float fromValue, float endValue, float v0){
		return getDuration(fromValue, endValue, v0);
	}
}
