/*
 * Animates a cube-inside page turn. At each progress step, the current page and one neighbour
 * rotate about a shared vertical edge using android.graphics.Camera, are pushed along z, and the
 * result is written into each page's effect matrix. setEffectee caches the page size and the
 * density flag. start and onPageIndexChange pick the previous, current and next pages, setFactor
 * redraws them for a signed progress, and end resets them. Every frame starts by clearing all
 * three matrices, so the transform is rebuilt from identity instead of being stacked on the
 * previous frame.
 */
package com.obtatec.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EffecterCubeInside extends Effecter {

    /**
     * Supplies the page size, the page count and the pages. It must be set before start, because
     * start, end and onPageIndexChange dereference it.
     */
    private Effectee mEE;
    private SView mCurPageSView = null;
    private int mCurPageIndex;
    private int mPageCount;
    private SView mPrePageSView = null;
    private SView mNextPageSView = null;
    private boolean mIsLoop = false;
    private boolean mIsXHDPI = false; //是否HDPI是2.0
    /**
     * Passed negated to Camera.setLocation in all three page animations, and only when mIsXHDPI is
     * set.
     */
    private float XHDPI_CAMERA_LOCATION_Z = 10.666667f; //HDPI模式下的镜头z坐标
    Camera mCamera = new Camera(); //相机
    int mWidth = 0; //页面宽
    int mHeight = 0; //页面高

    /**
     * The page width and height are read only here, not in start, so a later size change reaches
     * this effecter only through another setEffectee call.
     */
    @Override
    public void setEffectee(Effectee ee) {
        mEE = ee;
        Effectee.PageDimens dimen = new Effectee.PageDimens();
        mEE.getPageDimens(dimen);
        mWidth = dimen.mWidth;
        mHeight = dimen.mHeight;
        // This is an exact float comparison, so only a density of precisely 2.0 turns on the
        // camera relocation; nothing shown sets the flag back to false.
        if(G.mDensity == 2.0f) {
            mIsXHDPI = true;
        }
    }

    /**
     * With looping, page 0 takes the last page as its previous page and the last page takes page 0
     * as its next. Otherwise index-1 and index+1 are requested and whatever getPage returns is
     * kept, null included. Example: with 4 pages, index 0 and looping, previous is page 3 and next
     * is page 1.
     */
    @Override
    public void start(boolean isLoop) {
        mIsLoop = isLoop;
        int pageCount;
        int pageIndex;
        Effectee ee = mEE;
        pageIndex = ee.getCurPageIndex();
        mCurPageIndex = pageIndex;
        pageCount = ee.getPageCount();
        mPageCount = pageCount;
        mCurPageSView = ee.getPage(pageIndex);
        if (pageIndex == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        } else if (pageIndex == pageCount - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        }
    }

    @Override
    public void end() {
        // Returns all three pages to visible and identity before loop mode is cleared and the
        // effectee as a whole is notified.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }

    /**
     * A positive factor animates the previous page; zero or a negative factor animates the next
     * page, so factor 0 takes the next-page branch. The current page is always animated last, and
     * every call logs its own duration under "fx-time".
     */
    @Override
    public void setFactor(float factor) {
        if (mCurPageSView == null) {
            return;
        }
        long start = System.currentTimeMillis();
        int pageIndex = mCurPageIndex;
        int pageCount = mPageCount;
        Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex + ";pageCount = " + pageCount);
        // Clearing first puts back to identity whichever neighbour was moved in the last frame,
        // for example the previous page after the factor changes sign.
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        if (factor > 0) {
            setPrePageAnimation(factor, pageIndex, pageCount, mPrePageSView);
        } else {
            setNextPageAnimation(factor, pageIndex, pageCount, mNextPageSView);
        }
        setCurPageAnimation(factor, pageIndex, pageCount, mCurPageSView);
        long end = System.currentTimeMillis();
        Log.d("fx-time", "CubeInside-->dur time = " + (end-start));
    }

    /**
     * Turns the previous page about its right edge. preTranslate moves the pivot (width,
     * halfHeight) to the origin, the camera transform is applied, and postTranslate places that
     * edge at width + width*factor. The angle 90*(1-factor) is 90 at factor 0 and 0 at factor 1.
     */
    private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView prevSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        if (prevSView != null) {
            mCamera.save();
            // 180*factor*PI/180 is just factor*PI in radians, so the z push is 0 at factors 0 and
            // 1 and peaks at halfWidth when factor is 0.5.
            mCamera.translate(0, 0, (float) (halfWidth * Math.sin(180 * factor * Math.PI / 180)));
            mCamera.rotateY(90 * (1 - factor));
            if (mIsXHDPI) {// XHDPI模式下的特殊处理
                mCamera.setLocation(0.0f, 0.0f, -XHDPI_CAMERA_LOCATION_Z);
            }
            Matrix headMatrix = prevSView.getEffectMatrix();
            mCamera.getMatrix(headMatrix);
            // The save/restore pair keeps one page's translate and rotate from carrying into the
            // next page's matrix.
            mCamera.restore();
            // The looped offset differs from the normal one by exactly -width*pageCount; with
            // width 720 and 5 pages, the page sits 3600 further left.
            if (mIsLoop && pageIndex == 0) { // 第0个向前一个pageCount屏滚动的悬空处理
                headMatrix.preTranslate(-width, -halfHeight);
                headMatrix.postTranslate(width - width * pageCount + width * factor, halfHeight);
            } else { // 正常的处理
                headMatrix.preTranslate(-width, -halfHeight);
                headMatrix.postTranslate(width + width * factor, halfHeight);
            }
            prevSView.onEffectMatrixChange();
        }
    }

    /**
     * Turns the current page by -90*factor, about its left edge when factor is positive and about
     * its right edge otherwise. Example: factor -0.5 rotates by 45 degrees about (width,
     * halfHeight) and places that edge at width/2.
     */
    private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView pageSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        if (pageSView != null) {
            mCamera.save();
            // Uses the absolute factor, so the z push is the same in both swipe directions.
            mCamera.translate(0, 0, (float) (halfWidth * Math.sin(180 * Math.abs(factor) * Math.PI / 180)));
            if (mIsXHDPI) {// XHDPI模式下的特殊处理
                mCamera.setLocation(0.0f, 0.0f, -XHDPI_CAMERA_LOCATION_Z);
            }
            mCamera.rotateY(-90 * factor);
            Matrix currentMatrix = pageSView.getEffectMatrix();
            mCamera.getMatrix(currentMatrix);
            mCamera.restore();
            if (factor > 0) { // 向前滚动
                currentMatrix.preTranslate(0, -halfHeight);
                currentMatrix.postTranslate(width * factor, halfHeight);
            } else { // 向后滚动
                currentMatrix.preTranslate(-width, -halfHeight);
                currentMatrix.postTranslate(width + width * factor, halfHeight);
            }
            pageSView.onEffectMatrixChange();
        }
    }

    /**
     * Turns the next page about its left edge by -90*(1+factor), which is -90 at factor 0 and 0 at
     * factor -1, and places that edge at width*factor.
     */
    private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView tailSView) {
        int width = mWidth;
        int height = mHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        if (tailSView != null) {
            {//后一个屏幕旋转
                mCamera.save();
                mCamera.translate(0, 0, (float) (halfWidth * Math.sin(180 * (-factor) * Math.PI / 180)));
                if (mIsXHDPI) {// XHDPI模式下的特殊处理
                    mCamera.setLocation(0.0f, 0.0f, -XHDPI_CAMERA_LOCATION_Z);
                }
                mCamera.rotateY(-90 * (1 + factor));
                Matrix tailMatrix = tailSView.getEffectMatrix();
                mCamera.getMatrix(tailMatrix);
                mCamera.restore();
                // The looped offset is +width*pageCount compared with the normal branch, mirroring
                // the previous-page case.
                if (mIsLoop && pageIndex == pageCount - 1) { // 最后一个向后一个pageCount屏滚动的悬空处理
                    tailMatrix.preTranslate(0, -halfHeight);
                    tailMatrix.postTranslate(width * pageCount + width * factor, halfHeight);
                } else { // 正常的处理
                    tailMatrix.preTranslate(0, -halfHeight);
                    tailMatrix.postTranslate(width * factor, halfHeight);
                }
                tailSView.onEffectMatrixChange();
            }
        }
    }

    /**
     * Makes the page visible and resets its matrix. The change notification is sent only when the
     * matrix was not already identity, so repeated clears do not notify again.
     */
    private void clearPageSView(SView pageSView) {
        if (pageSView != null) {
            pageSView.setVisible(true);
            Matrix matrix = pageSView.getEffectMatrix();
            if (!matrix.isIdentity()) {
                matrix.reset();
                pageSView.onEffectMatrixChange();
            }
        }
    }
    
    /**
     * Resets the old trio before fetching the new one, so a page that drops out of the trio keeps
     * no transform; mIsLoop keeps the value set in start.
     */
    @Override
    public void onPageIndexChange() {
        clearPageSView(mCurPageSView);
        clearPageSView(mPrePageSView);
        clearPageSView(mNextPageSView);
        
        int pageCount;
        int pageIndex;
        Effectee ee = mEE;
        pageIndex = ee.getCurPageIndex();
        mCurPageIndex = pageIndex;
        pageCount = ee.getPageCount();
        mPageCount = pageCount;
        mCurPageSView = ee.getPage(pageIndex);
        if (pageIndex == 0 && mIsLoop) {
            mPrePageSView = ee.getPage(pageCount - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        } else if (pageIndex == pageCount - 1 && mIsLoop) {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(0);
        } else {
            mPrePageSView = ee.getPage(pageIndex - 1);
            mNextPageSView = ee.getPage(pageIndex + 1);
        }
    }
    
}
