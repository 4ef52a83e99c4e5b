/*
 * Drives the classic page-swipe effect: the current page and the incoming neighbor slide together
 * by width*factor. When not looping, a drag past the first or last page tilts the current page
 * about its vertical axis instead, with an optional glow drawable as its background. start()
 * caches the size, index, count, the three pages and a camera distance, and loads the shared glow
 * drawables. setFactor() rebuilds the matrices from identity on every frame, onPageIndexChange()
 * picks the pages again, and end() resets them and hides the glows.
 */
package com.obtatec.launcher.effect;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterClassic extends Effecter {
    /**
     * Maximum tilt in degrees, reached when the interpolated overscroll amount is 1.
     */
    private static final float OVERSCROLL_ROTATION = 45.0f;

    /**
     * Glow drawables shared by all instances; they are loaded once, on first need, and only when
     * LauncherSettings.showOverScrollGlow is set.
     */
    private static CDrawable mOverScrollLeft = null;
    private static CDrawable mOverScrollRight = null;

    /**
     * Camera z distance used for the overscroll tilt, computed in start().
     */
    private float CAMERA_LOCATION_Z;

    private int mCurPageIndex;
    private int mPageCount;

    Effectee mEE;
    private int mWidth = 0;
    private int mHeight = 0;
    private SView mCurPage = null;
    private SView mNextPage = null;
    private SView mPrePage = null;
    private boolean mIsLoop = false;
    /**
     * One camera is reused for every tilt frame; the save/restore pair around each use keeps
     * rotations from building up.
     */
    Camera mCamera = new Camera();

    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }

    @Override
    public void start(boolean bLoop) {
        Effectee ee = this.mEE;

        mIsLoop = bLoop;
        Resources res = G.sRes;
        Effectee.PageDimens dimen = new Effectee.PageDimens();
        ee.getPageDimens(dimen);
        mWidth = dimen.mWidth;
        mHeight = dimen.mHeight;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        if (null == mOverScrollLeft && LauncherSettings.showOverScrollGlow) {
            mOverScrollLeft = G.getDrawable(R.drawable.gn_overscroll_glow_left);
        }
        if (null == mOverScrollRight && LauncherSettings.showOverScrollGlow) {
            mOverScrollRight = G.getDrawable(R.drawable.gn_overscroll_glow_right);
        }

        // Android defines density as densityDpi/160, so this comes to about 5000/160 = 31.25 on
        // any screen, a camera distance that is the same on every display.
        CAMERA_LOCATION_Z = 5000.0f * res.getDisplayMetrics().density
            / (float) res.getDisplayMetrics().densityDpi;

        mCurPage = ee.getPage(cur);

        // Looping wraps the neighbors of the first and last pages around; otherwise they are cur-1
        // and cur+1 even at the ends.
        if (cur == 0 && mIsLoop) {
            mPrePage = ee.getPage(count - 1);
            mNextPage = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(0);
        } else {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(cur + 1);
        }
    }

    @Override
    public void end() {

        // Clearing also removes any glow background left on the pages.
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);

        mIsLoop = false;
        mEE.onEffectMatrixChange();
        // The drawables are loaded here too if start() skipped them, so both can be hidden with no
        // null check.
        if (LauncherSettings.showOverScrollGlow) {
            if (null == mOverScrollLeft) {
                mOverScrollLeft = G.getDrawable(R.drawable.gn_overscroll_glow_left);
            }
            if (null == mOverScrollRight) {
                mOverScrollRight = G.getDrawable(R.drawable.gn_overscroll_glow_right);
            }
            mOverScrollLeft.setVisible(false, false);
            mOverScrollRight.setVisible(false, false);
        }
    }

    @Override
    public void setFactor(float fFactor) {
        if (null == mCurPage) {
            // If the "mCurPage" is null,just return.
            return;
        }
        long oldTime = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts((pageIndex >= 0 && pageIndex <= pageCount - 1),
            "pageIndex = " + pageIndex + ";pageCount = " + pageCount);

        // Each frame begins from identity matrices and no background, so nothing from the previous
        // factor carries over.
        clearPageSView(mCurPage);
        clearPageSView(mPrePage);
        clearPageSView(mNextPage);

        // A positive factor brings in the previous page and zero or a negative factor the next
        // one; only that neighbor is moved this frame.
        if (fFactor > 0.0f) {
            setPrePageAnimation(fFactor, pageIndex, pageCount, mPrePage);
        } else {
            setNextPageAnimation(fFactor, pageIndex, pageCount, mNextPage);
        }

        setCurPageAnimation(fFactor, pageIndex, pageCount, mCurPage);
        long curTime = System.currentTimeMillis();
        Log.d("jdoe-time", "Classic-->dur time = " + (curTime - oldTime));
    }

    /**
     * 在setFactor()中调用，设置前一页的动画(如果存在Pre页的话).
     * 
     * @param factor 参考setCurPageAnimation()中的factor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param prePage 前一页的SVIew.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView prePage) {
        int width = mWidth;

        if (prePage != null) {
            Matrix m = prePage.getEffectMatrix();
            // The wrapped previous page of page 0 is shifted a full cycle left: width 720, 4 pages
            // and factor 0.5 give -2880+360 = -2520.
            if (mIsLoop && pageIndex == 0) {
                m.setTranslate(-width * pageCount + width * factor, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            prePage.onEffectMatrixChange();
        }
    }

    /**
     * 设置当前页的动画
     * 
     * @param factor PageView在水平方向相对PageView.getWidth()的偏移值占的比例.
     *            范围为[-1,1]，0代表没有偏移（即如刚开始滑动PageView时） ;
     *            x∈(0，1]代表当前页面往右移动,x = 0.5代表偏移值为PageView.getWidth()的一半
     *            x∈[-1，0）代表当前页面往左移动,x = -0.5代表偏移值为PageView.getWidth()的一半.
     * @param pageIndex 所有Page中的第pageIndex页为当前页.范围为[0,pageCount-1]
     * @param pageCount 所有Page的页数
     * @param curPage 当前页的PageView对应的SView.
     */
    
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView curPage) {
        int width = mWidth;
        int halfViewWidth = width / 2;
        int halfViewHeight = mHeight / 2;

        // Left-end overscroll happens only when not looping, on page 0, while dragging right.
        // DecelerateInterpolator(2.0f) returns 1-(1-x)^4, so factor 0.5 gives 0.9375 and a tilt of
        // about 42.2 of the 45 degrees.
        if (!mIsLoop && pageIndex == 0 && factor > 0.0f) {
            DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(2.0f);
            float rotateAmount = scrollInterpolator.getInterpolation(factor);
            if (mOverScrollLeft != null) {
                mCurPage.setBackground(mOverScrollLeft);
            }
            // save/restore keeps this frame's rotation out of mCamera's state for later frames.
            mCamera.save();

            mCamera.setLocation(0, 0, -CAMERA_LOCATION_Z); // 相机角度的位置.
            mCamera.rotateY(OVERSCROLL_ROTATION * rotateAmount); // Y轴上旋转.

            Matrix m = mCurPage.getEffectMatrix();

            // getMatrix writes the camera's 3D rotation into the page's effect matrix, replacing
            // its contents before the pivot translations are added.
            mCamera.getMatrix(m);
            mCamera.restore();
            m.preTranslate(-halfViewWidth, -halfViewHeight); // 中心点移到坐标原点.
            m.postTranslate(halfViewWidth, halfViewHeight); // 将中心点移回来.
        } else if (!mIsLoop && pageIndex == pageCount - 1 && factor < 0.0f) {
            DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(2.0f);
            float rotateAmount = -scrollInterpolator.getInterpolation(-factor);
            if (mOverScrollRight != null) {
                mCurPage.setBackground(mOverScrollRight);
            }

            mCamera.save();

            mCamera.setLocation(0, 0, -CAMERA_LOCATION_Z); // 相机角度的位置.
            mCamera.rotateY(OVERSCROLL_ROTATION * rotateAmount); // Y轴上旋转.

            Matrix m = mCurPage.getEffectMatrix();

            mCamera.getMatrix(m);
            mCamera.restore();
            m.preTranslate(-halfViewWidth, -halfViewHeight); // 中心点移到坐标原点.
            m.postTranslate(halfViewWidth, halfViewHeight); // 将中心点移回来.

        } else {
            // Normal paging is a plain slide by width*factor, the same offset the neighbor gets,
            // so the two stay side by side; width 720 and factor -0.25 give -180.
            Matrix m = mCurPage.getEffectMatrix();
            m.setTranslate(width * factor, 0);
        }
        mCurPage.onEffectMatrixChange();
    }


    /**
     * 在setFactor()中调用，设置下一页的动画(如果Next页存在的话).
     * 
     * @param factor 参考setCurPageAnimation()中的factor参数的解释.
     * @param pageIndex 参考setCurPageAnimation()中的pageIndex参数的解释.
     * @param pageCount 参考setCurPageAnimation()中的pageCount参数的解释.
     * @param nextPage 下一页的SVIew.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView nextPage) {
        int width = mWidth;

        if (nextPage != null) {
            Matrix m = nextPage.getEffectMatrix();
            // On the last page with looping, the next page is page 0, shifted a full cycle right:
            // width 720, 4 pages and factor -0.5 give 2880-360 = 2520.
            if (mIsLoop && pageIndex == pageCount - 1) {
                m.setTranslate(width * pageCount + width * factor, 0);
            } else {
                m.setTranslate(width * factor, 0);
            }

            nextPage.onEffectMatrixChange();
        }
    }

    public void clearPageSView (SView sv) {
        if (sv == null) {
            return ;
        }
        
        // Dropping the background takes away any overscroll glow set by setCurPageAnimation.
        sv.setBackground(null);
            
        Matrix m = sv.getEffectMatrix();
        // The matrix is reset and reported only when it differs from identity, which avoids
        // needless change notifications.
        if (!m.isIdentity()) {
            m.reset();
            sv.onEffectMatrixChange();
        }
    }

    @Override
    public void onPageIndexChange() {
        // The old pages are cleared before their references are replaced, so none keeps a
        // transform or glow.
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);

        Effectee ee = this.mEE;

        mCurPageIndex = ee.getCurPageIndex();
        mPageCount = ee.getPageCount();

        int cur = mCurPageIndex;
        int count = mPageCount;

        mCurPage = ee.getPage(cur);

        if (cur == 0 && mIsLoop) {
            mPrePage = ee.getPage(count - 1);
            mNextPage = ee.getPage(cur + 1);
        } else if (cur == count - 1 && mIsLoop) {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(0);
        } else {
            mPrePage = ee.getPage(cur - 1);
            mNextPage = ee.getPage(cur + 1);
        }
    }

}
