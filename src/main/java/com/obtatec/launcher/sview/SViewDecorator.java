/*
 * Wraps exactly one SView as a Layer and forwards nearly every transform, geometry, drawing, input
 * and info call to it, so the wrapper behaves like its child. setChild must run before any
 * forwarding call, because the forwarders use mChild without a null check. Position and size are
 * the exceptions: they stay on the layer, and layout pushes the layer's computed box down to the
 * child. equals and hashCode depend only on the child.
 */
package com.obtatec.launcher.sview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.utils.debug.Debug;

public class SViewDecorator extends Layer {
	/**
	 * The single wrapped view; it is null until setChild runs.
	 */
	protected SView mChild = null;

	public SViewDecorator() {

	}

	public SViewDecorator(SViewDecorator orignal) {
		super(orignal);
		// The copy wraps the same child instance, not a copy of it.
		mChild = orignal.mChild;
	}
	
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on the child, in line with equals; a child whose hash is h gives
        // h, and no child gives 0.
        result = (mChild == null) ? 0 : mChild.hashCode();
        return result;
    }

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Returns false when exactly one of obj and mChild is null.
		if (obj == null ^ mChild == null) {
			return false;
		}
		// Any SView argument is judged by the child's own equals, so a decorator can equal the
		// view it wraps.
		if (obj instanceof SView) {
			return mChild.equals(obj);
		}else if (!(obj instanceof SViewDecorator)) {
			return false;
		}else {
			SViewDecorator other = (SViewDecorator) obj;
			if(mChild != null) {
				return mChild.equals(other.mChild);
			}else if(other.mChild != null) {
				return false;
			}
			return true;
		}
		
	}
	
	public void setChild(SView sview) {
		// The previous child is detached first, so the single-child assertion in add still holds.
		if(mChild != null) {
			remove(mChild);
		}
		mChild = sview;
		// The new child is also registered as the layer's only child through the add override.
		add(sview);
	}
	
	public void add(SView view) {
		// Debug check that the layer never holds more than one child.
		Debug.asserts(getChildCount() == 0);
		super.add(view);
	}
	
	public void remove(SView view) {
		// Only the current child may be removed.
		Debug.asserts(view == mChild);
		super.remove(view);
	}
	
	public void removeChild() {
		remove(mChild);
	}

	public void onDraw(Canvas c) {
		//不要直接调用SVIEW的OnDraw，因此画布保存的矩阵会遗漏
		mChild.draw(c);
	}
	
	public SView getChild() {
		return mChild;
	}

	public void setBackgroundDecor(SViewDecor bgr) {
		// Decors are installed on the child, so they draw inside the child's draw and not the
		// layer's.
		mChild.setBackgroundDecor(bgr);
	}

	public void setForegroundDecor(SViewDecor fgr) {
		mChild.setForegroundDecor(fgr);
	}

	public void enable(TriggerListener listener) {
		mChild.enable(listener);
	}

	public void setVisible(boolean bVisible) {
		mChild.setVisible(bVisible);
	}

	public boolean isVisible() {
		return mChild.isVisible();
	}
	
	public GnAnimator getAnimator() {
		return mChild.getAnimator();
	}

	@Override
	public Matrix getSelfMatrix() {
		return mChild.getSelfMatrix();
	}

	@Override
	void ensureTransformationInfo() {
		mChild.ensureTransformationInfo();
	}

	public void setTranslationX(float translationX) {
		mChild.setTranslationX(translationX);
	}

	@Override
	public float getTranslationY() {
		return mChild.getTranslationY();
	}

	@Override
	public float getTranslationX() {
		return mChild.getTranslationX();
	}

	@Override
	public void setTranslationY(float translationY) {
		mChild.setTranslationY(translationY);
	}

	@Override
	public void setCameraDistance(float distance) {
		mChild.setCameraDistance(distance);
	}

	@Override
	public float getRotation() {
		return mChild.getRotation();
	}

	@Override
	public void setRotation(float rotation) {
		mChild.setRotation(rotation);
	}

	@Override
	public float getRotationY() {
		return mChild.getRotationY();
	}

	@Override
	public void setRotationY(float rotationY) {
		mChild.setRotationY(rotationY);
	}

	@Override
	public float getRotationX() {
		return mChild.getRotationX();
	}

	@Override
	public void setRotationX(float rotationX) {
		mChild.setRotationX(rotationX);
	}

	@Override
	public float getScaleX() {
		return mChild.getScaleX();
	}

	@Override
	public void setScaleX(float scaleX) {
		mChild.setScaleX(scaleX);
	}

	@Override
	public float getScaleY() {
		return mChild.getScaleY();
	}

	@Override
	public void setScaleY(float scaleY) {
		mChild.setScaleY(scaleY);
	}

	@Override
	public float getPivotX() {
		return mChild.getPivotX();
	}

	@Override
	public void setPivotX(float pivotX) {
		mChild.setPivotX(pivotX);
	}

	@Override
	public float getPivotY() {
		return mChild.getPivotY();
	}

	@Override
	public void setPivotY(float pivotY) {
		mChild.setPivotY(pivotY);
	}

	@Override
	public float getAlpha() {
		return mChild.getAlpha();
	}

	@Override
	public void setAlpha(float alpha) {
		mChild.setAlpha(alpha);
	}

	@Override
	public boolean isEnabled() {
		return mChild.isEnabled();
	}

	@Override
	public void disable() {
		mChild.disable();
	}

	@Override
	public void postTriggerListener(TriggerListener triggerListener, SView who,
			float xOffset, float yOffset) {
		// Trigger listeners are posted to and reverted on the child, so gesture routing follows
		// the child's state.
		mChild.postTriggerListener(triggerListener, who, xOffset, yOffset);
	}

	@Override
	public void revertToOrigTriggerListener() {
		mChild.revertToOrigTriggerListener();
	}

	@Override
	public int getVX() {
		return mChild.getVX();
	}

	@Override
	public int getVY() {
		return mChild.getVY();
	}

	@Override
	public boolean isEnabledRecvOrigEvent() {
		return mChild.isEnabledRecvOrigEvent();
	}

	@Override
	public void setInDragMode(boolean inDragMode) {
		mChild.setInDragMode(inDragMode);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touch events skip the layer's own dispatch and go straight to the child.
		return mChild.dispatchTouchEvent(event);
	}

	@Override
	public void draw(Canvas c) {
		// The layer's own draw is skipped entirely; the child's draw applies its own transforms
		// and decors.
		mChild.draw(c);
	}

	@Override
	public Rect getArea() {
		// Geometry queries report the child's box, which after layout matches the box the layer
		// passes down from mPos.
		return mChild.getArea();
	}

	@Override
	public RectF getAreaF() {
		return mChild.getAreaF();
	}

	@Override
	public Rect getDrawArea() {
		return mChild.getDrawArea();
	}

	@Override
	public RectF getDrawAreaF() {
		return mChild.getDrawAreaF();
	}

	@Override
	public int getX() {
		return mChild.getX();
	}

	@Override
	public int getY() {
		return mChild.getY();
	}

	@Override
	public int getW() {
		return mChild.getW();
	}

	@Override
	public int getH() {
		return mChild.getH();
	}

	@Override
	public int getDrawX() {
		return mChild.getDrawX();
	}

	@Override
	public int getDrawY() {
		return mChild.getDrawY();
	}

	@Override
	public int getCenterX() {
		return mChild.getCenterX();
	}

	@Override
	public int getCenterY() {
		return mChild.getCenterY();
	}

	@Override
	public int getRightX() {
		return mChild.getRightX();
	}

	@Override
	public int getBottomY() {
		return mChild.getBottomY();
	}

	@Override
	public void setSize(int w, int h) {
		// Size and position stay on the layer rather than being forwarded; layout later copies the
		// resulting box to the child.
		super.setSize(w, h);
	}

	@Override
	public void setPos(int x, int y) {
		super.setPos(x, y);
	}

	@Override
	public void onPositionChanged(int x, int y) {
		super.onPositionChanged(x, y);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	public void layout() {
		// super.layout fills mPos first; entries 4 to 7 are then read as the x, y, w and h handed
		// to the child.
		super.layout();
		final int[] pos = mPos;
		int x = pos[4];
		int y = pos[5];
		int w = pos[6];
		int h = pos[7];
		// Every layout overwrites the child's position and size, so any values set directly on the
		// child last only until the next layout.
		mChild.setPos(x, y);
		mChild.setSize(w, h);
	}

	@Override
	public String getTag() {
		return "SViewDecorator";
	}

	@Override
	public String toString() {
		return getTag() + ": child=" + mChild;
	}

	@Override
	public boolean isHit(int x, int y) {
		// Hit testing is answered by the child alone.
		return mChild.isHit(x, y);
	}
	
	public void TODO() {
		mChild.TODO();
	}

	@Override
	public void setBackground(Drawable bkgr) {
		mChild.setBackground(bkgr);
	}

	@Override
	public Drawable getBackground() {
		return mChild.getBackground();
	}

	@Override
	public void onCancelPressState() {
		mChild.onCancelPressState();
	}

	@Override
	public void stateChange(int state) {
		mChild.stateChange(state);
	}

	@Override
	public void onClick(int x, int y) {
		// Gesture callbacks from here on reach the child with their coordinates unchanged.
		mChild.onClick(x, y);
	}

	@Override
	public void onLongClick(int x, int y) {
		mChild.onLongClick(x, y);
	}

	@Override
	public void onScrollStart(float x, float y) {
		mChild.onScrollStart(x, y);
	}

	@Override
	public void onScroll(float sumX, float sumY, float curX, float curY) {
		mChild.onScroll(sumX, sumY, curX, curY);
	}

	@Override
	public void onFiling(int x, int y, int upX, int upY) {
		mChild.onFiling(x, y, upX, upY);
	}

	@Override
	public void onScrollEnd(int startX, int startY, int endX, int endY) {
		mChild.onScrollEnd(startX, startY, endX, endY);
	}

	@Override
	public void onPressCancel(int x, int y, int motionState) {
		mChild.onPressCancel(x, y, motionState);
	}

	@Override
	public void onPress(int x, int y) {
		mChild.onPress(x, y);
	}

	@Override
	public void onLongPress(int x, int y) {
		mChild.onLongPress(x, y);
	}

	@Override
	public void setInfo(GnBasicInfo info) {
		// Info and cell data live on the child, so reading them through the decorator returns the
		// child's objects.
		mChild.setInfo(info);
	}

	@Override
	public void onInfoChange() {
		mChild.onInfoChange();
	}

	@Override
	public Object getInfo() {
		return mChild.getInfo();
	}

	@Override
	public Cell getCell() {
		return mChild.getCell();
	}

	@Override
	public void move(int disX, int disY) {
		mChild.move(disX, disY);
	}

	@Override
	public Bitmap getSnapShot(int w, int h, Bitmap.Config config) {
		// The snapshot is the child's, so it shows only what the child draws.
		return mChild.getSnapShot(w, h, config);
	}

	@Override
	public SView copy() {
		// The copy wraps the same child object as this decorator.
		return new SViewDecorator(this);
	}
}
