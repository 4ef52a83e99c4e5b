/*
 * Draws one line of text inside its box. It measures the string with its own TextPaint, places it
 * by the alignment flags, and cuts overflowing text at the box width with a fading right edge. The
 * fade shader, its matrix, its paint and the fade width are static, and every setTextColor
 * rebuilds them. So the shadow color set last by any instance drives the fade for all instances.
 * setTextSize recomputes text height and baseline, and setText, setTextSize and setPadding each
 * run layout and invalidate so mPos stays current.
 */
package com.obtatec.launcher.sview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.SystemProperties;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewConfiguration;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.Utilities;

import java.io.File;

public class TextSView extends SView {
    public static final String LOG_TAG = "TextSView";

    public static final boolean DEBUG = false;

    /**
     * Shared by all instances. onDraw paints the fade gradient with it over the overflowing text's
     * right end.
     */
    private static final Paint sShaderPaint = new Paint();

    private static final TextPaint sTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final Paint.FontMetricsInt sFontMetricsInt = new Paint.FontMetricsInt();

    private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private String mText;

    public static final int TEXT_SIZE_SMALL = -1;
    public static final int TEXT_SIZE_MEDIUM = -2;
    public static final int TEXT_SIZE_LARGE = -3;

    /**
     * Scaled fading edge length from ViewConfiguration, refreshed each time setTextShader runs.
     */
    private static float sFadingEdgeWidth;

    private static Shader sShader;

    /**
     * Set in layout when breakText fits fewer characters than the text has. It makes onDraw take
     * the fading path.
     */
    private boolean mIsTextOverflow;

    /**
     * DST_OUT keeps the text only where the gradient is transparent, so the opaque end of the
     * gradient erases the text. Unlike the s prefix suggests, each instance has its own.
     */
    private Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private int mTextColor = LauncherSettings.mTextColor;

    /**
     * XOR flips the RGB bits and keeps alpha, so 0xFFFFFFFF gives 0xFF000000. The constructors
     * then overwrite it through setTextColor.
     */
    private int mTextShadowColor = mTextColor ^ 0xffffff;

    private boolean mbHasUnderline;

    public int mPadding;

    private static Matrix sMatrix;

    /**
     * Baseline offset from the box top, equal to -ascent. It stays at MAX_VALUE until
     * calcTextHeight runs.
     */
    private int mTextDrawY = Integer.MAX_VALUE;

    private static final int INVALID_VALUE = Integer.MAX_VALUE;

    public static final String FONT_PATH = "/data/misc/gionee/fonts/gionee_font.ttf";
    public static final String SUPPORT_FONT_CHANGE = "ro.gn.fonttype.change.support";

    private int mTextHeight = Integer.MAX_VALUE;

    @Deprecated
    private static int sTextHeight;

    @Deprecated
    public static boolean bInitStaticFields = false;

    @Deprecated
    private boolean mbClip = true;

    public TextSView() {
        super();
        // The typeface is applied before the size, so the metrics computed by setTextSize use the
        // custom font. mText is still null here, so the layout calls return early.
        setTypeface(mTextPaint);
        setTextSize(LauncherSettings.TEXT_SIZE);
        setTextColor(LauncherSettings.mTextColor, LauncherSettings.mTextShadowColor);
    }

    public TextSView(TextSView textSView) {
        super(textSView);
        // The text, overflow flag, underline, size and colors are copied from the source. Padding
        // is not.
        mText = textSView.mText;
        mIsTextOverflow = textSView.mIsTextOverflow;
        mbHasUnderline = textSView.mbHasUnderline;
        setTypeface(mTextPaint);
        setTextSize(textSView.mTextPaint.getTextSize());
        setTextColor(textSView.mTextPaint.getColor(), textSView.mTextShadowColor);
    }

    /**
     * Uses the shared static metrics object as scratch. Example: ascent -28 and descent 7 give a
     * height of 35 and a baseline of 28.
     */
    private void calcTextHeight(final Paint textPaint) {
        textPaint.getFontMetricsInt(sFontMetricsInt);
        mTextHeight = sFontMetricsInt.descent - sFontMetricsInt.ascent;
        Log.d(LOG_TAG, "mTextHeight=" + mTextHeight);
        mTextDrawY = -sFontMetricsInt.ascent;
    }

    private static int getFadingEdgeWidth() {
        Context ctx = G.mLauncherApp;
        return ViewConfiguration.get(ctx).getScaledFadingEdgeLength();
    }

    @Deprecated
    public static int getHeight() {
        return sTextHeight;
    }

    @Deprecated
    private int getInstanceDrawY() {
        return mTextDrawY;
    }

    /**
     * Measures with a fresh default Paint, with no custom typeface, and rounds the float height
     * up.
     */
    public static int getPreferredHeight(final float textSize) {
        final Paint paint = new Paint();
        paint.setTextSize(textSize);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    private void setTextShader(final Paint paint, final int textShadowColor) {
        // The gradient runs from transparent at x = 0 to the shadow color at x = 1. onDraw
        // stretches it over the fade width through sMatrix.
        sShader = new LinearGradient(0, 0, 1, 0, Color.TRANSPARENT, textShadowColor,
                Shader.TileMode.CLAMP);
        sMatrix = new Matrix();
        sShader.setLocalMatrix(sMatrix);
        sShaderPaint.setShader(sShader);
        sShaderPaint.setXfermode(sXfermode);
        sFadingEdgeWidth = getFadingEdgeWidth();
    }

    private void setTextShadow(final int textShadowColor) {
        mTextPaint.setShadowLayer(1.0f, 1.0f, 1.0f, textShadowColor);
    }

    private TextPaint setTypeface(final TextPaint textpaint) {
        // The font file is loaded only when the system property reads "yes" and the file exists.
        // On failure the error is logged and the paint keeps its previous typeface.
        if (SystemProperties.get(SUPPORT_FONT_CHANGE, "no").equals("yes")) {
            File file = new File(FONT_PATH);
            if (file.exists()) {
                try {
                    textpaint.setTypeface(Typeface.createFromFile(file));
                } catch (Exception exception) {
                    Log.e(LOG_TAG, " Typeface error", exception);
                }
            }
        }
        return textpaint;
    }

    @Override
    public TextSView copy() {
        return new TextSView(this);
    }

    public int getInstanceHeight() {
        return mTextHeight;
    }

    @Deprecated
    public int getPreferWidth() {
        return getPreferredWidth();
    }

    /**
     * Returns 0 for null text, otherwise the measured width rounded up.
     */
    public int getPreferredWidth() {
        int ret = 0;
        if (mText != null) {
            int len = mText.length();
            ret = (int) Math.ceil(mTextPaint.measureText(mText, 0, len));
        }
        return ret;
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    public String getText() {
        return mText;
    }

    public int getTextHeight() {
        return mTextHeight;
    }

    @Override
    public void layout() {
        // mPos: [2],[3] view size; [4],[5] text offset; [6],[7] text size
        if (mText == null || mPos[2] <= 0 || mPos[3] <= 0)
            return;

        // breakText tells how many characters fit in width mPos[2]. mPos[6] is the fitted width,
        // and mPos[7] is the text height capped at the box height. Centering ignores mPadding,
        // while right and left alignment apply it. Example: box 100, fitted 60 and padding 4 give
        // offset 36 when right-aligned.
        super.layout();
        mIsTextOverflow = false;
        float[] outMeasuredWidth = new float[1];
        int measuredCnt = mTextPaint.breakText(mText, true, mPos[2], outMeasuredWidth);
        int measuredWidth = (int) outMeasuredWidth[0];
        if (measuredCnt < mText.length())
            mIsTextOverflow = true;
        mPos[6] = (int) outMeasuredWidth[0];
        mPos[7] = mTextHeight;
        if (mPos[7] > mPos[3])
            mPos[7] = mPos[3];
        if (isAlignHCenter())
            mPos[4] = (mPos[2] - measuredWidth) / 2;
        else if (isAlignRight())
            mPos[4] = mPos[2] - measuredWidth - mPadding;
        else
            mPos[4] = mPadding;

        if (isAlignVCenter())
            mPos[5] = (mPos[3] - mPos[7]) / 2;
        else if (isAlignBottom())
            mPos[5] = mPos[3] - mPos[7];
        else
            mPos[5] = 0;
    }

    @Override
    public void onDraw(final Canvas c) {
        if (mText != null) {
            int[] pos = mPos;
            int height = getTextHeight();
            if (height > mPos[3])
                height = mPos[3];
            // Both branches push exactly one save, so the single restore below balances either
            // path.
            if (mIsTextOverflow) {
                // Example: fitted width 90 and fade width 12 make the gradient cover x = 78 to 90,
                // erasing the text more strongly toward the cut.
                final float x = pos[6] - sFadingEdgeWidth;
                // clip, alpha layer and clip-to-layer save flags
                int flag = 22;
                c.saveLayer(0, 0, pos[6], height, null, flag);
               
                // Scaling maps the gradient's unit width onto the fade width, and the translation
                // moves its start to x.
                sMatrix.setScale(sFadingEdgeWidth, 1.0f);
                sMatrix.postTranslate(x, 0);
                sShader.setLocalMatrix(sMatrix);

                sShaderPaint.setXfermode(sXfermode);

                c.drawText(mText, 0, mTextDrawY, mTextPaint);
                c.drawRect(x, 0, pos[6], height,
                        sShaderPaint);
            } else {
                c.save(Canvas.CLIP_SAVE_FLAG);
                if (mbClip) {
                    c.clipRect(0, 0, pos[6], height);
                }

                c.drawText(mText, 0, mTextDrawY, mTextPaint);
            }

            // The underline spans the fitted width just above the capped text height.
            if (mbHasUnderline) {
                c.drawLine(0, pos[7] - 1, pos[6], pos[7] - 1, mTextPaint);
            }

            c.restore();
        }
    }

    public void setClipable(boolean b) {
        // Affects only drawing without overflow. The fading path always limits drawing to its
        // layer.
        mbClip = b;
    }

    public void setUglyClipRect() {
    }

    public void setPadding(int padding) {
        // Lays out at once so the new padding moves the text offset.
        mPadding = padding;
        layout();
        invalidate();
    }

    /**
     * Accepts only the three negative TEXT_SIZE constants and throws IllegalArgumentException for
     * any other value.
     */
    public void setPredefinedTextSize(int size) {
        final Context context = G.mLauncherActivity;
        final Resources.Theme theme = context.getTheme();
        if (TEXT_SIZE_MEDIUM == size)
            setTextSize(Utilities.getThemeTextSize(theme, context, TEXT_SIZE_MEDIUM));
        else if (TEXT_SIZE_SMALL == size)
            setTextSize(Utilities.getThemeTextSize(theme, context, TEXT_SIZE_SMALL));
        else if (TEXT_SIZE_LARGE == size)
            setTextSize(Utilities.getThemeTextSize(theme, context, TEXT_SIZE_LARGE));
        else
            throw new IllegalArgumentException("Unknown size");
    }

    public void setText(final String text) {
        // Unchanged text skips the relayout. Setting null over existing text stores null, and
        // layout then returns early.
        if (mText == null || !mText.equals(text)) {
            mText = text;
            layout();
            invalidate();
        }
    }

    public void setTextColor(int color, int textShadowColor) {
        // Builds the paint from sTextPaint if it is missing. It also rebuilds the shared fade
        // shader and sets a 1-pixel shadow offset down and to the right, both in the shadow color.
        if (mTextPaint == null) {
            mTextPaint = new TextPaint(sTextPaint);
        }
        mTextColor = color;
        mTextPaint.setColor(mTextColor);
        mTextShadowColor = textShadowColor;

        setTextShader(mTextPaint, mTextShadowColor);

        setTextShadow(mTextShadowColor);
        invalidate();

    }

    public void setTextColor(int color, int textShadowColor, boolean flag) {
        mTextColor = color;
        mTextPaint.setColor(color);
        // When flag is false the shadow color becomes 0, which is fully transparent. The shadow
        // disappears, and because DST_OUT depends only on alpha, the fade no longer erases
        // anything.
        if (flag)
            mTextShadowColor = textShadowColor;
        else
            mTextShadowColor = 0;

        setTextShader(mTextPaint, mTextShadowColor);
        setTextShadow(mTextShadowColor);
        invalidate();
    }

    public void setTextSize(float textSize) {
        // Metrics must be recomputed before layout, because layout reads mTextHeight.
        mTextPaint.setTextSize(textSize);
        calcTextHeight(mTextPaint);

        layout();
        invalidate();
    }

    public void setUnderLine(final boolean hasUnderline) {
        // No invalidate here. The change shows on the next draw.
        mbHasUnderline = hasUnderline;
    }

}
