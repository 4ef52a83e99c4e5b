/*
 * The touch state machine between EasySurfaceView and the SView tree. handleTouchEvent keeps a copy
 * of each event as the last event and passes the event to the one EasyGestureDetector, which sends
 * the gesture to its current target. A drag started through startDragToDesktop,
 * startDragToFolderLayer or startDragToMiniDesktop puts the view onto the DragingLayer at the
 * finger and makes it the gesture target, so the rest of the gesture moves it; the controller
 * remembers where the drag came from until the main pointer is gone, so that backHome can return
 * a view that nobody took. editDesktop marks a drag brought over from the edit mode or main menu
 * to the desktop. cancelCurState ends the gesture in progress with a cancel, which sends a dragged
 * view home. getInstance creates the instance into G.mController; it must run after
 * G.mLayerManager is set, because the detector is initialised with it.
 */
package com.obtatec.launcher;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.layers.CategoryMainMenuLayer;
import com.obtatec.launcher.layers.DeletionLayer;
import com.obtatec.launcher.layers.DragingLayer;
import com.obtatec.launcher.layers.EditModeLayer;
import com.obtatec.launcher.layers.FolderCenterLayer;
import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.layers.MainMenuExchangeLayer;
import com.obtatec.launcher.layers.MainMenuLayer;
import com.obtatec.launcher.layers.Mini2DesktopLayer;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class Controller {

    public static final String TAG = "Controller";

    /**
     * What the current drag is; STATE_NORMAL when no drag was started through the controller.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DRAG_DESKTOP = 1;
    public static final int STATE_DRAG_FOLDER = 2;
    public static final int STATE_DRAG_MINI_DESKTOP = 3;
    public static final int STATE_EDIT_DESKTOP = 4;

    /**
     * The one detector; static because layers reach it through getEasyGestureDetector. Replaced
     * each time a controller is created and dropped by dispose.
     */
    private static EasyGestureDetector sGestureDetector;

    private int mState = STATE_NORMAL;
    /**
     * The layer the current drag came from, or the layer an edit-desktop drag came from.
     */
    private Layer mDragSource;
    /**
     * A copy owned by the controller: EasySurfaceView recycles each event after handling.
     */
    private MotionEvent mLastEvent;
    /**
     * Guards cancelCurState against itself: cancelling a drag can close the edit mode, which
     * cancels again.
     */
    private boolean mbCancelling = false;

    /**
     * Default drop area of drags that have no area of their own under the finger: whatever is
     * dropped there goes home.
     */
    private final DragingLayer.DraggingObserver mHomeObserver = new DragingLayer.DraggingObserver() {
        @Override
        public String getTag() {
            return "Controller-HomeObserver";
        }

        @Override
        protected boolean isVisible() {
            return true;
        }

        @Override
        protected boolean onDragStart(SView draggee, SView shadow, int x, int y) {
            return true;
        }

        @Override
        protected boolean onDrag(SView draggee, SView shadow, int x, int y) {
            return false;
        }

        @Override
        protected boolean onDragIn(SView draggee, SView shadow, int x, int y) {
            return false;
        }

        @Override
        protected boolean onDragOut(SView draggee, SView shadow, int x, int y) {
            return false;
        }

        @Override
        protected boolean onDragDrop(SView draggee, SView shadow, int x, int y) {
            backHome(draggee);
            return true;
        }
    };

    private Controller() {
        sGestureDetector = new EasyGestureDetector();
        sGestureDetector.init();
        // screen coordinates are passed to the callbacks unchanged
        mHomeObserver.setObserverArea(new Rect(), new Point(0, 0));
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static Controller getInstance() {
        if (G.mController == null) {
            G.mController = new Controller();
        }
        return G.mController;
    }

    public static EasyGestureDetector getEasyGestureDetector() {
        return sGestureDetector;
    }

    /**
     * Drops the detector, the last event and the drag state. Layers are already reset when G
     * calls this, so no cancel is delivered to them.
     */
    public void dispose() {
        mState = STATE_NORMAL;
        mDragSource = null;
        if (mLastEvent != null) {
            mLastEvent.recycle();
            mLastEvent = null;
        }
        EasyGestureDetector gd = sGestureDetector;
        if (gd != null) {
            gd.mTargetInfo.mTarget = null;
            gd.mLayerManager = null;
            gd.mVelocityTracker.recycle();
            EasyGestureDetector.PointerSpec.resetAll();
            sGestureDetector = null;
        }
    }

    /**
     * The event is copied before it is handled, so that handlers asking for the last event get
     * the one in progress. Once no main pointer is left, the drag state ends.
     */
    public void handleTouchEvent(MotionEvent me) {
        if (mLastEvent != null) {
            mLastEvent.recycle();
        }
        mLastEvent = MotionEvent.obtain(me);

        sGestureDetector.onTouchEvent(me);

        if (!EasyGestureDetector.hasMainPointer()) {
            mState = STATE_NORMAL;
            mDragSource = null;
        }
    }

    /**
     * Null until the first event; callers copy it before changing it.
     */
    public MotionEvent getLastEvent() {
        return mLastEvent;
    }

    /**
     * One line naming the masked action and each pointer's index, id and integer position, for
     * example "ACTION_POINTER_DOWN(pid 1)[#0(pid 0)=100,200;#1(pid 1)=300,400]".
     */
    public static String dumpEvent(MotionEvent event) {
        String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
        StringBuilder sb = new StringBuilder();
        int actionCode = event.getActionMasked();
        if (actionCode < names.length) {
            sb.append("ACTION_").append(names[actionCode]);
        } else {
            sb.append("ACTION_").append(actionCode);
        }
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(event.getPointerId(event.getActionIndex()));
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Ends the gesture in progress as if the system had cancelled it: the target gets a press
     * cancel with PSCR_CANCEL_EVENT (a dragged view goes home, a scrolling page stops), the fingers
     * still down are ignored until they lift, and the target and drag state are dropped.
     */
    public void cancelCurState() {
        if (mbCancelling) {
            return;
        }
        mbCancelling = true;
        try {
            EasyGestureDetector gd = sGestureDetector;
            if (gd != null) {
                if (EasyGestureDetector.hasMainPointer()) {
                    MotionEvent cancel;
                    if (mLastEvent != null) {
                        cancel = MotionEvent.obtain(mLastEvent);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        long now = SystemClock.uptimeMillis();
                        cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    }
                    gd.onTouchEvent(cancel);
                    cancel.recycle();
                }
                gd.changeTarget(null);
            }
            mState = STATE_NORMAL;
            mDragSource = null;
        } finally {
            mbCancelling = false;
        }
    }

    /**
     * Returns a dragged view that no area took. A mini desktop thumbnail is dropped again on the
     * mini desktop. An item dragged inside an open folder that still holds it closes the folder,
     * which shows the item from its record when opened again. Main menu copies are dropped, as the
     * main menu keeps the original, and an edit mode pick is dropped with the edit mode shown
     * again. While the main menu shows, its own items go back into it; hot seat items go back to
     * the hot seat and the rest to the desktop, which also puts a folder item back in its folder.
     */
    public void backHome(SView sv) {
        Debug.t("backHome sv=" + sv + ";state=" + mState);
        if (mState == STATE_DRAG_MINI_DESKTOP) {
            ((Mini2DesktopLayer) mDragSource).childComeBack(sv);
            return;
        }
        Object obj = sv.getInfo();
        if (!(obj instanceof GnBasicInfo)) {
            sv.reset();
            return;
        }
        GnBasicInfo info = (GnBasicInfo) obj;
        Folder folder = info.mFolder;
        if (mState == STATE_DRAG_FOLDER && folder != null && folder.contains(info)
                && LayerManager.getFolderLayer() != null) {
            FolderLayer.closeFolder();
            sv.reset();
            return;
        }
        int screen = info.mScreen;
        if (screen == LauncherSettings.MAIN_MENU_SCREEN) {
            sv.reset();
        } else if (screen == LauncherSettings.EDITMODE_SCREEN) {
            sv.reset();
            EditModeLayer.backIfNeeded();
        } else {
            CategoryMainMenuLayer mainMenu = LayerManager.getCategoryMainMenuLayer();
            if (mainMenu.isVisible()) {
                mainMenu.childComeBack(sv, true);
            } else if (screen == LauncherSettings.HOTSEAT_SCREEN) {
                LayerManager.getHotseatLayer().childComeBack(sv, true);
            } else {
                LayerManager.getDesktopLayer().childComeBack(sv, true);
            }
        }
    }

    /**
     * The edit mode layer takes the rest of the gesture that opened it, so the desktop under it
     * does not go on scrolling.
     */
    public void changeGestureTarget(EditModeLayer eml) {
        sGestureDetector.changeTarget(eml, true, 0, 0);
    }

    public void changeGestureTarget(SView sv) {
        sGestureDetector.changeTarget(sv);
    }

    /**
     * With bClearPointerState the new target sees a fresh press followed by moves from the
     * pointer's current position.
     */
    public void changeGestureTarget(SView sv, boolean bClearPointerState, int x, int y) {
        sGestureDetector.changeTarget(sv, bClearPointerState, x, y);
    }

    /**
     * A pick from the edit mode now drags over the desktop; the caller shows the deletion layer.
     */
    public void editDesktop(EditModeLayer eml) {
        mState = STATE_EDIT_DESKTOP;
        mDragSource = eml;
    }

    /**
     * A copy of a main menu item now drags over the desktop; dropping it on the deletion layer
     * drops the copy, and it has nothing to uninstall.
     */
    public void editDesktop(MainMenuLayer mml) {
        mState = STATE_EDIT_DESKTOP;
        mDragSource = mml;
        showDeletionLayer(false);
    }

    public void editDesktop(MainMenuExchangeLayer mmel) {
        mState = STATE_EDIT_DESKTOP;
        mDragSource = mmel;
        showDeletionLayer(false);
    }

    private void showDeletionLayer(boolean bUninstall) {
        DeletionLayer delLayer = LayerManager.getDeletionLayer();
        delLayer.setVisible(true);
        delLayer.setRightVisible(bUninstall);
    }

    /**
     * Drags a view just taken off the desktop grid or the hot seat (from). Areas that take no drop
     * leave it to the desktop's dragging observer unless another is given. The deletion layer
     * shows, with the uninstall target only for what can be uninstalled.
     */
    public void startDragToDesktop(Layer from, SView sv, DragingLayer.DraggingObserver defaultObserver) {
        mState = STATE_DRAG_DESKTOP;
        mDragSource = from;
        if (defaultObserver == null) {
            defaultObserver = LayerManager.getDesktopLayer().getDraggingObserver();
        }
        Point pos = calcDragPosAtPointer(sv);
        startDrag(sv, pos.x, pos.y, defaultObserver);
        LayerManager.getDeletionLayer().react2AttachInfo(sv.getInfo());
    }

    /**
     * Drags a copy of a folder item; the folder's own area takes it while it is over the folder.
     */
    public void startDragToFolderLayer(FolderCenterLayer fcl, SView sv, DragingLayer.DraggingObserver defaultObserver) {
        mState = STATE_DRAG_FOLDER;
        mDragSource = fcl;
        if (defaultObserver == null) {
            defaultObserver = mHomeObserver;
        }
        Point pos = calcDragPosAtPointer(sv);
        startDrag(sv, pos.x, pos.y, defaultObserver);
    }

    /**
     * Drags a thumbnail just removed from the mini desktop, from where it stood: its position is
     * still relative to that layer.
     */
    public void startDragToMiniDesktop(Mini2DesktopLayer mdl, SView sv, DragingLayer.DraggingObserver defaultObserver) {
        mState = STATE_DRAG_MINI_DESKTOP;
        mDragSource = mdl;
        if (defaultObserver == null) {
            defaultObserver = mHomeObserver;
        }
        int[] loc = new int[2];
        mdl.getLocationInWindow(loc);
        startDrag(sv, loc[0] + sv.getX(), loc[1] + sv.getY(), defaultObserver);
    }

    /**
     * The drag layer gets the view at screen position (x, y), and the view becomes the gesture
     * target, so the scroll of the finger still down moves it.
     */
    private void startDrag(SView sv, int x, int y, DragingLayer.DraggingObserver defaultObserver) {
        Debug.t("startDrag sv=" + sv + ";x=" + x + ";y=" + y + ";state=" + mState);
        DragingLayer dragLayer = LayerManager.getDragLayer();
        dragLayer.setVisible(true);
        dragLayer.startDrag(sv, x, y, defaultObserver);
        sGestureDetector.changeTarget(sv);
    }

    /**
     * Keeps the view under the finger where it was pressed: the main pointer minus the press
     * point inside the view. Without a main pointer the view's own window position is used.
     */
    private static Point calcDragPosAtPointer(SView sv) {
        if (EasyGestureDetector.hasMainPointer()) {
            Point p = EasyGestureDetector.getMainPointerXY();
            p.offset(-sv.getPressX(), -sv.getPressY());
            return p;
        }
        int[] loc = new int[2];
        sv.getLocationInWindow(loc);
        return new Point(loc[0], loc[1]);
    }

    /**
     * A drop on the desktop found no free cell on screen (bAllScreenFull: on no screen). The user
     * is told, and the draggee goes home; when a main menu copy fits on no screen, the main menu
     * shows again.
     */
    public void onScreenFull(int screen, boolean bAllScreenFull, SView draggee) {
        Log.d(TAG, "onScreenFull screen=" + screen + ";all=" + bAllScreenFull);
        DataModel dm = G.mDataModel;
        Object obj = draggee.getInfo();
        if (bAllScreenFull) {
            dm.showAllScreenFull();
        } else if (obj instanceof GnBasicInfo && ((GnBasicInfo) obj).isNew()) {
            dm.showAddCurScreenFail();
        } else {
            dm.showCurScreenFull();
        }
        backHome(draggee);
        if (bAllScreenFull && obj instanceof GnBasicInfo
                && ((GnBasicInfo) obj).mScreen == LauncherSettings.MAIN_MENU_SCREEN) {
            LayerManager.showMainMenuLayer();
        }
    }
}
