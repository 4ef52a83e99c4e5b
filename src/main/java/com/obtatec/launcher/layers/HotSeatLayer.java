/*
 * The dock row that LayerManager places under the desktop. It holds the bottom_tooler items, which
 * the data model loads from the favorites rows with screen 1111 (the seat is the row's cellX) and
 * hands over with EF_Bottom_Tooler_App: app shortcuts, shortcuts, folders and the main-menu button.
 * The row is split into HOT_SEAT_COLUMN_NUM equal seats, one item per seat, icons without titles.
 * A click starts the item, opens its folder above the dock or opens the main menu; a long press
 * takes the item out of its seat and hands it to the controller as a drag. While visible, the row
 * is a drop area of the dragging layer: an item dropped on a free seat is stored there with screen
 * 1111, and an item that cannot stay goes back to its seat through childComeBack. Horizontal
 * scrolls on the row page the desktop, as scrolls on desktop icons do. copy() gives the disabled
 * snapshot that FolderLayer shows under an opened folder.
 */
package com.obtatec.launcher.layers;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.extra.LinearVibrator;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.GnMainMenu;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.DragShadow;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class HotSeatLayer extends Layer implements Model.Listener {
    public static final String LOG_TAG = "HotSeatLayer";

    /**
     * The dock's items, and the items removed by an uninstall.
     */
    static final long CONCERN_FLAGS = DataModel.EF_Bottom_Tooler_App
            | DataModel.EF_Clean_UnInstall_Desktop;

    private static final int PUT_DOWN_DURATION = 150;

    /**
     * Cell-line overlay over the seats; hidden and disabled until setCellLineLayer shows it.
     * Null in a copy.
     */
    private ContainerLayer mCellLineLayer;

    /**
     * Drop area registered with the dragging layer while the dock is visible. Null in a copy, so a
     * copy never takes drops.
     */
    private HotSeatDraggingObserver mDragObserver;

    /**
     * Icons of the main-menu button, normal and pressed.
     */
    private CDrawable mMainMenuIconNormal;
    private CDrawable mMainMenuIconPressed;

    public HotSeatLayer() {
        super();
        G.mDataModel.registerListener(CONCERN_FLAGS, this);
        mDragObserver = new HotSeatDraggingObserver();
        enable(mChildListener);
    }

    /**
     * The snapshot copy: children are copied by Layer, nothing is registered. The snapshot shows
     * the items only, so the copied seat lines are dropped.
     */
    public HotSeatLayer(HotSeatLayer src) {
        super(src);
        for (SView sv : new ArrayList<SView>(getChildren())) {
            if (sv instanceof ContainerLayer) {
                remove(sv);
            }
        }
    }

    @Override
    public void init() {
        setBackground(G.getDrawable(R.drawable.gn_hotseat_background));

        if (mCellLineLayer == null) {
            mCellLineLayer = new ContainerLayer();
            mCellLineLayer.init();
            mCellLineLayer.setVisible(false);
            mCellLineLayer.disable();
            add(mCellLineLayer);
        }
        if (mMainMenuIconNormal == null) {
            mMainMenuIconNormal = G.getDrawable(R.drawable.gn_main_icon_normal);
            mMainMenuIconPressed = G.getDrawable(R.drawable.gn_main_icon_pressed);
        }
    }

    public int getSeatCount() {
        return LauncherSettings.HOT_SEAT_COLUMN_NUM;
    }

    public int getSeatWidth() {
        return getW() / getSeatCount();
    }

    /**
     * Seat under an x inside the dock, clamped to the row.
     */
    public int getSeatAt(int x) {
        final int seatW = getSeatWidth();
        int seat = seatW > 0 ? x / seatW : 0;
        if (seat < 0) {
            seat = 0;
        } else if (seat >= getSeatCount()) {
            seat = getSeatCount() - 1;
        }
        return seat;
    }

    @Override
    public void layout() {
        super.layout();
        final int seatW = getSeatWidth();
        final int h = getH();
        if (mCellLineLayer != null) {
            mCellLineLayer.setLayout(LauncherSettings.HOT_SEAT_ROW_NUM, getSeatCount(), seatW, h);
            mCellLineLayer.setPos(0, 0);
            mCellLineLayer.setSize(getW(), h);
        }
        ArrayList<SView> items = getItemSViews();
        for (SView sv : items) {
            placeInSeat(sv);
        }
    }

    private void placeInSeat(SView sv) {
        GnBasicInfo info = (GnBasicInfo) sv.getInfo();
        sv.setPos(info.mCellX * getSeatWidth(), 0);
        sv.setSize(getSeatWidth(), getH());
    }

    /**
     * The item views, without the cell-line overlay.
     */
    public ArrayList<SView> getItemSViews() {
        ArrayList<SView> list = new ArrayList<SView>();
        if (mChildren != null) {
            for (SView sv : mChildren) {
                if (sv.getInfo() instanceof GnBasicInfo) {
                    list.add(sv);
                }
            }
        }
        return list;
    }

    public SView getSViewAtSeat(int seat) {
        for (SView sv : getItemSViews()) {
            if (((GnBasicInfo) sv.getInfo()).mCellX == seat) {
                return sv;
            }
        }
        return null;
    }

    public boolean isSeatEmpty(int seat) {
        return getSViewAtSeat(seat) == null;
    }

    /**
     * First free seat, or -1 when the row is full.
     */
    public int findEmptySeat() {
        final int count = getSeatCount();
        for (int i = 0; i < count; i++) {
            if (isSeatEmpty(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the view for a dock item: folders get a folder icon, everything else a cell unit.
     * The main-menu button gets its icon here, since its record carries none.
     */
    private SView createSView(GnBasicInfo info) {
        CellUnitSView sv;
        if (info instanceof Folder) {
            sv = new FolderIconSView();
        } else {
            sv = new CellUnitSView();
        }
        if (info instanceof GnMainMenu) {
            GnMainMenu mainMenu = (GnMainMenu) info;
            mainMenu.mIcon = mMainMenuIconNormal;
            mainMenu.mTitle = "";
        }
        sv.setInfo(info);
        return sv;
    }

    /**
     * Puts a view into the seat its info names, with the title hidden and the dock's listener.
     */
    public void addSViewItem(SView sv) {
        if (sv instanceof AppIconSView) {
            ((AppIconSView) sv).setTextGone(true);
        }
        sv.setUpdateCallback(null);
        sv.enable(mChildListener);
        add(sv);
        placeInSeat(sv);
    }

    /**
     * Takes a view out of the dock without resetting it, so it can be dragged or re-added.
     */
    public void removeSViewItem(SView sv) {
        remove(sv);
        sv.disable();
    }

    private void removeAllItems() {
        for (SView sv : getItemSViews()) {
            removeSViewItem(sv);
            sv.reset();
        }
    }

    @Override
    public void onNotify(long changeFlags) {
        if ((CONCERN_FLAGS & changeFlags) == 0) {
            return;
        }

        // dock items
        if ((DataModel.EF_Bottom_Tooler_App & changeFlags) != 0) {
            @SuppressWarnings("unchecked")
            ArrayList<GnBasicInfo> list = (ArrayList<GnBasicInfo>) G.mNotification
                    .getNotification(DataModel.EF_Bottom_Tooler_App);
            removeAllItems();
            if (list != null) {
                for (GnBasicInfo info : list) {
                    if (info.mCellX < 0 || info.mCellX >= getSeatCount()
                            || !isSeatEmpty(info.mCellX)) {
                        Log.d(LOG_TAG, "no seat for " + info);
                        continue;
                    }
                    addSViewItem(createSView(info));
                }
            }
        }

        // uninstalled apps
        if ((DataModel.EF_Clean_UnInstall_Desktop & changeFlags) != 0) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> objList = (ArrayList<Object>) G.mNotification
                    .getNotification(DataModel.EF_Clean_UnInstall_Desktop);
            if (objList != null) {
                clearUnInstallList(objList);
            }
        }
    }

    /**
     * Removes uninstalled dock items. An item inside a dock folder leaves the folder, which is
     * saved; an item in a seat leaves the seat and is reset.
     */
    private void clearUnInstallList(ArrayList<Object> objList) {
        for (Object obj : objList) {
            if (!(obj instanceof GnBasicInfo)) {
                continue;
            }
            GnBasicInfo info = (GnBasicInfo) obj;
            if (info.mScreen != LauncherSettings.HOTSEAT_SCREEN) {
                continue;
            }
            Folder folder = info.mFolder;
            if (folder != null) {
                folder.remove(info);
                folder.save(false, false);
            } else {
                for (SView sv : getItemSViews()) {
                    if (sv.getInfo() == info) {
                        removeSViewItem(sv);
                        sv.reset();
                    }
                }
            }
        }
    }

    /**
     * Shows the seat lines at half alpha, or hides them.
     */
    public void setCellLineLayer(boolean isVisible) {
        ContainerLayer cntrLayer = mCellLineLayer;
        if (cntrLayer != null) {
            cntrLayer.setAlpha(0.5f);
            cntrLayer.setVisible(isVisible);
        }
    }

    /**
     * Forgets the seat the drag was over and hides the seat lines and the shadow the dock showed.
     */
    public void resetDragState() {
        if (mDragObserver != null) {
            mDragObserver.resetState();
        }
        setCellLineLayer(false);
    }

    /**
     * Returns a dragged dock item to the dock: to its own seat when that is still free, else to
     * the first free seat. With anim the view slides from where it was let go.
     */
    public void childComeBack(SView sv, boolean anim) {
        GnBasicInfo info = (GnBasicInfo) sv.getInfo();
        final int oX = sv.getX();
        final int oY = sv.getY();

        int seat = info.mCellX;
        if (seat < 0 || seat >= getSeatCount() || !isSeatEmpty(seat)) {
            seat = findEmptySeat();
            if (seat < 0) {
                Log.d(LOG_TAG, "childComeBack: dock full, " + info);
                resetDragState();
                return;
            }
            info.mCellX = seat;
            info.mCellY = 0;
            G.mDataModel.writeToDBAutoConfig(info, false);
        }
        addSViewItem(sv);

        if (anim) {
            putDownAnim(sv, oX - getX(), oY - getY());
        }
        resetDragState();
    }

    /**
     * Slides a view from a dock-relative position into its seat.
     */
    private void putDownAnim(SView sv, int xFrom, int yFrom) {
        int offsetX = sv.getX() - xFrom;
        int offsetY = sv.getY() - yFrom;
        sv.setTranslationX(-offsetX);
        sv.setTranslationY(-offsetY);
        sv.getAnimator().x(-offsetX, 0).y(-offsetY, 0).duration(PUT_DOWN_DURATION).start();
    }

    /**
     * Stores a dropped item in a seat of the dock.
     */
    private void applyNewSeat(SView draggee, int seat) {
        GnBasicInfo info = (GnBasicInfo) draggee.getInfo();
        info.mScreen = LauncherSettings.HOTSEAT_SCREEN;
        info.mCellX = seat;
        info.mCellY = 0;
        info.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
        info.mFolder = null;
        G.mDataModel.writeToDBAutoConfig(info, false);
        // A folder's children follow it into the dock, as the loader files them with it.
        if (info instanceof Folder) {
            Folder folder = (Folder) info;
            final int size = folder.getSize();
            for (int i = 0; i < size; i++) {
                GnBasicInfo child = (GnBasicInfo) folder.getItem(i);
                child.mScreen = LauncherSettings.HOTSEAT_SCREEN;
                child.save(false, false);
            }
        }
        addSViewItem(draggee);
    }

    /**
     * The dock takes single-cell desktop and dock items that are not inside a folder; items from
     * the main menu and the edit mode, and widgets, go elsewhere.
     */
    private static boolean canTake(SView draggee) {
        Object obj = draggee.getInfo();
        if (!(obj instanceof AppShortcut || obj instanceof Shortcut
                || obj instanceof UserFolder || obj instanceof SuperFolder)) {
            return false;
        }
        GnBasicInfo info = (GnBasicInfo) obj;
        return info.mFolder == null && info.mSpanX == 1 && info.mSpanY == 1
                && info.mScreen != LauncherSettings.MAIN_MENU_SCREEN
                && info.mScreen != LauncherSettings.EDITMODE_SCREEN;
    }

    @Override
    public void setVisible(boolean bVisible) {
        if (mDragObserver != null) {
            DragingLayer dragLayer = LayerManager.getDragLayer();
            if (dragLayer != null) {
                if (bVisible) {
                    monitorDragArea(dragLayer);
                } else {
                    dragLayer.unregisterArea(mDragObserver);
                }
            }
        }
        super.setVisible(bVisible);
    }

    /**
     * The drop area is the dock's own rectangle; callbacks get positions relative to its corner.
     */
    public void monitorDragArea(DragingLayer dl) {
        final int x = getX();
        final int y = getY();
        Rect rect = new Rect(x, y, x + getW(), y + getH());
        mDragObserver.setObserverArea(rect, new Point(x, y));
        dl.registerArea(mDragObserver);
    }

    private void onMainMenuClick() {
        DataModel dm = G.mDataModel;
        if (dm != null && dm.isInitFinish()) {
            LayerManager.showMainMenuLayer();
        } else {
            GnToast.showMessage(R.string.mainmenu_initializing);
        }
    }

    private SView.TriggerListener getDesktopSelfListener() {
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        return desktop != null ? desktop.mSelfListener : null;
    }

    /**
     * Listener of the dock and of every item in it. Scrolls go to the desktop's own listener, so
     * swiping over the dock pages the desktop.
     */
    private SView.TriggerListener mChildListener = new SView.TriggerListener() {

        @Override
        public String getTag() {
            return "HotSeatLayer-mChildListener";
        }

        @Override
        public boolean onClick(SView sv, int x, int y) {
            Object info = sv.getInfo();
            if (!(info instanceof GnBasicInfo)) {
                return false;
            }
            G.mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            boolean ret = false;
            if (info instanceof GnMainMenu) {
                onMainMenuClick();
                ret = true;
            } else if (info instanceof Folder) {
                FolderLayer.openFolderFromHotSeat((Folder) info);
                ret = true;
            } else if (info instanceof Shortcut) {
                int[] loc = new int[2];
                sv.getLocationInWindow(loc);
                Rect rect = new Rect(loc[0], loc[1], loc[0] + sv.getW(), loc[1] + sv.getH());
                ((Shortcut) info).startActivity(rect);
                ret = true;
            } else if (info instanceof AppShortcut) {
                ((AppShortcut) info).startActivity();
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
            SView.TriggerListener l = getDesktopSelfListener();
            if (l != null) {
                l.onScroll(sv, totalDx, totalDy, dx, dy);
            }
            return true;
        }

        @Override
        public void onScrollStart(SView sView, float dx, float dy) {
            SView.TriggerListener l = getDesktopSelfListener();
            if (l != null) {
                l.onScrollStart(sView, dx, dy);
            }
        }

        @Override
        public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
            SView.TriggerListener l = getDesktopSelfListener();
            if (l != null) {
                l.onScrollEnd(sView, dx, dy, vx, vy);
            }
            return true;
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            return false;
        }

        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
            SView.TriggerListener l = getDesktopSelfListener();
            if (l != null) {
                l.onPressCancel(sView, x, y, cr);
            }
            Object info = sView.getInfo();
            if (info instanceof GnMainMenu) {
                ((CellUnitSView) sView).getIconView().setDrawable(mMainMenuIconNormal);
                sView.invalidate();
            } else if (info instanceof GnBasicInfo) {
                Utilities.rmIconDecorIfPossible(sView);
            }
            sView.debugId = -1;
        }

        @Override
        public boolean onPress(SView sView, int x, int y) {
            if (LayerManager.getEditModeLayer() != null) {
                return false;
            }
            Object info = sView.getInfo();
            if (info instanceof GnMainMenu) {
                ((CellUnitSView) sView).getIconView().setDrawable(mMainMenuIconPressed);
                sView.invalidate();
            } else if (info instanceof GnBasicInfo) {
                sView.debugId = 0xbb;
                Utilities.decorIconWithBlueOuterBlurIfPossible(sView);
            }
            return true;
        }

        @Override
        public void onLongPress(SView sView, int x, int y) {
            // The dock itself and the main-menu button are not dragged; neither is anything in
            // guest mode.
            Object info = sView.getInfo();
            if (G.mGioneeGuestModeEnabled || sView == HotSeatLayer.this
                    || !(info instanceof GnBasicInfo) || info instanceof GnMainMenu) {
                return;
            }
            LinearVibrator linearV = LinearVibrator.getInstance();
            linearV.vibrateForDragStart();

            HotSeatLayer hotSeat = HotSeatLayer.this;
            hotSeat.removeSViewItem(sView);
            G.mController.startDragToDesktop(hotSeat, sView, null);
            sView.stateChange(1);
            sView.setInDragMode(true);
        }
    };

    /**
     * Drop area over the dock. While a draggable item is over a free seat (or its own seat) the
     * shadow marks that seat; a drop there stores the item in the seat.
     */
    class HotSeatDraggingObserver extends DragingLayer.DraggingObserver {
        /**
         * Seat the shadow marks, -1 when none.
         */
        private int mCurSeat = -1;
        private SView mShadow;

        @Override
        public String getTag() {
            return "HotSeatDraggingObserver";
        }

        @Override
        protected boolean isVisible() {
            return HotSeatLayer.this.isVisible();
        }

        private void showSeat(SView draggee, SView shadow, int x) {
            int seat = getSeatAt(x);
            if (!canTake(draggee) || !isSeatEmpty(seat)) {
                hideShadow();
                return;
            }
            mCurSeat = seat;
            if (shadow != null) {
                mShadow = shadow;
                int w = draggee.getW();
                int h = draggee.getH();
                int sx = getX() + seat * getSeatWidth() + (getSeatWidth() - w) / 2;
                int sy = getY() + (getH() - h) / 2;
                shadow.setPos(sx, sy);
                shadow.setSize(w, h);
                if (shadow instanceof DragShadow) {
                    ((DragShadow) shadow).refresh();
                }
                shadow.setVisible(true);
            }
        }

        private void hideShadow() {
            mCurSeat = -1;
            if (mShadow != null) {
                mShadow.setVisible(false);
                mShadow = null;
            }
        }

        void resetState() {
            hideShadow();
        }

        @Override
        protected boolean onDragStart(SView draggee, SView shadow, int x, int y) {
            setCellLineLayer(true);
            showSeat(draggee, shadow, x);
            return true;
        }

        @Override
        protected boolean onDrag(SView draggee, SView shadow, int x, int y) {
            if (getSeatAt(x) != mCurSeat) {
                showSeat(draggee, shadow, x);
            }
            return true;
        }

        @Override
        protected boolean onDragIn(SView draggee, SView shadow, int x, int y) {
            setCellLineLayer(true);
            showSeat(draggee, shadow, x);
            return true;
        }

        @Override
        protected boolean onDragOut(SView draggee, SView shadow, int x, int y) {
            setCellLineLayer(false);
            hideShadow();
            return true;
        }

        /**
         * A free seat takes the item; a dock item that finds its seat taken goes back; anything
         * else is left to the other areas.
         */
        @Override
        protected boolean onDragDrop(SView draggee, SView shadow, int x, int y) {
            setCellLineLayer(false);
            hideShadow();
            int seat = getSeatAt(x);
            boolean done = false;
            if (canTake(draggee) && isSeatEmpty(seat)) {
                final int oX = draggee.getX();
                final int oY = draggee.getY();
                applyNewSeat(draggee, seat);
                putDownAnim(draggee, oX - getX(), oY - getY());
                LinearVibrator.getInstance().vibrateForDragDrop();
                done = true;
            } else if (draggee.getInfo() instanceof GnBasicInfo
                    && ((GnBasicInfo) draggee.getInfo()).mScreen
                            == LauncherSettings.HOTSEAT_SCREEN) {
                childComeBack(draggee, true);
                done = true;
            }
            Debug.t("hotseat drop seat=" + seat + ";done=" + done);
            return done;
        }
    }

    @Override
    public void reset() {
        DataModel dm = G.mDataModel;
        if (dm != null) {
            dm.unregisterListener(this);
        }
        if (mDragObserver != null) {
            DragingLayer dragLayer = LayerManager.getDragLayer();
            if (dragLayer != null) {
                dragLayer.unregisterArea(mDragObserver);
            }
            mDragObserver = null;
        }
        mCellLineLayer = null;
        super.reset();
    }

    @Override
    public Layer copy() {
        return new HotSeatLayer(this);
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }
}
