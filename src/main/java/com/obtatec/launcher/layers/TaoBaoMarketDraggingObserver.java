/*
 * Limits desktop drops to TaoBao shop items while a drag is in progress. The push-merge playground
 * is seeded from the desktop's current page, and only qualifying items get a drag shadow. Any
 * other dropped item is sent back with a toast instead of being placed.
 */
package com.obtatec.launcher.layers;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TaoBaoMarketSView;

import java.lang.reflect.Array;

public final class TaoBaoMarketDraggingObserver extends PageDraggingObserver {

    /**
     * The matrix is sized [columns][rows] from the page dimensions, so the first index is the
     * column. It is filled with the current page's views and handed, together with the layout
     * constants, to mPushMergeHandler.
     */
    public void initPushAlgo() {
        DesktopLayer home = LayerManager.getDesktopLayer();
        int[] dims = new int[2];
        Effectee.PageDimens pd = new Effectee.PageDimens();
        home.getPageDimens(pd);
        dims[0] = pd.mColCnt;
        dims[1] = pd.mRowCnt;
        SView[][] sviewMatrix = (SView[][]) Array.newInstance(SView.class, dims);
        home.getPageContent(home.getCurPageIndex(), sviewMatrix);
        mPushMergeHandler.initPlayground(1, 
                LauncherSettings.COLUMN_NUM, LauncherSettings.ROW_NUM, 
                LauncherSettings.CELL_WIDTH, LauncherSettings.CELL_HEIGHT, sviewMatrix);
        resetShadowState();
    }

    public void showDragShadow(SView draggee, SView shadow, int x, int y) {
        // For a non-shop item the shadow is hidden and the parent's shadow handling is skipped.
        if (!TaoBaoMarketSView.isTaoBaoShop(draggee)) {
            shadow.setVisible(false);
            return;
        }
        super.showDragShadow(draggee, shadow, x, y);
    }

    public boolean onDragDrop(SView draggee, SView shadow, int x, int y) {
        if (TaoBaoMarketSView.isTaoBaoShop(draggee)) {
            return super.onDragDrop(draggee, shadow, x, y);
        } else {
            // A rejected drop still clears the cell grid, sends a drop command to the wallpaper at
            // the drop point and resets the drag state. It then returns the item through backHome,
            // and returning true marks the drop as handled.
            mDraggingCallback.showCellLineLayer(false);
            
            WallpaperProxy wp = WallpaperProxy.getInstance();
            wp.dropOn(x, y);
            
            resetDragState();

            GnToast.showMessage(R.string.gn_only_taobao_shop_permitted_desktop);
            G.mController.backHome(draggee);
            return true;
        }
    }
}
