/*
 * The rules of ScrollAnimator, which turns a desktop drag into a page turn: how far or how fast a
 * drag must go to turn the page, the resistance at the first and last page, and the wrap from the
 * first page to the last in loop mode. A row of three pages stands in for the desktop.
 */
package com.obtatec.launcher.animation;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.effect.Effecter;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScrollAnimatorTest {
    static final int W = 720;

    /** Three pages of width W; the effecter keeps the last factor it was given. */
    static class Pages implements Effectee {
        int mCur;
        float mFactor;
        Effecter mEffecter = new Effecter() {
            public void setEffectee(Effectee ee) {}
            public void start(boolean loop) {}
            public void end() {}
            public void setFactor(float factor) { mFactor = factor; }
            public void onPageIndexChange() {}
        };
        public SView getPage(int pageIndex) { return null; }
        public int getPageContent(int pageIndex, SView[][] content) { return 0; }
        public void getPageDimens(PageDimens dimens) { dimens.mWidth = W; dimens.mHeight = 1000; }
        public int getPageCount() { return 3; }
        public int getCurPageIndex() { return mCur; }
        public void setPageIndexImm(int pageIndex) { mCur = pageIndex; }
        public Matrix getEffectMatrix() { return new Matrix(); }
        public void onEffectMatrixChange() {}
        public Effecter getEffecter() { return mEffecter; }
        public void setEffecter(Effecter effecter) { mEffecter = effecter; }
        public Rect getArea() { return new Rect(0, 0, W, 1000); }
    }

    Pages mPages;
    ScrollAnimator mScroller;

    @Before
    public void setUp() {
        G.mDensity = 2f;
        G.mDisplayWidth = W;
        mPages = new Pages();
        mScroller = new ScrollAnimator();
        mScroller.setScrollee(mPages);
    }

    /** Drags by dx in two moves, lifts with velocity vx and lets the page settle. */
    void drag(int fromPage, float dx, int vx) {
        mPages.mCur = fromPage;
        mScroller.scrollFromCurPoint(dx / 2, 0);
        mScroller.scrollFromCurPoint(dx / 2, 0);
        mScroller.endScroll(0, 0, vx, 0);
        TestPhone.settle(1000);
    }

    @Test
    public void aThirdOfAPageOrAFlingTurnsThePage() {
        drag(1, -0.2f * W, 0);
        assertEquals(1, mPages.mCur);
        drag(1, -0.4f * W, 0);
        assertEquals(2, mPages.mCur);
        drag(1, 0.4f * W, 0);
        assertEquals(0, mPages.mCur);
        // A short drag flung onwards turns the page, a long one flung back stays.
        drag(1, -0.1f * W, -2000);
        assertEquals(2, mPages.mCur);
        drag(1, -0.4f * W, 2000);
        assertEquals(1, mPages.mCur);
        // A long drag past a third turns the page when the fling back is weak.
        drag(1, -0.6f * W, 100);
        assertEquals(2, mPages.mCur);
    }

    @Test
    public void edgesResistWithoutLoopAndWrapWithLoop() {
        mPages.mCur = 0;
        mScroller.scrollFromCurPoint(0.6f * W, 0);
        assertEquals(0.3f, mPages.mFactor, 0.001f);
        mScroller.endScroll(0, 0, 0, 0);
        TestPhone.settle(1000);
        assertEquals(0, mPages.mCur);

        mScroller.setLoopMode(true);
        mScroller.scrollFromCurPoint(0.6f * W, 0);
        assertEquals(0.6f, mPages.mFactor, 0.001f);
        mScroller.endScroll(0, 0, 0, 0);
        TestPhone.settle(1000);
        assertEquals(2, mPages.mCur);
        drag(2, -0.5f * W, 0);
        assertEquals(0, mPages.mCur);
    }
}
