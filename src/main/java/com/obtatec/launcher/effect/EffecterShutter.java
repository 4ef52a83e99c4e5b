/*
 * Splits each page into a grid of cells and turns them about a vertical axis, like shutter slats.
 * start() computes the cell size and allocates the grids. Every setFactor() call then fetches
 * fresh cell views from the effectee, rebuilds the clip rectangles and writes a 3D camera
 * transform into each cell. Between -0.5 and 0.5 the current page's cells turn; above 0.5 the
 * previous page's cells turn instead; below -0.5 only the next page's clips are rebuilt. Page
 * changes need no handling here, because setFactor re-reads the index on every call.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.SViewClip;
import com.obtatec.launcher.utils.debug.Debug;

/**
 * Effect for shutter
 * 
 */
public class EffecterShutter extends Effecter {

	Effectee mEE;
	Camera mCamera = new Camera();

	SView[][] mContentCurPage;
	SViewClip[][] mClipCurPage;

	SView[][] mContentPrevPage;
	SViewClip[][] mClipPrePage;

	SView[][] mContentNextPage;
	SViewClip[][] mClipNextPage;

	int mWidth = 0;
	int mHeight = 0;

	float mCellWidth = 0;
	float mCellHeight = 0;

	int mRowNum = 0;
	int mColNum = 0;

	@Override
	public void setEffectee(Effectee effectee) {
		mEE = effectee;
	}

	@Override
	public void start(boolean isLoop) {
		Effectee effectee = mEE;

		Effectee.PageDimens dimens = new Effectee.PageDimens();
		effectee.getPageDimens(dimens);

		int width = dimens.mWidth;
		int height = dimens.mHeight;

		int rowNum = dimens.mRowCnt;
		int colNum = dimens.mColCnt;

		mWidth = width;
		mHeight = height;

		// Cell width divides the width by mColCnt, and cell height divides the height by mRowCnt.
		// The grids are indexed [colNum][rowNum] to match, and setClip walks the first index along
		// the width.
		mCellWidth = width / (float) colNum;
		mCellHeight = height / (float) rowNum;

		mRowNum = rowNum;
		mColNum = colNum;

		mContentCurPage = new SView[colNum][rowNum];

		mContentPrevPage = new SView[colNum][rowNum];

		mContentNextPage = new SView[colNum][rowNum];

		mClipCurPage = new SViewClip[colNum][rowNum];

		mClipPrePage = new SViewClip[colNum][rowNum];

		mClipNextPage = new SViewClip[colNum][rowNum];
	}

	@Override
	public void end() {
		clearPageContentEF(mContentCurPage);
		clearPageContentEF(mContentPrevPage);
		clearPageContentEF(mContentNextPage);
	}

	@Override
	public void setFactor(float factor) {
		if (mContentCurPage == null) {
			return;
		}
		// Clearing also nulls every grid slot. Cells not refilled by getPageContent stay null and
		// are skipped below, for example the previous page when on page 0.
		clearPageContentEF(mContentCurPage);
		clearPageContentEF(mContentPrevPage);
		clearPageContentEF(mContentNextPage);
		Effectee effectee = mEE;
		int pageIndex = effectee.getCurPageIndex();
		int pageCount = effectee.getPageCount();

		Debug.asserts(
				(pageIndex >= 0) && (pageIndex <= pageCount - 1),
				"pageIndex = " + pageIndex + ";pageCount = "
						+ pageCount);
		Debug.m("pageIndex = " + pageIndex + "; pageCount = "
				+ pageCount);
		effectee.getPageContent(pageIndex, mContentCurPage);
		// There is no wrap-around here: neighbour content is fetched only when that page exists.
		if (pageIndex > 0) {
			effectee.getPageContent(pageIndex - 1, mContentPrevPage);
		}
		if (pageIndex < effectee.getPageCount() - 1) {
			effectee.getPageContent(pageIndex + 1, mContentNextPage);
		}

		int rowNum = mRowNum;
		int colNum = mColNum;

		int width = mWidth;
		int height = mHeight;

		float centerX = mCellWidth / 2;
		float centerY = mCellHeight / 2;
		
		Debug.m("width = " + width + ";height=" + height + ";centerX="
				+ centerX + ";centerY=" + centerY);

		// Previous-page cells get depth width*(1-factor) and rotation -180*(1-factor). At factor
		// 0.75 that is a depth of width/4 and a turn of -45°; the cell lies flat at factor 1. Each
		// cell pivots about its own center and is then shifted right by width.
		if (factor > 0.5f) {
			setClip(mClipPrePage);
			for (int x = 0; x < colNum; x++) {
				for (int y = 0; y < rowNum; y++) {
					SView sv = mContentPrevPage[x][y];
					if (sv != null) {
						// save() and restore() keep each cell's translate and rotate from piling
						// up on the shared Camera.
						mCamera.save();
						mCamera.translate(0, 0, width * (1.0f - factor));
						mCamera.rotateY(-180f * (1f - factor));
						Matrix matrix = sv.getEffectMatrix();
						mCamera.getMatrix(matrix);
						mCamera.restore();
						matrix.preTranslate(-centerX, -centerY);
						matrix.postTranslate(width + centerX, centerY);
						sv.onEffectMatrixChange();
					}
				}

			}
		} else if (factor < -0.5f) {
			setClip(mClipNextPage);
		} else {
			// For factor in [-0.5, 0.5], each cell turns by 180*factor at depth width*factor; at
			// 0.5 that is 90°, so the slat is edge-on. The transform goes on the clip wrapper, not
			// on the content view.
			setClip(mClipCurPage);
			for (int x = 0; x < colNum; x++) {
				for (int y = 0; y < rowNum; y++) {
					SView sv = mContentCurPage[x][y];
					SViewClip clip = mClipCurPage[x][y];
					Debug.m("sv.getArea() = " + (sv != null ? sv.getArea() : null));
					// clip is never null here, because setClip has just filled every slot.
					Debug.m("clip.getArea() = " + clip.getArea());
					if (sv != null) {
						clip.setClip(sv, null);
						mCamera.save();
						mCamera.translate(0, 0, width * factor);
						mCamera.rotateY(180f * factor);
						Matrix matrix = clip.getEffectMatrix();
						mCamera.getMatrix(matrix);
						mCamera.restore();
						matrix.preTranslate(-centerX, -centerY);
						matrix.postTranslate(centerX, centerY);
						clip.onEffectMatrixChange();
					}
				}

			}
		}
		Debug.f("factor=" + factor + ";pageIndex=" + pageIndex);
	}

	/**
	 * Every slot gets a new SViewClip on each call, so clips from earlier frames are dropped. The
	 * int cast binds before the multiply: with cw = 120.5, the cell at x = 3 starts at 120*3 =
	 * 360, not 361.
	 */
	private void setClip(SViewClip[][] delegateClip) {
		int rowNum = mRowNum;
		int colNum = mColNum;
		float cw = mCellWidth;
		float ch = mCellHeight;
		for (int x = 0; x < colNum; x++) {
			for (int y = 0; y < rowNum; y++) {
				delegateClip[x][y] = new SViewClip();
				delegateClip[x][y].setPos((int) cw * x, (int) ch * y);
				delegateClip[x][y].setSize((int) cw, (int) ch);
			}
		}
	}

	/**
	 * Only content matrices are reset here. Clip matrices need no reset, because setClip replaces
	 * the clips.
	 */
	private void clearPageContentEF(SView[][] contents) {
		if (contents == null) {
			return;
		}
		int rowNum = mRowNum;
		int colNum = mColNum;
		for (int x = 0; x < colNum; x++) {
			for (int y = 0; y < rowNum; y++) {
				SView sv = contents[x][y];
				if (sv != null) {
					Matrix matrix = sv.getEffectMatrix();
					matrix.reset();
					sv.onEffectMatrixChange();
					contents[x][y] = null;
				}
			}

		}
	}

	@Override
	public void onPageIndexChange() {

	}
}
