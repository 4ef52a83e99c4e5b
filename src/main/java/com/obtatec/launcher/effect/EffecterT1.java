/*
 * Animates a page swipe cell by cell: each cell view of the current page and of the neighbour
 * being revealed turns about the vertical axis through a Camera, at an angle proportional to the
 * signed swipe fraction, and shifts by width times that fraction. start reads the page and grid
 * size and allocates one cell grid per page. setFactor then refetches the cells of up to three
 * pages from the effectee on every call and transforms them, and end resets them. Neighbours never
 * wrap around.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Array;

public class EffecterT1 extends Effecter {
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
     * bLoop is ignored. Each grid is SView[colNum][rowNum], indexed [x][y] with x below colNum and
     * y below rowNum, which is the order every loop below uses.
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
    
    /**
     * This is negative or zero for every column; x = 1 with colNum 4 and a cell width of 180 gives
     * -540.
     */
    private float getOffsetFromPageRight(int cx, int cy) {        
        return (-mColNum + cx) * mCellWidth;
    }
    
    /**
     * mHeight / 2 uses integer division; e.g. y = 2, a cell height of 300 and a height of 1200
     * give 600 - 600 = 0.
     */
    private float getOffsetFromPageVMiddle(int cx, int cy) {
        return getOffsetFromPageTop(cx, cy) - mHeight/2;
    }

    /**
     * Resets each cell's matrix and nulls its slot, so a cell left out when the grid is refilled
     * neither keeps a transform nor is transformed again.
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
        	// The previous grid is filled only after page 0, and the next grid only before the
        	// last page; otherwise the grid stays empty after the clear and its loop draws
        	// nothing.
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
                    		offsetX = getOffsetFromPageRight(x, y);
                            offsetY = getOffsetFromPageVMiddle(x, y);
                            // rotate each cell of the previous page around a pivot at its offset
                            mCamera.save();
                            mCamera.rotateY(90*(1 - factor)); 
                            Matrix m = sv.getEffectMatrix();
                            mCamera.getMatrix(m); 
                            mCamera.restore();
                            // The result is T(width*factor - offset) * camera * T(offset), so the
                            // turn pivots at (-offsetX, -offsetY) in cell coordinates before the
                            // shift; the angle 90*(1 - factor) takes the page from edge-on at
                            // factor 0 to flat at factor 1.
                            m.preTranslate(offsetX, offsetY); 
                            m.postTranslate(width*factor - offsetX, - offsetY);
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
	                        // The current page turns away as the previous page turns in, reaching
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
	                        // so the whole page turns as one about that edge by a negative angle.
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
                            // -1, about the same shared pivot as the current page.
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
	 * There is nothing to refresh, because setFactor reads the current index and refetches every
	 * cell on each call.
	 */
	public void onPageIndexChange() {
	}
}
