/*
 * Wraps a child Drawable so that state changes stay with the wrapper: setState only records the
 * state here, and the child takes it, with the wrapper's bounds, just before it is drawn. Several
 * views can therefore share one child drawable and still show their own pressed or normal state.
 */
package com.obtatec.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class AsyncStateChangeDrawable extends Drawable {
    private final Drawable mChild;

    public AsyncStateChangeDrawable(Drawable child) {
        mChild = child;
    }

    public Drawable getChild() {
        return mChild;
    }

    @Override
    public void draw(Canvas canvas) {
        mChild.setState(getState());
        mChild.setBounds(getBounds());
        mChild.draw(canvas);
    }

    /**
     * Reports a change only when the child reacts to states, so only then is a redraw asked for.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        return mChild.isStateful();
    }

    @Override
    public boolean isStateful() {
        return mChild.isStateful();
    }

    @Override
    public int getIntrinsicWidth() {
        return mChild.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mChild.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mChild.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mChild.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return mChild.getOpacity();
    }
}
