/*
 * Tracks a drag over the desktop page and decides where the dragged item will land. Each drag
 * event (start, in, move, out, drop) goes first to the push-merge handler. When the handler
 * declines it, the observer searches for the nearest free cell and moves the drop shadow there.
 * The handler's merge and open-seat callbacks set shared state, and showDragShadow reads it to
 * hide the shadow, place it at a free cell, or place it at a seat the handler opened. The last
 * computed cell is cached per grid cell, so a drop at the same spot reuses it. initPushAlgo must
 * run before dragging, since it loads the current page into the handler and resets that state.
 */
package com.obtatec.launcher.layers;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.WindowManager;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.layers.submodule.DragHandlerForPushMerge;
import com.obtatec.launcher.layers.submodule.DynamicSearcherWhenPushMerge;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.manager.MCellManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.DragShadow;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.reflect.Array;

public class PageDraggingObserver extends DragingLayer.DraggingObserver {
	public final static String LOG_TAG = "PageDraggingObserver";
	private boolean mShadowEnabled = true;
	DragHandlerForPushMerge mPushMergeHandler;
	protected DesktopDraggingObserver.DraggingCallback mDraggingCallback;
	private DynamicSearcherWhenPushMerge mDynamicSearcher =
		new DynamicSearcherWhenPushMerge();
	// 基本状态记录：开孔状态：所有情况都记录
	private boolean mbOpenSeatSuccess = false;
	/**
	 * Set when onSeatOpenFor fires and cleared at the end of every showDragShadow call that has a
	 * shadow, so the opened-seat placement is applied only once per trigger.
	 */
	private boolean mbOpenSeatSuccessJustTriggered = false;
	// 基本状态记录：写入状态
	private static final int MERGE_IN = 0x1;
	private static final int MERGE_OUT = 0x2;
	/**
	 * Starts as MERGE_OUT. Only onSeatMerge sets MERGE_IN, and while it holds the shadow stays
	 * hidden until a merge-out or resetShadowState.
	 */
	private int mMergeState = MERGE_OUT;
	/**
	 * These two fields form a cache: getLocatedInfo returns mLocateTarget only while the pointer
	 * maps to the same grid cell as mCellPointLocFor, and an empty mLocateTarget means nothing is
	 * cached.
	 */
	private Point mCellPointLocFor = new Point(); // 记录上次运算时候对应的CellPoint
	private Cell mLocateTarget = Cell.obtain(); // 对应计算的结果

	/**
	 * Wires the push-merge handler to the desktop layer and data model through a callback. It then
	 * gives the dynamic searcher that same handler and the grid dimensions from LauncherSettings.
	 */
	public PageDraggingObserver() {
		mPushMergeHandler = new DragHandlerForPushMerge(new DragHandlerForPushMerge.Callback() {
			@Override
			public void initPushAlgo() {
				PageDraggingObserver.this.initPushAlgo();
			}

			@Override
			public void removeSView(SView sv) {
				Debug.t("removeSView mDragHandlerForPushMerge sv=" + sv + ",info=" + sv.getInfo());
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				desktop.removeSViewItem(sv);
			}

			@Override
			public void applyCellToSView(SView sv, Cell cell) {
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				desktop.applyNewCell(sv, cell);
			}

			@Override
			public int getHostX() {
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				return desktop.getX();
			}

			@Override
			public int getHostY() {
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				return desktop.getY();
			}

			@Override
			public boolean mergeTwoItem(Object whoInfo, Object whomInfo,
					int x, int y, int screenId) {
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				// The screen is flagged as changed before the model merge runs, so a redraw is
				// queued whatever the merge returns.
				desktop.asyncNotifyScreenContentChange(screenId);
				return G.mDataModel.mergeTwoItem(whoInfo, whomInfo, x, y,
						screenId, true);
			}

			@Override
			public void unregisterCell(Cell cell) {
				int screenId = cell.mScreenId;
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				desktop.removeSViewItem(cell);
				desktop.asyncNotifyScreenContentChange(screenId);
			}

			@Override
			public int getCurScreen() {
				DesktopLayer desktop = LayerManager.getDesktopLayer();
				return desktop.getCurPageIndex();
			}

			@Override
			public void onSeatMerge(SView sv, SView whomSv,boolean isMergeIn) {
				// A merge-in also clears any opened seat, so showDragShadow takes the hide branch
				// rather than the seat branch.
				if (isMergeIn) {
					mMergeState = MERGE_IN;
					mbOpenSeatSuccess = false;
				} else {
					mMergeState = MERGE_OUT;
				}
				showDragShadow(sv);
			}

			@Override
			public void onSeatOpenFor(SView sv, boolean isSureFree) {
				// mShadow must already be set, because showDragShadow(sv) passes it on and the
				// seat branch dereferences it.
				Debug.asserts(mShadow != null);
				mbOpenSeatSuccess = isSureFree;
				mbOpenSeatSuccessJustTriggered = true;
				showDragShadow(sv);
			}

			@Override
			public void mapPoint(float[] point) {
				mDraggingCallback.mapPoint(point);
			}

			@Override
			public void mapRectF(RectF rect) {
				mDraggingCallback.mapRectF(rect);
			}
		});
		mDynamicSearcher.setPushMergeHandler(mPushMergeHandler);
		mDynamicSearcher.setDimens(LauncherSettings.CELL_WIDTH,
				LauncherSettings.CELL_HEIGHT, LauncherSettings.COLUMN_NUM,
				LauncherSettings.ROW_NUM);
	}

	/**
	 * Replaces the handler built in the constructor. The dynamic searcher keeps the handler it was
	 * given there.
	 */
	public void setPushMergeHandler(DragHandlerForPushMerge h) {
		mPushMergeHandler = h;
	}

	public void setDraggingCallback(DesktopDraggingObserver.DraggingCallback c) {
		mDraggingCallback = c;
	}

	public void setShadow(SView shadow) {
		mShadow = shadow;
	}

	public DynamicSearcherWhenPushMerge getDynamicSearcher() {
		return this.mDynamicSearcher;
	}

	public DesktopDraggingObserver.DraggingCallback getDraggingCallback() {
		return this.mDraggingCallback;
	}

	public DragHandlerForPushMerge getPushMerageHandler() {
		return this.mPushMergeHandler;
	}

	@Override
	public String getTag() {
		return "DesktopLayer";
	}

	@Override
	public boolean onDragDrop(final SView draggee, SView shadow, int x, int y) {
		this.mShadow = null;
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		mDraggingCallback.showCellLineLayer(false);
		WallpaperProxy layer = WallpaperProxy.getInstance();
		layer.dropOn(x, y);
		boolean result;
		if (mPushMergeHandler.onDragDrop(draggee, x, y)) {
			result = true;
		} else {
			draggee.setInDragMode(false);
			final Object info = draggee.getInfo();
			DataModel dm = G.mDataModel;
			Debug.asserts(info instanceof GnBasicInfo);
			final GnBasicInfo gnInfo = (GnBasicInfo) info;
			// leaving the main menu: drop the fullscreen flag
			if (gnInfo.mScreen == LauncherSettings.MAIN_MENU_SCREEN) {
				G.mLauncherActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			}
			final Cell cell = Cell.obtain();
			// New widgets skip the cached shadow cell and always go through findPos. The cache is
			// cleared right after reading so it cannot carry into the next drag.
			if (!(gnInfo instanceof Widget) || !gnInfo.isNew()) {
				getLocatedInfo(x, y, cell);
				clearLocatedInfo();
			}
			boolean screenFull = false;
			if (cell.isEmpty()) {
				screenFull = findPos(gnInfo, x, y, cell);
				// An empty cell after the search means no free place. The controller is told and
				// the drop counts as handled without the item being added.
				if (cell.isEmpty()) {
					Debug.t("2 cell=" + cell);
					G.mController.onScreenFull(desktop.getCurPageIndex(),
							screenFull, draggee);
					Log.d("sfolder", "mPushMergeHandler.onDragDrop screen full");
					return true;
				}
			}
			// If the model must configure the item first, it runs addItemNoConfig later through
			// this Runnable; otherwise the item is added at once. The final cell lets the deferred
			// run use the same position.
			boolean configed = dm.configInfoIfNeeded(gnInfo, new Runnable() {
				public void run() {
					addItemNoConfig(draggee, x, y, cell);
				}
			});
			if (!configed) {
				addItemNoConfig(draggee, x, y, cell);
			}
			Log.d("sfolder", "mPushMergeHandler.onDragDrop configured =" + configed);
			result = true;
		}
		return result;
	}

	/**
	 * Picks a search by the item's mScreen value and copies any found cell into cell; when nothing
	 * is found, cell is left unchanged. The returned flag reports a full screen only for 2222, and
	 * for 3333 only when an AppShortcut got no cell. Other sources never report full.
	 */
	public static boolean findPos(GnBasicInfo gnInfo, int x, int y, Cell cell) {
		boolean screenFull = false;
		Cell resultCell = null;
		Debug.m("info.mScreen = " + gnInfo.mScreen);
		switch (gnInfo.mScreen) {
		case LauncherSettings.HOTSEAT_SCREEN:
			resultCell = findPosForSViewFromHotseat(gnInfo, x, y);
			break;
		case LauncherSettings.MAIN_MENU_SCREEN:
			resultCell = findPosForSViewFromMainmenu(gnInfo, x, y);
			screenFull = (resultCell == null);
			break;
		case LauncherSettings.EDITMODE_SCREEN:
			resultCell = findPosForSViewFromEditmode(gnInfo, x, y);
			screenFull = (gnInfo instanceof AppShortcut) && (resultCell == null);
			break;
		default:
			resultCell = findPosForSViewFromDesktop(gnInfo, x, y);
			break;
		}
		if (resultCell != null) {
			cell.assign(resultCell);
		}
		return screenFull;
	}

	private static Cell findPosForSViewFromDesktop(GnBasicInfo info, int x, int y) {
		Cell cell = MCellManager.assignNearestAvailableCell(G.getCurScreenIndex(), x,
				y, info.mSpanX, info.mSpanY);
		return cell;
	}

	private static Cell findPosForSViewFromEditmode(GnBasicInfo info, int x, int y) {
		Cell cell;
		// Shortcuts use the data model's 1x1 assignment, which is given the screen count. Other
		// items search near the pointer with their own span on the current screen.
		if (info instanceof AppShortcut) {
			cell = G.mDataModel.assignCell(G.getScreenCount(),
					G.getCurScreenIndex(), x, y, 1, 1);
		} else {
			cell = MCellManager.assignNearestAvailableCell(G.getCurScreenIndex(), x,
					y, info.mSpanX, info.mSpanY);
		}
		return cell;
	}

	private static Cell findPosForSViewFromMainmenu(GnBasicInfo info, int x, int y) {
		Cell cell = G.mDataModel.assignCell(G.getScreenCount(),
				G.getCurScreenIndex(), x, y, 1, 1);
		return cell;
	}

	private static Cell findPosForSViewFromHotseat(GnBasicInfo info, int x, int y) {
		Cell cell = MCellManager.assignNearestAvailableCell(G.getCurScreenIndex(), x,
				y, info.mSpanX, info.mSpanY);
		return cell;
	}

	@Override
	public boolean onDragIn(SView draggee, SView shadowParam, int x, int y) {
		Debug.m("onDragIn|Draggee.info = " + draggee.getInfo());
		initPushAlgo();
		shadowParam.setVisible(false);
		setShadow(shadowParam);
		boolean result;
		if (mPushMergeHandler.onDragIn(draggee, x, y)) {
			result = true;
		} else {
			showDragShadow(draggee, shadowParam, x, y);
			result = false;
		}

		return result;
	}

	@Override
	public boolean onDragOut(SView draggee, SView shadowParam, int x, int y) {
		// With mShadow null, showDragShadow calls from later seat callbacks pass a null shadow and
		// do nothing.
		mShadow = null;
		resetDragState();
		return mPushMergeHandler.onDragOut(draggee, x, y);
	}

	@Override
	public boolean onDrag(final SView draggee, SView shadowParam, final int x, final int y) {
		setShadow(shadowParam);
		boolean bInPushAlgoMode = false;
		// Returns true while the handler is handling the move; only then is the free-cell shadow
		// search skipped.
		if (mPushMergeHandler.onDrag(draggee, x, y)) {
			bInPushAlgoMode = true;
		} else {
			showDragShadow(draggee, shadowParam, x, y);
		}
		return bInPushAlgoMode;
	}

	@Override
	public boolean onDragStart(SView draggee, SView shadowParam, int x, int y) {
		initPushAlgo();
		setShadow(shadowParam);
		// The handler gets the scaled center, while the shadow search still uses the raw x and y,
		// which showDragShadow maps itself.
		Point scaleCenter = mDraggingCallback.getScaledCenterXY(x, y);
		if (!mPushMergeHandler.onDragStart(draggee, scaleCenter.x, scaleCenter.y)) {
			shadowParam.setVisible(true);
		    showDragShadow(draggee, shadowParam, x, y);
		}
		return true;
	}

	@Override
	public boolean isVisible() {
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		return desktop.isVisible();
	}

	/**
	 * Builds a seat array indexed column first, then row, sized from the page dimensions, and
	 * fills it with the current page's views. It hands the array to the handler along with the
	 * LauncherSettings grid, then resets the shadow state so flags from an earlier drag do not
	 * carry over.
	 */
	public void initPushAlgo() {
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		int[] buff = new int[2];
		Effectee.PageDimens pageDemesion = new Effectee.PageDimens();
		desktop.getPageDimens(pageDemesion);
		buff[0] = pageDemesion.mColCnt;
		buff[1] = pageDemesion.mRowCnt;
		SView[][] seats = (SView[][]) Array.newInstance(SView.class, buff);
		desktop.getPageContent(desktop.getCurPageIndex(), seats);
		mPushMergeHandler.initPlayground(LauncherSettings.COLUMN_NUM,
				LauncherSettings.ROW_NUM, LauncherSettings.CELL_WIDTH,
				LauncherSettings.CELL_HEIGHT, seats);
		resetShadowState();
	}

	/**
	 * The shadow being positioned. setShadow sets it during a drag, and drop and drag-out set it
	 * back to null.
	 */
	protected SView mShadow;

	// under this method the draggee or its content will be addChild into
	// DesktopLayer, so draggee or it's content could not be NULL.
	public void addItemNoConfig(final SView draggee, final int x, final int y, final Cell cell) {
		GnBasicInfo info = (GnBasicInfo) draggee.getInfo();
		boolean isNewWidget = false;
		boolean isOldWidget = false;
		// The item gets the target cell and is detached from any container (-1) and folder before
		// it is written to the database.
		info.setCell(cell);
		info.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
		info.mFolder = null;
		if (info instanceof Widget) {
			isNewWidget = info.isNew();
			isOldWidget = !info.isNew();
		}
		
		// The draggee's position is captured before it is added, so the put-down animation starts
		// where the drag ended, relative to the desktop.
		final int oX = draggee.getX();
		final int oY = draggee.getY();
		DataModel dm = G.mDataModel;
		dm.writeDesktopToDB(info, false);

		// a widget without a widget id is not put on the desktop
		if (info instanceof Widget && (((Widget) info).mWidgetID == -1)) {
			return;
		}
		final DesktopLayer desktop = LayerManager.getDesktopLayer();
		// No-op end action by default; only an existing widget replaces it, to enter resize mode.
		Runnable r = new Runnable() {
			public void run() {
			}
		};
		SView newSView = draggee;
		if (isNewWidget) { // only new added widget need to be created
			Debug.asserts(info instanceof Widget && !(draggee instanceof ViewShadow));
			newSView = desktop.addChild((Widget)info);
		} else {
			desktop.addSViewItem(newSView);
		}
		if (isOldWidget) { // go to resize mode after the put-down animation
			Debug.asserts(newSView instanceof ViewShadow);
			final ViewShadow whomResize = (ViewShadow) newSView;
			// The desktop stays frozen from here until the resize action runs at the end of the
			// put-down animation.
			Drag2DesktopHelper.freezeDesktop();
			r = new Runnable() {
				public void run() {
					desktop.goResizeWidgetMode(whomResize);
					Drag2DesktopHelper.unfreezeDesktop();
				}
			};
		}
		if (draggee instanceof ViewShadow) {
			ViewShadow viewShadow = (ViewShadow) draggee;
			
			if (viewShadow.isHeavyWidget() && G.mHeavyWidgetHostManager != null) {
				G.mHeavyWidgetHostManager.onDragEnd((ViewShadow) draggee);
			}

			if (viewShadow.isGnWidget() && G.mGnWidgetManager != null) {
				G.mGnWidgetManager.onDragEnd((ViewShadow) draggee);
				G.mGnWidgetManager.setScreen((ViewShadow)draggee, info.mScreen);
			}
		}
		// With no view there is no animation, and the end action r never runs.
		if (newSView != null) {
			desktop.putDownAnim(newSView, oX - desktop.getX(), oY - desktop.getY(), r);
		}
	}

	/**
	 * Converts the draggee's center to desktop-relative coordinates and reuses the stored shadow.
	 * Only this overload checks mShadowEnabled.
	 */
	public void showDragShadow(SView draggee) {
		if (mShadowEnabled) {
			DesktopLayer desktop = LayerManager.getDesktopLayer();
			int centerX = draggee.getCenterX() - desktop.getX();
			int centerY = draggee.getCenterY() - desktop.getY();
			showDragShadow(draggee, mShadow, centerX, centerY);
		}
	}

	public void toggleShadow(boolean enable) {
		mShadowEnabled  = enable;
	}

	/**
	 * Maps pixel coordinates to a grid column and row, clamped to the grid. Example with 100-pixel
	 * cells and 4 columns: x=450 gives 4, which clamps to 3; x=-150 gives -1, which clamps to 0.
	 * The point is first mapped like the search's point, so the cache key is the cell of the
	 * (possibly shrunk) page under the point, the same grid the cached cell was found on.
	 */
	private void getCellPoint(int x, int y, Point point) {
		float[] pt = new float[] {x, y};
		mDraggingCallback.mapPoint(pt);
		int cellx = (int) pt[0] / LauncherSettings.CELL_WIDTH;
		int celly = (int) pt[1] / LauncherSettings.CELL_HEIGHT;
		final int COL_NUM = LauncherSettings.COLUMN_NUM;
		final int ROW_NUM = LauncherSettings.ROW_NUM;
		cellx = (cellx >= COL_NUM) ? COL_NUM - 1 : (cellx < 0) ? 0 : cellx;
		celly = (celly >= ROW_NUM) ? ROW_NUM - 1 : (celly < 0) ? 0 : celly;
		point.x = cellx;
		point.y = celly;
	}

	private void recordLocatedInfo(int x, int y, Cell cell) {
		getCellPoint(x, y, mCellPointLocFor);
		mLocateTarget.assign(cell);
	}

	private void clearLocatedInfo() {
		mLocateTarget.setEmpty();
	}

	/**
	 * Copies the cached cell only when a cache exists and x, y fall in the same grid cell as when
	 * it was recorded. Otherwise cell is left untouched.
	 */
	private void getLocatedInfo(int x, int y, Cell cell) {
		if (!mLocateTarget.isEmpty()) {
			Point tmpPoint = new Point();
			getCellPoint(x, y, tmpPoint);
			if (tmpPoint.equals(mCellPointLocFor)) {
				cell.assign(mLocateTarget);
			}
		}
	}

	/**
	 * Has three cases. With no opened seat and merged out, it searches the nearest free cell for
	 * the draggee's span. While merged in, it hides the shadow. With an opened seat, it places the
	 * shadow on the handler's rect once per trigger. A null shadow skips everything, including
	 * clearing the trigger flag.
	 */
	public void showDragShadow(SView draggee, SView shadow, int x, int y) {
		if (shadow != null) {
			if (!(mbOpenSeatSuccess) && mMergeState == MERGE_OUT) {
				Cell lastLocCell = Cell.obtain();
				getLocatedInfo(x, y, lastLocCell);
				// The pointer is still in the grid cell of the last placement, so the shadow is
				// already in place and the search is skipped.
				if (!lastLocCell.isEmpty()) {
					return;
				}
				float[] pt = new float[2];
				pt[0] = x;
				pt[1] = y;
				// The search uses the mapped point; getCellPoint maps the cache key the same way.
				mDraggingCallback.mapPoint(pt);
				Cell oldCell = draggee.getCell();
				Cell cell = mDynamicSearcher.assignNearestAvailableCell(
						(int) pt[0], (int) pt[1], oldCell.mXSpan, oldCell.mYSpan);
				if (cell == null) {
					// With no free cell the shadow is hidden, except when the old cell's screen id
					// is 1111, where its visibility is left as it was.
					if (oldCell.mScreenId != LauncherSettings.HOTSEAT_SCREEN) {
						shadow.setVisible(false);
					}
				} else {
					// The searcher knows no screen (it gives -1); the drop reuses this cell, so it
					// carries the current page like the seat cell below.
					cell.mScreenId = LayerManager.getDesktopLayer().getCurPageIndex();
					shadow.setVisible(true);
					recordLocatedInfo(x, y, cell);
					mDraggingCallback.repositionShadow(draggee, shadow, cell);
				}
			} else if (mMergeState == MERGE_IN) {
				clearLocatedInfo();
				mShadow.setVisible(false);
			} else {
				Debug.asserts(mbOpenSeatSuccess);
				if (mbOpenSeatSuccessJustTriggered) {
					FolderLayer folderLayer = LayerManager.getFolderLayer();
					// Skipped while a folder layer is showing. The trigger flag is still cleared
					// below, so this seat placement is not retried.
					if (folderLayer == null || !folderLayer.isVisible()) {
						int curScreen = LayerManager.getDesktopLayer().getCurPageIndex();
						Rect unitRect = mPushMergeHandler.getShadowCellSView(draggee);
						// The rect's left, top, width and height become the cell's position and
						// span. For example, left 1, top 2, width 2 and height 1 give a 2x1 cell
						// at (1,2) on the current page.
						Cell cell = Cell.obtain(curScreen, unitRect.left, unitRect.top,
								unitRect.width(), unitRect.height());
						recordLocatedInfo(x, y, cell);
						mDraggingCallback.repositionShadow(draggee, mShadow, cell);
						mShadow.setVisible(true);
					}
				}
			}
			mbOpenSeatSuccessJustTriggered = false;
		}
	}

	// change shadow dragging states.
	protected void resetShadowState() {
		mMergeState = MERGE_OUT;
		mbOpenSeatSuccessJustTriggered = mbOpenSeatSuccess = false;
		clearLocatedInfo();
	}

	public void resetDragState() {
		mPushMergeHandler.resetDragState();
	}
	
	/**
	 * Default callback for an unscaled desktop: points and rects are not mapped, the scaled center
	 * is the raw point, and the shadow is placed straight from cell coordinates.
	 */
	public static class DefaultDraggingCallback implements DesktopDraggingObserver.DraggingCallback {

		@Override
		public boolean isVisible() {
			DesktopLayer desktop = LayerManager.getDesktopLayer();
			return desktop.isVisible();
		}

		@Override
		public Point getScaledCenterXY(int x, int y) {
			return new Point(x,y);
		}

		@Override
		public void showCellLineLayer(boolean bVisible) {
			DesktopLayer desktop = LayerManager.getDesktopLayer();
			desktop.setCellLineLayer(bVisible);
		}

		@Override
		public void mapPoint(float[] pt) {
		}

		@Override
		public void mapRectF(RectF r) {
		}

		@Override
		public void resetState() {
		}

		@Override
		public void onPutDownAnimEnd() {
			EditModeLayer.backIfNeeded();
		}
		
		@Override
		public void initDragStatus() {
		}

		@Override
		public void repositionShadow(SView draggee, SView shadow, Cell currentCell) {
			int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
			int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
			DesktopLayer desktop = LayerManager.getDesktopLayer();
			// x is in page pixels, while y is shifted by the desktop's own y. For example, cell
			// (2,1) with 100x120 cells and desktop y 40 lands at (200, 160). The size is copied
			// from the draggee, and the shadow must be a DragShadow for the refresh cast.
			shadow.setPos(currentCell.mX * CELL_WIDTH, currentCell.mY
					* CELL_HEIGHT + desktop.getY());
			shadow.setSize(draggee.getW(), draggee.getH());
			((DragShadow) shadow).refresh();
		}
	}
}
