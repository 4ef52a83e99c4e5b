/*
 * Builds the main-menu screen as one layer that holds a tab bar, an exchange layer, the main menu
 * grid, a page indicator and a drop-down option list. It also sets its own background from a
 * wallpaper file or a default resource. The constructor creates the children in that order, wires
 * the exchange layer to the main menu's restore listener, and registers a broadcast receiver that
 * reset later unregisters. layout sizes and places every child, and it also hides the exchange
 * layer and the option list. A press outside the list and outside the tab bar's menu button closes
 * the list, and a picked item runs the matching launch handler.
 */
package com.obtatec.launcher.layers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.MainMenuBGChangeReceiver;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.io.File;

public class CategoryMainMenuLayer extends Layer {
	private MainMenuExchangeLayer mExchangeLayer;
	private MainMenuLayer mMainMenuLayer;

	// the menu list
	/** app manager */
	public static final int GN_MENU_APP_MANAGER = 2;
	/** system setting */
	public static final int GN_MENU_SYSTEM_SETTING = 3;

	/** create new folder */
	public static final int GN_MENU_CREATE_NEW_FOLDER = 0;
	
	/** main menu wallpaper */
	public static final int GN_MAINMENU_WALLPAPER = 1;


	/**
	 * Drop-down option list; it is created in initMenuListLayer and hidden both by layout and by
	 * onPress.
	 */
	private GnMenuListLayer mMenuListLayer;


	/**
	 * Declared as Layer but always holds a TabContainerLayer, which the casts in onPress rely on.
	 */
	private Layer mTabContainerLayer;
	private IcsIndicator mMenuIndicator;

	private static final int PADDING = 0;

	/**
	 * These indices are matched against the selection when LauncherSettings.bEnableUnicomeSpec is
	 * set, in place of the GN_MENU_* values.
	 */
	private static final int ITEM_UNICOMSPEC_APP_MANAGER = 0;
	private static final int ITEM_UNICOMSPEC_SYSTEM_SETTING = 1;

	/**
	 * The constructor enables this listener on the layer itself. Every callback only logs and
	 * returns false, except onPress, which may also close the option list.
	 */
	private SView.TriggerListener mSelfListener = new SView.TriggerListener() 
	{
		private static final String TAG = "CategoryMainMenuLayer-ChildListener";

		// Checks the point against the option list's rectangle with the edges included. sv is
		// ignored and x, y are used as given, so they must be in the same coordinates as the
		// list's getX and getBottomY.
		private boolean isInMenuListLayerArea(SView sv, int x, int y) {
			// is or not in the menu list layer.
			GnMenuListLayer appDrawerLayer = mMenuListLayer;
			int newX, newY;
			newX = x;
			newY = y;
			return ((newX >= appDrawerLayer.getX()) && (newX <= appDrawerLayer
					.getX()
					+ appDrawerLayer.getW())
					&& (newY >= appDrawerLayer.getY()) && (newY <= appDrawerLayer
						.getBottomY()));
		}


		@Override
		public String getTag() {
			return TAG;
		}

		@Override
		public boolean onLongClick(SView sv, int x, int y) {
			Debug.m("onLongClick-->sv = " + sv);
			return false;
		}

		@Override
		public boolean onFiling(SView sv, int x, int y, int velocityX,
								int velocityY) {
			Debug.m("onFiling-->sv = " + sv);
			return false;
		}


		@Override
		public boolean onScroll(SView sv, float positionX, float positionY,
								float deltaX, float deltaY) 
		{
			Debug.m("onScroll-->sv = " + sv);
			return false;
		}

		@Override
		public void onScrollStart(SView sv, float positionX, float positionY) 
		{
			Debug.m("onScrollStart-->sv = " + sv);
		}


		@Override
		public boolean onScrollEnd(SView sv, float positionX, float positionY,
								   int velocityX, int velocityY) 
		{
			Debug.m("onScrollEnd-->sv = " + sv);
			return false;
		}


		@Override
		public boolean onClick(SView sv, int x, int y) {
			Debug.m("onClick-->sv = " + sv);
			return false;
		}

		@Override
		public boolean onPress(SView sv, int x, int y) {
			// false means user not handle this message,just ignore it.

			Debug.m("onPress-->sv = " + sv + ";x=" + x + ";y=" + y);
			Debug.m("is in menu btn area? = " + ((TabContainerLayer) mTabContainerLayer).isInMenuBtnArea(sv, x, y));

			// The list is closed only when it is showing and the press lands neither on it nor on
			// the tab bar's menu button.
			if (!isInMenuListLayerArea(sv, x, y)
					&& !((TabContainerLayer) mTabContainerLayer).isInMenuBtnArea(sv, x, y)
					&& mMenuListLayer.isVisible()) {
				Debug.m("hide the Menu List Layer");
				mMenuListLayer.showorHideMenuListLayer(false);
			}
			return false;
		}

		@Override
		public void onPressCancel(SView sv, int x, int y, int type) {
			Debug.m("onPressCancel-->sv = " + sv);
		}


		@Override
		public void onLongPress(SView sv, int x, int y) {
			Debug.m("onLongPress-->sv = " + sv);
		}

	};
	
	
	private BroadcastReceiver mBGChangeReceiver;
	
	public CategoryMainMenuLayer() {

		// The background is set before any child is added; a missing wallpaper file falls back to
		// the default resource.
		applyWallpaper4MainMenu();

		this.enable(mSelfListener, ENABLE_SELF);

		//create "tabContainerLayer" , here is the position for its position and size.
		//the its background
		Layer tempTabContainerLayer = new TabContainerLayer();
		CDrawable tabBg = G.getDrawable(R.drawable.gn_digits_langcher_bg);
		tempTabContainerLayer.setBackground(tabBg);
		this.add(tempTabContainerLayer);
		mTabContainerLayer = tempTabContainerLayer;

		//create the exchange layer.
		MainMenuExchangeLayer exchangeLayer = new MainMenuExchangeLayer();
		exchangeLayer.init();
		mExchangeLayer = exchangeLayer;
		this.add(mExchangeLayer);


		//add the main menu layer.
		MainMenuLayer mainMenuLayer = new MainMenuLayer();
		mMainMenuLayer = mainMenuLayer;
		this.add( mMainMenuLayer);

		//set the indicator for the main menu layer
		IcsIndicator mainMenuIndicator = new IcsIndicator();
		mainMenuIndicator.init();
		add(mainMenuIndicator);
		mMenuIndicator = mainMenuIndicator;

		//add the menu list layer.
		this.initMenuListLayer();

		//mMainMenuLayer's observer 
		MainMenuExchangeLayer.RestoreListener listener = mainMenuLayer.getRestoreListener();
		// The exchange layer reports restores to the main menu through this listener, so the main
		// menu must already exist at this point.
		exchangeLayer.setRestoreListener(listener);
		// Paired with the unregister in reset; the receiver stays registered from construction
		// until then.
		this.registerBGChangeReceiver();


	}

	public void reset(){
		super.reset();
		this.unRegisterBGChangeReceiver();
	}

	private void itemCreateNewFolderClickHandler() {
		mMainMenuLayer.createNewFolder();
		mMainMenuLayer.setPageIndex(0);
	};


	private void itemAppManagerClickHandler() {

		// Tries the cleaner activity under one package name, then under a second one on any
		// exception. The toast is shown only when both starts throw.
		try {
			Intent intent = new Intent();   
			intent.setClassName("com.obtatec.clean", "com.obtatec.clean.ManagerApplication");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			G.mLauncherActivity.startActivity(intent);
		} catch (Exception e) {
			try {

				Intent intent = new Intent();
				intent.setClassName("com.android.gionee.clean", "com.android.gionee.clean.ManagerApplication");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				G.mLauncherActivity.startActivity(intent);

			} catch (Exception e2) {
				GnToast.showMessage(R.string.no_find_app);
			}
		}

	}

	private void itemSystemSettingsClickHandler() {
		try {
			// If no activity handles the settings action, startActivity throws and the toast is
			// shown instead.
			Intent intent = new Intent("android.settings.SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			G.mLauncherActivity.startActivity(intent);
		} catch (Exception e) {
			GnToast.showMessage(R.string.no_find_app);			
		}

	}


	private void itemMainMenuWallpaperClickHandler() {

		try{
			// The custom wallpaper action is tried first; if starting it throws, the data model's
			// own wallpaper flow runs instead.
			Intent wallPaperIntent = new Intent("com.obtatec.change.wallpaper");
			G.mLauncherActivity.startActivity(wallPaperIntent);
		}catch(Exception w){
			Debug.mw("can not get in the com.obtatec.change.wallpaper" , w);
			G.mDataModel.startWallpaper();
		}


	}
	
	private void unRegisterBGChangeReceiver(){
		G.mLauncherActivity.unregisterReceiver(mBGChangeReceiver);
	}
	
	/**
	 * Reads a fixed file path. A missing file gives the default resource, a file that fails to
	 * decode clears the background, and any exception falls back to the default. A 1x1 image
	 * becomes a solid colour, and anything larger becomes a CDrawable.
	 */
	public void applyWallpaper4MainMenu(){
		final String path = "/data/misc/gionee/desktop/data.png";
		final File ff = new File(path);
		if (!ff.exists()) {
			applyDefaultBG();
		}else{
			try{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(path, opt );
				if(bitmap != null ){
					Drawable background = null;
					// decodeFile fills outWidth and outHeight, so a single-pixel file becomes a
					// flat colour instead of a stretched bitmap.
					if(opt.outHeight == 1 && opt.outWidth == 1){
						Drawable drawable = Utilities.toDrawable(bitmap);
						background = Utilities.createColorDrawable((BitmapDrawable)drawable);
						
					}else{
						background = Utilities.toCDrawable(bitmap);
					}
					setBackground(background);
				}else{
					// 图片损坏无法解码
					Log.w("applyMainMenuBG", "decode file error? bitmap=null, ignore it.");
					this.setBackground(null);
				}
			
			}catch(Exception ex){
				Log.d("applyMainMenuBG", "ex=" + ex);
				Debug.asserts(false);
				applyDefaultBG();
			}
		}

	}
	
	/**
	 * Applies the same single-pixel rule as applyWallpaper4MainMenu to the bundled resource, and
	 * the intrinsic size decides the branch.
	 */
	private void applyDefaultBG(){
		int mainMenuBGRId = R.drawable.gn_launcher_main_menu_bg;
		Drawable mainMenuBG = G.sRes.getDrawable( mainMenuBGRId);
		
		int width = mainMenuBG.getIntrinsicWidth();
		int height = mainMenuBG.getIntrinsicHeight();
		//如果宽度和高度都为1,那么直接用该像素的颜色填充
		if(width == 1 && height == 1){
			//将NinePatchDrawable转换成非NinePatchDrawable
			if(mainMenuBG instanceof NinePatchDrawable){
				// A 1x1 nine-patch is first rendered to a display-sized bitmap so that its pixel
				// at 0,0 can be read.
				Bitmap bmp = Utilities.drawableToBitmap(mainMenuBG, G.mDisplayWidth, G.mDisplayHeight);
				mainMenuBG = new BitmapDrawable(G.sRes,bmp);
			}
			if(mainMenuBG instanceof BitmapDrawable){
				BitmapDrawable bitmap = (BitmapDrawable) mainMenuBG;
				// The colour of pixel 0,0 fills the whole background.
				int color = bitmap.getBitmap().getPixel(0, 0);
				mainMenuBG = new ColorDrawable(color);
			}
		}else{
			mainMenuBG = CDrawable.createCDrawable(mainMenuBG);         
		}
		setBackground(mainMenuBG);
	}
	
	private void registerBGChangeReceiver(){     
		
		// Listens only for the desktop wallpaper change action; what happens on receipt is up to
		// MainMenuBGChangeReceiver.
		mBGChangeReceiver = new MainMenuBGChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obtatec.change.action.setdesktop_wallpaper");
		G.mLauncherActivity.registerReceiver(mBGChangeReceiver, filter);

	}


	private void initMenuListLayer() {
		Resources res = G.sRes;
		String createNewFolderString = res
				.getString(R.string.gn_menu_new_folder);
		String appManagerString = res.getString(R.string.gn_menu_app_manager);
		String systemString = res.getString(R.string.menu_settings);
		String mainMenuWallpaper = res.getString(R.string.gn_mainmenu_wallpaper);


		// Anonymous list whose onItemSelected maps the index to a handler, then always closes the
		// list and returns true to mark the selection as handled.
		GnMenuListLayer menuListLayer = new GnMenuListLayer() {

			@Override
			public boolean onItemSelected(int index) {
				
						// the menu list items
						
							if (!LauncherSettings.bEnableUnicomeSpec) {
								// With the unicom flag off, the index is compared with the
								// GN_MENU_* constants, and an unmatched index trips a debug
								// assertion.
								switch (index){
								case GN_MENU_CREATE_NEW_FOLDER:
									CategoryMainMenuLayer.this.itemCreateNewFolderClickHandler(); 
									break;
									
								case GN_MAINMENU_WALLPAPER:
									CategoryMainMenuLayer.this.itemMainMenuWallpaperClickHandler(); 
									break;

								case GN_MENU_APP_MANAGER:
									CategoryMainMenuLayer.this.itemAppManagerClickHandler();
									break;
									

								case GN_MENU_SYSTEM_SETTING:
									CategoryMainMenuLayer.this.itemSystemSettingsClickHandler();
									break;

								default:
									Debug.asserts(false, "index = " + index);
									break;
								}
							}else{
								// With the unicom flag on, only the two ITEM_UNICOMSPEC_* values
								// do anything, and any other index is ignored without an
								// assertion.
								if(index == ITEM_UNICOMSPEC_APP_MANAGER){
									CategoryMainMenuLayer.this.itemAppManagerClickHandler();
								}else if(index == ITEM_UNICOMSPEC_SYSTEM_SETTING){
									CategoryMainMenuLayer.this.itemSystemSettingsClickHandler();
								}
							}

						
					showorHideMenuListLayer(false);
				
				return true;
			}

		};

		this.add(menuListLayer);
		CDrawable drawable;
		// The item background follows the system theme: the light drawable for a white theme and
		// the dark one otherwise.
		if(G.isSystemThemeWhite){
			drawable = G.getDrawable(R.drawable.gn_menu_item_bg_holo_light);
		}
		else{
			drawable = G.getDrawable(R.drawable.gn_menu_item_bg_holo_dark);
		}
		// The new-folder and wallpaper entries are added only with the unicom flag off, so the
		// child count, and with it the list height set in layout, differs between the two modes.
		if(!LauncherSettings.bEnableUnicomeSpec){
			//add the item to the menu list layer.
			menuListLayer.addMenuItem(createNewFolderString);
			menuListLayer.addMenuItem(mainMenuWallpaper);
		}
		
		// The app-manager and settings rows sit at the indexes onItemSelected maps in either
		// mode: GN_MENU_* with the unicom flag off, ITEM_UNICOMSPEC_* with it on.
		menuListLayer.addMenuItem(appManagerString);
		//add the system setting item.
		menuListLayer.addMenuItem(systemString);
		menuListLayer.setBackground(drawable);

		mMenuListLayer = menuListLayer;

	}
	
	
	public IcsIndicator getMainMenuIndicator() {
		return mMenuIndicator;
	}

	
	public GnMenuListLayer getMenuListLayer(){
		return mMenuListLayer;
	}
	
	public MainMenuLayer getMainMenu() {
		return mMainMenuLayer;
	}

	public MainMenuExchangeLayer getExchangeLayer() {
		return mExchangeLayer;
	}
	
	public Layer getTabContainerLayer() {
		return this.mTabContainerLayer;
	}

	public void setVisible(boolean bVisible) {
		super.setVisible(bVisible);
		mMainMenuLayer.onVisibilityChanged(bVisible);
	}
	

	public void layout() {
		super.layout();

		int statusBarHeight = LauncherSettings.STATUSBAR_HEIGHT;
		int newWidth = G.mDisplayWidth;
		int indicatorHeight = LauncherSettings.INDICATOR_HEIGHT;
		int tabContainerHeight = LauncherSettings.MAIN_MENU_TAB_HEIGHT;
		//set ths size and pos.

		int padding = PADDING;

		Layer tabContainerLayer = mTabContainerLayer;
		tabContainerLayer.setPos(0, statusBarHeight);
		tabContainerLayer.setSize(newWidth , tabContainerHeight);

		//indicator.
		IcsIndicator indicator = mMenuIndicator;
		indicator.setSize(newWidth, indicatorHeight);
		indicator.setPos(0, getH() - indicatorHeight);
		indicator.disable();

		//set the size for the  main menu
		MainMenuLayer mainMenu = mMainMenuLayer;
	
		// The grid fills the space between the tab bar and the indicator. For example, with H
		// 1280, status bar 50, tab 100 and indicator 40, the height is 1280-40-100-50 = 1090;
		// placed at y 150, it ends at 1240, exactly where the indicator starts.
		int mainMenuLayerH = getH() - indicatorHeight - tabContainerHeight - tabContainerLayer.getY();
		
		mainMenu.setSize(newWidth, mainMenuLayerH);
		mainMenu.setPos(0, statusBarHeight + tabContainerHeight + padding) ;

		//set the exchange layer's size and positon.
		MainMenuExchangeLayer exchangeLayer = mExchangeLayer;
		exchangeLayer.setPos(0, 0);
		exchangeLayer.setSize(newWidth, tabContainerHeight);
		// The exchange layer covers the top strip from 0,0 and starts hidden.
		exchangeLayer.setVisible(false);

		//set the menu list layer.
		GnMenuListLayer menuListLayer = mMenuListLayer;
		// The list is right-aligned under the tab bar, and its height is item height times child
		// count, so 3 items of 60 give 180.
		menuListLayer.setPos(G.mDisplayWidth - LauncherSettings.GN_MENU_ITEM_WIDTH,statusBarHeight + tabContainerHeight);
		menuListLayer.setSize(LauncherSettings.GN_MENU_ITEM_WIDTH, LauncherSettings.GN_MENU_ITEM_HEIGHT * (menuListLayer.getChildCount()));
		menuListLayer.setVisible(false);
	}

	/**
	 * Copying is not supported here; copy always returns null.
	 */
	@Override
	public SView copy() {
		return null;
	}


	/**
	 * Only the true case does anything, so passing false leaves visibility unchanged. The options
	 * menu is closed first. The layer then either zooms from 2x down to 1x or appears at 1x at
	 * once, and all screens are invalidated once it is fully shown.
	 */
	public void show(boolean bVisible) {
		if (bVisible) {
			if (G.mLauncherActivity != null) {
				G.mLauncherActivity.closeOptionsMenu();
			}
			if (LauncherSettings.bEnableEnterMainMenuAnimator) {
				this.setScaleX(2.0f);
				this.setScaleY(2.0f);
				this.setVisible(bVisible);
				this.getAnimator()
				.sx(2.0f, 1.0f,
						new GnAnimator.AnimatorListenerAdapter() {

							@Override
							public boolean onEnd(GnAnimator anim,
									float value) {
								super.onEnd(anim, value);
								// redraw all screens once the scale animation ends
								G.mEventHandler.invalidateAllScreen();
								return true;
							}

						}).sy(2.0f, 1.0f).start();
			} else {
				this.setScaleX(1.0f);
				this.setScaleY(1.0f);
				this.setVisible(bVisible);

				G.mEventHandler.invalidateAllScreen();
			}
		}
	}
	
	@Override
	public String getTag() {
		return "CategoryMainMenuLayer";
	}

	/**
	 * Handles a dragged view coming back to the main menu. Only a CellUnitSView whose info is an
	 * ApplicationInfo, Shortcut or Folder is restored; null or anything else is ignored.
	 */
	public void childComeBack(SView sv, boolean cancelled){
		if(sv != null){
			final Object info2 = sv.getInfo();
			if( !(sv instanceof CellUnitSView )||
					(!(info2 instanceof ApplicationInfo) &&
							!(info2 instanceof Shortcut) && 
							!(info2 instanceof Folder))){
				return ;
			}
		}else{
			return ;
		}
		MainMenuLayer mmLayer = mMainMenuLayer;


		
		MainMenuDraggingObserver ob = mmLayer.getDraggingObserver();
		
		Cell c = ((CellUnitSView)sv).getCell();
		int cellScreen = c.mScreenId;
		int cellCol = LauncherSettings.MAIN_MENU_COLUMN_NUM;
		int cellRow = LauncherSettings.MAIN_MENU_ROW_NUM;
		// Gives the linear slot across all pages as x + y*columns + screen*columns*rows. With 4
		// columns, 5 rows, screen 1, x 2 and y 3, this gives 2 + 12 + 20 = 34.
		int cellIndex = c.mX + c.mY * cellCol + cellScreen * cellCol * cellRow;  

		// The observer receives a copy of the dragged view, not the view itself. Side drawing is
		// switched off before the restore, and the exchange layer returns to normal after it.
		SView svCopy = sv.copy(); 
		mmLayer.setDrawSide(false, false);
		ob.restoreMainMenu( svCopy , cellIndex);
		mExchangeLayer.restore2Normal();
	}


}
