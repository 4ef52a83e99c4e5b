/*
 * Acts as the root layer of the launcher scene, held as a single instance in G.mLayerManager and
 * reached through getInstance. init creates the fixed child layers in z order, and
 * layout/layoutChildren size and place them from the display size. Static setters insert or remove
 * the optional edit-mode, mini-desktop and folder layers, and the show methods switch visibility
 * between the desktop with its hot seat and the main menu. onSqueeze opens the mini desktop only
 * when the desktop is idle.
 */
package com.obtatec.launcher.manager;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.CategoryMainMenuLayer;
import com.obtatec.launcher.layers.DeletionLayer;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.layers.DragingLayer;
import com.obtatec.launcher.layers.EditModeLayer;
import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.layers.HotSeatLayer;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.layers.LoopTransitionLayer;
import com.obtatec.launcher.layers.Mini2DesktopLayer;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class LayerManager extends Layer {

    public static final String LOG_TAG = "LayerManager";

    public DesktopLayer mDesktopLayer;
    public HotSeatLayer mHotSeatLayer;
    public DeletionLayer mDeletionLayer;
    public DragingLayer mDraggingLayer;
    public EditModeLayer mEditModeLayer;
    public FolderLayer mFolderLayer;
    public Mini2DesktopLayer mMini2Desktop;
    public CategoryMainMenuLayer mMainMenuLayer;
    private LoopTransitionLayer mLoopTransitionLayer;
    /**
     * Private so instances come only from getInstance.
     */
    private LayerManager() {
    }

    @Override
    public void init() {
        // The add order fixes child indices: loop transition 0, hot seat 1, desktop 2, main menu
        // 3, dragging 4, deletion 5; the count-2 inserts below depend on dragging and deletion
        // being the last two.
        mLoopTransitionLayer = new LoopTransitionLayer();
        add(mLoopTransitionLayer);

        mHotSeatLayer = new HotSeatLayer();
        add(mHotSeatLayer);

        mDesktopLayer = new DesktopLayer();
        add(mDesktopLayer);

        mMainMenuLayer = new CategoryMainMenuLayer();
        add(mMainMenuLayer);

        mDraggingLayer = new DragingLayer();
        add(mDraggingLayer);

        mDeletionLayer = new DeletionLayer();
        add(mDeletionLayer);

        //set initial pos/size
        setPos(0, 0);
        // The root covers the whole display; children are placed relative to it in layoutChildren.
        setSize(G.mDisplayWidth, G.mDisplayHeight);
        setVisible(true);
    }

    public void layoutChildren() {

        int displayWidth = G.mDisplayWidth;
        int displayHeight = G.mDisplayHeight;
        int HOTSEAT_H =  LauncherSettings.HOT_SEAT_HEIGHT;
        int DEL_LAYER_H = LauncherSettings.DEL_LAYER_HEIGHT;
        // Example: display height 800, DEL_LAYER_H 60, HOTSEAT_H 100 give CONTENT_H 740 and
        // DESKTOP_H 640, so the desktop spans y 60–700 and the hot seat starts at 800-100=700,
        // directly below it.
        int CONTENT_H = displayHeight - DEL_LAYER_H;
        int DESKTOP_H = CONTENT_H - HOTSEAT_H;

        //loop transition
        mLoopTransitionLayer.init();
        mLoopTransitionLayer.setPos(0, 0);
        mLoopTransitionLayer.setSize(displayWidth, displayHeight);
        mLoopTransitionLayer.setVisible(true);

        //Desktop
        Layer layer = mDesktopLayer;
        layer.setPos(0, DEL_LAYER_H);
        layer.setSize(displayWidth, DESKTOP_H);
        layer.setVisible(true);
        // The desktop is positioned and sized before its init; the other layers run init first and
        // are sized afterwards.
        layer.init();

        //main menu
        layer = mMainMenuLayer;
        layer.init();
        layer.setPos(0, 0);
        layer.setSize(displayWidth, displayHeight);
        layer.setVisible(false);

        //DeletionLayer
        layer = mDeletionLayer;
        layer.init();
        // The deletion strip covers the top DEL_LAYER_H pixels, the same band the desktop starts
        // below, and stays hidden until shown.
        layer.setSize(displayWidth, DEL_LAYER_H);
        layer.setPos(0, 0);
        layer.setVisible(false);

        // draggingLayer
        layer = mDraggingLayer;
        layer.init();
        layer.setPos(0, 0);
        layer.setSize(displayWidth, displayHeight);
        layer.setVisible(false);

        //HotSeat
        layer = mHotSeatLayer;
        layer.init();
        layer.setPos(0, displayHeight - HOTSEAT_H);
        layer.setSize(displayWidth, HOTSEAT_H);
        layer.setVisible(true);
    }


    /**
     * replaces the current edit mode layer and adds the new one to this layer
     */
    public static void setEditModeLayer(EditModeLayer eml) {

        LayerManager inst = LayerManager.getInstance();
        // No-op when eml is already current; null removes the current layer, otherwise eml is
        // added unless the previous layer is still a child, and in every changed case the field is
        // replaced.
        if (inst.mEditModeLayer != eml) {
            if (null == eml) {
                Debug.asserts(inst.hasChild(inst.mEditModeLayer));
                inst.remove(inst.mEditModeLayer);
            } else {

                Debug.asserts(!inst.hasChild(inst.mEditModeLayer));
                if (inst.hasChild(inst.mEditModeLayer)) {
                    Debug.asserts(false == inst.mEditModeLayer.isVisible());
                } else {
                    inst.add(eml);
                }
            }
            inst.mEditModeLayer = eml;
        }
    }

    public static void setMiniDesktopLayer(Mini2DesktopLayer miniLayer) {
        LayerManager inst = LayerManager.getInstance();
        if (inst.mMini2Desktop != miniLayer) {
            if (null == miniLayer) {
                Debug.asserts(inst.hasChild(inst.mMini2Desktop));
                inst.remove(inst.mMini2Desktop);
            } else {

                Debug.asserts(null == inst.mMini2Desktop);
                Debug.asserts(!inst.hasChild(inst.mMini2Desktop));
                // With the six children from init the count is 6, so index 4 places the mini
                // desktop at the dragging layer's position, below the dragging and deletion
                // layers.
                int index = inst.childsCount() - 2;
                inst.addAt(index, miniLayer);
            }
            inst.mMini2Desktop = miniLayer;
        }
    }

    public static void setFolderLayer(FolderLayer folderLayer) {

        LayerManager inst = LayerManager.getInstance();
        if (inst.mFolderLayer != folderLayer) {
            if (null == folderLayer) {
                Debug.asserts(inst.hasChild(inst.mFolderLayer));
                inst.remove(inst.mFolderLayer);
            } else {
                Debug.asserts(!inst.hasChild(inst.mFolderLayer));
                // insert at a constant offset from the top
                int index = inst.childsCount() - 2;
                inst.addAt(index, folderLayer);
            }
            inst.mFolderLayer = folderLayer;
        }
    }

    private int childsCount() {
        return this.getChildCount();
    }

    public static DragingLayer getDragLayer() {
        return getInstance().mDraggingLayer;
    }

    public static EditModeLayer getEditModeLayer() {
        return getInstance().mEditModeLayer;
    }

    public static Mini2DesktopLayer getMini2DesktopLayer() {
        return getInstance().mMini2Desktop;
    }

    public static DesktopLayer getDesktopLayer() {
        return getInstance().mDesktopLayer;
    }

    public static CategoryMainMenuLayer getCategoryMainMenuLayer() {
        return getInstance().mMainMenuLayer;
    }

    public static DeletionLayer getDeletionLayer() {
        return getInstance().mDeletionLayer;
    }

    public static HotSeatLayer getHotseatLayer() {
        return getInstance().mHotSeatLayer;
    }

    public static FolderLayer getFolderLayer() {
        return getInstance().mFolderLayer;
    }

    public static LoopTransitionLayer getLoopTransitionLayer() {
        return getInstance().mLoopTransitionLayer;
    }

    /**
     * Created on first call and kept in G, so the same instance is returned until G.mLayerManager
     * is replaced.
     */
    public static LayerManager getInstance() {
        if (G.mLayerManager == null) {
            G.mLayerManager = new LayerManager();
        }
        return G.mLayerManager;
    }

    public void onPress(float touchOffsetX,float touchOffsetY,EasyGestureDetector.TargetInfo targetInfo){
        // Hit-testing is delegated to the layer tree, which fills targetInfo with what lies under
        // the touch.
        this.findTarget(touchOffsetX,touchOffsetY,targetInfo);
    }

    @Override
    public void layout() {
        // The base layout runs first, then every child is repositioned from the current display
        // size.
        super.layout();
        layoutChildren();
    }

    public static void showMainMenuLayer() {
        LayerManager inst = getInstance();

        // The desktop and hot seat are hidden before the main menu is shown, so the two never
        // appear together.
        Layer[] layers = {inst.mDesktopLayer,inst.mHotSeatLayer};
        toggleLayers(layers, false);
        getCategoryMainMenuLayer().show(true);
    }

    public static void showAnimatorDeskTopLayer() {
        // Whether the menu fades out is set by LauncherSettings.bEnableEnterMainMenuAnimator.
        showDesktopLayer(LauncherSettings.bEnableEnterMainMenuAnimator);
    }

    public static void showDesktopLayer() {
        LayerManager inst = getInstance();

        // Hides the menu, shows the desktop and hot seat, closes the options menu, and invalidates
        // all screens when those G objects exist.
        Layer[] layers = {inst.mMainMenuLayer};
        toggleLayers(layers, false);

        Layer[] layers2 = {inst.mDesktopLayer, inst.mHotSeatLayer};
        toggleLayers(layers2, true);

        if (null != G.mLauncherActivity) {
            G.mLauncherActivity.closeOptionsMenu();
        }

        if (null != G.mEventHandler) {
            G.mEventHandler.invalidateAllScreen();
        }
    }

    public static void showDesktopLayer(boolean bAnim) {
        if (true == bAnim) {
            Layer l = getCategoryMainMenuLayer();
            // The menu fades from alpha 1 to 0 while scaling from 1 to 2 over 100 ms; on end it
            // swaps the layers and restores alpha to 1.
            l.getAnimator()
                    .a(1.0f, 0.0f).sx(1.0f, 2.0f).sy(1.0f, 2.0f, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator animator, float time) {
                    showDesktopLayer();
                    getInstance().mMainMenuLayer.setAlpha(1.0f);
                    return true;
                }
            }).duration(100).start();
        } else {
            showDesktopLayer();
        }
    }

    public static void showDesktopLayer(boolean bAnim, int pageIndex) {
        final int pageCount = G.getScreenCount();
        // The page is set before the layer switch so the desktop shows at the requested page.
        Debug.asserts(pageIndex > -1 && pageIndex < pageCount);

        getDesktopLayer().setPageIndex(pageIndex);

        showDesktopLayer(bAnim);
    }

    /**
     * A null array does nothing; each element is dereferenced, so null entries inside it are not
     * allowed.
     */
    public static void toggleLayers(Layer[] ls, boolean toggle) {
        if (ls != null) {
            for (Layer l : ls) {
                l.setVisible(toggle);
            }
        }
    }

    @Override
    public void reset() {
        // Each child is reset before all children are removed; only the hot seat and main menu
        // fields are cleared here.
        int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            Layer l = (Layer) getChildAt(i);
            if (l != null) {
                l.reset();
            }
        }
        removeAllChildren(); // clear reference
        mHotSeatLayer = null;
        mMainMenuLayer = null;

    }



    /*
    support squeeze interaction to enter mini mode
    */
    public static boolean onSqueeze(){
        DesktopLayer desk = getDesktopLayer();
        DragingLayer drag = getDragLayer();
        EditModeLayer editLy = getEditModeLayer();
        boolean ret = false;
        // Returns false at once in guest mode.
        if(true == G.mGioneeGuestModeEnabled) {
           return ret;
        }

        // The mini desktop opens only when the desktop has finished init, is visible, nothing is
        // being dragged, and no edit-mode layer exists.
        if(null != desk
                && true == desk.desktopInitFinish()
                && true == desk.isVisible()
                && false == drag.isVisible()
                && null == editLy){

            //leave widget edit first
            if(true == desk.isExistEditWidget()){
                // A widget in edit state is left first so the mini desktop does not open over it.
                desk.undoEditWidget(null);
            }

            Mini2DesktopLayer.showMiniDesktop();
            ret = true;

        }
        return ret;
    }


    @Override
    public SView copy() {
        // The root layer cannot be copied, so any attempt throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }
}
