/*
 * Animates a page swipe cell by cell: each cell view of the current page and of the neighbour
 * being revealed turns about the vertical axis through a Camera, at an angle proportional to the
 * signed swipe fraction, and shifts by width times that fraction. start reads the page and grid
 * size and allocates one cell grid per page. setFactor refetches the cells of up to three pages
 * from the effectee on every call and transforms them, and end resets them. Only the previous
 * page's pivot differs from EffecterT1.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Array;

public class EffecterT2 extends Effecter {
    Effectee mEE;
    
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }
    
    Camera mCamera = new Camera();
    
    int mWidth = 0;
    int mHeight = 0;
    float mCellWidth = 0;
	float mCellHeight = 0;
	int mRowNum = 0;
	int mColNum = 0;
    /**
     * bLoop is ignored, so the first and last pages have no neighbour on their outer side. Grids
     * are SView[colNum][rowNum], indexed [x][y].
     */
    public void start(boolean bLoop) {
		Effectee.PageDimens dimen = new Effectee.PageDimens();
		mEE.getPageDimens(dimen);
		int width = dimen.mWidth;
		int height = dimen.mHeight;
		int rowNum = dimen.mRowCnt;
		int colNum = dimen.mColCnt;

		mWidth = width;
		mHeight = height;		
		// The cell width divides by the column count and the cell height by the row count; e.g.
		// width 720 and colNum 4 give 180.
		mCellWidth = (float)width / colNum;
		mCellHeight = (float)height / rowNum;		
		mRowNum = rowNum;
		mColNum = colNum;
		
        int[] dim = new int[2];
        dim[0] = colNum;
        dim[1] = rowNum;
        mContentCurPage = (SView[][])Array.newInstance(SView.class, dim);

        dim = new int[2];
        dim[0] = colNum;
        dim[1] = rowNum;
        mContentNextPage = (SView[][])Array.newInstance(SView.class, dim);

        dim = new int[2];
        dim[0] = colNum;
        dim[1] = rowNum;
        mContentPrevPage = (SView[][])Array.newInstance(SView.class, dim);
	}
    
    private float getOffsetFromPageLeft(int cx, int cy) {        
        return cx * mCellWidth;
    }
    
    private float getOffsetFromPageTop(int cx, int cy) {
        return cy * mCellHeight;
    }
    
    private float getOffsetFromPageRight(int cx, int cy) {        
        return (-mColNum + cx) * mCellWidth;
    }
    
    /**
     * mHeight / 2 uses integer division; e.g. y = 1, a cell height of 300 and a height of 1200
     * give -300.
     */
    private float getOffsetFromPageVMiddle(int cx, int cy) {
        return getOffsetFromPageTop(cx, cy) - mHeight/2;
    }

    /**
     * Resets each cell's matrix and nulls its slot, so a grid that is not refilled on the next
     * frame stays empty.
     */
    private void clearPageContentEF(SView[][] content) {    	
    	if(content != null) {
	        int rowNum = mRowNum;
	        int colNum = mColNum;
	
	        for (int x = 0; x < colNum; x++) {
	            for (int y = 0; y < rowNum; y++) {
	                SView sv = content[x][y];
	                if(sv != null) {
	                	Matrix m = sv.getEffectMatrix();
	                    m.reset();
	                    sv.onEffectMatrixChange();
	                    content[x][y] = null;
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
    
    SView[][] mContentCurPage;
    SView[][] mContentNextPage;
    SView[][] mContentPrevPage;
    public void setFactor(float factor) {
        // Does nothing until start has allocated the grids.
        if (mContentCurPage != null) {
        	clearPageContentEF(mContentCurPage);
        	clearPageContentEF(mContentPrevPage);
        	clearPageContentEF(mContentNextPage);
        	
        	Effectee ee = mEE;
        	int pageIndex = ee.getCurPageIndex();
        	ee.getPageContent(pageIndex, mContentCurPage);
        	// No wrap-around: at the first or last page, that neighbour's grid stays empty after
        	// the clear, and its loop skips every cell.
        	if(pageIndex > 0) {
            	ee.getPageContent(pageIndex - 1, mContentPrevPage);
        	}
        	if(pageIndex < ee.getPageCount() - 1) {
            	ee.getPageContent(pageIndex + 1, mContentNextPage);
        	}

        	SView sv;
        	float offsetX, offsetY;
        	int rowNum = mRowNum;
        	int colNum = mColNum;
        	int width = mWidth; 
        	int height = mHeight;
        	
            Debug.f("factor="+factor+";pageIndex="+pageIndex);
            for (int x = 0; x < colNum; x++) {
                for (int y = 0; y < rowNum; y++) {
                	sv = mContentPrevPage[x][y];
                    if (sv != null) {
                    	if (factor > 0) {
                    		// The right-edge offset is moved one page width over; with width 720,
                    		// colNum 4, a cell width of 180 and x = 1 it is 720 - 540 = 180.
                    		offsetX = width + getOffsetFromPageRight(x, y);
	                        offsetY = getOffsetFromPageVMiddle(x, y);
	                        // rotate each cell of the previous page around a pivot at its offset
	                        mCamera.save();
	                        mCamera.rotateY(90*(1 - factor));                        
	                        Matrix m = sv.getEffectMatrix();
	                        mCamera.getMatrix(m); 
	                        mCamera.restore();
	                        // The matrix is T(width*factor - offset) * camera * T(offset), so the
	                        // turn pivots at (-offsetX, -offsetY) in cell coordinates; 90*(1 -
	                        // factor) goes from edge-on at 0 to flat at 1.
	                        m.preTranslate(offsetX, offsetY);
	                        m.postTranslate(width*factor - offsetX, -offsetY);
	                        sv.onEffectMatrixChange();
                    	}
                    }
                }
            }
            
            for (int x = 0; x < colNum; x++) {
                for (int y = 0; y < rowNum; y++) {
                    sv = mContentCurPage[x][y];
                    if(sv != null) {
	                    if (factor > 0) {
	                        offsetX = getOffsetFromPageLeft(x, y);
	                        offsetY = getOffsetFromPageVMiddle(x, y);
	                        mCamera.save();
	                        // As the previous page flattens, the current page turns away, reaching
	                        // 90 degrees at factor 1.
	                        mCamera.rotateY(90*factor);                        
	                        Matrix m = sv.getEffectMatrix();
	                        mCamera.getMatrix(m); 
	                        mCamera.restore();
	                        m.preTranslate(offsetX, offsetY);
	                        m.postTranslate(width*factor - offsetX, -offsetY);
	                        sv.onEffectMatrixChange();
	                    } else if (factor < 0) {
	                        // Toward the next page every cell shares the pivot (width, height/2),
	                        // so the page turns as one by a negative angle.
	                        offsetX = -width;
	                        offsetY = -height/2;
	                        mCamera.save();
	                        mCamera.rotateY(90*factor);
	                        Matrix m = sv.getEffectMatrix();
	                        mCamera.getMatrix(m); 
	                        mCamera.restore();
	                        m.preTranslate(offsetX, offsetY);
	                        m.postTranslate(width*factor - offsetX, -offsetY);
	                        sv.onEffectMatrixChange();
	                    }
                    }
                }
            }
            
            for (int x = 0; x < colNum; x++) {
                for (int y = 0; y < rowNum; y++) {
                    sv = mContentNextPage[x][y];
                    if (sv != null) {
                    	if (factor < 0) {
                    		 offsetX = -width;
	                        offsetY = -height/2;
                            mCamera.save();
                            // The next page turns in from 90 degrees at factor 0 to flat at factor
                            // -1, about the same pivot as the current page.
                            mCamera.rotateY(90*(1 + factor));
                            Matrix m = sv.getEffectMatrix();
                            mCamera.getMatrix(m); 
                            mCamera.restore();
                            m.preTranslate(offsetX, offsetY);
                            m.postTranslate(width*factor - offsetX, - offsetY );
                            sv.onEffectMatrixChange();
                    	}
                    }
                }
            }        
        }
    }

	/**
	 * There is nothing to refresh, because setFactor reads the current index and refetches all
	 * cells on every call.
	 */
	public void onPageIndexChange() {
	}

}
