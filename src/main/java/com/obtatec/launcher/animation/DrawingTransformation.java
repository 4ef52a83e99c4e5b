/*
 * Contract for objects that turn an animation factor into a drawing Matrix, report its x and y
 * translation, and notify a Callback when the matrix changes. The nested interfaces extend it for
 * screen-level drawing, with a ScreenInfo describing the current screen, and for transforms bound
 * to a container player and a child layer.
 */
package com.obtatec.launcher.animation;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.sview.SView;

public interface DrawingTransformation {
	public interface Callback {
		public void invalidateMatrix();
	}

	public interface TransformCacher {
		public void invalidateCache();
	}

	public static final int TRANSLATEX_UNKNOWN = 0x80000000;

	public interface WWDrawingTransformation extends ScreenDrawingTransformation {
		public void setPlayer(SView sview/* container player */, Layer child);
	}

	public interface ScreenDrawingTransformation extends DrawingTransformation {
		public void draw(Canvas canvas, ScreenInfo info);

		/**
		 * Holds the current screen's offset, size and index for draw.
		 */
		public static class ScreenInfo {
			public int screenOffsetX;
			public int screenOffsetY;
			public int screenHeight;
			public int screenWidth;
			public int curScreenIndex;
		}
	}

	/**
	 * 用于表现动画效果，最常用的就是Matrix.
	 * 
	 * @param factor  偏移的百分比. 
	 */
	public void setTransformFactor(float factor);

	// 返回X的偏移
	public float getTranslateX();

	// 返回Y的偏移
	public float getTranslateY();

	public Matrix getMatrix();

	public void endTransform();

	/**
	 * 设置矩阵变化时的回调
	 * 
	 * @param cb  矩阵变化时被通知的回调
	 */
	public void setCallback(Callback cb);
}
