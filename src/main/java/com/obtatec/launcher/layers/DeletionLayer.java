/*
 * Provides the bar shown at the top of the launcher while an item is dragged. It is split into a
 * delete target on the left and, only when the dragged item can be uninstalled, an uninstall
 * target on the right. Showing the layer registers a drag observer with the dragging layer, and
 * the observer's hit tests against mLeftRect and mRightRect (set in layout) drive the background
 * highlight, the draggee's colour decorator and frame-by-frame icon animations. A drop on the left
 * removes the item, a drop on the right asks it to uninstall, and any other drop sends it back
 * home; hiding unregisters the observer and slides the bar away.
 */
package com.obtatec.launcher.layers;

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
import com.obtatec.launcher.extra.LinearVibrator;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.DeletionIconInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Uninstallable;
import com.obtatec.launcher.sview.DelIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.BitmapDrawDelegate;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.Arrays;

public class DeletionLayer extends Layer {

	private static final String TAG = "DeletionLayer";
	
	
	/**
	 * Gap passed to both DelIconSView targets through setSpace.
	 */
	private static final int SPACE = 10;
	/**
	 * Highlight states kept in mStatus; setStatus compares against them so repeated drag events
	 * with the same state do no work.
	 */
	private static final int NORMAL = 0;
	private static final int HIGHLIGHT_LEFT =1;
	private static final int HIGHLIGHT_RIGHT =2;
	
	/**
	 * Rectangles in layer coordinates, rebuilt by layout; the drag observer hit-tests the draggee
	 * centre against mLeftRect and mRightRect.
	 */
	Rect mLeftRect = new Rect();
	Rect mRightRect = new Rect();
	Rect mCenterRect = new Rect();

	CDrawable mLeftBGDrawable;
	CDrawable mRightBGDrawable;
	
	CDrawable mLeftBGHighLightDrawable;
	CDrawable mRightBGHighLightDrawable;
	
	CDrawable mCenterDrawable;
	
	DelIconSView mLeftView;
	DeletionIconInfo mLeftInfo;
	
	DelIconSView mRightView; 
	DeletionIconInfo mRightInfo;
	
	String delStr = null;
	String uninstStr = null;
	/**
	 * Last state applied by setStatus; it starts at NORMAL and onPressCancelEvent puts it back to
	 * 0.
	 */
	int mStatus = NORMAL;
	
	boolean mbRightVisible = true;
	boolean mbLeftVisible = true;
	
	/**
	 * Both animators step through icon frames by calling the key frame listener currently attached
	 * with listener(), so the same animator plays either the in or the out sequence.
	 */
	SValueAnimator mDelAnimator = new SValueAnimator(G.mEventHandler);
	SValueAnimator mUninstAinmator = new SValueAnimator(G.mEventHandler);
	KeyFrameListener mDelInKeyFrameListener;
	KeyFrameListener mDelOutKeyFrameListener;
	KeyFrameListener mUninstInKeyFrameListener;
	KeyFrameListener mUninstOutKeyFrameListener;
	/**
	 * Old/Cur pairs record whether a target's in-animation has played; both true means the icon is
	 * at its highlighted frame and must be played back out when the draggee leaves.
	 */
	boolean mLeftOldStatus;
	boolean mLeftCurStatus;
	boolean mRightOldStatus;
	boolean mRightCurStatus;
	/**
	 * Frame images loaded in the constructor; index 0 is the resting icon, restored whenever the
	 * layer is shown.
	 */
	CDrawable[] mLeftAnimatorDrawabels;
	CDrawable[] mRightAnimatorDrawabels;
	static final int DEFAULT_DURATION = 100;
	
	/**
	 * Bridges key frame callbacks from the uninstall animator to the right target's icon.
	 */
	class UninstAminatorKeyFrameListener implements KeyFrameListener.OnKeyFrameListener  {
		@Override
		public void onKeyFrame(int key) {
			setUninstDrawable(key);
		}
	}
	
	/**
	 * Bridges key frame callbacks from the delete animator to the left target's icon.
	 */
	class DelAminatorKeyFrameListener implements KeyFrameListener.OnKeyFrameListener  {
		@Override
		public void onKeyFrame(int key) {
			setDelDrawable(key);
		}
	}
	
	/**
	 * Swaps the left icon to frame key; key must be a valid index into mLeftAnimatorDrawabels,
	 * which the key arrays built in the constructor guarantee.
	 */
	private void setDelDrawable(int key){
		mLeftInfo.setIcon(mLeftAnimatorDrawabels[key]);
	}
	
	private void setUninstDrawable(int key){
		mRightInfo.setIcon(mRightAnimatorDrawabels[key]);
	}
	
	/**
	 * Loads frame images and backgrounds, builds both target views with their first frame, and
	 * creates in and out key frame listeners for each animator.
	 */
	public DeletionLayer() {
		
		Resources res = G.sRes;
		delStr = res.getString(R.string.delete);
		uninstStr = res.getString(R.string.uninstall);
		
		final String packageName = G.mLauncherApp.getPackageName();
		
		// Frame names come from a string array resource and are resolved to drawable ids at run
		// time; a name that resolves to no id leaves a null slot in the frame array.
		final String delAnimatorId[] = res.getStringArray(R.array.del_animator_drawables);
		final int delAnimatorDrawabelslength = delAnimatorId.length;
		mLeftAnimatorDrawabels = new CDrawable[delAnimatorDrawabelslength];
		for (int i = 0; i < delAnimatorDrawabelslength; i++) {
			int id = res.getIdentifier(delAnimatorId[i], "drawable", packageName);
			if(id > 0) {
				mLeftAnimatorDrawabels[i] = G.getDrawable(id);
			}
        }
		
		final String uninstAnimatorId[] = res.getStringArray(R.array.uninst_animator_drawables);
		final int uninstAnimatorDrawabelslength = uninstAnimatorId.length;
		mRightAnimatorDrawabels = new CDrawable[uninstAnimatorDrawabelslength];
		for (int i = 0; i < uninstAnimatorDrawabelslength; i++) {
			int id = res.getIdentifier(uninstAnimatorId[i], "drawable", packageName);
			if(id > 0) {
				mRightAnimatorDrawabels[i] = G.getDrawable(id);
			}
        }
		mLeftCurStatus = mLeftOldStatus = mRightCurStatus = mRightOldStatus = false;
		// Frame 0 of each array is the resting icon, so both frame arrays must have at least one
		// resolvable entry or the width lookups below fail.
		CDrawable leftDrawable = mLeftAnimatorDrawabels[0];
		CDrawable rightDrawable = mRightAnimatorDrawabels[0];
		
		mLeftBGDrawable = G.getDrawable(R.drawable.del_uninst_bg);
		// Left and right share one background and one highlight drawable object.
		mRightBGDrawable = mLeftBGDrawable;
		
		mLeftBGHighLightDrawable = G.getDrawable(R.drawable.del_uninst_bg_highlight);
		mRightBGHighLightDrawable = mLeftBGHighLightDrawable;
		
		mCenterDrawable = G.getDrawable(R.drawable.divider_vertical_dark);
		
		mLeftView = new DelIconSView();
		mLeftView.setBackground(mLeftBGDrawable);
		
		mLeftInfo = new DeletionIconInfo(leftDrawable,delStr);
		mLeftView.setInfo(mLeftInfo);
		mLeftView.setSpace(SPACE);
		mLeftView.setIconWidth(leftDrawable.getIntrinsicWidth());
		
		mRightView = new DelIconSView();
		mRightView.setBackground(mRightBGDrawable);
		
		mRightInfo = new DeletionIconInfo(rightDrawable, uninstStr);
		mRightView.setInfo(mRightInfo);
		mRightView.setSpace(SPACE);
		mRightView.setIconWidth(rightDrawable.getIntrinsicWidth());
		
		// Only the right icon view gets a size hint, taken from the first uninstall frame.
		ImageSView iv = mRightView.getIconView();
		iv.setHintSize(rightDrawable.getIntrinsicWidth(), 
					rightDrawable.getIntrinsicHeight());

		mDelAnimator.duration(DEFAULT_DURATION);
		mUninstAinmator.duration(DEFAULT_DURATION);
		
		// Forward keys 0,1,...,n-1 play the in-animation; the reversed order below plays it back
		// out. With 4 frames the out keys are 3,2,1,0.
		int i = 0;
		int keys[] = new int[delAnimatorDrawabelslength];
		for (i= 0; i < delAnimatorDrawabelslength; i++) {
			keys[i] = i;
        }
		mDelInKeyFrameListener = 
			KeyFrameListener.ofInt(new DelAminatorKeyFrameListener(), keys);
		
		for (i= 0; i < delAnimatorDrawabelslength; i++) {
			keys[i] = delAnimatorDrawabelslength - i - 1;
        }
		mDelOutKeyFrameListener = 
			KeyFrameListener.ofInt(new DelAminatorKeyFrameListener(), keys);
		int keys1[] = new int[uninstAnimatorDrawabelslength];
		for (i= 0; i < uninstAnimatorDrawabelslength; i++) {
			keys1[i] = i;
        }
		
		mUninstInKeyFrameListener = 
			KeyFrameListener.ofInt(new UninstAminatorKeyFrameListener(), keys1);
		
		for (i= 0; i < uninstAnimatorDrawabelslength; i++) {
			keys1[i] = uninstAnimatorDrawabelslength - i -1;
        }
		mUninstOutKeyFrameListener = 
			KeyFrameListener.ofInt(new UninstAminatorKeyFrameListener(), keys1);

		
		
	}
	
	/**
	 * Records the flag used by onDraw and the hit tests and hides the left view; no relayout
	 * happens here.
	 */
	public void setLeftVisible(boolean bVisible) {
		mbLeftVisible = bVisible;
		mLeftView.setVisible(bVisible);
	}
	
	/**
	 * Relayout is needed because hiding the right target gives the full width to the left one.
	 */
	public void setRightVisible(boolean bVisible) {
		mbRightVisible = bVisible;
		mRightView.setVisible(bVisible);
		// 重新调整左右区域尺寸
		layout();
	}
	
	/**
	 * Called with the dragged item's info: the layer is shown and the uninstall target stays
	 * hidden unless the info is Uninstallable and reports it can be uninstalled.
	 */
	public void react2AttachInfo(Object attachInfo) {
		setVisible(true);
		setRightVisible(false);
		if(attachInfo instanceof Uninstallable) {
			Uninstallable obj = (Uninstallable)attachInfo;
			if(obj.canUninstall()) {
				setRightVisible(true);
			}
		} 
	}

	/**
	 * Puts both backgrounds and all animation flags back to their idle values without running any
	 * out-animation or touching the draggee's decorator.
	 */
	public void onPressCancelEvent() {
		mLeftView.setBackground(mLeftBGDrawable);
		mRightView.setBackground(mRightBGDrawable);
		mLeftCurStatus = false;
		mLeftOldStatus = false;
		mRightCurStatus = false;
		mRightOldStatus = false;
		mStatus = 0;
	}
	
	@Override
	public void onDraw(Canvas c){
		// Visibility flags, not the views' own state, decide what is drawn.
		if(mbLeftVisible) {
			mLeftView.draw(c);
		}
		if(mbRightVisible) {
			if(mbLeftVisible) {
				mCenterDrawable.setBounds(mCenterRect);
				mCenterDrawable.draw(c);
			}
			mRightView.draw(c);
		}
	}
	
	// 重写 Layer.layout() 重新布局
	@Override
	public void layout() {
		super.layout();
		
		// mPos holds x, y, width and height; w and h are the right and bottom rectangle edges
		// below.
		int w = mPos[2];
		int h = mPos[3];
		// The left target is forced visible whenever the right one is hidden, so the layout never
		// has both hidden.
		if(!mbRightVisible) {
			setLeftVisible(true);
		}
		
		if(mbRightVisible && mbLeftVisible) {
			// Each side gets (w - divider)/2 and the centre gets the rest. With w 720 and a 2 px
			// divider: left 0..359, centre 359..361, right 361..720; an odd leftover pixel goes to
			// the centre.
			int centerSize = mCenterDrawable.getIntrinsicWidth();
			int spanSpace = (w - centerSize)/2;
			int leftSpace = spanSpace;
			int rightSpace = spanSpace;
			int leftSize = w - leftSpace - rightSpace;
			
			mLeftRect.set(0, 0, leftSpace, h);
			mCenterRect.set(leftSpace, 0, leftSpace+leftSize, h);
			mRightRect.set(leftSpace+leftSize, 0, w, h);
		} else if(!mbRightVisible && mbLeftVisible){
			mLeftRect.set(0,0, w, h);
		} else if(mbRightVisible && !mbLeftVisible){
			mLeftRect.set(0,0,0,0);
			mRightRect.set(0,0, w, h);
		}
		
		mLeftView.setPos(mLeftRect.left, mLeftRect.top);
		mLeftView.setSize(mLeftRect.width(), mLeftRect.height());

		mRightView.setPos(mRightRect.left, mRightRect.top);
		mRightView.setSize(mRightRect.width(), mRightRect.height());
	}
	
	@Override
	public void setSize(int w, int h){
		super.setSize(w, h);
	}
	
	@Override
	public String getTag() {
		return TAG;
	}

	
	/**
	 * How far the drag area reaches past the layer's edges: the display height in pixels.
	 */
	public int getDragAreaExtendedSpan() {
		return G.mDisplayHeight;
	}
	
	/**
	 * Registers the observer over the layer grown by the span on left, top and right but not
	 * below. With pos [0,0,720,100] and a span of 1280 the area is (-1280,-1280,2000,100).
	 */
	public void monitorDragArea(DragingLayer dl) {
		int[] pos = mPos;
		int more = getDragAreaExtendedSpan();
		Debug.t("pos="+Arrays.toString(pos)+";more="+more);
		Point base = new Point(pos[0], pos[1]);
		Rect rect = new Rect(pos[0]-more, pos[1]-more, pos[0]+pos[2]+more, pos[1]+pos[3]);
		mDragObserver.setObserverArea(rect, base);
		Debug.t("rect="+rect);
		dl.registerArea(mDragObserver);
	}
	
	/**
	 * Safe to call when never registered only in that mDragObserver is non-null from construction;
	 * the dragging layer decides what unregistering an unknown area does.
	 */
	public void unMonitorDragArea(DragingLayer dl) {
		if(mDragObserver != null) {
			dl.unregisterArea(mDragObserver);
		}
	}

	private DragingLayer.DraggingObserver mDragObserver = new DragingLayer.DraggingObserver() {
		private String TAG = "Deletion_DragingLayer";
		@Override
		public String getTag() {
			return TAG;
		}
		
		// Hit test has no upper bound on y and reaches the span past the left edge; when the right
		// target is hidden it also reaches the span past the right edge, so the whole width above
		// the layer's bottom counts as delete.
		private boolean draggeeInLeftArea(SView draggee, int centerX, int centerY) {
			Debug.t("centerX ="+centerX  );
			int more = getDragAreaExtendedSpan();
			Rect r = mLeftRect;
			int diff = 0;
			if(!mbRightVisible) diff = more;
			return centerX < (r.right+diff) && centerX > (r.left-more) && centerY < r.bottom;
		}
		
		// Uses the right view's own visibility, so a hidden uninstall target never matches.
		private boolean draggeeInRightArea(SView draggee, int centerX, int centerY) {
			Debug.t("centerX ="+centerX  );
			int more = getDragAreaExtendedSpan();
			Rect r = mRightRect;
			return mRightView.isVisible() && centerX < (r.right+more) && centerX > (r.left) && centerY < r.bottom;
			
		}
		
		// Left is tested first, so a centre matching both sides counts as delete. Entering a side
		// plays its in-animation once, and if the other side was highlighted its out-animation
		// plays at the same time.
		private boolean updateStatus(SView draggee, int centerX, int centerY){
			
			if(draggeeInLeftArea(draggee,centerX,centerY)) {
				Debug.t("updateStatus HIGHLIGHT_LEFT");
				mLeftCurStatus = true;
				if(mLeftCurStatus != mLeftOldStatus){
					Debug.t("in start animator");
					mDelAnimator.listener(mDelInKeyFrameListener);
					mDelAnimator.start();
					mLeftOldStatus = true;
					
					if(mRightOldStatus && mRightCurStatus){
						mUninstAinmator.listener(mUninstOutKeyFrameListener);
						mUninstAinmator.start();
						mRightOldStatus = mRightCurStatus = false;
					}
				}
				
				setStatus(draggee,HIGHLIGHT_LEFT);
			} else if(draggeeInRightArea(draggee,centerX,centerY)){
				mRightCurStatus = true;
				if(mRightCurStatus != mRightOldStatus){
					mUninstAinmator.listener(mUninstInKeyFrameListener);
					mUninstAinmator.start();
					mRightOldStatus = true;
					
					if(mLeftOldStatus && mLeftCurStatus){
						Debug.t("out start animator");
						mDelAnimator.listener(mDelOutKeyFrameListener);
						mDelAnimator.start();
						mLeftOldStatus = mLeftCurStatus = false;
					}
				}
				Debug.t("updateStatus HIGHLIGHT_RIGHT");
				
				setStatus(draggee,HIGHLIGHT_RIGHT);
			} else {
				Debug.t("updateStatus NORMAL");
				// 回到正常状态
				setStatus(draggee,NORMAL);
			}
			return true;
		}

		// Clears the highlight and decorator before acting, then returns whether the drop was
		// accepted; only a right-side drop where uninstall is not possible returns false.
		@Override
		protected boolean onDragDrop(SView draggee, SView shadow,
				int centerX, int centerY) {
			Debug.t("onDragDrop centerX="+centerX+";centerY="+centerY);
			setStatus(draggee,NORMAL);
			boolean accept = true;
			
			LinearVibrator linearV = LinearVibrator.getInstance();
			if(draggeeInLeftArea(draggee, centerX, centerY)) {
				Debug.t("onDragDrop draggeeInLeftArea");
				GnBasicInfo info = (GnBasicInfo)draggee.getInfo();
				int iScreen = info.mScreen;
				// 编辑模式与主菜单中的对象不从数据库删除
				if(iScreen != LauncherSettings.EDITMODE_SCREEN && 
						iScreen != LauncherSettings.MAIN_MENU_SCREEN) {
					G.mDataModel.removeFromDB(info, false);
				}				
				draggee.reset();
				linearV.vibrateForRecycling();	
			} else if(draggeeInRightArea(draggee, centerX, centerY)) {
				Debug.t("onDragDrop draggeeInRightArea");
				Object object = draggee.getInfo();
				linearV.vibrateForUninstalling();
				accept = unInstallApp(object, draggee);
			} else {
				draggeeBackHome(draggee, true);
			}
			return accept;
		}
		
		public void draggeeBackHome(SView draggee, boolean isAnimate) {
			backHome(draggee,isAnimate);
		}
		
		// Sends the draggee home without animation first, then triggers uninstall if still
		// allowed; the return value only says whether uninstall was called.
		private boolean unInstallApp(Object object, SView draggee) {
			boolean accept = false;
			Debug.asserts(object instanceof Uninstallable);
			// 检查有效性
			Debug.asserts(object instanceof GnBasicInfo);
			GnBasicInfo info = (GnBasicInfo)object;
			
			draggeeBackHome(draggee, false);
			Uninstallable ua = (Uninstallable)info;
			if(ua.canUninstall()) {
				ua.uninstall();
				accept = true;
			}
			return accept;
		}

		@Override
		protected boolean onDragIn(SView draggee, SView shadow, int centerX,
				int centerY) {
			Debug.t("onDragIn");
			Debug.t("onDragIn centerX="+centerX+";centerY="+centerY);
			// Hides the drag shadow and turns off the desktop's cell lines while over this layer,
			// then highlights as for any move.
			shadow.setVisible(false);
			LayerManager.getDesktopLayer().setCellLineLayer(false);
			return updateStatus(draggee, centerX, centerY);
		}

		@Override
		protected boolean onDragOut(SView draggee, SView shadow, int centerX,
				int centerY) {
			Debug.t("onDragOut");
			Debug.t("onDragOut centerX="+centerX+";centerY="+centerY);
			// Leaving the area plays back any played in-animation so the icons return to their
			// resting frame.
			if(mLeftOldStatus && mLeftCurStatus){
				Debug.t("out start animator");
				mDelAnimator.listener(mDelOutKeyFrameListener);
				mDelAnimator.start();
				mLeftOldStatus = mLeftCurStatus = false;
			}
			if(mRightOldStatus && mRightCurStatus){
				mUninstAinmator.listener(mUninstOutKeyFrameListener);
				mUninstAinmator.start();
				mRightOldStatus = mRightCurStatus = false;
			}
			setStatus(draggee, NORMAL);
			return true;
		}

		@Override
		protected boolean onDrag(SView draggee, SView shadow, int centerX,
				int centerY) {
			Debug.t("onDrag centerX="+centerX+";centerY="+centerY);
			return updateStatus(draggee, centerX, centerY);
		} 

		@Override
		protected boolean onDragStart(SView dragee, SView shadow, int centerX,
				int centerY) {
			// 拖动开始事件不处理
			return false;
		}
		
		// The observer is only active while the layer is visible.
		@Override
		protected boolean isVisible() {
			return DeletionLayer.this.isVisible();
		}
		
	};
	
	/**
	 * Picks the destination from info.mScreen: 1111 goes back to the hotseat layer, 3333 reopens
	 * the edit mode layer, 2222 just resets the view, and any other value must be a desktop screen
	 * from 0 to 8.
	 */
	private void backHome(SView sView, boolean isAnimate) {
		// 根据拖动对象的信息判断回到哪里
		GnBasicInfo info = (GnBasicInfo)sView.getInfo();
		int iScreen = info.mScreen; 
		Debug.t("screen="+iScreen);
		if(iScreen == LauncherSettings.HOTSEAT_SCREEN) {
			// 回到Hotseat
			Debug.t("HOTSEAT_SCREEN");
			LayerManager.getHotseatLayer().childComeBack(sView,isAnimate);
		} else if(iScreen == LauncherSettings.EDITMODE_SCREEN){
			Debug.t("EDITMODE_SCREEN");
			EditModeLayer.close();
			EditModeLayer.open();
		} else if(iScreen == LauncherSettings.MAIN_MENU_SCREEN){
			Debug.t("MAIN_MENU_SCREEN");
			sView.reset();
		} else {
			Debug.t("DESKTOP_SCREEN");
			Debug.asserts(iScreen>=0 && iScreen< 9);
			LayerManager.getDesktopLayer().childComeBack(sView,isAnimate);
		}
	}
	
	/**
	 * Acts only on a change of state. The old decorator is popped before a new one is pushed, so
	 * moving straight from left to right keeps exactly one colour decorator on the draggee.
	 */
	protected void setStatus(SView draggee, int status){
		Debug.t("setSatus--->mStatus = "+mStatus+";status = "+status);
		if(mStatus != status) {
			removeDecorator(draggee);
			if(status == HIGHLIGHT_LEFT) {
				mLeftView.setBackground(mLeftBGHighLightDrawable);
				mRightView.setBackground(mRightBGDrawable);
				addDecorator(draggee);
			} else if(status == HIGHLIGHT_RIGHT) {	
				mLeftView.setBackground(mLeftBGDrawable);
				mRightView.setBackground(mRightBGHighLightDrawable);
				addDecorator(draggee);
			} else {
				mLeftView.setBackground(mLeftBGDrawable);
				mRightView.setBackground(mRightBGDrawable);
			}
			mStatus = status;
		}
	}
	
	/**
	 * Only bitmap draw delegates carry decorators; other delegates are left untouched.
	 */
	private void removeDecorator(SView draggee){
		Debug.t("removeDecorator");
		SView.DrawDelegate dd = draggee.getCurDrawDelegate();
		if(dd instanceof BitmapDrawDelegate) {
			BitmapDrawDelegate bdd = (BitmapDrawDelegate)dd;
			bdd.popDecor();
		}
	}
	
	private void addDecorator(SView draggee){
		Debug.t("addDecorator");
		SView.DrawDelegate dd = draggee.getCurDrawDelegate();
		if(dd instanceof BitmapDrawDelegate) {
			BitmapDrawDelegate bdd = (BitmapDrawDelegate)dd;
			bdd.pushDecor(new BitmapDrawDelegate.DragColorDecor());
		}
	}
	
	/**
	 * Slides the layer down from above the screen, by its height plus the status bar height, or
	 * back up, over 200 ms. Showing becomes visible at the start; hiding leaves fullscreen,
	 * restores alpha and becomes invisible only at the end.
	 */
	public void deletionAnimator(final boolean dIsVisible) {
		if(dIsVisible) {
			getAnimator().y(-LauncherSettings.DEL_LAYER_HEIGHT - LauncherSettings.STATUSBAR_HEIGHT, 0.0F, new GnAnimator.AnimatorListenerAdapter() {
					@Override
					public void onStart(GnAnimator animator, float endValue) {
						DeletionLayer.super.setVisible(dIsVisible);
					}
				}).duration(200).start();
		} else {
			getAnimator().y(0.0F, -LauncherSettings.DEL_LAYER_HEIGHT - LauncherSettings.STATUSBAR_HEIGHT, new GnAnimator.AnimatorListenerAdapter() {
					@Override
					public boolean onEnd(GnAnimator animator, float endValue) {
						G.mLauncherActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						DeletionLayer.this.setAlpha(1.0F);
						DeletionLayer.super.setVisible(dIsVisible);
						return true;
					}
				}).duration(200).start();
		}
	}
	
	/**
	 * Set on first show; before that, hiding skips the slide-out and hides at once.
	 */
	private boolean mInitShow = false;
	
	@Override
	public void setVisible(boolean bVisible) {
		DragingLayer dragLayer = LayerManager.getDragLayer();
		if(!bVisible) {
			Debug.t("setVisible=false");
			unMonitorDragArea(dragLayer);
			// If a target is highlighted, its icon plays back out over 180 ms alongside the
			// slide-out. The animator keeps that 180 ms duration for later runs.
			if(mLeftOldStatus && mLeftCurStatus){
				Debug.t("out start animator");
				mDelAnimator.listener(mDelOutKeyFrameListener);
				mDelAnimator.duration(180).start();
				deletionAnimator(bVisible);
				mLeftOldStatus = mLeftCurStatus = false;
			} else if(mRightOldStatus && mRightCurStatus){
				mUninstAinmator.listener(mUninstOutKeyFrameListener);
				mUninstAinmator.duration(180).start();
				deletionAnimator(bVisible);
				mRightOldStatus = mRightCurStatus = false;
			} else if (mInitShow){
				deletionAnimator(bVisible);
			} else {
				super.setVisible(bVisible);
			}
		} else {
			// Show order: register the drag area, enter fullscreen, start the slide-in, reset both
			// icons to frame 0, then mark visible.
			mInitShow = true;
			monitorDragArea(dragLayer);
			G.mLauncherActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			deletionAnimator(bVisible);
			mLeftInfo.setIcon(mLeftAnimatorDrawabels[0]);
			mRightInfo.setIcon(mRightAnimatorDrawabels[0]);
			super.setVisible(bVisible);
		}
	}

	@Override
	public SView copy() {
		// Layer不能被复制
		return null;
	}
	
	@Override
	public void reset() {
		// Running animators are cancelled first so no frame callback changes an icon after the
		// reset.
		mUninstAinmator.cancel();
		mDelAnimator.cancel();
		super.reset();
	}

}
