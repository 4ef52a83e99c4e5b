/*
 * Hosts an app widget view that is painted through a ViewShadow instead of the normal view tree.
 * The constructor wraps the view in a private FrameLayout so it has a parent, and every
 * invalidation is sent to the shadow, whose owner calls drawView to paint. A ViewConnectorHelper
 * holds deferred size and layout work that drawView runs first. Touch interception posts a delayed
 * long-press check on down and cancels it on up or cancel. updateAppWidget registers or
 * unregisters the shadow with a GnWidgetManager when the content view changes, and reset detaches
 * everything, after which the helper-based methods do nothing.
 */
package com.obtatec.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.obtatec.launcher.heavywidget.GnWidgetManager;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.ViewConnector;
import com.obtatec.launcher.sview.ViewConnectorHelper;
import com.obtatec.launcher.viewshadow.ViewShadow;

public class LauncherAppWidgetHostView extends AppWidgetHostView implements
        ViewConnector {

    private LayoutInflater mInflater;
    
    private MyParent mParent;
    private ViewShadow mViewShadow;

    /**
     * Reused for every rectangle sent to the shadow so that invalidation does not allocate; its
     * contents are overwritten on the next call.
     */
    private RectF sTmpRect = new RectF();

    public LauncherAppWidgetHostView(Context context) {
        super(context);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConnHelper = new ViewConnectorHelper(this);
        // Each host view gets its own MyParent; getVirtualParent and invalidateChildInParent
        // return this wrapper, and setPos moves its left and top.
        mParent = new MyParent(context);
        mParent.addView(this);
    }

    @Override
    protected View getErrorView() {
        return mInflater.inflate(R.layout.appwidget_error, this, false);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("vpc", "dispatch event=" + ev);
        return super.dispatchTouchEvent(ev);
    }
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A long press fired during this gesture, so returning true once takes the rest of the
        // gesture from the children and they do not also see a click; the flag is cleared so the
        // next gesture starts fresh.
        if (mHasPerformedLongPress) {            
            mHasPerformedLongPress = false;
            return true;
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Only the down event schedules the check; move events neither cancel nor reschedule
            // it.
            postCheckForLongClick();
            break;
            
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mHasPerformedLongPress = false;
            
            // Removing the pending check means a lift before the timeout never becomes a long
            // press.
            if (mPendingCheckForLongPress != null) {
                removeCallbacks(mPendingCheckForLongPress);
            }
            break;
        }
        return false;
    }
    
    private CheckForLongPress mPendingCheckForLongPress;
    private boolean mHasPerformedLongPress;
    
    private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        // Stored so that run can tell whether the view was detached and reattached between posting
        // and firing; if it was, the stale check is dropped.
        mPendingCheckForLongPress.rememberWindowAttachCount();
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }
    
    class CheckForLongPress implements Runnable {

        private int mOriginalWindowAttachCount;

        public void run() {
            // All four conditions must hold: the wrapper parent still exists (reset has not run),
            // the window has focus, the attach count is unchanged and no long press has fired yet.
            // The flag is set only if a listener handled the long click.
            if (mParent != null && hasWindowFocus()
                    && mOriginalWindowAttachCount == getWindowAttachCount()
                    && !mHasPerformedLongPress) {
                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
    }
    @Override
    public int getDescendantFocusability() {
        // Children never take focus, whatever focusability they request.
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }
    @Override
    public void drawView(Canvas c) {

        // Deferred layout work runs first so the frame is drawn at the current size; after reset
        // the helper is null and drawing goes ahead without it.
        if (mConnHelper != null)
            mConnHelper.doPendingLayoutRunnable();

        super.draw(c);

    }

    public void setShadow(ViewShadow vs) {
        mViewShadow = vs;
    }

    public void setView(View v) {
        addView(v);
    }
    @Override
    public void updateAppWidget(RemoteViews remoteViews){
        // Before the update the shadow is marked as laid out and repainted, because this view's
        // own invalidate only reaches the shadow.
        ViewShadow vs = mViewShadow;
        if(vs != null) {
            vs.mLayoutInited = true;
            invalidateShadow();
        }
        //update wiget, to see if it is gn widget
        View beforeView = getChildAt( 0 );
        // The first child is compared across the update. A different object means the update
        // replaced the content view, and only then is the widget's registration looked at again.
        super.updateAppWidget(remoteViews);
        View nowView = getChildAt( 0 );
        if(beforeView != nowView){
            Log.d("gaojt", "beforeView!=nowView");
            if(vs != null) {
                vs.setConnector(this);
                GnWidgetManager gnWidgetManager = G.mGnWidgetManager;
                if(gnWidgetManager != null){
                    if(vs.isGnWidget()) {
                        if (!gnWidgetManager.has(vs)) {
                            gnWidgetManager.register(vs);
                        }
                        // The cast assumes the shadow's info is a GnBasicInfo; any other type
                        // throws ClassCastException.
                        GnBasicInfo bInfo = (GnBasicInfo) vs.getInfo();
                        int screen = bInfo.mScreen;
                        gnWidgetManager.setScreen(vs, screen);
                        int loc[] = new int[2];
                        getLocationInWindow(loc);
                        
                        // x comes from the cell column alone and replaces the window x. y keeps
                        // the window y, adds the row offset and subtracts the status bar height.
                        // For example, cellX 2 and cellY 1 give x = 2 * CELL_WIDTH and y = windowY
                        // + CELL_HEIGHT - STATUSBAR_HEIGHT.
                        loc[0] = bInfo.mCellX * LauncherSettings.CELL_WIDTH;
                        loc[1] +=  bInfo.mCellY * LauncherSettings.CELL_HEIGHT;
                        loc[1] -= LauncherSettings.STATUSBAR_HEIGHT;
                        gnWidgetManager.setGnWigetPoi( vs, loc);
                        gnWidgetManager.onDesktopShow(G.getCurScreenIndex());
                    }else{
                        // A shadow whose new content is not a Gn widget is removed so the manager
                        // stops tracking it.
                        if (gnWidgetManager.has(vs)) {
                            gnWidgetManager.unregister(vs);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void setInfo(GnBasicInfo info) {
    }
    @Override
    public void setViewShadow(ViewShadow vs) {
        mViewShadow = vs;
    }

    private static class MyParent extends FrameLayout {
        public MyParent(Context context){
            super(context);
        }
    }

    private void invalidateShadow() {
        invalidateShadow(null);
    }

    /**
     * A null rectangle repaints the whole shadow; otherwise the rectangle is copied into the
     * shared RectF first.
     */
    private void invalidateShadow(Rect dirty) {
        ViewShadow vs = mViewShadow;
        if (vs != null) {
            if (dirty == null) {
                vs.invalidate();
            } else {
                sTmpRect.set(dirty);
                vs.invalidate(sTmpRect);
            }
        }
    }

    /**
     * None of the invalidate overrides call super, so this view never schedules its own redraw;
     * painting happens only when the shadow draws through drawView.
     */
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
        invalidateShadow();
    }

    @Override
    public void setSize(int width, int height) {
        if (mConnHelper != null) {
            mConnHelper.setSize(width, height);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        if (mConnHelper != null) {
            mConnHelper.requestLayout();
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect r) {
        // The child's dirty rectangle is shifted by the child's location into this view's
        // coordinates before it reaches the shadow; the caller's Rect is changed in place.
        r.offset(location[0], location[1]);
        if (mViewShadow != null) {
            mViewShadow.mLayoutInited = true;
            invalidateShadow(r);
        }
        // Returning the wrapper makes the framework carry on the invalidation walk from MyParent;
        // after reset this is null and the walk stops here.
        return mParent;
    }

    @Override
    public void reset() {
        // After reset, setSize and requestLayout skip the helper, setPos does nothing, and
        // getVirtualParent and invalidateChildInParent return null.
        mViewShadow = null;
        if (mConnHelper != null) {
            mConnHelper.reset();
            mConnHelper = null;
        }
        if (mParent != null) {
            mParent.removeView(this);
            Log.d("rm", "launcherapp removing child");
            mParent = null;
        }
    }

    @Override
    public void setPos(int x, int y) {
        if (mParent != null && mViewShadow != null) {
            GnBasicInfo info = (GnBasicInfo) mViewShadow.getInfo();
            int screen = info.mScreen;
            // x is a position across all screens, and subtracting one display width per screen
            // index makes it local. For example, x 1500 on screen 2 with a display width of 720
            // gives left 60.
            mParent.setLeft(x - G.mDisplayWidth * screen);
            mParent.setTop(y);
        }
    }
    
    @Override
    public View getVirtualParent() {
        return mParent;
    }

    private ViewConnectorHelper mConnHelper;
    
}
