/*
 * Draws a background with an "add" glyph centred on it. A click while Mini2DesktopLayer.sStatus is
 * 0 plays a click sound and asks the data model to add a screen, unless nine or more screens
 * already exist. A private TriggerListener, registered by init through enable, swaps in the
 * pressed glyph on press and the normal glyph on press cancel. Each swap re-runs layout and
 * invalidates, so the new drawable gets bounds and is redrawn. The listener ignores scrolls,
 * flings and long presses.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;

import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.Mini2DesktopLayer;
import com.obtatec.launcher.manager.G;

public class AddMiniItemImageSView extends SView {
    private static final String TAG = "AddMiniItemImageSView";
    private CDrawable mAdd;
    private CDrawable mMiniItemBg;
    private int mAddWidth = 0;
    private int mAddHeight = 0;
    private Rect mDrawRect = new Rect();

    private final SelfListener mSelfListener = new SelfListener();
    
    /**
     * bg must not be null, because layout sets its bounds without checking.
     */
    public AddMiniItemImageSView(CDrawable bg) {
        mMiniItemBg = bg;
        init();
    }

    /**
     * Only this method reads the glyph's intrinsic size, so layout keeps centring with the first
     * glyph's size after press and cancel swap drawables.
     */
    private void init() {
        mAdd = G.getDrawable(R.drawable.gn_mini_add);
        mAddWidth = mAdd.getIntrinsicWidth();
        mAddHeight = mAdd.getIntrinsicHeight();
        enable(mSelfListener);
    }

    @Override
    public void onDraw(Canvas c) {
        if (mMiniItemBg != null && mAdd != null) {
            mMiniItemBg.draw(c);
            mAdd.draw(c);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Nothing is laid out until the width and height are both positive. The draw size in mPos[6]
     * and mPos[7] is set to the full size.
     */
    @Override
    public void layout() {
        int w = mPos[2];
        int h = mPos[3];
        if (w <= 0 || h <= 0) {
            return;
        }

        mPos[6] = w;
        mPos[7] = h;
        mDrawRect.set(0, 0, w, h);
        mMiniItemBg.setBounds(mDrawRect);

        // center the "add" drawable inside the background
        int x = (w - mAddWidth) / 2;
        int y = (h - mAddHeight) / 2;
        // Worked example: for a 100x80 view and a 40x40 glyph, x is 30 and y is 20, so the glyph
        // bounds are (30,20,70,60). The background took its bounds from the same rect just before
        // it was overwritten.
        mDrawRect.set(x, y, x + mAddWidth, y + mAddHeight);
        mAdd.setBounds(mDrawRect);
    }

    private class SelfListener implements TriggerListener {

        @Override
        public void onLongPress(SView sv, int downX, int downY) {
        }

        @Override
        public boolean onScroll(SView sView, float dx, float dy, float totalX, float totalY) {
            return false;
        }

        @Override
        public boolean onClick(SView view, int downX, int downY) {
            // When sStatus is not 0 the click does nothing, but it still returns true.
            if (Mini2DesktopLayer.sStatus == 0) {
                G.mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                int count = G.getScreenCount();
                // With 8 screens a ninth is added. With 9 or more the click only plays the sound.
                if (count < 9) {
                    G.mDataModel.addScreen(true);
                }
            }
            return true;
        }

        @Override
        public boolean onFiling(SView sView, int downX, int downY, int velocityX, int velocityY) {
            return false;
        }

        @Override
        public String getTag() {
            return TAG + "-SelfListener";
        }

        @Override
        public boolean onScrollEnd(SView sView, float dx, float dy, int x, int y) {
            return false;
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            return false;
        }

        /**
         * Puts back the normal glyph that onPress replaced, under the same sStatus condition.
         */
        @Override
        public void onPressCancel(SView sView, int dx, int dy, int pointerId) {
            if (Mini2DesktopLayer.sStatus == 0) {
                mAdd = G.getDrawable(R.drawable.gn_mini_add);
                layout();
                invalidate();
            }
        }

        @Override
        public void onScrollStart(SView sView, float dx, float dy) {
        }

        @Override
        public boolean onPress(SView sView, int dx, int dy) {
            if (Mini2DesktopLayer.sStatus == 0) {
                // The pressed glyph is drawn only while sStatus is 0. It is centred with the size
                // cached in init.
                mAdd = G.getDrawable(R.drawable.gn_mini_add_pass);
                layout();
                invalidate();
            }
            return true;
        }
    }

    @Override
    public SView copy() {
        return null;
    }

}
