/*
 * Hosts an Android View outside a normal view hierarchy: the constructor attaches it by reflection
 * using the attach info from EasySurfaceView, setSize stores a target size and schedules an exact
 * measure and layout on the global event handler, touch events are forwarded to the view, and
 * invalidations go to an optional ViewShadow. The layout runnable, its pending flag and the stored
 * size are shared between requestLayout, doPendingLayoutRunnable and reset. reset cancels any
 * queued layout, detaches the view and drops both references, after which the helper has no child
 * to manage.
 */
package com.obtatec.launcher.sview;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtatec.launcher.EasySurfaceView;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewConnectorHelper {
    View mChild;
    ViewShadow mShadow;
    
    /**
     * Target size used for the exact measure and layout; both stay 0 until setSize is called.
     */
    private int mWidth = 0, mHeight = 0;
    /**
     * True from the moment a layout is posted until it runs; it is only set when a handler exists.
     */
    private boolean mbHasPendingLayoutRunnable = false;
    /**
     * Reused to turn integer dirty rects into the float rect ViewShadow takes, so invalidate
     * allocates nothing.
     */
    private RectF sTmpRect = new RectF();
    
    public ViewConnectorHelper(View view) {
        setView(view);
    }

    private void setView(View view) {
        mChild = view;
        onDispatchAttachToWindow();
    }
    
    /**
     * Calls View's non-public dispatchAttachedToWindow(attachInfo, 0) by reflection so the view
     * runs its attach handling; any reflective failure is printed and swallowed, leaving the view
     * unattached.
     */
    public void onDispatchAttachToWindow() {
        try {
            Object attachInfo = EasySurfaceView.getAttachInfo();
            Class<?> cls = Class.forName("android.view.View");
            Method dispatchAttachedToWindow = cls.getDeclaredMethod("dispatchAttachedToWindow",
                    attachInfo.getClass(), int.class);
            dispatchAttachedToWindow.setAccessible(true);
            dispatchAttachedToWindow.invoke(mChild, attachInfo, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default layout params are created only when the view has none, so params set by the caller
     * are kept. Example: setSize(200, 100) later yields an exact 200x100 measure and layout(0, 0,
     * 200, 100).
     */
    public void setSize( int w, int h ) {
        mWidth = w;
        mHeight = h;
        
        if( mChild.getLayoutParams() == null ) {
            android.view.ViewGroup.LayoutParams newParams = new android.view.ViewGroup.LayoutParams(w, h);
            mChild.setLayoutParams(newParams);
        }
        
        requestLayout();
    }

    public boolean dispatchTouchEvent(MotionEvent me) {
        return mChild.dispatchTouchEvent(me);
    }
    
    /**
     * Runs a queued layout at once, removing the posted copy first so it does not run a second
     * time; it does nothing when no layout is pending.
     */
    public void doPendingLayoutRunnable() {
        if( mbHasPendingLayoutRunnable ) {
            EventHandler eventHandler = G.mEventHandler;
            if( eventHandler != null ) {
                eventHandler.removeCallbacks(mLayoutRunnable);
            }
            mLayoutRunnable.run();
        }
    }

    private Runnable mLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if( mChild != null) {
                // The size is read when the runnable runs, so several setSize calls before that
                // apply only the last one.
                int w = mWidth;
                int h = mHeight;
                mbHasPendingLayoutRunnable = false;
                // EXACTLY specs force the view to the stored size whatever size it would ask for.
                mChild.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                mChild.layout(0, 0, w, h);
            }
        }
    };
    
    /**
     * Removing before posting merges repeated requests into one queued run; with no handler
     * nothing is scheduled and the pending flag is left unchanged.
     */
    public void requestLayout() {
        EventHandler eventHandler = G.mEventHandler;
        if( eventHandler != null ) {
            eventHandler.removeCallbacks(mLayoutRunnable);
            eventHandler.post(mLayoutRunnable);
            mbHasPendingLayoutRunnable = true;
        }
    }

    public void setViewShadow(ViewShadow viewShadow) {
        mShadow = viewShadow;
    }

    public void invalidate(Rect dirty) {
        if (mShadow != null) {
            sTmpRect.set(dirty);
            mShadow.invalidate(sTmpRect);
        }
    }
    
    public void invalidate() {
        if (mShadow != null) {
            mShadow.invalidate();
        }
    }
    
    /**
     * After this, mLayoutRunnable does nothing because mChild is null, and a second call only
     * removes callbacks.
     */
    public void reset() {
        EventHandler eventHandler = G.mEventHandler;
        if (eventHandler != null) {
            eventHandler.removeCallbacks(mLayoutRunnable);
        }
        if (mChild != null) {
        	Log.d("rm", "dispatch dettach");
            dispatchDetachedFromWindow(mChild);
            mChild = null;
            mShadow = null;
        }
    }

    /**
     * Reflectively calls View's no-argument dispatchDetachedFromWindow; every exception is printed
     * and ignored.
     */
    private void dispatchDetachedFromWindow(View child) {
        try {
            Class<?> cls = Class.forName("android.view.View");
            Method dispatchDetachedFromWindow = cls.getDeclaredMethod("dispatchDetachedFromWindow");
            dispatchDetachedFromWindow.setAccessible(true);
            dispatchDetachedFromWindow.invoke(child);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
