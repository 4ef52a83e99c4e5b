/*
 * Stacks two grid layers of the same size: a back layer holding one clickable seat image per cell,
 * and a holder layer that takes only shortcuts marked as shops. Almost every grid query and change
 * goes to the holder layer, so callers see only the shops and never the seats. Adding a shop hides
 * the seat under its cell, and deleting by cell shows it again. Clicking a seat reports its cell
 * to the registered listener and then starts the external client activity. toggleSeat dereferences
 * the seat at the given cell, so initBackSeat must have filled every cell first.
 */
package com.obtatec.launcher.sview;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;

public class TaoBaoMarketSView extends SGridSView {
    public static final String LOG_TAG = "TaoBaoMarketSView";

    /**
     * Boolean Intent extra that marks a shortcut as a shop. addSView accepts a view only when its
     * shortcut intent carries this extra set to true.
     */
    public static final String TAO_BAO_SHOP_MARK = "taobao_shop_on_gionee_desktop";

    /**
     * Package and activity class of the client that onBackSeatClick starts. If the client is
     * absent, the launch exception is caught and a toast is shown.
     */
    public static final String TAO_CLIENT_PACK = "com.taobao.taobao";
    public static final String TAO_CLIENT_CLS = "com.taobao.tao.Welcome";

    /** 背景上的座位，所有座位都是可点击的（此时淘宝店铺不存在） **/
    private BackSeatLayer mBackSeatLayer;

    /** 淘宝店铺所在层 **/
    private SGridSView mMarketHolderLayer;

    /**
     * While this is null, seat clicks do nothing at all, and the client is not started either.
     */
    private BackSeatClickListener mCellClickListener;

    /**
     * Both layers get the same column and row counts, so one (column, row) pair names the same
     * cell in each. The seat layer is added before the holder layer.
     */
    public TaoBaoMarketSView(final int cols,final int rows) {
        super(cols,rows);
        mBackSeatLayer = new BackSeatLayer(cols,rows);
        mMarketHolderLayer = new SGridSView(cols,rows);

        add(mBackSeatLayer);
        add(mMarketHolderLayer);

        mBackSeatLayer.enableMode(3);
        mMarketHolderLayer.disableMode(4);
        mMarketHolderLayer.enableMode(2);
    }

    @Override
    public void getSchema(final int[] cols) {
        // The schema is the holder layer's. Its dimensions equal the seat layer's because both are
        // built from the same cols and rows.
        mMarketHolderLayer.getSchema(cols);
    }

    @Override
    public boolean isCellEmpty(final Cell cell) {
        return mMarketHolderLayer.isCellEmpty(cell);
    }

    @Override
    public void getSViews(final ArrayList<SView> list,final Cell cell) {
        mMarketHolderLayer.getSViews(list,cell);
    }

    @Override
    public ArrayList<SView> getAllSViews() {
        return mMarketHolderLayer.getAllSViews();
    }

    /** 获取所有关于淘宝的SView **/
    public ArrayList<SView> getAllSViewsWithBackSeats() {
        final ArrayList<SView> backSeats = mBackSeatLayer.getAllSViews();
        final ArrayList<SView> allSViews = new ArrayList<SView>();
        final ArrayList<SView> svs = getAllSViews();
        for (SView backSeat : backSeats) {
            allSViews.add(backSeat);
        }

        for (SView sv : svs) {
            allSViews.add(sv);
        }

        return allSViews;
    }

    @Override
    public boolean addSView(final SView sv,final Cell cell) {
        boolean bAdded = false;
        if (isTaoBaoShop(sv)) {
            bAdded = mMarketHolderLayer.addSView(sv,cell);
            if (bAdded) {
                toggleSeat(cell.mX,cell.mY,false);
            }
        }
        return bAdded;
    }

    /**
     * Info that is not a Shortcut, or a Shortcut with a null intent, gives false.
     */
    public static boolean isTaoBaoShop(SView sv) {
        final GnBasicInfo info = (GnBasicInfo) (sv.getInfo());
        if (!(info instanceof Shortcut))
            return false;

        Shortcut sInfo = null;
        Intent intent = null;

        sInfo = (Shortcut) info;
        intent = sInfo.mIntent;
        return isTaoBaoShop(intent);
    }

    public static boolean isTaoBaoShop(final Intent intent) {
        if (intent != null)
            return intent.getBooleanExtra(TAO_BAO_SHOP_MARK,false);
        return false;
    }

    /**
     * Reads c.mX as the column and c.mY as the row, and indexes sviews as [column][row]. It scans
     * the rest of c's row to the right, then every later row from column 0. Cells to the left of c
     * in its own row are never checked. Example with 4 columns and c at (2,1): it checks (3,1),
     * then (0,2), (1,2) and onward. It returns a 1x1 Cell with -1 as its first argument, or null
     * if nothing is free. The assert requires c to lie inside the grid.
     */
    public Cell applyEmptyCellAfter(final Cell c) {
        // first, try the row c is in then try the rest
        int cols[] = new int[2];
        mMarketHolderLayer.getSchema(cols);
        SView sviews[][] = mMarketHolderLayer.getSViews();
        final int y = c.mX;
        final int x = c.mY;
        final int col = cols[0];
        final int row = cols[1];
        Debug.asserts(y < col && x < row);
        for (int i = y + 1; i < col; i++) {
            if (sviews[i][x] == null) {
                return new Cell(-1,i,x,1,1);
            }
        }

        for (int j = x + 1; j < row; j++) {
            for (int i = 0; i < col; i++) {
                if (sviews[i][j] == null) {
                    return new Cell(-1,i,j,1,1);
                }
            }
        }

        return null;
    }

    /**
     * Scans every row above c's row in full, then c's own row from column 0, including c's column
     * and the columns after it. Example with 4 columns and c at (2,1): it checks (0,0) to (3,0),
     * then (0,1) to (3,1). It returns null when both passes find no free cell.
     */
    public Cell applyEmptyCellBefore(final Cell c) {
        // first, try the rows before the one which c is in
        // then, try the rest index in the row of c
        int cols[] = new int[2];
        mMarketHolderLayer.getSchema(cols);
        SView sviews[][] = mMarketHolderLayer.getSViews();
        final int y = c.mX;
        final int x = c.mY;
        final int col = cols[0];
        final int row = cols[1];
        Debug.asserts(y < col && x < row);
        for (int j = 0; j < x; j++) {
            for (int i = 0; i < col; i++) {
                if (sviews[i][j] == null) {
                    return new Cell(-1,i,j,1,1);
                }
            }
        }

        for (int i = 0; i < col; i++) {
            if (sviews[i][x] == null) {
                return new Cell(-1,i,x,1,1);
            }
        }

        return null;
    }

    @Override
    public SView[][] getSViews() {
        return mMarketHolderLayer.getSViews();
    }

    @Override
    public void getSViews(final SView[][] svs) {
        mMarketHolderLayer.getSViews(svs);
    }

    /**
     * The seat is shown again before the shop is removed, so the freed cell becomes clickable.
     */
    @Override
    void delSView(final Cell cell) {
        toggleSeat(cell.mX,cell.mY,true);
        mMarketHolderLayer.delSView(cell);
    }

    @Override
    public void delSView(final int x,final int y) {
        toggleSeat(x, y, true);
        mMarketHolderLayer.delSView(x,y);
    }

    @Override
    public SView getSView(final Point cellPos) {
        return mMarketHolderLayer.getSView(cellPos);
    }

    @Override
    public boolean isEmpty() {
        return mMarketHolderLayer.isEmpty();
    }

    /**
     * Scans row by row and returns true at the first free holder cell, or false when every cell is
     * filled. bHasRoom is never changed.
     */
    public boolean hasRoom() {
        // is space enough
        boolean bHasRoom = true;
        SView sviews[][] = getSViews();
        final int[] row = new int[2];
        getSchema(row);
        int col = row[0];
        for (int j = 0; j < row[1]; j++) {
            for (int i = 0; i < col; i++) {
                if (sviews[i][j] == null) {
                    return bHasRoom;
                }
            }
        }

        return false;
    }

    /** 获取指定cell上的SView **/
    @Override
    public SView getSView(final int x,final int y) {
        return mMarketHolderLayer.getSView(x,y);
    }

    /** 获取座位上的Cell坐标 **/
    public int[] indexSeat(SView seat) {
        int pos[] = mBackSeatLayer.indexSView(seat);

        return pos;
    }

    @Override
    public void layout() {
        // Both layers sit at the origin with this view's full size, so their cells overlap
        // exactly.
        super.layout();
        int w = getW();
        int h = getH();
        mMarketHolderLayer.setPos(0,0);
        mMarketHolderLayer.setSize(w,h);

        mBackSeatLayer.setPos(0,0);
        mBackSeatLayer.setSize(w,h);
    }

    @Override
    public void delSView(final SView sv) {
        int x = sv.getX();
        int y = sv.getY();
        // Converts pixel position to a cell index by integer division. With cellUnitWidth 120, x =
        // 250 gives column 2.
        int nX = x / cellUnitWidth;
        int nY = y / cellUnitHeight;
        toggleSeat(nX,nY,true);
        mMarketHolderLayer.delSView(sv);
    }

    /** 初始化背景座位 **/
    public void initBackSeat(final SView.TriggerListener listener) {
        mBackSeatLayer.initBackSeat(listener);
    }

    /**
     * 更改座位在特定位置显示或隐藏
     * */
    public void toggleSeat(final int cellX,final int cellY,final boolean bVisible) {
        mBackSeatLayer.toggleSeat(cellX,cellY,bVisible);
    }

    @Override
    public String getTag() {
        return "SGridSView";
    }

    /**
     * 点击座位到淘宝商店
     * */
    public void onBackSeatClick(SView backSeat) {
        if (mCellClickListener != null) {
            int[] seatPos = mBackSeatLayer.indexSView(backSeat);
            if (seatPos != null) {
                final Cell c = new Cell(-1,seatPos[0],seatPos[1],1,1);
                mCellClickListener.onBackSeatClick(c);

                startTaoBaoClient(TAO_CLIENT_PACK, TAO_CLIENT_CLS);
            }
        }
    }
    /**
     * Uses an explicit component with a new-task flag and one string extra. Any exception from
     * startActivity, such as the client not being installed, is logged and shown as a toast
     * instead of being thrown.
     */
    private void startTaoBaoClient(String pack, String cls) {
        try {
            Intent redirect = new Intent();
            ComponentName componentName = new ComponentName(pack,cls);
            redirect.setComponent(componentName);
            redirect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("DESKTOP_KEY", "START_SHOPSEARCH");
            redirect.putExtras(bundle);
            G.mLauncherActivity.startActivity(redirect);
        } catch (Exception e) {
            Log.w(LOG_TAG, "AppShortcut startActivity exception e=" + e);
            GnToast.showMessage(R.string.no_find_app);
        }
    }
    public void setBackSeatClickListener(final BackSeatClickListener cil) {
        mCellClickListener = cil;
    }

    private class BackSeatLayer extends SGridSView {
        BackSeatLayer(final int xCount,final int yCount) {
            super(xCount,yCount);
        }

        /**
         * Fills every cell with a new seat. All seats share one Drawable instance and the same
         * trigger listener. Their visibility is then changed only through toggleSeat.
         */
        public void initBackSeat(final TriggerListener listener) {
            Drawable dr = G.getDrawable(R.drawable.taobao_seat);
            for (int i = 0; i < mCols; i++) {
                for (int j = 0; j < mRows; j++) {
                    ImageSView seat = new ImageSView();
                    seat.enable(listener);
                    seat.setDrawable(dr);
                    addSView(seat,i,j);
                }
            }
        }

        /**
         * 更改座位显示或隐藏
         * */
        void toggleSeat(int cellX,int cellY,boolean bVisible) {
            // Throws NullPointerException if no seat has been placed at this cell.
            getSView(cellX,cellY).setVisible(bVisible);
        }

        /**
         * Writes straight into mSViews and positions the view at its cell times the unit size.
         * Example: x = 2 with cellUnitWidth 120 gives left edge 240, at one cell's width and
         * height.
         */
        public void addSView(final SView sv,final int x,final int y) {
            mSViews[x][y] = sv;
            add(sv);
            int w = cellUnitWidth;
            int h = cellUnitHeight;
            int tX = x * cellUnitWidth;
            int tY = y * cellUnitHeight;

            Debug.u("add a SView,w:" + w + ";h:" + h + ";x:" + tX + ";y:"
                    + tY);

            sv.setSize(w,h);
            sv.setPos(tX,tY);
        }

        @Override
        public String getTag() {
            return "BackSeatLayer";
        }
    }

    /**
     * Receives the 1x1 cell of a clicked seat. It is called before the external client is started.
     */
    public interface BackSeatClickListener {
        void onBackSeatClick(Cell cell);
    }
}
