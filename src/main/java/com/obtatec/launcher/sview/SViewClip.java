/*
 * Draws another SView in place of its own content, optionally clipped to a rectangle given in that
 * view's local coordinates. setClip stores the source view and the clip, and onDraw replays the
 * source on every frame.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class SViewClip extends SView {
	private SView mOrig;
	private Rect mReusableRect = new Rect();
	private Rect mClip = null;
	/**
	 * A static scratch rectangle that every instance's onDraw reuses instead of allocating a new
	 * one each frame.
	 */
	private static RectF sRealTimeRect = new RectF();
	private boolean mbOnlyDrawContent;
	
	public SViewClip() {
		
	}
	
	public SViewClip(SViewClip sc) {
		super(sc);
		// The copy shares the source view with the original, holds its own copy of the clip
		// rectangle, and carries over mbOnlyDrawContent.
		mOrig = sc.mOrig;
		if(sc.mClip != null) {
			mClip = mReusableRect;
			mClip.set(sc.mClip);
		}
		mbOnlyDrawContent = sc.mbOnlyDrawContent;
	}

	public void setClip(SView whoClipFrom, Rect clip) {
		setClip(whoClipFrom, clip, true);
	}
	
	public void setClip(SView whoClipFrom, Rect clip, boolean onlyDrawContent) {
		if(clip == null) {
			mClip = null;
		}else {
			// The caller's rectangle is copied into mReusableRect, so later changes to the
			// caller's rectangle do not affect this view.
			mClip = mReusableRect;
			mClip.set(clip);
		}		
		mOrig = whoClipFrom;
		invalidate(8);
		mbOnlyDrawContent = onlyDrawContent;
	}

	public void onDraw(Canvas c) {
		if(mOrig != null) {
			SView orig = mOrig;
			int restore = c.save();
			final int x = orig.getX();
			final int y = orig.getY();
			c.translate(-x, -y);
			if(mClip != null) {
				RectF rtClip = sRealTimeRect;
				rtClip.set(mClip);
				//得到真实坐标
				Matrix m = orig.getAllMatrix();
				// Maps the local clip through the source's full matrix, so the clip follows the
				// source's current transforms.
				m.mapRect(rtClip);
				c.clipRect(rtClip);
			}
			if(mbOnlyDrawContent) {
				// The net shift is (drawX, drawY), because the earlier translate removed (x, y);
				// onDraw then paints only the content.
				c.translate(orig.getDrawX() + x, orig.getDrawY() + y);
				orig.onDraw(c);
			}else {
				orig.draw(c);
			}
			
			c.restoreToCount(restore);
		}
	}

	public SView copy() {
		return new SViewClip(this);
	}
}
