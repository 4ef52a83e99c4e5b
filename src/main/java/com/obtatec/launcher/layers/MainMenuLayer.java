/*
 * Shows the main menu as a pager of grid pages filled with app, shortcut and folder icons, and
 * rebuilds it whenever the data model notifies the flags registered in the constructor.
 * loadMainMenu creates enough empty pages for the item list. initPager then places each item at
 * the page and cell stored in its info, wrapping it in an icon view wired to mChildListener.
 * mChildListener opens folders and launches apps, starts drags on long press, and forwards scrolls
 * to SelfListener, which drives mScroller and, through mFactorListener, the page indicator.
 * Dragging inside the menu relies on mPlayers, gathered from the grid before the pressed icon is
 * removed, and on the push-merge handler owned by mDraggingObserver.
 */
package com.obtatec.launcher.layers;

import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.WindowManager;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.Controller;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.ScrollAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.effect.Effecter;
import com.obtatec.launcher.effect.EffecterClassicSimple;
import com.obtatec.launcher.layers.submodule.DragHandlerForIphonePushMerge;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.StartActivity;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.MHScrollSView;
import com.obtatec.launcher.sview.PagedSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class MainMenuLayer extends Layer implements Model.Listener, Effectee {
	/**
	 * Bit mask passed to the model when registering and tested in onNotify; it is also the key
	 * used to fetch the item list from G.mNotification.
	 */
	private static final long CONCERN_FLAGS = DataModel.EF_All_Apps;								///感兴趣的事件 
	public static final String LOG_TAG = "MainMenuLayer";
	
	private PagedSView mPager = new PagedSView();		///分页视图
	private MainMenuDraggingObserver mDraggingObserver;
	private ScrollAnimator mScroller = new ScrollAnimator();
	private boolean mInited = false;


	private Effecter mEffecter;
	
	private SelfListener mSelfListener;
	
	/**
	 * Keeps the category layer's page indicator in step with scrolling: factor is subtracted from
	 * the current page index and scaled by the display width, so with width 720, page 2 and factor
	 * 0.5 the hotspot is 1080 within a range of 720 times the page count.
	 */
	private ScrollAnimator.FactorListener mFactorListener = new ScrollAnimator.FactorListener() {
		public void onFactorChange(float factor) {
			CategoryMainMenuLayer categoryMainMenuLayer = LayerManager.getCategoryMainMenuLayer();
			Indicator mainMenuIndicator = categoryMainMenuLayer.getMainMenuIndicator();
			int AllPageCnt = getPageCount();
			int width = G.mDisplayWidth;
			int cur = getCurPageIndex();
			float base = (cur - factor) * width;		//重要!!
			mainMenuIndicator.setPageCount(AllPageCnt);
			mainMenuIndicator.setHotspot(0, width * AllPageCnt, (int)base);
		}
	};
	
	
	
	/**
	 * Called when a dragged icon must be put back, and always works on a copy of the view.
	 * Operations 0 and 1 go through the dragging observer. Operation 2 deletes the player when the
	 * item is a folder or sits in no folder, and otherwise restores the push-merge handler with no
	 * view. The hover side images are hidden first, and the pager is refreshed in every case.
	 */
	private MainMenuExchangeLayer.RestoreListener mRestoreListener = new MainMenuExchangeLayer.RestoreListener() {
		public void onRestore(SView sView, int destIndex, int operation) {
			DragHandlerForIphonePushMerge pesudoHandler = getPushMergeHandler();
			SView cur_sView = sView.copy();
			setDrawSide(false, false); // 重要!, 还原相关
			switch (operation) {
			case MainMenuExchangeLayer.OPERATION_DRAG_2_DESKTOP:
			case MainMenuExchangeLayer.OPERATION_UNINSTALL:
				mDraggingObserver.restoreMainMenu(cur_sView, destIndex);
				break;
			case MainMenuExchangeLayer.OPERATION_DELETION:

				GnBasicInfo info = (GnBasicInfo)cur_sView.getInfo();
				if (info instanceof Folder || info.mFolder == null) {			//文件夹图标, 或不在文件夹中
					pesudoHandler.deletePlayer(cur_sView, destIndex);
				} else {
					pesudoHandler.restore(null, -1);
				}
				break;
			default:
				break;
			}
			mPager.outPutAllSViews();
		}
	};
	
	/**
	 * Attached to every icon view; scroll callbacks are forwarded to mSelfListener so a swipe that
	 * starts on an icon still turns the pages.
	 */
	private SView.TriggerListener mChildListener = new SView.TriggerListenerAdapter()  {
		public String getTag() {
			return "MainMenuLayer/ChildListener";
		}

		// Folders are opened through the dragging observer; any other icon plays the click sound
		// and starts an activity only when its info implements StartActivity. The click is always
		// consumed.
		public boolean onClick(SView view, int x, int y) {
			GnBasicInfo notStamped = (GnBasicInfo)view.getInfo();
			if (notStamped instanceof Folder) {
				mDraggingObserver.onClickFolder(view, (Folder)notStamped);
			} else {
				G.S.playSoundEffect(SoundEffectConstants.CLICK);
				CellUnitSView appSView = ((CellUnitSView)view);
				Object info = (Object)appSView.getInfo();
				if (info instanceof StartActivity) {
					((StartActivity)info).startActivity();
				}
			}
			return true;
		}
		
		
		public void onScrollStart(SView sView, float x, float y) {
			mSelfListener.onScrollStart(sView, x, y);
		}
		
		
		
		public boolean onScroll(SView sView, float x1, float y1, float x2, float y2) {
			mSelfListener.onScroll(sView, x1, y1, x2, y2);
			return true;
		}

		public boolean onLongClick(SView view, int x, int y) {
			return false;
		}


		public boolean onScrollEnd(SView view, float x1, float y1, int x2, int y2) {
			mSelfListener.onScrollEnd(view, x1, y1, x2, y2);
			return true;
		}
		
		
		// Undoes the pressed decoration that onPress added.
		public void onPressCancel(SView view, int x, int y, int reason) {
			mSelfListener.onPressCancel(view, x, y, reason);
			
			Utilities.rmIconDecorIfPossible(view);
		}

		
		public boolean onPress(SView view, int x, int y) {
			Utilities.decorIconWithBlueOuterBlurIfPossible(view);
			
			return true;
		}
		
		
		
		// Long press does nothing in guest mode, and the bEnableUnicomeSpec setting picks which
		// drag path runs. Outside the debug version, any exception while starting the drag cancels
		// the controller's current state and asks the model to notify the main menu list; in the
		// debug version the exception propagates.
		public void onLongPress(SView sView2, int x1, int y1) {
			if(!G.mGioneeGuestModeEnabled){
				if(LauncherSettings.isDebugVersion == false){
					try {
						if(LauncherSettings.bEnableUnicomeSpec == false){
							doLongPress(sView2, x1, y1);
						} else {
							doLongPressSpecial4UnicomeSpec(sView2, x1, y1);
						}
					} catch(Exception e){
						Controller.getInstance().cancelCurState();
						G.mDataModel.notifyMainMenuList();
					}
				} else {
					if(LauncherSettings.bEnableUnicomeSpec == false){
						doLongPress(sView2, x1, y1);
					} else {
						doLongPressSpecial4UnicomeSpec(sView2, x1, y1);
					}
				}
			}
		}
	};





	/**
	 * Lets another component learn when an icon is picked up by long press, together with its
	 * overall sequence number across all pages.
	 */
	public interface ChildStateListener {
		void onChildDropped();

		void onChildSelected(SView sView, int seqInPage);
	}

	private ChildStateListener mChildStateListener;
	
	
	public boolean initReady() {
		return mInited;
	}
	
	public MainMenuDraggingObserver getDraggingObserver() {
		return mDraggingObserver;
	}

	public void setChildSelectionListener(ChildStateListener childStateListener) {
		mChildStateListener = childStateListener;
	}



	private ImageSView mRightSide = new ImageSView();
	private ImageSView mLeftSide = new ImageSView();

	public SView copy() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Toggles the hover images that layout places at the left and right edges of the layer.
	 */
	public void setDrawSide(boolean isDrwaRight, boolean isDrawLeft) {
		mRightSide.setVisible(isDrwaRight);
		mLeftSide.setVisible(isDrawLeft);
	}
	
	/**
	 * Puts a new user folder at cell 0,0 of page 0, doing nothing when the model returns no
	 * folder. generateSequenceChanges(size, 0) gives the reseating order that doChangeSeat
	 * applies through the observer's callback. The loop then copies the views in that order,
	 * skipping the first entry of seqs, and writes them back before the folder icon is added and
	 * the pager refreshed.
	 */
	public void createNewFolder() {
		UserFolder folderInfo = G.mDataModel.createMainMenuUserFolder();
		if (folderInfo != null) {
			FolderIconSView folderSView = new FolderIconSView();
			folderSView.setInfo(folderInfo);
			int[] seqs;
			ArrayList<SView> sViews = new ArrayList<SView>();
			getAllSViews(sViews);
			int size = sViews.size(); 
	
	
			seqs = Utilities.generateSequenceChanges(size, 0);
			int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
			int rows = LauncherSettings.MAIN_MENU_ROW_NUM;
			int page = getCurPageIndex();
			int height = mPager.getCellUnitHeight(0);
			int width = mPager.getCellUnitWidth(0);
			DragHandlerForIphonePushMerge.Callback callback = mDraggingObserver.getCallback();
			DragHandlerForIphonePushMerge.doChangeSeat(seqs, cols, rows, width, height, page, callback);
			SView[] cells = new SView[size];
			for (int i = 1, tmp = 0; i < seqs.length; ++i) {
				cells[tmp++] = sViews.get(seqs[i]);
			}
			callback.writeSequenceChanges(size, cells);
			
			
			mPager.addSView(0, folderSView, new Cell(0, 0, 0, 1, 1));
			enableChildListener(folderSView);
			mPager.outPutAllSViews();
		}
	}
	
	
	
	/**
	 * Both hover images start hidden and disabled, so they appear only when setDrawSide turns them
	 * on. The scroller runs in loop mode with this layer as scrollee and reports progress to
	 * mFactorListener.
	 */
	public MainMenuLayer() {
		CDrawable left = G.getDrawable(R.drawable.gn_page_hover_left_holo);
		CDrawable right = G.getDrawable(R.drawable.gn_page_hover_right_holo);

		
		mLeftSide.setBackground(left);
		mLeftSide.setVisible(false);
		mLeftSide.disable();
		add(mLeftSide);

		
		mRightSide.setBackground(right);
		mRightSide.setVisible(false);
		mRightSide.disable();
		add(mRightSide);
		
		
		Model dataModel = G.mDataModel;
		dataModel.registerListener(CONCERN_FLAGS, this);
		
		mEffecter = new EffecterClassicSimple();
		mEffecter.setEffectee(this);

		
		mScroller.setonFactorChange(mFactorListener);		
		mSelfListener = new SelfListener();
		

		
		mScroller.init(300, 500);
		mScroller.setScrollee(this);
		mScroller.setLoopMode(G.mIsMainMenuLoop);
		add(mPager);
		mPager.getMHScrollSView().revertToDefaultTriggerMode();
		init();
	}

	/**
	 * Creates the dragging observer; the constructor calls this, so the observer and its
	 * push-merge handler exist from construction on.
	 */
	public void init() {
		mDraggingObserver = new MainMenuDraggingObserver();
	}

	public MainMenuExchangeLayer.RestoreListener getRestoreListener() {
		return mRestoreListener;
	}
	
	private DragHandlerForIphonePushMerge getPushMergeHandler() {
		return mDraggingObserver.getPushMergeHandler();
	}
	
	public int getPageCount() {
		return mPager.getPageCount();
	}

	public int getCurPageIndex() {
		return mPager.getCurPageIndex();
	}

	public SView getPage(int pageIndex) {
		return mPager.getPage(pageIndex);
	}

	/**
	 * Fills ppChildren with the grid of the given page and returns its cell count, rows times
	 * columns as reported by the page's schema.
	 */
	public int getPageContent(int index, SView[][] ppChildren) {
		SGridSView page = (SGridSView) mPager.getPage(index);
		page.getSViews(ppChildren);
		int[] props = new int[2];
		page.getSchema(props);
		return props[0] * props[1];
	}

	public void getPageDimens(Effectee.PageDimens dimens) {
		dimens.mWidth = mPager.getW();
		dimens.mHeight = mPager.getH();
		dimens.mRowCnt = LauncherSettings.MAIN_MENU_ROW_NUM;
		dimens.mColCnt = LauncherSettings.MAIN_MENU_COLUMN_NUM;
	}

	/**
	 * The pager is only as tall as the configured rows times the cell height, while the hover
	 * images span the full layer height at their intrinsic widths, flush with the left and right
	 * edges.
	 */
	public void layout() {
		super.layout();
		mPager.setPos(0, 0);
		mPager.setSize(getW(), LauncherSettings.MAIN_MENU_ROW_NUM * LauncherSettings.MAIN_MENU_CELL_HEIGHT);
		CDrawable left = G.getDrawable(R.drawable.gn_page_hover_left_holo);
		CDrawable right = G.getDrawable(R.drawable.gn_page_hover_right_holo); 
		
		
		int leftWidth = left.getIntrinsicWidth();
		int rightWidth = right.getIntrinsicWidth();
		mLeftSide.setSize(leftWidth, getH());
		mLeftSide.setPos(0, 0);
		
		mRightSide.setSize(rightWidth, getH());
		mRightSide.setPos(getW() - rightWidth, 0);                   
	}
	
	
	// getter/setter
	public Effecter getEffecter() {
		return mEffecter;
	}

	/**
	 * Binds the new effecter to this layer, as the constructor does with the default one.
	 */
	public void setEffecter(Effecter ef) {
		mEffecter = ef;
		mEffecter.setEffectee(this);
	}

	
	public void setPageIndexImm(int index) {
		mPager.setPageIndex(index);
	}
	
	/**
	 * The notification store holds the item list under CONCERN_FLAGS; the raw cast relies on it
	 * being an ArrayList.
	 */
	private static List<GnBasicInfo> getGnBasicInfoList() {
		List<GnBasicInfo> infoList = (ArrayList)G.mNotification.getNotification(CONCERN_FLAGS);
		return infoList;
	}

	/**
	 * Each item lands on the page named by its cell's screen id. If the current page index now
	 * lies past the last page, it is clamped to the last one.
	 */
	private void initPager(List<GnBasicInfo> seq, int cols, int rows) {
		for (GnBasicInfo bInfo : seq) {
			Cell cell = bInfo.getCell();
			addChild(bInfo, cell.mScreenId, cell);
		}

		int pageIndex = mPager.getCurPageIndex();
		int pageCount = mPager.getPageCount();
		
		if (pageIndex >= pageCount) {
			mPager.setPageIndex(pageCount - 1);
		}
		
	}

	/**
	 * Any pending controller state is cancelled first, because the rebuild deletes every page and
	 * icon view.
	 */
	public void onNotify(long flags) {
		if ((flags & CONCERN_FLAGS) != 0) {
			G.mController.cancelCurState();			// 恢复默认的State
			loadMainMenu();
		}
	}
	
	
	
	
	
	/**
	 * Rebuilds every page from scratch. The page count is the item count divided by the cells per
	 * page, rounded up: with 16 cells per page and 35 items, that is 2 full pages plus 1 for the
	 * remaining 3 items, so 3 pages. Each page gets the layer width and pager height, is laid out,
	 * and receives mSelfListener so empty areas scroll too. mInited becomes true only after the
	 * items are placed.
	 */
	private void loadMainMenu() {
		final int ROWS = LauncherSettings.MAIN_MENU_ROW_NUM;
		final int COLS = LauncherSettings.MAIN_MENU_COLUMN_NUM;
		final List<GnBasicInfo> seq = getGnBasicInfoList();
		
		int size = seq.size();
		Log.d("size", "infoList.size=" + seq.size());
		
		int pageCount = size / (ROWS * COLS) + ((size % (ROWS * COLS) > 0) ? 1 : 0);
		PagedSView pager = mPager;
		pager.delAllPage();
		Debug.asserts(0 == pager.getPageCount());
		for (int i = 0; i < pageCount; ++i) {
	        Layer page = (Layer)mPager.newPage(COLS, ROWS);
	        
	        page.setSize(getW(), mPager.getH());
	        page.layout( );
	        
	        page.enable(mSelfListener, 6);
		}
		    
		initPager(seq, COLS, ROWS);
		mInited = true;
	}
	
	/**
	 * Drags a copy of the pressed icon onto the desktop and leaves the original in the menu. App
	 * and shortcut infos are turned into AppShortcut. Folders are cloned through the content
	 * resolver with screen value 2222, container -1 and no parent folder. The drag uses the
	 * desktop's dragging observer, shows the desktop and hotseat, switches the controller to
	 * desktop editing, retargets the gesture detector and makes the window fullscreen.
	 */
	private void doLongPressSpecial4UnicomeSpec(SView sView2, int x1, int y1) {
		Utilities.vibratorForLongPress(true);
		

		CategoryMainMenuLayer cmml = LayerManager.getCategoryMainMenuLayer();
		cmml.setVisible(false);
		SView sView = sView2.copy();  
		int space = LauncherSettings.SPACE_IN_ICON_TEXT;
		int width = LauncherSettings.CELL_WIDTH; 
		int height = LauncherSettings.CELL_HEIGHT; 
		
		Object info = sView.getInfo();
		
		// copy properties
		if (info instanceof ApplicationInfo || info instanceof Shortcut) {
			AppShortcut tmp = AppShortcut.fromApplicationInfo((GnBasicInfo)info);
			sView.setInfo(tmp);
		}
		if (info instanceof UserFolder) {
			UserFolder tmp = (UserFolder)info;  
			ContentResolver resolver = G.S.getContentResolver();
			UserFolder newFolder = new UserFolder(resolver, LauncherSettings.Favorites.CONTENT_URI, tmp);
			newFolder.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
			newFolder.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			newFolder.mFolder = null;
			sView.setInfo(newFolder);
		}
		if (info instanceof SuperFolder) {
			SuperFolder tmp = (SuperFolder)info;  
			ContentResolver resolver = G.S.getContentResolver();
			SuperFolder newFolder = new SuperFolder(resolver, LauncherSettings.Favorites.CONTENT_URI, tmp);
			newFolder.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
			newFolder.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			newFolder.mFolder = null;
			sView.setInfo(newFolder);
		}
		//=== end of copy properties
		
		
		
		((CellUnitSView)sView).setSpace(space);
		
		// The drag image starts at the pressed view's window position, not at the touch point.
		int[] locs = new int[2];
		sView2.getLocationInWindow(locs);
		int x = locs[0];
		int y = locs[1];
		sView.setSize(width, height);
		((CellUnitSView)sView).setTextGone(true); 
		
		DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
		DragingLayer dragLayer = LayerManager.getDragLayer();
		dragLayer.startDrag(sView, x, y, desktopLayer.getDraggingObserver());   //开始拖动
		dragLayer.setVisible(true);
		desktopLayer.setVisible(true, true); 
		
		
		Controller  controller = G.mController;	
		controller.editDesktop(this);
		
		HotSeatLayer hotseatLayer = LayerManager.getHotseatLayer();
		hotseatLayer.setVisible(true);
		
		Controller.getEasyGestureDetector().changeTarget(sView);
		
		
		
		G.mLauncherActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	
	
	/**
	 * 	longTouch on pages
	 */
	private void doLongPress( SView sView2, int x1, int y1) {
		// Only icons on the current page can be picked up. The listener gets the icon's overall
		// sequence number before anything moves. The icon's text is hidden, it is removed from the
		// grid and switched into drag mode, then handed to the drag layer with no observer.
		Cell pressedSViewCell = sView2.getCell();
		if (pressedSViewCell.mScreenId == getCurPageIndex()) {
			Utilities.vibratorForLongPress(true);
			int seq = getSeq(sView2);
			if (mChildStateListener != null) {
				mChildStateListener.onChildSelected(sView2, seq);
			}
			DragingLayer delLayer = LayerManager.getDragLayer();
			Debug.asserts(sView2 instanceof CellUnitSView);
			delLayer.setVisible(true);
			int[] locs = new int[2];
			sView2.getLocationInWindow(locs);
			int x = locs[0];
			int y = locs[1];
			
			((CellUnitSView)sView2).setTextGone(true);
			// The drag image starts 20 units above the view's window position.
			y -= 20;
			// Must run before rmSView, which looks the view up in mPlayers to null its slot.
			preparePushMergePlayers();
			
			rmSView(sView2);
			sView2.stateChange(1);
			sView2.setInDragMode(true);
			
			//开始拖动	
			delLayer.startDrag(sView2, x, y, null);
			Controller.getEasyGestureDetector().changeTarget(sView2);
		}
	}
	
	public ChildStateListener getChildStateListener() {
		return mChildStateListener;
	}
	
	/**
	 * The column and row come from the view's pixel offset divided by the cell size, and all cells
	 * of earlier pages are added. With 4 columns, 4 rows, page 1, row 2 and column 3, that gives
	 * 16 + 8 + 3 = 27.
	 */
	private int getSeq(SView sView) {
		int x = sView.getX();
		int y = sView.getY();
		int height = mPager.getCellUnitHeight(0);
		int width = mPager.getCellUnitWidth(0);
		int col = x / width;
		int row = y / height;
		int pageIndex = mPager.getCurPageIndex();
		int seq = pageIndex  * LauncherSettings.MAIN_MENU_COLUMN_NUM *
			LauncherSettings.MAIN_MENU_ROW_NUM + row *
			LauncherSettings.MAIN_MENU_COLUMN_NUM + col;
		return seq;
	}
	/**
	 * Inverse of getSeq. With 4 columns and 4 rows, position 27 gives page 27 / 16 = 1 and
	 * remainder 11, so row 11 / 4 = 2 and column 11 % 4 = 3.
	 */
	public static Cell getCell(int newPos, int cols, int rows) {
		int cnt = (cols * rows);
		int pageIndex = newPos / cnt;    
		int r = newPos % cnt;
		int row = r / cols;
		int col = r % cols;
		Cell cell = new Cell(pageIndex, col, row, 1, 1);
		return cell;
	}
	
	
	private ArrayList<SView> mPlayers;
	/**
	 * Asserts that the list is null or empty, then fills mPlayers with every icon in page order
	 * for the push-merge handler.
	 */
	private void preparePushMergePlayers() {
		Debug.asserts(mPlayers == null || mPlayers.isEmpty(), "mPlayers=" + mPlayers);
		//inititalize fields if not already exists
		if (mPlayers == null) {
			mPlayers = new ArrayList<SView>();
		}
		
		//fetch from sgridsview
		getAllSViews(mPlayers);
	}

	
	/**
	 * Walks each page row by row and column by column; the grid array is indexed [column][row].
	 * Empty cells are skipped, so the list holds no nulls, and every collected view has its
	 * mAttachInfo cleared.
	 */
	private void getAllSViews(ArrayList<SView> allChildList) {
		int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
		
		int pageCount = getPageCount();
		for (int k = 0; k < pageCount; ++k) {
			SGridSView page = (SGridSView) mPager.getPage(k);
			int tmpCols = cols;
			SView[][] sViews = page.getSViews();
			for (int i = 0; i < LauncherSettings.MAIN_MENU_ROW_NUM; ++i) {
				for (int j = 0; j < tmpCols; ++j) {
					if (sViews[j][i] != null) {
						sViews[j][i].mAttachInfo = null;
						allChildList.add(sViews[j][i]);
					}
				}
			}
		}
	}
	
	/**
	 * Puts null in the view's slot in mPlayers instead of removing the entry, so the list length
	 * and the other views' indices stay the same. The view is then deleted from the current page,
	 * disabled and detached from its owner.
	 */
	private void rmSView(SView sView) {
		int indexOf = mPlayers.indexOf(sView);
		mPlayers.set(indexOf, null);
		mPager.delSView(getCurPageIndex(), sView);
		
		sView.disable();
		sView.setOwner(null);
	}

	public void enableChildListener(SView child) {
		child.enable(mChildListener);
	}
	
	/**
	 * Gives an outside layer the same scroll handling that the pages get.
	 */
	public void enableScollListener(Layer outTarget) {
		outTarget.enable(mSelfListener, 6);
	}
	
	private void addChild(GnBasicInfo bInfo, int pageIndex, Cell cell) {
		PagedSView pager = mPager;
		SView sView = createAppropriateSView(bInfo);
		sView.enable(mChildListener);
		pager.addSView(pageIndex, sView, cell);
	}
	
	
	/**
	 * Apps and shortcuts get a plain icon view and folders a folder icon; any other info type
	 * fails the debug assertion and yields null.
	 */
	private static SView createAppropriateSView(GnBasicInfo bInfo) {
		SView sView = null;
		
		if ((bInfo instanceof ApplicationInfo) || 
				(bInfo instanceof Shortcut)) {  //包含：app类和shortcut类
			CellUnitSView appIconSView = new CellUnitSView();
			appIconSView.setInfo(bInfo);
			sView = appIconSView;
			
		} else if (bInfo instanceof Folder) {
			Folder info = (Folder)bInfo;
			FolderIconSView folderIconSView = new FolderIconSView();
			folderIconSView.setInfo(info);
			sView = folderIconSView;
		} else {
			Debug.asserts(false);
		}
		return sView;
	}
	
	/**
	 * The drag observer is registered with the drag layer only while this layer is visible.
	 */
	public void onVisibilityChanged(boolean visible) {
		DragingLayer draggingLayer = LayerManager.getDragLayer();
		if (visible) {
			monitorDragArea(draggingLayer);
		} else {
			unMonitorDragArea(draggingLayer);
		}
	}

	/**
	 * The watched area reaches one display width past both sides, starts one status-bar height
	 * above the layer's absolute top and extends twice the layer height below it. The absolute top
	 * is the category layer's y plus this layer's y, and the base point is that top-left corner.
	 */
	public void monitorDragArea(DragingLayer draggingLayer) {
		int width = G.mDisplayWidth;
		
		CategoryMainMenuLayer categoryMainMenuLayer = LayerManager.getCategoryMainMenuLayer();
		int ty = categoryMainMenuLayer.getY();
		int stauts = LauncherSettings.STATUSBAR_HEIGHT;
		Point base = new Point(0, ty + getY());		
		Rect rect = new Rect(-width, ty + getY() - stauts, width + getW(), ty + getY() + getH() * 2);
		
		
		mDraggingObserver.setObserverArea(rect, base);
		draggingLayer.registerArea(mDraggingObserver);
	}

	public void unMonitorDragArea(DragingLayer draggingLayer) {
		if (mDraggingObserver != null) {
			draggingLayer.unregisterArea(mDraggingObserver);
		}
	}
	
	public boolean mainMenuInitFinished() {
		return mInited;
	}
	
	/**
	 * Stops and drops the scroller and marks the menu as not loaded before the base reset.
	 */
	public void reset() {
		if (mScroller != null) {
			mScroller.stop();
			mScroller = null;
		}
		mInited = false;
		super.reset();
	}
	
	public MHScrollSView getScrollView() {
		return mPager.getMHScrollSView();
	}

	public PagedSView getPager() {
		return mPager;
	}

	public void setPageIndex(int i) {
		mPager.setPageIndex(i);
		
	}
	
	/**
	 * Sets up the push-merge handler with the current page's cell size, the grid shape and the
	 * player list, gathering the players first if none are held.
	 */
	public void initPushMergeAlgo() {
		int cols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
		int rows = LauncherSettings.MAIN_MENU_ROW_NUM;
		int curPageIndex = getCurPageIndex();
		int itemWidth = mPager.getCellUnitWidth(curPageIndex);
		int itemHeight = mPager.getCellUnitHeight(curPageIndex);
		if (mPlayers == null || mPlayers.isEmpty()) {
			preparePushMergePlayers();
		}
		DragHandlerForIphonePushMerge pesudoHandler = getPushMergeHandler();
		pesudoHandler.initPlayground(itemWidth, itemHeight,
				rows, cols, mPlayers);
	}
	
	/**
	 * Scroll handling shared by the pages and the icons; only horizontal movement reaches the
	 * scroller.
	 */
	class SelfListener extends SView.TriggerListenerAdapter {
		private boolean mIsScrolled = false;
		
		@Override
		public String getTag() {
			return "MainMenuLayer/SelfListener";
		}
		
		@Override
		public boolean onClick(SView sView, int x, int y) {
		
			return false;
		}

		/**
		 * Turns a scroll start into a zero-length scroll, but only once the menu has loaded.
		 */
		@Override
		public void onScrollStart(SView sView, float x1, float y1) {
			mScroller.setLoopMode(G.mIsMainMenuLoop);
			if (mainMenuInitFinished()) 
				onScroll(sView, x1, y1, x1, y1);
		}

		
		
		@Override
		public boolean onScroll(SView sView, float x1, float y1, float x2, float y2) {
			mIsScrolled = true;
			mScroller.scrollFromCurPoint(x2, 0);
			return true;
		}
		
		@Override
		public boolean onLongClick(SView view, int x, int y) {
			return false;
		}

		/**
		 * endScroll runs only if a scroll actually happened, and the flag is reset for the next
		 * gesture.
		 */
		@Override
		public boolean onScrollEnd(SView sView, float x1, float y1, int x2, int y2) {
			if (mIsScrolled) {
				mScroller.endScroll(x1, 0, x2, y2);
				mIsScrolled = false;
			}
			return true;
		}
		
		
		/**
		 * Reason 1 stops the scroller; for any other reason a paused scroller resumes its inertia.
		 */
		@Override
		public void onPressCancel(SView sView, int x, int y, int reason) {
			if(reason == 1) {
				mScroller.stop();
			} else {
				if(mScroller.paused()) {
					mScroller.resumeForInertia();
				}
			}
		}
		
	}
	

}
