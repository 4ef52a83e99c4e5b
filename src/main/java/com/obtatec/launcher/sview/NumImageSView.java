/*
 * Draws a number badge: a background drawable with a centered white count, pinned to the top-right
 * of the view's area. setBgDrawable and setNumDrawable each re-run layout and then invalidate, so
 * the text coordinates and offsets always follow the current drawable and number. The copy
 * constructor reuses the source's paint, rect and drawable objects, so copies share them with the
 * original.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.cache.CDrawable;

public class NumImageSView extends SView {
    /**
     * Shared by every instance and refilled by each constructor from the same text size, so its
     * ascent and descent match the badge font.
     */
    private static final Paint.FontMetricsInt sFontMetricsInt = new Paint.FontMetricsInt();
    private CDrawable mDrawableBg = null;
    private Rect mDrawRect = new Rect();
    private int mWidthHint = 0;
    private int mHeightHint = 0;
    private TextPaint sTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mNum;
    private float mNumPosX;
    private float mNumPoxY;

    public NumImageSView() {        
        final TextPaint tPaint = sTextPaint;
        tPaint.setTextSize(LauncherSettings.MISS_CALL_AND_Mms_Size);
        tPaint.setColor(0xFFFFFFFF);
        tPaint.getFontMetricsInt(sFontMetricsInt);
        tPaint.setTextAlign(Paint.Align.CENTER);
    }

    public NumImageSView(NumImageSView numImageSView) {
        super(numImageSView);
        sTextPaint = numImageSView.sTextPaint;
        mDrawableBg = numImageSView.mDrawableBg;
        mDrawRect = numImageSView.mDrawRect;
        mWidthHint = numImageSView.mWidthHint;
        mHeightHint = numImageSView.mHeightHint;

        mNum = numImageSView.mNum;
        mNumPosX = numImageSView.mNumPosX;
        mNumPoxY = numImageSView.mNumPoxY;
    }

    public void setBgDrawable(CDrawable cdw) {
        mDrawableBg = cdw;
        layout();
        invalidate();
    }

    /**
     * Numbers above 99 become "99+", e.g. 100 shows "99+" while 7 shows "7".
     */
    public void setNumDrawable(int num) {
        String sNum = Integer.toString(num);
        if (num > 99) {
            sNum = "99+";
        }
        mNum = sNum;
        layout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas c) {
        // A "0" text hides the whole badge, background included. Needs setNumDrawable to have run
        // once a background is set, because mNum is read whenever mDrawableBg is non-null.
        if (mDrawableBg != null && !mNum.equals("0")) {
            mDrawableBg.draw(c);
            c.drawText(mNum, mNumPosX, mNumPoxY, sTextPaint);
        }
    }

    @Override
    public void layout() {
        final int[] pos = mPos;
        final int w = pos[2];
        final int h = pos[3];
        // Layout does nothing until the view has a positive size and a background, so the earlier
        // text position stays in place.
        if (w > 0 && h > 0 && mDrawableBg != null) {
            int preferWidth = mWidthHint;
            int preferHeight = mHeightHint;
            // Zero width or height hints fall back to the drawable's intrinsic size.
            if (preferWidth <= 0 || preferHeight <= 0) {
                preferWidth = mDrawableBg.getIntrinsicWidth();
                preferHeight = mDrawableBg.getIntrinsicHeight();
            }
            mNumPosX = preferWidth / 2;
            // Centers text vertically from the font metrics, where ascent is negative. Example:
            // height 30, ascent -12, descent 3 gives 15 - (-9)/2 = 15 - (-4) = 19 with integer
            // division.
            mNumPoxY = preferHeight / 2 - (sFontMetricsInt.ascent + sFontMetricsInt.descent) / 2;

            // pos[4] and pos[5] hold the drawing offset and pos[6] and pos[7] the drawn size.
            // Putting x at w - preferWidth aligns the badge to the right edge, e.g. w 100 and
            // badge 30 give x 70.
            pos[4] = w - preferWidth;
            pos[5] = 0;
            pos[6] = preferWidth;
            pos[7] = preferHeight;

            mDrawRect.set(0, 0, preferWidth, preferHeight);
            mDrawableBg.setBounds(mDrawRect);
        }
    }

    @Override
    public String getTag() {
        return "NumImageSView";
    }

    @Override
    public SView copy() {
        return new NumImageSView(this);
    }
}
