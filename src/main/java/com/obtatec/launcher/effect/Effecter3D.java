/*
 * Turns the current page and one neighbour about a vertical axis as the swipe factor changes, cell
 * by cell. start sizes three [col][row] grids from the Effectee's page dimensions. Each setFactor
 * empties the grids, refills them with the current, previous and next pages' cells, and writes a
 * Camera Y rotation wrapped in translations into every cell's effect matrix. A positive factor
 * moves toward the previous page and a negative one toward the next; end resets every matrix still
 * held.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class Effecter3D extends Effecter {

	Effectee mEE;
	Camera mCamera = new Camera();
	
	/**
	 * These grids stay null until start, and setFactor does nothing until then.
	 */
	SView[][] mContentCurPage;
	SView[][] mContentPrevPage;
	SView[][] mContentNextPage;
	
	int mWidth = 0;
	int mHeight = 0;
	float mCellWidth = 0;
	float mCellHeight =0;
	int mRowNum = 0;
	int mColNum = 0;
	
	public Effecter3D(){
	}
	
	public void setEffectee(Effectee effectee) {
		mEE = effectee;
	}
	
	public void start(boolean loop) {
		Effectee.PageDimens dimens = new Effectee.PageDimens();
		mEE.getPageDimens(dimens);
		int width = dimens.mWidth;
		int height = dimens.mHeight;
		int colCnt = dimens.mColCnt;
		int rowCnt = dimens.mRowCnt;
		mWidth = width;
		mHeight = height;
		
		mCellWidth = (width + 0.0f) / colCnt;
		mCellHeight = (height + 0.0f) / rowCnt;
		
		mRowNum = rowCnt;
		mColNum = colCnt;
		
		mContentCurPage = new SView[colCnt][rowCnt];
		mContentNextPage = new SView[colCnt][rowCnt];
		mContentPrevPage = new SView[colCnt][rowCnt];
	}

	private float getOffsetFromPageLeft(int col, int row) {
		return col * mCellWidth;
	}
	
	private float getOffsetFromPageTop(int col, int row) {
		return row * mCellHeight;
	}
	
	/**
	 * Zero or negative distance from the page's right end; e.g. col 1 of 4 with 180-wide cells
	 * gives -540.
	 */
	private float getOffsetFromPageRight(int col, int row) {
		return (col - mColNum) * mCellWidth;
	}
	
	private float getOffsetFromPageVMiddle(int col, int row) {
		float offsetY = getOffsetFromPageTop(col, row) - mHeight / 2;
		
		return offsetY;
	}

	/**
	 * Resets each held cell's matrix, notifies it and nulls the slot. A slot left null is skipped
	 * by setFactor, so a missing neighbour page contributes nothing.
	 */
	private void clearPageContentEF(SView[][] content) {
		if (null != content) {
			int rowNum = mRowNum;
			int colNum = mColNum;
			for (int col = 0; col < colNum; col++) {
				for (int row = 0; row < rowNum; row++) {
					SView sv = content[col][row];
					if (null != sv) {
						Matrix m = sv.getEffectMatrix();
						m.reset();
						sv.onEffectMatrixChange();
						content[col][row] = null;
					}
				}
			}
		}
	}
	
	public void end() {
		clearPageContentEF(mContentCurPage);
		clearPageContentEF(mContentPrevPage);
		clearPageContentEF(mContentNextPage);
	}
	
	public void setFactor(float factor) {
		if (null != mContentCurPage) {
			clearPageContentEF(mContentCurPage);
			clearPageContentEF(mContentPrevPage);
			clearPageContentEF(mContentNextPage);
			
			Effectee ee = mEE;
			int pageIndex = ee.getCurPageIndex();
			ee.getPageContent(pageIndex, mContentCurPage);
			// At the first or last page the missing neighbour's grid stays all null from the clear
			// above.
			if (pageIndex > 0) {
				ee.getPageContent(pageIndex - 1, mContentPrevPage);
			}
			if (pageIndex < ee.getPageCount() - 1) {
				ee.getPageContent(pageIndex + 1, mContentNextPage);
			}
			
			int rowNum = mRowNum;
			int colNum = mColNum;
			int width = mWidth;
			int height = mHeight;
			
			Debug.f("factor=" + factor + ";pageIndex=" + pageIndex);
			
			// Previous page is only affected while moving towards it (factor > 0)
			for (int col = 0; col < colNum; col++) {
				for (int row = 0; row < rowNum; row++) {
					SView sv = mContentPrevPage[col][row];
					if (null != sv) {
						float offsetY;
						
						if (factor > 0) {
							float offsetX = getOffsetFromPageRight(col, row);
							offsetY = getOffsetFromPageVMiddle(col, row);
							
							// save/restore keeps one cell's rotation from carrying over on the
							// shared Camera to the next cell.
							mCamera.save();
							mCamera.rotateY(-90 * (1 - factor));
							Matrix m = sv.getEffectMatrix();
							mCamera.getMatrix(m);
							mCamera.restore();
							// The pre/post translation pair rotates the cell about the point
							// -offset in its own coordinates, then shifts it right by width *
							// factor. With factor 0.5 the previous page turns -45 degrees and the
							// current page 45 degrees, both moved half a page.
							m.preTranslate(offsetX, offsetY);
							m.postTranslate(-offsetX + width * factor, -offsetY);
							sv.onEffectMatrixChange();
						}
					}
				}
			}
			
			for (int col = 0; col < colNum; col++) {
				for (int row = 0; row < rowNum; row++) {
					SView sv = mContentCurPage[col][row];
					if (null != sv) {
						
						float offsetX = 0;
						float offsetY = 0;
						
						if (factor > 0) {
							offsetX = getOffsetFromPageLeft(col, row);
							offsetY = getOffsetFromPageVMiddle(col, row);
							
							mCamera.save();
							mCamera.rotateY(90 * factor);
							Matrix m = sv.getEffectMatrix();
							mCamera.getMatrix(m);
							mCamera.restore();
							m.preTranslate(offsetX, offsetY);
							m.postTranslate(-offsetX + width * factor, -offsetY);
							sv.onEffectMatrixChange();
							
						} else if (factor < 0) {
							// Moving toward the next page uses the same fixed offset for every
							// cell instead of a per-cell one; factor -0.5 gives a -45 degree turn
							// and a shift of half a page left.
							offsetX = -width;
							offsetY = -height / 2;
							
							mCamera.save();
							mCamera.rotateY(90 * factor);
							Matrix m = sv.getEffectMatrix();
							mCamera.getMatrix(m);
							mCamera.restore();
							m.preTranslate(offsetX, offsetY);
							m.postTranslate(-offsetX + width * factor, -offsetY);
							sv.onEffectMatrixChange();
						}
					}
				}
			}
			
			// Next page is only affected while moving towards it (factor < 0)
			for (int col = 0; col < colNum; col++) {
				for (int row = 0; row < rowNum; row++) {
					SView sv = mContentNextPage[col][row];
					if (null != sv && factor < 0) {
						float offsetX = -width;
						float offsetY = -height / 2;
						
						mCamera.save();
						// The next page turns from 90 degrees at factor 0 down to 0 at factor -1;
						// e.g. -0.25 gives 67.5 degrees.
						mCamera.rotateY(90 * (1 + factor));
						Matrix m = sv.getEffectMatrix();
						mCamera.getMatrix(m);
						mCamera.restore();
						m.preTranslate(offsetX, offsetY);
						m.postTranslate(-offsetX + width * factor, -offsetY);
						sv.onEffectMatrixChange();
					}
				}
			}
			
		}
	}

	@Override
	public void onPageIndexChange() {
	}
}
