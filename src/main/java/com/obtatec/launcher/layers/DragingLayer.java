/*
 * Moves one dragged view across the screen and reports its position to registered drop areas.
 * startDrag wraps the view in a blurred draw delegate, adds it with a hidden DragShadow, and gives
 * the drag start to the first area under the view's centre or to the default observer. Scroll
 * callbacks in mChildListener move the view, send status updates to every area and vibrate
 * according to finger speed. Ending or cancelling the scroll removes both children, then routes
 * the drop or cancel and hides the desktop's drag aids. The static mDragShadow is shared with
 * every DraggingObserver, which passes it to its callbacks.
 */
package com.obtatec.launcher.layers;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.WindowManager;

import com.obtatec.launcher.Controller;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.extra.LinearVibrator;
import com.obtatec.launcher.layers.submodule.DynamicSearcherWhenPushMerge;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.DragShadow;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.BitmapDrawDelegate;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class DragingLayer extends Layer {
    public static final String TAG = "DragingLayer";
    
    /**
     * Shared empty point; nothing in this class reads it.
     */
    public static final Point sEmptyPoint = new Point();
    
    /**
     * Static so the nested static DraggingObserver can hand it to its callbacks; it is set by
     * addShadow and cleared to null by remove.
     */
    public static SView mDragShadow = null;
    
    /**
     * Order matters: drop and start go to the first registered area that accepts the view and
     * returns true.
     */
    ArrayList<DraggingObserver> mDragObservers = new ArrayList<DraggingObserver>();
    private DraggingObserver mDefaultDragObserver;
    
    DynamicSearcherWhenPushMerge mDynamicSearcher = new DynamicSearcherWhenPushMerge();
    
    @Override
    public String getTag() {
        return TAG;
    }
    
    /**
     * Valid only while a single child is present; during a drag the layer also holds the shadow,
     * so the count is two.
     */
    public SView getChild() {
        Debug.asserts(getChildCount() == 1);
        return getChildAt(0);
    }
    
    
    /**
     * Used on cancel so no area still thinks the view is inside it and skips its next drag-in.
     */
    private void setDragObserverDragInToFalse() {
    	for (DraggingObserver dragObserver : mDragObservers) {
    		dragObserver.setDragInToFalse();
    	}
    }
    
    /**
     * 该函数根据传入的坐标点，通知相应的拖拽区域发生了拖拽事件。并决定拖拽到何区域
     * 实际上调用的方法均为参数该DraggingObserver的相关方法。自身无副作用。
     * 
     * @see com.obtatec.launcher.layers.DragingLayer.DraggingObserver#updateDragStatus(com.obtatec.launcher.sview.SView)
     * @param draggee : 被拖拽的视图
     */
    protected void notifyDragObservers(SView draggee) {
        // updateDragStatus always returns false, so the break never fires and every area gets an
        // in, move or out update. An area may unregister itself (and others register) while it
        // handles its drag-out, as the folder does when the view leaves it, so the loop walks a
        // copy of the list.
        for (DraggingObserver dragObserver : new ArrayList<DraggingObserver>(mDragObservers)) {
            if (dragObserver.updateDragStatus(draggee))
                break;
        }
    }
    
    /**
     * Tries each area whose rectangle contains the view's centre until one accepts the drop, then
     * falls back to the default observer; the assert expects someone to have taken it.
     */
    protected void notifyDragDrop(SView draggee) {
    	Debug.t("notifyDragDrop sv=" + draggee + ",mDragObservers.size=" + mDragObservers.size());
    	
    	boolean done = false;
    	
        for (DraggingObserver dragObserver : mDragObservers) {
            if (!dragObserver.receives(draggee)) {
                continue;
            }
            
            done = dragObserver.doDragDrop(draggee);
            if (done) {
                break;
            }
        }
        if (!done) {
            DraggingObserver parentObj = mDefaultDragObserver;
            
            Debug.t("parentObj=" + parentObj);
            
            // Also a null check: instanceof is false when no default observer was set.
            if (parentObj instanceof DraggingObserver) {
                DraggingObserver dragObserver = (DraggingObserver) parentObj;
                done = dragObserver.doDragDrop(draggee);
            }
        }
        Debug.asserts(done);
    }
    
    /**
     * Same routing as notifyDragDrop, but for the start of the drag; only the accepting area has
     * its drag-in flag set by doDragStart.
     */
    protected void notifyDragStart(SView draggee) {
        boolean done = false;
        
        Debug.t("mDragObservers.size=" + mDragObservers.size());
        
        for (DraggingObserver dragObserver : mDragObservers) {
            Debug.t("dragObserver=" + dragObserver);
            
            if (!dragObserver.receives(draggee)) {
                continue;
            }
            
            done = dragObserver.doDragStart(draggee);
            if (done) {
                break;
            }
        }
        
        if (!done) {
            DraggingObserver parentObj = mDefaultDragObserver;
            
            if (parentObj instanceof DraggingObserver) {
                DraggingObserver dragObserver = (DraggingObserver) parentObj;
                done = dragObserver.doDragStart(draggee);
            }
        }
        
        Debug.asserts(done);
    }
    
    /**
     * Ignores duplicates, so an area registered twice is still notified once.
     */
    public void registerArea(DraggingObserver dragObserver) {
        if (!mDragObservers.contains(dragObserver)) {
            mDragObservers.add(dragObserver);
        }
    }
    
    public void unregisterArea(DraggingObserver dragObserver) {
        mDragObservers.remove(dragObserver);
    }
    
    @Override
    public void add(SView sv) {
        // Every child gets the layer's gesture listener, which is what turns scroll events on it
        // into drag moves.
        sv.enable(mChildListener);
        super.add(sv);
    }
    
    public void setDefaultDragObserver(DraggingObserver defObserver) {
        mDefaultDragObserver = defObserver;
    }
    
    /**
     * Expects an empty layer. The draw delegate is pushed before the view is added and is popped
     * again in dropChild; the shadow must be added before notifyDragStart because observers
     * receive it through mDragShadow.
     */
    public void startDrag(SView sv, int x, int y, DraggingObserver defaultDragObserver) {
    	sv.setPos(x, y);
    	

        BitmapDrawDelegate delegate = new BitmapDrawDelegate(sv);
        delegate.pushDecor(new BitmapDrawDelegate.DragOuterBlurDecor());
        sv.pushDrawDelegate(delegate);
        
        setDefaultDragObserver(defaultDragObserver);
        
        Debug.asserts(this.getChildCount() == 0);
        
        this.add(sv);
        
        addShadow(sv);
        
        Debug.asserts(this.getChildCount() == 2);
        
        notifyDragStart(sv);
    }

    /**
     * The shadow starts hidden, with the dragged view's position and size; observers decide when
     * to show it.
     */
    public void addShadow(SView sv){
        mDragShadow = new DragShadow(sv);
    	mDragShadow.setPos(sv.getX(), sv.getY());
    	mDragShadow.setSize(sv.getW(), sv.getH());
    	mDragShadow.setVisible(false);
    	
    	this.add(mDragShadow);
    }
    
    @Override
    public void remove(SView sv) {
        // Stops the view's gestures before detaching it; the shadow is always removed with it, so
        // this only works while a drag is active and leaves the layer empty.
        sv.disable();
        
        Debug.asserts(hasChild(sv));
        super.remove(sv);
        super.remove(mDragShadow);
        mDragShadow.disable();
        mDragShadow = null;
        
        Debug.asserts(getChildCount() == 0);
    }
    
    /**
     * The layer itself is never meant to be copied.
     */
    @Override
    public SView copy() {
        /* Should not come to here */
        return null;
    }
    
    @Override
    public void reset() {
        // Drops every registered area and the child listener; areas must register again
        // afterwards.
        mDragObservers.clear();
        mChildListener = null;
    }
    
    /**
     * A drop area: a screen rectangle for hit testing plus a base point that turns screen
     * positions into local ones. setObserverArea must be called before any do method, since all of
     * them read mArea or mBasePoint.
     */
    public abstract static class DraggingObserver {
        private Rect mArea;
        private Point mBasePoint;
        public abstract String getTag();
        
        protected abstract boolean isVisible();
        
        protected abstract boolean onDragStart(SView draggee, SView shadow, int x, int y);
        
        protected abstract boolean onDrag(SView draggee, SView shadow, int x, int y);
        
        protected abstract boolean onDragIn(SView draggee, SView shadow, int x, int y);
        
        protected abstract boolean onDragOut(SView draggee, SView shadow, int x, int y);
        
        protected abstract boolean onDragDrop(SView draggee, SView shadow, int x, int y);
        
        protected static final long SEEK_TIME = 1000;
        
        /**
         * True while the dragged view's centre is inside this area; it drives the in, move and out
         * choice in updateDragStatus.
         */
        private boolean mbDragIn = false;
        
        /**
         * Hit test uses absolute screen coordinates of the view's centre, not the base-relative
         * ones.
         */
        protected boolean onReceives(SView draggee, int x, int y) {
            return mArea.contains(x, y);
        }
        
        public boolean receives(SView draggee) {
            boolean done = false;
            
            // Hidden areas never accept a drag, whatever the position.
            if (isVisible()) {
                int x = draggee.getCenterX();
                int y = draggee.getCenterY();
                
                done = onReceives(draggee, x, y);
            }
            
            return done;
        }
        
        public void setDragInToFalse(){
        	mbDragIn=false;
        }
        
        /**
         * Callbacks get the centre relative to the base point: centre (300,500) with base (0,100)
         * gives (300,400). A drop also clears the drag-in flag.
         */
        public boolean doDragDrop(SView draggee) {
            Point base = mBasePoint;
            
            int x = draggee.getCenterX() - base.x;
            int y = draggee.getCenterY() - base.y;
            mbDragIn = false;
            
            Debug.t("doDragDrop");
            return onDragDrop(draggee, mDragShadow, x, y);
        }
        
        public boolean doDragIn(SView draggee) {
            Point base = mBasePoint;
            
            int x = draggee.getCenterX() - base.x;
            int y = draggee.getCenterY() - base.y;
            
            return onDragIn(draggee, mDragShadow, x, y);
        }
        
        public boolean doDragOut(SView draggee) {
            Point base = mBasePoint;
            
            int x = draggee.getCenterX() - base.x;
            int y = draggee.getCenterY() - base.y;
            
            return onDragOut(draggee, mDragShadow, x, y);
        }
        
        public boolean doDrag(SView draggee) {
            Point base = mBasePoint;
            
            int x = draggee.getCenterX() - base.x;
            int y = draggee.getCenterY() - base.y;
            
            return onDrag(draggee, mDragShadow, x, y);
        }
        
        public boolean doDragStart(SView draggee) {
        	// Marking the area as entered means the next status update calls doDrag rather than
        	// doDragIn.
        	mbDragIn = true;
        	
            Point base = mBasePoint;
            
            int x = draggee.getCenterX() - base.x;
            int y = draggee.getCenterY() - base.y;
            
            return onDragStart(draggee, mDragShadow, x, y);
        }
        
        public void setObserverArea(Rect r, Point base) {
            mArea = r;
            mBasePoint = base;
        }
        
        /**
         * A small state machine: entering calls doDragIn once, staying calls doDrag, leaving calls
         * doDragOut once, and outside with no prior entry does nothing. Callback results are
         * ignored.
         */
        public boolean updateDragStatus(SView sv) {
            if (receives(sv)) {
                if (mbDragIn == false) {
                    doDragIn(sv);
                    mbDragIn = true;
                } else {
                    //mbDragIn must be true
                    Debug.asserts(mbDragIn == true);
                    doDrag(sv);
                }
            } else {
                if (mbDragIn == true) {
                	doDragOut(sv);
                    mbDragIn = false;
                }
            }
            return false;
        }
    }
    
    SView.TriggerListener mChildListener = new SView.TriggerListener() {
        
        static final String TAG = "draglayer-ChildListener";
        
        // Screen position of the view when the scroll began; onScroll adds the total scroll
        // distance to it.
        private int mOrigX = 0;
        
        private int mOrigY = 0;
        
        @Override
        public String getTag() {
            return TAG;
        }
        
        @Override
        public boolean onClick(SView sv, int cx, int cy) {
            // Plain taps are not expected on a view that is being dragged.
            Debug.asserts(false);
            return false;
        }
        
        @Override
        public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
            // Position comes from the origin plus the total distance, so rounding errors do not
            // build up: origin (100,200) with total (15.7,-30.2) gives (115,170).
            int newX = (int) (mOrigX + totalDx);
            int newY = (int) (mOrigY + totalDy);
            sv.setPos(newX, newY);
            
            // Areas are updated only if this event really moved the view.
            if (dx != 0 || dy != 0) {
                notifyDragObservers(sv);
            }
            
            LinearVibrator linearV = LinearVibrator.getInstance();
            if (linearV.isVibrateAvaliable()) {
                float[] velocityXY = new float[2];
                // Velocity is asked for within the 0 to 255 bounds; speed is its magnitude, capped
                // at 255: vx 120 and vy 160 give 200.
                Controller.getEasyGestureDetector().getCurrentVelocity(velocityXY, 0, 255, 0, -255);
                float vx = velocityXY[0];
                float vy = velocityXY[1];
                int speed = (int) Math.sqrt(vx * vx + vy * vy);
                if (speed > 255)
                    speed = 255;
				linearV.vibrateForDragging(speed);
            }
            return true;
        }
        
        @Override
        public void onScrollStart(SView sv, float dx, float dy) {
            mOrigX = sv.getX();
            mOrigY = sv.getY();
            
            // The first delta is also the total so far, so the view moves right away from the
            // recorded origin.
            onScroll(sv, dx, dy, dx, dy);
        }
        
        private void dropChild(SView sv) {
            dropChild(sv, false);
        }
        
        private void dropChild(SView sv, boolean isCancel) {
            DragingLayer dl = DragingLayer.this;
           
            // Must come before routing: remove detaches the view and shadow and sets mDragShadow
            // to null, so drop callbacks get a null shadow.
            dl.remove(sv);

            // Undoes the blur delegate pushed in startDrag.
            sv.popDrawDelegate();

            LayerManager.getDesktopLayer().getDraggingObserver().onGlobalChildDrop();
            // A cancel sends the view back home and resets page and area drag state instead of
            // delivering a drop to any area.
            if (isCancel) {
                G.mController.backHome(sv);
                resetPageDraggingObserver();
                setDragObserverDragInToFalse();
            } else {
                dl.notifyDragDrop(sv);
            }
                    
            // These steps run for both drop and cancel: the view leaves drag mode, the layer
            // hides, and the cell grid lines and deletion area are cleared.
            sv.setInDragMode(false);
            
            dl.setVisible(false);
            
            Debug.asserts(dl.getChildCount() == 0);

            // clear the cell line layers once the dragged item is dropped
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            desktop.setCellLineLayer(false);
            HotSeatLayer hotSeatLayer = LayerManager.getHotseatLayer();
            hotSeatLayer.setCellLineLayer(false);
            
            DeletionLayer delLayer = LayerManager.getDeletionLayer();
            delLayer.setVisible(false);
            delLayer.onPressCancelEvent();
            
            try {
                // Leaves full-screen mode; any failure is only logged so the rest of the drop
                // still runs.
                G.mLauncherActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                Log.d("clearFlag", e.toString());
            }
            
        }
        
        // Resets drag state on the desktop's current page and the hotseat, only while the desktop
        // is visible.
        private void resetPageDraggingObserver() {
            Log.d("taobao1", "restting page dragging observer");
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            try {
                if (desktop.isVisible()) {
                    // With the market screen enabled, that screen is always reset, and the current
                    // page too only when it is a different page, so no page is reset twice.
                    if(LauncherSettings.ENABLE_TAOBAO_MARKET){
                		int curScrIndex = G.mTaoBaoMarketScreen;
                    	Log.d("taobao1", "curScrIndex=" + curScrIndex);
                        desktop.resetPageDraggingState(curScrIndex);
                    	curScrIndex = desktop.getCurPageIndex();
                    	if(curScrIndex != G.mTaoBaoMarketScreen){
                    		desktop.resetPageDraggingState(curScrIndex);
                    	}
                    }
                    else{
                    int curScrIndex = desktop.getCurPageIndex();
                    desktop.resetPageDraggingState(curScrIndex);
                    }
                    HotSeatLayer hotSeatLayer = LayerManager.getHotseatLayer();
                    hotSeatLayer.resetDragState();
                }
            } catch (Exception e) {
                Log.d("taobao1", "resetPageDraggingObserver err=" + e);
            }
        }
        
        @Override
        public boolean onScrollEnd(SView sv, float fromX, float fromY, int velocityX, int velocityY) {
            // Adds the last offset to the position before dropping, so the drop sees where the
            // finger ended.
            sv.setPos((int) (sv.getX() + fromX), (int) (sv.getY() + fromY));
            dropChild(sv);
            
            return true;
        }
        
        @Override
        public void onPressCancel(SView sView, int cx, int cy, int e) {
            // reason 1 cancels the drag, reason 2 leaves the child in place
            boolean cancelRaised = e == 1;
            
            // On a cancel, any pending desktop page switch is stopped before the view goes home.
            if (cancelRaised) {
                DesktopLayer dk = LayerManager.getDesktopLayer();
                if (dk.isVisible()) {
                    dk.getDraggingObserver().getScreenChangeHandler().cancel();
                }

                dropChild(sView, true);
            } else if (e != 2) {
                dropChild(sView, false);
            }
        }
        
        @Override
        public boolean onPress(SView sView, int cx, int cy) {
            Debug.t("DragingLayer onPress visible=" + DragingLayer.this.isVisible());
            
            // Presses and long presses are not expected once the drag has begun.
            Debug.asserts(false);
            return false;
        }
        
        @Override
        public void onLongPress(SView sView, int cx, int cy) {
            Debug.asserts(false);
        }
        
        @Override
        public boolean onLongClick(SView sView, int cx, int cy) {
            // Long clicks and flings are ignored while dragging.
            return false;
        }
        
        @Override
        public boolean onFiling(SView sView, int cx, int cy, int velocityX, int velocityY) {
            return false;
        }
    };

}
