/*
 * Decoration that an SView sizes and then draws onto a canvas.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;

public interface SViewDecor {
	void setSize(int w, int h);
	/**
	 * 这里画的内容会覆盖SVIEW自己画的内容，画在SView其他内容之后
	 * @param c
	 */
	void draw(Canvas c);
}
