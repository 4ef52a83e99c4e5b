/*
 * Wraps a NinePatchDrawable in the CDrawable type, forwarding drawing, size queries and bounds to
 * it, while alpha, colour filter and recycle are ignored. A static list sized by CACHE_SIZE backs
 * cacheIsFull.
 */
package com.obtatec.launcher.cache;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

public class CNPDrawable extends CDrawable {
	NinePatchDrawable mChild;

	public CNPDrawable(NinePatchDrawable drawable) {
		super();
		this.mChild = drawable;
	}

	public static final int CACHE_SIZE = 16;
	/**
	 * Shared by all instances; cacheIsFull reports true once it holds 16 or more entries.
	 */
	public static ArrayList<CNPDrawable> mCaches = new ArrayList<CNPDrawable>(
			CACHE_SIZE);
 
	public boolean cacheIsFull() {
		return mCaches.size() >= CNPDrawable.CACHE_SIZE;
	}

	@Override
	public void draw(Canvas canvas) {
		// Both branches draw the child, so the output never depends on mBitmap.
		if (this.mBitmap != null) {
			this.mChild.draw(canvas);
		} else {
			this.mChild.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return this.mChild.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return this.mChild.getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {
		return this.mChild.getMinimumHeight();
	}

	@Override
	public int getMinimumWidth() {
		return this.mChild.getMinimumWidth();
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		this.mChild.setBounds(left, top, right, bottom);
	}
	
	@Override
	public void setBounds(Rect r) {
		setBounds(r.left, r.top, r.right, r.bottom);
	}
	

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void recycle() {
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	public synchronized boolean canConstantState() {
		return true;
	}
}
