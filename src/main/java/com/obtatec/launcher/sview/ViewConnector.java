/*
 * Declares what a host must provide for an embedded element: reset, a virtual parent View, bound
 * info, position and size, layout requests, drawing onto a Canvas, invalidation by drawable,
 * rectangle or whole area, touch dispatch, child invalidation and a shadow.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.viewshadow.ViewShadow;

public interface ViewConnector {
    public void reset();

    View getVirtualParent();

    void setInfo(GnBasicInfo info);

    void setPos(int x,int y);

    void setSize(int width,int height);

    void requestLayout();

    void drawView(Canvas canvas);

    void invalidateDrawable(Drawable drawable);

    void invalidate(int left,int top,int right,int bottom);

    void invalidate(Rect rect);

    void invalidate();

    boolean dispatchTouchEvent(MotionEvent event);

    ViewParent invalidateChildInParent(final int[] location,final Rect dirty);

    void setViewShadow(ViewShadow shadow);
}
