/*
 * A Drawable that paints one Bitmap stretched over its bounds. createCDrawable turns any Drawable
 * into one: a nine-patch keeps its stretching through CNPDrawable, a BitmapDrawable shares its
 * bitmap, and anything else is rendered once into a bitmap of its intrinsic size. The copy
 * constructor shares the bitmap and validator of another instance, so copies of a screen snapshot
 * all show the same pixels. A Validator can redraw the bitmap in place: invalidateSelf marks the
 * drawable dirty and tells the UpdateCallback, and validate (or the next draw) lets the validator
 * paint the bitmap again.
 */
package com.obtatec.launcher.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.obtatec.launcher.utils.ImageUtil;

public class CDrawable extends Drawable {
    /**
     * Told when the drawable has been invalidated; the usual answer is to redraw the owner and
     * call validate.
     */
    public interface UpdateCallback {
        public void invalidateDrawable(Drawable who);
    }

    /**
     * Paints the current content into the bitmap, which keeps its size.
     */
    public interface Validator {
        public void draw(Bitmap bitmap);
    }

    protected Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private UpdateCallback mUpdateCallback;
    private Validator mValidator;
    /**
     * Set by invalidateSelf and cleared by validate; only a drawable with a validator redraws.
     */
    private boolean mInvalid = false;
    /**
     * Free tag for debugging, e.g. the screen a snapshot shows.
     */
    public int debugId;

    protected CDrawable() {
    }

    public CDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Shares the other drawable's bitmap and validator; callbacks and bounds are not copied.
     */
    public CDrawable(CDrawable other) {
        mBitmap = other.mBitmap;
        mValidator = other.mValidator;
    }

    /**
     * Null gives null, and a CDrawable is returned as it is.
     */
    public static CDrawable createCDrawable(Drawable drawable) {
        CDrawable result;
        if (drawable == null) {
            result = null;
        } else if (drawable instanceof CDrawable) {
            result = (CDrawable) drawable;
        } else if (drawable instanceof NinePatchDrawable) {
            result = new CNPDrawable((NinePatchDrawable) drawable);
        } else if (drawable instanceof BitmapDrawable) {
            result = new CDrawable(((BitmapDrawable) drawable).getBitmap());
        } else {
            // A drawable without an intrinsic size (a colour, a shape without size) becomes a
            // single pixel, which still fills the bounds with its colour when stretched.
            result = new CDrawable(ImageUtil.drawableToBitmap(drawable));
        }
        return result;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Frees the bitmap's pixels; the drawable draws nothing until a new bitmap is set.
     */
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void setUpdateCallback(UpdateCallback callback) {
        mUpdateCallback = callback;
    }

    public void setValidator(Validator validator) {
        mValidator = validator;
    }

    public Validator getValidator() {
        return mValidator;
    }

    /**
     * Lets the validator repaint the bitmap if the drawable was invalidated since the last time.
     */
    public void validate() {
        if (mInvalid) {
            mInvalid = false;
            if (mValidator != null && mBitmap != null) {
                mValidator.draw(mBitmap);
            }
        }
    }

    @Override
    public void invalidateSelf() {
        mInvalid = true;
        super.invalidateSelf();
        if (mUpdateCallback != null) {
            mUpdateCallback.invalidateDrawable(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        validate();
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
