/*
 * Adapts an ordinary Android View to the launcher's ViewConnector so it can live inside a
 * ViewShadow. The host view is wrapped in a private FrameLayout parent and attached to a window
 * through reflection. Sizing is put off to a layout runnable posted on the event handler, and
 * drawView runs any pending layout before drawing. Invalidation requests go to the ViewShadow set
 * by setViewShadow, so nothing is repainted before that call or after reset.
 */
package com.obtatec.launcher.heavywidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.obtatec.launcher.EasySurfaceView;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.ViewConnector;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.reflect.InvocationTargetException;

public class HeavyWidgetHostViewConnectorHelper implements ViewConnector{
    private View mHost;
    private MyParent mParent;
    ViewShadow mShadow;
    private int mWidth;
    private int mHeight;
    /**
     * True while a layout runnable is posted but has not run yet; drawView uses it to run that
     * layout at once instead of waiting.
     */
    private boolean mbHasPendingLayoutRunnable = false;
    /**
     * Reused by every rectangle invalidation so a new RectF is not allocated each time.
     */
    private RectF sTmpRect = new RectF();
    
    private static class MyParent extends FrameLayout{
        public MyParent(Context context) {
            super(context);
        }
    }
    
    public HeavyWidgetHostViewConnectorHelper(View host){
        mHost = host;
        // The wrapper gives the host a real ViewParent. setPos moves this parent, while the host
        // always stays at 0,0 inside it.
        mParent = new MyParent(host.getContext());
        mParent.addView(mHost);
        onDispatchAttachToWindow();
    }
    
    @Override
    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        // Existing LayoutParams are kept; the measured size comes from mWidth and mHeight in any
        // case.
        if(mHost.getLayoutParams() == null){
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
            mHost.setLayoutParams(lp);
        }
        requestLayout();
    }
    
    public void doPendingLayoutRunnable(){
        if(mbHasPendingLayoutRunnable){
            EventHandler eventHandler = G.mEventHandler;
            if(eventHandler != null){
                // Drops the posted copy so the layout does not run a second time after the
                // synchronous run below.
                eventHandler.removeCallbacks(mLayoutRunnable);
            }
            mLayoutRunnable.run();
        }
    }
    
    @Override
    public void requestLayout() {
        EventHandler eventHandler = G.mEventHandler;
        if(eventHandler != null){
            // Removing before posting merges repeated requests into one run. With no event handler
            // nothing is posted and the flag stays false, so no layout happens until a later
            // request finds one.
            eventHandler.removeCallbacks(mLayoutRunnable);
            eventHandler.post(mLayoutRunnable);
            mbHasPendingLayoutRunnable = true;
        }
    }
    
    private Runnable mLayoutRunnable = new Runnable(){
        @Override
        public void run() {
            // Sizes are read when the runnable runs, so the latest setSize wins. EXACTLY makes the
            // host measure to that size, for example 320 by 160, and it is laid out at 0,0 in its
            // parent's coordinates.
            int width = mWidth;
            int height = mHeight;
            mbHasPendingLayoutRunnable = false;
            mHost.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            mHost.layout(0, 0, width, height);
        }};

    @Override
    public void drawView(Canvas c) {
        // Makes sure the first draw after setSize already sees a measured and laid-out host.
        doPendingLayoutRunnable();
        mHost.draw(c);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        return mHost.dispatchTouchEvent(me);
    }

    @Override
    public void setInfo(GnBasicInfo info) {
    }

    @Override
    public void setViewShadow(ViewShadow vs) {
        mShadow = vs;
    }

    @Override
    public void reset() {
        // With mShadow null, any invalidation reaching this helper after reset is ignored.
        mShadow = null;
        if(mHost != null){
            dispatchDetachedFromWindow(mHost);
        }
    }

    @Override
    public void setPos(int left, int top) {
        if(mParent != null){
            mParent.setLeft(left);
            mParent.setTop(top);
        }
    }
    
    @Override
    public View getVirtualParent() {
        return mParent;
    }

    
    public void onDispatchAttachToWindow(){
        try{
            Object obj = EasySurfaceView.getAttachInfo();
            Class<?> mViewClass = Class.forName("android.view.View");
            // Calls the hidden View.dispatchAttachedToWindow(AttachInfo, int) with the attach info
            // from EasySurfaceView and visibility 0, which is View.VISIBLE. The parameter type is
            // taken from obj.getClass(), so obj must be non-null and exactly the declared type.
            // Any listed failure is printed and the host stays unattached.
            java.lang.reflect.Method method = mViewClass.getDeclaredMethod("dispatchAttachedToWindow", new Class[]{ obj.getClass(), int.class});
            method.setAccessible(true);
            method.invoke(mHost, obj, 0);
        }
        catch(SecurityException e){
            e.printStackTrace();
        }
        catch(NoSuchMethodException e){
            e.printStackTrace();
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        catch(IllegalAccessException e){
            e.printStackTrace();
        }
        catch(InvocationTargetException e){
            e.printStackTrace();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
        }
    }

    private void dispatchDetachedFromWindow(View child){
        try{
            Class<?> mViewClass = Class.forName("android.view.View");
            // Hidden no-argument counterpart of the attach call; failures are printed and ignored.
            java.lang.reflect.Method method = mViewClass.getDeclaredMethod("dispatchDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(child);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    private void invalidateShadow(){
        invalidateShadow(null);
    }

    private void invalidateShadow(Rect rect){
        if(mShadow != null){
            if(rect == null){
                mShadow.invalidate();
            }else{
                // The shadow's invalidate takes a RectF, so the integer rect is copied into the
                // reused sTmpRect.
                sTmpRect.set(rect);
                mShadow.invalidate(sTmpRect);
            }
        }
    }

    @Override
    public void invalidate() {
        invalidateShadow();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        invalidateShadow(new Rect(l, t, r, b));
    }

    @Override
    public void invalidate(Rect r) {
        invalidateShadow(r);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The whole shadow is invalidated, whatever the drawable's bounds.
        invalidateShadow();
    }
    
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect r) {
        // Offsets r in place, so the caller's rect changes: location (10, 20) turns (0, 0, 50, 50)
        // into (10, 20, 60, 70). mParent is returned whether or not a shadow is set.
        r.offset(location[0], location[1]);
        if(mShadow != null){
            mShadow.mLayoutInited = true;
            invalidateShadow(r);
        }
        return mParent;
    }
}
