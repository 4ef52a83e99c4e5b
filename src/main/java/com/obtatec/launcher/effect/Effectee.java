/*
 * Contract a paged container offers to an Effecter: page lookup, each page's cells, page size and
 * grid dimensions, the current index, and an effect matrix with a change callback.
 */
package com.obtatec.launcher.effect;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.obtatec.launcher.sview.SView;

public interface Effectee {
	public static class PageDimens {
		public int mWidth = 0;
		public int mHeight = 0;
		public int mColCnt = 0;
		public int mRowCnt = 0;
	}
	
	public SView getPage(int pageIndex);

	/**
	 * Fills the caller's grid; Effecter3D reads it as content[col][row].
	 */
	public int getPageContent(int pageIndex, SView[][] content);
	
	public void getPageDimens(PageDimens dimens);

	public int getPageCount();
	
	public int getCurPageIndex();
	
	public void setPageIndexImm(int pageIndex);
	
	public Matrix getEffectMatrix();
	
	public void onEffectMatrixChange();
	
	public Effecter getEffecter();
	
	public void setEffecter(Effecter effecter);
	
	public Rect getArea();
}
