/*
 * Bitmap and drawable conversions for icons: a drawable rendered into a new bitmap, a stored icon
 * blob turned back into a CDrawable, and one bitmap laid over another.
 */
package com.obtatec.launcher.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;

public class ImageUtil {

    /**
     * Renders the drawable at its intrinsic size (at least one pixel each way) into a new mutable
     * ARGB_8888 bitmap that the caller owns and may draw on or recycle. Null gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    /**
     * The record's icon blob as a drawable, or null when it has none.
     */
    public static CDrawable getDrawableFromAr(ActiveRecord ar) {
        return getDrawableFromByteArray(ar.getAsByteArray("icon"));
    }

    /**
     * Decodes a stored image (as written by DataModel.flattenBitmap); null or undecodable data
     * gives null.
     */
    public static CDrawable getDrawableFromByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap != null ? new CDrawable(bitmap) : null;
    }

    /**
     * A new bitmap the size of background, with front stretched over the whole of it. A null
     * front (a resource that is no bitmap) leaves just the copy of background.
     */
    public static Bitmap mergeBitmap(Bitmap background, Bitmap front) {
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        if (front != null) {
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(front, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    null);
        }
        return result;
    }
}
