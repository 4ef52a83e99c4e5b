/*
 * Adapts ScreenSearcher to a grid whose occupancy comes from the push-merge drag handler: the
 * constructor registers the object as its own Callback, setDimens supplies cell size and grid
 * shape, and isEmpty reads the handler's current content snapshot.
 */
package com.obtatec.launcher.layers.submodule;

import com.obtatec.launcher.algo.CellPushAgainstAlgo;
import com.obtatec.launcher.manager.ScreenSearcher;

public class DynamicSearcherWhenPushMerge extends ScreenSearcher implements ScreenSearcher.Callback {
	DragHandlerForPushMerge mDragHandlerForPushMerge = null;

	public DynamicSearcherWhenPushMerge() {
		register(this);
	}
	
	public void setPushMergeHandler(DragHandlerForPushMerge h) {
		mDragHandlerForPushMerge = h;
	}
	
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mRows;
	private int mCols;
	public void setDimens(int lw, int lh, int gridCols, int gridRows) {
		mWidth = lw;
		mHeight = lh;
		mCols = gridCols;
		mRows = gridRows;
	}


	@Override
	public int getCellUnitWidth() {
		return mWidth;
	}

	@Override
	public int getCellUnitHeight() {
		return mHeight;
	}

	@Override
	public int[] getSchema() {
		return new int[] {mCols, mRows};
	}

	@Override
	public boolean isEmpty(int xs, int ys, int w, int h) {
		CellPushAgainstAlgo.SViewSqueezeInfo [][] contentSnapshot = mDragHandlerForPushMerge.getDynamicScreenContent();
		int xe = xs + w;
		int ye = ys + h;
		for (int i = xs; i < xe; i++) {
			for (int j = ys; j < ye; j++) {
				if (contentSnapshot[i][j] != null) {
					return false;
				}
			}
		}
		return true;
	}

}
