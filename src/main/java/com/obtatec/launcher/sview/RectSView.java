/*
 * Fills a rectangle of one color, centered inside the view's area. The draw size defaults to the
 * first size passed to setSize unless setDrawSize sets it. layout stores the centering offset in
 * mPos[4] and mPos[5], and onDraw reads it.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectSView extends SView{
    private static final String TAG = "RectSView";
    private int mDrawWidth = -1;
    private int mDrawHeight = -1;

    public void setDrawSize(int width, int height) {
	mDrawWidth = width;
	mDrawHeight = height;
	layout();
    }

    private Paint mPaint = new Paint();

    public void setColor(int color) {
	mPaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas c) {
	int[] pos = mPos;
	int x,y,w,h;
	x = pos[4];
	y = pos[5];
	w = mDrawWidth;
	h = mDrawHeight;
	c.drawRect(x,y,x+w,y+h,mPaint);
    }

    /**
     * Only the first call fixes the draw size, because the -1 markers are replaced.
     */
    @Override
    public void setSize(int w, int h) {
	if (mDrawWidth < 0) {
	    mDrawWidth = w;
	}
	if (mDrawHeight < 0) {
	    mDrawHeight = h;
	}
	super.setSize(w,h);
    }

    @Override
    public void layout() {
	int mDrawWidthCanvas = mPos[2];
	int mDrawHeightCanvas= mPos[3];
	// Example: area 100 and draw width 60 give offset 20.
	int xInCanvas = (mDrawWidthCanvas - mDrawWidth) / 2;
	int yInCanvas = (mDrawHeightCanvas - mDrawHeight) / 2;
	mPos[4] = xInCanvas;
	mPos[5] = yInCanvas;
    }

    @Override
    public String getTag() {	  
	return "RectSView";
    }

    @Override
    public SView copy() {
	return null;
    }
       
}
