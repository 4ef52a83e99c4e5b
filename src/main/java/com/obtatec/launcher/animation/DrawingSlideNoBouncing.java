/*
 * Horizontal slide: the factor is scaled by G.mDisplayWidth into an x translation stored in the
 * matrix, with no y movement. The callback must be set before setTransformFactor, which calls it
 * without a check.
 */
package com.obtatec.launcher.animation;

import android.graphics.Matrix;

import com.obtatec.launcher.manager.G;

public class DrawingSlideNoBouncing implements DrawingTransformation {
	private Matrix mMatrix = new Matrix();
	private float mTranslateX = 0;
	private Callback mCallback;
	
	@Override
	public void setTransformFactor(float factor) {
		// Example: factor 0.5 with mDisplayWidth 720 gives a 360 px shift.
		mTranslateX = factor * G.mDisplayWidth;
		mMatrix.setTranslate(mTranslateX, 0);
		mCallback.invalidateMatrix();
	}

	@Override
	public void endTransform() {
		
	}

	@Override
	public Matrix getMatrix() {
		return mMatrix;
	}

	@Override
	public float getTranslateX() {
		return mTranslateX;
	}

	@Override
	public float getTranslateY() {
		return 0;
	}

	@Override
	public void setCallback(Callback cb) {
		mCallback = cb;
	}
}
