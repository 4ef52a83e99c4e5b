/*
 * Lays out a super-folder's centre panel with a background image, an optional divider line, and a
 * fixed-height strip of link views along the bottom. layout always sizes the strip from
 * LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT, and it shortens the background only once a
 * divider line has been added. addBottomLinks splits the strip evenly among the given views and
 * inserts 2 px separators, except for the folder with the title literal checked in the code. For
 * that same folder, setBackground picks background art by row count and by whether it is shown in
 * the main menu.
 */
package com.obtatec.launcher.layers;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;

public class SuperFolderCenterLayer extends FolderCenterLayer {
    private static final int SEPERATOR_WIDTH = 2;
    /**
     * Always created, but added as a child only when the folder asks to show bottom links.
     */
    private Layer mBottomLinksLayer = new BottomLinksLayer();
    private ImageSView mLineAboveBottomLinks = null;

    public SuperFolderCenterLayer(SuperFolder folder) {
        mFolder = folder;

        if (folder.mIsShowBottomLink) {
            add(mBottomLinksLayer);
            mBottomLinksLayer.setBackground(G.sRes.getDrawable(R.drawable.super_folder_bottomlink_bg_normal));
        }
    }

    @Override
    public void layout() {
        super.layout();

        // Width and height come from mPos indices 2 and 3 as set by the superclass layout.
        final int h = mPos[3];
        final int w = mPos[2];

        if (mLineAboveBottomLinks != null) {
            // Example: panel height 600, strip height 100 and a 2 px line give a 500 px background
            // and a line at y=498, directly above the strip.
            mBackImage.setHintSize(w, h - LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT);
            mBackImage.setSize(w, h - LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT);
            Drawable line = mLineAboveBottomLinks.getDrawable();
            int height = line.getIntrinsicHeight();
            mLineAboveBottomLinks.setHintSize(w, height);
            mLineAboveBottomLinks.setPos(0, h - LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT - height);
            mLineAboveBottomLinks.setSize(w, height);
        } else {
            // Without a divider line the background keeps full height and the strip overlaps its
            // bottom.
            mBackImage.setHintSize(w, h);
            mBackImage.setSize(w, h);
        }

        mBottomLinksLayer.setPos(0, h - LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT);
        mBottomLinksLayer.setSize(w, LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT);
    }

    public void addBottomLinks(SView... svs) {
        // Relies on the strip's draw size, so layout must run before this call. An empty call
        // divides by zero and throws ArithmeticException.
        int w = mBottomLinksLayer.getDrawW();
        int h = mBottomLinksLayer.getDrawH();
        // Integer division; separator widths are taken out of the width before it is split. For
        // example, width 600 with 3 links gives steps of 198 at x = 0, 200 and 400.
        int stepW = mFolder.getTitle().equals("购物") ? w / svs.length
                : (w - (svs.length - 1) * SEPERATOR_WIDTH) / svs.length;
        int curPos = 0;

        int seperatorCount = svs.length - 1;

        for (SView sv : svs) {
            sv.setPos(curPos, 0);
            sv.setSize(stepW, h);
            curPos += stepW;
            mBottomLinksLayer.add(sv);

            //present a seperator line between each child shortcut in the bottom layer
            if (seperatorCount > 0 && !mFolder.getTitle().equals("购物")) {
                ImageSView imageView = new ImageSView();
                imageView.setBackground(G.sRes.getDrawable(R.drawable.seperator));
                imageView.setPos(curPos, 0);
                imageView.setSize(SEPERATOR_WIDTH, h);
                curPos += SEPERATOR_WIDTH;
                mBottomLinksLayer.add(imageView);
                --seperatorCount;
            }
        }
    }


    public void addLineAboveBottomLinks(Drawable lineDrawable) {
        // Only the first drawable is used; later calls keep the existing line but still relayout.
        if (mLineAboveBottomLinks == null) {
            mLineAboveBottomLinks = new ImageSView();
            mLineAboveBottomLinks.setDrawable(lineDrawable);
            add(mLineAboveBottomLinks);
        }
        layout(); // should re-layout since the line might just have been added.
    }

    public void setBackground(boolean isMainMenu) {
        SuperFolder folder = (SuperFolder) mFolder;
        // Only the folder with this title gets custom art; for any other folder this method
        // changes nothing.
        if (mFolder.getTitle().equals("购物")) {
            // Counts the extra shopping view plus installed and downloading apps at four per row.
            // For example, 5 apps and 1 download give ceil(7 / 4) = 2 rows.
            int row = (int) Math.ceil((folder.getSize() + folder.getDownloadingCount() + 1) / 4.0); // add gn_shopping sview
            Drawable centerLayerBG;
            Drawable bottomLayerBG;
            Log.d("fss", "setBackground folder.getSize() = " + folder.getSize() + " folder.mDownloadingAppCount  = " + folder.getDownloadingCount());
            if (isMainMenu) {
                // Row counts 1 and 2 get matching art, and any larger count, or 0, falls to the
                // third image.
                switch (row) {
                    case 1:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_layer_1_bkg);
                        break;
                    case 2:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_layer_2_bkg);
                        break;
                    default:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_layer_3_bkg);
                        break;
                }
            } else {
                switch (row) {
                    case 1:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_desktoplayer_1_bkg);
                        break;
                    case 2:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_desktoplayer_2_bkg);
                        break;
                    default:
                        centerLayerBG = G.getDrawable(R.drawable.gn_shopping_folder_desktoplayer_3_bkg);
                        break;
                }
            }
            // Replaces the strip background set in the constructor for this folder.
            bottomLayerBG = G.sRes.getDrawable(R.drawable.gn_shopping_folder_layer_bottom);
            mBottomLinksLayer.setBackground(bottomLayerBG);
            mBackImage.setDrawable(centerLayerBG);
        }
    }

    /**
     * Plain container for link views and separators; copy produces no duplicate.
     */
    class BottomLinksLayer extends Layer {
        @Override
        public SView copy() {
            return null;
        }
    }
}
