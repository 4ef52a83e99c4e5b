/*
 * Decides, while a view is dragged across a cell grid, whether to push the views beneath it aside
 * or merge it into the view under the pointer. Pointer positions are mapped by the host into grid
 * pixels and snapped to cells. Each time the pointer enters a new cell, a 600 ms timer restarts,
 * and MergeOrPushRunnable then applies the chosen action. Pushing is delegated to
 * CellPushAgainstAlgo, which fills mAnimators with views to move and mModifiedViews with views
 * whose cells changed. Those moves are either reverted (drag out, reset) or written back to the
 * host as new cells (drop). The expected call order is initPlayground, then onDragStart or
 * onDragIn, repeated onDrag, and finally onDragOut or onDragDrop.
 */
package com.obtatec.launcher.layers.submodule;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.algo.CellPushAgainstAlgo;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.animation.MergeAnimator;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class DragHandlerForPushMerge {
    /**
     * Modes select which rule getViewActionMethod uses; the five-argument initPlayground passes 0,
     * which is MODE_BOTH.
     */
    public static final int MODE_BOTH = 0;
    public static final int MODE_PUSH_ONLY = 1;
    public static final int MODE_MERGE_ONLY = 2;

    /**
     * Internal results of getViewActionMethod; ACTION_NONE makes the delayed runnable do nothing.
     */
    private static final int ACTION_NONE       = 0;
    private static final int ACTION_PUSH_AGAINST = 1;
    private static final int ACTION_MERGE_IN     = 2;
    private int mMode = MODE_BOTH;

    private int mCellHeight, mCellWidth;
    private int mRowNum, mColNum;

    /**
     * View occupying the cell that onDrag last entered, or null for an empty cell; cleared by
     * reset and settle.
     */
    private SView mLastViewDraggedOver = null;
    /**
     * Last entered grid cell as a 1x1 rect in cell units; when empty, the next onDrag always
     * counts as entering a new cell.
     */
    private Rect mLastRectUnitDraggedOver = new Rect();
    /**
     * mViewMergee (dragged view) and mViewMerger (target) are set together in mergeIn and cleared
     * together, so a non-null merger means a merge is currently shown.
     */
    private SView mViewMergee = null;
    private SView mViewMerger = null;

    /**
     * Cells whose occupant never gets an action; matched with Cell.equals.
     */
    private Cell[] mExceptPositions;
    private MergeAnimator mMergeAnimator = new MergeAnimator();
    /**
     * Filled by pushAgainst, drained by animateViews; mModifiedViews lists views whose cells the
     * push changed, later reverted or settled.
     */
    ArrayList<SView> mAnimators = new ArrayList<SView>();
    ArrayList<SView> mModifiedViews = new ArrayList<SView>();
    /**
     * One reusable runnable; removing it before every repost keeps at most one pending decision.
     */
    MergeOrPushRunnable mMergePushRunnable = new MergeOrPushRunnable();

    private CellPushAgainstAlgo mPushAlgo = new CellPushAgainstAlgo();
    private Callback mCallback = null;
    /**
     * Makes resetDragState do its work once; only initPlayground clears it, so the repeated resets
     * in onDragIn, onDragStart and initPlayground don't revert twice.
     */
    private boolean mbAlreadyReset = false;

    /**
     * Lets the push algorithm ask which cells a dragged view would cover, answered by
     * getShadowCellSView.
     */
    final CellPushAgainstAlgo.Callback mPushAlgoCallback = new CellPushAgainstAlgo.Callback() {
        @Override
        public Rect getShadowCellForSView(SView ufo) {
            return getShadowCellSView(ufo);
        }
    };

    public DragHandlerForPushMerge(Callback callback) {
        mCallback  = callback;
        mPushAlgo.setCallback(mPushAlgoCallback);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void initPlayground(int colNum, int rowNum, int cellWidthPx, int cellHeightPx, SView[][] contents) {
        initPlayground(0, colNum, rowNum, cellWidthPx, cellHeightPx, contents);
    }

    public void initPlayground(int mode, int colNum, int rowNum, int cellWidthPx, int cellHeightPx, SView[][] contents) {
        mMode = mode;
        // The reset runs while the flag may still be false from the previous drag; the flag is
        // cleared only afterwards, re-arming the next resetDragState.
        resetDragState();  // first reset push algo

        mPushAlgo.initPlayground(colNum, rowNum, cellWidthPx, cellHeightPx, contents);

        mbAlreadyReset = false;
        mCellWidth = cellWidthPx;
        mCellHeight = cellHeightPx;
        mColNum = colNum;
        mRowNum = rowNum;
    }

    public void setExceptPositions(Cell[] exceptCells) {
        mExceptPositions = exceptCells;
    }

    /**
     * A null list means no exceptions.
     */
    private boolean isExceptionCell(Cell cell) {
        if ( mExceptPositions != null ) {
            for(Cell except: mExceptPositions) {
                if ( except.equals(cell) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Undoes a live merge, cancels the pending decision and animates pushed views back to their
     * cells; the push algorithm is not reset here. Always returns false.
     */
    public boolean onDragOut(SView dragee, int centerX, int centerY) {
        if ( mViewMerger != null ) {
            mergeOut(dragee, mViewMerger);
            mViewMerger = null;
        }

        Handler ev = EventHandler.getInstance();
        ev.removeCallbacks(mMergePushRunnable);
        revertModifiedViews(mModifiedViews);
        return false;
    }

    /**
     * Commits the merge when a target is active, then settles. Pushed views get their new cells
     * even when the merge fails; the return value is only the merge result.
     */
    public boolean onDragDrop(SView dragee, int centerX, int centerY) {
        boolean bMergeSuccess = false;
        if ( mViewMerger != null ) {
            bMergeSuccess = mergeSView(dragee, mViewMerger);
        }

        settleDragState(bMergeSuccess);
        return bMergeSuccess;
    }

    public boolean onDragIn(SView dragee, int centerX, int centerY) {
        resetDragState();
        mCallback.initPushAlgo();
        return false;
    }

    /**
     * Acts only when the pointer crosses into a different cell. It then drops any live merge,
     * records the occupant of the new cell and restarts the 600 ms timer, so actions happen only
     * after the pointer rests.
     */
    public boolean onDrag(SView dragee, int centerX, int centerY) {
        // Zero cell sizes mean initPlayground has not run yet, so the host is asked to initialize
        // before the division in findRectUnitByXY.
        if ( mCellHeight == 0 || mCellWidth == 0 ) {
            Log.d("track-algo-initial", "not initialized!" , new Exception());
            resetDragState();
            mCallback.initPushAlgo();
        }

        // Unlike onDragStart, the host origin is not subtracted here; the host maps the point in
        // place.
        float[] centerPoint = new float[2];
        centerPoint[0] = centerX;
        centerPoint[1] = centerY;
        mCallback.mapPoint(centerPoint);

        Rect r = findRectUnitByXY(centerPoint[0], centerPoint[1], null);
        Rect lastRect = mLastRectUnitDraggedOver;
        Debug.f("onDrag r="+r+";lastRect="+lastRect+";centerX="+centerPoint[0]+";centerY="+centerPoint[1]);
        // Example with 100 px cells: moving from (150,250) to (190,260) stays in cell (1,2) and
        // does nothing; crossing x=200 gives cell (2,2) and reschedules.
        if ( !r.equals(lastRect) ) {            
            mLastRectUnitDraggedOver.set(r);

            if ( mViewMerger != null ) {
                Debug.asserts( mViewMerger == mLastViewDraggedOver );
                mergeOut(dragee, mViewMerger);
            }  // else push algorithm

            // Looks up the occupant in the algorithm's current, possibly pushed, layout; null
            // means the cell is empty.
            CellPushAgainstAlgo.SViewSqueezeInfo sinfo = mPushAlgo.getSqueezeInfo(r.left, r.top);
            SView stub = (sinfo != null) ? sinfo.mSView : null;
            mLastViewDraggedOver = stub;
            Handler ev = EventHandler.getInstance();
            // Cancelling first means that a quick pass over several cells acts only on the last
            // one.
            ev.removeCallbacks(mMergePushRunnable);
            mMergePushRunnable.setCandidates(dragee, stub);
            ev.postDelayed(mMergePushRunnable, 600);
        } // else, still not cross Rect

        return  false;
    }

    /**
     * Resets and reinitializes, then immediately opens room under the dragged view unless it is
     * itself the occupant of the pointer cell or the mode is merge-only; the host is told whether
     * a seat opened.
     */
    public boolean onDragStart(SView dragee, int centerX, int centerY) {
        Callback callback = mCallback;
        CellPushAgainstAlgo pushAlgo = mPushAlgo;

        resetDragState();
        callback.initPushAlgo();

        float[] centerPoint = new float[2];
        centerPoint[0] = centerX - mCallback.getHostX();
        centerPoint[1] = centerY - mCallback.getHostY();
        mCallback.mapPoint(centerPoint);

        Rect r = findRectUnitByXY(centerPoint[0], centerPoint[1], null);
        // Seeding the last cell keeps the first onDrag in the same cell from scheduling a
        // decision.
        mLastRectUnitDraggedOver.set(r);        
        CellPushAgainstAlgo.SViewSqueezeInfo sinfo = pushAlgo.getSqueezeInfo(r.left, r.top);
        SView stub = (sinfo != null) ? sinfo.mSView : null;

        if (dragee != stub && MODE_MERGE_ONLY != mMode) {
            boolean haveChanged = pushAlgo.pushAgainst(dragee, mAnimators, mModifiedViews);
            if (true == haveChanged) {
                animateViews(mAnimators);  // rearrange existent SViews
                mCallback.onSeatOpenFor(dragee, true);
            } else {
                mCallback.onSeatOpenFor(dragee, false);
            }
        }

        return false;
    }

    /**
     * Abandons the drag. It cancels the timer, ends any merge animation as unsuccessful without
     * calling onSeatMerge, animates pushed views back and resets the algorithm.
     */
    public void resetDragState() {
        if (!mbAlreadyReset) {
            Handler ev = EventHandler.getInstance();
            ev.removeCallbacks(mMergePushRunnable);

            mLastViewDraggedOver = null;
            mViewMergee = null;
            if ( mViewMerger != null ) {
                mMergeAnimator.mergeOut(false);
            }
            mViewMerger = null;

            revertModifiedViews(mModifiedViews);

            mLastRectUnitDraggedOver.setEmpty();
            mPushAlgo.reset();
            mbAlreadyReset = true;
        }
        return;
    }

    /**
     * Drop path. Like reset, but pushed views keep their new cells and the merge animation ends
     * with the merge result. It does not set mbAlreadyReset.
     */
    private void settleDragState(boolean mergeSucc) {
        Handler ev = EventHandler.getInstance();
        ev.removeCallbacks(mMergePushRunnable);
        mLastViewDraggedOver = null;
        if(mViewMerger != null){
            mMergeAnimator.mergeOut(mergeSucc);
        }
        mViewMergee = null;
        mViewMerger = null;
        settleModifiedViews(mModifiedViews);
        mLastRectUnitDraggedOver.setEmpty();
        mPushAlgo.reset();
        return;
    }

    /**
     * Every old cell is unregistered before any new cell is applied.
     */
    private void settleModifiedViews(ArrayList<SView> modifiedViews) {
        for (SView v : modifiedViews) {
            Cell c = v.getCell();
            mCallback.unregisterCell(c);
        }

        int CELL_WIDTH = mCellWidth, CELL_HEIGHT = mCellHeight;
        for (SView v : modifiedViews) {
            // mNewRect is in cell units; Cell.obtain builds the new cell on the host's current
            // screen.
            CellPushAgainstAlgo.SViewModifiedInfo info = mPushAlgo.getModifiedInfo(v);
            Debug.asserts(info.mSView == v);
            Rect r = info.mNewRect;
            Cell newCell = Cell.obtain(mCallback.getCurScreen(), r.left, r.top, r.width(), r.height());

            Cell oldCell = v.getCell();
            // Example with 100 px cells: a view moving from column 3 to column 2 gets offsetX =
            // 100, so the added translation keeps it visually in place after its layout moves
            // left.
            int offsetX = (oldCell.mX - newCell.mX) * CELL_WIDTH;
            int offsetY = (oldCell.mY - newCell.mY) * CELL_HEIGHT;
            Log.d("sfolder",  "applyCellToSView");
            mCallback.applyCellToSView(v, newCell);            

            // now compensate the newly updated position
            float animStartX = v.getTranslationX() + offsetX;
            float animStartY = v.getTranslationY() + offsetY;        
            v.setTranslationX(animStartX);
            v.setTranslationY(animStartY);
            // Animates the translation from that compensated start to 0, so the view slides into
            // its new cell.
            v.getAnimator().x(animStartX,0).y(animStartY,0).start();
        }

        modifiedViews.clear();
        return;
    }

    /**
     * Cells never changed for these views, so only the translation is animated back to 0 and then
     * forced to 0 when the animation ends; the list is cleared without waiting for the animations.
     */
    protected void revertModifiedViews(ArrayList<SView> modifiedViews) {
        int numOfModified = modifiedViews.size();
        if ( numOfModified > 0 ) {
            for (final SView v: modifiedViews) {
                v.getAnimator().x(v.getTranslationX(),0).y(v.getTranslationY(),0).start(new GnAnimator.AnimatorStatusListenerAdapter() {
                    @Override
                    public void onEnd(GnAnimator anim) {
                        v.setTranslationX(0);
                        v.setTranslationY(0);
                    } } );
            }
            modifiedViews.clear();
        }
    }

    /**
     * An excepted occupant cell yields ACTION_NONE in every mode; a null stub (empty cell) still
     * goes through the mode rules.
     */
    private int getViewActionMethod(SView ufo, SView stub) {
        int method = ACTION_NONE;
        if ( stub == null || !isExceptionCell(stub.getCell()) ) {
            if ( mMode == MODE_BOTH ) {
                method = getViewActionMethodInBothMode(ufo, stub);
            } else if ( mMode == MODE_PUSH_ONLY ) {
                method = getViewActionMethodInPushMode(ufo, stub);
            } else if ( mMode == MODE_MERGE_ONLY ) {
                method = getViewActionMethodInMergeMode(ufo, stub);
            }
        }
        return method;
    }

    private int getViewActionMethodInPushMode(SView ufo, SView stub) {
        return ACTION_PUSH_AGAINST;
    }

    /**
     * Merges unless the dragged item is a Widget or Folder, the target is a Widget, or the target
     * is a SuperFolder that forbids drag in and out. With a null stub the result stays MERGE_IN,
     * but the runnable ignores a merge without a stub.
     */
    private int getViewActionMethodInMergeMode(SView ufo, SView stub) {
        // widgets and folders-in-folder are not allowed to merge
        int method = ACTION_MERGE_IN;

        Object ufoInfo = ufo.getInfo();
        if (ufoInfo instanceof Widget || ufoInfo instanceof Folder) {
            method = ACTION_NONE;
        } else if ( stub != null ) {
            Object stubInfo = stub.getInfo();
            if ( stubInfo instanceof Widget ) {
                method = ACTION_NONE;
            }
            if(stub.getInfo() instanceof SuperFolder){
            	SuperFolder sFolder = (SuperFolder)(stub.getInfo());
            	Log.d("sf", "desktop superFolder info = " + sFolder);
            	if(sFolder.mIsAllowedDragInandOut == false)
            		method = ACTION_NONE;
            }
        }

        return method;
    }

    /**
     * Push is the default. A merge is chosen only when the dragged view's projected centre lies
     * within a quarter of the target's width and height from the centre of the occupant's rect.
     */
    private int getViewActionMethodInBothMode(SView ufo, SView stub) {
        // widgets and folders-in-folder are not allowed to merge
        int method = ACTION_PUSH_AGAINST;

        Object ufoInfo = ufo.getInfo();
        if (ufoInfo instanceof Widget || ufoInfo instanceof Folder) {
            method = ACTION_PUSH_AGAINST;
        } else if ( stub != null ) {
            Object stubInfo = stub.getInfo();
            if ( stubInfo instanceof Widget ) {
                method = ACTION_PUSH_AGAINST;
            } else {
                Rect rMappedUfo = getMappedShadowArea(ufo);
                int cUfoX = rMappedUfo.centerX(), cUfoY = rMappedUfo.centerY();

                // The occupant is looked up at the top-left of the dragged view's shadow cells,
                // not at the pointer cell; if none is found, the method stays push.
                Rect shadowUfo = getShadowCellForArea(rMappedUfo);
                CellPushAgainstAlgo.SViewSqueezeInfo sinfo = mPushAlgo.getSqueezeInfo(shadowUfo.left, shadowUfo.top);
                if ( sinfo != null ) {
                    int[] cStubPoint = new int[2];
                    getCenterPointOfRectCell(sinfo.mRect, cStubPoint);
                    int cStubX = cStubPoint[0], cStubY = cStubPoint[1];

                    int stubWidth = stub.getW();
                    int stubHeight = stub.getH();

                    // a super folder that forbids drag in/out cannot be merged into
                    boolean isMerge = true;
                    if (stub.getInfo() instanceof SuperFolder) {
                        SuperFolder sFolder = (SuperFolder) (stub.getInfo());
                        Log.d("sf",
                                "desktop superFolder info = " + sFolder);
                        if (sFolder.mIsAllowedDragInandOut == false)
                            isMerge = false;
                    }

                    // Example with a getW() of 100 and an occupant centre at (150,150): a dragged
                    // centre of (170,140) is within 25 on both axes and merges, while (180,150) is
                    // 30 away and pushes.
                    if (Math.abs(cUfoX - cStubX) <= stubWidth / 4
                            && Math.abs(cUfoY - cStubY) <= stubHeight / 4
                            && isMerge) {
                        method = ACTION_MERGE_IN;
                    } else {
                        method = ACTION_PUSH_AGAINST;
                    }
                }
            }
        }

        return method;
    }

    /**
     * Converts a cell-unit rect to its pixel centre; for example, rect (1,1,3,2) with 100 px cells
     * gives (200,150).
     */
    private void getCenterPointOfRectCell(Rect rect, int centerPoint[]) {
        int x0=rect.left*mCellWidth, x1=rect.right*mCellWidth, y0=rect.top*mCellHeight, y1=rect.bottom*mCellHeight;
        centerPoint[0] = (x0+x1)/2;
        centerPoint[1] = (y0+y1)/2;
    }

    /**
     * Tells the host the merge is withdrawn, clears both merge fields and plays the merge
     * animation back as unsuccessful.
     */
    private void mergeOut(SView ufo, SView stub) {
        Debug.asserts(ufo == mViewMergee);
        Debug.asserts(stub == mViewMerger);

        mCallback.onSeatMerge(ufo, stub, false);
        mViewMerger = null;
        mViewMergee = null;
        mMergeAnimator.mergeOut(false);
    }

    private void mergeIn(SView ufo, SView stub) {
        // avoid repeat merge when user moves too slowly
        if ( mViewMergee == null ) {
            mCallback.onSeatMerge(ufo, stub, true);
            mViewMergee = ufo;
            mViewMerger = stub;
            mMergeAnimator.mergeIn(stub);
        }
    }

    /**
     * ti.mTo is an absolute pixel target; subtracting the view's own cell origin (LauncherSettings
     * sizes) turns it into a translation. For example, cell x 2 with width 100 and mTo.x 300 gives
     * 100. mTo is changed in place.
     */
    private void animateViews(ArrayList<SView> animateViews) {
    	final int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
    	final int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
    	for ( SView v: animateViews ) {
    		CellPushAgainstAlgo.SViewTranslateInfo ti = mPushAlgo.getTranslateInfo(v);
    		
    		Cell cell = v.getCell();
    		Point to = ti.mTo;
    		to.offset(-cell.mX*CELL_WIDTH, -cell.mY*CELL_HEIGHT);
    		
    		v.getAnimator().x(v.getTranslationX(), to.x).y(v.getTranslationY(), to.y).start();
    	}
    	animateViews.clear();
        return;
    }
    
    /**
     * A Folder target merges through the data model. Otherwise the target is removed from the host
     * first and the callback builds the merged item at the target's cell, taken from its virtual
     * pixel position divided by the cell size.
     */
    public boolean mergeSView(SView draggee, SView merger) {
        Object ufoInfo = draggee.getInfo();
        Object info = merger.getInfo();
        boolean bSucc = false;
        if (info instanceof Folder) {
            bSucc = G.mDataModel.mergeTwoItem(ufoInfo, info);
        } else {
            int cellX = merger.getVX()/mCellWidth;
            int cellY = merger.getVY()/mCellHeight;
            int screen = ((GnBasicInfo)info).mScreen;
            Callback cb = mCallback;
            cb.removeSView(merger);
            bSucc = mCallback.mergeTwoItem(ufoInfo, info, cellX, cellY, screen);
            if ( bSucc ) {
                // no need to revert merger
                mModifiedViews.remove(merger);
                mAnimators.remove(merger);
            }
        }
        return bSucc;
    }

    public CellPushAgainstAlgo.SViewSqueezeInfo[][] getDynamicScreenContent() {
        // cause the algo is still in virtual state
        // so the fetched data is also considered as visual content
        return mPushAlgo.getDynamicScreen();
    }

    /**
     * Snaps a pixel area to enough cells to cover it, centred on the cell under its centre.
     * Example with 100 px cells, 150 px wide, centre x 260: cCellX 2, offset 60, span 2, rX 1. The
     * span is even and the offset exceeds 50, so rX becomes 2 and the columns are 2..4.
     */
    private Rect getShadowCellForArea(Rect ufoPixelArea) {
        final int CELL_WIDTH = mCellWidth, CELL_HEIGHT = mCellHeight;
        int cUfoX = ufoPixelArea.centerX(), cUfoY = ufoPixelArea.centerY();
        int cCellX = cUfoX/CELL_WIDTH, cCellY = cUfoY/CELL_HEIGHT;

        // precise rounding
        int cOffsetX = cUfoX-CELL_WIDTH*cCellX;
        int cOffsetY = cUfoY-CELL_HEIGHT*cCellY;
        int spanX = (int)Math.ceil((ufoPixelArea.width()+0.0)/CELL_WIDTH);
        int spanY = (int)Math.ceil((ufoPixelArea.height()+0.0)/CELL_HEIGHT);
        // limit to effectual range
        int rX = cCellX-(spanX)/2, rY =cCellY-(spanY)/2;
        if ( ((spanX)&1) == 0 && cOffsetX > CELL_WIDTH/2 ) {
            rX += 1;
        }
        if ( ((spanY)&1) == 0 && cOffsetY > CELL_HEIGHT/2 ) {
            rY += 1;
        }
        int right = spanX + rX;
        int bottom = spanY + rY;
        Rect r = new Rect(rX, rY, right, bottom);

        int offsetX = 0, offsetY = 0;
        
        // Shifts, rather than clips, the rect back into the grid so its span is kept.
        if ( rX < 0 ) {
            offsetX = -rX;
        } else if ( right > mColNum ) {
            offsetX = mColNum - right;
        }
        
        if ( rY < 0 ) {
            offsetY = -rY;
        } else if ( bottom > mRowNum ) {
            offsetY = mRowNum - bottom;
        }
        r.offset(offsetX, offsetY);

        return r;
    }

    /**
     * Returns a 1x1 cell-unit rect clamped to the grid, measured from the optional base. Example
     * with 100 px cells on a 4-column grid: x 450 gives column 4, clamped to 3.
     */
    public Rect findRectUnitByXY(float pixelsX, float pixelsY, Point base) {
        int baseX = 0, baseY = 0;
        if ( base != null ) {
            baseX = base.x;
            baseY = base.y;
        }

        if (mCellHeight == 0 || mCellWidth == 0) {
            Log.d("track-algo-initial", "not initialized", new Exception());
        }
        int x = (int) (pixelsX-baseX)/mCellWidth, y = (int) (pixelsY-baseY)/mCellHeight;

        int l = x;
        if (l >= mColNum) {
            l = mColNum - 1;
        } else if ( l < 0 ) {
            l = 0;
        }

        int t = y;
        if (t >= mRowNum) {
            t = mRowNum - 1;
        } else if (t < 0) {
            t = 0;
        }

        return new Rect(l, t, l + 1, t + 1);
    }

    /**
     * Shifts the view's area by the host origin, maps it through the host transform, rounds it
     * back to ints and limits it to the display size.
     */
    private Rect getMappedShadowArea(SView ufo) {
        Rect ufoArea = ufo.getArea();
        ufoArea.offset(-mCallback.getHostX(), -mCallback.getHostY());
        RectF rf = new RectF(ufoArea);
        mCallback.mapRectF(rf);
        rf.round(ufoArea);

        adjustRect(ufoArea);

        return ufoArea;
    }

    /**
     * Example with a display width of 1080: a width of 1200 loses 60 on each side, and an excess
     * of 121 loses 60 on the left and 61 on the right.
     */
    private void adjustRect(Rect ufoArea) {
        // shrink the area symmetrically so it does not exceed the display size
        int curWidth = ufoArea.width(), curHeight = ufoArea.height();
        if ( curWidth > G.mDisplayWidth ) {
            int shrinkLeft = (curWidth-G.mDisplayWidth)/2;
            int shrinkRight = curWidth-G.mDisplayWidth-shrinkLeft;
            ufoArea.left += shrinkLeft;
            ufoArea.right -= shrinkRight;
        }
        if ( curHeight > G.mDisplayHeight ) {
            int shrinkTop = (curHeight-G.mDisplayHeight)/2;
            int shrinkBottom = curHeight-G.mDisplayHeight-shrinkTop;
            ufoArea.top += shrinkTop;
            ufoArea.bottom -= shrinkBottom;
        }
    }

    /**
     * When both preferred spans are nonzero the rect takes that size from its top-left, then it is
     * shifted inside the grid; the checks use the rect's values from before any shift.
     */
    private void fitRectCell(Rect r, int prefWidth, int prefHeight) {
        if (prefWidth != 0 && prefHeight != 0) {
            r.right = r.left + prefWidth;
            r.bottom = r.top + prefHeight;
        }
        int top = r.top, bottom = r.bottom, left = r.left, right = r.right;
        int rowN = mRowNum, colN = mColNum;
        if ( top < 0 ) {
            r.offset(0, -top);
        }
        if ( bottom > rowN ) {
            r.offset(0, (rowN - bottom));
        }
        if ( left < 0) {
            r.offset(-left, 0);
        }
        if ( right > colN ) {
            r.offset((colN - right), 0);
        }
    }

    /**
     * Landing cells for a dragged view: the projected area is snapped to cells, forced to the
     * item's span and shifted inside the grid; getInfo must be a GnBasicInfo or null.
     */
    public Rect getShadowCellSView(SView ufo) {
        // using projected dragged-over rectangle
        Rect ufoArea = getMappedShadowArea(ufo);

        Rect ufoShadow = getShadowCellForArea(ufoArea);
        GnBasicInfo info = (GnBasicInfo) ufo.getInfo();
        if (info != null) {
            fitRectCell(ufoShadow, info.mSpanX, info.mSpanY);
        } else {
            fitRectCell(ufoShadow, 0, 0);
        }

        int w = (info != null) ? info.mSpanX : ufoShadow.width();
        int h = (info != null) ? info.mSpanY : ufoShadow.height();
        Debug.asserts(
            w == ufoShadow.width() && h == ufoShadow.height(),
            "ufoArea="+ufoArea
            +",ufoShadow="+ufoShadow
            +",ufoShadow.w="+ufoShadow.width()
            +",ufoShadow.h="+ufoShadow.height()
            +",mCallback.getHostX()="+mCallback.getHostX()
            +",mCallback.getHostY()="+mCallback.getHostY()
            +",ufo="+ufo);

        return ufoShadow;
    }

    /**
     * Host hooks for coordinate mapping, grid registration, seat and merge feedback, and data
     * updates.
     */
    public interface Callback {
        int getHostX();
        int getHostY();
        void mapPoint(float[] centerPoint);
        void mapRectF(RectF rf);
        int getCurScreen();
        void unregisterCell(Cell cell);
        boolean mergeTwoItem(Object itemUfo, Object itemStub, int cellX, int cellY, int screen);
        void onSeatMerge(SView ufo, SView stub, boolean bDragIn);
        void onSeatOpenFor(SView ufo, boolean isOpen);
        void removeSView(SView stub);
        void initPushAlgo();
        /*!app-level storage to apply the computed cell for SView be settled*/
        void applyCellToSView(SView ufo, Cell newCell);
    }

    /**
     * Runs 600 ms after the pointer enters a cell, deciding for the candidates onDrag set last.
     */
    final class MergeOrPushRunnable implements Runnable {
        SView mDragee, mStub;

        public void setCandidates(SView dragee, SView stub) {
            mDragee = dragee;
            mStub = stub;
        }

        public void run() {
            SView dragee = mDragee;
            SView stub = mStub;
            int method = getViewActionMethod(dragee, stub);

            if ( ACTION_PUSH_AGAINST == method ) {
                Debug.f("push method");
                boolean bChanged = mPushAlgo.pushAgainst(dragee, mAnimators, mModifiedViews);

                if ( true == bChanged ) {
                    animateViews(mAnimators);
                    mCallback.onSeatOpenFor(dragee, true);
                } else {
                    // A push that moves nothing also undoes earlier pushes, so views don't stay
                    // displaced for a previous pointer position.
                    revertModifiedViews(mModifiedViews);
                    mCallback.onSeatOpenFor(dragee, false);
                }
            } else if ( ACTION_MERGE_IN == method ) {
                if ( stub != null ) {
                    mergeIn(dragee, stub);
                }
            }
        }
    }
}
