/*
 * Runs the home-screen desktop: a paged grid of item views, plus a hidden cell-grid overlay, a
 * page indicator and left/right edge images. As a data-model listener, onNotify turns each
 * notification bit into page creation, item views (shortcuts, folders, widgets), screen insertion,
 * deletion or reordering, and effect or loop-mode changes. Every item enters the grid through
 * addSViewItem and leaves through removeSViewItem. Touches reach SelfListener (page background),
 * mChildListener (items) or the resize listener (a widget being resized); horizontal drags drive
 * mScroller, whose factor callbacks move the indicator, wallpaper and native widget layer. Each
 * grid change queues a refresh of cached page snapshots, which are held as soft references per
 * screen.
 */
package com.obtatec.launcher.layers;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.android.internal.util.XmlUtils;
import com.obtatec.launcher.Cell;
import com.obtatec.launcher.Gesture;
import com.obtatec.launcher.LauncherAppWidgetHostView;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.ResultTracker;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.animation.ScrollAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.effect.Effecter;
import com.obtatec.launcher.effect.EffecterFactory;
import com.obtatec.launcher.extra.LinearVibrator;
import com.obtatec.launcher.heavywidget.HeavyWidgetHostView;
import com.obtatec.launcher.layers.submodule.DragHandlerForPushMerge;
import com.obtatec.launcher.layers.submodule.DynamicSearcherWhenPushMerge;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.manager.MCellManager;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.model.Notifications;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.IntPair;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.MHScrollSView;
import com.obtatec.launcher.sview.PagedSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TaoBaoMarketSView;
import com.obtatec.launcher.sview.ViewConnector;
import com.obtatec.launcher.utils.PaceSlower;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DesktopLayer extends Layer implements 
			Model.Listener, Effectee{
	public static final String LOG_TAG = "DesktopLayer";
	
	/**
	 * Bit mask given to the data model on registration and tested first in onNotify; a
	 * notification that shares no bit with it is ignored entirely.
	 */
	static final long CONCERN_FLAGS = DataModel.EF_AppShortcut_Create
			| DataModel.EF_Shortcut_Create | DataModel.EF_Widget_Create
			| DataModel.EF_UserFolder_Create | DataModel.EF_Shortcut_List
			| DataModel.EF_AppShortcut_List | DataModel.EF_Widget_List
			| DataModel.EF_UserFolder_List | DataModel.EF_Desktop_Setting_Desktop_Loop_Changed
			| DataModel.EF_Desktop_Setting_DesktopEffects_Changed | DataModel.EF_Add_Screen
			| DataModel.EF_Delete_Screen | DataModel.EF_Clean_UnInstall_Desktop
			| DataModel.EF_Screen_ChangeSequence | DataModel.EF_desktop_already
			| DataModel.EF_desktop_page_count | DataModel.EF_SuperFolder_List;
	
	static final int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
	static final int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
	
	private static final int ADD_WIDGET_MIN_SPAN = 600;

	/**
	 * Created in initChilds; its pages are added only by onNotify, so it has no pages until the
	 * first page-count notification arrives.
	 */
	private PagedSView mDesktop = null;
	/**
	 * Set once the first page-count notification has built the pages; SelfListener.onScrollStart
	 * refuses to start page scrolling until then, and reset clears it.
	 */
	private boolean mInit = false;

	/**
	 * Horizontal page-scroll animator. SelfListener feeds it drag deltas, and it reports scroll
	 * progress through mFactorListener.
	 */
	private ScrollAnimator mScroller = new ScrollAnimator();
	/**
	 * Held for the Effectee interface: setEffecter stores it and getEffecter returns it.
	 */
	private Effecter mEffecter;
	/**
	 * Starts at 0, so a desktop-effect notification carrying style 0 does not replace the
	 * scroller's effecter.
	 */
	private int mCurEffectStyle = 0;
	
	/**
	 * Given the first chance at every drag; only movement it does not claim becomes page
	 * scrolling.
	 */
	private Gesture mGesture = new Gesture();
	private DesktopDraggingObserver mDragObserver;

	private boolean isLongPress = false;
	/**
	 * Replaced by a new instance on each page-count notification. The child, back-seat and resize
	 * listeners forward scroll events to it, so they rely on that notification having arrived.
	 */
	public SelfListener mSelfListener;
	
	/**
	 * Trigger listener set on every desktop page, so it receives touches on empty page areas. It
	 * also receives the scroll events that the item listeners forward.
	 */
	class SelfListener implements SView.TriggerListener{
		private boolean mbScrolled = false;//记录Desktop本身trigger触发的Scroll
		
		@Override
		public String getTag() { return "DesktopLayer-SelfListener"; }
		
		@Override
		public boolean onClick(SView sv, int x, int y) {
			Debug.t("onClick");
			return false;
		}

		@Override
		public boolean onScroll(SView sv, float totalDx,
				float totalDy, float dx, float dy) {
			Debug.t("onScroll");
			// Gesture tracking gets first refusal. Only when onTrack declines does the horizontal
			// delta move the pages; the vertical delta is dropped.
			if(! mGesture.onTrack(sv, totalDx, totalDy, dx, dy)){
				mbScrolled = true;
				mScroller.scrollFromCurPoint(dx, 0);
			}
			return true;
		}

		@Override
		public boolean onLongClick(SView sView, int x, int y) {
			Debug.t("onLongClick");
			return false;
		}

		@Override
		public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
			Debug.t("onFiling");
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
			Debug.t("onScrollEnd");

			// Steps run in a fixed order: cancel any tracked gesture after a long press, hold the
			// page if the gesture was vertical, close gesture tracking, and only then settle the
			// page scroll. endScroll runs only if onScroll actually scrolled.
			if ( isLongPress ){
				mGesture.onTrackCancel();
				isLongPress = false;
			}

			if ( mGesture.isGestureUporDown() ){
				mScroller.stayForCurrentScroll();
			}
			mGesture.onTrackEnd(sView, dx, dy, vx, vy);
			if (mbScrolled) {
				mScroller.endScroll(dx , 0.0f, vx, vy);
				mbScrolled = false;
			}
			return true;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
			// Only cancel reason 1 is acted on: the scroller stops and gesture tracking resets.
			// Other reasons leave both running.
			if (cr == 1) {
				Log.d("edit", "press cancel PSCR_CANCEL_EVENT");
				mScroller.stop();
				mGesture.reset();
			}
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			Debug.t("onPress");

			// While the edit-mode layer exists, the press is not consumed. Otherwise any widget
			// left in resize mode is returned to normal.
			if (LayerManager.getEditModeLayer() != null){
				return false;
			}
			undoEditWidget(sView);
			return true;
		}
		
		@Override
		public void onLongPress(SView sView, int x, int y) {
			// in guest mode ,not enter edit layer
			if(!G.mGioneeGuestModeEnabled){
				Utilities.vibratorForLongPress(false);
				EditModeLayer.open();
			}
		}
		
		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			Debug.t("onScrollStart");

			// The gesture is reset on every new drag. If it does not claim the start, the start
			// delta is replayed as the first scroll, with the total equal to the delta. Before
			// initialisation finishes, nothing scrolls.
			mGesture.reset();
			if (!mGesture.onTrackStart(sView, dx, dy)) {
				if (!desktopInitFinish()) return;//初始化没有完成前不接受用户滚屏操作
				onScroll(sView, dx, dy, dx, dy);
			}
		}
		
		@Override
		public String toString() {
			return "SelfListener";
		}
	};

	/**
	 * Filled once by initHeavyWidgetMap in the constructor, read by addChild(Widget) and cleared
	 * by reset.
	 */
	private HashMap<String,String> mHeavyWidgetMap = new HashMap();	//key为WidgetClass,value为对应的创建者HeavyWidgetCreator
	/**
	 * Filled once by initRestrictWidgetMap; addChild(Widget) rejects a widget whose stored count
	 * exceeds this limit.
	 */
	private HashMap<String,Integer> mRestrictWidgetMap = new HashMap();	//key为WidgetClass,value为最大限制数
	/**
	 * Cell-grid overlay covering the desktop area. It starts hidden and disabled, and
	 * setCellLineLayer shows it at half alpha.
	 */
	private ContainerLayer mContainerLayer;
	/**
	 * Edge image on the right. It is hidden at creation, and setDrawSide toggles it together with
	 * mLeftSide.
	 */
	private ImageSView mRightSide;

	private ImageSView mLeftSide;

	
	/**
	 * The order of steps matters. The data-model listener is registered first. initChilds must
	 * create mDesktop before the trigger mode is reset on its scroll view. The scroller is wired
	 * to this layer as scrollee and factor source. mDragObserver is created last, and pages built
	 * later in onNotify copy its current dragging callback.
	 */
	public DesktopLayer() {
		G.mDataModel.registerListener(CONCERN_FLAGS, this);		
		initChilds();
		initHeavyWidgetMap();
    	initRestrictWidgetMap();
		mScroller.init(220, 380);
		mScroller.setScrollee(this);
		mScroller.setonFactorChange(mFactorListener);
		
		mDesktop.getMHScrollSView().revertToDefaultTriggerMode();
		
		mDragObserver = new DesktopDraggingObserver();
	}

	private IcsIndicator mIndicatorLayer;
	private TaoBaoMarketSView mTaoBaoMarket;
	public NativeVirtualLayer mNVLayer;
	/**
	 * Plain FrameLayout that hosts the virtual parents of widget ViewShadows. addChild(Widget)
	 * creates it lazily, addSViewItem and removeSViewItem attach and detach views, and
	 * updateNativeLayer shifts it to follow the current page.
	 */
	public static class NativeVirtualLayer extends FrameLayout{
		public NativeVirtualLayer(Context context) {
			super(context);
		}
	}

	public TaoBaoMarketSView getTaoBaoMarket() {
		return mTaoBaoMarket;
	}
	
	public PagedSView getDesktopSView() {
		return mDesktop;
	}
	
	/**
	 * The widget currently in resize mode. goResizeWidgetMode sets it and undoEditWidget clears
	 * it; only one is tracked at a time.
	 */
	AppWidgetResizeLayer mCurAppWidgetResizeLayer;
	/**
	 * Takes the widget out of resize mode. The given view is used if it is a resize layer,
	 * otherwise the tracked one. The tracked reference is cleared before the child check, so even
	 * a null return leaves nothing tracked. On success the wrapped widget is returned after being
	 * put back in the grid at its own cell.
	 */
	public SView undoEditWidget(SView sView) {
		AppWidgetResizeLayer wrl = null;
		if (sView != null && sView instanceof AppWidgetResizeLayer) {
			Debug.t("undoEditWidget");
			wrl = (AppWidgetResizeLayer)sView;
		} else if (mCurAppWidgetResizeLayer != null){
			wrl = mCurAppWidgetResizeLayer;
		}
		
		if ( wrl != null ){
			mCurAppWidgetResizeLayer = null;
			wrl.disable();
			SView ws = wrl.getWidgetSV();
			// The widget is disabled here; addSViewItem enables it again with mChildListener when
			// it returns to the grid.
			ws.disable();
			if ( wrl.indexOfChild(ws) != -1 ){
				wrl.remove(ws);
			} else {
				return null;
			}
			wrl.hideEditContour();
			// The resize layer must leave the grid before the widget is added back.
			// removeSViewItem also detaches the widget's virtual parent from mNVLayer, and
			// addSViewItem attaches it again.
			removeSViewItem(wrl);
			wrl.reset();	//recycle
			addSViewItem(ws);
			return ws;
		}
		return null;
	}
	
	/**
	 * Reads the heavy_widgets_config XML into class-name to creator-name pairs. For each
	 * heavy-widget element, all attributes go into a scratch map that is cleared per element, then
	 * its className and creator values are stored. For example, className="a.B" creator="a.C"
	 * yields the entry a.B -> a.C. Any exception ends parsing, keeping the entries read so far.
	 */
	private void initHeavyWidgetMap() {
		HashMap<String,String> heavyWidgetMap = mHeavyWidgetMap;
		try {
			 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			 factory.setNamespaceAware(true);
			 XmlPullParser xpp = factory.newPullParser();
		        
			 Utilities.autoInput(xpp, "heavy_widgets_config", G.sRes);
		        int currentDepth = xpp.getDepth();
		        HashMap<String,String> heavyWidgetMapTmp = new HashMap<String,String>();
		        int type = xpp.getEventType();
		        // next() is called before the switch, so the parser's starting event is never
		        // examined. The loop ends on the END_DOCUMENT event.
		        while (type!= XmlPullParser.END_DOCUMENT) {
		        	type = xpp.next();
		            switch (type){
		            	case XmlPullParser.START_TAG:
		            		final String name = xpp.getName();
		            		if ("heavy-widget".equals(name)) {
								heavyWidgetMapTmp.clear();

		            			final int attrCount  = xpp.getAttributeCount();	//在此就assert一下文件格式不好的问题，防止属性Key的中英文拼写错误
		            			for (int i=0; i<attrCount; i++) {
		            				heavyWidgetMapTmp.put(xpp.getAttributeName(i),xpp.getAttributeValue(i));
		            			}
								// Asserts that the element had at least two attributes, so a
								// misspelled key shows up during debugging rather than as a null
								// map entry.
								Debug.asserts(heavyWidgetMapTmp.size()>1);
			            		heavyWidgetMap.put(heavyWidgetMapTmp.get("className"), heavyWidgetMapTmp.get("creator"));
		            		}
		            	break;
		            }
		        }
	    } catch (Exception e) {
	        Debug.tw("Got exception parsing favorites.", e);
	    }
	}
	
	/**
	 * Reads restrict_widget_config into class-name to limit pairs. Each start tag's attributes are
	 * resolved through the Favorite styleable, but only restrict-widget elements are stored. A
	 * limit that Integer.parseInt cannot read throws into the catch and stops all later entries.
	 */
	private void initRestrictWidgetMap() {
		HashMap<String,Integer> restrictWidgetMap = mRestrictWidgetMap;
		XmlResourceParser parser = null;
		try {
			 parser =  G.sRes.getXml(R.xml.restrict_widget_config);
		     AttributeSet attrs = Xml.asAttributeSet(parser);
			 XmlUtils.beginDocument(parser, "restrict-widgets");
		     final int depth = parser.getDepth();
		     
		     int type;
		     // Walks every event under the root element. It stops at the end tag at the root's
		     // depth, or at the end of the document.
		     while (((type = parser.next()) != XmlPullParser.END_TAG ||
		                 parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
		            if (type != XmlPullParser.START_TAG) {
		                continue;
		            }
		            String name = parser.getName();
		            
		            // Styled attributes are resolved for every start tag, before the element name
		            // is checked, and recycled right away.
		            TypedArray typedArray = G.mLauncherApp.obtainStyledAttributes(attrs, R.styleable.Favorite);
	                String className = typedArray.getString(0);
	                String limitStr = typedArray.getString(11);
	                typedArray.recycle();
	            	if ("restrict-widget".equals(name)) {
	            		restrictWidgetMap.put(className,Integer.parseInt(limitStr));
	            	}
		     }
	    } catch (Exception e) {
	        Debug.tw("Got exception parsing favorites.", e);
	    } finally {
	        if (parser != null) {
	            parser.close();
	        }
	    }
	}
	

	public MHScrollSView getScrollView(){
		return mDesktop.getMHScrollSView();
	}

	/**
	 * Builds the fixed children. The paged view spans ROW_NUM cell heights. The indicator sits
	 * just above the desktop bottom, which is the display height minus DEL_LAYER_HEIGHT and the
	 * hotseat. For example, display 1280, DEL 50, hotseat 150 gives a bottom of 1080. With a
	 * 40-pixel indicator, the indicator sits at y 1040, and the edge images are 1040 tall.
	 */
	private void initChilds() {
		int desktopW = G.mDisplayWidth;
		int displayHeight = G.mDisplayHeight;
		int CELL_W = LauncherSettings.CELL_WIDTH;
		int CELL_H = LauncherSettings.CELL_HEIGHT;
		int CELL_ROW = LauncherSettings.ROW_NUM;
		int CELL_COL = LauncherSettings.COLUMN_NUM;
		int desktopH = CELL_H * CELL_ROW;
		
		final int INDICATOR_H = LauncherSettings.INDICATOR_HEIGHT;
		int STATUSBAR_H = LauncherSettings.DEL_LAYER_HEIGHT;
		int HOTSEAT_H = LauncherSettings.HOT_SEAT_HEIGHT;
        final int CONTENT_H = displayHeight - STATUSBAR_H;
        final int DESKTOP_H = CONTENT_H - HOTSEAT_H;
		
		mDesktop = new PagedSView();
		mDesktop.setSize(desktopW, desktopH);
		mDesktop.setPos(0, 0);
		mDesktop.setStepChangeListener(mCurPageIndexListener);
		
		// Registers the paged view with MCellManager before any page exists; the static cell
		// queries used in this class go through MCellManager.
		MCellManager.register(mDesktop);
		add(mDesktop);
		
		mContainerLayer = new ContainerLayer();
		mContainerLayer.init();
		mContainerLayer.setLayout(CELL_ROW,CELL_COL,CELL_W,CELL_H);
		mContainerLayer.setPos(0, 0);
		mContainerLayer.setSize(desktopW, desktopH);
		mContainerLayer.setVisible(false);
		mContainerLayer.disable();
		add(mContainerLayer);
		
		mIndicatorLayer = new IcsIndicator();
		mIndicatorLayer.init();
		mIndicatorLayer.setPos(0, DESKTOP_H - INDICATOR_H);
		mIndicatorLayer.setSize(desktopW, INDICATOR_H);
		mIndicatorLayer.disable();
		add(mIndicatorLayer);

		mRightSide = new ImageSView();
		mLeftSide = new ImageSView();

		CDrawable leftCDw = G.getDrawable(R.drawable.gn_page_hover_left_holo);
		CDrawable rightCDw = G.getDrawable(R.drawable.gn_page_hover_right_holo);
		final int leftW = leftCDw.getIntrinsicWidth();
		final int rightW = rightCDw.getIntrinsicWidth();
		
		mLeftSide.setBackground(leftCDw);
		mLeftSide.setSize(leftW, DESKTOP_H - INDICATOR_H);
		mLeftSide.setPos(0,0);
		mLeftSide.setVisible(false);
		mLeftSide.disable();
		add(mLeftSide);
		
		mRightSide.setBackground(rightCDw);
		mRightSide.setSize(rightW, DESKTOP_H - INDICATOR_H);
		// Right-aligned: for a 720-wide display and a 40-wide image, x is 680.
		mRightSide.setPos(desktopW-rightW, 0);
		mRightSide.setVisible(false);
		mRightSide.disable();
		add(mRightSide);
	}
	
	public ContainerLayer getContainerLayer(){
		return mContainerLayer;
	}
	
	/**
	 * Drops a dragged item into place. On the current screen, the view is offset so it appears at
	 * the drop point, then slides back to zero offset in 150 ms. For example, cell x 2 with
	 * 120-pixel cells is at 240; dropped at 200, it starts at translation -40. On another screen,
	 * the desktop just jumps to that page. Both paths vibrate.
	 */
	public void putDownAnim(final SView draggee,int xFrom, int yFrom, 
							final Runnable runnableAfterAnim) {
		final Cell cell = draggee.getCell();
		final int curScreen = getCurPageIndex();

			final int OPEN_DURATION = 150;
			if (cell.mScreenId == curScreen) {
				int cellW = LauncherSettings.CELL_WIDTH;
				int cellH = LauncherSettings.CELL_HEIGHT;
				int offsetX = cell.mX * cellW - xFrom;
				int offsetY = cell.mY * cellH - yFrom;
				Debug.t("offsetX="+offsetX+",offsetY="+offsetY);
				draggee.setTranslationX(-offsetX);
				draggee.setTranslationY(-offsetY);
				GnAnimator anim = draggee.getAnimator();
				anim.x(-offsetX,0).y(-offsetY,0).duration(OPEN_DURATION)
					.start(new GnAnimator.AnimatorStatusListenerAdapter() {
						@Override
						public void onEnd( GnAnimator animator ){
							Debug.t("putDownAnim end");
							if ( runnableAfterAnim != null ){
								runnableAfterAnim.run();
							}
							showCellUnitTextIfNeed(draggee); 
							// Queued only after the slide ends, so cached snapshots redraw the
							// item in its resting position.
							asyncNotifyScreenContentChange(curScreen);
						}
					});
			} else {
				mDesktop.setPageIndex(cell.mScreenId);
				showCellUnitTextIfNeed(draggee);	// animation will change cell text alpha
			}
			
			LinearVibrator linearV = LinearVibrator.getInstance();
			linearV.vibrateForDragDrop();
			Debug.t("putDownAnim");
	}
	
	/**
	 * Moves an item to a desktop cell. An info gets the new cell, is detached from any folder
	 * (container -1, no folder) and is written to the database before the view is added. A view
	 * whose info is not a GnBasicInfo is added unchanged.
	 */
	public void applyNewCell(SView draggee,Cell cell) {
		DataModel dm = G.mDataModel;
		Object obj = draggee.getInfo();
		Log.d("sfolder", "applyNewCell info="+obj);
		if (obj instanceof GnBasicInfo) {
			GnBasicInfo info = (GnBasicInfo)obj;
			info.setCell(cell);				
			info.mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
			info.mFolder = null;
			dm.writeToDBAutoConfig(info,false);
		}
		addSViewItem(draggee);
	}
	
	@Override
	public void onNotify(long changeFlags) {
		if ((CONCERN_FLAGS & changeFlags) != 0) {
			Notifications notifications = G.mNotification;
		
			// desktop page count
			if ((DataModel.EF_desktop_page_count & changeFlags) != 0) {
				long start = System.currentTimeMillis();
				Debug.t("EF_desktop_page_count start="+start);

				
				int pageCount = (Integer)notifications.getNotification(DataModel.EF_desktop_page_count);
				
				// One new listener instance is shared by every page built in this pass and becomes
				// mSelfListener.
				SelfListener selfListener = new SelfListener();
				mSelfListener = selfListener;

				int sreenHome = G.mHomeScreen;
				int taoBaoPageIndex = G.mTaoBaoMarketScreen;
				
				if (LauncherSettings.ENABLE_TAOBAO_MARKET) {
					// An out-of-range index falls back to page 1. For example, with 5 pages a
					// stored index of 7 or -1 becomes 1.
					if ((taoBaoPageIndex >= pageCount)  || taoBaoPageIndex < 0) {
						taoBaoPageIndex = 1;
					}
				}
				int cols = LauncherSettings.COLUMN_NUM;
				int rows = LauncherSettings.ROW_NUM;
				for (int i = 0; i < pageCount; i++) {
					SView page;
					if (LauncherSettings.ENABLE_TAOBAO_MARKET && i == taoBaoPageIndex) {
						page = new TaoBaoMarketSView(cols,rows);
						mTaoBaoMarket = (TaoBaoMarketSView) page;
						mDesktop.addPage(page);
						initTaoBaoMarket(page);
					} else {
						page = mDesktop.newPage();
						setDraggingObserverForPage(page);
					}
					((Layer)page).enable(selfListener, 6);// init desktop and add listener
				}
				Debug.t("pageCount="+pageCount);
				// Jumps to the home screen only after all pages exist, then recomputes the
				// indicator and wallpaper with no scroll offset.
				mDesktop.setPageIndex(sreenHome);
				mIndicatorLayer.setBackground(
						G.sRes.getDrawable(R.drawable.gn_hotseat_track_holo));
				updateIndicator(0.0f);
				updateWallpaper(0.0f);

				if (!mInit) {
					mInit = true;
				}
				
				long end = System.currentTimeMillis();
				Debug.t("EF_desktop_page_count end="+end);
				Debug.t("EF_desktop_page_count totle time is: "+(end-start));
			}
				
			// app shortcut list
			if ((DataModel.EF_AppShortcut_List & changeFlags) != 0) {
				long start = System.currentTimeMillis();
				Debug.t("EF_AppShortcut_List start="+start);
				
				@SuppressWarnings("unchecked")
				ArrayList<AppShortcut> mAppShortcut = (ArrayList<AppShortcut>)notifications.getNotification(DataModel.EF_AppShortcut_List);
				Debug.t("EF_AppShortcut_List="+mAppShortcut);
				for (AppShortcut appShortcut : mAppShortcut) {
					addChild(appShortcut);
				}
				
				long end = System.currentTimeMillis();
				Debug.t("EF_AppShortcut_List end="+end);
				Debug.t("EF_AppShortcut_List totle time is: "+(end-start));
			}
			
			// widget list
			if ((DataModel.EF_Widget_List & changeFlags) != 0) {
				long start = System.currentTimeMillis();
				Debug.t("EF_Widget_List start="+start);
				
				@SuppressWarnings("unchecked")
				ArrayList<Widget> list = (ArrayList<Widget>)notifications.getNotification(DataModel.EF_Widget_List);
				for (Widget widget : list) {
					addChild(widget);
				}
				// Widgets added while the desktop is showing need the show callbacks, since
				// setVisible delivered them before these widgets existed.
				if ( isVisible() ){
					if (G.mHeavyWidgetHostManager != null) G.mHeavyWidgetHostManager.onDesktopShow();
					if (G.mGnWidgetManager != null) G.mGnWidgetManager.onDesktopShow(G.getCurScreenIndex());
				}
				
				
				long end = System.currentTimeMillis();
				Debug.t("EF_Widget_List end="+end);
				Debug.t("EF_Widget_List totle time is: "+(end-start));
			}
			
			// user folder list
			if ((DataModel.EF_UserFolder_List & changeFlags) != 0) {
				long start = System.currentTimeMillis();
				Debug.t("EF_UserFolder_List start="+start);

				@SuppressWarnings("unchecked")
				ArrayList<UserFolder> ufList = (ArrayList<UserFolder>)notifications.getNotification(DataModel.EF_UserFolder_List);
				for (UserFolder uf : ufList) {
					if (uf.mScreen >= mDesktop.getPageCount()) {
						//目标屏大于系统有的屏数，此数据项不处理
						continue;
					}
					addChild(uf);
				}
				
				long end = System.currentTimeMillis();
				Debug.t("EF_UserFolder_List end="+end);
				Debug.t("EF_UserFolder_List totle time is: "+(end-start));
			}
			
			// super folder list
			if ((DataModel.EF_SuperFolder_List & changeFlags) != 0) {
				long start = System.currentTimeMillis();
			
				Log.d("sfolder","EF_SuperFolder_List start="+start);
				
				@SuppressWarnings("unchecked")
				ArrayList<SuperFolder> ufList = (ArrayList<SuperFolder>)notifications.getNotification(DataModel.EF_SuperFolder_List);
				for (SuperFolder sf : ufList) {
					if (sf.mScreen >= mDesktop.getPageCount()) {
						//目标屏大于系统有的屏数，此数据项不处理
						continue;
					}
					addChild(sf);
				}
				
				long end = System.currentTimeMillis();
				Log.d("sfolder","EF_SuperFolder_List end="+end);
				Log.d("sfolder","EF_SuperFolder_List totle time is: "+(end-start));
			}
			
			// shortcut list
			if ((DataModel.EF_Shortcut_List & changeFlags) != 0) {
				@SuppressWarnings("unchecked")
				ArrayList<Shortcut> list = (ArrayList<Shortcut>)notifications.getNotification(DataModel.EF_Shortcut_List);
				for (Shortcut shortcut : list) {
					addChild(shortcut);
					Log.d("taobao2", "add shortcut.........");
				}
			}
			
			// shortcut create
			if ((DataModel.EF_Shortcut_Create & changeFlags) != 0) {
				Shortcut shortcut = (Shortcut)notifications.getNotification(DataModel.EF_Shortcut_Create);
				addChild(shortcut);
			}

			// app shortcut create
			if((DataModel.EF_AppShortcut_Create & changeFlags) != 0){
				AppShortcut appShortcut = (AppShortcut) notifications.getNotification(DataModel.EF_AppShortcut_Create);
				addChild(appShortcut);
			}

			// user folder create
			if((DataModel.EF_UserFolder_Create & changeFlags) != 0){
				UserFolder userFolder = (UserFolder) notifications.getNotification(DataModel.EF_UserFolder_Create);
				Debug.t("EF_UserFolder_Create");
				// A created folder aimed past the last page is dropped without a view.
				if (userFolder.mScreen < mDesktop.getPageCount()) {
					addChild(userFolder);
				}
			}

			// widget create
			if ((DataModel.EF_Widget_Create & changeFlags) != 0) {
				Debug.t("EF_Widget_Create");
			    Widget winfo = (Widget)notifications.getNotification(DataModel.EF_Widget_Create);
			    addChild(winfo);
			}

			// uninstalled apps
			if ((DataModel.EF_Clean_UnInstall_Desktop & changeFlags) != 0) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> objList = (ArrayList<Object>)notifications.getNotification(DataModel.EF_Clean_UnInstall_Desktop);
				// An empty list is skipped.
				if (objList.size() > 0)
					clearUnInstallListFromDesktop(objList);
			}

			// add screen
			if ((DataModel.EF_Add_Screen & changeFlags) != 0) {
				final int screenNum = (Integer)notifications.getNotification(DataModel.EF_Add_Screen);// new screen count
				// The new page is appended at the end with newPage, and it gets the same drag
				// observer and self listener as the pages built at start-up.
				Debug.asserts(screenNum == (mDesktop.getPageCount()+1));
				
				SView sv = mDesktop.newPage();
				setDraggingObserverForPage(sv);
				
				if(sv instanceof Layer){
					((Layer)sv).enable(mSelfListener,6);
				}

				Debug.asserts(mDesktop.getPageCount()==screenNum);
				
				updateIndicator(0.0f);
				updateWallpaper(0.0f);
				updateNativeLayer(0.0f);
				if (LauncherSettings.ENABLE_TAOBAO_MARKET) {
					updateTaoBaoMarketInfo();
				}
			}
			// EF_Delete_Screen
			if ((DataModel.EF_Delete_Screen & changeFlags) != 0) {
				Debug.t("EF_Delete_Screen");
				
				// mP1 is the index being deleted. Items on every later page, including items
				// inside folders, have their screen number lowered by one before the page goes.
				// For example, deleting screen 1 of 4 moves items on 2 and 3 to 1 and 2.
				IntPair pair = (IntPair)notifications.getNotification(DataModel.EF_Delete_Screen);
				int screenIndex = pair.mP1;
				final int screenCount = mDesktop.getPageCount();
				Debug.t("screenIndex="+screenIndex+",screenCount="+screenCount);
				
				for (int i = screenIndex+1; i < screenCount; i++) {
					// Every page after the deleted one is cast to SGridSView.
					ArrayList<SView> svList = ((SGridSView)mDesktop.getPage(i)).getAllSViews();
					Debug.t("i="+i+",svList.size="+svList.size());
					for (SView sv : svList) {
						Debug.asserts(sv.getInfo() instanceof GnBasicInfo);
						GnBasicInfo info = (GnBasicInfo)sv.getInfo();
						Debug.t("info="+info);
						info.mScreen--;	
						Debug.t("info="+info);
						if (info instanceof Folder) {
							Folder folder = (Folder)info;
							int size = folder.getSize();
							for (int j = 0; j < size; j++) {
								GnBasicInfo g = (GnBasicInfo)folder.getItem(j);
								g.mScreen--;
							}								
						}
					}
				}
				SGridSView page = (SGridSView) mDesktop.getPage(screenIndex);
				ArrayList<SView> children = page.getAllSViews();
				// Children of the deleted page leave the grid (detaching widget shadows and
				// clearing callbacks) and are reset before the page itself is emptied, disabled
				// and deleted.
				for ( SView child : children ){
					removeSViewItem(child);
					child.reset();
				}
				page.removeAllChildren();
				page.disable();
				mDesktop.delPage(screenIndex);
				// Must follow delPage, because deleteSnapShotOfScreen reads the reduced page
				// count.
				deleteSnapShotOfScreen(screenIndex);
				
				updateIndicator(0.0f);
				updateWallpaper(0.0f);
				updateNativeLayer(0.0f);
				if (LauncherSettings.ENABLE_TAOBAO_MARKET) {
					updateTaoBaoMarketInfo();
				}
			}

			// EF_Swap_Screen
			if ((DataModel.EF_Screen_ChangeSequence & changeFlags) != 0) {
				int[] changeSequence = (int[]) notifications.getNotification(DataModel.EF_Screen_ChangeSequence);
				applyScreenChangeSequence(changeSequence);
				if (LauncherSettings.ENABLE_TAOBAO_MARKET) {
					updateTaoBaoMarketInfo();
				}
			}

			// desktop effect
			if((DataModel.EF_Desktop_Setting_DesktopEffects_Changed & changeFlags) != 0){
				// The style arrives as a string; if it is not a number, NumberFormatException
				// propagates out of onNotify.
				int style = Integer.parseInt((String)notifications.getNotification(DataModel.EF_Desktop_Setting_DesktopEffects_Changed));
				setEffectStyle(style);
			}
			
			// loop mode
			if((DataModel.EF_Desktop_Setting_Desktop_Loop_Changed & changeFlags) != 0){
				final boolean mIsLoopMode = (Boolean)notifications.getNotification(DataModel.EF_Desktop_Setting_Desktop_Loop_Changed);
				Debug.m("mIsLoopMode = " +mIsLoopMode);
				mScroller.setLoopMode(mIsLoopMode);
			}
			// replace widget
			if ((DataModel.EF_desktop_already & changeFlags) != 0) {
				boolean needReplaceFlag = (Boolean)(notifications.getNotification(DataModel.EF_desktop_already));
				if (needReplaceFlag){
					replaceWidget();
				}
			}
		}
	}
	/**
	 * Posted to the event handler, and it acts only while G.mUpdateDeprecatedWidget is set. For
	 * each old-to-new component mapping whose new provider is known, every recorded cell that held
	 * the old widget gets a new widget at the nearest free cell sized for the new provider. If
	 * none could be placed, one goes on the home screen instead. New widgets are written to the
	 * database and announced with the widget-list bit, so onNotify adds their views.
	 */
	private void replaceWidget() {
		G.mEventHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("xml", "mUpdateDeprecatedWidget = "+G.mUpdateDeprecatedWidget);
				if ( G.mUpdateDeprecatedWidget ) {
					final int w = LauncherSettings.CELL_WIDTH;
					final int h = LauncherSettings.CELL_HEIGHT;
					DataModel dm = G.mDataModel;
					ContentResolver cr = G.mLauncherApp.getContentResolver();
					ArrayList<HashMap<ComponentName, ComponentName>> replaceWidgetMapList = DataModel.getReplaceWidgetMapList();
					ArrayList<DataModel.ReplaceInfo> replaceCellList = dm.getReplaceCellList();
					ArrayList<Widget> widgetList = new ArrayList<Widget>();
					for (int j = 0;j < replaceWidgetMapList.size();j++){
						HashMap<ComponentName, ComponentName> replaceWidgetMap = replaceWidgetMapList.get(j);
						for ( Map.Entry<ComponentName,ComponentName> entry : replaceWidgetMap.entrySet()){
							ComponentName key = entry.getKey();
							final String oldPkg = key.getPackageName();
							final String oldCls = key.getClassName();
							ComponentName value = entry.getValue();
							final String newPkg = value.getPackageName();
							final String newCls = value.getClassName();
							AppWidgetProviderInfo appWidget = DataModel.getAppWidgetProviderInfo(newPkg, newCls);
							if (appWidget != null){
								final int spanX = Widget.estimateSpan(appWidget)[0];
								final int spanY = Widget.estimateSpan(appWidget)[1];
								int i = 0;
								for ( DataModel.ReplaceInfo info : replaceCellList ){
									final String oldPakcageName = info.mOldPackageName;
									final String oldClassName = info.mOldClassName;
									Cell cell = info.mCell;
									if ( oldPkg.equals(oldPakcageName)&&
										 oldCls.equals(oldClassName))
									{
										// Cell coordinates become pixels for the nearest-cell
										// search. For example, cell (1,2) with 120x150 cells
										// searches from (120,300).
										Cell newCell = MCellManager.assignNearestAvailableCell(cell.mScreenId, cell.mX * w, cell.mY * h, spanX, spanY);
										if (newCell != null) {
											Widget widget = new Widget(cr,LauncherSettings.Favorites.CONTENT_URI);
										    widget.setCell(newCell);
										    widget.mWidgetInfo = appWidget;
										    dm.writeToDBAutoConfig(widget, false);
											widgetList.add(widget);
											i++;
										}
									}
								}
								// i counts only successful placements for this mapping, so the
								// home-screen fallback runs only when no recorded cell produced a
								// widget.
								if (i == 0){
									Cell cell = dm.assignCell(G.getScreenCount(), G.mHomeScreen,0,0,spanX,spanY);
								    if (cell != null) {
								    	Widget widget = new Widget(cr,LauncherSettings.Favorites.CONTENT_URI);
									    widget.setCell(cell);
									    widget.mWidgetInfo = appWidget;
									    dm.writeToDBAutoConfig(widget, false);
										widgetList.add(widget);
									}
								}
							}
						}
					}
					if (widgetList.size() > 0) {
						G.mNotification.setAndNotify(DataModel.EF_Widget_List, widgetList);
					}
					// Cleared after the whole pass, so a later replace notification does nothing
					// unless the flag is set again.
					G.mUpdateDeprecatedWidget = false;
				}
			}
		});
	}
	
	/**
	 * Records the index of the first TaoBaoMarketSView page in the data model and in G. This keeps
	 * the stored index right after screens are added, deleted or swapped.
	 */
	private void updateTaoBaoMarketInfo() {
		int pageCount = getPageCount();
		for (int i = 0; i < pageCount; i++) {
			SView page = getPage(i);
			if (page instanceof TaoBaoMarketSView) {
				G.mDataModel.setTaoBaoMarketHome(i);
				G.mTaoBaoMarketScreen = i;
				break;
			}
		}
	}
	
	/**
	 * Each grid page gets its own PageDraggingObserver, stored as a view tag, that shares the
	 * desktop observer's current dragging callback.
	 */
	private void setDraggingObserverForPage(SView page){
		PageDraggingObserver pOb = new PageDraggingObserver();
		pOb.setDraggingCallback(mDragObserver.getCurDraggingCallback());
		page.setTag(R.id.page_dragging_observer, pOb);
	}

	
	/**
	 * Reorders screens. The first entry is overwritten with the second-to-last, so the caller's
	 * array changes; the last entry is never read. For changes [x,2,3,1,y], the copy is
	 * [1,2,3,1,y]: page 2 moves to 1, page 3 to 2, and page 1 to 3. Each moved page's items, and
	 * their folder contents, take the new screen number. Queued snapshot refreshes follow.
	 */
	private void applyScreenChangeSequence(int[] changes) {
		final int SCREEN_WIDTH = G.mDisplayWidth;
		final int length = changes.length;
		final PagedSView desktop = mDesktop;
		Debug.asserts(length>=4, "applyScreenChangeSequence length="+length);
		changes[0] = changes[length - 2];
		// the page at sequence[i] moves to screen sequence[i-1]
		int[] sequence = Arrays.copyOf(changes, length);
		for (int i = 1; i < sequence.length - 1; i++) {
			SView sv = desktop.getPage(sequence[i]);
			int newScreen = sequence[i-1];
			// Pages are placed at newScreen times the display width; desktop.sort() runs once,
			// after every page has its new position.
			sv.setPos(newScreen * SCREEN_WIDTH, 0);
			// A page that is not a grid is moved, but its items keep their screen numbers.
			if (!(sv instanceof SGridSView)) {
				continue;
			}
			ArrayList<SView> svList = ((SGridSView)sv).getAllSViews();
			if (svList.size() <= 0) {
				continue;
			}
			for (SView csv : svList) {
				Object obj = csv.getInfo();
				if (obj instanceof GnBasicInfo) {
					((GnBasicInfo)obj).mScreen = newScreen;
				}
				if (obj instanceof Folder) {
					Folder folder = (Folder)obj;
					int folderSize = folder.getSize();
					if (folderSize > 0) {
						for (int z = 0; z < folderSize; z++) {
							Object item = folder.getItem(z);
							if (item instanceof GnBasicInfo) {
								((GnBasicInfo)item).mScreen = newScreen;
							}
						}
					}
				}
			}		
		}
		desktop.sort();
		for (int i = 1; i < sequence.length - 1; i++) {
			int newScreen = sequence[i-1];
			// Refreshes are queued only for screen numbers that exist after sorting.
			if( newScreen < 0 || newScreen >= mDesktop.getPageCount()){
				continue;
			}
			asyncNotifyScreenContentChange(newScreen);
		}
	}
	
	/**
	 * Removes uninstalled items. An item inside a folder is removed from that folder and the
	 * folder is saved. Otherwise the view at its cell on a grid page leaves the grid and is reset.
	 * Items on screens past the last page are skipped.
	 */
	private void clearUnInstallListFromDesktop(ArrayList<Object> objList) {
		for (Object obj : objList) {
			if (obj instanceof GnBasicInfo) {
				GnBasicInfo info = (GnBasicInfo)obj;
				final int screen = info.mScreen;
				if (screen >= mDesktop.getPageCount()) {
					continue;
				}
				Folder folder = info.mFolder;
				if (folder != null) {
					Debug.x("unrandom","clearUnInstallListFromDesktop folder title = "+folder.getTitle()+" info.title = "+info.getTitle());
					folder.remove(info);
					folder.save(false, false);
				} else {
					SView sv = mDesktop.getPage(screen);
					if (sv instanceof SGridSView ){
						ArrayList<SView> list = new ArrayList<SView>();
						((SGridSView)sv).getSViews(list, info.getCell());
						Debug.asserts(list.size()<=1);
						for ( SView s : list ){
							removeSViewItem(s);
							s.reset();
						}
					}
				}
			} 
		}
	}

	/**
	 * addSViewItem places the view using sv.getCell(), so the info's cell must already be set when
	 * it is attached.
	 */
	private void addChild(Shortcut app) {
		CellUnitSView sv = new CellUnitSView();
		sv.setInfo(app);
		addSViewItem(sv);
	}
	
	private void addChild(UserFolder app) {
		FolderIconSView sv = new FolderIconSView();
		sv.setInfo(app);
		addSViewItem(sv);
	}

	private void addChild(SuperFolder info) {
		FolderIconSView sv = new FolderIconSView();
		sv.setInfo(info);
		addSViewItem(sv);
	}
	
	/**
	 * Places a view at its cell's screen. A resize layer gets the resize listener, and its wrapped
	 * widget is positioned and attached to mNVLayer. Other widget shadows are positioned and
	 * attached the same way, and all other views get mChildListener. The update callback captures
	 * this cell; removeSViewItem clears it, so each re-add installs a fresh one.
	 */
	public void addSViewItem(SView sv) {
		final Cell cell = sv.getCell();
		mDesktop.addSView(cell.mScreenId, sv, cell);
		
		if (sv instanceof AppWidgetResizeLayer){
			AppWidgetResizeLayer resizeLayer = (AppWidgetResizeLayer) sv;
			resizeLayer.enable(mAppWidgetResizeLayerListener, 3);
			setGnWidgetPoi((ViewShadow)resizeLayer.getWidgetSV(),cell);
			onAttachViewShadow((ViewShadow) resizeLayer.getWidgetSV());
		} else {
			if ( sv instanceof ViewShadow ){
				setGnWidgetPoi((ViewShadow)sv,cell);
				onAttachViewShadow((ViewShadow) sv);
			}
			sv.enable(mChildListener);
		}
		sv.setUpdateCallback(new SView.UpdateCallback(){
			@Override
			public void onUpdate(SView sv) {
				asyncNotifyScreenContentChange(cell.mScreenId);
			}
		});
		asyncNotifyScreenContentChange(cell.mScreenId);
	}
	
	/**
	 * Tells the widget manager where a gn widget sits in window coordinates. x is cellX times the
	 * cell width; y adds the desktop's window y and subtracts the status bar height. For example,
	 * cell (1,2) with 120x150 cells, desktop y 75 and status bar 25 gives (120, 350).
	 */
	private void setGnWidgetPoi( SView sv, Cell cell ){
		ViewShadow vs = (ViewShadow) sv;
		if (vs.isGnWidget()){
			int[] desktopLoc = new int[2];
			getLocationInWindow(desktopLoc);
			
			int[] loc = new int[2];
			loc[0] = cell.mX * LauncherSettings.CELL_WIDTH;
			loc[1] = cell.mY * LauncherSettings.CELL_HEIGHT + desktopLoc[1] - LauncherSettings.STATUSBAR_HEIGHT;
			Log.d("x", "loc="+Arrays.toString(loc));
			G.mGnWidgetManager.setGnWigetPoi(vs, loc);
		}
	}

	/**
	 * Does nothing until addChild(Widget) has created mNVLayer.
	 */
	private void onAttachViewShadow(ViewShadow vs) {
		if ( mNVLayer != null ){
			mNVLayer.addView(vs.getVirtualParent());
		}
	}
	
	private void onDettachViewShadow(ViewShadow vs) {

		mNVLayer.removeView(vs.getVirtualParent());
	}
	
	public void removeSViewItem(Cell c) {
		SView sv = mDesktop.getSViewByCell(c);
		removeSViewItem(sv);
	}
	
	/**
	 * Takes a view off the grid without resetting it, so it can be re-added or dragged. Callers
	 * that discard it reset it themselves. Exactly one view is expected at its cell. Widget
	 * virtual parents leave mNVLayer, every view at that cell is deleted from the page, and the
	 * view is disabled and its update callback cleared.
	 */
	public void removeSViewItem(SView sv ){
		Cell cell = sv.getCell();
		ArrayList<SView> list = new ArrayList<SView>();
		SGridSView gridPage = (SGridSView) mDesktop.getPage(cell.mScreenId);
		gridPage.getSViews(list,cell);
		Debug.asserts(list.size() == 1);
		if (sv instanceof ViewShadow) {
			onDettachViewShadow((ViewShadow) sv);
		}
		
		if (sv instanceof AppWidgetResizeLayer){
			AppWidgetResizeLayer resizeLayer = (AppWidgetResizeLayer) sv;
			onDettachViewShadow((ViewShadow)resizeLayer.getWidgetSV());
		}
		
		mDesktop.delSViews(cell.mScreenId,cell);
		sv.disable();
		sv.setUpdateCallback(null);
		
		asyncNotifyScreenContentChange(cell.mScreenId);
	}
	
	/**
	 * For the pages named by the middle entries of a change sequence, passes each gn widget's
	 * current screen number to the widget manager. This keeps the manager in step after screens
	 * are reordered.
	 */
	public void updateGNWidget(int[] changeSequence) {
		for (int i = 1; i < changeSequence.length - 1; i++) {
			SGridSView page = (SGridSView) mDesktop.getPage(changeSequence[i]);
			ArrayList<SView> children = page.getAllSViews();
			for(int j = 0; j < children.size(); j++) {
				if (children.get(j) instanceof ViewShadow) {
					GnBasicInfo info = (GnBasicInfo)children.get(j).getInfo();
					ViewShadow vs = (ViewShadow)children.get(j);
					Widget widgetInfo = (Widget) vs.getInfo();
					if(vs.isGnWidget() && G.mGnWidgetManager !=null) {
						G.mGnWidgetManager.setScreen(vs, info.mScreen);
					}
				}
			}
		}
	}
	
    /**
     * Builds the view for a widget, or returns null. A restricted class whose stored count exceeds
     * its limit is refused with a toast and removed from the database, so a count equal to the
     * limit still passes. A class with a registered creator is built reflectively as a heavy
     * widget. Otherwise it is hosted through the app widget host, with gn widget limit checks
     * before and after hosting.
     */
    public ViewShadow addChild(Widget winfo) {
    	Log.d("add-widget", "winfo1="+winfo);
    	
    	if (mNVLayer == null && G.mLauncherActivity!= null ){
    		mNVLayer = new NativeVirtualLayer(G.mLauncherActivity);
    	}
        
    	DataModel dm = G.mDataModel;
	    AppWidgetProviderInfo providerInfo = winfo.mWidgetInfo;
	    String widgetClassName = providerInfo.provider.getClassName();
	    HashMap<String,String> heavyWidgetMap = mHeavyWidgetMap;
	    HashMap<String,Integer> restrictWidgetMap = mRestrictWidgetMap;
	    
	    if (restrictWidgetMap.containsKey(widgetClassName)) {
	    	int limit = restrictWidgetMap.get(widgetClassName);
	    	int count = dm.getWidgetCount(widgetClassName);
	    	if (count > limit) {
	    		GnToast.showMessage(R.string.widget_limit, providerInfo.label);
	    		dm.removeFromDB(winfo, false);
	    		return null;
	    	}
	    }
	    
	    View view = null;
	    if (heavyWidgetMap.containsKey(widgetClassName)) {	//尝试创建重量级组件
	    	String creatorName = heavyWidgetMap.get(widgetClassName);
		    try {
	    		Class<?> createClass = Class.forName(creatorName); 
	        	Object ocreator = createClass.newInstance();
	            try{
	                Method canAddMethod = createClass.getMethod("canAdd", Context.class, int.class, AppWidgetProviderInfo.class);
		        	Object canAdd = canAddMethod.invoke(ocreator, G.mLauncherActivity, winfo.mWidgetID, providerInfo);
		        	// canAdd is optional. A missing method, a failing call or a null result lands
		        	// in the empty catch and counts as allowed; only a returned false refuses the
		        	// widget.
		        	if (canAdd.equals(false)) {
		        		dm.removeFromDB(winfo, false);
		        		return null;
		        	}
	            }catch(Exception e){
	            	
	            }
	        	Method method = createClass.getMethod("create", Context.class, int.class, AppWidgetProviderInfo.class);
	        	Object v = method.invoke(ocreator, G.mLauncherActivity, winfo.mWidgetID, providerInfo);
		        if ( v != null ) {
		        	Debug.asserts( v instanceof View && v instanceof ViewConnector && v instanceof HeavyWidgetHostView);
		        	view = (View) v;
		        }
			}catch(Exception ex) {
	        	Debug.asserts(false, "ex"+ex);
	        	Log.d("add-widget", "ex",ex);
			}
	    }
	    
	    
	    ViewShadow vs = new ViewShadow();
	    if ( view != null ){
	    	ViewConnector vc = (ViewConnector) view;
	    	vs.setConnector(vc);
	    	if (G.mHeavyWidgetHostManager != null){
	    		G.mHeavyWidgetHostManager.register(vs);
	    	}
            final HeavyWidgetHostView heavyHost = (HeavyWidgetHostView)view;
            // The heavy host learns both the current page and the widget's own screen.
            heavyHost.onScreenChange(getCurPageIndex(),winfo.mScreen);
	    } else {
	    //end of heavy widget initialise	    	
	        boolean canAdd;
	    	if (G.mGnWidgetManager != null) {
	            // An existing instance found for this widget info is checked against the limit
	            // before hosting. When it is over the limit, its showUpToLimit is invoked if
	            // present, and the widget is removed from the database.
	            ViewShadow gnWidgetShadow = G.mGnWidgetManager.findInstanceByWidgetInfo(winfo);
		        if (gnWidgetShadow != null) {
		            Object gnWidget = gnWidgetShadow.getGnWidgetView();
		            if (gnWidget != null) {
		            	canAdd = G.mGnWidgetManager.canAddToGioneeLauncher(gnWidget);
		            	if (!canAdd) {
			            	try {
		            			Method m = gnWidget.getClass().getMethod("showUpToLimit");
		            			m.invoke(gnWidget);
								
							} catch (Exception e) {
							}
			            	dm.removeFromDB(winfo, false);
			            	Log.d("add-widget", "Add Widget failed. 0. limited");
			            	return null;
		            	}
		            }
		        }
	    	}
	    	

	        try {
	        	Log.d("widget", "noraml widget");
				// Any exception while creating the host view returns null without removing the
				// widget from the database.
				LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView)G.mLauncherAppWidgetHost.createView(G.mLauncherApp, winfo.mWidgetID, providerInfo);
				hostView.setAppWidget(winfo.mWidgetID, providerInfo);
				vs.setConnector(hostView);
			} catch (Exception e) {
				Log.d("add-widget", "widget="+winfo,e);
				return null;
			}
	    	
	    	// A hosted gn widget needs the widget manager. Without one, or over the limit, the
	    	// shadow is reset and the widget removed; otherwise it is registered and told its
	    	// screen.
	    	Object gnWidget = vs.getGnWidgetView();
	    	if (gnWidget != null) {
	    		if (G.mGnWidgetManager == null) {
	            	vs.reset();
	            	dm.removeFromDB(winfo, false);
	            	Log.d("add-widget", "Add Widget failed. unknown");
	            	return null;
	    		}
	    		canAdd = G.mGnWidgetManager.canAddToGioneeLauncher(gnWidget);
	            if (!canAdd) {
	            	try {
            			Method m = gnWidget.getClass().getMethod("showUpToLimit");
            			m.invoke(gnWidget);
						
					} catch (Exception e) {
					}
	            	vs.reset();
	            	dm.removeFromDB(winfo, false);
	            	Log.d("add-widget", "Add Widget failed. limited");
	            	return null;
	            }
	            G.mGnWidgetManager.register(vs);
	            G.mGnWidgetManager.setScreen(vs, winfo.mScreen);
	            Log.d("add-widget", "Add Widget success widget="+gnWidget);
	    	}
	    }
		// The info must be set before addSViewItem, which reads the cell from the view.
		vs.setInfo(winfo);
	    addSViewItem(vs);
	    return vs;
    }
	
	private void addChild(AppShortcut app) {
		CellUnitSView sv = new CellUnitSView();
		sv.setInfo(app);
		addSViewItem(sv);
	}

	public void monitorDragArea(DragingLayer dl) {
		monitorDragArea(dl, false);
	}
	
	/**
	 * The drag area spans the grid width plus the display height on each side, and ends at the
	 * display height minus the hotseat. Its top is minus the display height for drags from the
	 * main menu, otherwise this layer's y. For example, with 4 columns of 120, display 1280 and
	 * hotseat 150, the rect is (-1280, y, 1760, 1130).
	 */
	public void monitorDragArea(DragingLayer dl,boolean bDragInFromMainMenu) {
		final int nCols = LauncherSettings.COLUMN_NUM;
		final int more = G.mDisplayHeight;
		final int displayHeight= G.mDisplayHeight;
		int HOTSEAT_HEIGHT = LauncherSettings.HOT_SEAT_HEIGHT;
		final int DESKTOP_HEIGHT = displayHeight - HOTSEAT_HEIGHT;
		Point base = new Point(0, getY());
		Rect rect;
		if (bDragInFromMainMenu) {
			rect = new Rect(-more, 
					-more, 
					CELL_WIDTH*nCols+more, 
					DESKTOP_HEIGHT);
		} else {
			rect = new Rect(-more, 
					getY(), 
					CELL_WIDTH*nCols+more, 
					DESKTOP_HEIGHT);
		}
		mDragObserver.setObserverArea(rect, base);
		dl.registerArea(mDragObserver);
	}
	
	public void unMonitorDragArea(DragingLayer dl) {
		if (mDragObserver != null) {
		    dl.unregisterArea(mDragObserver);
		}
	}

	@Override
	public void setVisible(boolean bVisible) {
		setVisible(bVisible, false);
    }
	
	/**
	 * super.setVisible runs last, so isVisible() still reports the old state. The gn widget
	 * manager is therefore notified only on a real change. Showing registers the drag area and
	 * adds the window flag; hiding reverses both.
	 */
	public void setVisible(boolean bVisible,boolean bDragInFromMainMenu) {
		final DragingLayer dragLayer = LayerManager.getDragLayer();
		final Window win = G.mLauncherActivity.getWindow();
		if (bVisible) {
			if (G.mHeavyWidgetHostManager != null) G.mHeavyWidgetHostManager.onDesktopShow();
			if (G.mGnWidgetManager != null && !isVisible()) { 
				G.mGnWidgetManager.onDesktopShow(G.getCurScreenIndex());
			}
			monitorDragArea(dragLayer, bDragInFromMainMenu);
			win.addFlags(134217728);
		} else {
			if (G.mHeavyWidgetHostManager != null) G.mHeavyWidgetHostManager.onDesktopHide();
			if (G.mGnWidgetManager != null && isVisible() ) {
				G.mGnWidgetManager.onDesktopHide(G.getCurScreenIndex());
			}
			unMonitorDragArea(dragLayer);
			win.clearFlags(134217728);
		}
		
		super.setVisible(bVisible);
	}
	
	/**
	 * Puts an item back into its own folder if the folder no longer contains it. The position
	 * comes from Folder.calcIndexByInfo, and the folder is then saved.
	 */
	public void reAddToFolder(SView sv) {
		Object obj = sv.getInfo();
		if (obj instanceof GnBasicInfo) {
			GnBasicInfo info = (GnBasicInfo) obj;
			Folder folder = info.mFolder;
			if (!folder.contains(info)) {
				int index = Folder.calcIndexByInfo(info);
				Debug.asserts(folder != null,"sv="+sv);
				folder.addAt(info, index);
				folder.save(false,false);
			}
		}
	}
	
	/**
	 * True when a free cell of the item's span exists on the screen.
	 */
	public static boolean canAddToScreen(int screenId, GnBasicInfo info) {
		final int spanX = info.mSpanX;
		final int spanY = info.mSpanY;
		
		Debug.t("canAddToScreen screenId="+screenId);
		Cell cell = MCellManager.searchAvailableCellSeq(screenId,spanX,spanY);
		Debug.t("canAddToScreen cell="+cell);
		return cell != null;
	}
	
	/**
	 * Turns a drag source into an unsaved info with screen 3333, the value childComeBack routes to
	 * position search. Null gives a new 1x1 folder with the default title. An application gives a
	 * 1x1 app shortcut. A widget provider gives a widget with estimated span, or null if it has no
	 * provider. A ResolveInfo gives a shortcut carrying a create-shortcut intent. Any other type
	 * gives null.
	 */
	public static GnBasicInfo rawToGnBasicInfo(Object rawInfo, int type) {
		ContentResolver cr = G.mLauncherApp.getContentResolver();
		GnBasicInfo info = null;
		if (rawInfo == null) {
			UserFolder folder = new UserFolder(cr,LauncherSettings.Favorites.CONTENT_URI);
			info = folder;
			folder.mSpanX = 1;
			folder.mSpanY = 1;
			folder.mScreen = LauncherSettings.EDITMODE_SCREEN;
			folder.mTitle = G.sRes.getText(R.string.folder_name);
		} else {
			if (rawInfo instanceof ApplicationInfo) {
				AppShortcut appShortcut = new AppShortcut(cr,LauncherSettings.Favorites.CONTENT_URI);
				ApplicationInfo app = (ApplicationInfo)rawInfo;
				appShortcut.mIntent = app.mIntent;
				appShortcut.mIcon = app.mIcon;
				appShortcut.mTitle = app.getTitle();
				appShortcut.mScreen = LauncherSettings.EDITMODE_SCREEN;
				appShortcut.mCellX = -1;
				appShortcut.mCellY = -1;
				appShortcut.mSpanX = 1;
				appShortcut.mSpanY = 1;
				info = appShortcut;
			} else if (rawInfo instanceof AppWidgetProviderInfo) {
				AppWidgetProviderInfo widgetProviderInfo = (AppWidgetProviderInfo) rawInfo;
				Log.d("devtag-w", "info="+widgetProviderInfo);
				if (widgetProviderInfo.provider != null) {
					Widget widget = new Widget(cr,LauncherSettings.Favorites.CONTENT_URI);
					int spanX = Widget.estimateSpan(widgetProviderInfo)[0];
					int spanY = Widget.estimateSpan(widgetProviderInfo)[1];
					widget.mSpanX = spanX;
					widget.mSpanY = spanY;
					widget.mScreen = LauncherSettings.EDITMODE_SCREEN;
					widget.mWidgetInfo = widgetProviderInfo;
					return widget;
				}
			} else if (rawInfo instanceof ResolveInfo) {
				final Shortcut shortcut = new Shortcut(cr,LauncherSettings.Favorites.CONTENT_URI);
				shortcut.mScreen = LauncherSettings.EDITMODE_SCREEN;
				shortcut.mCellX = -1;
				shortcut.mCellY = -1;
				shortcut.mSpanX = 1;
				shortcut.mSpanY = 1;
				final ResolveInfo resolveInfo = (ResolveInfo) rawInfo;
				ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				createShortcutIntent.setComponent(cn);

				shortcut.mResolveInfo=resolveInfo;
				shortcut.mIntent=createShortcutIntent;
				return shortcut;
			}
		}
		
		return info;
	}
	
	public static boolean isScreenLocked(int screenIndex){
		final DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		final SGridSView page = (SGridSView) dtLayer.getPage(screenIndex);
		Log.d("lock", "screenIndex="+screenIndex);
		return page.isLocked();
	}
	
	/**
	 * Takes the first free cell for the item's span, locks that cell on the page, and writes the
	 * item to the database. The tracker unlocks the cell on success or failure. When no cell fits,
	 * nothing is written and null is returned.
	 */
	public static Cell addToScreenSequentially(final int screenId,GnBasicInfo info) {
		final DataModel dataModel = G.mDataModel;
		final Cell cell = MCellManager.searchAvailableCellSeq(screenId,info.mSpanX,info.mSpanY);
		final DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		final SGridSView page = (SGridSView) dtLayer.getPage(screenId);
		page.lock(cell);
		ResultTracker tracker = new ResultTracker() {
			@Override
			public void onSuccess() {
				DesktopLayer dtLayer = LayerManager.getDesktopLayer();
				SGridSView page = (SGridSView) dtLayer.getPage(screenId);
				page.unlock(cell);
			}
			@Override
			public void onFail() {
				DesktopLayer dtLayer = LayerManager.getDesktopLayer();
				SGridSView page = (SGridSView) dtLayer.getPage(screenId);
				page.unlock(cell);
			}
		};
		if ( cell != null ){
			info.setCell(cell);
			Debug.asserts(screenId==cell.mScreenId,cell.toString()+",screenId="+screenId);
			dataModel.writeToDBAutoConfig(info,true,true,tracker);
		}
		return cell;
	}
	
	public void setCellLineLayer(boolean isVisible) {
		ContainerLayer cntrLayer = mContainerLayer;
		cntrLayer.setAlpha(0.5f);
		cntrLayer.setVisible(isVisible);
	}
    private void showCellUnitTextIfNeed(SView draggee) {
		if ( draggee instanceof CellUnitSView ){
			((CellUnitSView)draggee).setTextGone(false);
		}
	}
	
	
	public DesktopDraggingObserver getDraggingObserver() {
		return mDragObserver;
	}
	
	public void flashIndicator() {
		mIndicatorLayer.flash();
	}
	
	/**
	 * The hotspot is the display width times (current page minus scroll factor), within 0 to
	 * pageCount times the width. For example, width 720, page 2 and factor 0.25 give 1260 of 0 to
	 * 3600 with five pages.
	 */
	public void updateIndicator(float stepFactor) {
		final int w = G.mDisplayWidth;
		final int pageCount = mDesktop.getPageCount();
		int totalw = pageCount*w;
		IcsIndicator indicator = mIndicatorLayer;
		indicator.setHotspot(0, 
				totalw, 
				(int)(w * (mDesktop.getCurPageIndex() - stepFactor)));
		indicator.setPageCount(pageCount);
	}
	
	/**
	 * Uses the same hotspot formula as updateIndicator, so the wallpaper and indicator move
	 * together.
	 */
	public void updateWallpaper(float stepFactor) {
		final int w = G.mDisplayWidth;
		final int pageCount = mDesktop.getPageCount();
		int totalw = pageCount*w;
		WallpaperProxy proxy = WallpaperProxy.getInstance();
		proxy.setPageCount(pageCount);
		proxy.setHotspot(0, 
				totalw, 
				(int)(w * (mDesktop.getCurPageIndex() - stepFactor)));
	}
	
	/**
	 * Offsets the native widget layer horizontally by the same page-and-factor amount and keeps
	 * its top at this layer's y.
	 */
	public void updateNativeLayer(float stepFactor) {
		if (mNVLayer != null) {
			mNVLayer.setLeft((int)(G.mDisplayWidth*(mDesktop.getCurPageIndex() - stepFactor)));
			mNVLayer.setTop(getY());
		}
	}
	
	public void setPageIndex(int pageIndex) {
		mDesktop.setPageIndex(pageIndex);
	}
	
	public void setPageIndex(int pageIndex,boolean force) {
		mDesktop.setPageIndex(pageIndex, false, true);
	}
	
	/**
	 * Assumes the current page is a grid page.
	 */
	public ArrayList<SView> getCurScreenSVList() {
		ArrayList<SView> svList = ((SGridSView)mDesktop.getPage(mDesktop.getCurPageIndex())).getAllSViews();
		return svList;
	}

	public void setDrawSide(boolean isDrwaRight,boolean isDrawLeft) {
		mRightSide.setVisible(isDrwaRight);
		mLeftSide.setVisible(isDrawLeft);
	}

	public void cancelGesture() {
		
	}

	public boolean desktopInitFinish() {
		return mInit;
	}

	/**
	 * Listener for item views on grid pages. Scroll events go to mSelfListener, so a drag that
	 * starts on an icon still pages the desktop.
	 */
	public SView.TriggerListener mChildListener = new SView.TriggerListener () {

		@Override
		public String getTag() {
			return "DesktopLayer-mChildListener";
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			Debug.t(getTag()+" onClick"+";sv = "+sv+"|sv.info = "+sv.getInfo());
			boolean ret = false;
			// Widget shadows report the click as handled and do nothing here. Any other view is
			// treated as a CellUnitSView and plays the click sound. It then opens a folder, starts
			// a shortcut, or starts an app shortcut; other info types leave the click unhandled.
			if (sv instanceof ViewShadow) {
				ret = true;
			} else {
				G.mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				CellUnitSView appView = (CellUnitSView) sv;
				Object info = appView.getInfo();
				if (info instanceof Folder) {
					FolderLayer.openFolderFromDesktop((Folder) info);
					ret = true;
				}else if(info instanceof Shortcut){
					int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
					int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
					
					int[] loc = new int[2];
					// The launch rect is one cell at the icon's window position. For example, an
					// icon at (240,300) with 120x150 cells gives (240,300)-(360,450).
					sv.getLocationInWindow(loc);
					
					int x1 = loc[0];
					int y1 = loc[1];
					int x2 = x1 + CELL_WIDTH;
					int y2 = y1 + CELL_HEIGHT;
					Rect rect = new Rect(x1, y1, x2, y2);
					final Shortcut item = (Shortcut) info;
					item.startActivity(rect);
					ret = true;
				}else if(info instanceof AppShortcut){
					AppShortcut appShortcut = (AppShortcut)info;
					appShortcut.startActivity();
					ret = true;
				}
			}
			return ret;
		}

		@Override
		public boolean onScroll(SView sv, float totalDx, float totalDy,
				float dx, float dy) {
			Debug.t(getTag()+" onScroll");
			mSelfListener.onScroll(sv, totalDx, totalDy, dx, dy);
			return true;
		}

		@Override
		public boolean onLongClick(SView sView, int x, int y) {
			Debug.t(getTag()+" onLongClick");
			return false;
		}

		@Override
		public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
			Debug.t(getTag()+" onFiling");
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sView, float dx, float dy, int vx,
				int vy) {
			Debug.t(getTag()+" onScrollEnd");
			mSelfListener.onScrollEnd(sView, dx, dy, vx, vy);
			return true;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
			Debug.t(getTag()+" onPressCancel");
			mSelfListener.onPressCancel(sView, x, y, cr);
			
			// Undoes the press highlight and the debug marker set in onPress.
			Utilities.rmIconDecorIfPossible(sView);
			sView.debugId = -1;
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			Debug.t(getTag()+" onPress");
			if (LayerManager.getEditModeLayer() != null){
				return false;
			}
			undoEditWidget(sView);
			
			sView.debugId = 0xbb;	//187
			Utilities.decorIconWithBlueOuterBlurIfPossible(sView);
			
			return true;
		}

		@Override
		public void onLongPress(SView sView, int x, int y) {
			// In guest mode nothing happens. Otherwise the widget managers are told of the drag
			// start. The view leaves the grid without a reset, because it continues as the dragged
			// view handed to the controller.
			if (!G.mGioneeGuestModeEnabled) {
				LinearVibrator linearV = LinearVibrator.getInstance();
				linearV.vibrateForDragStart();
				
				if ( sView instanceof ViewShadow ){
					final ViewShadow vs = (ViewShadow) sView;
					if (vs.isHeavyWidget() && G.mHeavyWidgetHostManager != null) {
						G.mHeavyWidgetHostManager.onDragStart((ViewShadow)sView);
					}
					if (vs.isGnWidget() && G.mGnWidgetManager != null) {
						G.mGnWidgetManager.onDragStart((ViewShadow)sView);
					}
				}
				
				DesktopLayer dl = DesktopLayer.this;
				dl.removeSViewItem(sView);
				G.mController.startDragToDesktop(dl,sView,null);
				sView.stateChange(1);
				sView.setInDragMode(true);
			}
		}

		@Override
		public String toString() {
			return "child Listener";
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			Debug.t(getTag()+" onScrollStart");
			mSelfListener.onScrollStart(sView, dx, dy);
		}		
	};
	
	/**
	 * Listener for the back seats of the TaoBaoMarketSView page. Clicks go to that page, and
	 * scrolls and long presses go to mSelfListener, so a long press opens edit mode rather than
	 * starting a drag.
	 */
	private SView.TriggerListener mBackSeatListener = new SView.TriggerListener () {

		@Override
		public String getTag() {
			return "DesktopLayer-mChildListener";
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			mTaoBaoMarket.onBackSeatClick(sv);
			return false;
		}

		@Override
		public boolean onScroll(SView sv, float totalDx, float totalDy,
				float dx, float dy) {
			Debug.t(getTag()+" onScroll");
			mSelfListener.onScroll(sv, totalDx, totalDy, dx, dy);
			return true;
		}

		@Override
		public boolean onLongClick(SView sView, int x, int y) {
			Debug.t(getTag()+" onLongClick");
			return false;
		}

		@Override
		public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
			Debug.t(getTag()+" onFiling");
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sView, float dx, float dy, int vx,
				int vy) {
			Debug.t(getTag()+" onScrollEnd");
			mSelfListener.onScrollEnd(sView, dx, dy, vx, vy);
			return true;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
			Debug.t(getTag()+" onPressCancel");
			mSelfListener.onPressCancel(sView, x, y, cr);
			sView.debugId = -1;
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			Debug.t(getTag()+" onPress");
			if (LayerManager.getEditModeLayer() != null){
				return false;
			}
			return true;
		}

		@Override
		public void onLongPress(SView sView, int x, int y) {
			mSelfListener.onLongPress(sView, x, y);
		}

		@Override
		public String toString() {
			return "Taobao Listener";
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			Debug.t(getTag()+" onScrollStart");
			mSelfListener.onScrollStart(sView, dx, dy);
		}		
	};
	
	/**
	 * Listener for a widget in resize mode. The press-time cell and span are kept so the widget
	 * can grow back into cells it covered when pressed without an emptiness check.
	 */
	private SView.TriggerListener mAppWidgetResizeLayerListener = new SView.TriggerListener () {
		
		private int mPressCellX;
		private int mPressCellY;
		private int mPressSpanX;
		private int mPressSpanY;

		@Override
		public String getTag() {
			return "DesktopLayer-mAppWidgetResizeLayerListener";
		}
		
		@Override
		public boolean onClick(SView sv, int x, int y) {
			Debug.t(getTag()+" onClick x="+x+",y="+y);
			if ( sv instanceof AppWidgetResizeLayer){
				AppWidgetResizeLayer wrl = (AppWidgetResizeLayer)sv;
				SView ws = wrl.getWidgetSV();
				if ( ws instanceof ViewShadow ){
					((ViewShadow) ws).sendClickEventByForce(x, y);
				}
				undoEditWidget(sv);
			}
			return true;
		}

		@Override
		public boolean onScroll(SView sv, float totalDx, float totalDy,
				float dx, float dy) {
			Debug.t(getTag()+" onScroll x="+dx+",y="+dy+",totalDx="+totalDx+",totalDy="+totalDy);
			// While the edit contour is hidden, the drag pages the desktop. While it shows, the
			// drag resizes the widget one cell at a time.
			AppWidgetResizeLayer wrl = mCurAppWidgetResizeLayer;
			int curScreen = mDesktop.getCurPageIndex();
			if (wrl != null) {
				if (!wrl.isEditContourShown()){
					mSelfListener.onScroll(sv, totalDx, totalDy, dx, dy);
				}else{
					final int CELL_W = LauncherSettings.CELL_WIDTH;
					final int CELL_H = LauncherSettings.CELL_HEIGHT;
					final int ROW = LauncherSettings.ROW_NUM;
					final int COLUMN = LauncherSettings.COLUMN_NUM;
					
					wrl.visualizeResizeForDelta(totalDx,totalDy);
					
					GnBasicInfo info = (GnBasicInfo) wrl.getInfo();
			
					
					int curBaselineW = wrl.getBaselineW();
					int curBaselineH = wrl.getBaselineH();
					
					int curCellX = info.mCellX;
					int curCellY = info.mCellY;
					int curSpanX = info.mSpanX;
					int curSpanY = info.mSpanY;
					
					// The thresholds are half a cell. For example, with 120-pixel cells, a dw of
					// 70 steps one column toward the active border if the column there is free. A
					// dw of -70 steps one column back.
					int dw = curBaselineW - wrl.getWidgetW();
					int dh = curBaselineH - wrl.getWidgetH();
					
					if ( wrl.mLeftBorderActive ){
						if (dw > CELL_W/2 ){
							// Checks the column left of the widget, across its rows. The step is
							// allowed if that column is empty, or if the widget's left edge is
							// right of where it was at press.
							if ( curCellX > 0 ){
								Cell cell = Cell.obtain(curScreen,curCellX-1,curCellY,1,curSpanY);
								Debug.t("mLeftBorderActive cell="+cell);
								if( curCellX > mPressCellX ||
									MCellManager.isEmpty(curScreen, cell))
								{
									Debug.t("mLeftBorderActive+1");
									wrl.resizeWidget(1, 0);
								}
							}
						} else if ( dw < 0 ){
							if ( Math.abs(dw) > CELL_W/2 ){
								Debug.t("mLeftBorderActive-1");
								wrl.resizeWidget(-1, 0);
							}
						}
					} else if ( wrl.mRightBorderActive ) {
						if ( dw > CELL_W/2 ){
							// sX is the first column right of the widget. It must be inside the
							// grid, and either empty or inside the press-time span.
							int sX = curCellX + curSpanX;
							if ( sX < COLUMN ){
								Cell cell = Cell.obtain(curScreen,sX,curCellY,1,curSpanY);
								Debug.t("mRightBorderActive cell="+cell);
								if ( sX < mPressCellX + mPressSpanX ||
										MCellManager.isEmpty(curScreen, cell) 
								   )
								{
									wrl.resizeWidget(1, 0);
								}
							}
						}else if ( dw < 0 ){
							if ( Math.abs(dw) > CELL_W/2 ){
								Debug.t("mRightBorderActive-1");
								wrl.resizeWidget(-1, 0);
							}
						}
					}
					
					// Rows are checked independently of columns, so one move can step both a
					// column and a row.
					if ( wrl.mTopBorderActive ){
						if ( dh > CELL_H/2 ){
							if ( curCellY > 0 ){
								Cell cell = Cell.obtain(curScreen,curCellX,curCellY-1,curSpanX,1);
								Debug.t("mTopBorderActive cell="+cell);
								if ( curCellY > mPressCellY ||
										MCellManager.isEmpty(curScreen, cell)
								   )
								{
									Debug.t(getTag()+",1");
									Debug.t("mTopBorderActive+1");
									wrl.resizeWidget(0, 1);
								}
							}
						} else if ( dh < 0 ){	//减少
							if ( Math.abs(dh) > CELL_H/2 ){
								Debug.t(getTag()+",2");
								Debug.t("mTopBorderActive-1");
								wrl.resizeWidget(0, -1);
							}
						}
					} else if ( wrl.mBottomBorderActive ){
						if ( dh > CELL_H/2  ){
							int sY = curCellY + curSpanY;
							if ( sY < ROW ){
								Cell cell = Cell.obtain(curScreen,curCellX,sY,curSpanX,1);
								Debug.t("mBottomBorderActive cell="+cell);
								if ( sY < mPressCellY + mPressSpanY ||
										MCellManager.isEmpty(curScreen, cell)
								   )
								{
									wrl.resizeWidget(0, 1);
									Debug.t("mBottomBorderActive+1");
								}
							}
						}else if ( dh < 0 ){
							if ( Math.abs(dh) > CELL_H/2 ){
								wrl.resizeWidget(0, -1);
								Debug.t("mBottomBorderActive-1");
							}
						}
					} 
				}
			}
			return true;
		}

		@Override
		public boolean onLongClick(SView sView, int x, int y) {
			Debug.t(getTag()+" onLongClick x="+x+",y="+y);
			return false;
		}
		
		@Override
		public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
			Debug.t(getTag()+" onFiling x="+x+",y="+y);
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
			Debug.t(getTag()+" onScrollEnd x="+dx+",y="+dy+",vx="+vx+",vy="+vy);
			AppWidgetResizeLayer wrl = mCurAppWidgetResizeLayer;
			final int curScreen = mDesktop.getCurPageIndex();
			if (wrl != null) {
				if ( !wrl.isEditContourShown() ){
					undoEditWidget(sView);
					mSelfListener.onScrollEnd(sView, dx, dy, vx, vy);
				} else {
					Cell cellWhenPressing = Cell.obtain(curScreen,mPressCellX,mPressCellY,mPressSpanX,mPressSpanY);
					resizeWidgetResizeLayer(wrl,cellWhenPressing);
				}
			}
			return true;
		}
		
		// Deletes whatever sits at the press-time cell first, since the new cell may overlap it.
		// It then re-adds the resize layer at its current cell, asserting that the screen is
		// unchanged and the cell empty, before ending the resize.
		private void resizeWidgetResizeLayer(AppWidgetResizeLayer wrl,Cell oldCell){
			mDesktop.delSViews(oldCell.mScreenId, oldCell);
			wrl.enable(mAppWidgetResizeLayerListener,3);
			Cell endCell = wrl.getCell();
			Debug.asserts(oldCell.mScreenId == endCell.mScreenId,"curScreen="+oldCell.mScreenId+",endCell.mScreenId="+endCell.mScreenId);
			Debug.asserts(MCellManager.isEmpty(endCell.mScreenId,endCell));
			mDesktop.addSView(endCell.mScreenId, wrl, endCell);
			asyncNotifyScreenContentChange(endCell.mScreenId);
			wrl.endResize();
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
			Debug.t(getTag()+" onPressCancel x="+x+",y="+y);
		}
		
		@Override
		public boolean onPress(SView sView, int x, int y) {
			Debug.asserts(sView instanceof AppWidgetResizeLayer);
			
			AppWidgetResizeLayer wrl = mCurAppWidgetResizeLayer;
			if ( wrl != null ){
				// A press outside the resize region hides the edit contour; onScroll and
				// onScrollEnd branch on that state. The current cell and span are saved in both
				// cases.
				if( !wrl.beginResizeIfPointInRegion(x, y) ){	//other area, not valid
					wrl.hideEditContour();
				}
				
				GnBasicInfo info = (GnBasicInfo) wrl.getInfo();
				mPressCellX = info.mCellX;
				mPressCellY = info.mCellY;
				mPressSpanX = info.mSpanX;
				mPressSpanY = info.mSpanY;
			}
			return true;
		}
		
		@Override
		public void onLongPress(SView sView, int x, int y) {
			Debug.t(getTag()+" onLongPress x="+x+",y="+y);
			AppWidgetResizeLayer wrl = mCurAppWidgetResizeLayer;
			// With the contour hidden, a long press leaves resize mode and then drags the
			// restored widget as mChildListener does.
			if ( wrl != null && !wrl.isEditContourShown() ){
				SView sv = undoEditWidget(sView);
				if ( sv != null ){
					mChildListener.onLongPress(sv,x,y);
				}

			}
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			Debug.t(getTag()+" onScrollStart x="+dx+",y="+dy);
		}
	};
	private PaceSlower mPaceSlower = new PaceSlower(600);
	
	DynamicSearcherWhenPushMerge mDynamicSearcher = new DynamicSearcherWhenPushMerge();
	
	/**
	 * Screens waiting for a snapshot refresh, without duplicates. mUpdateScreenCB drains them and
	 * clears the list only while G.mInited is true.
	 */
	ArrayList<Integer> mScreenIdsForNotify = new ArrayList<Integer> ();
	Runnable mUpdateScreenCB = new Runnable(){
		@Override
		public void run() {
			if ( G.mInited ){
				for ( Integer i : mScreenIdsForNotify ){
					notifyScreenContentChange(i);
				}
				mScreenIdsForNotify.clear();
			}
		}
	};
	/**
	 * Per-screen lists of soft references to snapshot drawables, indexed directly by screen number
	 * across nine slots. Entries whose drawables were collected are pruned as the lists are
	 * walked.
	 */
	ArrayList<SoftReference<CDrawable> >[] mSnapShotList = new ArrayList[9];
	
	/**
	 * A TaoBaoMarketSView page draws its back seats too; other pages are treated as grids. Each
	 * view draws straight onto the canvas.
	 */
	private void drawSingleScreen(int screenId,Canvas c){
		ArrayList<SView> svList = new ArrayList<SView>();
		SView page = mDesktop.getPage(screenId);
		if (LauncherSettings.ENABLE_TAOBAO_MARKET && page instanceof TaoBaoMarketSView) {
			svList = ((TaoBaoMarketSView)page).getAllSViewsWithBackSeats();
		} else {
			svList = ((SGridSView)page).getAllSViews();
		}
		
		if ( svList.size() > 0 ){
			for ( SView sv : svList ){
				sv.draw(c);
			}
		}
	}

	/**
	 * Posts the drain callback only when the queue is empty, so a burst of changes costs one pass.
	 * For example, changes on screens 2, 3 and 2 post once and queue [2, 3].
	 */
	public void asyncNotifyScreenContentChange( int screenId ){
		if ( mScreenIdsForNotify.size() == 0 && mUpdateScreenCB != null){
			post(mUpdateScreenCB);
		}
		if ( !mScreenIdsForNotify.contains(screenId) ){
			mScreenIdsForNotify.add(screenId);
		}
	}
	
	/**
	 * Invalidates every live snapshot of the screen, so each redraws through its validator;
	 * collected references are dropped.
	 */
	public void notifyScreenContentChange(int screenId) {
		ArrayList<SoftReference<CDrawable>> ssList[] = mSnapShotList;
		ArrayList<SoftReference<CDrawable>> list = ssList[screenId];
		if ( list != null ){
			Iterator<SoftReference<CDrawable>> iter = list.iterator();
			while (iter.hasNext()) {
				SoftReference<CDrawable> srDr = iter.next();
				CDrawable dr = srDr.get();
				if (dr == null) {
					iter.remove();
					continue;
				}
				dr.invalidateSelf();
			}
		}
	}
	
	/**
	 * Validator attached to each rendered snapshot. It re-renders its screen into the bitmap on
	 * redraw, and deleteSnapShotOfScreen retargets mScreenId when screens shift.
	 */
	class SnapShotValidator implements CDrawable.Validator{
		int mScreenId = 0;
		int width;
		int height;
		
		SnapShotValidator(int w,int h,int screenId){
			width = w;
			height = h;
			mScreenId = screenId;
		}
		
		public void setScreenId(int screenId) {
			mScreenId = screenId;
		}

		@Override
		public void draw(Bitmap bitmap) {
			Debug.asserts(bitmap.getWidth()==width&&bitmap.getHeight()==height,
					"width="+width+";height="+height+";bitmap.getWidth()="+bitmap.getWidth()+";bitmap.getHeight()="+bitmap.getHeight());
			renderScreenToBitmap(mScreenId, bitmap);
		}

	}
	
	/**
	 * Returns the first live snapshot of exactly this size, pruning collected entries on the way.
	 */
	private CDrawable findSnapShotDrawable(int screenId,int width,int height) {
		ArrayList<SoftReference<CDrawable>> ssList[] = mSnapShotList;
		ArrayList<SoftReference<CDrawable>> list = ssList[screenId];
		if ( list != null ){
			Iterator<SoftReference<CDrawable>> iter = list.iterator();
			while (iter.hasNext()) {
				SoftReference<CDrawable> srDr = iter.next();
				CDrawable drawable = srDr.get();
				if (drawable == null) {
					iter.remove();
					continue;
				}
				Bitmap bmp = drawable.getBitmap();
				Debug.asserts(bmp.isMutable());
				if( bmp.getWidth() == width && bmp.getHeight() == height){
					return drawable;
				}
			}
		}
		return null;
	}
	
	private void recordSnapShotDrawable(CDrawable dr,int screenId) {
		ArrayList<SoftReference<CDrawable>> ssList[] = mSnapShotList;
		ArrayList<SoftReference<CDrawable>> list = ssList[screenId];
		if (list == null) {
			list = new ArrayList<SoftReference<CDrawable>>();
			ssList[screenId] = list;
		}
		
		SoftReference<CDrawable> r = new SoftReference<CDrawable>(dr);
		list.add(r);
	}
	
	
	/**
	 * Runs after delPage, so screenNum is the new count. Slots above the deleted one shift down,
	 * their validators are retargeted, and the top slot is cleared. For example, 5 pages minus
	 * screen 1 gives screenNum 4: slots 2..4 become 1..3, and slot 4 is set to null.
	 */
	private void deleteSnapShotOfScreen(int screenId) {
		ArrayList<SoftReference<CDrawable>>[] ssList = mSnapShotList;
		final int screenNum = mDesktop.getPageCount();
		for (int i = screenId+1; i <= screenNum; i++) {//[ screenId + 1, screenNum]
			ssList[i-1] = ssList[i];
			ArrayList<SoftReference<CDrawable> > items = ssList[i-1];
			if ( items != null ){
				Iterator<SoftReference<CDrawable>> iter = items.iterator();
				while (iter.hasNext()) {
					SoftReference<CDrawable> next = iter.next();
					CDrawable dr = next.get();
					if (dr == null) {
						iter.remove();
						continue;
					}
					SnapShotValidator v = (SnapShotValidator) dr.getValidator();
					v.setScreenId(i-1);
				}
			}
		}
		ssList[screenNum] = null;
	}
	
	/**
	 * Clears the bitmap to transparent, then fits the page (display width by this layer's height)
	 * into it, centred and keeping aspect. For example, 720x1080 into 180x300 scales by 0.25 to
	 * 180x270, with 15 pixels above and below.
	 */
	public void renderScreenToBitmap(int screenId,Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int pageWidth = G.mDisplayWidth;
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0, PorterDuff.Mode.SRC);	//clear
		Matrix scaleMatrix = new Matrix();

		final int[] pos = mPos;
		RectF dst = new RectF(0, 0, width, height);
		RectF src = new RectF(0, 0, pageWidth + 0, pos[3] + 0);
		Debug.asserts(!src.isEmpty());
		scaleMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		
		canvas.setMatrix(scaleMatrix);
		drawSingleScreen(screenId,canvas);
	}
	
	/**
	 * Builds on a cached snapshot of the same size if one is live; otherwise it renders a new
	 * bitmap with a validator for later redraws. Every returned drawable is recorded, so the
	 * screen's list grows by one per call.
	 */
	public CDrawable getScreenSnapShot(int screenId,int width,int height,Bitmap.Config config) {
		Debug.asserts(screenId>=0&&screenId < mDesktop.getPageCount(),"screenId="+screenId+",mDesktop.getPageCount()="+mDesktop.getPageCount());
		CDrawable result = null;
		CDrawable dr = findSnapShotDrawable(screenId,width,height);
		if (dr != null) {
			result = new CDrawable(dr);
		} else {
			SnapShotValidator validator = new SnapShotValidator(width,height,screenId);
			Bitmap bitmap = Bitmap.createBitmap(width, height, config);
			Debug.asserts(bitmap!=null, "width="+width+";height="+height);
			renderScreenToBitmap(screenId, bitmap);
			result = new CDrawable(bitmap);
			result.setValidator(validator);
		}
		result.debugId = screenId;
		recordSnapShotDrawable(result,screenId);
		return result;
	}
	
	public boolean isExistEditWidget () {
		return mCurAppWidgetResizeLayer!= null;
	}


	@Override
	public void init(){
		mDragObserver.setMode(DesktopDraggingObserver.MODE_SCALED);
	}
	
	/**
	 * Checks the 4x4 cell region starting at the grid origin.
	 */
	public boolean isEmpty(int screen) {
		return MCellManager.isEmpty(screen,0,0,4,4);
	}

	@Override
	public SView copy() {
		return null;
	}

	/**
	 * The data-model listener is unregistered first, then listeners, snapshot lists and the
	 * refresh callback are dropped. Once the callback is null, asyncNotifyScreenContentChange no
	 * longer posts. The scroller is stopped before release, and the native layer is emptied.
	 */
	@Override
	public void reset() {
		DataModel dm = G.mDataModel;
		if (dm != null) {
			dm.unregisterListener(this);
		}
		mDragObserver = null;
		mChildListener = null;
		mSelfListener = null;
		mSnapShotList = null;
		mUpdateScreenCB = null;
		mInit = false;
		
		if ( mScroller != null ){
			mScroller.stop();
			mScroller = null;
		}
		super.reset();
		if ( mNVLayer != null ){
			mNVLayer.cancelLongPress();
			mNVLayer.removeAllViews();
			mNVLayer = null;
		}
		if (mHeavyWidgetMap != null) {
			mHeavyWidgetMap.clear();
		}
		if (mRestrictWidgetMap != null) {
			mRestrictWidgetMap.clear();
		}
	}
	
	
	/**
	 * Scratch array that getSchema fills with the column and row counts; it is static, so every
	 * instance shares it.
	 */
	static int[] siTArr = new int[2];
	@Override
	public int getPageContent(int index,SView[][] content) {
		SGridSView page  = ((SGridSView)mDesktop.getPage(index));
		SView[][] svDArray = page.getSViews();
		
		page.getSchema(siTArr);
		final int COL_NUM = siTArr[0];
		final int ROW_NUM = siTArr[1];
		for ( int x = 0; x<COL_NUM;x++ ){
			for ( int y = 0 ; y < ROW_NUM ; y++ ){
				content[x][y] = svDArray[x][y];
			}
		}
		return COL_NUM * ROW_NUM;
	}

	
	/**
	 * The TaoBaoMarketSView page gets its own observer type with the shadow off, the desktop's
	 * dragging callback and push-merge mode 1. Its back seats are wired to mBackSeatListener, and
	 * the activity is told the page is ready.
	 */
	private void initTaoBaoMarket(SView page) {
		TaoBaoMarketSView taoBaoMarket = (TaoBaoMarketSView)page;
		PageDraggingObserver pOb = new TaoBaoMarketDraggingObserver();
		pOb.toggleShadow(false);
		pOb.setDraggingCallback(mDragObserver.getCurDraggingCallback());
		pOb.getPushMerageHandler().setMode(DragHandlerForPushMerge.MODE_PUSH_ONLY);
		page.setTag(R.id.page_dragging_observer, pOb);

		taoBaoMarket.initBackSeat(mBackSeatListener);
		G.mLauncherActivity.onTaoBaoMaketReady(taoBaoMarket);
	}

	/**
	 * Returns a dragged view that was not dropped elsewhere. A folder item goes back into its
	 * folder, and the desktop jumps to that screen. Screen 3333 or 2222 triggers a position search
	 * around the view's centre. Any other screen re-adds the view at its stored cell, with an
	 * optional slide. Drag state is reset in every case.
	 */
	public void childComeBack(SView sv,boolean anim) {
		GnBasicInfo info = (GnBasicInfo) sv.getInfo();
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		int oX = sv.getX();//currentX;
		int oY = sv.getY();//currentY;
		int centerX = sv.getCenterX();
		int centerY = sv.getCenterY();
		
	    DataModel dm = G.mDataModel;
	    int screen = info.mScreen;
		if ( info.mFolder != null ) {
			reAddToFolder(sv);
			mDesktop.setPageIndex(screen);
		} else {
			if ( screen == LauncherSettings.EDITMODE_SCREEN || screen == LauncherSettings.MAIN_MENU_SCREEN ) {
				Cell cell = Cell.obtain();
				// Fills cell with the position found. The return value tells an all-screens-full
				// failure apart from other failures.
				boolean hasAllScreenFull = PageDraggingObserver.findPos(info,centerX, centerY,cell);
				if ( !cell.isEmpty()) {
					// configInfoIfNeeded returns false when no configuration is needed, and the
					// item is then added at once. Otherwise the runnable adds it after
					// configuration.
					boolean configured = dm.configInfoIfNeeded(info,new Runnable() {
						@Override
						public void run() {
							mDragObserver.addItemNoConfig(sv, centerX, centerY,cell);
						}
					});
					if (!configured) {
						mDragObserver.addItemNoConfig(sv, centerX, centerY,cell);
					}
				} else if (hasAllScreenFull){
					dm.showAllScreenFull();
					Debug.m("info.mScreen = " +info.mScreen);
					if ( screen == LauncherSettings.MAIN_MENU_SCREEN ){
						LayerManager.showMainMenuLayer();
					}
				} else if ( info.isNew() ){
					dm.showAddCurScreenFail();
				} else {
					dm.showCurScreenFull();
				}
			} else {
				Debug.asserts(MCellManager.isEmpty(screen,info.getCell()));
				if ( sv instanceof CellUnitSView ){
					((CellUnitSView)sv).setTextGone(false);
				}
				addSViewItem(sv);
				if (anim) {
					final Runnable runnableAfterAnim = new Runnable(){
						@Override
						public void run() {
						}
					};
					// The slide starts from the view's last position relative to the desktop.
					putDownAnim(sv, oX - desktop.getX(), oY - desktop.getY(), runnableAfterAnim);
				}else {
					showCellUnitTextIfNeed(sv);
				}
			}
		}
		mDragObserver.resetDragState();
	}

	/**
	 * 获得当前page
	 * @return 当前page
	 */
	public SGridSView getCurPage(){
		int index = getCurPageIndex();
		return (SGridSView)mDesktop.getPage(index);
	}
	/**
	 * 获得后一个page
	 * @return 如果当前page是最后一个，则返回空，否则返回当前page后面的page
	 */
	public SGridSView getNextPage(){
		int index = getCurPageIndex();
		int pageCount = getPageCount();
		if ( index >= pageCount - 1 ) {
			return null;
		} else {
			return (SGridSView)mDesktop.getPage(index+1);
		}
	}
	/**
	 * 获得前一个page
	 * @return 如果当前page是第一个，则返回空，否则返回当前page前面的page
	 */
	public SGridSView getPrePage(){
		int index = getCurPageIndex();
		if ( index <= 0 ) {
			return null;
		} else {
			return (SGridSView)mDesktop.getPage(index-1);
		}
	}
	
	/**
	 * Only resizable widgets enter resize mode. The widget view leaves the grid and a resize layer
	 * wrapping it takes its cell, becomes the tracked layer, and is corrected once it is in the
	 * grid.
	 */
	public void goResizeWidgetMode(ViewShadow whomResize) {
		Widget winfo = (Widget) whomResize.getInfo();
		if ( winfo.mWidgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE ){
			removeSViewItem(whomResize);
			AppWidgetResizeLayer resizeLy = new AppWidgetResizeLayer(G.mLauncherActivity,whomResize);
			mCurAppWidgetResizeLayer = resizeLy;
			addSViewItem(resizeLy);
			resizeLy.correct();
		}
	}
	
	/**
	 * A new effecter is created only when the style actually changes.
	 */
	private void setEffectStyle(int style) {
		if (mCurEffectStyle != style) {
			mCurEffectStyle = style;
			mScroller.setEffecter(EffecterFactory.creator(style));
		}
	}

	@Override
	public Effecter getEffecter() {
		return mEffecter;
	}

	@Override
	public void setEffecter(Effecter ef) {
		// Links the effecter back to this layer as its effectee.
		mEffecter = ef;
		mEffecter.setEffectee(this);
	}

	@Override
	public void getPageDimens(Effectee.PageDimens dimen) {
		dimen.mWidth = mDesktop.getW();
		// The height is this layer's height, mPos[3], matching the source rect used for snapshots.
		dimen.mHeight = mPos[3];
		dimen.mRowCnt = LauncherSettings.ROW_NUM;
		dimen.mColCnt = LauncherSettings.COLUMN_NUM;
		Debug.f("getPageDimens dimen.w="+dimen.mWidth
				+";height="+dimen.mHeight);
	}

	@Override
	public int getCurPageIndex() {
		return mDesktop.getCurPageIndex();
	}

	@Override
	public int getPageCount() {
		return mDesktop.getPageCount();
	}

	@Override
	public Matrix getEffectMatrix() {
		return mDesktop.getMHScrollSView().getEffectMatrix();
	}

	@Override
	public void onEffectMatrixChange() {
		mDesktop.getMHScrollSView().onEffectMatrixChange();
	}

	@Override
	public void setPageIndexImm(int index) {
		mDesktop.setPageIndex(index);
	}

	/**
	 * After each completed page change: vibrate, realign the indicator, wallpaper and native layer
	 * with no scroll offset, and tell the heavy widget host manager the new page.
	 */
	public MHScrollSView.StepChangeListener mCurPageIndexListener = new MHScrollSView.StepChangeListener () {
		@Override
		public void onStepChanged(int curStep) {
			 LinearVibrator linearV = LinearVibrator.getInstance();
			 linearV.vibrateForScreenChange();

			updateIndicator(0);
			updateWallpaper(0);
			updateNativeLayer(0);
			
			if (G.mHeavyWidgetHostManager != null) G.mHeavyWidgetHostManager.onScreenChange(curStep);
		}
	};

	@Override
	public SView getPage(int index) {
		return mDesktop.getPage(index);
	}

	public void resetPageDraggingState(int pageIndex) {
		mDragObserver.resetPageDraggingState(pageIndex);
	}

    /**
     * Called with the scroll fraction while pages move. The indicator, wallpaper and native layer
     * follow it, and the loop-transition layer receives the same fraction.
     */
    private ScrollAnimator.FactorListener mFactorListener = new ScrollAnimator.FactorListener() {
		@Override
		public void onFactorChange(float factor) {
			updateIndicator(factor);
			updateWallpaper(factor);
			updateNativeLayer(factor);
			updateWallpaperTransition(factor);
		}
		private void updateWallpaperTransition(float factor) {
			final LoopTransitionLayer loopTransitionLayer = LayerManager.getLoopTransitionLayer();
			loopTransitionLayer.setFactor(factor);
		}
	};
}
