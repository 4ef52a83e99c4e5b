/*
 * Maps touch points, rectangles and drag-shadow positions between screen space and a desktop that
 * is scaled and offset while an item is being dragged. It also animates the desktop into and out
 * of that shrunken state. The constructor stores the scale and offset in static fields, so every
 * instance shares the values of the most recently constructed one. initDragStatus shrinks the
 * scroll view through its post matrix and pushes a PageDrawDelegate onto each page.
 * onPutDownAnimEnd (also reached through resetState) animates both back to identity, then pops
 * those delegates. The mapping methods build their matrices lazily from the static scale and
 * offset and cache them per instance.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.SValueAnimator;
import com.obtatec.launcher.animation.SValueAnimatorManager;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.MHScrollSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

/**
 * 该类用于对点的坐标进行映射
 */
public class SpringDraggingCallback implements DesktopDraggingObserver.DraggingCallback {
    /**
     * Fallback ratio of desktop size used for the shrunk page background when the configured sizes
     * are not used.
     */
    public static final float DEFAULT_SHRINK_SCALE = 0.85f;
    /**
     * Shrunk background size in pixels; the constructor overwrites it from LauncherSettings or
     * from the desktop size.
     */
    private static float SHRUNK_BG_WIDTH = 404;
    private static float SHRUNK_BG_HEIGHT = 534;
    /**
     * Drag-state scale and offset as fractions of desktop width and height, written by every
     * constructor call.
     */
    private static float SCALE_X;
    private static float SCALE_Y;
    private static float TRANS_X;
    private static float TRANS_Y;
    /**
     * Filled by initConstants: OUTER_* transform the whole scroll view, and INNER_* transform each
     * page's drawing so that OUTER times INNER scale equals SCALE_X and SCALE_Y.
     */
    private static float OUTER_SCALE_X;
    private static float OUTER_SCALE_Y;
    private static float OUTER_TRANSLATE_X;
    private static float OUTER_TRANSLATE_Y;
    private static float INNER_SCALE_X;
    private static float INNER_SCALE_Y;
    private static float INNER_TRANSLATE_X;
    private static float INNER_TRANSLATE_Y;

    private Matrix mMatrix4PushMergeHandler;
    private Matrix mMatrix4CellLineLayer;

    public SpringDraggingCallback(float scaleX, float scaleY,
                                  float transX, float transY) {
        SCALE_X = scaleX;
        SCALE_Y = scaleY;
        TRANS_X = transX;
        TRANS_Y = transY;
        // When this check passes, the configured background sizes are copied; otherwise they are
        // 85% of the current desktop size, for example 1080 becomes 918.
        if (LauncherSettings.SHRUNK_BG_WIDTH != -1 && LauncherSettings.SHRUNK_BG_HEIGHT != -1) {
            SHRUNK_BG_WIDTH = LauncherSettings.SHRUNK_BG_WIDTH;
            SHRUNK_BG_HEIGHT = LauncherSettings.SHRUNK_BG_HEIGHT;
        } else {
            final DesktopLayer desktop = LayerManager.getDesktopLayer();
            SHRUNK_BG_WIDTH = desktop.getW() * DEFAULT_SHRINK_SCALE;
            SHRUNK_BG_HEIGHT = desktop.getH() * DEFAULT_SHRINK_SCALE;
        }
    }

    /**
     * 初始化一些常数值
     */
    private static void initConstants() {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final Effectee.PageDimens dimen = new Effectee.PageDimens();
        desktop.getPageDimens(dimen);
        // Example: page width 1080 and shrunk width 918 give an outer scale of 0.85 and an outer
        // offset of 0.075, which is a fraction later multiplied by desktop width (81 px).
        OUTER_SCALE_X = SHRUNK_BG_WIDTH / dimen.mWidth;
        OUTER_SCALE_Y = SHRUNK_BG_HEIGHT / dimen.mHeight;
        OUTER_TRANSLATE_X = (1 - OUTER_SCALE_X) / 2;
        OUTER_TRANSLATE_Y = (1 - OUTER_SCALE_Y) / 2;
        // Example: with SCALE_X 0.8 and outer scale 0.85, the inner scale is about 0.941, and the
        // inner offset is (1 - 0.941) * 1080 / 2, about 32 px, which centres the page within the
        // shrunk background.
        INNER_SCALE_X = SCALE_X / OUTER_SCALE_X;
        INNER_SCALE_Y = SCALE_Y / OUTER_SCALE_Y;
        INNER_TRANSLATE_X = (1 - INNER_SCALE_X) * dimen.mWidth / 2;
        INNER_TRANSLATE_Y = (1 - INNER_SCALE_Y) * dimen.mHeight / 2;
    }

    public void setCellLineLayer(final boolean isVisible) {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final ContainerLayer cntrLayer = desktop.getContainerLayer();
        // Shows the container layer at half opacity, transformed by the same scale and offset used
        // for the dragged content.
        cntrLayer.setAlpha(0.5f);
        cntrLayer.getEffectMatrix().set(getMatrix4CellLineLayer());
        cntrLayer.onEffectMatrixChange();
        cntrLayer.setVisible(isVisible);
    }

    private Matrix getMatrix4CellLineLayer() {
        // Built once per instance, so later changes to the static scale or offset do not reach an
        // existing instance.
        if (mMatrix4CellLineLayer != null) {
            return mMatrix4CellLineLayer;
        }

        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final Matrix matrix = new Matrix();
        // setTranslate followed by preScale gives screen = SCALE * p + TRANS * size; with SCALE_X
        // 0.8, TRANS_X 0.1 and width 1080, x=100 maps to 80 + 108 = 188.
        matrix.setTranslate(TRANS_X * desktop.getW(), TRANS_Y * desktop.getH());
        matrix.preScale(SCALE_X, SCALE_Y, 0, 0);

        mMatrix4CellLineLayer = matrix;
        return mMatrix4CellLineLayer;
    }

    @Override
    public Point getScaledCenterXY(int centerX, int centerY) {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final int dW = desktop.getW();
        final int dH = desktop.getH();
        final float scaledOrigX = TRANS_X * dW;
        final float scaledOrigY = TRANS_Y * dH;
        // Inverse of the cell-line matrix: (188 - 108) / 0.8 = 100 recovers the page coordinate,
        // and the cast to int truncates any fraction.
        int x = (int) ((centerX - scaledOrigX) * (1 / SCALE_X));
        int y = (int) ((centerY - scaledOrigY) * (1 / SCALE_Y));
        return new Point(x, y);
    }

    private Matrix getMatrix4PushMergeHandler() {
        if (mMatrix4PushMergeHandler == null) {
            final DesktopLayer desktop = LayerManager.getDesktopLayer();
            final int dW = desktop.getW();
            final int dH = desktop.getH();
            final float tx = TRANS_X * dW;
            final float ty = TRANS_Y * dH;
            mMatrix4PushMergeHandler = new Matrix();
            final Matrix m = new Matrix();
            // Same forward transform as the cell-line matrix, then inverted so that screen points
            // map back into unscaled page coordinates; a zero scale would make it non-invertible,
            // which trips the assertion.
            m.setScale(SCALE_X, SCALE_Y, 0, 0);
            m.postTranslate(tx, ty);
            final boolean inversed = m.invert(mMatrix4PushMergeHandler);
            Debug.asserts(inversed);
        }
        return mMatrix4PushMergeHandler;
    }

    @Override
    public boolean isVisible() {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        return desktop.isVisible();
    }

    @Override
    public void showCellLineLayer(final boolean bVisible) {
        setCellLineLayer(bVisible);
    }

    @Override
    public void resetState() {
        // Restores the desktop 500 ms later on the event handler rather than immediately.
        G.mEventHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onPutDownAnimEnd();
            }
        }, 500);

    }

    @Override
    public void mapPoint(final float[] pointInOut) {
        final Matrix m = getMatrix4PushMergeHandler();
        if (m != null) {
            m.mapPoints(pointInOut);
        }
    }

    @Override
    public void mapRectF(final RectF rectInOut) {
        final Matrix m = getMatrix4PushMergeHandler();
        if (m != null) {
            // Shrinks the rectangle about its centre to scaled size before inverse mapping. A
            // 100-wide rect with SCALE_X 0.8 becomes 80 wide, and the inverse then divides by 0.8,
            // so it comes back 100 wide with its centre moved into page coordinates.
            final float zoomInWidth = rectInOut.width() * SCALE_X;
            final float zoomInHeight = rectInOut.height() * SCALE_Y;
            centerRectF(rectInOut, zoomInWidth, zoomInHeight);
            m.mapRect(rectInOut);
        }
    }

    @Override
    public void initDragStatus() {
        shrinkDesktop2();
    }

    /**
     * 将每个页面都添加一层背景
     */
    private static void decorateEachPage(final boolean bVisible) {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final ArrayList<SView> pages = desktop.getDesktopSView().getAllPages();
        final int bgStrongRId = R.drawable.homescreen_blue_strong_holo;
        final int bgNormalRId = R.drawable.homescreen_blue_normal_holo;
        final int size = pages.size();

        // The current screen gets the strong background and the others get the normal one; each
        // Drawable instance is shared by all pages that use it.
        if (bVisible) {
            final Drawable strongBG = G.sRes.getDrawable(bgStrongRId);
            final Drawable normalBG = G.sRes.getDrawable(bgNormalRId);

            for (int i = 0; i < size; i++) {
                final SView page = pages.get(i);
                if (i == G.getCurScreenIndex()) {
                    page.setBackground(strongBG);
                } else {
                    page.setBackground(normalBG);
                }
                // Each call pushes one delegate per page; the hide branch pops exactly one per
                // page, so calls must alternate.
                final PageDrawDelegate d = new PageDrawDelegate(page);
                page.pushDrawDelegate(d);
            }
        } else {
            for (int i = 0; i < size; i++) {
                final SView page = pages.get(i);
                page.setBackground(null);
                page.popDrawDelegate();
            }
        }
    }

    private static void shrinkDesktop2() {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final MHScrollSView hScrollSView = desktop.getScrollView();
        final Matrix postMatrix = hScrollSView.getPostMatrix();
        // A non-identity post matrix means the desktop is already shrunk, so the early return
        // avoids stacking a second delegate on every page.
        if (!postMatrix.isIdentity()) {
            return;
        }
        Debug.t("initDragStatus");
        // Must precede decorateEachPage because the PageDrawDelegate constructor reads the INNER
        // constants computed here.
        initConstants();
        shrinkDesktop(OUTER_SCALE_X, OUTER_SCALE_Y, OUTER_TRANSLATE_X, OUTER_TRANSLATE_Y);
        decorateEachPage(true);
    }

    private static void shrinkDesktop(final float scaleX, final float scaleY,
                                      final float transX, final float transY) {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final MHScrollSView hScrollSView = desktop.getScrollView();
        final Matrix postMatrix = hScrollSView.getPostMatrix();

        // Scales about the top-left corner, then shifts by the offset fraction times desktop size,
        // which centres the shrunk desktop.
        postMatrix.setScale(scaleX, scaleY, 0, 0);
        postMatrix.postTranslate(transX * desktop.getW(), transY * desktop.getH());
        hScrollSView.onPostMatrixChange();
    }

    private static void centerRectF(final RectF origRectInOut, final float width, final float height) {
        final float origWidth = origRectInOut.width();
        final float origHeight = origRectInOut.height();
        // Insets each side by half the size difference; a target larger than the original gives a
        // negative inset and grows the rect about its centre.
        origRectInOut.inset((origWidth - width) / 2, (origHeight - height) / 2);
    }

    @Override
    public void onPutDownAnimEnd() {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final MHScrollSView hScrollSView = desktop.getScrollView();
        final Matrix postMatrix = hScrollSView.getPostMatrix();
        // Identity means the desktop was never shrunk or has already been restored, so there is
        // nothing to animate.
        if (postMatrix.isIdentity()) {
            return;
        }
        Debug.t("onPutDownAnimEnd anim");
        desktop.getContainerLayer().setVisible(false);
        final ArrayList<SView> pages = desktop.getDesktopSView().getAllPages();
        final SValueAnimator animator = SValueAnimatorManager.alloc();
        animator.listener(new SValueAnimator.Listener() {

            @Override
            public void onStart(final float startValue) {
                Debug.t("startValue=" + startValue);
            }

            @Override
            public void onFrame(final float value) {
                final int size = pages.size();

                Debug.t("value=" + value);

                //shrink screen themself
                final float scaleX = OUTER_SCALE_X + (1 - OUTER_SCALE_X) * value;
                // Linear blend: at value 0 the scroll view keeps the outer shrink, and at value 1
                // it reaches scale 1 with no offset.
                final float scaleY = OUTER_SCALE_Y + (1 - OUTER_SCALE_Y) * value;
                final float transX = OUTER_TRANSLATE_X + (0 - OUTER_TRANSLATE_X) * value;
                final float transY = OUTER_TRANSLATE_Y + (0 - OUTER_TRANSLATE_Y) * value;
                postMatrix.setScale(scaleX, scaleY, 0, 0);
                postMatrix.postTranslate(transX * desktop.getW(), transY * desktop.getH());
                hScrollSView.onPostMatrixChange();

                //set back inner progress
                final float pScaleX = INNER_SCALE_X + (1 - INNER_SCALE_X) * value;
                final float pScaleY = INNER_SCALE_Y + (1 - INNER_SCALE_Y) * value;
                // The inner page transform is blended toward identity in step with the outer one,
                // so their combined scale moves from SCALE to 1.
                final float pTransX = INNER_TRANSLATE_X + (0 - INNER_TRANSLATE_X) * value;
                final float pTransY = INNER_TRANSLATE_Y + (0 - INNER_TRANSLATE_Y) * value;
                for (int i = 0; i < size; i++) {
                    final SView page = pages.get(i);
                    final SView.DrawDelegate d = page.getCurDrawDelegate();
                    // Only delegates pushed by decorateEachPage are adjusted; any other delegate
                    // on top of a page is left alone.
                    if (d instanceof PageDrawDelegate) {
                        ((PageDrawDelegate) d).changeMatrix(pScaleX, pScaleY, pTransX, pTransY);
                    }
                }
            }

            @Override
            public void onCancel(final float value) {
                Debug.t("value=" + value);
            }

            @Override
            public void onEnd(final float endValue) {
                Debug.t("endValue=" + endValue);
                // Forces the exact identity state regardless of the last frame value, then removes
                // backgrounds and pops only this class's delegates.
                postMatrix.reset();
                hScrollSView.onPostMatrixChange();
                final int size = pages.size();
                for (int i = 0; i < size; i++) {
                    final SView page = pages.get(i);
                    final SView.DrawDelegate d = page.getCurDrawDelegate();
                    page.setBackground(null);
                    if (d instanceof PageDrawDelegate) {
                        page.popDrawDelegate();
                    }
                }
                EditModeLayer.backIfNeeded();
            }
        });
        animator.duration(150);
        animator.start();
    }

    @Override
    public void repositionShadow(final SView draggee, final SView shadow, final Cell newCell) {
        final DesktopLayer desktop = LayerManager.getDesktopLayer();
        final int desktopW = desktop.getW();
        final int CELL_W = LauncherSettings.CELL_WIDTH;
        final int CELL_H = LauncherSettings.CELL_HEIGHT;
        // Example: cell x 2, cell width 200, SCALE_X 0.8, TRANS_X 0.1 and width 1080 give 320 +
        // 108 = 428; the y position also adds the desktop's own y offset scaled by SCALE_Y.
        final int posX = (int) (newCell.mX * CELL_W * SCALE_X + TRANS_X * desktopW);
        final int posY = (int) (newCell.mY * CELL_H * SCALE_Y + TRANS_Y * desktop.getH() + desktop.getY() * SCALE_Y);

        shadow.setPos(posX, posY);
        shadow.setSize(draggee.getW(), draggee.getH());
        // A top-left pivot makes the scale keep the shadow's corner at the computed cell position.
        shadow.setPivotX(0);
        shadow.setPivotY(0);
        shadow.setScaleX(SCALE_X);
        shadow.setScaleY(SCALE_Y);
    }

    /**
     * Draws a page through its own matrix, letting the drag animation scale page content
     * independently of the scroll view's post matrix.
     */
    private static class PageDrawDelegate implements SView.DrawDelegate {

        /**
         * Screen view
         */
        private SView mPage = null;

        /**
         * Matrix applied when drawing the page.
         */
        private Matrix mMatrix = new Matrix();

        public PageDrawDelegate(final SView page) {
            // Starts at the inner shrink, which assumes initConstants has already run.
            mMatrix.setScale(INNER_SCALE_X, INNER_SCALE_Y, 0, 0);
            mMatrix.postTranslate(INNER_TRANSLATE_X, INNER_TRANSLATE_Y);
            setPageView(page);
        }

        public void changeMatrix(final float scaleX, final float scaleY, final float transX, final float transY) {
            mMatrix.setScale(scaleX, scaleY, 0, 0);
            mMatrix.postTranslate(transX, transY);
            // Rebuilds the matrix from scratch and invalidates so the page redraws with the new
            // transform.
            mPage.invalidate();
        }

        /**
         * Set screen view.
         */
        public void setPageView(final SView page) {
            mPage = page;
        }

        /**
         * Draw process
         */
        @Override
        public void draw(final Canvas c) {
            // Saving and restoring the canvas keeps the page matrix from leaking into whatever is
            // drawn after this page.
            c.save(Canvas.MATRIX_SAVE_FLAG);
            c.concat(mMatrix);
            mPage.onDraw(c);
            c.restore();
        }

        @Override
        public Matrix getDrawMatrix() {
            return mMatrix;
        }
    }

}
