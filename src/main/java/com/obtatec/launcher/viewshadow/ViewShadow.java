/*
 * Stands in for a real Android view (the ViewConnector) inside the launcher's own SView tree. It
 * forwards drawing, size and position to the connector and filters touch events before passing
 * them on. Trigger callbacks go through TriggerListenerProxy, which runs a Gesture detector while
 * a scroll happens. A scroll result sends the motion to the registered listener and cancels the
 * embedded view's touch. A still result keeps MOVE events flowing to the embedded view and cancels
 * the desktop gesture. mDetectedRst is the state shared by the proxy, setDetectedRst and
 * dispatchTouchEvent. Copies share the connector with their original.
 */
package com.obtatec.launcher.viewshadow;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtatec.launcher.Gesture;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.heavywidget.HeavyWidgetHostView;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.ViewConnector;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Method;

public class ViewShadow extends SView {
    public boolean mLayoutInited;
    /**
     * The first view in the connector's tree whose class directly implements an interface named
     * IGnWidget, or null.
     */
    Object mGnWidget = null;
    ViewConnector mViewConnector;
    /**
     * Reset to NONE on each press; set to SCROLL or STILL by the detector or by entering drag
     * mode.
     */
    private int mDetectedRst = DETECTED_RST_NONE;
    private boolean mbInDragMode = false;
    /**
     * The original this copy was made from; non-null means the connector is borrowed and must not
     * be reset here.
     */
    private ViewShadow mReference = null;
    private TriggerListenerProxy mTriggerListenerProxy;
    private static final int DETECTED_RST_NONE = 0;
    private static final int DETECTED_RST_SCROLL = 1;
    private static final int DETECTED_RST_STILL = 2;

    public ViewShadow() {
        mTriggerListenerProxy = new TriggerListenerProxy();
    }

    public ViewShadow(ViewShadow viewShadow) {
        super(viewShadow);
        mReference = viewShadow;
        mViewConnector = viewShadow.mViewConnector;
        mTriggerListenerProxy = new TriggerListenerProxy();
        TriggerListenerProxy otherTriggerListener = (TriggerListenerProxy) revertToOrigTriggerListener(viewShadow.mTriggerListener);
        // The new proxy keeps the target listener and scroll flag but gets its own detector. Being
        // built in this instance, it reads this copy's mDetectedRst and drag flag.
        mTriggerListenerProxy = new TriggerListenerProxy(otherTriggerListener);
        mTriggerListener = mTriggerListenerProxy;
        mDetectedRst = viewShadow.mDetectedRst;
        mbInDragMode = viewShadow.mbInDragMode;
    }

    @Override
    public void enable(TriggerListener listener) {
        Debug.asserts(listener != null);
        mTriggerListenerProxy.setTriggerListener(listener);
        // An existing mTriggerListener is kept; only an empty slot gets the proxy.
        if (mTriggerListener == null){
            mTriggerListener = mTriggerListenerProxy;
        }
    }

    @Override
    public void disable() {
        mTriggerListenerProxy.setTriggerListener(null);
        super.disable();
    }

    @Override
    public boolean isEnabledRecvOrigEvent() {
        if(mbInDragMode || mbDeadObject){
            return false;
        }
        return true;
    }

    @Override
    public void setInDragMode(boolean mblnInDragMode) {
        if (mbInDragMode != mblnInDragMode) {
            mbInDragMode = mblnInDragMode;
            // Entering drag mode forces SCROLL, so later MOVEs are dropped and UP becomes CANCEL;
            // leaving drag mode keeps the current result.
            if (mbInDragMode){
                mDetectedRst = DETECTED_RST_SCROLL;
            }
        }
    }

    @Override
    public void setInfo(GnBasicInfo infoObj) {
        Debug.asserts(infoObj != null);
        mInfo = infoObj;
    }

    private void gnWidgetDestroy() {
        if (mGnWidget != null) {
            // onDestroy is looked up by reflection since the widget class is not known here
            try {
                Method method = mGnWidget.getClass().getMethod("onDestroy");
                method.invoke(mGnWidget);
            } catch (Exception ex) {
                Log.d("IGnWidget", "ViewShadow#reset", ex);
            }
        }
    }

    public void setConnector(ViewConnector conn) {
        // Destroys the previously found widget before its connector is replaced.
        if (mViewConnector != null && mGnWidget != null) {
            gnWidgetDestroy();
        }
        mViewConnector = conn;
        // The connector must also be a View for the tree search.
        mGnWidget = restractGnWidget((View)conn);
        Log.d("gaojt","mGnWidget="+mGnWidget);
        conn.setViewShadow(this);
    }

    public View getVirtualParent() {
        return mViewConnector.getVirtualParent();
    }

    @Override
    public String getTag() {
        return "ViewShadow";
    }

    @Override
    public void onDraw(Canvas canvas) {
        mViewConnector.drawView(canvas);
    }

    class TriggerListenerProxy implements TriggerListener {
        SView.TriggerListener mTrigger;
        private boolean mbHaveScrolled = false;
        private Gesture.Detector mDetector = Gesture.detect(new Gesture.DetectListener() {
            @Override
            public void onDetected(int gesture) {
                Debug.asserts(!mbHaveScrolled);
                // Codes 3 and 4 count as scrolling; codes 1 and 2 count as still.
                if (gesture == 3 || gesture == 4) {
                    setDetectedRst(DETECTED_RST_SCROLL);
                }else if(gesture == 1 || gesture == 2) {
                    setDetectedRst(DETECTED_RST_STILL);
                    LayerManager.getDesktopLayer().cancelGesture();
                }
            }
        });

        TriggerListenerProxy() {
        }

        public TriggerListenerProxy(TriggerListenerProxy proxy) {
            mTrigger = proxy.mTrigger;
            mbHaveScrolled = proxy.mbHaveScrolled;
        }

        @Override
        public String getTag() {
            return "ViewShadow-TriggerProxy";
        }

        public void setTriggerListener(SView.TriggerListener t) {
            mTrigger = t;
        }

        public SView.TriggerListener getTriggerListener() {
            return mTrigger;
        }

        @Override
        public boolean onClick(SView sView, int mx, int my) {
            Debug.asserts(!mbInDragMode);
            if (mTrigger != null) {
                mTrigger.onClick(sView, mx, my);
            }
            // Always reports the click as unconsumed, whatever the listener returns.
            return false;
        }

        @Override
        public boolean onLongClick(SView sView, int mx, int my) {
            mbInDragMode = false;
            Debug.asserts(!mbHaveScrolled);
            if (mTrigger != null) {
                mTrigger.onLongClick(sView, mx, my);
            }
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int velocityX, int velocityY) {
            return false;
        }

        @Override
        public boolean onPress(SView sView, int mx, int my) {
            // Each new touch starts undecided, so the detector must classify it again.
            mDetectedRst = DETECTED_RST_NONE;
            Debug.asserts(!mbInDragMode);
            if (mTrigger != null) {
                return mTrigger.onPress(sView, mx, my);
            }
            return false;
        }

        @Override
        public void onPressCancel(SView sView, int currentX, int currentY, int trigger) {
            Log.d("vpc","onPressCancel cr="+trigger);
            // For trigger 1 the embedded view gets ACTION_UP rather than CANCEL, and both the
            // scroll state and the detector start fresh.
            if (trigger == 1){
                mbHaveScrolled = false;
                cancelViewState(true);
                mDetector.reset();
            }
            if (mTrigger != null) {
                mTrigger.onPressCancel(sView, currentX, currentY, trigger);
            }
        }

        @Override
        public void onLongPress(SView sView, int mx, int my) {
            cancelViewState();
            if (mTrigger != null) {
                mTrigger.onLongPress(sView, mx, my);
            }
        }

        @Override
        public void onScrollStart(SView sView, float beginX, float beginY) {
            mDetector.reset();
            if (!mbInDragMode) {
                mDetector.detect(beginX, beginY, beginX, beginY);
            }
            // Forwarded only if the gesture is already known to be a scroll; otherwise onScroll
            // sends the start later.
            if (mTrigger != null && mDetectedRst == DETECTED_RST_SCROLL) {
                mbHaveScrolled = true;
                mTrigger.onScrollStart(sView, beginX, beginY);
            }
        }

        @Override
        public boolean onScroll(SView sView, float beginX, float beginY, float beginXRel, float beginYRel) {
            boolean ret = false;
            if (!mbInDragMode) {
                // The detector may call setDetectedRst here, changing the test below. Example:
                // press sets NONE, the first move yields code 3, so SCROLL is set and a cancel
                // reaches the embedded view. Because mbHaveScrolled is false, the listener gets
                // onScrollStart, and the second move gets onScroll.
                mDetector.detect(beginX, beginY, beginXRel, beginYRel);
            }
            if (mTrigger != null && mDetectedRst == DETECTED_RST_SCROLL) {
                if(!mbHaveScrolled){
                    mbHaveScrolled = true;
                    mTrigger.onScrollStart(sView, beginX, beginY);
                    ret = true;
                }else {
                    ret = mTrigger.onScroll(sView, beginX, beginY, beginXRel, beginYRel);
                }
            }
            return ret;
        }

        @Override
        public boolean onScrollEnd(SView sView, float beginX, float beginY, int endX, int endY) {
            boolean ret = false;
            // Only a scroll whose start reached the listener gets an end; the flag is cleared
            // either way.
            if(mTrigger != null && mbHaveScrolled) {
                ret = mTrigger.onScrollEnd(sView, beginX, beginY, endX, endY);
            }
            mbHaveScrolled = false;
            return ret;
        }
    }

    public void sendClickEventByForce(int downX,int downY) {
        // A copy is used so the controller's last event is not changed; UP is sent only if the
        // view accepted DOWN.
        MotionEvent me1 = G.mController.getLastEvent().copy();
        me1.setAction(MotionEvent.ACTION_DOWN);
        me1.setLocation(downX, downY);
        boolean ret = mViewConnector.dispatchTouchEvent(me1);
        if (ret) {
            me1.setAction(MotionEvent.ACTION_UP);
            mViewConnector.dispatchTouchEvent(me1);
        }
    }

    public void cancelViewState() {
        cancelViewState(false);
    }

    public void cancelViewState(boolean cancel_event) {
        MotionEvent last = G.mController.getLastEvent();
        MotionEvent me = last.copy();
        if (cancel_event){
            // true ends the embedded view's touch as a release; false sends a cancel.
            me.setAction(MotionEvent.ACTION_UP);
        }else {
            me.setAction(MotionEvent.ACTION_CANCEL);
        }
        boolean keep_handle = mViewConnector.dispatchTouchEvent(me);
        Log.d("vpc","cancelViewState me="+me+";handled="+keep_handle);
    }

    protected void setDetectedRst(int ret) {
        mDetectedRst = ret;
        if (ret == DETECTED_RST_SCROLL){
            // Once the motion is a scroll, the embedded view's pending press is cancelled so it
            // does not treat the drag as its own touch.
            cancelViewState();
        }
    }

    public void clearDrawCache() {

    }

    @Override
    public ViewShadow copy() {
        return new ViewShadow(this);
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        mViewConnector.setSize(w, h);
    }

    @Override
    public void setPos(int x, int y) {
        super.setPos(x, y);
        mViewConnector.setPos(x, y);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        setContentChange(true);
    }

    private void adjustDirtyRect(RectF rect){
        int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
        int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
        // Integer division truncates toward zero, so negative edges are first pushed one cell
        // further out to round down.
        if (rect.left < 0){
            rect.left-=CELL_WIDTH;
        }
        if (rect.top < 0){
            rect.top-=CELL_HEIGHT;
        }
        // Snaps outward to the cell grid. With a cell width of 100, left 150 becomes 100; left -30
        // becomes -130, then -100. Right 250 becomes 300, and an aligned 300 grows to 400.
        rect.left = (int)rect.left/CELL_WIDTH*CELL_WIDTH;
        rect.top = (int)rect.top/CELL_HEIGHT*CELL_HEIGHT;
        rect.right = ((int)rect.right+CELL_WIDTH)/CELL_WIDTH*CELL_WIDTH;
        rect.bottom = ((int)rect.bottom+CELL_HEIGHT)/CELL_HEIGHT*CELL_HEIGHT;
    }

    @Override
    public void invalidate(RectF src) {
        // Aliases the caller's rect, so the caller's RectF is changed in place.
        RectF dirty = src;
        adjustDirtyRect(dirty);
        super.invalidate(dirty);
        setContentChange(true);
    }

    public void invalidate(Rect r) {
        RectF rect = new RectF(r);
        invalidate(rect);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        int atn = me.getActionMasked();
        boolean dispatch = false;
        // DOWN always passes, MOVE only once still is detected, and UP always passes but becomes
        // CANCEL after a scroll. Other actions are dropped and return false.
        if (atn == MotionEvent.ACTION_DOWN) {
            dispatch = true;
        } else if (atn == MotionEvent.ACTION_MOVE) {
            if (mDetectedRst == DETECTED_RST_STILL) {
                dispatch = true;
            }
        } else if (atn == MotionEvent.ACTION_UP) {
            dispatch = true;
            if (mDetectedRst == DETECTED_RST_SCROLL){
                me.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        boolean ret = false;
        if (dispatch) {
            Log.d("vpc","me="+me);
            ret = mViewConnector.dispatchTouchEvent(me);
        }
        return ret;
    }

    @Override
    public void reset() {
        super.reset();
        // A widget registered with the manager is destroyed and unregistered there; otherwise
        // onDestroy is called by reflection.
        if (isGnWidget()) {
            if (G.mGnWidgetManager != null && G.mGnWidgetManager.has(this)) {
                G.mGnWidgetManager.destroyGnWidget(this);
                G.mGnWidgetManager.unregister(this);
            } else {
                gnWidgetDestroy();
            }
            mGnWidget = null;
        }

        // Must run before mViewConnector is cleared, since the check reads the connector's type.
        if (isHeavyWidget()) {
            if (G.mHeavyWidgetHostManager != null) {
                G.mHeavyWidgetHostManager.unregister(this);
            }
        }
        mTriggerListener = null;
        mTriggerListenerProxy.setTriggerListener(null);
        if (mReference != null) {
            // a copy shares the connector with its original, so only the original resets it
            mReference = null;
        } else {
            mViewConnector.reset();
        }
        mViewConnector = null;
    }

    @Override
    public void stateChange(int state) {
    }

    @Override
    public void cancelPressForSqueeze() {
        cancelViewState();
    }

    public boolean isHeavyWidget() {
        return mViewConnector instanceof HeavyWidgetHostView;
    }

    /**
     * Depth-first, pre-order search that returns the first match, or null if none is found.
     */
    public Object restractGnWidget(View view) {
        Object result = null;
        String cls = view.getClass().getSimpleName();
        Log.d("IGnWidget","cls="+cls);
        if (isInstanceof("IGnWidget", view)) {
            result = view;
        } else {
            if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = parent.getChildAt(i);
                    result = restractGnWidget(v);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isInstanceof(String cls, Object view) {
        boolean result = false;
        if (view != null) {
            // getInterfaces lists only interfaces declared directly on the runtime class, not
            // inherited ones; only simple names are compared.
            Class<?>[] interfaces = view.getClass().getInterfaces();
            for (Class<?> eachInterface : interfaces) {
                if (cls.equals(eachInterface.getSimpleName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public HeavyWidgetHostView getHeavyWidgetHostView() {
        // null unless the connector is a HeavyWidgetHostView.
        return isHeavyWidget() ? (HeavyWidgetHostView) mViewConnector : null;
    }

    public Object getGnWidgetView() {
        return mGnWidget;
    }

    public boolean isGnWidget() {
        return mGnWidget != null;
    }
}
