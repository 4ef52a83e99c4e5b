/*
 * Finds free positions for a block of spanX by spanY cells on a grid. The grid size, the cell
 * pixel size and which cells are taken all come from a registered Callback. Both searches walk
 * every top-left position where the block still fits, row by row, and ask the callback whether
 * that area is empty. One search returns the first hit; the other returns the free position whose
 * block center is nearest a pixel point. A callback must be registered, by the constructor or by
 * register, before any query.
 */
package com.obtatec.launcher.manager;

import com.obtatec.launcher.Cell;

/**
 * Helper for ViewPager
 *
 */
public class ScreenSearcher {
    private Callback mViewPagerLike = null;
    
	/**
	 * getSchema is read as columns at index 0 and rows at index 1. isEmpty must answer for the
	 * whole block whose top-left cell is given, not just that one cell.
	 */
	public static interface Callback {
		  
	    int[] getSchema();
	    int getCellUnitWidth();
	    int getCellUnitHeight();
	    
        boolean isEmpty(int startCellX, int startCellY, int spanX, int spanY);
	}
	
	public ScreenSearcher() {	
	}
	
	public ScreenSearcher(Callback viewPagerLike) {
	    register(viewPagerLike);
	}
	
	public boolean isCellEmpty(int startCellX, int startCellY, int spanX, int spanY) {
		return mViewPagerLike.isEmpty(startCellX, startCellY, spanX, spanY);
	}
	
	public void register(Callback viewPagerLike) {
		mViewPagerLike = viewPagerLike;
	}
	
	public boolean isCellEmpty(Cell cell) {
		return isCellEmpty(cell.mX, cell.mY, cell.mXSpan, cell.mYSpan);
	}
	
	public Cell assignNearestAvailableCell(int px, int py, int spanX, int spanY) {
        final int cellW = mViewPagerLike.getCellUnitWidth();
        final int cellH = mViewPagerLike.getCellUnitHeight();
        // Pixel offset of the block's center from its top-left corner; with cellW 100 and spanX 2
        // it is 100.
        final int reqCellCenterX = cellW * spanX / 2;
        final int reqCellCenterY = cellH * spanY / 2;	
        int[] schema = mViewPagerLike.getSchema();
        final int COL_NUM = schema[0];
        final int ROW_NUM = schema[1];    
        // Number of columns where a block of spanX can start. A span wider than the grid gives
        // zero or less, so the loops never run and null is returned.
        final int cellColLimit = COL_NUM - spanX + 1;
        final int cellRowLimit = ROW_NUM - spanY + 1;

        int min = Integer.MAX_VALUE;
        int selCellX = -1;
        int selCellY = -1;
        for (int i = 0; i < cellRowLimit; i++) {
            for (int j = 0; j < cellColLimit; j++) {
            	if (isCellEmpty(j, i, spanX, spanY)) {
            		final int cx = reqCellCenterX + j * cellW;
            		final int cy = reqCellCenterY + i * cellH;
            		
            		final int deltaX = cx - px;
            		final int deltaY = cy - py;
            		// Squared distance is enough for comparing. The strict less-than keeps the
            		// earliest position in row-major order when two distances tie.
            		final int distance = deltaX * deltaX + deltaY * deltaY;
            		if (distance < min) {
            			min = distance;
            			selCellX = j;
            			selCellY = i;
            		}
            	}
            }
        }
        
        if (selCellX != -1) {
            return new Cell(-1, selCellX, selCellY, spanX, spanY);
        }
        
        return null;
	}
	
    public Cell searchAvailableCellSeq(int reqSpanX, int reqSpanY) {
        int[] schema = mViewPagerLike.getSchema();
        final int COL_NUM = schema[0];
        final int ROW_NUM = schema[1];    
        final int cellColLimit = COL_NUM - reqSpanX + 1;
        final int cellRowLimit = ROW_NUM - reqSpanY + 1;
        
        for (int i = 0; i < cellRowLimit; i++) {
            for (int j = 0; j < cellColLimit; j++) {
                if (isCellEmpty(j, i, reqSpanX, reqSpanY)) {
                    return new Cell(-1, j, i, reqSpanX, reqSpanY);
                }
            }
        }
        
        return null;
    }
}
