/*
 * Shows a bar over the main menu while an icon is dragged from it, with a "move to desktop" target
 * on the left and, for removable items, a delete or uninstall target on the right. When the main
 * menu reports a selected child, the listener shows the bar, picks a one- or two-target style from
 * the item and records the selection. Showing the bar registers a drag observer with the dragging
 * layer. Each drag event updates the highlighted target, and a drop or left-target hover runs the
 * matching action. The RestoreListener is told which operation happened.
 */
package com.obtatec.launcher.layers;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.animation.KeyFrameListener;
import com.obtatec.launcher.animation.SValueAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.DeletionIconInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.Uninstallable;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.DelIconSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.BitmapDrawDelegate;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.Arrays;

public class MainMenuExchangeLayer extends Layer {
	private static final int DEFAULT_DURATION = 100;
	//10 dip
	private static final int SPACE = (int)(10 * G.mDensity);
	/**
	 * Highlight states kept in mState: nothing highlighted, left target highlighted, or right
	 * target highlighted.
	 */
	private static final int NORMAL = 0;
	private static final int HIGHLIGHTLEFT = 1;
	private static final int HIGHLIGHTRIGHT = 2;
	/**
	 * ONE_ITEM_STYLE shows only the left target across the full width; TWO_ITEM_STYLE splits the
	 * width around a divider.
	 */
	private static final int ONE_ITEM_STYLE = 0;
	private static final int TWO_ITEM_STYLE = 1;

	/**
	 * Operation codes passed to RestoreListener.onRestore to say how the selected item left the
	 * main menu.
	 */
	public static final int OPERATION_DRAG_2_DESKTOP = 0;
	public static final int OPERATION_UNINSTALL = 1;
	public static final int OPERATION_DELETION = 2;

	private CDrawable mLeftBG = null;
	private CDrawable mLeftHighlightBG = null;
	private Rect mLeftRect = new Rect();
	private DelIconSView mLeftDelSV = null;

	private CDrawable mRightBG = null;
	private CDrawable mRightHighlightBG = null;
	private Rect mRightRect = new Rect();
	private DelIconSView mRightDelSV = null;
	private DeletionIconInfo mRightDelIconInfo = null;

	private Rect mCenterRect = new Rect();
	private CDrawable mCenterBG = null;
	
	/**
	 * Changed only through setState, which also swaps backgrounds, decorators and the right-icon
	 * animation.
	 */
	private int mState = NORMAL;
	private int mStyle = TWO_ITEM_STYLE;
	/**
	 * True when the right target deletes the item instead of uninstalling it; setStyle recomputes
	 * it before initRight reads it.
	 */
	private boolean mbDeletable = false;
	KeyFrameListener mDelInKeyFrameListener;
	KeyFrameListener mDelOutKeyFrameListener;
	/**
	 * Drives the delete-icon frames, stepping through mLeftAnimatorDrawabels over DEFAULT_DURATION
	 * ms.
	 */
	SValueAnimator mDelAnimator = new SValueAnimator(G.mEventHandler);
	CDrawable[] mLeftAnimatorDrawabels;
	KeyFrameListener mUninstInKeyFrameListener;
	KeyFrameListener mUninstOutKeyFrameListener;
	/**
	 * Drives the uninstall-icon frames, stepping through mRightAnimatorDrawabels.
	 */
	SValueAnimator mUninstAinmator = new SValueAnimator(G.mEventHandler);
	CDrawable[] mRightAnimatorDrawabels;
	
	/**
	 * Registered with the main menu in layout(), so selection callbacks arrive only after this
	 * layer has been laid out once.
	 */
	private MainMenuLayer.ChildStateListener
	mChildStateListener = new MainMenuLayer.ChildStateListener() {
		
		@Override
		public void onChildSelected(SView sv, int seq) {
			// The tab strip is hidden while this bar is shown; restore2Normal shows it again.
			CategoryMainMenuLayer c 
				= LayerManager.getCategoryMainMenuLayer();
			c.getTabContainerLayer().setVisible(false);
			setVisible(true);
			setStyle(sv);
			// The selected view and sequence are kept so that every later onRestore call reports
			// this original child, not the dragged shadow.
			mSViewSelected = sv;
			mSViewSelectedSeq = seq;
		}

		@Override
		public void onChildDropped() {
			restore2Normal();
		}
	};
	private SView mSViewSelected;
	private int mSViewSelectedSeq;
	private RestoreListener mRestoreListener;
	
	public void setRestoreListener(RestoreListener l) {
		mRestoreListener = l;
	}

	public interface RestoreListener {
		public void onRestore(SView sv, int seq, int oper);
	}

	/**
	 * mbDeletable is still false here, so the right target starts out as uninstall; setStyle
	 * rebuilds it per selected item.
	 */
	public MainMenuExchangeLayer() {
		mCenterBG = G.getDrawable(R.drawable.divider_vertical_dark);
		initLeft();
		initRight();
	}

	private void initLeft() {
		CDrawable cd;
		Resources res = G.sRes;
		cd = G.getDrawable(R.drawable.move_2_desktop);
		int iconWidth = cd.getIntrinsicWidth();
		String str = res.getString(R.string.move_to_desktop);
		mLeftBG = G.getDrawable(R.drawable.del_uninst_bg);
		mLeftHighlightBG = G.getDrawable(R.drawable.del_uninst_bg_highlight);
		mLeftDelSV = new DelIconSView();
		mLeftDelSV.setBackground(mLeftBG);
		DeletionIconInfo info = new DeletionIconInfo(cd, str);
		mLeftDelSV.setInfo(info);
		mLeftDelSV.setSpace(SPACE);
		mLeftDelSV.setIconWidth(iconWidth);
	}

	/**
	 * Builds a new right view, icon info and frame listeners on every call, because the icon,
	 * label and animation depend on mbDeletable.
	 */
	private void initRight() {
		CDrawable cd;
		String str;
		Resources res = G.sRes;
		Debug.m("mbDeletable" + mbDeletable);
		if (mbDeletable) {
			cd = G.getDrawable(R.drawable.del_1);
			str = res.getString(R.string.delete);
		} else {
			cd = G.getDrawable(R.drawable.uninst_1);
			str = res.getString(R.string.uninstall);
		}
		int iconWidth = cd.getIntrinsicWidth();
		mRightBG = G.getDrawable(R.drawable.del_uninst_bg);
		mRightHighlightBG = G.getDrawable(R.drawable.del_uninst_bg_highlight);
		mRightDelSV = new DelIconSView();
		mRightDelSV.setBackground(mRightBG);
		mRightDelIconInfo = new DeletionIconInfo(cd, str);
		if (mbDeletable) {
			initDelAnimator();
		} else {
			initUninstallAnimator();					
		}
		mRightDelSV.setInfo(mRightDelIconInfo);
		mRightDelSV.setSpace(SPACE);
		mRightDelSV.setIconWidth(iconWidth);

	}

	/**
	 * Resolves each drawable name in the resource array to an id; names that do not resolve leave
	 * a null slot in mLeftAnimatorDrawabels. For 4 names the in keys are 0,1,2,3 and the out keys
	 * 3,2,1,0, each key being an index into that array.
	 */
	private void initDelAnimator() {
		Resources res = G.sRes;
		String packName = G.mLauncherApp.getPackageName();
		String[] delAnimatorDrawabels = res.getStringArray(R.array.del_animator_drawables);
		int delAnimatorDrawabelslength =delAnimatorDrawabels.length;
		mLeftAnimatorDrawabels = new CDrawable[delAnimatorDrawabelslength];
		int id = 0;
		for (int i = 0; i<delAnimatorDrawabelslength; i++) {
			id = res.getIdentifier(delAnimatorDrawabels[i], "drawable" , packName);
			if (id > 0) {
				mLeftAnimatorDrawabels[i] = G.getDrawable(id);
			}
		}
		
		mDelAnimator.duration(DEFAULT_DURATION);
		int[] delKeys = new int[delAnimatorDrawabelslength];
		for (int i = 0; i < delAnimatorDrawabelslength; i++){
			delKeys[i] = i;
		}
		// ofInt is called before the array is overwritten below, so the in listener's keys must be
		// fixed at this point for the two orders to differ.
		mDelInKeyFrameListener = KeyFrameListener.ofInt(new DelAminatorKeyFrameListener(),delKeys);
		
		// the same key array is refilled in reverse order for the "out" frames
		for (int i = 0; i < delAnimatorDrawabelslength; i++){
			delKeys[i] = delAnimatorDrawabelslength - i - 1;
		}
		mDelOutKeyFrameListener = KeyFrameListener.ofInt(new DelAminatorKeyFrameListener(),delKeys);
	}
	
	/**
	 * Same scheme as initDelAnimator, but fills mRightAnimatorDrawabels from the uninstall
	 * drawable array.
	 */
	private void initUninstallAnimator() {
		Resources res = G.sRes;
		String packName = G.mLauncherApp.getPackageName();
		String[] uninstAnimatorDrawabels = res.getStringArray(R.array.uninst_animator_drawables);
		int uninstAnimatorDrawabelslength =uninstAnimatorDrawabels.length;
		mRightAnimatorDrawabels = new CDrawable[uninstAnimatorDrawabelslength];
		int id = 0;
		for (int i = 0; i<uninstAnimatorDrawabelslength; i++) {
			id = res.getIdentifier(uninstAnimatorDrawabels[i], "drawable" , packName);
			if (id > 0) {
				mRightAnimatorDrawabels[i] = G.getDrawable(id);
			}
		}
		
		mUninstAinmator.duration(DEFAULT_DURATION);
		int[] uninstKeys = new int[uninstAnimatorDrawabelslength];
		for (int i = 0; i < uninstAnimatorDrawabelslength; i++){
			uninstKeys[i] = i;
		}
		mUninstInKeyFrameListener = KeyFrameListener.ofInt(new UninstAminatorKeyFrameListener(),uninstKeys);
		
		// the same key array is refilled in reverse order for the "out" frames
		for (int i = 0; i < uninstAnimatorDrawabelslength; i++){
			uninstKeys[i] = uninstAnimatorDrawabelslength - i - 1;
		}
		mUninstOutKeyFrameListener = KeyFrameListener.ofInt(new UninstAminatorKeyFrameListener(),uninstKeys);
		
	}

	/**
	 * Called for each key frame; the delete frames replace the icon shown by the right target.
	 */
	private void setDelDrawable(int i){
		mRightDelIconInfo.setIcon(mLeftAnimatorDrawabels[i]);
	}
	
	private void setUninstDrawable(int i){
		mRightDelIconInfo.setIcon(mRightAnimatorDrawabels[i]);
	}
	
	class DelAminatorKeyFrameListener implements KeyFrameListener.OnKeyFrameListener {

		@Override
		public void onKeyFrame(int key) {
			setDelDrawable(key);
		}
		
	}
	
	class UninstAminatorKeyFrameListener implements KeyFrameListener.OnKeyFrameListener {

		@Override
		public void onKeyFrame(int key) {
			setUninstDrawable(key);
		}
		
	}
	
	/**
	 * Watches a rectangle that reaches a full display height past the bar's left, top and right
	 * edges, so any drag above or beside the bar counts. Its bottom is the bar's bottom plus the
	 * main-menu layer's Y. Example: mPos {0,0,720,100}, display height 1280, layer Y 50 gives rect
	 * (-1280,-1280,2000,150) and base (0,50).
	 */
	public void monitorDragArea(DragingLayer dl) {
		int[] pos = mPos;
		int more = G.mDisplayHeight;
		CategoryMainMenuLayer c 
			= LayerManager.getCategoryMainMenuLayer();
		Debug.m("pos=" + Arrays.toString(pos) + ";more=" + more);
		Point base = new Point(pos[0], pos[1] + c.getY());
		Rect rect = new Rect(pos[0] - more, 
				pos[1] - more, 
				pos[0] + pos[2] + more,
				pos[1] + pos[3] + c.getY());

		Debug.m("Drag Area Rect = " + rect
				+ ";base=" + base);
		mDragObserver.setObserverArea(rect, base);
		dl.registerArea(mDragObserver);
	}

	/**
	 * Safe to call when nothing is registered only as far as unregisterArea allows; mDragObserver
	 * itself is never null after construction.
	 */
	public void unMonitorDragArea(DragingLayer dl) {
		if (mDragObserver != null) {
			dl.unregisterArea(mDragObserver);
		}
	}
	
	private DragingLayer.DraggingObserver mDragObserver = new DragingLayer.DraggingObserver() {
		private String TAG = "MainMenuExchangeLayer_DragingLayer";
		
		// Returning false leaves the drag start to other observers.
		@Override
		protected boolean onDragStart(SView draggee, SView shadow, int x,
				int y) {
			Debug.m("ExchangeLayer-onDragStart");
			return false;
		}
		
		@Override
		protected boolean onDrag(SView draggee, SView shadow, int x, int y) {
			Debug.m("ExchangeLayer-onDrag");
			updateState(draggee, x, y);
			// Hovering over the left target hands the item to the desktop at once, without waiting
			// for a drop.
			if (HIGHLIGHTLEFT == mState) {
				return drag2Desktop(draggee);
			}
			return false;
		}

		@Override
		protected boolean onDragOut(SView draggee, SView shadow, int x,
				int y) {
			Debug.m("ExchangeLayer-onDragOut");
			updateState(draggee, x, y);
			if (HIGHLIGHTLEFT == mState) {
				return drag2Desktop(draggee);
			}
			return false;
		}

		@Override
		protected boolean onDragIn(SView draggee, SView shadow, int x, int y) {
			Debug.m("ExchangeLayer-onDragIn");
			updateState(draggee, x, y);
			// drag2Desktop always returns true, so this returns false after the hand-off.
			if (HIGHLIGHTLEFT == mState) {
				return !drag2Desktop(draggee);
			}
			return false;
		}

		// Always consumes the drop. Outside both targets the child is sent back to its place in
		// the main menu.
		@Override
		protected boolean onDragDrop(SView draggee, SView shadow, int x, int y) {
			Debug.m("ExchangeLayer-onDragDrop---->mState = " + mState);
			if (HIGHLIGHTLEFT == mState) {
				drag2Desktop(draggee);
			} else if (HIGHLIGHTRIGHT == mState) {
				removeorUninstall(draggee);
			} else {
				Debug.m("in the center go back");
				CategoryMainMenuLayer c 
						= LayerManager.getCategoryMainMenuLayer();
				c.childComeBack(draggee,false);
			}
			return true;
		}

		@Override
		protected boolean isVisible() {
			return MainMenuExchangeLayer.this.isVisible();
		}

		@Override
		public String getTag() {
			return TAG;
		}
	};

	/**
	 * Hides the bar and clears highlight before acting. An empty UserFolder, an unavailable
	 * ApplicationInfo or a Shortcut is deleted and reported as OPERATION_DELETION. Anything else
	 * must be Uninstallable, or the cast throws. It is uninstalled, and reported as
	 * OPERATION_UNINSTALL, only when canUninstall is true; otherwise nothing is reported.
	 */
	private void removeorUninstall(SView sv) {
		restore2Normal();
		setState(sv, NORMAL);
		Object info = sv.getInfo();
		if (info instanceof UserFolder) {
			// setStyle gives the right target only to empty folders, so a folder reaching here is
			// expected to be empty.
			Debug.asserts(((UserFolder)info).getSize() == 0
					, "Folder size = " + ((UserFolder)info).getSize());
			((UserFolder)info).delete(false);
			if (mRestoreListener != null) {
				mRestoreListener.onRestore(mSViewSelected, mSViewSelectedSeq, OPERATION_DELETION);
			}	
		} else {
			if ((info instanceof ApplicationInfo)
					&& !((ApplicationInfo)info).isAvailable()) {
				ApplicationInfo appInfo = (ApplicationInfo)info;				
				appInfo.delete();
				// Removed from the data model too, so the unavailable app disappears from the menu
				// list.
				DataModel.getInstance().rmApplicationInfoFromList(appInfo);
				if (mRestoreListener != null) {
					mRestoreListener.onRestore(mSViewSelected, mSViewSelectedSeq, OPERATION_DELETION);
				}	
				return;
			}
			if ((info instanceof Shortcut)) {
				Shortcut appInfo = (Shortcut)info;				
				appInfo.delete();

				if (mRestoreListener != null) {
					mRestoreListener.onRestore(mSViewSelected, mSViewSelectedSeq, OPERATION_DELETION);
				}	
				return;
			}
			Uninstallable un = (Uninstallable)info;
			if (un.canUninstall()){
				un.uninstall();
				if (mRestoreListener != null) {
					mRestoreListener.onRestore(mSViewSelected, mSViewSelectedSeq, OPERATION_UNINSTALL);
				}
			}
		}			
	}

	/**
	 * The listener hears of the move before any conversion, and is passed the recorded selection.
	 * The view's info is replaced by a desktop record. An ApplicationInfo becomes an AppShortcut.
	 * A Shortcut, UserFolder or SuperFolder is copied into a new Favorites record with container
	 * -1, no parent folder and mScreen set to 2222. The view is then resized to a desktop cell,
	 * and the launcher switches to desktop edit mode.
	 */
	private boolean drag2Desktop(SView sv) {
		Debug.m("drag2Desktop-->sv = " + sv);
		if (mRestoreListener != null) {
			mRestoreListener.onRestore(mSViewSelected, mSViewSelectedSeq, OPERATION_DRAG_2_DESKTOP);
		}	
		restore2Normal();
		setState(sv, NORMAL);
		int space = LauncherSettings.SPACE_IN_ICON_TEXT;
		int cellWidth = LauncherSettings.CELL_WIDTH;
		int cellHeight = LauncherSettings.CELL_HEIGHT;
		Object info = sv.getInfo();
		// Each check below tests the original info, not the value just set, so an item matching
		// more than one type is converted more than once and the last match wins.
		if (info instanceof ApplicationInfo) {
			sv.setInfo(this.application2Appshortcut(info));
		}
		if (info instanceof Shortcut) {
			Shortcut oldInfo = (Shortcut) info;
			ContentResolver cr = G.mLauncherApp.getContentResolver();
			Shortcut newInfo = new Shortcut(cr, 
					LauncherSettings.Favorites.CONTENT_URI, oldInfo);
			newInfo.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
			newInfo.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			newInfo.mFolder = null;
			sv.setInfo(newInfo);
		}
		if (info instanceof UserFolder) {
			UserFolder oldFolder = (UserFolder) info;
			ContentResolver cr = G.mLauncherApp.getContentResolver();
			UserFolder newInfo = new UserFolder(cr,LauncherSettings.Favorites.CONTENT_URI,oldFolder);
			newInfo.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
			newInfo.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			newInfo.mFolder = null;
			sv.setInfo(newInfo);
		}
		
		if (info instanceof SuperFolder) {
			SuperFolder oldFolder = (SuperFolder) info;
			ContentResolver cr = G.mLauncherApp.getContentResolver();
			
			SuperFolder newInfo = new SuperFolder(cr,LauncherSettings.Favorites.CONTENT_URI,oldFolder);
			newInfo.mScreen = LauncherSettings.MAIN_MENU_SCREEN;
			newInfo.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			newInfo.mFolder = null;
			// The copy constructor's result gets the downloading count carried over explicitly.
			newInfo.mDownloadingAppCount=oldFolder.mDownloadingAppCount;
			if (newInfo.mShowAddBtn == 0 || newInfo.mShowAddBtn == 1) {
				newInfo.setMaxChildCount(12);
			}
			sv.setInfo(newInfo);
		}
		((CellUnitSView)sv).setSpace(space);
		// Resets the position through setPos so it is reapplied together with the new cell size.
		sv.setPos(sv.getX(), sv.getY());

		sv.setSize(cellWidth, cellHeight);
		LayerManager.getCategoryMainMenuLayer().setVisible(false);
		LayerManager.getDesktopLayer().setVisible(true,true);
		G.mController.editDesktop(this);
		LayerManager.getHotseatLayer().setVisible(true);
		// Full screen stays on for desktop editing even though restore2Normal just cleared it.
		G.mLauncherActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return true;
	}

	private AppShortcut application2Appshortcut(Object obj) {
		return AppShortcut.fromApplicationInfo((ApplicationInfo)obj);
	}

	/**
	 * Hiding goes through setVisible, which clears full screen, stops drag monitoring and slides
	 * the bar out.
	 */
	public void restore2Normal() {
		setVisible(false);
		CategoryMainMenuLayer c 
				= LayerManager.getCategoryMainMenuLayer();
		c.getTabContainerLayer().setVisible(true);
	}
	
	@Override
	public void onDraw(Canvas c) {
		mLeftDelSV.draw(c);
		if (TWO_ITEM_STYLE == mStyle) {
			mCenterBG.setBounds(mCenterRect);
			mCenterBG.draw(c);
			mRightDelSV.draw(c);
		}
	}

	@Override
	public void layout() {
		super.layout();
		// Example for two items: width 720 and divider width 2 give leftWidth 359, left rect
		// 0..359, divider 359..361 and right rect 361..720. Odd remainders go to the divider gap.
		int width = getW();
		int height = getH();
		Debug.m("mStyle = " + mStyle);
		if (mStyle == ONE_ITEM_STYLE) {
			mLeftRect.set(0, 0, width, height);
			mLeftDelSV.setPos(0, 0);
			mLeftDelSV.setSize(width, height);
		} else {
			int centerWidth = mCenterBG.getIntrinsicWidth();
			int leftWidth = (width - centerWidth) / 2;
			int rightWidth = leftWidth;
			mCenterRect.set(leftWidth, 0, leftWidth + centerWidth, height);

			mLeftRect.set(0, 0, leftWidth, height);
			mLeftDelSV.setPos(0, 0);
			mLeftDelSV.setSize(leftWidth, height);

			mRightRect.set(width - rightWidth, 0, width, height);
			mRightDelSV.setPos(width - rightWidth, 0);
			mRightDelSV.setSize(rightWidth, height);
		}
		MainMenuLayer mainMenu 
			= LayerManager.getCategoryMainMenuLayer().getMainMenu();
		mainMenu.setChildSelectionListener(mChildStateListener);
	}

	private boolean isSystemApp(Object attachInfo) { 
		if (attachInfo instanceof Uninstallable) {
			Uninstallable obj = (Uninstallable) attachInfo;
			if (!obj.canUninstall()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Items that cannot be removed here get one target: system apps, non-empty user folders and
	 * super folders. Unavailable apps, shortcuts and empty user folders get a delete target. Other
	 * items get an uninstall target. It lays out and redraws at once, because isInLeftArea and
	 * isInRightArea read the rectangles set by layout.
	 */
	public void setStyle(SView sv) {
		mbDeletable = false;
		GnBasicInfo info = (GnBasicInfo)sv.getInfo();
		
		boolean isSystemApp = Utilities.isSystemApp(info);
		boolean isNoneEmptyFolder = (info instanceof UserFolder ) && (((UserFolder)info).getSize() > 0);
		boolean isSuperFolder = info instanceof SuperFolder;
		boolean isShortcut = info instanceof Shortcut;
		
		if (isSystemApp || isNoneEmptyFolder || isSuperFolder) {
			mStyle = ONE_ITEM_STYLE;
		} else {
			mStyle = TWO_ITEM_STYLE;
		}
		
		if (mStyle == TWO_ITEM_STYLE) {
			if (info instanceof ApplicationInfo && !((ApplicationInfo)info).isAvailable()) {
				mbDeletable = true;
			}
			if (isShortcut) {
				mbDeletable = true;
			}
			if (info instanceof UserFolder) {
				UserFolder folder = (UserFolder)info;
				if (folder.getSize() == 0) {
					mbDeletable = true;
				}
			}
			if (isSuperFolder) {
				mbDeletable = false;
			}
			initRight();
		}
		layout();
		invalidate();
	}

	/**
	 * Only upper bounds are tested, so points above or left of the bar count as inside. In
	 * one-item style any x counts.
	 */
	public boolean isInLeftArea(SView sv, int x, int y) {
		Rect r = mLeftRect;
		if (mStyle == TWO_ITEM_STYLE) {
			return x < r.right && y < r.bottom;
		} else {
			return y < r.bottom;
		}
	}

	/**
	 * Never true in one-item style, so only the left target can highlight there.
	 */
	public boolean isInRightArea(SView sv, int x, int y) {
		Rect r = mRightRect;
		return mStyle == TWO_ITEM_STYLE && x > r.left && y < r.bottom;
	}

	/**
	 * Left is tested first; in two-item style the rectangles do not overlap, so the order matters
	 * only in one-item style.
	 */
	public void updateState(SView sv, int x, int y) {
		if (isInLeftArea(sv, x, y)) {
			setState(sv, HIGHLIGHTLEFT);
		} else if (isInRightArea(sv, x, y)) {
			setState(sv, HIGHLIGHTRIGHT);
		} else {
			setState(sv, NORMAL);
		}
	}

	/**
	 * Does nothing when the state is unchanged. Otherwise any drag-colour decor is popped and, for
	 * a highlight state, one is pushed again, so the draggee carries at most one from this layer.
	 * Backgrounds follow the highlighted side.
	 */
	public void setState(SView sv, int state) {
		Debug.m("state = " + state + ";mState = " + mState);
		if (mState != state) {
			removeDecorator(sv);
			if (HIGHLIGHTLEFT == state) {
				mLeftDelSV.setBackground(mLeftHighlightBG);
				mRightDelSV.setBackground(mRightBG);
				addDecorator(sv);
			} else if (HIGHLIGHTRIGHT == state) {
				mLeftDelSV.setBackground(mLeftBG);
				mRightDelSV.setBackground(mRightHighlightBG);
				addDecorator(sv);
			} else {
				mLeftDelSV.setBackground(mLeftBG);
				mRightDelSV.setBackground(mRightBG);
			}
			mState = state;
			removeorUninstallAnimator();
		}
	}

	/**
	 * Entering HIGHLIGHTRIGHT plays the in frames. Every other change, including left to normal,
	 * plays the out frames, choosing the delete or uninstall set from mbDeletable.
	 */
	private void removeorUninstallAnimator(){
		if(mState == HIGHLIGHTRIGHT){
			if(mbDeletable){
				mDelAnimator.listener(mDelInKeyFrameListener);
				mDelAnimator.start();
			}else{
				mUninstAinmator.listener(mUninstInKeyFrameListener);
				mUninstAinmator.start();
			}
		}else{
			if(mbDeletable){
				mDelAnimator.listener(mDelOutKeyFrameListener);
				mDelAnimator.start();
			}else{
				mUninstAinmator.listener(mUninstOutKeyFrameListener);
				mUninstAinmator.start();
			}
		}
	}
	
	public int getState() {
		return mState;
	}

	private void removeDecorator(SView sv) {
		Debug.m("removeDecorator-->draggee" + sv);
		SView.DrawDelegate d = sv.getCurDrawDelegate();
		if (d instanceof BitmapDrawDelegate) {
			((BitmapDrawDelegate)d).popDecor();
		}
	}
	private void addDecorator(SView sv) {
		Debug.m("addDecorator-->draggee" + sv);
		SView.DrawDelegate d = sv.getCurDrawDelegate();
		if (d instanceof BitmapDrawDelegate) {
			((BitmapDrawDelegate)d).pushDecor(new BitmapDrawDelegate.DragColorDecor());
		}
	}

	/**
	 * Showing slides the bar down from -height to 0 in 200 ms. Hiding slides it up, and only at
	 * the end restores alpha and calls the base setVisible(false), so the bar stays drawable
	 * during the exit.
	 */
	private void toggle(final boolean show) {
	    GnAnimator anim = getAnimator();
	    if (show) {
	    	anim.y(-getH(), 0.0F).duration(200).start();
	    } else {
	    	final MainMenuExchangeLayer layer = this;
			anim.y(0.0F, -getH(), new GnAnimator.AnimatorListenerAdapter(){
				@Override
				public boolean onEnd(GnAnimator anim, float time) {
					layer.setAlpha(1.0F);
					MainMenuExchangeLayer.super.setVisible(show);
					return true;
				}
			}).duration(200).start();
	    }
	}
	
	@Override
	public void setVisible(boolean bVisible) {
		DragingLayer dragLayer = LayerManager.getDragLayer();
		Debug.m("is ExchangeLayer Visible = " + bVisible);
		// The base visibility is set before sliding in, so the layer is drawn during the entry
		// animation.
		if (bVisible) {
			super.setVisible(bVisible);
			G.mLauncherActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			monitorDragArea(dragLayer);
		} else {
			G.mLauncherActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			unMonitorDragArea(dragLayer);
		}
		toggle(bVisible);
	}
	
	@Override
	public SView copy() {
		return null;
	}

	@Override
	public void reset() {
		mDelAnimator.cancel();
		mUninstAinmator.cancel();
		super.reset();
	}
}
