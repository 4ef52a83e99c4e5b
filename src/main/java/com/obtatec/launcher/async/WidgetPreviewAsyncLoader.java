/*
 * Builds a preview bitmap for an AppWidgetProviderInfo in the background. The worker estimates the
 * widget's span, then calls getWidgetPreview with a limit of the whole grid: cell size times the
 * column and row counts. getWidgetPreview uses the provider's preview image scaled to fit, or
 * draws a fallback made of a default background for spans other than 1x1 plus the provider's icon
 * centred on top. setWidgetInfo must run before the task starts, because the cell sizes and info
 * are read when load runs.
 */
package com.obtatec.launcher.async;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.utils.Utilities;

public class WidgetPreviewAsyncLoader extends ImageAsyncLoader{
	private static final String TAG = "WidgetPreviewAsyncLoader";
	
	/**
	 * Padding around the fallback icon, as a fraction of ICON_SIZE; an icon size of 72 would give
	 * a minOffset of 18.
	 */
	public static final float sWidgetPreviewIconPaddingPercentage = 0.25f;

    /**
     * Reassigned with the default background drawable each time a fallback is drawn for a span
     * other than 1x1.
     */
    public Drawable mDefaultWidgetBackground;

    /**
     * Cell size in pixels; spans are multiplied by it to get preview sizes and the grid limit.
     */
    int mCellWidth;
    int mCellHeight;
    AppWidgetProviderInfo mWidgetInfo;
	
	public void setWidgetInfo(AppWidgetProviderInfo info, int cellWidth, int cellHeight){
		mWidgetInfo = info;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
	}
	
	public WidgetPreviewAsyncLoader(){
		setWorker(new AsyncLoaderWorker() {
			
			@Override
			public Drawable load() {
				// Element 0 of the estimated span is passed as the horizontal span and element 1
				// as the vertical. The limit is the whole grid, so 100-pixel cells with 4 columns
				// give a maxWidth of 400.
				Bitmap  b = getWidgetPreview(mWidgetInfo,
						Widget.estimateSpan(mWidgetInfo)[0], Widget.estimateSpan(mWidgetInfo)[1],
						mCellWidth * LauncherSettings.COLUMN_NUM, mCellHeight * LauncherSettings.ROW_NUM);
				return new CDrawable(b);
			}
		});
	}
	
	public WidgetPreviewAsyncLoader(AppWidgetProviderInfo info, int cellWidth, int cellHeight) {
		this();
		setWidgetInfo(info, cellWidth, cellHeight);
	}



    public Bitmap getWidgetPreview(AppWidgetProviderInfo providerInfo, int cellHSpan, int cellVSpan, int maxWidth,
                int maxHeight) {
        // Load the preview image if possible
        String packageName = providerInfo.provider.getPackageName();

        int iconId = providerInfo.icon;

        int previewImage = providerInfo.previewImage;
        PackageManager mPackageManager = G.mLauncherApp.getPackageManager();
        ComponentName provider = providerInfo.provider;
        int appIconSize = LauncherSettings.ICON_SIZE;
        
        // A negative limit means no limit on that axis.
        if (maxWidth < 0) maxWidth = Integer.MAX_VALUE;
        if (maxHeight < 0) maxHeight = Integer.MAX_VALUE;

        Drawable drawable = null;
        // A previewImage of 0 means none is declared; a failed load is logged and takes the same
        // fallback path.
        if (previewImage != 0) {
            drawable = mPackageManager.getDrawable(packageName, previewImage, null);
            if (drawable == null) {
                Log.w(TAG, "Can't load widget preview drawable 0x" +
                	    Integer.toHexString(previewImage) + " for provider: " + provider);
            }
        }

        boolean widgetPreviewExists = (drawable != null);
        int previewWidth;
	 int previewHeight;
        if (widgetPreviewExists) {
            previewWidth = drawable.getIntrinsicWidth();
            previewHeight = drawable.getIntrinsicHeight();
            // A real preview is also capped to its own span's area; 2 columns of 100 pixels cap
            // the width at 200.
            maxWidth = Math.min(maxWidth, estimateCellWidth(cellHSpan));
            maxHeight = Math.min(maxHeight, estimateCellHeight(cellVSpan));            
        } else {
            previewWidth = estimateCellWidth(cellHSpan);
            previewHeight = estimateCellHeight(cellVSpan);
            // Square spans ignore the cell size. 1x1 gives the icon plus 2 minOffsets, and larger
            // squares give the icon plus 4, so icon 72 with minOffset 18 gives 108 or 144.
            // Non-square spans keep the cell-based size.
            if (cellHSpan == cellVSpan) {
                int minOffset = (int) (appIconSize * sWidgetPreviewIconPaddingPercentage);
                if (cellHSpan <= 1) {
                    previewWidth = appIconSize + (minOffset * 2);
                    previewHeight = appIconSize + (minOffset * 2);
                } else {
                    previewWidth = appIconSize + (minOffset * 4);
                    previewHeight = appIconSize + (minOffset * 4);
                }
            }
        }

        // Width is fitted first, then height is checked against the width-scaled height, which
        // keeps the aspect ratio. For example, 300x150 with limits of 200x200 gives a scale of
        // 0.667 and a size of 200x100.
        float scale = 1f;
        if (previewWidth > maxWidth) {
            scale = maxWidth / (float) previewWidth;
        }
        if (previewHeight * scale > maxHeight) {
            scale = maxHeight / (float) previewHeight;
        }
        if (scale != 1f) {
            previewWidth = (int) (scale * previewWidth);
            previewHeight = (int) (scale * previewHeight);
        }

        // Render the default widget preview
        Bitmap preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        if (widgetPreviewExists) {
            Utilities.renderDrawableToBitmap(drawable, preview, 0, 0, previewWidth, previewHeight);
        } else {
            // iconScale shrinks the icon when the short side is smaller than icon plus padding,
            // and never enlarges it. A short side of 90 with icon 72 and minOffset 18 gives
            // 90/108, about 0.83.
            int minOffset = (int) (appIconSize * sWidgetPreviewIconPaddingPercentage);
            int smallestSide = Math.min(previewWidth, previewHeight);
            float iconScale = Math.min((float) smallestSide
                    / (appIconSize + 2 * minOffset), 1f);

            // A 1x1 fallback gets no background, leaving the bare icon on the new transparent
            // bitmap.
            if (cellHSpan != 1 || cellVSpan != 1) {
                mDefaultWidgetBackground = G.sRes
                        .getDrawable(R.drawable.default_widget_preview_holo);
                Utilities.renderDrawableToBitmap(mDefaultWidgetBackground, preview, 0, 0,
                        previewWidth, previewHeight);
            }

            Drawable icon = null;
            try {
                // draw the widget icon
                int hoffset = (int) ((previewWidth / 2) - ((appIconSize * iconScale) / 2));
                int yoffset = (int) ((previewHeight / 2) - ((appIconSize * iconScale) / 2));

                // A non-positive icon id, or a lookup that returns null, falls back to the
                // launcher's default application icon.
                if(iconId > 0) 
                	icon = G.getDrawableByFullRes(packageName, iconId);
                
                if(icon == null)
                	icon = G.getDrawable(R.drawable.ic_launcher_application);
                
                Utilities.renderDrawableToBitmap(icon, preview, hoffset, yoffset,
                        (int) (appIconSize * iconScale), (int) (appIconSize * iconScale));
            } catch (Resources.NotFoundException e) {
            	
            }
        }

        return preview;
    }
    
    /**
     * Return the desired width for a given number of cells.
     * @param hSpan the number of cells
     * @return the desired width
     */
    public int estimateCellWidth(int hSpan) {
    	// Returns 0 until setWidgetInfo has set the cell width.
    	return mCellWidth * hSpan;
    }

    /**
     * Return the desired height for a given number of cells.
     * @param vSpan the number of cells
     * @return the desired height
     */
    public int estimateCellHeight(int vSpan) {
    	return mCellHeight * vSpan;
    }
}
