/*
 * Routes each drag event that reaches the desktop to the drag observer of the desktop page now
 * shown. A screen-change handler sees most events first, and when it returns true the page never
 * sees the event. setMode builds a matching pair of dragging callback and handler, either scaled
 * with the 0.80/0.10 constants or default. The latest draggee, shadow and center are recorded on
 * start, drag-in and every move, so that jump can hand the drag from the old page to the new one
 * when the handler's callback turns the page. setMode must run before any drag event, because the
 * handler and the callback stay null until it does.
 */
package com.obtatec.launcher.layers;

import android.graphics.Point;
import android.graphics.RectF;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.submodule.DragHandler4SpringScreenChange;
import com.obtatec.launcher.layers.submodule.DragHandlerForScreenChange;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.DragShadow;
import com.obtatec.launcher.sview.MHScrollSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public final class DesktopDraggingObserver extends DragingLayer.DraggingObserver {
    public static final String LOG_TAG = "DesktopDraggingObserver";
    
    public static final int MODE_SCALED = 1;
    public static final int MODE_UNSCALED = 0;
    
    /**
     * Starts as MODE_SCALED, but this value alone builds neither the callback nor the handler;
     * only setMode does.
     */
    private int mMode = MODE_SCALED;
    private DraggingCallback mDraggingCallback;
    private DragHandlerForScreenChange mScreenChangeHandler;
    /**
     * Last center reported by a start, drag-in or move; cleanDraggeeInfo leaves these as they are.
     */
    private int mCurCenterX;
    private int mCurCenterY;
    private SView mDraggee;						// 保存当前拖动的图标引用信息
    /**
     * Set to null on both drop and drag-out, so jump may pass null if a page turn follows either.
     */
    private SView mDraggeeShadow;					// 保存当前拖动偶像的影子对象
    
    // constants
    public static final float SCALE_X = 0.80F;
    /**
     * These four constants are used only in setMode, to build the scaled callback and the spring
     * screen-change handler.
     */
    public static final float SCALE_Y = 0.80F;
    public static final float TRANS_X = 0.10F;
    public static final float TRANS_Y = 0.10F;
    
    private void setScreenChangeHandler(DragHandlerForScreenChange handler){
        mScreenChangeHandler = handler;
    }
    
    public DragHandlerForScreenChange getScreenChangeHandler(){
        return mScreenChangeHandler;
    }
    
    /**
     * Answers the handler's page questions from the desktop's current index; with 5 pages, index 4
     * gives hasNextPage false and index 0 gives hasPrevPage false. A turn in either direction goes
     * through jump.
     */
    private DragHandlerForScreenChange.Callback mScreenChangeCallback = 
                                                new DragHandlerForScreenChange.Callback(){
        @Override
        public boolean hasPrevPage() {
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            final int curIndex = desktop.getCurPageIndex();
            return curIndex > 0;
        }
        
        @Override
        public boolean hasNextPage() {
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            final int curIndex = desktop.getCurPageIndex();
            return curIndex < desktop.getPageCount() - 1;
        }
        
        @Override
        public void prevPage() {
            Debug.t("mDragObserver prevPage");
            jump(-1);
        }
        
        @Override
        public void nextPage() {
            Debug.t("mDragObserver nextPage");
            jump(1);
        }
        
        // The two edge flags go straight to the desktop's side drawing; onDragOut clears both in
        // unscaled mode.
        public void onDragInCriticArea(boolean isLeft, boolean isRight){
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            desktop.setDrawSide(isLeft, isRight);
        }
    };
    
    /**
     * The start index comes from G.getCurScreenIndex, not the desktop layer, and no range check is
     * made, so span must lead to an existing page.
     */
    private void jump(int span){
        final int lastPageIndex = G.getCurScreenIndex();
        final int curPageIndex = lastPageIndex + span;
        
        // 设置要转移去到的目标
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        desktop.setPageIndex(curPageIndex);
        
        final MHScrollSView hScrollSView = desktop.getScrollView();
        GnAnimator anim = hScrollSView.getAnimator();
        final float transX = hScrollSView.getTranslationX();
        // The view is pushed one page width in the direction of travel and then animated back to
        // its present offset; with width 480, span 1 and transX 0, it runs from 480 to 0.
        float start = transX + desktop.getW() * span;
        
        // 通知 从旧页面 Drag Out，进入到新页面 Drag In
        PageDraggingObserver ob = getPageDraggingObserver(lastPageIndex);
        ob.onDragOut(mDraggee, mDraggeeShadow, mCurCenterX, mCurCenterY);
        ob = getPageDraggingObserver(curPageIndex);
        ob.onDragIn(mDraggee,  mDraggeeShadow, this.mCurCenterX, this.mCurCenterY);
        
        // The offset is set before start so that the first drawn frame already shows the shifted
        // position.
        hScrollSView.setTranslationX(start);
        anim.x(start, transX, new GnAnimator.AnimatorListenerAdapter(){
            public boolean onEnd(GnAnimator anim, float value) {
                desktop.getContainerLayer().setVisible(true);
                return true;
            };
        } ).start();
        
    }
    
    /**
     * Hooks that differ between scaled and unscaled mode; mapPoint and mapRectF change their
     * arguments in place.
     */
    public interface DraggingCallback{
        
        void showCellLineLayer(boolean bVisible);
        
        void initDragStatus();
        
        void resetState();
        
        boolean isVisible();
        
        Point getScaledCenterXY(int originCenterX, int originCenterY);
        
        void mapPoint(final float[] pointInOut);
        
        void mapRectF(RectF rectInOut);
        
        void onPutDownAnimEnd();
        
        void repositionShadow(SView draggee, SView shadow, Cell newCell);
    }
    
    /**
     * Each call replaces both the callback and the handler, which drops any state the previous
     * handler held.
     */
    public void setMode(int mode){
        Debug.asserts(mode == MODE_SCALED || mode == MODE_UNSCALED);
        mMode = mode;
        if(mMode == MODE_SCALED){
            mDraggingCallback = new SpringDraggingCallback(DesktopDraggingObserver.SCALE_X, 
                DesktopDraggingObserver.SCALE_Y, 
                DesktopDraggingObserver.TRANS_X, 
                DesktopDraggingObserver.TRANS_Y);
            setScreenChangeHandler(new DragHandler4SpringScreenChange(mScreenChangeCallback, DesktopDraggingObserver.SCALE_X, 
                    DesktopDraggingObserver.SCALE_Y, 
                    DesktopDraggingObserver.TRANS_X, 
                    DesktopDraggingObserver.TRANS_Y));
        }else{
            mDraggingCallback = new DefaultDraggingCallback();
            setScreenChangeHandler(new DragHandlerForScreenChange(mScreenChangeCallback));
        }
    }
    
    /**
     * Unscaled behaviour: centers come back unchanged, the map methods leave their arguments as
     * they are, and reset hooks do nothing.
     */
    public static class DefaultDraggingCallback implements DraggingCallback{

        @Override
        public void initDragStatus() {
        }

        @Override
        public boolean isVisible() {
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            return desktop.isVisible();
        }

        @Override
        public Point getScaledCenterXY(int originCenterX, int originCenterY) {
            return new Point(originCenterX, originCenterY);
        }

        @Override
        public void showCellLineLayer(boolean bVisible) {
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            desktop.setCellLineLayer(bVisible);
        }

        @Override
        public void resetState() {
        }

        @Override
        public void mapPoint(final float[] pointInOut) {
        }

        @Override
        public void mapRectF(RectF rectInOut) {
        }

        @Override
        public void onPutDownAnimEnd() {
            EditModeLayer.backIfNeeded();
        }

        @Override
        public void repositionShadow(SView draggee, SView shadow, Cell newCell) {
            // Shadow position is cell index times cell size, with y offset by the desktop's y. For
            // example, cell (2,3) with 120x150 cells and desktop y 50 gives (240,500). The shadow
            // must be a DragShadow because of the cast below.
            final int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
            final int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
            
            final DesktopLayer desktop = LayerManager.getDesktopLayer();
            shadow.setPos(newCell.mX * CELL_WIDTH, newCell.mY * CELL_HEIGHT + desktop.getY());
            shadow.setSize(draggee.getW(), draggee.getH());
            ((DragShadow)shadow).refresh();
        }
    }
    
    
    public DraggingCallback getCurDraggingCallback(){
        return mDraggingCallback;
    }

    /**
     * The handler gets the drop first, and the current page receives it only if the handler
     * returns false. mDraggee is kept; only the shadow is cleared. The result is always true.
     */
    @Override
    public boolean onDragDrop(SView draggee, SView shadow, int centerX, int centerY) {
        mDraggeeShadow = null ;
        if(!getScreenChangeHandler().onDragDrop(draggee, centerX, centerY)){
            PageDraggingObserver ob = getCurPageDraggingObserver();
            ob.onDragDrop(draggee,shadow, centerX, centerY);
        }
        return true;
    }
    
    /**
     * Info is recorded before the handler runs so that a page turn it triggers can use this
     * event's data. Cell lines are shown only when the handler lets the event through.
     */
    @Override
    public boolean onDragIn(SView draggee, SView shadow, int centerX, int centerY) {
        recordDraggeeInfo(draggee,shadow,centerX,centerY);
        if(!getScreenChangeHandler().onDragIn(draggee, centerX, centerY)){
            getCurDraggingCallback().showCellLineLayer(true);
            PageDraggingObserver ob = getCurPageDraggingObserver();
            ob.onDragIn(draggee,shadow, centerX, centerY);
        }
        return true;
    }

    /**
     * Recorded info and cell lines are cleared before the handler is asked, so both happen whether
     * or not the handler consumes the event.
     */
    @Override
    public boolean onDragOut(SView draggee, SView shadow, int centerX, int centerY) {
        cleanDraggeeInfo();
        getCurDraggingCallback().showCellLineLayer(false);
        
        if(!getScreenChangeHandler().onDragOut(draggee, centerX, centerY)){
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            if(mMode == MODE_UNSCALED)
                desktop.setDrawSide(false, false);
                
            PageDraggingObserver ob = getCurPageDraggingObserver();
            ob.onDragOut(draggee,shadow, centerX, centerY);
        }
        return true;
    }

    /**
     * Recording every move keeps the center current for a jump triggered by the handler.
     */
    @Override
    public boolean onDrag(SView draggee, SView shadow, int centerX, int centerY) {
        recordDraggeeInfo(draggee, shadow, centerX, centerY);
        if(!getScreenChangeHandler().onDrag(draggee, centerX, centerY)){
            PageDraggingObserver ob = getCurPageDraggingObserver();
            ob.onDrag(draggee, shadow, centerX, centerY);
        }
        return true;
    }

    /**
     * Unlike the other events, the start skips the handler and always reaches the current page.
     */
    @Override
    public boolean onDragStart(SView draggee, SView shadow, int centerX, int centerY) {
        recordDraggeeInfo(draggee, shadow, centerX, centerY);

        getCurDraggingCallback().showCellLineLayer(true);
        
        PageDraggingObserver ob = getCurPageDraggingObserver();
        ob.onDragStart(draggee,shadow,centerX, centerY);
        
        return true;
    }
    
    @Override
    public boolean isVisible(){
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        return desktop.isVisible();
    }
    
    @Override
    public String getTag(){
        return LOG_TAG;
    }

    /**
     * Adds to the page at the desktop's current index, whatever page a jump last targeted.
     */
    public void addItemNoConfig(SView draggee, int centerX, int centerY, Cell cell){
        PageDraggingObserver ob = getCurPageDraggingObserver();
        ob.addItemNoConfig(draggee, centerX, centerY, cell);
    }
    
    /**
     * Same effect as resetPageDraggingState called with the current page index.
     */
    public void resetDragState(){
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final int index = desktop.getCurPageIndex();
        final PageDraggingObserver ob = getPageDraggingObserver(index);
        ob.resetDragState();
    }

    /**
     * The page must be an SGridSView that holds a PageDraggingObserver as its tag under
     * page_dragging_observer; both casts fail otherwise.
     */
    private PageDraggingObserver getPageDraggingObserver(int index) {
        DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
        final SGridSView page = (SGridSView) desktopLayer.getPage(index);
        return (PageDraggingObserver) page.getTag(R.id.page_dragging_observer);
    }

    private PageDraggingObserver getCurPageDraggingObserver() {
        DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
        int curPageIndex = desktopLayer.getCurPageIndex();
        PageDraggingObserver ob = getPageDraggingObserver(curPageIndex);
        return ob;
    }
    
    public void resetPageDraggingState(int index){
        final PageDraggingObserver pOb = getPageDraggingObserver(index);
        pOb.resetDragState();
    }
    
    private void recordDraggeeInfo(SView draggee, SView shadow, int centerX, int centerY){
        mDraggee = draggee;
        mDraggeeShadow = shadow ;
        mCurCenterX = centerX;
        mCurCenterY = centerY;
    }
    
    private void cleanDraggeeInfo(){
        mDraggee = null;
        mDraggeeShadow = null;
    }
    
    /**
     * Both global hooks only forward to the callback of the current mode.
     */
    public void onGlobalDragStart(){
        getCurDraggingCallback().initDragStatus();
    }
    
    public void onGlobalChildDrop(){
        Debug.t("onGlobalChildDrop");
        getCurDraggingCallback().resetState();
    }
}
