/*
 * Places shortcuts requested through the install-shortcut broadcast onto free desktop cells.
 * onReceive queues each intent and, once G.mEventHandler exists, schedules one runnable. The
 * runnable drains the queue, skips disallowed duplicates and searches screens for an empty 1x1
 * cell, reading occupied cells from the favorites provider. Shop shortcuts can instead go into the
 * market view near the back-seat cell last clicked there, which onTaoBaoMarketReady records and
 * resetClickedBackSeat clears. The chosen cell becomes a Shortcut completed through DataModel.
 */
package com.obtatec.launcher.manager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.sview.TaoBaoMarketSView;

import java.util.ArrayList;

public class InstallShortcutReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Scratch output of findEmptyCell, read right after each call; every screen search shares it.
     */
    private final int[] mCoordinates = new int[2];
    private Context mContext = null;
    private ArrayList<Intent> mIntentList = null;
    private Cell mClickedBackSeatCell;
    private SingleRunnableScheduler mScheduler;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_INSTALL_SHORTCUT.equals(intent.getAction())) {
            // The latest context is kept for the runnable, which does nothing while this is still
            // null.
            mContext = context;
            if (mIntentList == null)
            {
                mIntentList = new ArrayList<Intent>();
            }
            mIntentList.add(intent);
            // While no event handler exists, the intent stays queued and is processed only when a
            // later broadcast can schedule the runnable.
            if (G.mEventHandler != null) { //immediate schedule. support multi shortcut append
                if (mScheduler == null) {
                    mScheduler = new SingleRunnableScheduler(G.mEventHandler);
                }
                mScheduler.schedule(mRunnable);
            }
        }
    }

    private Runnable mRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (mContext != null)
            {
                Context context = mContext;
                for(Intent data : mIntentList){
                    Log.d("devlog-in", "data = "+ data);
                    // The current screen and screen total are read again for each intent, so a
                    // screen added for an earlier shortcut counts for the next one.
                    int screen = G.getCurScreenIndex();
                    SharedPreferences sp = context.getSharedPreferences("launcherPreference", Context.MODE_PRIVATE);
                    int screenCount = sp.getInt("screenTotal", LauncherSettings.DEFAULT_SCREEN_COUNT);
                    try {
                        String applicationName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                        if (applicationName == null) {
                            applicationName = "";
                        }
                        DataModel dm = G.mDataModel;
                        boolean bShortcutExist = dm.isShortcutExists(applicationName, data);
                        // Duplicates are allowed unless the sender sets the duplicate extra to
                        // false; in that case a match reported by isShortcutExists only produces a
                        // toast.
                        boolean bAllowDuplicate = data.getBooleanExtra("duplicate", true); // Default allow more than one shortcut.
                        if (bShortcutExist && !bAllowDuplicate) {
                            GnToast.showMessage(R.string.shortcut_duplicate, applicationName);// Just ignore install duplicate shortcut.
                            continue;
                        }
                    } catch (Exception e) {
                        // Any exception thrown during the duplicate check skips this intent
                        // without installing it.
                        continue;
                    }
                    doInstallShortcut(context, data, screenCount, screen);
                }
                mIntentList.clear();
            }
        }
        
        // A normal shortcut tries the current screen, then the higher screens in order, then the
        // lower ones downward; for example, screen 2 of 5 tries 2, 3, 4, 1, 0. If all are full, a
        // count of 9 only shows the all-screens-full message; otherwise a screen is added and the
        // shortcut goes to index screenCount, the new last screen.
        private void doInstallShortcut(Context context, final Intent data, int screenCount, int screen) {
            final TaoBaoMarketSView market = G.S.getTaobaoBaoMarket();
            boolean isTaoBaoShop = TaoBaoMarketSView.isTaoBaoShop(data);
            // The market path needs the feature flag, a shop intent and a recorded back-seat
            // click; failing any of these, the shortcut takes the normal path.
            if (LauncherSettings.ENABLE_TAOBAO_MARKET && isTaoBaoShop && mClickedBackSeatCell != null) {
                Cell c = findEmptyCellInTaoBaoMarket(market, mClickedBackSeatCell);
                int marketScreen = G.mTaoBaoMarketScreen;
                if (c == null) {
                    // With no free market cell, the search starts on the screen after the market
                    // screen, so the market screen itself is not tried again here.
                    for (int i = marketScreen + 1; i < screenCount; i++) {
                        if (installShortcut(context, data, i)) {
                            return;
                        }
                    }
                    for (int i = marketScreen - 1; i > -1; i--) {
                        if (installShortcut(context, data, i)) {
                            return;
                        }
                    }
                    if (screenCount == 9) {
                        G.mDataModel.showAllScreenFull();
                    } else {
                        G.mDataModel.addScreen(true);
                        installShortcut(context, data, screenCount);
                    }
                } else {
                    // A market cell is given the market screen index before the shortcut is
                    // stored.
                    c.mScreenId = marketScreen;
                    installShortcut(context, data, c);
                }
            } else if (!installShortcut(context, data, screen)) {
                for (int i = screen + 1; i < screenCount; i++) {
                    if (installShortcut(context, data, i)) {
                        return;
                    }
                }
                for (int i = screen - 1; i > -1; i--) {
                    if (installShortcut(context, data, i)) {
                        return;
                    }
                }
                if (screenCount == 9) {
                    G.mDataModel.showAllScreenFull();
                } else {
                    G.mDataModel.addScreen(true);
                    installShortcut(context, data, screenCount);
                }
            }
        }
    };

    /**
     * Prefers the clicked cell itself, then an empty cell after it, then one before it, and
     * returns null when the market has no empty cell.
     */
    private static Cell findEmptyCellInTaoBaoMarket(TaoBaoMarketSView market, Cell clickedBackSeatCell) {
        if (market.isCellEmpty(clickedBackSeatCell)) {
            return clickedBackSeatCell;
        }
        Cell c = market.applyEmptyCellAfter(clickedBackSeatCell);
        if (c == null) {
            c = market.applyEmptyCellBefore(clickedBackSeatCell);
        }
        return c;
    }

    /**
     * Builds an occupancy grid for one screen from favorites rows whose container is -1, then asks
     * MCellManager for a free 1x1 slot. Spans are clipped to the grid: if COLUMN_NUM were 4, an
     * item at cellX 3 with spanX 2 would mark only column 3.
     */
    private static boolean findEmptyCell(Context context, final int[] xy, int screen) {
        final int xCount = LauncherSettings.COLUMN_NUM;
        final int yCount = LauncherSettings.ROW_NUM;
        boolean[][] occupied = new boolean[xCount][yCount];

        ContentResolver cr = context.getContentResolver();
        // Items placed directly on the desktop have container -1
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, new String[] {
                "cellX", "cellY", "spanX", "spanY"
        }, "screen=? and container=?", new String[] {
                String.valueOf(screen), String.valueOf(-1)
        }, null);

        final int xPosition = c.getColumnIndexOrThrow("cellX");
        final int yPosition = c.getColumnIndexOrThrow("cellY");
        final int spanXPosition = c.getColumnIndexOrThrow("spanX");
        final int spanYPosition = c.getColumnIndexOrThrow("spanY");

        try {
            while (c.moveToNext()) {
                int cellX = c.getInt(xPosition);
                int cellY = c.getInt(yPosition);
                int spanX = c.getInt(spanXPosition);
                int spanY = c.getInt(spanYPosition);
                for (int i = cellX; i < cellX + spanX && i < xCount; i++) {
                    for (int j = cellY; j < cellY + spanY && j < yCount; j++) {
                        occupied[i][j] = true;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the rows reports no free cell, so the caller moves on to the
            // next screen.
            return false;
        } finally {
            c.close();
        }

        return MCellManager.findEmptyCell(xy, 1, 1, xCount, yCount, occupied);
    }

    /**
     * The back-seat cell clicked last is what later steers a shop shortcut to that spot in the
     * market.
     */
    public void onTaoBaoMarketReady(TaoBaoMarketSView market) {
        market.setBackSeatClickListener(new TaoBaoMarketSView.BackSeatClickListener() {

            @Override
            public void onBackSeatClick(Cell cell) {
                mClickedBackSeatCell = cell;
            }
        });
    }

    /**
     * Returns false without placing anything when the target is the market screen and the intent
     * is not a shop item, or when the screen has no free cell.
     */
    private boolean installShortcut(Context context, Intent data, int screen) {
        boolean bTaoBaoShop = TaoBaoMarketSView.isTaoBaoShop(data);
        if (screen == G.mTaoBaoMarketScreen && !bTaoBaoShop) { // 安装普通应用时, 不能出现在淘宝市场屏.
            return false;
        }
        if (findEmptyCell(context, mCoordinates, screen)) {
            return installShortcut(context, data, new Cell(screen, mCoordinates[1], mCoordinates[0], 1, 1));
        } else {
            return false;
        }
    }

    /**
     * Copies the cell's position, screen and spans onto a new Shortcut together with the broadcast
     * intent; checkInfoOnCreate then decides between completing the add and showing a failure
     * toast.
     */
    private boolean installShortcut(Context context, Intent data, Cell cell) {
        String applicationName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (applicationName == null) {
            applicationName = "";
        }

        final DataModel dm = G.mDataModel;
        final ContentResolver cr = G.S.getContentResolver();
        final Shortcut shortcut = new Shortcut(cr, LauncherSettings.Favorites.CONTENT_URI);
        shortcut.mCellX = cell.mX;
        shortcut.mCellY = cell.mY;
        shortcut.mScreen = cell.mScreenId;
        shortcut.mSpanX = cell.mXSpan;
        shortcut.mSpanY = cell.mYSpan;
        shortcut.mIntent = data;
        if (dm.checkInfoOnCreate(shortcut)) {
            GnToast.showMessage(R.string.shortcut_installed, applicationName);
            dm.completeAddShortcut(shortcut, G.mInited, false);
        } else {
            Log.d("add_fail", "add_fail installShortcut");
            GnToast.showMessage(R.string.add_fail);
        }
        // Returning true in both branches ends the caller's screen search as soon as a cell was
        // chosen, even when the add was refused.
        return true;
    }

    public void resetClickedBackSeat() {
        mClickedBackSeatCell = null;
    }
}
