/*
 * Paints glows around the opaque shape of a bitmap. applyOuterBlur adds a soft glow just outside
 * the shape and keeps the content; applyMediumExpensiveOutlineWithBlur replaces the content by its
 * outline: a soft glow in one colour and a thin sharp edge in another. Blur radii scale with the
 * display density in G.
 */
package com.obtatec.launcher.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.obtatec.launcher.manager.G;

public class HolographicOutlineHelper {
    private static final float OUTER_BLUR_RADIUS = 6.0f;
    private static final float MEDIUM_BLUR_RADIUS = 4.0f;
    private static final float THIN_BLUR_RADIUS = 1.0f;

    private final Paint mHolographicPaint = new Paint();
    private final Paint mBlurPaint = new Paint();
    private final BlurMaskFilter mOuterBlurMaskFilter;
    private final BlurMaskFilter mMediumBlurMaskFilter;
    private final BlurMaskFilter mThinBlurMaskFilter;

    public HolographicOutlineHelper() {
        final float scale = G.mDensity;
        mOuterBlurMaskFilter = new BlurMaskFilter(scale * OUTER_BLUR_RADIUS,
                BlurMaskFilter.Blur.OUTER);
        mMediumBlurMaskFilter = new BlurMaskFilter(scale * MEDIUM_BLUR_RADIUS,
                BlurMaskFilter.Blur.OUTER);
        mThinBlurMaskFilter = new BlurMaskFilter(scale * THIN_BLUR_RADIUS,
                BlurMaskFilter.Blur.OUTER);

        mHolographicPaint.setFilterBitmap(true);
        mHolographicPaint.setAntiAlias(true);
        mBlurPaint.setFilterBitmap(true);
        mBlurPaint.setAntiAlias(true);
    }

    /**
     * Draws a glow of the colour around the bitmap's opaque pixels, in place; the bitmap must be
     * mutable. Glow that falls outside the bitmap is cut off.
     */
    public void applyOuterBlur(Bitmap bitmap, int color) {
        Bitmap glowShape = bitmap.extractAlpha();
        int[] offset = new int[2];
        mBlurPaint.setMaskFilter(mOuterBlurMaskFilter);
        Bitmap glow = glowShape.extractAlpha(mBlurPaint, offset);

        Canvas canvas = new Canvas(bitmap);
        mHolographicPaint.setColor(color);
        canvas.drawBitmap(glow, offset[0], offset[1], mHolographicPaint);

        glow.recycle();
        glowShape.recycle();
    }

    /**
     * Clears srcDst (through its canvas) and leaves only the outline of its former shape: a medium
     * blur in color and a thin edge in outlineColor.
     */
    public void applyMediumExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor) {
        Bitmap glowShape = srcDst.extractAlpha();

        int[] mediumOffset = new int[2];
        mBlurPaint.setMaskFilter(mMediumBlurMaskFilter);
        Bitmap mediumOuterBlur = glowShape.extractAlpha(mBlurPaint, mediumOffset);

        int[] thinOffset = new int[2];
        mBlurPaint.setMaskFilter(mThinBlurMaskFilter);
        Bitmap thinOuterBlur = glowShape.extractAlpha(mBlurPaint, thinOffset);

        srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        mHolographicPaint.setColor(color);
        srcDstCanvas.drawBitmap(mediumOuterBlur, mediumOffset[0], mediumOffset[1],
                mHolographicPaint);
        mHolographicPaint.setColor(outlineColor);
        srcDstCanvas.drawBitmap(thinOuterBlur, thinOffset[0], thinOffset[1], mHolographicPaint);

        thinOuterBlur.recycle();
        mediumOuterBlur.recycle();
        glowShape.recycle();
    }
}
