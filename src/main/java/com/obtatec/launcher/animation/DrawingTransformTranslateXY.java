/*
 * Moves drawing in a straight line from one point to another, measured relative to a base point.
 * setTranslateRoad fixes the start offset and the distance, and each setTransformFactor puts the
 * matrix at that fraction of the way.
 */
package com.obtatec.launcher.animation;

import android.graphics.Matrix;
import android.graphics.Point;

public class DrawingTransformTranslateXY implements DrawingTransformation{
	int mBaseX;
	int mBaseY;
	int mDiffX;
	int mDiffY;
	
	private Matrix mMatrix = new Matrix();
	private float mTranslateX = 0;
	private float mTranslateY = 0;
	private Callback mCallback;
	
	public void setTranslateRoad(Point from, Point to, Point base) {
		mBaseX = from.x - base.x;
		mBaseY = from.y - base.y;
		// Until the first factor arrives, the getters report the start offset.
		mTranslateX = mBaseX;
		mTranslateY = mBaseY;

		mDiffX = to.x - from.x;
		mDiffY = to.y - from.y;
	}

	public void setTransformFactor(float factor) {
		// Example: from (100,50), to (300,50), base (100,0) give base offset (0,50) and diff
		// (200,0); factor 0.5 yields translation (100,50).
		mTranslateX = mDiffX * factor + mBaseX;
		mTranslateY = mDiffY * factor + mBaseY;
		if (mCallback != null) {
			mCallback.invalidateMatrix();
		}
		mMatrix.setTranslate(mTranslateX, mTranslateY);
		if (mCallback != null) {
			mCallback.invalidateMatrix();
		}
	}

	public float getTranslateX() {
		return mTranslateX;
	}

	public float getTranslateY() {
		return mTranslateY;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void endTransform() {
	}

	@Override
	public void setCallback(Callback cb) {
		mCallback = cb;
	}
}
