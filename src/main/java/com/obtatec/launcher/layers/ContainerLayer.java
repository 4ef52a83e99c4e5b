/*
 * Draws a grid of crosshair images at the corners of a table of cells, clipped to the layer's
 * rectangle. setLayout fixes the grid and cell sizes and allocates the position arrays that layout
 * fills and onDraw reads.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;

public class ContainerLayer extends Layer
{
	
	/**
	 * One drawable is shared by every instance and loaded by the first no-argument constructor;
	 * its bounds are reset before each draw.
	 */
	private static CDrawable sCrossImgBgArray;
	private int [] mCrossImgPosX;
	private int [] mCrossImgPosY;
	private int mCrossImageWidthArray;
	private int mCrossImageHeightArray;
	private int  mRowNum = LauncherSettings.ROW_NUM;
    private int  mColNum = LauncherSettings.COLUMN_NUM; 
	private int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
	private int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;

	public ContainerLayer()
	{
		if( sCrossImgBgArray == null) {
			sCrossImgBgArray = G.getDrawable(R.drawable.gn_gardening_crosshairs);
		}
	}
	
	public ContainerLayer( ContainerLayer src)
	{
		super( src);
		mRowNum = src.mRowNum;
		mColNum = src.mColNum;
		CELL_WIDTH = src.CELL_WIDTH;
		CELL_HEIGHT = src.CELL_HEIGHT;
		mCrossImageWidthArray = src.mCrossImageWidthArray;
		mCrossImageHeightArray = src.mCrossImageHeightArray;
		mCrossImgPosX = src.mCrossImgPosX != null ? src.mCrossImgPosX.clone() : null;
		mCrossImgPosY = src.mCrossImgPosY != null ? src.mCrossImgPosY.clone() : null;
	}

	public void setLayout(int rowNum, int colNum, int cellWidth, int cellHeigth) {
		// Corners outnumber cells by one in each direction, so 3 rows and 4 columns give 4 by 5
		// crosshairs.
		mRowNum = rowNum + 1;
        mColNum = colNum + 1;
        CELL_WIDTH = cellWidth;
	    CELL_HEIGHT = cellHeigth;
	    mCrossImgPosX = new int[colNum+1];
	    mCrossImgPosY = new int[rowNum+1];

	    layout();
	}
	
	@Override
	public void layout() {
		super.layout();
		mCrossImageWidthArray = sCrossImgBgArray.getIntrinsicWidth( );
		mCrossImageHeightArray = sCrossImgBgArray.getIntrinsicHeight( );

		for (int i =0;i<mColNum;i++){
			// With a cell width of 100 and 5 column corners, the x positions are 0, 100, 200, 300
			// and 400.
			mCrossImgPosX[i] = CELL_WIDTH*i;
		}

		for (int j = 0;j< mRowNum;j++){
			mCrossImgPosY[j] = CELL_HEIGHT*j;
		}
		return;
	}

	@Override
	public void onDraw( Canvas c )
	{
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(0,0,this.mPos[2],this.mPos[3]);

		for (int j = 0;j<mRowNum;j++){
			for (int i =0;i<mColNum;i++){
				if(sCrossImgBgArray != null ) {
					// Each image is centred on its corner, so at the left and top edges half of it
					// lies below zero and is clipped.
					sCrossImgBgArray.setBounds(mCrossImgPosX[i]-mCrossImageWidthArray/2, mCrossImgPosY[j]-mCrossImageHeightArray/2,
							mCrossImgPosX[i]+mCrossImageWidthArray/2, mCrossImgPosY[j]+mCrossImageHeightArray/2);
					sCrossImgBgArray.draw(c);
					}

			}
		}
		c.restore();
	}

	public String getTag()
	{
		return "ContainerLayer";
	}

	@Override
	public SView copy() 
	{
		// Copies through the copy constructor, which copies the grid and position arrays.
		return new ContainerLayer( this);
	}
}
