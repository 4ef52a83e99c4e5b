/*
 * Runs the launcher's edit-mode overlay. At the top is a strip of screen snapshots; below it is a
 * paged grid that lists widgets, apps and shortcuts as three sections one after another; then come
 * a page indicator and a tab bar, plus two hidden overlay layers used for fly-in animations and
 * for dragging. Tapping a grid item adds it to the selected screen (mCurScrNo). Long-pressing
 * lifts a copy into the drag layer, whose listeners track which visible snapshot the copy is over
 * and, on release, add the item to that screen through DesktopLayer. open() builds and init()s one
 * instance, registered in LayerManager; close() animates it out, destroys it and clears that
 * registration.
 */
package com.obtatec.launcher.layers;

import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.obtatec.launcher.Controller;
import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.async.ShortcutPreviewAsyncLoader;
import com.obtatec.launcher.async.WidgetPreviewAsyncLoader;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.BorderSView;
import com.obtatec.launcher.sview.GridSView;
import com.obtatec.launcher.sview.HScrollSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TabSView;
import com.obtatec.launcher.sview.WidgetSnapSView;
import com.obtatec.launcher.utils.BitmapDrawDelegate;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edit mode layer : use grid view as top container to implement buttons  <br>
 */
public class EditModeLayer extends Layer {
    public static final String LOG_TAG = "EditModeLayer";
    public static final int DELIMETER_H = 1;
    /**
     * Height available to the layer once the status bar is subtracted; open() places the layer
     * just below the status bar.
     */
    private static final int WIN_W = G.mDisplayWidth;
    private static final int STATUSBAR_H = LauncherSettings.STATUSBAR_HEIGHT;
    private static final int WIN_H = G.mDisplayHeight - STATUSBAR_H;
    private static final int SCR_H = LauncherSettings.EDITMODE_SCREEN_SNAP_HEIGHT;
    private static final int MAX_VISIBLE_SCRS = LauncherSettings.EDITMODE_MAX_VISIBLE_SCREEN_SNAPS;
    public static final int MAX_SCRS = 9;
    /**
     * Width of one snapshot column, because the strip shows MAX_VISIBLE_SCRS screens side by side
     * across the window.
     */
    private static final int SCR_W = WIN_W / MAX_VISIBLE_SCRS;
    private static final int TAB_H = LauncherSettings.EDITMODE_BOTTOM_TAB_HEIGHT;
    private static final int SCR_CONTENT_H = LauncherSettings.EDITMODE_SCREEN_SNAP_CONTENT_HEIGHT;
    private static final int SCR_CONTENT_W = LauncherSettings.EDITMODE_SCREEN_SNAP_CONTENT_WIDTH;
    private static final int INDICATOR_H = LauncherSettings.EDITMODE_INDICATOR_HEIGHT;
    /**
     * Height left for the item grid after the snapshot strip, tab bar and indicator. layout()
     * stacks the strip at 0, the grid at SCR_H, the indicator at SCR_H + COMPOUND_H and the tabs
     * at WIN_H - TAB_H, which is the same y, so the four rows tile the window exactly.
     */
    private static final int COMPOUND_H = WIN_H - (SCR_H + TAB_H + INDICATOR_H);
    /**
     * Milliseconds a dragged item must hover over a screen with room before
     * Drag2DesktopHelper.sRunnable runs.
     */
    private static final int STOP_TIME = 800;
    /**
     * These paddings are used both as BorderSView margins around each snapshot and in
     * getScrSeatsAreas to compute drop rectangles, so changing them moves the visible seats and
     * the hit areas together.
     */
    public static final int L_PADDING = LauncherSettings.EDITMODE_SCREEN_SNAP_LEFT_MARGIN;
    public static final int T_PADDING = LauncherSettings.EDITMODE_SCREEN_SNAP_TOP_MARGIN;
    public static final int R_PADDING = L_PADDING;
    public static final int B_PADDING = T_PADDING;
    public static final int ICON_TEXT_SPACING = LauncherSettings.EDITMODE_ICON_TEXT_SPACING;

    public static final int SHORTCUT_ICON_HEIGHT = LauncherSettings.EDITMODE_SHORTCUT_ICON_HEIGHT;
    /**
     * Static but assigned only in init(), so getBitmapDrawable and the other resource lookups
     * require an initialised instance.
     */
    private static Resources mRes;
    /**
     * Section order inside the compound grid, tab indices and Cell.mCategory values all share
     * these numbers; reordering one without the others breaks the tab and step mapping.
     */
    public static final int IDX_WIDGETS = 0;
    public static final int IDX_APPS = 1;
    public static final int IDX_SHORTCUTS = 2;
    /**
     * Bound to the thread that builds the layer; it carries the delayed drag runnable, and
     * destroy() clears everything on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Re-posts the shared drag runnable after a fixed 400 ms, without the room check that onDragIn
     * performs before posting.
     */
    public  void rescheduleDrag2Desktop(){
        Log.d("lock", "rescheduleDrag2Desktop...");
        mHandler.postDelayed(Drag2DesktopHelper.sRunnable, 400);
    }
    
    private GridSView mScreenSnapsGrid;
    private ImageSView mDelimeter;
    private GridSView mCompoundGrid;
    private TabSView mTabSView;
    private AnimLayer mAnimLayer;
    private DragLayer mDragLayer;
    private IcsIndicator mIndicator;
    /**
     * Index of the selected screen: taps add items here, it gets the selected background, and the
     * zoom-out click opens it.
     */
    private int mCurScrNo;
    /**
     * Snapshot views in screen order, so list index equals screen number; the creator cell is not
     * included.
     */
    protected ArrayList<ImageSView> mScreens;
    /**
     * Section currently in view; set by tab selection and by grid step changes, and read by
     * getGnBasicInfo and DragLayer.setDraggable.
     */
    private int mCurTabIDX;
    /**
     * Set at the end of init() so layout() places children only once they exist.
     */
    private boolean isInit;
    /**
     * Set once close() finishes tearing down; grid long-press handlers check it and ignore late
     * events.
     */
    private boolean mIsClosed;
    private WidgetSubGridInfo mWidgetSubGInfo;
    private AppSubGridInfo mAppSubGInfo;
    private ShortcutSubGridInfo mShortcutSubGInfo;
    /**
     * Drop rectangles computed once in getScrSeatsAreas and reused for every later drag.
     */
    private Rect[] mScrSeatAreas;
    public EditModeLayer() {
        super();
    }

    /**
     * Writes to a debug tag kept separate from LOG_TAG, and is used by every handler in this
     * class.
     */
    public static void d(String msg) {
        Log.d("mengqj-edit", msg); // do NOT use LOG_TAG
    }

    /**
     * Stacks the strip, delimiter, item grid, indicator and tabs vertically. The animation and
     * drag layers cover the whole window so copies can move anywhere.
     */
    @Override
    public void layout() {
        super.layout();
        if (isInit) {
            mScreenSnapsGrid.setSize(WIN_W, SCR_H);
            mScreenSnapsGrid.setPos(0, 0);
            mDelimeter.setSize(WIN_W, 1);
            mDelimeter.setPos(0, SCR_H);
            mCompoundGrid.setSize(WIN_W, COMPOUND_H);
            mCompoundGrid.setPos(0, SCR_H);
            mIndicator.setSize(WIN_W, INDICATOR_H);
            mIndicator.setPos(0, SCR_H + COMPOUND_H);
            mTabSView.setSize(WIN_W, TAB_H);
            mTabSView.setPos(0, WIN_H - TAB_H);
            mAnimLayer.setSize(WIN_W, WIN_H);
            mAnimLayer.setPos(0, 0);
            mDragLayer.setSize(WIN_W, WIN_H);
            mDragLayer.setPos(0, 0);
        }
    }

    /**
     * Plain child layer that holds short-lived copies during fly-to-screen animations; it is
     * itself never copied.
     */
    private static class AnimLayer extends Layer {
        public AnimLayer() {
        }

        @Override
        public SView copy() {
            throw new UnsupportedOperationException("Unsupported action!");
        }

    }

    /**
     * Overlay holding at most one dragged copy. mDropAreas are seat rectangles for the visible
     * snapshots, in this layer's coordinates, and mCurDropAreaNo indexes them, with -1 meaning
     * over none.
     */
    class DragLayer extends AnimLayer {
        private int mCId;
        private SView mDraggable;
        private Rect[] mDropAreas;
        private int mCurDropAreaNo = -1;

        public DragLayer() {
            super();
        }

        private boolean contains(SView sv) {
            return hasChild(sv);
        }

        /**
         * Pops the draw delegate pushed at long press, detaches the copy and hides the layer. The
         * contains check makes a second call (for example, drop followed by an animation end) only
         * reset mCurDropAreaNo.
         */
        private void restoreSelf() {
            SView sView = mDraggable;
            if (contains(sView)) {
                sView.popDrawDelegate();
                remove(sView);
                setVisible(false);
            }
            mCurDropAreaNo = -1;
        }

        public void setCellId(int id) {
            mCId = id;
        }

        /**
         * Returns the first seat rectangle that contains the point, or -1. Rect.contains excludes
         * the right and bottom edges; with seats spanning x 10..210 and 230..430, x=210 hits
         * nothing and x=230 hits seat 1. setDropArea must have run first.
         */
        private int getCurDropArea(int x, int y) {
            int ret = -1;
            Rect area;
            for (int i = 0; i < mDropAreas.length; ++i) {
                area = mDropAreas[i];
                if (area.contains(x, y)) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        public void setDropArea(Rect[] areas) {
            mDropAreas = areas;
        }

        /**
         * Widget previews get the shrinking listener and everything else the icon listener, chosen
         * by the current tab index at the time of the long press.
         */
        public void setDraggable(SView sv) {
            mDraggable = sv;
            if (mCurTabIDX == IDX_WIDGETS) {
                sv.enable(mDragListener2);
            } else {
                sv.enable(mDragListener);
            }
        }

        /**
         * Drag handling for icon copies. Hit testing uses the centre of the copy's icon image
         * rather than of the whole view, so the label area does not decide the target screen.
         */
        private SView.TriggerListener mDragListener = new SView.TriggerListenerAdapter() {
            @Override
            public void onScrollStart(SView sView, float dx, float dy) {
                d("Event handle/drag:onScrollStart");
                // Forgetting the previous area makes the first onScroll report an onDragIn if the
                // copy already starts over a seat.
                mCurDropAreaNo = -1;
                onScroll(sView, dx, dy, dx, dy);
            }

            @Override
            public void onPressCancel(SView sView, int x, int y, int cr) {
                d("Event handle/drag:onPressCancel");
                // Cancel reason 2 is passed over; every other cancel tears down the drag and
                // clears all pending handler work, including the drag runnable.
                if (cr != 2) {
                    restoreSelf();
                    restoreVisibleScrsBackground();
                    mHandler.removeCallbacksAndMessages(null);
                }
            }

            // One screen per step means the screen number is step plus seat index; at step 2, seat
            // 1 is screen 3. The runnable is scheduled only if that screen is not the reserved
            // market screen and has room, and onDragOut cancels it.
            public void onDragIn(int dropAreaNo) {
                d("*******************dragged in scrNo.:" + dropAreaNo);
                int curStep = mScreenSnapsGrid.getCurStep();
                int curSrcNo = curStep + dropAreaNo;
                if (!LauncherSettings.ENABLE_TAOBAO_MARKET || curSrcNo != G.mTaoBaoMarketScreen) {
                    if (!hasRoom(curSrcNo, (GnBasicInfo)mDraggable.getInfo())) {
                        d("scr-" + curSrcNo + " has no room");
                    } else {
                        Drag2DesktopHelper.sCurScr2Drop = curSrcNo;
                        Drag2DesktopHelper.setCurDraggee(mDraggable);
                        mHandler.postDelayed(Drag2DesktopHelper.sRunnable, STOP_TIME);
                    }
                }
            }

            // Leaving a seat clears the current draggee and cancels the hover runnable, so it runs
            // only after an uninterrupted STOP_TIME over one seat.
            public void onDragOut(int dropAreaNo) {
                d("*******************dragged out scrNo.:" + dropAreaNo);
                Drag2DesktopHelper.setCurDraggee(null);
                mHandler.removeCallbacks(Drag2DesktopHelper.sRunnable);
            }

            // A long click during drag ends it without dropping and restores the snapshot
            // backgrounds marked full at long press.
            @Override
            public boolean onLongClick(SView sView, int x, int y) {
                restoreSelf();
                restoreVisibleScrsBackground();
                return true;
            }

            // Cancels any pending hover action, then hit-tests the final icon centre. Over a seat,
            // the item is added to that screen, or a toast is shown for the reserved screen, and
            // the copy is removed at once. Otherwise the copy slides back to zero translation and
            // is removed when the animation ends.
            @Override
            public boolean onScrollEnd(SView sv, float dx, float dy, int vx, int vy) {
                mHandler.removeCallbacks(Drag2DesktopHelper.sRunnable);
                restoreVisibleScrsBackground();
                AppIconSView appIconSv = (AppIconSView)mDraggable;
                ImageSView imgSv = appIconSv.getIconView();
                float tx = mDraggable.getTranslationX();
                float ty = mDraggable.getTranslationY();
                float x = mDraggable.getX();
                float y = mDraggable.getY();
                // Final point is the copy's position plus its drag translation plus the icon's
                // centre offset; x=100, tx=-40 and icon centre 24 give curX=84.
                int curX = ((int)(x + tx) + imgSv.getCenterX());
                int curY = ((int)(y + ty) + imgSv.getCenterY());
                d("curX:" + curX + ",curY:" + curY);
                mCurDropAreaNo = getCurDropArea(curX, curY);
                if (mCurDropAreaNo != -1) {
                    int curStep = mScreenSnapsGrid.getCurStep();
                    int curSrcNo = curStep + mCurDropAreaNo;
                    if (LauncherSettings.ENABLE_TAOBAO_MARKET && G.mTaoBaoMarketScreen == curSrcNo) {
                        GnToast.showMessage(R.string.gn_only_taobao_shop_permitted);
                    } else { 
                        addToScr(curSrcNo, mCId);
                    }
                    restoreSelf();
                } else {
                    // Both axes animate from the current translation back to 0; restoreSelf waits
                    // for the x animation's end.
                    GnAnimator anim = sv.getAnimator();
                    final float txs = sv.getTranslationX();
                    float tys = sv.getTranslationY();
                    d("onScrollEnd:tx:" + txs + ",ty:" + tys);
                    anim = anim.x(txs, 0, new GnAnimator.AnimatorListenerAdapter() {
                        @Override
                        public boolean onEnd(GnAnimator anim, float value) {
                            super.onEnd(anim, value);
                            restoreSelf();
                            return true;
                        }
                    });
                    anim = anim.y(tys, 0);
                    anim.start();
                }
                return true;
            }

            @Override
            public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
                sv.setTranslationX(totalDx);
                sv.setTranslationY(totalDy);
                AppIconSView appIconSv = (AppIconSView)mDraggable;
                ImageSView imgSv = appIconSv.getIconView();
                float x = mDraggable.getX();
                float y = mDraggable.getY();
                int curX = ((int)(x + totalDx) + imgSv.getCenterX());
                int curY = ((int)(y + totalDy) + imgSv.getCenterY());
                int lastDropArea = mCurDropAreaNo;
                mCurDropAreaNo = getCurDropArea(curX, curY);
                if (lastDropArea != mCurDropAreaNo) {
                    if (lastDropArea != -1) {
                        onDragOut(lastDropArea);
                    }
                    if (mCurDropAreaNo != -1) {
                        onDragIn(mCurDropAreaNo);
                    }
                }
                return true;
            }
        };

        /**
         * Drag handling for widget previews: the copy shrinks as it is dragged up toward the
         * snapshot strip, reaching snapshot-content size at the strip's bottom edge.
         */
        private SView.TriggerListener mDragListener2 = new SView.TriggerListenerAdapter() {
            private int mdistToScrBaseline;
            private float mScale = -1;
            private float mCurScale = 1.0f;
            private void init() {
                // Vertical distance from the preview's drawn top to the bottom of the snapshot
                // content (SCR_H - B_PADDING), measured at drag start.
                mdistToScrBaseline = mDraggable.getY() - SCR_H + B_PADDING + mDraggable.getDrawY();
                d("Distance to screen baseline:" + mdistToScrBaseline);
                int dW = mDraggable.getDrawW();
                int dH = mDraggable.getDrawH();
                float scaleX = 1.0f;
                float scaleY = 1.0f;
                // Largest uniform factor that fits the preview into one snapshot's content, capped
                // at 1. A 400x200 preview with 120x200 content gives scaleX 0.3 and scaleY 1, so
                // mScale is 0.3.
                if (dW > SCR_CONTENT_W) {
                    scaleX = SCR_CONTENT_W * 1.0f / dW;
                }
                if (dH > SCR_CONTENT_H) {
                    scaleY = SCR_CONTENT_H * 1.0f / dH;
                }
                mScale = Math.min(scaleX, scaleY);
                mScale = Math.min(mScale, 1.0f);
                d("Scale is:" + mScale);
            }
            // Unlike the icon variant, this sets the draggee before the room check, so it stays
            // set even when the screen has no room.
            public void onDragIn(int dropAreaNo) {
                d("*******************dragged in scrNo.:" + dropAreaNo);
                Drag2DesktopHelper.setCurDraggee(mDraggable);
                int curStep = mScreenSnapsGrid.getCurStep();
                int curSrcNo = curStep + dropAreaNo;
                if (!LauncherSettings.ENABLE_TAOBAO_MARKET || curSrcNo != G.mTaoBaoMarketScreen) {
                    if (!hasRoom(curSrcNo, (GnBasicInfo)mDraggable.getInfo())) {
                        d("scr-" + curSrcNo + " has no room");
                    } else {
                        Drag2DesktopHelper.sCurScr2Drop = curSrcNo;
                        mHandler.postDelayed(Drag2DesktopHelper.sRunnable, STOP_TIME);
                    }
                }
            }
            public void onDragOut(int dropAreaNo) {
                d("*******************dragged out scrNo.:" + dropAreaNo);
                mHandler.removeCallbacks(Drag2DesktopHelper.sRunnable);
                Drag2DesktopHelper.setCurDraggee(null);
            }
            // Linear in translation: 1 at transY 0 and mScale at transY = -mdistToScrBaseline.
            // With mScale 0.3 and a distance of 500, transY -250 gives 0.65.
            private float getCurScale(float transY) {
                float s = (1.0f - mScale) / mdistToScrBaseline * transY + 1.0f;
                return s;
            }
            @Override
            public void onScrollStart(SView sView, float dx, float dy) {
                // Scale limits are recomputed each drag because the preview's position and size
                // depend on which cell was pressed.
                mCurDropAreaNo = -1;
                mCurScale = 1.0f;
                init();
                onScroll(sView, dx, dy, dx, dy);
            }
            @Override
            public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
                // Hit testing uses the copy's own centre plus translation, not an inner icon as in
                // the icon listener.
                mHandler.removeCallbacks(Drag2DesktopHelper.sRunnable);
                restoreVisibleScrsBackground();
                int centerX = mDraggable.getCenterX();
                int centerY = mDraggable.getCenterY();
                int curX = (int)(centerX + mDraggable.getTranslationX());
                int curY = (int)(centerY + mDraggable.getTranslationY());
                mCurDropAreaNo = getCurDropArea(curX, curY);
                if (mCurDropAreaNo != -1) {
                    int curStep = mScreenSnapsGrid.getCurStep();
                    int curSrcNo = curStep + mCurDropAreaNo;
                    d("curDropScrNo:" + curSrcNo);
                    if (LauncherSettings.ENABLE_TAOBAO_MARKET && G.mTaoBaoMarketScreen == curSrcNo) {
                        GnToast.showMessage(R.string.gn_only_taobao_shop_permitted);
                    } else { 
                        addToScr(curSrcNo, mCId);
                    }
                    restoreSelf();
                } else {
                    float tX = mDraggable.getTranslationX();
                    float tY = mDraggable.getTranslationY();
                    GnAnimator anim = mDraggable.getAnimator();
                    // The snap-back animates from the last applied scale to 1 together with the
                    // slide home, so the preview regains full size as it returns.
                    anim = anim.s(mCurScale, 1.0f);
                    anim = anim.x(tX, 0, new GnAnimator.AnimatorListenerAdapter() {
                        @Override
                        public boolean onEnd(GnAnimator anim, float value) {
                            super.onEnd(anim, value);
                            restoreSelf();
                            return true;
                        }
                    });
                    anim = anim.y(tY, 0);
                    anim.start();
                }
                return true;
            }
            @Override
            public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
                sv.setTranslationX(totalDx);
                sv.setTranslationY(totalDy);
                float curScale = getCurScale(totalDy);
                // Scale is applied only while the copy is above its start and not past the
                // baseline; beyond that mCurScale keeps its last value. With a zero or negative
                // distance this branch never runs.
                if (totalDy < 0 && -totalDy <= mdistToScrBaseline) {
                    d("****curScale is:" + curScale);
                    mCurScale = curScale;
                    sv.setScaleX(curScale);
                    sv.setScaleY(curScale);
                }
                
                int centerX = mDraggable.getCenterX();
                int centerY = mDraggable.getCenterY();
                int curX = (int)(centerX + mDraggable.getTranslationX());
                int curY = (int)(centerY + mDraggable.getTranslationY());
                int lastDropArea = mCurDropAreaNo;
                mCurDropAreaNo = getCurDropArea(curX, curY); 
                if (lastDropArea != mCurDropAreaNo) {
                    if (lastDropArea != -1) {
                        onDragOut(lastDropArea);
                    }
                    if (mCurDropAreaNo != -1) {
                        onDragIn(mCurDropAreaNo);
                    }
                }
                return true;
            }
            @Override
            public boolean onLongClick(SView sView, int x, int y) {
                // Same teardown as the icon listener: restore backgrounds and drop the copy.
                restoreVisibleScrsBackground();
                restoreSelf();
                return true;
            }
            @Override
            public void onPressCancel(SView sView, int x, int y, int cr) {
                // Mirrors the icon listener: cancel reasons other than 2 clear the drag and every
                // pending handler message.
                if (cr != 2) {
                    restoreSelf();
                    restoreVisibleScrsBackground();
                    mHandler.removeCallbacksAndMessages(null);
                }

            }
        };
    }

    /**
     * Page count comes from the compound grid's total steps, so this must run after
     * initCompoundGrid has added every cell.
     */
    private void initIndicator() {
        mIndicator = new IcsIndicator();
        mIndicator.setPageCount(mCompoundGrid.getTotalSteps());
        mCompoundGrid.getHScrollSView().setIndicator(mIndicator);
        add(mIndicator);
    }

    /**
     * Toast shown when the target screen cannot take the item.
     */
    private void showScrFull() {
        GnToast.showMessage(R.string.emd_noseats);
    }

    /**
     * Resets every visible snapshot to the normal or selected background, undoing the full marks
     * set by showAllFullScrs. Snapshots outside the visible range keep whatever background they
     * had.
     */
    private void restoreVisibleScrsBackground() {
        int[] visibleScrs = getVisibleScrsNo();
        Drawable snapBg = mRes.getDrawable(R.drawable.gn_bg_scr_snapshot);
        Drawable selectedBg = mRes.getDrawable(R.drawable.gn_bg_scr_selected);
        for (int i : visibleScrs) {
            if (i != mCurScrNo) {
                mScreens.get(i).setBackground(snapBg);
            } else {
                mScreens.get(i).setBackground(selectedBg);
            }
        }
    }

    /**
     * cellId indexes the list of the section named by mCurTabIDX, so the id must come from that
     * same section. Any other tab index returns null.
     */
    private GnBasicInfo getGnBasicInfo(int cellId) {
        GnBasicInfo basicInfo = null;
        switch (mCurTabIDX) {
            case IDX_WIDGETS:
                basicInfo = DesktopLayer.rawToGnBasicInfo(
                        mWidgetSubGInfo.allWidgetsProviders().get(cellId), 0);
                d("IDX_WIDGETS basicInfo.screen=" + basicInfo.mScreen);
                break;
            case IDX_APPS:
                basicInfo = DesktopLayer.rawToGnBasicInfo(
                        mAppSubGInfo.allApps().get(cellId), 0);
                d("IDX_APPS basicInfo.screen=" + basicInfo.mScreen);
            break;
            case IDX_SHORTCUTS:
                basicInfo = DesktopLayer.rawToGnBasicInfo(
                        mShortcutSubGInfo.allShortcuts().get(cellId), 0);
                d("IDX_WIDGETS basicInfo.screen=" + basicInfo.mScreen);
                break;
            default:
                break;
        }
        return basicInfo;
    }

    /**
     * Tab order widgets, apps, shortcuts matches the IDX constants. Selecting a tab scrolls the
     * grid to the first step of that section; with 3 widget steps and 5 app steps, shortcuts start
     * at step 8.
     */
    private void initTabSView() {
        mTabSView = new TabSView();
        add(mTabSView);
        TabSView v = mTabSView;
        v.setSlider(mRes.getDrawable(R.drawable.gn_emd_tab_slider));
        v.addTab(new TabSView.TabSpec(
                G.getDrawable(R.drawable.gn_editmode_widget_icon),
                mRes.getString(R.string.emd_widget)));
        v.addTab(new TabSView.TabSpec(
                G.getDrawable(R.drawable.gn_editmode_app_icon),
                mRes.getString(R.string.emd_app)));
        v.addTab(new TabSView.TabSpec(
                G.getDrawable(R.drawable.gn_editmode_shortcut_icon),
                mRes.getString(R.string.emd_shortcut)));
        v.setTabSelectionListener(new TabSView.TabSelectionListener() {
            @Override
            public void onTabSelectionChanged(int index) {
                GridSView appCompoundGrid = mCompoundGrid;
                mCurTabIDX = index;
                int curStep = 0;
                switch (index) {
                    case 0:
                        appCompoundGrid.setStep(0, true);
                        break;
                    case 1:
                        curStep = mWidgetSubGInfo.getSteps();
                        appCompoundGrid.setStep(curStep, true);
                        break;
                    case 2:
                        int appsSteps = mAppSubGInfo.getSteps();
                        int widgetsSteps = mWidgetSubGInfo.getSteps();
                        appCompoundGrid.setStep(appsSteps + widgetsSteps, true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Add a new screen
     */
    private void hotAddScr() {
        // The new screen's number is the current screen count, and it becomes the id of its
        // snapshot cell.
        int curScrs = G.getScreenCount();
        d("Hot add a screen, no. assigned:" + curScrs);
        if (curScrs < MAX_SCRS) {
            GridSView scrGrid = mScreenSnapsGrid;
            GridSView.SimpleGrid pageView = new GridSView.SimpleGrid(scrGrid);
            pageView.setSchema(1, 1);
            HScrollSView hScrollSView = scrGrid.getHScrollSView();
            ArrayList<SView> pageViews = hScrollSView.getSViews();
            hScrollSView.add(pageView);
            int size = pageViews.size();
            // on reaching the limit, the new screen takes the place of the creator page
            if (curScrs == 8) {
                SView sv = pageViews.get(size - 1);
                scrGrid.removeSimpleGrid((GridSView.SimpleGrid)sv);
                pageViews.add(pageView);
            } else {
                // Below the limit the new page is inserted just before the creator page, keeping
                // the creator last.
                pageViews.add(size - 1, pageView);
            }
            ImageSView scr = new ImageSView();
            Drawable dr = mRes.getDrawable(R.drawable.gn_bg_scr_snapshot);
            scr.setBackground(dr);
            BorderSView bSView = new BorderSView();
            bSView.setChild(scr);
            bSView.setMargins(L_PADDING, T_PADDING, R_PADDING, B_PADDING);
            GridSView.Cell cell = new GridSView.Cell(curScrs, bSView);
            cell.mContext = scrGrid;
            pageView.addCell(cell);
            scrGrid.setFilled(false);
            scrGrid.layout();
            // Only the replace-creator path relayouts the scroll view itself, since a page was
            // removed there.
            if (curScrs == 8) {
                hScrollSView.layout();
            }
            // The data model gets the new screen before the snapshot is requested for its index.
            G.mDataModel.addScreen(true);
            mScreens.add(scr);
            scr.setDrawable(getScrSnap(curScrs));
            scrGrid.invalidate();
        }
    }

    /**
     * Casts the resource to BitmapDrawable, so the id must name a bitmap resource or a
     * ClassCastException follows.
     */
    private static BitmapDrawable getBitmapDrawable(int id) {
        Drawable drawable = mRes.getDrawable(id);
        return (BitmapDrawable)drawable;
    }

    /**
     * Requests a snapshot of one desktop screen at snapshot-content size. When the drawable
     * reports an update, this layer is invalidated and the drawable marked valid again.
     */
    private CDrawable getScrSnap(int index) {
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        CDrawable dr = desktop.getScreenSnapShot(index, SCR_CONTENT_W, SCR_CONTENT_H, Bitmap.Config.ARGB_8888);
        dr.setUpdateCallback(new CDrawable.UpdateCallback() {
            @Override
            public void invalidateDrawable(Drawable drawable) {
                EditModeLayer.this.invalidate();
                dr.validate();
            }
        });
        return dr;
    }

    /**
     * Pivot x that makes scaling by WIN_W/content width map the snapshot's content left edge m to
     * x 0: px = m*w/(w-n). With w 720, s 240, z 10 and i 1: m 250, n 220, px 360.
     */
    private float getPivotX(int curScrNo) {
        int i = curScrNo - mScreenSnapsGrid.getCurStep();
        int z = L_PADDING;
        int s = SCR_W;
        int w = WIN_W;
        int m = i * s + z;
        int n = s - z * 2;
        float px = m * n * 1.0f / (w - n) + m;
        d("i=" + i + ",pivotx:" + px);
        return px;
    }

    /**
     * Get initial step of grid screen snap <br>
     */
    private static int getInitStep(int curScrNo, int totalSteps) {
        int i = 0;
        if (curScrNo == totalSteps) {
            i = Integer.MAX_VALUE;
        } else if (totalSteps > MAX_VISIBLE_SCRS && curScrNo != 0) {
            int tmp = totalSteps - curScrNo;
            if (tmp > MAX_VISIBLE_SCRS - 2) {
                i = curScrNo - 1;
            } else {
                i = totalSteps - MAX_VISIBLE_SCRS;
            }
        }
        return i;
    }

    /**
     * Init grid view: snapshots of screen; click to switch current screen; work with animation & gesture.
     */
    private void initScreenSnapsGrid() {
        mScreenSnapsGrid = new GridSView();
        add(mScreenSnapsGrid);
        GridSView v = mScreenSnapsGrid;
        v.setPageSchema(1, 1);
        v.setPagesInOneGrid(MAX_VISIBLE_SCRS);
        v.setPagesInOneStep(1);
        int scrCount = G.getScreenCount();
        Debug.asserts(scrCount > 0, "Screen count>0");
        mScreens.clear();
        Resources rs = G.sRes;
        for (int i = 0; i < scrCount; ++i) {
            CDrawable snap = getScrSnap(i);
            int bGRId = R.drawable.gn_bg_scr_snapshot;
            ImageSView scrView = new ImageSView();
            mScreens.add(scrView);
            if (i == mCurScrNo) {
                bGRId = R.drawable.gn_bg_scr_selected;
            }
            scrView.setBackground(rs.getDrawable(bGRId));
            scrView.setDrawable(snap);
            BorderSView borderSView = new BorderSView();
            borderSView.setChild(scrView);
            borderSView.setMargins(L_PADDING, T_PADDING, R_PADDING, B_PADDING);
            v.addCell(new GridSView.Cell(i, borderSView));
        }

        if (scrCount < MAX_SCRS) {
            ImageSView scrCreator = new ImageSView();
            BitmapDrawable dr = getBitmapDrawable(R.drawable.scr_creator);
            scrCreator.setDrawable(dr);
            Drawable bg = rs.getDrawable(R.drawable.gn_bg_scr_snapshot);
            scrCreator.setBackground(bg);
            BorderSView bSView = new BorderSView();
            bSView.setChild(scrCreator);
            bSView.setMargins(L_PADDING, T_PADDING, R_PADDING, B_PADDING);
            // special cell id for creator
            v.addCell(new GridSView.Cell(-1, bSView));
        }

        v.setGridAwareListener(new GridSView.GridAwareListener() {
            @Override
            public boolean onClick(GridSView.Cell cell, int x, int y) {
                // Clicking the creator adds a screen. Clicking the selected screen zooms the layer
                // about getPivotX until the snapshot fills the window, fades it out and then calls
                // close(); clicking another screen only moves the selection.
                if (cell.getId() == -1) {
                    d("Cell Id IS:" + cell.getId());
                    hotAddScr();
                } else {
                    d("Cell clicked:" + cell.getId());
                    if (cell.getId() == mCurScrNo) {
                        LayerManager.getEditModeLayer().disable();
                        GnAnimator anim = getAnimator();
                        float scaleX = 1.0f * WIN_W / SCR_CONTENT_W;
                        float scaleY = 1.0f * WIN_H / SCR_CONTENT_H;
                        anim.pivot(getPivotX(mCurScrNo), 0);
                        anim.sx(1.0f, scaleX, new AccelerateInterpolator(2.0f)).sy(1.0f, scaleY,
                                new AccelerateInterpolator(2.0f));
                        // Tells close(), called from this fade's end, that the exit animation
                        // already ran, so it tears down immediately.
                        mEdlIsAnimating = true;
                        anim.a(1.0f, 0.0f, new GnAnimator.AnimatorListenerAdapter() {
                            @Override
                            public boolean onEnd(GnAnimator anim, float value) {
                                super.onEnd(anim, value);
                                close();
                                return true;
                            }
                        }).start();
                        DesktopLayer desktop = LayerManager.getDesktopLayer();
                        // The desktop switches to the chosen page at once, while the zoom is still
                        // running.
                        desktop.setPageIndex(mCurScrNo);
                    } else {
                        Resources rs = G.mLauncherActivity.getResources();
                        int bGRId = R.drawable.gn_bg_scr_snapshot;
                        SView sv = mScreens.get(mCurScrNo);
                        sv.setBackground(rs.getDrawable(bGRId));
                        // The old selection is reset before mCurScrNo changes, so exactly one
                        // visible snapshot carries the selected background.
                        mCurScrNo = cell.getId();
                        bGRId = R.drawable.gn_bg_scr_selected;
                        sv = mScreens.get(mCurScrNo);
                        sv.setBackground(rs.getDrawable(bGRId));
                    }
                }
                return true;
            }
        });
    }

    /**
     * Marks visible screens that cannot take the pressed item, and the reserved market screen when
     * that feature is on, with the full background. restoreVisibleScrsBackground undoes this when
     * the drag ends.
     */
    private void showAllFullScrs(GridSView.Cell cell) {
        int[] visibleScrs = getVisibleScrsNo();
        GnBasicInfo basicInfo = getGnBasicInfo(cell.getId());
        boolean taoBaoMarketEnabled = LauncherSettings.ENABLE_TAOBAO_MARKET;
        Drawable dr = mRes.getDrawable(R.drawable.gn_bg_scr_full);
        if (taoBaoMarketEnabled) {
            for (int i : visibleScrs) {
                if (i == G.mTaoBaoMarketScreen) {
                    mScreens.get(i).setBackground(dr);
                } else if (!DesktopLayer.canAddToScreen(i, basicInfo)) {
                    mScreens.get(i).setBackground(dr);
                }
            }
        } else {
            for (int i : visibleScrs) {
                if (!DesktopLayer.canAddToScreen(i, basicInfo)) {
                    mScreens.get(i).setBackground(dr);
                }
            }
        }
    }

    /**
     * Centre of the selected snapshot in this layer's coordinates. With page width 240, step 1 and
     * screen 2, x is 360. A screen outside the visible range gives an x off the strip, which is
     * why grid clicks call ensureTargetScreenVisible first.
     */
    private Point getCurScrCenter() {
        int curScrNo = mCurScrNo;
        int curStep = mScreenSnapsGrid.getCurStep();
        int scrWidth = mScreenSnapsGrid.getPageWidth();
        d("CurScreen IDX:" + curScrNo);
        int curScrPos = (curScrNo - curStep) * scrWidth;
        int curScrCenterX = curScrPos + scrWidth / 2;
        int curScrCenterY = mScreenSnapsGrid.getH() / 2;
        d("CurScreen centerX:" + curScrCenterX + ",centerY:" + curScrCenterY);
        return new Point(curScrCenterX, curScrCenterY);
    }

    /**
     * Hook run after a cell's fly animation starts.
     */
    interface CellOpCallback {
        void call(GridSView.Cell cell);
    }

    private static void vibrate() {
        Utilities.vibratorForLongPress(true);
    }

    /**
     * Shared tap and long-press behaviour for icon cells; subclasses that check room call these
     * before adding to a screen.
     */
    abstract class CellOpHandler implements CellOpCallback {
        /**
         * Puts a copy of the cell at the same on-screen spot, converting window y to this layer by
         * subtracting getY(), and lifts it 20 px. setCellId and setInfo precede setDraggable and
         * the gesture retarget, so the ongoing touch drives a fully prepared copy.
         */
        void onLongPress(GridSView.Cell cell) {
            SView sv = cell.getSView();
            int[] loc = new int[2];
            sv.getLocationInWindow(loc);
            int absX = loc[0];
            int absY = loc[1] - getY();
            absY -= 20; // lift the dragged copy slightly
            d("absX:" + absX + ",absY:" + absY);
            SView sViewCopy = sv.copy();
            mDragLayer.setCellId(cell.getId());
            ((AppIconSView)sViewCopy).setTextGone(true);
            BitmapDrawDelegate delegate = new BitmapDrawDelegate(sViewCopy);
            delegate.pushDecor(new BitmapDrawDelegate.DragOuterBlurDecor());
            sViewCopy.pushDrawDelegate(delegate);
            sViewCopy.setInfo(getGnBasicInfo(cell.getId()));
            mDragLayer.add(sViewCopy);
            mDragLayer.setDraggable(sViewCopy);
            mDragLayer.setDropArea(getDropAreas());
            sViewCopy.setPos(absX, absY);
            EasyGestureDetector gd = Controller.getEasyGestureDetector();
            gd.changeTarget(sViewCopy);
            mDragLayer.setVisible(true);
        }

        /**
         * Flies a copy from the cell to the selected snapshot's centre. Animator x and y run from
         * 0, so the destination is an offset from the start: a centre of 360 with width 80 and
         * absX 500 gives destX -220.
         */
        boolean onClick(GridSView.Cell cell) {
            int[] sViewLoc = new int[2];
            SView wrappedView = cell.getSView();
            wrappedView.getLocationInWindow(sViewLoc);
            int w = wrappedView.getW();
            int h = wrappedView.getH();
            int absX = sViewLoc[0];
            int absY = sViewLoc[1] - getY();
            d("Cell absX:" + absX + ",abY:" + absY);
            final SView sViewCopy = wrappedView.copy();
            mAnimLayer.add(sViewCopy);
            sViewCopy.setPos(absX, absY);
            mAnimLayer.setVisible(true);
            Point scrCenter = getCurScrCenter();
            int destX = scrCenter.x - w / 2 - absX;
            int destY = scrCenter.y - h / 2 - absY;
            d("Anim destX:" + destX + ",destY:" + destY);
            GnAnimator anim = sViewCopy.getAnimator();
            anim = anim.x(0.0f, destX, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator anim, float value) {
                    super.onEnd(anim, value);
                    mAnimLayer.remove(sViewCopy);
                    sViewCopy.reset();
                    mAnimLayer.setVisible(false);
                    return true;
                }
            });
            anim.y(0.0f, destY).start();
            // The hook runs right after the animation starts, not when it ends.
            call(cell);
            return true;
        }

        @Override
        public void call(GridSView.Cell cell) {
            // no-op by default
        }
    }

    /**
     * Widget section: cell ids index the installed provider list captured at construction.
     */
    class WidgetSubGridInfo extends CellOpHandler {
        private int[] mSchema = {
                LauncherSettings.EDITMODE_WIDGET_ROW_NUM, LauncherSettings.EDITMODE_WIDGET_COLUMN_NUM
        }; // row-by-column
        private List<AppWidgetProviderInfo> mWidgetProviders;

        public WidgetSubGridInfo() {
            mWidgetProviders = DataModel.getInstalledWidgetProviders();
        }

        public int[] getSchema() {
            return mSchema;
        }

        public int getSteps() {
            int size = mWidgetProviders.size();
            return calcStep(size, mSchema[0] * mSchema[1]);
        }

        /**
         * Preview size for the async loaders is a quarter of half the width and half the grid
         * height, each minus fixed margins and the title height; WIN_W 720 gives w (360-20)/4 =
         * 85.
         */
        public int[] getCellDimen() {
            int w = (WIN_W / 2 - 20) / 4;
            int h = (COMPOUND_H / 2 - WidgetSnapSView.getTextHeight() - 20 - 10) / 4;
            d("Widget Cell Dimension W:" + w + ",H:" + h);
            return new int[] {
                    w, h
            };
        }

        public List<AppWidgetProviderInfo> allWidgetsProviders() {
            return mWidgetProviders;
        }

        /**
         * Checks room on the selected screen first. The preview copy shrinks toward
         * snapshot-content width, never enlarging, while flying to the snapshot, and the widget is
         * added at once without waiting for the animation.
         */
        @Override
        public boolean onClick(GridSView.Cell cell) {
            GnBasicInfo info = DesktopLayer.rawToGnBasicInfo(
                    mWidgetProviders.get(cell.getId()), 0);
            if (!DesktopLayer.canAddToScreen(mCurScrNo, info)) {
                showScrFull();
            } else {
                // animation
                SView sv = cell.getSView();
                WidgetSnapSView snapView = (WidgetSnapSView)sv;
                ImageSView pv = snapView.getWidgetPreview();
                int[] previewLoc = new int[2];
                pv.getLocationInWindow(previewLoc);
                SView previewCopy = pv.copy();
                mAnimLayer.add(previewCopy);
                previewCopy.setPos(previewLoc[0], previewLoc[1] - getY());
                mAnimLayer.setVisible(true);
                Point scrCenter = getCurScrCenter();
                float scale = SCR_CONTENT_W * 1.0f / pv.getW();
                d("Scale:" + scale);

                if (scale > 1.0f) {
                    scale = 1.0f;
                }
                float destX = scrCenter.x - pv.getW() * 1.0f / 2 - previewLoc[0];
                // Adding getY() converts the window y to this layer's coordinates, matching the
                // start position set above.
                float destY = scrCenter.y - pv.getH() * 1.0f / 2 - previewLoc[1] + getY();
                previewCopy.getAnimator().s(1.0f, scale).x(0, destX).y(0, destY)
                        .start(new GnAnimator.AnimatorStatusListenerAdapter() {

                    @Override
                    public void onEnd(GnAnimator anim) {
                        super.onEnd(anim);
                        mAnimLayer.remove(previewCopy);
                        previewCopy.reset();
                        mAnimLayer.setVisible(false);
                        
                    }

                });
                DesktopLayer.addToScreenSequentially(mCurScrNo, info);
            }
            return true;
        }

        /**
         * Only the preview image is dragged, not its title. The provider is attached so the drop
         * path has the raw provider as well as the basic info.
         */
        @Override
        public void onLongPress(GridSView.Cell cell) {
            d("Event handle:onLongPress");
            SView sv = cell.getSView();
            WidgetSnapSView snapView = (WidgetSnapSView)sv;
            ImageSView preview = snapView.getWidgetPreview();
            int[] previewAbsLoc = new int[2];
            preview.getLocationInWindow(previewAbsLoc);
            d("previewLoc:" + Arrays.toString(previewAbsLoc));
            SView svCopy = preview.copy();
            mDragLayer.setCellId(cell.getId());
            BitmapDrawDelegate delegate = new BitmapDrawDelegate(svCopy);
            delegate.pushDecor(new BitmapDrawDelegate.DragOuterBlurDecor());
            svCopy.pushDrawDelegate(delegate);
            svCopy.setInfo(getGnBasicInfo(cell.getId()));
            svCopy.attachInfo(mWidgetSubGInfo.allWidgetsProviders().get(cell.getId()));
            mDragLayer.add(svCopy);
            svCopy.setPos(previewAbsLoc[0], previewAbsLoc[1] - getY());
            mDragLayer.setDraggable(svCopy);
            mDragLayer.setDropArea(getDropAreas());
            EasyGestureDetector gd = Controller.getEasyGestureDetector();
            gd.changeTarget(svCopy);
            mDragLayer.setVisible(true);
        }

    }

    /**
     * App section: cell ids index the app list taken from the data model at construction.
     */
    class AppSubGridInfo extends CellOpHandler {
        // row-by-column
        private int[] mSchema = {
                LauncherSettings.EDITMODE_APP_ROW_NUM, LauncherSettings.EDITMODE_APP_COLUMN_NUM
        };
        private ArrayList<ApplicationInfo> mTotalApps;

        public AppSubGridInfo() {
            mTotalApps = G.mDataModel.getAppInfoList();
        }

        public int getSteps() {
            int size = mTotalApps.size();
            return calcStep(size, mSchema[0] * mSchema[1]);
        }

        public int[] getSchema() {
            return mSchema;
        }

        public ArrayList<ApplicationInfo> allApps() {
            return mTotalApps;
        }

        /**
         * Room is checked before the fly animation, so a full screen shows a toast and no
         * animation.
         */
        @Override
        public boolean onClick(GridSView.Cell cell) {
            ApplicationInfo ai = mTotalApps.get(cell.getId());
            d("Cell clicked:" + ai.getTitle());
            GnBasicInfo basicInfo = DesktopLayer.rawToGnBasicInfo(ai, 0);
            if (!DesktopLayer.canAddToScreen(mCurScrNo, basicInfo)) {
                showScrFull();
            } else {
                super.onClick(cell);
                DesktopLayer.addToScreenSequentially(mCurScrNo, basicInfo);
            }
            return true;
        }

        @Override
        public void onLongPress(GridSView.Cell cell) {
            super.onLongPress(cell);
        }
    }

    /**
     * Shortcut section: cell ids index the shortcut list, whose null entries appear as folder
     * cells.
     */
    class ShortcutSubGridInfo extends CellOpHandler {
        // row-by-column
        private int[] mSchema = {
                LauncherSettings.EDITMODE_SHORTCUT_ROW_NUM, LauncherSettings.EDITMODE_SHORTCUT_COLUMN_NUM
        };
        private List<ResolveInfo> mShortcuts;

        ShortcutSubGridInfo() {
            mShortcuts = DataModel.getShortcutList();
        }

        public int getSteps() {
            int size = mShortcuts.size();
            return calcStep(size, mSchema[0] * mSchema[1]);
        }

        public List<ResolveInfo> allShortcuts() {
            return mShortcuts;
        }

        public int[] getSchema() {
            return mSchema;
        }

        /**
         * Same flow as apps: room check, fly animation, then add to the selected screen.
         */
        @Override
        public boolean onClick(GridSView.Cell cell) {
            GnBasicInfo basicInfo = DesktopLayer
                    .rawToGnBasicInfo(mShortcuts.get(cell.getId()), 0);
            if (!DesktopLayer.canAddToScreen(mCurScrNo, basicInfo)) {
                showScrFull();
            } else {
                super.onClick(cell);
                DesktopLayer.addToScreenSequentially(mCurScrNo, basicInfo);
            }
            return true;
        }

        @Override
        public void onLongPress(GridSView.Cell cell) {
            super.onLongPress(cell);
        }
    }

    /**
     * Ceiling division: 17 items at 16 per step gives 2 steps and 0 items gives 0. A stepLen of 0
     * throws ArithmeticException.
     */
    private static int calcStep(int total, int stepLen) {
        int mod = total % stepLen;
        int steps = total / stepLen;
        if (mod > 0) {
            ++steps;
        }
        return steps;
    }

    /**
     * Scrolls the strip as little as needed to show the selected screen; if MAX_VISIBLE_SCRS were
     * 3, step 0 and screen 4 give step 2.
     */
    private void ensureTargetScreenVisible() {
        int curStep = mScreenSnapsGrid.getCurStep();
        if (curStep > mCurScrNo) {
            mScreenSnapsGrid.setStep(mCurScrNo, false);
        } else if (MAX_VISIBLE_SCRS + curStep <= mCurScrNo) {
            mScreenSnapsGrid.setStep(mCurScrNo - MAX_VISIBLE_SCRS + 1, false);
        }
    }

    /**
     * Init compound grid: apps entry in view
     */
    private void initCompoundGrid() {
        mCompoundGrid = new GridSView();
        add(mCompoundGrid);
        GridSView v = mCompoundGrid;
        WidgetSubGridInfo widgetsInfo = new WidgetSubGridInfo();
        mWidgetSubGInfo = widgetsInfo;
        int[] schema = widgetsInfo.getSchema();
        v.setPageSchema(schema[0], schema[1]);
        List<AppWidgetProviderInfo> widgets = widgetsInfo.allWidgetsProviders();
        int[] dimen = widgetsInfo.getCellDimen();
        d("sWidgetPreviewDimen:" + Arrays.toString(dimen));
        int size = widgets.size();
        int i;
        Integer category1 = new Integer(IDX_WIDGETS);
        for (i = 0; i < size; ++i) {
            AppWidgetProviderInfo pInfo = widgets.get(i);
            WidgetSnapSView widgetSnapView = new WidgetSnapSView();
            ImageSView preview = new ImageSView();
            // Thread priority follows list position, one value per preview loader.
            WidgetPreviewAsyncLoader loader = new WidgetPreviewAsyncLoader(pInfo, dimen[0], dimen[1]);
            loader.setThreadPriority(i);
            preview.setImageAsyncLoader(loader);
            widgetSnapView.setTitle(pInfo.label);
            int widgetSpanX = Widget.estimateSpan(pInfo)[0];
            int widgetSpanY = Widget.estimateSpan(pInfo)[1];
            d("Widget spans:[" + widgetSpanX + "," + widgetSpanY + "]");
            widgetSnapView.setDimension(widgetSpanX, widgetSpanY);
            widgetSnapView.setWidgetPreview(preview);
            GridSView.Cell cell = new GridSView.Cell(i, widgetSnapView);
            cell.mCategory = category1;
            v.addCell(cell);
        }

        AppSubGridInfo appsGridInfo = new AppSubGridInfo();
        mAppSubGInfo = appsGridInfo;
        schema = appsGridInfo.getSchema();
        v.setPageSchema(schema[0], schema[1]);
        ArrayList<ApplicationInfo> mApps = appsGridInfo.allApps();
        int appsCount = mApps.size();
        Integer category0 = new Integer(IDX_APPS);
        for (i = 0; i < appsCount; ++i) {
            ApplicationInfo ai = mApps.get(i);
            GridSView.Cell cell = new GridSView.Cell(i, ai.getIcon(), ai.getTitle());
            cell.mCategory = category0;
            v.addCell(cell);
        }

        ShortcutSubGridInfo shortcutsInfo = new ShortcutSubGridInfo();
        PackageManager packManager = G.mLauncherApp.getPackageManager();
        mShortcutSubGInfo = shortcutsInfo;
        schema = shortcutsInfo.getSchema();
        v.setPageSchema(schema[0], schema[1]);
        List<ResolveInfo> shortcuts = shortcutsInfo.allShortcuts();
        int shortcutCount = shortcuts.size();
        Integer category2 = new Integer(IDX_SHORTCUTS);
        for (i = 0; i < shortcutCount; ++i) {

            ResolveInfo ri = shortcuts.get(i);
            // Null shortcut entries become a folder cell carrying -1 as attached info instead of a
            // loaded label and icon.
            if (ri != null) {
                AppIconSView sSView = new AppIconSView();
                sSView.setIconHintSize(SHORTCUT_ICON_HEIGHT, SHORTCUT_ICON_HEIGHT);
                sSView.setSpace(ICON_TEXT_SPACING);
                sSView.setResources(null, ri.loadLabel(packManager).toString());
                ImageSView iconView = sSView.getIconView();
                ShortcutPreviewAsyncLoader loader = new ShortcutPreviewAsyncLoader(ri);
                loader.setThreadPriority(i);
                iconView.setImageAsyncLoader(loader);
                GridSView.Cell cell = new GridSView.Cell(i, sSView);
                cell.mCategory = category2;
                v.addCell(cell);
            } else {
                AppIconSView sSView = new AppIconSView();
                sSView.setIconHintSize(SHORTCUT_ICON_HEIGHT, SHORTCUT_ICON_HEIGHT);
                sSView.setSpace(ICON_TEXT_SPACING);
                sSView.setResources(G.getDrawable(R.drawable.gn_launcher_folder_bg), mRes.getText(R.string.folder_name)
                        .toString());
                GridSView.Cell cell = new GridSView.Cell(i, sSView);
                sSView.attachInfo(new Integer(-1));
                cell.mCategory = category2;
                v.addCell(cell);
            }
        }

        // A tap first makes the selected screen visible, refuses the reserved market screen, then
        // dispatches by the cell's section.
        v.setGridAwareListener(new GridSView.GridAwareListener() {
            @Override
            public boolean onClick(GridSView.Cell cell, int x, int y) {
                d("Cell clicked:" + cell.getId());
                ensureTargetScreenVisible();
                if (LauncherSettings.ENABLE_TAOBAO_MARKET && mCurScrNo == G.mTaoBaoMarketScreen) {
                    GnToast.showMessage(R.string.gn_only_taobao_shop_permitted);
                } else {
                    switch (cell.mCategory) {
                        case IDX_WIDGETS:
                            mWidgetSubGInfo.onClick(cell);
                            break;
                        case IDX_APPS:
                            mAppSubGInfo.onClick(cell);
                            break;
                        case IDX_SHORTCUTS:
                            mShortcutSubGInfo.onClick(cell);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(GridSView.Cell cell, int x, int y) {
                // After close completes, long presses are ignored, so no drag starts on a
                // torn-down layer.
                if (true != mIsClosed) {
                    vibrate();
                    // Full screens are marked before the drag copy is created, so the user sees
                    // the valid targets as soon as the drag begins.
                    showAllFullScrs(cell);

                    switch (cell.mCategory) {
                        case IDX_WIDGETS:
                            mWidgetSubGInfo.onLongPress(cell);
                            break;
                        case IDX_APPS:
                            mAppSubGInfo.onLongPress(cell);
                            break;
                        case IDX_SHORTCUTS:
                            mShortcutSubGInfo.onLongPress(cell);
                            break;
                        default:
                            break;
                    }

                }
            }

            @Override
            public boolean onLongClick(GridSView.Cell cell, int x, int y) {
                // Long clicks after close return false; otherwise they restore the full-screen
                // marks set at long press.
                if (true == mIsClosed) {
                    return false;

                } else {
                    d("EH/Cell:onLongClick");
                    restoreVisibleScrsBackground();
                    return true;
                }
            }

            // Maps a grid step back to its section: with 3 widget steps and 5 app steps, steps 0-2
            // are widgets, 3-7 apps and 8 onward shortcuts.
            @Override
            public void onStepChanged(int step) {
                d("Curstep IS:" + step);
                int appSteps = mAppSubGInfo.getSteps();
                int widgetSteps = mWidgetSubGInfo.getSteps();
                int index;
                if (step < widgetSteps) {
                    index = 0;
                } else if (step >= widgetSteps && step < appSteps + widgetSteps) {
                    index = 1;
                } else {
                    index = 2;
                }
                mCurTabIDX = index;
                mTabSView.setCurTab(index);
            }

            @Override
            public void onPressCancel(GridSView.Cell cell, int x, int y) {
                // nothing to do
            }
        });
    }

    /**
     * The screen must be an existing screen number; the room decision itself belongs to
     * DesktopLayer.
     */
    private boolean hasRoom(int scrNo, GnBasicInfo info) {
        Debug.asserts(scrNo > -1 && scrNo < G.getScreenCount());
        return DesktopLayer.canAddToScreen(scrNo, info);
    }

    /**
     * rId is a cell id in the current tab's list. Room is checked again at drop time, showing the
     * full toast if the screen filled meanwhile.
     */
    private void addToScr(int scrNo, int rId) {
        d("Screen to add IS:" + scrNo);
        GnBasicInfo bInfo = getGnBasicInfo(rId);
        if (DesktopLayer.canAddToScreen(scrNo, bInfo)) {
            DesktopLayer.addToScreenSequentially(scrNo, bInfo);
        } else {
            showScrFull();
        }
    }

    /**
     * Seat rectangles are sized from screen 0's view and cached on first use, so they need layout
     * to have sized the snapshots. With L 10 and width 200, seats start at x 10, 230 and 450.
     */
    private Rect[] getScrSeatsAreas() {
        Rect[] areas;
        if (mScrSeatAreas != null) {
            areas = mScrSeatAreas;
        } else {
            int x, y = T_PADDING;
            int i = L_PADDING;
            int scrW = mScreens.get(0).getW();
            int scrH = mScreens.get(0).getH();
            int scrBottomY = y + scrH;
            areas = new Rect[MAX_VISIBLE_SCRS];
            for (int i1 = 0; i1 < MAX_VISIBLE_SCRS; ++i1) {
                x = i + (L_PADDING + scrW + R_PADDING) * i1;
                areas[i1] = new Rect(x, y, x + scrW, scrBottomY);
                d("Screen seat" + i1 + ":" + areas[i1]);
            }
            mScrSeatAreas = areas;
        }
        return areas;
    }

    /**
     * Drop areas are the cached seats for the screens visible from the current step; 5 screens at
     * step 3 with three visible give 2 areas. The creator cell never becomes a drop area.
     */
    public Rect[] getDropAreas() {
        int visibleScrs;
        int totalScrs = mScreens.size();
        int curStep = mScreenSnapsGrid.getCurStep();
        if (totalScrs - curStep > MAX_VISIBLE_SCRS - 1) {
            visibleScrs = MAX_VISIBLE_SCRS;
        } else {
            visibleScrs = totalScrs - curStep;
        }
        Rect[] dropAreas = new Rect[visibleScrs];
        Rect[] scrSeats = getScrSeatsAreas();
        for (int i = 0; i < visibleScrs; ++i) {
            dropAreas[i] = scrSeats[i];
        }
        d("drop areas:" + visibleScrs);
        return dropAreas;
    }

    /**
     * Screen numbers from the current step, up to MAX_VISIBLE_SCRS of them; fewer near the end,
     * and the creator is excluded.
     */
    private int[] getVisibleScrsNo() {
        int i = mScreenSnapsGrid.getCurStep();
        int totalScrs = mScreens.size();
        int[] visibleScrs = new int[MAX_VISIBLE_SCRS];
        int j = 0;
        for (; i < totalScrs
                && j < MAX_VISIBLE_SCRS; ++i, ++j) {
            visibleScrs[j] = i;
        }
        int[] ret = new int[j];
        System.arraycopy(visibleScrs, 0, ret, 0, j);
        d("Visible screens:" + Arrays.toString(ret));
        return ret;
    }

    /**
     * Order matters: resources first, snapshots before the item grid, the grid before the
     * indicator and tabs, which read its steps and section infos, and the overlay layers added
     * after the grids. isInit is set before layout() so children get placed.
     */
    @Override
    public void init() {
        mRes = G.sRes;
        mCurTabIDX = 0;
        mScreens = new ArrayList<ImageSView>();
        mCurScrNo = G.getCurScreenIndex();
        mAnimLayer = new AnimLayer();
        mDragLayer = new DragLayer();
        mDelimeter = new ImageSView();
        mDelimeter.setDrawable(mRes.getDrawable(R.drawable.gn_emd_delimeter));
        add(mDelimeter);
        initScreenSnapsGrid();
        initCompoundGrid();
        initIndicator();
        initTabSView();
        add(mAnimLayer);
        add(mDragLayer);
        isInit = true;
        mAnimLayer.setVisible(false);
        mAnimLayer.disable();
        mDragLayer.setVisible(false);
        mDragLayer.disable();
        layout();
        int size = mScreens.size();
        // The creator cell takes one more step whenever screens are below the maximum, so the
        // initial step accounts for it.
        if (size < MAX_SCRS) {
            size += 1; // for add screen
        }
        int step = getInitStep(mCurScrNo, size);
        mScreenSnapsGrid.setStep(step, false);
        setBackground(mRes.getDrawable(R.drawable.gn_emd_background));
        Drawable indicatorBg = mRes.getDrawable(R.drawable.gn_hotseat_track_holo);
        mIndicator.setBackground(indicatorBg);
    }

    @Override
    public SView copy() {
        throw new UnsupportedOperationException("Unsupport action!");
    }

    private static void toggleDesktopLayers(boolean s) {
        LayerManager.getDesktopLayer().setVisible(s);
        LayerManager.getHotseatLayer().setVisible(s);
    }

    /**
     * Reuses an existing hidden layer or creates, sizes and initialises a new one. The layer
     * starts at double scale and zero alpha and animates to normal size. The desktop and hotseat
     * are hidden immediately, and on a reused layer the desktop is told the current screen's
     * content changed.
     */
    public static void open() {
        if (G.mLauncherActivity != null) {
            G.mLauncherActivity.closeOptionsMenu();
        }
        boolean bInBackMode = false;
        EditModeLayer eml = LayerManager.getEditModeLayer();
        if (eml != null) {
            bInBackMode = true;
            Debug.asserts(eml.isVisible() == false);
        } else {
            eml = new EditModeLayer();
            LayerManager.setEditModeLayer(eml);

            eml.setSize(WIN_W, WIN_H);
            eml.setPos(0, LauncherSettings.STATUSBAR_HEIGHT);
            eml.init();
        }
        final boolean bInBackModeFinal = bInBackMode;
        eml.restoreVisibleScrsBackground();
        eml.setScaleX(2f);
        eml.setScaleY(2f);

        eml.setPivotX(WIN_W / 2);
        eml.setPivotY(WIN_H / 2);
        G.mController.changeGestureTarget(eml);

        eml.setVisible(true);
        eml.setAlpha(0);
        GnAnimator anim = eml.getAnimator();
        anim.a(0.0f, 1.0f, new GnAnimator.AnimatorListenerAdapter() {
            @Override
            public boolean onEnd(GnAnimator anim, float value) {
                if (true == bInBackModeFinal) {
                    LayerManager.getDesktopLayer().notifyScreenContentChange(G.getCurScreenIndex());
                }
                return true;
            }
        }).sx(2, 1, new DecelerateInterpolator(2.0f)).sy(2, 1, new DecelerateInterpolator(2.0f)).start();
        LayerManager.getDesktopLayer().setVisible(false);
        LayerManager.getHotseatLayer().setVisible(false);
    }

    /**
     * Set when a snapshot click already faded the layer out, so close() skips its own animation
     * and resets the flag.
     */
    private static boolean mEdlIsAnimating = false;

    /**
     * Reopens a layer that exists but is hidden, unfreezing the desktop first.
     */
    public static void backIfNeeded() {
        EditModeLayer layer = LayerManager.getEditModeLayer();
        if (((layer != null)) && (!layer.isVisible())) {
            Drag2DesktopHelper.unfreezeDesktop();
            open();
        }
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    /**
     * Drops child references and pending handler work, then cancels the controller's current
     * state.
     */
    public void destroy() {
         reset();
        mScreenSnapsGrid = null;
        mCompoundGrid = null;
        mDelimeter = null;
        mTabSView = null;
        mAnimLayer = null;
        mDragLayer = null;
        mScreens = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        G.mController.cancelCurState();
    }
    
    /**
     * Lets outside code end a drag by removing the copy from the drag layer.
     */
    public void resetDragLayer() {
        mDragLayer.restoreSelf();
    }

    @Override
    public void finalize() throws Throwable{
        super.finalize();
        Log.d("edit", "finalize....");
    }
    

    /**
     * Requires a registered layer. Teardown either follows a zoom-out fade or runs immediately
     * when a snapshot click already animated; the desktop layers reappear at once in both cases.
     */
    public static void close() {
        final EditModeLayer eml = LayerManager.getEditModeLayer();
        Debug.asserts(eml != null);
        eml.setPivotX(WIN_W / 2);
        eml.setPivotY(WIN_H / 2);
        GnAnimator EdlAnim = eml.getAnimator();
        Log.d("mengqj-edit", "mEdlIsAnimating = " + mEdlIsAnimating);
        if (!mEdlIsAnimating) {
            EdlAnim = EdlAnim.s(1.0f, 2.0f, new AccelerateInterpolator(2.0f)).a(1.0f, 0.0f,
                    new GnAnimator.AnimatorListenerAdapter() {
                        @Override
                        public boolean onEnd(GnAnimator anim, float value) {
                            eml.mAnimLayer.disable();
                            eml.mDragLayer.disable();
                            // Set before destroy so grid handlers that still fire see the layer as
                            // closed.
                            eml.mIsClosed = true; // mark close completed!
                            eml.disable();
                            eml.setVisible(false);
                            eml.destroy();
                            LayerManager.setEditModeLayer(null);
                            return true;
                        }
                    });
            EdlAnim.start();
        } else {
            mEdlIsAnimating = false;
            eml.mAnimLayer.disable();
            eml.mDragLayer.disable();
            eml.mIsClosed = true; // mark close completed!
            eml.disable();
            eml.setVisible(false);
            eml.destroy();
            LayerManager.setEditModeLayer(null);
        }

        toggleDesktopLayers(true);
    }
}
