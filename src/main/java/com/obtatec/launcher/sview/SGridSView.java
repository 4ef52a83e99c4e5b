/*
 * Places child views on a cols x rows grid, with mSViews recording which view fills each cell; a
 * multi-cell view is stored in every cell it covers. addSView sizes and positions views from
 * cellUnitWidth and cellUnitHeight, which only layout computes, so layout must run first or views
 * get zero size. lock reserves cells with a placeholder that draws nothing, and unlock deletes
 * whatever covers those cells. Every delete clears all cells holding the view and removes it from
 * the layer.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.HashSet;

public class SGridSView extends Layer {
    public static final String TAG = "SGridSView";
    protected int mCols;
    protected int mRows;
    public static final int DEFAULT_COLS = 4;
    public static final int DEFAULT_ROWS = 4;
    /**
     * Indexed [column][row].
     */
    protected SView[][] mSViews;
    //当前页面的Cell的大小
    public int cellUnitWidth;
    public int cellUnitHeight;
    
    //cell的锁计数
    private int mLockTimesTracker = 0;

    public SGridSView(int cols, int rows) {
	mCols = cols;
	mRows = rows;
	mSViews = new SView[cols][rows];
    }

    @Override
    public SView copy() {
	return null;
    }

    public void getSchema(int[] schema) {
	Debug.asserts(schema != null && schema.length >= 2);
	schema[0] = mCols;
	schema[1] = mRows;
    }

    public int[] indexSView(SView sv) {
	for (int i=0; i<mSViews.length; i++) {
	    SView[] tmp = mSViews[i];
	    for (int j=0; j<tmp.length; j++) {
		if (mSViews[i][j] == sv) {
		    return new int[]{i, j};
		}
	    }
	}
	return null;// not found
    }
	
    /**
     * The Cell's span must lie within the grid; any occupied cell in it returns false.
     */
    public boolean isCellEmpty(Cell cell) {
	int ex = cell.mX + cell.mXSpan;
	int ey = cell.mY + cell.mYSpan;
	int i,j;
	for (i=cell.mX; i<ex; i++) {
	    for(j=cell.mY; j<ey; j++) {
		if (mSViews[i][j] != null) {
		    Debug.u("cell[" + i + "," + j + "]" + " is full");
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * The HashSet keeps a multi-cell view from being added more than once, so the output order is
     * not grid order.
     */
    public void getSViews(ArrayList<SView> svs
			  , Cell cell) {
	int ex = cell.mX + cell.mXSpan;
	int ey = cell.mY + cell.mYSpan;
	int i,j;
	HashSet<SView> views = new HashSet<SView>();
	for (i=cell.mX; i<ex; i++) {
	    for(j=cell.mY; j<ey; j++) {
		if (mSViews[i][j] != null) {
		    views.add(mSViews[i][j]);
		}
	    }
	}
	svs.addAll(views);
    }

    public ArrayList<SView> getAllSViews() {
	ArrayList<SView> svs = new ArrayList<SView>();
	getSViews(svs, Cell.obtain(-1, 0, 0, mCols, mRows));
	return svs;
    }

    /**
     * Places nothing unless the whole span is free. Example: cell (1,2) with span 2 x 1 and units
     * 120 x 150 gives size 240 x 150 at (120, 300).
     */
    public boolean addSView(SView sv, Cell cell) {	
	if (!isCellEmpty(cell))
	    return false;
	int ex = cell.mX + cell.mXSpan;
	int ey = cell.mY + cell.mYSpan;
	int i,j;
	for (i=cell.mX; i<ex; i++) {
	    for(j=cell.mY; j<ey; j++) {
		mSViews[i][j] = sv;
	    }
	}
	add(sv);
	int w = cell.mXSpan * cellUnitWidth;
	int h = cell.mYSpan * cellUnitHeight;
	int x = cell.mX * cellUnitWidth;
	int y = cell.mY * cellUnitHeight;
	Debug.u("add a SView,w:" + w +
		";h:" + h +
		";x:" + x +
		";y:" + y
		);
	sv.setSize(w,h);
	sv.setPos(x,y);
	return true;
    }

    /**
     * mLockTimesTracker is only logged, and it counts calls whether or not the placement succeeds.
     */
    public boolean lock(Cell cell) {
	Log.d(TAG,"cell="+cell + " locked!");
	mLockTimesTracker++;
	Log.d(TAG,"cell="+cell + " locked,locktimes="+mLockTimesTracker);
	return addSView(new PlaceHolderSView(), cell);
    }

    /**
     * A page counts as locked while any placeholder remains on it.
     */
    public boolean isLocked() {
	for (int x = 0; x < mCols; x++) {
	    for (int y = 0; y < mRows; y++) {
		SView sv = mSViews[x][y];
		if (sv != null && sv instanceof PlaceHolderSView) {
		    return true;
		}
	    }
	}	
	return false;
    }

    /**
     * Deletes any view overlapping the span, placeholder or not.
     */
    public void unlock(Cell cell) {
	mLockTimesTracker--;
	Log.d(TAG,"cell=" + cell + " unlocked,locktimes=" + mLockTimesTracker);
	delSView(cell);
    }

    public SView[][] getSViews() {	
	return mSViews;
    }

    /**
     * The caller's array must be at least mCols x mRows.
     */
    public void getSViews(SView[][] outSViews) {	
	for (int x = 0; x < mCols; x++) {
	    for (int y = 0; y < mRows; y++) {
		outSViews[x][y] = mSViews[x][y];
	    }
	}		
    }

    public SGridSView() {
	this(DEFAULT_COLS, DEFAULT_ROWS);
    }

    /**
     * Clears every cell of each view touching the span, including cells outside the span that the
     * same view covers.
     */
    void delSView(Cell cell) {
	ArrayList<SView> viewsToDel = new ArrayList<SView>();
	getSViews(viewsToDel, cell);
	Debug.u("Views to del is:" + viewsToDel.size());
      	for (int i=0; i<mSViews.length; i++) {
	    SView[] tmp = mSViews[i];
	    for (int j=0; j<tmp.length; j++) {
		if (viewsToDel.contains(tmp[j])){
		    mSViews[i][j] = null;
		}
	    }
	}
	removeAll(viewsToDel);
    }

    public void delSView(int col, int row) {
	SView sv = getSView(col, row);
	if (sv != null) {
	    delSView(sv);
	}
    }

    /**
     * Only upper bounds are checked.
     */
    public SView getSView(Point cellPos) {
					
	if (cellPos.x < mCols && cellPos.y < mRows) {
	    return mSViews[cellPos.x][cellPos.y];
	}
	else {
	    return null;
	}
    }

    public boolean isEmpty() {
	return this.isCellEmpty(new Cell(-1, 0, 0, mCols, mRows));
    }

    public SView getSView(int cellX, int cellY) {
	if (cellX < mCols && cellY < mRows) {
	    return mSViews[cellX][cellY];
	}
	else {
	    return null;
	}
    }

    @Override
    public void layout() {
	super.layout();

	// Example: 482 x 610 on a 4 x 4 grid gives units 120 x 152 and remainders 2 and 2. That sets
	// offset (1, 1) and size 480 x 608, centering whole cells.
	cellUnitHeight = mPos[3] / mRows;
	cellUnitWidth = mPos[2] / mCols;

	Debug.u("cellH" + cellUnitHeight + ";" + "cellW" + cellUnitWidth);

	int[] pos = mPos;
	int x = mPos[2] % mCols;
	int y = mPos[3] % mRows;

       pos[4] = x / 2;
       pos[5] = y / 2;
       pos[6] = mPos[2] - x;
       pos[7] = mPos[3] - y;
    }

    public void delSView(SView sv){
    	for (int i=0; i<mSViews.length; i++) {
    	    SView[] tmp = mSViews[i];
    	    for (int j=0; j<tmp.length; j++) {
    		if (mSViews[i][j] == sv) {
 		    mSViews[i][j] = null;
    		}
    	    }
    	}
    	remove(sv);
    }

    @Override
    public String getTag() {
	return TAG;
    }

    /**
     * Reserves cells without drawing anything.
     */
    private static class PlaceHolderSView extends SView {
	@Override
	public void onDraw(Canvas c) {
	    return;
	}
	
	@Override
	public void draw(Canvas c) {
	    return;
	}

	@Override
	public SView copy() {
	    return null;
	}
    }
}
