/*
 * Turns an item picked in edit mode into a drag on the desktop. sRunnable reads the target screen
 * in sCurScr2Drop and the item set through setCurDraggee. If that screen is locked, it asks the
 * edit-mode layer to reschedule. Otherwise dragView2Desktop hides edit mode and swaps sCurSView
 * for a desktop-style view chosen by the item's info type. It then starts a drag on the desktop's
 * observer with that screen as the current page. Finally it shows the desktop, disables mode 2 on
 * desktop and hotseat, and shows the deletion layer with its right part hidden.
 */
package com.obtatec.launcher.layers;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.async.WidgetPreviewAsyncLoader;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class Drag2DesktopHelper {
    public static String LOG_TAG = "Drag2DesktopHelper";
    /**
     * Replaced by the converted view during conversion, so once a drag starts it points at the new
     * desktop view, not the item first set.
     */
    private static SView sCurSView = null;
    /**
     * Caps a widget preview at 0.875 of the full grid; for example, 4 columns of 120 px give a
     * maximum width of 420.
     */
    public final static float sFactor = 0.875F;

    private static final int CELL_W = LauncherSettings.CELL_WIDTH;
    private static final int CELL_H = LauncherSettings.CELL_HEIGHT;

    /**
     * -1 means no target; hideEditModeLayer asserts that a target was set.
     */
    public static int sCurScr2Drop = -1;
    
    public static Runnable sRunnable = new Runnable(){
        @Override
        public void run() {
            boolean isLocked = DesktopLayer.isScreenLocked(sCurScr2Drop);
            Log.d("lock", "isLocked=" + isLocked);
            // When locked, a reschedule happens only if the edit-mode layer exists and a draggee
            // is set; otherwise nothing further runs.
            if(isLocked){
                // if lock, than change the runnable
                EditModeLayer eml = LayerManager.getEditModeLayer();
                if(eml != null && sCurSView != null){
                    eml.rescheduleDrag2Desktop();
                }
            }else{
                // if screen unlocked, than start dragging.
                dragView2Desktop();
            }
        }};

    /**
     * Types are tested in this order, so info matching several takes the first branch. Info
     * matching none still hides edit mode but starts no drag.
     */
    public static void dragView2Desktop(){
        SView sv = sCurSView;

        hideEditModeLayer();

        Object attachInfo = sv.getInfo();
        if(attachInfo instanceof Shortcut){
            dragShortcut2Desktop();
        }else if(attachInfo instanceof AppShortcut){
            dragAppShortcut2Desktop();
        }else if(attachInfo instanceof UserFolder){
            dragUserFolder2Desktop();
        }else if(attachInfo instanceof Widget){
            dragWidget2Desktop();
        }
    }

    /**
     * The press point is put at the view's middle so the drag is held by its center. The page
     * index is set before startDrag so that the observer's current-page lookup finds the target
     * screen.
     */
    private static void doStartDrag(int x, int y){
        SView sv = sCurSView;
        sv.setPressX(sv.getW() / 2);
        sv.setPressY(sv.getH() / 2);

        EditModeLayer editModeLayer = LayerManager.getEditModeLayer();
        editModeLayer.resetDragLayer();

        DesktopLayer desktop = LayerManager.getDesktopLayer();
        DragingLayer.DraggingObserver observer = desktop.getDraggingObserver();
        DragingLayer dragLayer = LayerManager.getDragLayer();
        dragLayer.setVisible(true);
        desktop.setPageIndex(sCurScr2Drop, true);

        G.mController.editDesktop(LayerManager.getEditModeLayer());

        dragLayer.startDrag(sv, x, y, observer);
        G.mController.changeGestureTarget(sv, true, x, y);

        showDragOpRelatedLayers();
    }
    
    /**
     * Position is taken before conversion, from the original view's window location, because the
     * new view has not been laid out.
     */
    private static void dragAppShortcut2Desktop(){
        Point pos = calcInitialDragPos();
        convertDragee2AppShortcut();

        doStartDrag(pos.x, pos.y);
    }

    private static void dragShortcut2Desktop(){
        Point pos = calcInitialDragPos();
        convertDragee2Shortcut();

        doStartDrag(pos.x, pos.y);
    }

    private static void dragUserFolder2Desktop(){  
        Point pos = calcInitialDragPos();
        convertDragee2UserFolder();
        
        doStartDrag(pos.x, pos.y);
    }

    /**
     * Conversion runs first here, because the position centers the new preview's size on the
     * pointer.
     */
    private static void dragWidget2Desktop(){
        convertDragee2Widget();
        Point pos = calcInitialDragPos();
        doStartDrag(pos.x, pos.y);
    }


    private static void hideEditModeLayer(){
        d("sCurScr2Drop is:" + sCurScr2Drop);
        Debug.asserts(sCurSView != null && sCurScr2Drop != -1);
        if(sCurSView != null){
            final EditModeLayer editModeLayer = LayerManager.getEditModeLayer();
            if(editModeLayer != null)
                editModeLayer.setVisible(false);
        }
    }

    private static Point calcInitialDragPos(){
        Point point = null;
        GnBasicInfo attachInfo = (GnBasicInfo) sCurSView.getInfo();
        int[] pLoc = new int[2];

        SView sv = sCurSView;
        sv.getLocationInWindow(pLoc);

        if(!(attachInfo instanceof Widget)){
            point = new Point(pLoc[0], pLoc[1]); 
        }else{
            Debug.asserts(sCurSView != null);
            Point ptrXY = EasyGestureDetector.getMainPointerXY();
            d("pressX:" + ptrXY.x + ";pressY:" + ptrXY.y);
            int w = sCurSView.getW();
            int h = sCurSView.getH();
            int x = ptrXY.x - w / 2;
            int y = ptrXY.y - h / 2;
            d("w:" + w + ";h:"  + h + ";x:" + x +";y:" + y);
            point =  new Point(x, y);
        }
        return point;
    }

    /**
     * The original must be an AppIconSView. Its label and icon are written into the shared
     * Shortcut info, which changes that object in place.
     */
    private static void convertDragee2Shortcut(){
        SView sv= sCurSView;
        Shortcut attachInfo = (Shortcut) sv.getInfo();
        Debug.asserts(attachInfo instanceof Shortcut);
        AppIconSView covertee = (AppIconSView) sv;

        CellUnitSView view = new CellUnitSView();
        CDrawable icon = (CDrawable) covertee.getIconView().getDrawable();
        String title = covertee.getTextView().getText();

        view.setResources(icon, title);

        Shortcut shortcut =   attachInfo;
        shortcut.mTitle = title;
        shortcut.mIcon = icon;
        
        view.setInfo(shortcut);
        d("Cell:" + view.getCell());
        Debug.asserts(view.getCell() != null);

        // Text is hidden and the view is sized to exactly one cell, as in the other icon
        // conversions.
        view.setTextGone(true);
        sCurSView = view;
        sCurSView.setSize(CELL_W, CELL_H);
    }

    private static void convertDragee2UserFolder(){
        SView sv = sCurSView;
        UserFolder attachInfo = (UserFolder) sv.getInfo();
        AppIconSView covertee = (AppIconSView) sv;
        FolderIconSView view = new FolderIconSView();

        // The folder's title is overwritten with the original view's label before it is attached.
        attachInfo.mTitle = covertee.getTextView().getText();
        view.setInfo(attachInfo);
        d("Cell:" + view.getCell());
        Debug.asserts(view.getCell() != null);

        view.setTextGone(true);
        sCurSView = view;
        sCurSView.setSize(CELL_W, CELL_H);
    }

    private static void convertDragee2AppShortcut(){
        SView sv = sCurSView;
        CellUnitSView view = new CellUnitSView();
        
        Object attachInfo = sv.getInfo();

        view.setInfo((GnBasicInfo) attachInfo);
        view.setTextGone(true);
        sCurSView = view;
        sCurSView.setSize(CELL_W, CELL_H);
    }

    private static void convertDragee2Widget(){
        SView sv = sCurSView;

        // mAttachInfo must hold the AppWidgetProviderInfo, while getInfo must return the Widget;
        // both casts below depend on this.
        Object info = sv.mAttachInfo;
        d("info.class:" + info.getClass().toString());
        Debug.asserts(info instanceof AppWidgetProviderInfo);
        ImageSView view = new ImageSView();
        Widget attachInfo = (Widget) sv.getInfo();

        int spanX = attachInfo.mSpanX;
        int spanY = attachInfo.mSpanY;

        view.setInfo(attachInfo);

        AppWidgetProviderInfo pInfo = (AppWidgetProviderInfo) info;

        WidgetPreviewAsyncLoader loader = new WidgetPreviewAsyncLoader(pInfo, CELL_W, CELL_H);
        // The preview is limited to sFactor of the whole grid; the view takes the bitmap's real
        // size, not the cell spans.
        int maxW = (int) (CELL_W * LauncherSettings.COLUMN_NUM * sFactor);
        int maxH = (int) (CELL_H * LauncherSettings.ROW_NUM * sFactor);
        Bitmap bmp = loader.getWidgetPreview(pInfo, spanX, spanY, maxW, maxH);

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        d("bmp width:" + w + ";bmp height:" + h);
        view.setSize(w, h);
        view.setDrawable(new CDrawable(bmp));

        d("sv pressX:" + view.getPressX() + ";pressY:" + view.getPressY());

        sCurSView = view;
    }
    
    /**
     * Shows the desktop first and then freezes it, so the user can drop but not switch modes
     * during the drag.
     */
    public static void showDragOpRelatedLayers(){
        LayerManager.showDesktopLayer();
        freezeDesktop();
        DeletionLayer delLayer = LayerManager.getDeletionLayer();

        Object attachInfo = sCurSView.getInfo();
        Debug.asserts( attachInfo != null);
        delLayer.setVisible(true);
        delLayer.setRightVisible(false);
    }
  
    /**
     * Disables mode 2 on both desktop and hotseat; unfreezeDesktop must later enable the same mode
     * on both.
     */
    public static void freezeDesktop(){
        LayerManager.getDesktopLayer().disableMode(2);
        LayerManager.getHotseatLayer().disableMode(2);
    }
    
    public static void unfreezeDesktop(){
        LayerManager.getDesktopLayer().enableMode(2);
        LayerManager.getHotseatLayer().enableMode(2);
    }

    /**
     * null is accepted and only logged; sRunnable then skips a reschedule, and hideEditModeLayer's
     * assertion fails.
     */
    public static void setCurDraggee(SView sv){
        if(sv != null){
            d("...CurDrag SView set to:" + sv.getTag());
            d("...CurDrag SView info is:" + sv.getInfo());
        }
        else
            d("...CurDrag SView set to null");

        sCurSView = sv;
    }

    // Debug output, disabled.
    public static void d(String msg){
    }
}
