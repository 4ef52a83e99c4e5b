/*
 * Schedules and performs redraws of a surface-backed SView tree on this Handler's thread. Callers
 * record dirty rectangles per view through postInvalidate, and only the first record in an empty
 * map sends an INVALIDATE message, so many invalidations collapse into one doDrawAll pass.
 * doDrawAll merges the records into one screen-clipped rectangle, locks the surface canvas for it,
 * lets the LayerManager paint, and posts the frame. With useMultiThread set, locking and posting
 * move to CanvasPostThread, which trades the canvas with this handler through mDrawState under the
 * shared sLock. Drawing only happens between onSurfaceCreated and onSurfaceDestroyed, and
 * setLayerManager and setSurfaceHolder must run before the first draw.
 */
package com.obtatec.launcher.manager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EventHandler extends Handler {

    public static final int INVALIDATE = 1;
    public static final int DRAW = 2;
    public static final int LAYOUT = 3;

    public static final int EVENT_COUNT = 8;

    /**
     * Compared only by equality. The usual cycle is WAITING_CANVAS, CANVAS_ACQUIRED,
     * WAITING_RELEASE_CANVAS, then CANVAS_RELEASED, which is also where a failed lockCanvas lands.
     */
    public static final int DRAW_STATE_WAITING_CANVAS = 1;
    public static final int DRAW_STATE_CANVAS_ACQUIRED = 2;
    public static final int DRAW_STATE_WAITING_RELEASE_CANVAS = 4;
    public static final int DRAW_STATE_CANVAS_RELEASED = 8;

    private LayerManager mLayerManager;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Reused as the roundOut target on every draw, so its contents only mean something during the
     * current drawToScreen call.
     */
    static private Rect sDirtyRect = new Rect();


    private HashSet<SView> mInvalidatedSViews = new HashSet<SView>();

    private ArrayList<SView> mLayoutCandidates = new ArrayList<SView>(64);

    CanvasPostThread mCanvasPostThread = null;
    private static final String sCanvasPostThreadName = "CANVAS-POST-THREAD";
    private static final Object sLock = new Object();
    /**
     * Both fields are read by the handler thread and by CanvasPostThread, hence volatile; in
     * multi-thread mode they are written under sLock.
     */
    private volatile Canvas mCanvas = null;
    private volatile int mDrawState = EventHandler.DRAW_STATE_CANVAS_RELEASED;

    //=============static=================
    static int times = 0;
    /**
     * Draw statistics; lastTime starts at 0, so the first measured interval counts from uptime
     * zero.
     */
    static int usedTime = 0;
    static long lastTime = 0;

    // true: lock and post the canvas on a separate thread; false: do it on this handler's thread
    static boolean useMultiThread = false;

    private EventHandler() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static EventHandler getInstance() {
        if (G.mEventHandler == null)
            G.mEventHandler = new EventHandler();
        return G.mEventHandler;
    }

    /**
     * In multi-thread mode this starts the post thread, which drawToScreen relies on, so it must
     * run before any draw.
     */
    public void setLayerManager(LayerManager lm) {
        mLayerManager = lm;
        if (useMultiThread) {
            mCanvasPostThread = new CanvasPostThread(sCanvasPostThreadName);
            mCanvasPostThread.start();
        }
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    private boolean mbCanDraw = false;

    /**
     * Clearing the records matters because postInvalidate sends INVALIDATE only when the map is
     * empty; leftover records would keep the next message from being sent.
     */
    public void onSurfaceDestroyed() {
        mbCanDraw = false;
        removeMessages(INVALIDATE);
        mInvRecords.clear();
    }

    public void onSurfaceCreated() {
        // A valid surface enables drawing and forces one full-screen repaint.
        if (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
            mbCanDraw = true;
            invalidateAllScreen();
        } else
            mbCanDraw = false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code, including DRAW, is ignored.
        switch (msg.what) {
            case INVALIDATE:
                doDrawAll();
                break;
            case LAYOUT:
                doLayout();
                break;
        }
    }

    public void buildInvalidatedDL() {

        for (SView sv : mInvalidatedSViews) {
            if (sv.getOwner() == null) {
            }

        }
    }

    // Extra dirty area merged into the next draw, set to the whole screen by invalidateAllScreen().
    private RectF mInitialDirty = new RectF();
    public void invalidateAllScreen() {
        // A null view records nothing, so the map stays empty and the next postInvalidate sends
        // another INVALIDATE.
        if (G.mInited)
            mInitialDirty.set(G.getScreenRect());
        postInvalidate(null);
    }

    public void postInvalidate(SView sv) {
        postInvalidate(sv, null);
    }

    public void postInvalidate(SView sv, RectF dirty) {
        if (mbCanDraw) {
            // Example: three views invalidated before the handler runs send one message, since the
            // map is non-empty after the first.
            if (mInvRecords.isEmpty())
                sendEmptyMessage(INVALIDATE);
            if (sv != null) {
                RectF curDirty = mInvRecords.get(sv);
                if (curDirty == null)
                    curDirty = new RectF();
                // A null dirty means the whole view, 0,0 to getW(),getH(). Repeated calls grow the
                // stored rectangle by union, so (0,0,10,10) then (5,5,20,20) leaves (0,0,20,20).
                if (dirty == null)
                    curDirty.union(0, 0, sv.getW(), sv.getH());
                else
                    curDirty.union(dirty);
                mInvRecords.put(sv, curDirty);
            }
        }
    }


    static class InvalData {
        SView sv;
        Rect dirty;
    }
    private HashMap<SView, RectF> mInvRecords = new HashMap<SView, RectF>(100);
    private ArrayList<Map.Entry<SView, RectF>> mSortedList = new ArrayList<Map.Entry<SView, RectF>>();

    public void doDrawAll() {
        final SurfaceView surfaceView = G.mSurfaceCanvas;
        if (!mbCanDraw || surfaceView == null || !G.mInited) {
            Log.d("es", "draw ignored mbCanDraw=" + mbCanDraw);
            return;
        }
        ViewTreeObserver observer = surfaceView.getViewTreeObserver();
        // When a pre-draw listener cancels, the draw is retried by reposting, and the records stay
        // in mInvRecords for that pass.
        if (observer.dispatchOnPreDraw()) {//return true to cancel draw
            sendEmptyMessage(INVALIDATE);
        } else {

            if (mbCanDraw) {
                // The entries are snapshotted and the map cleared first, so invalidations raised
                // while drawing start fresh records and send a new message.
                mSortedList.addAll(mInvRecords.entrySet());
                mInvRecords.clear();

                // Starts from mInitialDirty (full screen after invalidateAllScreen, else empty)
                // and resets it, so a full repaint happens only once.
                RectF dirty = new RectF(mInitialDirty);
                mInitialDirty.setEmpty();
                RectF fsRect = G.getScreenRect();

                for (Map.Entry<SView, RectF> entry : mSortedList) {
                    SView sv = entry.getKey();
                    RectF tDirty = entry.getValue();
                    // calcInvalidateArea may change the rectangle in place before it is tested
                    // against the screen. Views lying wholly off screen add nothing and mark no
                    // parents.
                    sv.calcInvalidateArea(tDirty);
                    if (RectF.intersects(tDirty, fsRect)) {//screen's dirty
                        sv.markParentForceDrawRecursively();
                        dirty.union(tDirty);
                    }
                }
                mSortedList.clear();
                // Example: a screen of 0,0,720,1280 and a dirty area of -10,100,50,200.5 clip to
                // 0,100,50,200.5, and roundOut then widens this to the integer rectangle
                // 0,100,50,201.
                dirty.intersect(fsRect);
                if(dirty.isEmpty()) {
                    Log.d("sp","draw ignored no dirty ");
                } else {
                    Rect dirtyArea = sDirtyRect;
                    dirty.roundOut(dirtyArea);
                    drawToScreen(dirtyArea);
                    observer.dispatchOnDraw();
                }
            }
        }
    }

    //===canvas draw to screen===
    private void drawToScreen(Rect dirtyArea) {
        if (useMultiThread) {
            // The state is checked again inside the lock because the post thread can change it
            // between the first check and acquiring sLock. A frame still waiting to be posted is
            // posted first, so its canvas and dirty clip are not reused. The handler then waits
            // until the post thread notifies after its lock attempt; a failed lock leaves mCanvas
            // null.
            if (DRAW_STATE_CANVAS_ACQUIRED != mDrawState) {
                synchronized (sLock) {
                    if (DRAW_STATE_CANVAS_ACQUIRED != mDrawState) {
                        try {
                            while (DRAW_STATE_WAITING_RELEASE_CANVAS == mDrawState) {
                                sLock.wait();
                            }
                            Log.d("th", "ui enter wait mDrawState=" + mDrawState + ";dirty=" + dirtyArea);
                            mCanvasPostThread.setDirty(dirtyArea);
                            mDrawState = DRAW_STATE_WAITING_CANVAS;
                            sLock.notify();
                            sLock.wait();
                            Log.d("th", "ui exit wait mDrawState=" + mDrawState);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // lockCanvas can return null, in which case nothing is drawn or posted.
            mCanvas = mSurfaceHolder.lockCanvas(dirtyArea);
        }
        Canvas c = mCanvas;
        if (c != null) {
            // bitmap filtering
            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
            // SRC with colour 0 clears the locked area to transparent before the layers paint over
            // it.
            c.drawColor(0, PorterDuff.Mode.SRC);
            mLayerManager.draw(c);
            // The handler does not wait for the post here; it hands the canvas back and the post
            // thread unlocks and posts it before the next draw locks again.
            if (useMultiThread) {
                Log.d("th", "enter ui notify block");
                synchronized (sLock) {
                    mDrawState = DRAW_STATE_WAITING_RELEASE_CANVAS;
                    sLock.notify();
                }
                Log.d("th", "exit ui notify block");
            } else {
                mSurfaceHolder.unlockCanvasAndPost(c);
            }
            //===test time===
            long curTime = SystemClock.uptimeMillis();
            // This is the interval between successive completed draws, not the draw's own
            // duration: 100 draws spanning 1700 ms log 17.
            long used = curTime - lastTime;
            lastTime = curTime;
            usedTime += used;
            times++;
            if (times >= 100) {
                Debug.d("DRAW-STATIS", "draw use(ms)=" + (usedTime / times));
                times = 0;
                usedTime = 0;
            }
        }
    }

    private void doLayout() {
        // The candidates are copied before clearing, so views added during layout() are kept for a
        // later LAYOUT pass.
        Object[] objs = mLayoutCandidates.toArray();
        mLayoutCandidates.clear();
        for (Object obj : objs) {
            SView sv = (SView) obj;
            sv.layout();
        }
    }

    public void reset() {
        // Drops every pending message; the post thread checks mLive only between loop iterations.
        removeCallbacksAndMessages(null);
        if (mCanvasPostThread != null) {
            mCanvasPostThread.letGo();
        }
    }

    //==================HA
    public void postHaInvalidate(SView sView) {
        Debug.f("init="+G.mInited);
        // The set being empty decides whether a message is sent, so clearHaInvRec is what lets
        // this send again.
        if (G.mInited) {
            if (mInvalidatedSViews.isEmpty())
                this.sendEmptyMessage(INVALIDATE);

            mInvalidatedSViews.add(sView);
        }
    }

    public void clearHaInvRec() {
        mInvalidatedSViews.clear();
    }

    //===CanvasPostThread===
    class CanvasPostThread extends Thread {
        private boolean mLive = true; // the loop runs until letGo() is called
        /**
         * A private copy, because the handler's sDirtyRect is overwritten on every draw.
         */
        private final Rect mDirty = new Rect();

        public CanvasPostThread(String string) {
            super(string);
        }

        public void setDirty(Rect dirty) {
            mDirty.set(dirty);
        }

        public void letGo() {
            mLive = false;
        }

        public void run() {
            while (mLive) {
                try {
                    synchronized (EventHandler.sLock) {
                        Log.d("th", "mDrawState=" + mDrawState);

                        // Each pass handles exactly one state while holding sLock.
                        switch (mDrawState) {
                            case DRAW_STATE_WAITING_CANVAS:
                                // The lock is attempted only when no canvas is held. A null result
                                // resets the state to RELEASED, and the handler is notified either
                                // way.
                                if (mCanvas == null) {//do acquire canvas
                                    Canvas c = mSurfaceHolder.lockCanvas(mDirty);
                                    if (c != null) {
                                        mCanvas = c;
                                        mDrawState = EventHandler.DRAW_STATE_CANVAS_ACQUIRED;
                                        Log.d("th", "exit block 1 mDrawState=" + mDrawState + ";dirty=" + mDirty);
                                    } else {
                                        mDrawState = DRAW_STATE_CANVAS_RELEASED;
                                    }
                                }
                                sLock.notify();
                                break;
                            case DRAW_STATE_WAITING_RELEASE_CANVAS:
                                Debug.asserts(mCanvas != null);
                                // Posts the frame, and clearing mCanvas lets the next
                                // WAITING_CANVAS lock again; a draw waiting for the post is woken.
                                mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                                mDrawState = DRAW_STATE_CANVAS_RELEASED;
                                mCanvas = null;
                                sLock.notify();
                                Log.d("th", "exit block 2 mDrawState=" + mDrawState);
                                break;
                            default:
                                Log.d("th", "enter block 3 mDrawState=" + mDrawState);
                                // wait releases sLock until drawToScreen notifies.
                                sLock.wait();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged and the loop continues for as long as mLive stays true.
                    e.printStackTrace();
                    Debug.asserts(false);
                    Log.d("th", "dead thread");
                }
            }

            // release a canvas still held when the thread stops
            if (mCanvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                mDrawState = DRAW_STATE_CANVAS_RELEASED;
                mCanvas = null;
            }
        }
    }

}
