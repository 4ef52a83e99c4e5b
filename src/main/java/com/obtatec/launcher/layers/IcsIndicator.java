/*
 * Slides one scrubber image across a bar in proportion to the owner's scroll position, then fades
 * it out. The scrubber is sized to one page's share of the width. setPageCount resets the cached
 * owner width and slider height and lays out again. setHotspot maps the scroll position to a
 * translation, and flash restarts the delayed fade after each update.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;

public class IcsIndicator extends Layer implements Indicator {
    public static final String LOG_TAG = "IcsIndicator";
    private ImageSView mSlider = new ImageSView();
    private GnAnimator mSliderAnim;
    private int mSliderH = -1;
    private int mIndicatorOwnerW = -1;
    private int mSliderW;
    private int mIndicatorW;
    private int mPageCount;

    public IcsIndicator() {
        Drawable dr = G.mLauncherActivity.getResources().getDrawable(R.drawable.gn_hotseat_scrubber_holo);
        mSlider.setDrawable(dr);
        mSliderAnim = mSlider.getAnimator();
        add(mSlider);
    }

    @Override
    public void setHotspot(int leftPos, int rightPos, int curLeftPos) {
        // The owner's span is captured on the first call after each setPageCount. A span of zero
        // falls back to the display width.
        if (mIndicatorOwnerW == -1) {
            mIndicatorOwnerW = rightPos - leftPos;
        }
        if (mIndicatorOwnerW == 0) {
            mIndicatorOwnerW = G.mDisplayWidth;
        }

        mSlider.setAlpha(255);

        // Multiplying before dividing keeps integer precision. With a 300-wide bar, 3 pages and a
        // span of 2160, curLeftPos 720 gives 100. The result is clamped to 0..200.
        int tX = mIndicatorW * (curLeftPos - leftPos) / mIndicatorOwnerW;
        if (tX < 0) {
            tX = 0;
        } else if (tX > mIndicatorW - mSliderW) {
            tX = mIndicatorW - mSliderW;
        }

        mSlider.setTranslationX(tX);
        flash();
    }

    @Override
    public SView copy() {
        throw new UnsupportedOperationException("Unsupport copy");
    }

    @Override
    public void setPageCount(int pageCount) {
        mPageCount = pageCount < 1 ? 1 : pageCount;
        mIndicatorOwnerW = -1;
        mSliderH = -1;
        layout();
        invalidate();
        flash();
    }

    @Override
    public void layout() {
        if (mPageCount > 0) {
            super.layout();
            // Integer division leaves a remainder, and the slider is offset by half of it. Width
            // 310 with 3 pages gives a slider 103 wide and a bar 309 wide, and 1/2 rounds down so
            // the slider starts at x=0.
            int sliderW = mPos[2] / mPageCount;
            d("indicatorW:" + sliderW);
            int mod = mPos[2] % mPageCount;
            // setPageCount resets mSliderH to -1, so a height set through setIndicatorHeight
            // before setPageCount is lost, and the slider uses the full height.
            int sliderH = mSliderH == -1 ? mPos[3] : mSliderH;
            mSliderW = sliderW;
            mIndicatorW = sliderW * mPageCount;
            mSlider.setHintSize(sliderW, sliderH);
            mSlider.setSize(sliderW, sliderH);
            mSlider.setPos(mod / 2, 0);
        }

    }

    @Override
    public void onDraw(Canvas c) {
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(new Rect(0, 0, mPos[2], mPos[3]));
        super.onDraw(c);
        c.restore();
    }

    public void setIndicator(CDrawable indicator) {
        mSlider.setDrawable(indicator);
    }

    public void setIndicatorHeight(int height) {
        mSliderH = height;
    }

    public static void d(String msg) {
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    @Override
    public void flash() {
        // Cancels any running fade first, then waits 500 ms and fades alpha from 1 to 0 over 1000
        // ms.
        mSliderAnim.cancel(false);
        mSliderAnim.duration(1000)
        .a(1.0f, 0.0f)
        .startDelayed(500, false, null);
    }

}
