/*
 * Connects drag events on the main menu's paged grid to two helper handlers: a screen-change
 * handler that flips pages when the drag nears an edge, and a push-merge handler that shifts
 * icons, merges them into folders and drops them. Each drag callback offers the event to the
 * screen-change handler first and, if it declines, to the push-merge handler. The push-merge
 * handler calls back through mCallback to move views between pages, create or extend folders,
 * write sequence changes to the data model and animate the final drop. The static
 * sSViewClickedRecorder holds the folder icon last opened through onClickFolder. Dragging an icon
 * out of that folder, returning it and restoring it all depend on that field, so onClickFolder
 * must run before them.
 */
package com.obtatec.launcher.layers;

import android.graphics.RectF;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.layers.submodule.DragHandlerForIphonePushMerge;
import com.obtatec.launcher.layers.submodule.DragHandlerForScreenChange;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.MHScrollSView;
import com.obtatec.launcher.sview.PagedSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class MainMenuDraggingObserver extends DragingLayer.DraggingObserver{
    @SuppressWarnings("unused")
    public static final String LOG_TAG = "MainMenuDraggingObserver" ;

    /**
     * Draggees whose mAttachInfo equals this tag count as dragged out, and initMainmenuDragState
     * does not report them as folder children.
     */
    public static final Integer TAG_DRAGGED_OUT = DragHandlerForIphonePushMerge.TAG_DRAGGED_OUT;

    /**
     * Both defaults are replaced in the constructor by the main menu settings. They turn a cell
     * into a linear sequence number.
     */
    private int mCols = 4;
    private int mRows = 4;

    /**
     * Edge flipping first cancels any pending push-merge step, so no reordering is applied against
     * the page being left.
     */
    private DragHandlerForScreenChange mScreenChangeHandler = new DragHandlerForScreenChange(
            new DragHandlerForScreenChange.Callback() {

                @Override
                public void prevPage() {
                    mIphonePushMergeHandler.cancel();
                    jump(-1);
                }

                @Override
                public void nextPage() {
                    mIphonePushMergeHandler.cancel();
                    jump(1);
                }

                @Override
                public boolean hasPrevPage() {
                    MainMenuLayer mainMenu = getMainMenuLayer();
                    return (mainMenu.getCurPageIndex() > 0);
                }

                @Override
                public boolean hasNextPage() {
                    MainMenuLayer mainMenu = getMainMenuLayer();
                    final int pageCount = mainMenu.getPageCount();
                    return ( mainMenu.getCurPageIndex() < (pageCount-1));
                }

                @Override
                public void onDragInCriticArea(boolean left, boolean right) {
                    MainMenuLayer mainMenu = getMainMenuLayer();
                    mainMenu.setDrawSide(right, left);
                }
            });

    /**
     * The push-merge handler does its page and data work through this callback. It is given to the
     * handler in the constructor.
     */
    private DragHandlerForIphonePushMerge.Callback mCallback = new DragHandlerForIphonePushMerge.Callback() {

        @Override
        public void writeSequenceChanges(int startSeq, SView[] seqs) {
            DataModel model = G.mDataModel;
            model.writeMainMenuSequenceChanges(startSeq, seqs);
        }

        @Override
        public FolderIconSView createFolder(SView mergee, SView merger, int folderSeq) {
            return (FolderIconSView) mergeIntoFolder(mergee, merger, folderSeq);
        }

        @Override
        public boolean addInFolder(SView folder, SView mergee) {
            return addApp2Folder(mergee, folder);
        }

        @Override
        public int getHostX() {
            return 0;
        }

        @Override
        public int getHostY() {
            MainMenuLayer mainMenu = getMainMenuLayer();
            final int base = LayerManager.getCategoryMainMenuLayer().getY();
            return (base + mainMenu.getY());
        }

        @Override
        public void mapRectF(RectF rect) {
        }

        @Override
        public int getCurPageIndex() {
            return getMainMenuLayer().getCurPageIndex();
        }

        @Override
        public void dropDownDraggeeAnim(SView draggee, Cell cell) {
            mScreenChangeHandler.cancel();

            GnBasicInfo draggeeInfo = (GnBasicInfo) draggee.getInfo();
            if (draggeeInfo.mFolder != null) {
                G.mDataModel.addInfoToMainMenuList(draggeeInfo);
            }
            draggeeInfo.mFolder = null;
            draggeeInfo.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;

            final int cellX = cell.mX;
            final int cellY = cell.mY;
            final int screenId = cell.mScreenId;
            Debug.asserts((cell.mXSpan == 1) && (cell.mYSpan == 1));//draggee 必须是1*1的小图标

            MainMenuLayer mainMenu = getMainMenuLayer();
            final PagedSView pager = mainMenu.getPager();
            pager.setPageIndex(screenId);//让对应的page出现，防止addSView()添加在未显示的Page上。
            mainMenu.enableChildListener(draggee);

            Debug.asserts(draggee instanceof CellUnitSView);
            ((CellUnitSView) draggee).setTextGone(false);
            pager.addSView(screenId, draggee, cell);
            draggeeInfo.setCell(cell);
            Debug.t("info=" + draggeeInfo);
            Debug.asserts((draggeeInfo instanceof ApplicationInfo) || (draggeeInfo instanceof Folder)
                    || (draggeeInfo instanceof Shortcut));
            draggeeInfo.save(false, false);

            final int itemH = pager.getCellUnitHeight(screenId);
            final int itemW = pager.getCellUnitWidth(screenId);

            // The drop starts from the drag position and bounces into the cell. For example, with
            // cellX 2, itemW 100 and draggee X 150, offsetX is 50, so the view starts translated
            // by -50 and slides to 0 over 150 ms.
            final int offsetX = (cellX*itemW)-draggee.getX();
            final int offsetY = (cellY*itemH)-draggee.getY();
            d("offsetX=" + offsetX + ",offsetY=" + offsetY + ",draggee.getX=" + draggee.getX() + ",draggee.getY="
                    + draggee.getY());
            draggee.setTranslationX(-offsetX);
            draggee.setTranslationY(-offsetY);
            GnAnimator anim = draggee.getAnimator();//动画反弹回去
            final int duration = 150;
            anim.x(-offsetX, 0).y(-offsetY, 0).duration(duration).start();
        }

        @Override
        public void initPushAlgo() {
            MainMenuLayer mainMenu = getMainMenuLayer();
            mainMenu.initPushMergeAlgo();
        }

        // Moves a child from page pageIndex to the cell's page. A target page past the last one
        // gets a new page. When the child leaves the last page for an earlier one, is that page's
        // only child and the handler's last op is 2, the last page is deleted. fromPage is fetched
        // before any page is deleted, so the child is still removed from the right grid.
        @Override
        public void changeSeat(SView child, int pageIndex, Cell cell) {
            final int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
            final int rows = LauncherSettings.MAIN_MENU_ROW_NUM;
            MainMenuLayer mainMenu = getMainMenuLayer();
            PagedSView pager = mainMenu.getPager();
            final int fromPageIndex = pageIndex;
            SGridSView fromPage = getPage(fromPageIndex, pager);
            final int mLastPageIndex = pager.getPageCount() - 1;
            final int lastOp = mIphonePushMergeHandler.getLastOp();

            SGridSView mLastPage = getPage(mLastPageIndex, pager);
            if (cell.mScreenId > mLastPageIndex) {
                SView page = pager.newPage(cols, rows);
                final int pageIndex2 = pager.getCurPageIndex();
                pager.setPageIndex(pageIndex2);
                mainMenu.enableScollListener((Layer) page);
            } else if ((fromPageIndex == mLastPageIndex) && (fromPageIndex > cell.mScreenId)) {
                // 最后一页仅有自身，且当前正在向非最后一页推去，此情况，需要清除页
                if ((mLastPage.getChildCount() == 1) && (lastOp == 2)) {
                    pager.delPage(mLastPageIndex);
                }
            }
            fromPage.delSView(child);
            pager.addSView(cell.mScreenId, child, cell);
        }

        @Override
        public SView getSView(int pageIndex, int cellX, int cellY) {
            MainMenuLayer mainMenu = getMainMenuLayer();
            PagedSView pager = mainMenu.getPager();
            SGridSView page = (SGridSView) pager.getPage(pageIndex);
            return page.getSView(cellX, cellY);
        }

        @Override
        public void doSqueeze() {
            MainMenuLayer mainMenu = getMainMenuLayer();
            PagedSView pager = mainMenu.getPager();
            int lastPageIndex = pager.getPageCount() - 1;
            SGridSView lastPage = (SGridSView) pager.getPage(lastPageIndex);
            if (lastPage.isEmpty()) {//如果已经空了，及时的删除该页
                pager.delPage(lastPageIndex);
            }
        }

        @Override
        public void onReturnUFO(SView draggee) {
            GnBasicInfo draggeeInfo = (GnBasicInfo) draggee.getInfo();
            Debug.asserts(draggeeInfo.mFolder != null);//因为调用到此处，其必须是从Folder中来的 小图标，而不是大图标
            mCallback.addInFolder(sSViewClickedRecorder, draggee);
        }

        @Override
        public int getPageCount() {
            return getMainMenuLayer().getPageCount();
        }

    };

    public DragHandlerForIphonePushMerge.Callback getCallback() {
        return mCallback;
    }

    private DragHandlerForIphonePushMerge mIphonePushMergeHandler = new DragHandlerForIphonePushMerge();

    /**
     * The callback has to be attached before any drag event reaches the handler.
     */
    public MainMenuDraggingObserver() {
        mIphonePushMergeHandler.setCallback(mCallback);
        mCols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
        mRows = LauncherSettings.MAIN_MENU_ROW_NUM;
    }

    /**
     * Discards its message, so every debug call in this observer produces no output.
     */
    public static void d(String msg) {
    }

    private static SGridSView getPage(int pageIndex, PagedSView pager) {
        return ((SGridSView) pager.getPage(pageIndex));
    }
    /**
     * Only application and shortcut infos are expected. The data model decides whether the add
     * succeeds, and its result is returned.
     */
    private boolean addApp2Folder(SView appSV, SView folderSV) {
        GnBasicInfo app = (GnBasicInfo) appSV.getInfo();
        Debug.asserts((app instanceof ApplicationInfo) || (app instanceof Shortcut));
        Folder folderInfo = (Folder) folderSV.getInfo();
        final DataModel model = G.mDataModel;
        return model.addApp2FolderOnMainMenu(app, folderInfo);
    }
    /**
     * Turns a linear seq back into page and cell. With 4 columns and 4 rows, seq 27 gives page 1,
     * offset 11, row 2 and column 3. The data model creates the folder from both infos at him's
     * cell. The icon at the computed cell is removed and replaced by the new folder icon.
     */
    private SView mergeIntoFolder(SView me, SView him, final int seq) {
        final int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
        final int rows = LauncherSettings.MAIN_MENU_ROW_NUM;
        final int pageIndex = seq / (cols * rows);
        int offset = seq % (cols * rows);
        final int cellY = offset / cols;
        final int cellX = offset % cols;
        Cell cell = new Cell(pageIndex, cellX, cellY, 1, 1);
        GnBasicInfo meInfo = (GnBasicInfo) me.getInfo();
        GnBasicInfo himInfo = (GnBasicInfo) him.getInfo();
        Folder folder = G.mDataModel.createMainMenuUserFolder(meInfo, himInfo, him.getCell());
        FolderIconSView folderIcon = new FolderIconSView();
        folderIcon.setInfo(folder);
        PagedSView pager = getMainMenuLayer().getPager();
        pager.rmSView(cell.mScreenId, cell.mX, cell.mY);
        pager.addSView(cell.mScreenId, folderIcon, cell);
        getMainMenuLayer().enableChildListener(folderIcon);
        return folderIcon;
    }
    /**
     * The page index changes first. The scroll view is then pushed one layer width in the drag
     * direction and animated back to its old translation, so the new page slides in. With width
     * 480 and direction 1 it starts at +480 and ends at 0.
     */
    private void jump(int direction) {// jump(1) is next page
        Debug.asserts((direction == 1) || (direction == -1));
        MainMenuLayer mainMenu = getMainMenuLayer();
        int curPageIndex = mainMenu.getCurPageIndex();
        mainMenu.setPageIndex(curPageIndex + direction);
        MHScrollSView hScrollSView = mainMenu.getScrollView();
        GnAnimator anim = hScrollSView.getAnimator();
        final float spanX = hScrollSView.getTranslationX() + ((mainMenu.getW()) * direction);
        final float destX = hScrollSView.getTranslationX();
        hScrollSView.setTranslationX(spanX);
        anim.x(spanX, destX, new GnAnimator.AnimatorListenerAdapter() {

            @Override
            public boolean onEnd(GnAnimator anim, float value) {
                return true;
            }
        }).start();
    }

    public DragHandlerForIphonePushMerge getPushMergeHandler() {
        return mIphonePushMergeHandler;
    }

    private MainMenuLayer getMainMenuLayer() {
        return G.S.getMainMenu();
    }

    /**
     * Static, so it is shared by every instance. It is set in onClickFolder and cleared after an
     * unhandled drop or a restore.
     */
    private static SView sSViewClickedRecorder = null;

    @Override
    protected boolean onDragDrop(SView draggee, SView shadow, int centerX, int centerY) {
        d("onDragDrop|centerX=" + centerX + ";centerY=" + centerY);
        MainMenuLayer mainMenu = getMainMenuLayer();
        MainMenuLayer.ChildStateListener listener = mainMenu.getChildStateListener();
        // The listener hears of the drop even when the push-merge handler then handles it.
        listener.onChildDropped();

        if (mIphonePushMergeHandler.onDragDrop(draggee, centerX, centerY)) {
        } else {
            // The handler declined the drop, so the folder record is cleared, the edge indicators
            // are turned off and the pager writes out all its views.
            sSViewClickedRecorder = null;
            PagedSView pager = getMainMenuLayer().getPager();
            mainMenu.setDrawSide(false, false);
            pager.outPutAllSViews();
        }
        return true;
    }
    @Override
    protected boolean onDragIn(SView draggee, SView shadow, int centerX, int centerY) {
        return false;
    }

    /**
     * A draggee that came from a folder and is not tagged as dragged out is reported as selected
     * at the recorded folder icon's sequence number. With 4x4, screen 1, row 2 and column 3 give
     * 16 + 8 + 3 = 27. The recorder must be non-null here.
     */
    public  boolean initMainmenuDragState(SView draggee, int centerX, int centerY) {
        GnBasicInfo draggeeInfo =  (GnBasicInfo) draggee.getInfo();
        final boolean bDraggedOut = TAG_DRAGGED_OUT.equals(draggee.mAttachInfo);

        d("onDragIn|centerX=" + centerX + ";centerY=" + centerY);

        if ((draggeeInfo.mFolder != null) && !bDraggedOut) {
            MainMenuLayer mainMenu = getMainMenuLayer();
            MainMenuLayer.ChildStateListener listener = mainMenu.getChildStateListener();
            if (listener != null) {
                SView folder = sSViewClickedRecorder;
                final Cell cell = folder.getCell();
                final int pageV = mCols * mRows;
                final int seq = cell.mScreenId * pageV + cell.mY * mCols + cell.mX;
                listener.onChildSelected(draggee, seq);
            }
        }
        if (mScreenChangeHandler.onDragIn(draggee, centerX, centerY)) {
        } else if (mIphonePushMergeHandler.onDragIn(draggee, centerX, centerY)) {
        }

        return true;
    }
    @Override
    protected boolean onDragOut(SView draggee, SView shadow, int centerX, int centerY) {
        d("onDragOut|centerX=" + centerX + ";centerY=" + centerY);

        if (mIphonePushMergeHandler.onDragOut(draggee, centerX, centerY)) {
        } else {
        }
        return true;
    }
    /**
     * An icon taken from a folder is put back into the recorded folder at its old index, column
     * plus row times mCols, so x 1 and y 2 give 9. The handler is then given null instead of the
     * view to restore. The restore runs and the recorder is cleared only if the handler has not
     * already been reset.
     */
    public void restoreMainMenu(SView draggee, int originSeq) {
        GnBasicInfo draggeeInfo = (GnBasicInfo) draggee.getInfo();
        SView dr2 = draggee;
        if (draggeeInfo.mFolder != null) {
            Folder folderInfo = (Folder) sSViewClickedRecorder.getInfo();
            GnBasicInfo info = (GnBasicInfo) draggee.getInfo();
            Cell c = draggee.getCell();
            int index = c.mX + (c.mY * mCols);
            G.mDataModel.addApp2FolderOnMainMenu(info, folderInfo, index);
            // the draggee went back into its folder, so it is not restored on the main menu
            dr2 = null;
        }
        if (!mIphonePushMergeHandler.hasAlreadyReset()) {
            mIphonePushMergeHandler.restore(dr2, originSeq);
            sSViewClickedRecorder = null;
        }
    }

    @Override
    protected boolean onDrag(SView draggee, SView shadow, int centerX, int centerY) {
        d("onDrag|centerX=" + centerX + ";centerY=" + centerY);
        // Edge flipping takes priority. The push-merge handler only sees moves that the
        // screen-change handler declines.
        if (mScreenChangeHandler.onDrag(draggee, centerX, centerY)) {
        } else if (mIphonePushMergeHandler.onDrag(draggee, centerX, centerY)) {
        }
        return true;
    }
    @Override
    protected boolean onDragStart(SView draggee, SView shadow, int centerX, int centerY) {
        d("onDragStart|centerX=" + centerX + ";centerY=" + centerY);
        if (mIphonePushMergeHandler.onDragStart(draggee, centerX, centerY)) {
        } else {
        }
        return true;
    }

    public static interface ScreenChangeListener {
        public void onScreenChange();
    }

    @Override
    protected boolean isVisible() {
        return LayerManager.getCategoryMainMenuLayer().isVisible();
    }

    @Override
    public String getTag() {
        return "DraggingObserver";
    }

    /**
     * Opens the folder from the main menu and records its icon. When an icon is dragged out of the
     * folder, only its center Y is shifted by the main menu's window Y into main-menu coordinates
     * before main-menu drag state starts.
     */
    public  void onClickFolder(SView sv, Folder info) {
        FolderLayer folderLayer = FolderLayer.openFolderFromMainMenu(info, sv);
        folderLayer.setOnDragOutListener(new FolderLayer.OnDragOutFromFolderListener() {

            @Override
            public void onDragOut(FolderLayer folder, SView ufo, SView draggee) {
                MainMenuLayer mmLayer = getMainMenuLayer();
                int[] loc = new int[2];
                mmLayer.getLocationInWindow(loc);
                final int centerX = ufo.getCenterX();
                final int centerY = ufo.getCenterY() - loc[1];
                MainMenuDraggingObserver.this.initMainmenuDragState(ufo, centerX, centerY);
            }
        });
        sSViewClickedRecorder = sv;
    }
}
