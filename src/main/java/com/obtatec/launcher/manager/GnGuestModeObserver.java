/*
 * Tracks a secure setting that switches guest mode and mirrors it into G.mGioneeGuestModeEnabled.
 * A query is posted at construction and again 1 second after each change notification. Pending
 * queries are replaced, so a burst of changes gives one read. Each query is an AsyncTask that
 * reads the setting in the background. Back on the main thread it closes open menus and, when
 * guest mode turns on, leaves any add or edit state.
 */
package com.obtatec.launcher.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.obtatec.launcher.layers.CategoryMainMenuLayer;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.layers.Drag2DesktopHelper;
import com.obtatec.launcher.layers.EditModeLayer;
import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.layers.GnMenuListLayer;
import com.obtatec.launcher.layers.Mini2DesktopLayer;

public class GnGuestModeObserver extends ContentObserver {

    private Context mContext;
    /**
     * Bound to the constructing thread's looper; onChange posts here because super(null) delivers
     * notifications without a handler.
     */
    private Handler mHandler = new Handler();
    private AsyncTask<Object, Object, Integer> mCurTask;

    public GnGuestModeObserver(Context context) {
        super(null);
        mContext = context;
        mHandler.post(mDoQuery);
    }

    /**
     * Removing the pending query before reposting restarts the 1-second delay, so only the last
     * change in a burst triggers a read.
     */
    @Override
    public synchronized void onChange(boolean selfChange) {
        if (null != mContext) {
            mHandler.removeCallbacks(mDoQuery);
            mHandler.postDelayed(mDoQuery, 1000);
        }
    }

    private Runnable mDoQuery = new Runnable() {
        public void run() {
            mCurTask = new GnGuestModeEnabled().execute();
        }
    };

    private class GnGuestModeEnabled extends AsyncTask<Object, Object, Integer> {
        private ContentResolver mCR;

        public GnGuestModeEnabled() {
            mCR = mContext.getContentResolver();
        }

        protected Integer doInBackground(Object... params) {

            int guestModeEnabled = android.provider.Settings.Secure.getInt(mCR,
                    "gionee_guest_mode", 0);
            return guestModeEnabled;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Only 1 enables guest mode; the default 0 and any other value disable it.
            boolean guestmode = (result == 1);

            G.mGioneeGuestModeEnabled = guestmode;

            CategoryMainMenuLayer mainMenu = LayerManager.getCategoryMainMenuLayer();
            if (null != mainMenu && mainMenu.isVisible()) {
                GnMenuListLayer menuListLayer = LayerManager
                        .getCategoryMainMenuLayer().getMenuListLayer();
                if (menuListLayer.isVisible()) {
                    menuListLayer.showorHideMenuListLayer(false);
                }
            }
            if (null != G.mLauncherActivity) {
                G.mLauncherActivity.closeOptionsMenu();
            }
            // when open guest mode , cancel data add state.
            if (guestmode) {
                G.mController.cancelCurState();
                DesktopLayer dk = LayerManager.getDesktopLayer();
                FolderLayer fl = LayerManager.getFolderLayer();
                EditModeLayer eml = LayerManager.getEditModeLayer();
                // Only the first matching branch runs. A widget being edited is undone first.
                // Otherwise the mini desktop is dismissed, or the edit mode layer is closed
                // (unfreezing the desktop if that layer is hidden), or the folder's rename dialog
                // is closed.
                if (null != dk && dk.isExistEditWidget()) {
                    dk.undoEditWidget(null);
                }else if(LayerManager.getMini2DesktopLayer() != null){//如果有MiniDesktop，则退出编辑，消除wallpaper
                    Mini2DesktopLayer.dismissMiniDesktop();
                }else if (null != eml) {
                    if (!eml.isVisible()) {
                        Drag2DesktopHelper.unfreezeDesktop();
                    }
                    EditModeLayer.close();
                } else if (null != fl) {
                    fl.closeReNameDialog();
                }
            }

        }

    }

    /**
     * The context is nulled first so later notifications are ignored; queued queries are dropped
     * and the latest task is cancelled.
     */
    public synchronized void reset() {
        mContext = null;
        if (null != mHandler) {
            mHandler.removeCallbacks(mDoQuery);
            mHandler = null;
        }
        if (null != mCurTask) {
            mCurTask.cancel(true);
            mCurTask = null;
        }
        mDoQuery = null;

    }

}
