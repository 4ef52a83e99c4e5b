/*
 * Shows an open launcher folder as a layer that splits the screen it was opened from into two
 * static slices, with the folder's contents between them. Each static entry point creates a fresh
 * FolderLayer and sets it up. The entry point then calls an open path (desktop, hotseat or main
 * menu). Each open path builds a top and a bottom FolderTopOrBottomLayer from copies of the icons
 * and a crop of the wallpaper or menu background, adds a centre layer holding the folder grid, and
 * works out how far each slice must slide. playOpenAnimation then moves the slices apart while
 * widening a clip on the centre layer, and close reverses this before destroy releases everything.
 * The static sStatus field and LayerManager's folder-layer slot are shared state, so only one
 * folder is handled at a time.
 */
package com.obtatec.launcher.layers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.launcher.AsyncStateChangeDrawable;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.SValueAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LauncherProvider;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.AddApp2SuperFolderPattern;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.DownloadAppsInfo;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.PagedSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TextSView;
import com.obtatec.launcher.utils.ClipDrawDelegate;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.EditTextAdapter;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 文件夹展开layer
 * 
 * */
public class FolderLayer extends Layer {

	/**
	 * Values of the static sStatus state machine. The open entry points move it from NORMAL to
	 * OPENING. The end or cancel of the open animation sets OPENED, closeFolder sets CLOSING, and
	 * destroy returns it to NORMAL. OPENED is declared after sStatus but belongs to the same
	 * sequence.
	 */
	public static final int NORMAL = 0;
	public static final int OPENING = 1;
	/**
	 * Static, so it is shared by every instance. Open entry points act only while it is NORMAL,
	 * and closeFolder acts only while it is OPENED, so a tap during either animation is ignored.
	 */
	public static int sStatus = NORMAL;
	public static final int OPENED = 2;
	public static final int CLOSING = 3;
	/**
	 * Trigger listener for the layer itself. It is created and registered once in initFolderLayer
	 * and cleared in destroy.
	 */
	private SelfListener mSelfListener;
	/**
	 * Minimum gap in pixels kept between the bottom of the centre layer and the bottom of the host
	 * area. It is used when clamping the centre layer's y in the desktop and main-menu mark-up
	 * paths.
	 */
	private static final int MIN_VALUE_ABOVE_SCREEN_BOTTOM = 50;
	/**
	 * The top and bottom layers hold disabled copies of the icons plus a background crop and slide
	 * apart during the animation. The centre layer holds the interactive folder grid, which is
	 * revealed through mDrawDelegate's clip.
	 */
	private FolderTopOrBottomLayer mTopLayer;
	private FolderTopOrBottomLayer mBottomLayer;
	private FolderCenterLayer mCenterLayer;

	/**
	 * Cell of the folder icon that was opened. It is passed to translationAnimatorFrame on every
	 * frame of both animations.
	 */
	private int mFolderCellX, mFolderCellY;
	/**
	 * Screen of the folder. calculateHeight passes it to setChildArray, so it must be set before
	 * any addCenterLayer method runs.
	 */
	private int mFolderScreen;

	/**
	 * Height of the title strip at the top of the centre layer. Grid rows start below it, and the
	 * name editor, line and buttons are aligned to its bottom edge.
	 */
	public final int FOLDER_NAMEAREA_HEIGHT = LauncherSettings.FOLDER_NAMEAREA_HEIGHT;
	public final int SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT = LauncherSettings.SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT;

	/**
	 * Intrinsic size of the marker drawable, read once in initFolderLayer. It is used to centre
	 * the marker under the icon and to offset cut lines and centre-layer positions in the hotseat
	 * and marker-down paths.
	 */
	private int mNormalMarkerWidth;
	private int mNormalMarkerHeight;
	private ImageSView mNormalMarker;
	/**
	 * Distances the top layer moves up and the bottom layer moves down. They also set the start
	 * and end of the clip, and close reuses them to slide the layers back.
	 */
	private int mMoveValueTop;
	private int mMoveValueBottom;
	/**
	 * y of the centre layer in this layer's coordinates, after any clamping. The open paths
	 * subtract the cut line from it to get the move distances.
	 */
	private int mCenterLayerY;
	/**
	 * Shared by open and close. Each start cancels any running animation first, and destroy
	 * cancels it and drops it.
	 */
	private SValueAnimator mTransitionAnimator;
	/**
	 * The slices fade from ALPHA_BIG to ALPHA_SMALL while opening and back while closing.
	 */
	private static final float ALPHA_SMALL = 0.3f;
	private static final float ALPHA_BIG = 1.0f;

	private EditTextAdapter mFolderNameTextView;
	/**
	 * The one clip rectangle in centre-layer coordinates. The addCenterLayer methods set it to
	 * full size. Both animations then rewrite its top and bottom on every frame and push it back
	 * through mDrawDelegate.
	 */
	private final RectF mClipRectOfCenterLayer = new RectF();
	/**
	 * Created by whichever addCenterLayer method ran. playOpenAnimation and close call it on every
	 * frame, so a centre layer must be added before either runs.
	 */
	private ClipDrawDelegate mDrawDelegate;
	private OnDragOutFromFolderListener mOnDragOutListener;

	/**
	 * Tag stored with attachInfo when the folder is opened from the main menu. close compares
	 * mAttachInfo with it to choose between restoring the main menu and restoring the desktop and
	 * hotseat.
	 */
	public static final int FOLDER_OPENED_FROM_MAINMENU = 1;

	private static final int BOTTOM_LINK_TEXT_SIZE = 26;

	/**
	 * Pressed background for the bottom link buttons. The first press loads it, and all
	 * SuperFolderBottomTrigger instances of this layer then share it.
	 */
	private Drawable mBottomLinksPressBg = null;
	/**
	 * 获取超级文件夹底部链接title
	 * 
	 * @param folder
	 *            整个超级文件夹对象
	 * @param id
	 *            ,表示链接类型
	 */
	public static String getSuperBottomLinkTitle(SuperFolder folder, int id) {
		// The title is read from the "super_folder" preferences under a key built from the folder
		// title and the link id. The result is "" when the key is absent, and callers treat an
		// empty title for id 1 as meaning the folder has no bottom link row.
		String superFolderTitle = folder.getTitle();
		String key = LauncherProvider.mkSuperBottomLinkTitleKey(superFolderTitle, id);
		String title = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE).getString(key, "");
		return title;
	}

	/**
	 * Passes l to the superclass enable. This is how SelfListener is attached to the layer itself,
	 * not to a child.
	 */
	private void setTriggerListenerInternal(TriggerListener l) {
		super.enable(l);
	}

	/**
	 * mFindGoodsBtnDrawable is set only by the main-menu mark-up path. The pressed background is
	 * filled lazily by SuperFolderSearchTrigger and then reused for the rest of this layer's life.
	 */
	private CDrawable mFindGoodsBtnDrawable = null;
	private CDrawable mFindGoodsBtnDrawablePressBG = null;

	/**
	 * A width and height of -1 mean "keep the drawable's own size", so a BitmapDrawable's bitmap
	 * is returned without scaling.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		return drawableToBitmap(drawable, -1, -1);
	}

	/**
	 * One AsyncStateChangeDrawable wrapper is unwrapped first. A BitmapDrawable yields its own
	 * bitmap, or a scaled copy when a size is given. Any other drawable is drawn into a new bitmap
	 * of the requested size or, where the size is -1, its intrinsic size. A null drawable gives
	 * null.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = null;
		if (drawable == null) {
			bitmap = null;
		} else {
			if (drawable instanceof AsyncStateChangeDrawable) {
				AsyncStateChangeDrawable asyncStateChangeDrawable = (AsyncStateChangeDrawable) drawable;
				drawable = (Drawable) (asyncStateChangeDrawable.getChild());
			}
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				// With no size requested, this is the drawable's own bitmap, not a copy. Callers
				// only crop from it with Bitmap.createBitmap.
				bitmap = bitmapDrawable.getBitmap();
				if (width != -1 || height != -1) {
					if (bitmap == null) {
						bitmap = null;
					} else {
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
					}
				}
			} else {
				if (width == -1) {
					width = drawable.getIntrinsicWidth();
				}
				if (height == -1) {
					height = drawable.getIntrinsicHeight();
				}
				// A drawable that is not opaque gets ARGB_8888 to keep its alpha. An opaque one
				// gets RGB_565, which uses half the memory per pixel.
				bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

				Canvas canvas = new Canvas(bitmap);
				// Bounds must be set before draw. A drawable paints into its bounds, so without
				// this it could paint at its old size or position.
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas);
			}
		}
		return bitmap;
	}

	public static void openFolderFromDesktop(Folder folder) {
		// The folder layer covers the display below the status bar. It is registered with
		// LayerManager, then sized, initialised and placed before openFromDesktop runs.
		int w = G.mDisplayWidth;
		int y = LauncherSettings.STATUSBAR_HEIGHT;
		int h = G.mDisplayHeight - LauncherSettings.STATUSBAR_HEIGHT;

		// Opening is allowed only from NORMAL. Setting OPENING first means a second tap during the
		// open animation does not create a second layer.
		if (sStatus == NORMAL) {
			sStatus = OPENING;
			FolderLayer folderLayer = new FolderLayer();
			LayerManager.setFolderLayer(folderLayer);
			folderLayer.setSize(w, h);
			folderLayer.init();
			folderLayer.setPos(0, y);
			folderLayer.setVisible(true);

			folderLayer.openFromDesktop(folder);
		}
	}

	public static void openFolderFromHotSeat(Folder folder) {
		// Same setup as openFolderFromDesktop. The difference is the open path, which places the
		// centre layer above the hotseat.
		int w = G.mDisplayWidth;
		int y = LauncherSettings.STATUSBAR_HEIGHT;
		int h = G.mDisplayHeight - LauncherSettings.STATUSBAR_HEIGHT;

		if (sStatus == NORMAL) {
			sStatus = OPENING;
			FolderLayer folderLayer = new FolderLayer();
			LayerManager.setFolderLayer(folderLayer);
			folderLayer.setSize(w, h);
			folderLayer.init();
			folderLayer.setPos(0, y);
			folderLayer.setVisible(true);
			folderLayer.openFromHotSeatLayer(folder);
		}
	}

	private void initFolderLayer(Folder folderInfo) {

		// Clears children and any vertical translation, then creates each missing part. The centre
		// layer class depends on the folder type: FolderCenterLayer for a UserFolder and
		// SuperFolderCenterLayer for any other Folder, which is cast to SuperFolder.
		this.removeAllChildren();
		setTranslationY(0);

		if (mTopLayer == null) {
			mTopLayer = new FolderTopOrBottomLayer();
		}
		if (mCenterLayer == null) {
			if (folderInfo instanceof UserFolder) {
				mCenterLayer = new FolderCenterLayer();
			} else {
				SuperFolder sfolder = (SuperFolder) folderInfo;
				mCenterLayer = new SuperFolderCenterLayer(sfolder);
			}
		}
		if (mBottomLayer == null) {
			mBottomLayer = new FolderTopOrBottomLayer();
		}
		if (mFolderNameTextView == null) {
			mFolderNameTextView = new EditTextAdapter(G.mLauncherActivity);
		}
		//如果是购物文件夹
		if(folderInfo.getTitle().equals("\u8d2d\u7269")){
			  // Only the title matched by the escaped literal gets the coloured, shadowed name
			  // text. Other titles keep the adapter's default look.
			  mFolderNameTextView.setTextColor(Color.rgb(0xfe, 0x45, 0x00));
			  mFolderNameTextView.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFFFFFFFF);
		}
		//判断是否是购物的文件夹，定制不同的标尺尾巴
		if (mNormalMarker == null) {
			// The marker drawable is chosen by the same title test. Its intrinsic size is recorded
			// because every open path uses it for positioning.
			Drawable markerDw;
			if(folderInfo.getTitle().equals("\u8d2d\u7269")){
				markerDw = G.getDrawable(R.drawable.gn_shopping_folder_normal_mask);
			}else{
				markerDw = G.getDrawable(R.drawable.gn_folder_normal_mask);
			}
			mNormalMarker = new ImageSView();
			mNormalMarkerWidth = markerDw.getIntrinsicWidth();
			mNormalMarkerHeight = markerDw.getIntrinsicHeight();
			mNormalMarker.setDrawable(markerDw);
			mNormalMarker.setSize(mNormalMarkerWidth, mNormalMarkerHeight);
		}
		if (mSelfListener == null) {
			// Registered only when the listener is first created, so repeated calls do not attach
			// it twice.
			mSelfListener = new SelfListener();
			setTriggerListenerInternal(mSelfListener);
		}
		// Hides the real desktop and hotseat on every open path, so only the copies in the top and
		// bottom layers are seen. close's onEnd makes them visible again when the folder did not
		// come from the main menu.
		LayerManager.getDesktopLayer().setVisible(false);
		LayerManager.getHotseatLayer().setVisible(false);
	}

	/**
	 * 裁剪壁纸,作为上下两个layer的背景(动态壁纸不裁剪)
	 * <p>
	 * 壁纸滚动时(mIsWallpaperScroll),裁剪起点X按当前屏幕id计算,
	 * 每页的偏移为（壁纸总宽度-每页的宽度）/（页总数+1）；壁纸不滚动时使用mCloseWallpaperScrollPosX计算起点X
	 * 
	 * @param w
	 *            每页的宽度
	 * @param size
	 *            页总数
	 * @param id
	 *            当前桌面所在的屏幕id
	 * @param y
	 *            裁剪的起点Y
	 * @param h
	 *            裁剪的高度
	 */
	private void cutWallpaper(int w, int size, int id, int y, int h) {
		// getWallpaperInfo is null for a static wallpaper. With a live wallpaper nothing is
		// cropped, and the top and bottom layers keep the backgrounds they had.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(G.mLauncherApp);
		if (wallpaperManager.getWallpaperInfo() == null) {
			Drawable d = wallpaperManager.getDrawable();
			if (d != null) {
				// Built without a size, so crop coordinates below are in the wallpaper's intrinsic
				// pixels.
				Bitmap b = drawableToBitmap(d);
				if (b != null) {
					int imgWidth = d.getIntrinsicWidth();
					int imgHeight = d.getIntrinsicHeight();
					float x = 0;
					// Example: page width w=720, size=5 pages, imgWidth=1440 gives
					// x=(1440-720)/6=120, and screen id 2 gives sx=120*3=360. With one page or
					// fewer, x stays 0 and the crop starts at the left edge.
					if (size > 1) {
						x = (imgWidth - w) / (size + 1.0f);
					}
					float sx = x * (id + 1);
					int sy = y;
					int sw = w;
					int sh = h;

					// The bottom slice uses the same x, starts where the top slice ends (y+h) and
					// runs to the bottom of the image.
					float leftBottomSx = sx;
                    int leftBottomSy = y + h;
                    int leftBottomSh = imgHeight - leftBottomSy;
                    int leftBottomSw = w;

					// With wallpaper scrolling off, both slices start at the same x. That x is 0
					// for a single screen, and otherwise the saved fraction times the slack, so a
					// fraction of 0.5 with imgWidth 1440 and w 720 gives 360.
					if (!G.mIsWallpaperScroll) {
						Debug.t("GlobalObject.mCloseWallpaperScrollPosX=" + G.mCloseWallpaperScrollPosX);
						if (G.getScreenCount() == 1) {// 一张壁纸和一个桌面的时候
							leftBottomSx = 0;
							sx = leftBottomSx;
						} else {
							leftBottomSx = (int) ((imgWidth - w) * G.mCloseWallpaperScrollPosX);
							sx = leftBottomSx;
						}
					}
                    Log.d("s1", "topx="+sx+";topY="+sy+";topW="+sw+"topH="+sh+";b.w="+b.getWidth()+";b.h="+b.getHeight());
					// Bitmap.createBitmap throws if the region runs outside b, so each crop needs
					// x+w and y+h to fit within the wallpaper bitmap.
					Bitmap viewFolderTopBitmap = Bitmap.createBitmap(b, (int) sx, sy,
							sw, sh);
					Bitmap viewFolderBtmBitmap = Bitmap.createBitmap(b, (int) leftBottomSx, leftBottomSy,
							leftBottomSw, leftBottomSh);
					mTopLayer.setBackground(new BitmapDrawable(G.sRes, viewFolderTopBitmap));
					mBottomLayer.setBackground(new BitmapDrawable(G.sRes, viewFolderBtmBitmap));
				}
			}
		}
	}

	/**
	 * 从主菜单打开时,按主菜单背景裁剪上下两个layer的背景
	 * 
	 * @param dstH
	 *            上面layer的高度
	 */
	private void cutWallpaper4Mainmenu(int dstH) {
		// Splits the main menu's background at dstH. Like drawableToBitmap, one
		// AsyncStateChangeDrawable wrapper is unwrapped before the bitmap is checked.
		Drawable bg = LayerManager.getCategoryMainMenuLayer().getBackground();
		if (bg != null) {
			Bitmap origWallpaper = null;
			if (bg instanceof AsyncStateChangeDrawable) {
				AsyncStateChangeDrawable asyncStateChangeDrawable = (AsyncStateChangeDrawable) bg;
				bg = (Drawable) (asyncStateChangeDrawable.getChild());
			}
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) bg;
				origWallpaper = bitmapDrawable.getBitmap();
			}
			if (origWallpaper != null) {// 不为空的情况下要判断是否是1X1的壁纸
				int w = origWallpaper.getWidth();
				int h = origWallpaper.getHeight();
				// A 1x1 bitmap is treated as a solid colour. Both layers get a ColorDrawable of
				// that pixel, so nothing is scaled or cropped.
				if (w == 1 && h == 1) {
					int color = origWallpaper.getPixel(0, 0);
					ColorDrawable colorDrawable = new ColorDrawable(color);
					mTopLayer.setBackground(colorDrawable);
					mBottomLayer.setBackground(colorDrawable);
					return;
				}
			}

			int wpWidth = getW();
			int wpHeight = getH();
			Debug.t("wpHeight=" + wpHeight + ",wpWidth=" + wpWidth);
			// Scaled to this layer's own size, so dstH and the crop rectangles are in layer
			// coordinates.
			Bitmap b = drawableToBitmap(bg, wpWidth, wpHeight);
			if (b != null) {
				// The top slice covers rows 0 to dstH and the bottom slice covers the rest.
				// Together they cover the full height with no overlap.
				Bitmap viewFolderTopBitmap = Bitmap.createBitmap(b, 0, 0, wpWidth, dstH);
				Bitmap viewFolderBtmBitmap = Bitmap.createBitmap(b, 0, dstH, wpWidth, wpHeight - dstH);

				mTopLayer.setBackground(new BitmapDrawable(G.sRes, viewFolderTopBitmap));
				mBottomLayer.setBackground(new BitmapDrawable(G.sRes, viewFolderBtmBitmap));
			}
		}
	}

	/**
	 * The cut line is the bottom edge of the folder's cell. The top layer covers everything above
	 * it, the bottom layer everything below, and the centre layer starts at the cut unless it
	 * would come too close to the screen bottom.
	 */
	private void openFromDesktop(Folder folder) {
		initFolderLayer(folder);

		mCenterLayer.setCellW(LauncherSettings.CELL_WIDTH);
		mCenterLayer.setCellH(LauncherSettings.CELL_HEIGHT);

		int cellX = folder.mCellX;
		int cellY = folder.mCellY;

		mFolderCellX = cellX;
		mFolderCellY = cellY;

		mFolderScreen = folder.mScreen;

		int w = G.mDisplayWidth;
		int allCount = G.getScreenCount();
		int h = G.mDisplayHeight;
		int delLyHight = LauncherSettings.DEL_LAYER_HEIGHT;
		int statusBarHeight = LauncherSettings.STATUSBAR_HEIGHT;
		int cellW = LauncherSettings.CELL_WIDTH;
		int cellH = LauncherSettings.CELL_HEIGHT;
		int id = folder.mScreen;
		// Example: DEL_LAYER_HEIGHT 100, status bar 50, cellH 150, cellY 2 gives
		// cutY=50+3*150=500. bottomH and desZ compute to the same 500.
		int cutY = delLyHight - statusBarHeight + (cellY + 1) * cellH;
		// Must run before playOpenAnimation because it creates mDrawDelegate. It also adds the
		// centre layer to this layer before the top and bottom layers are added.
		int centerH = addCenterLayer4Desktop(folder, cellW, cellH, w, h, cellY, statusBarHeight);
		int y = statusBarHeight;
		int bottomH = (delLyHight - statusBarHeight) + (cellY + 1) * cellH;

		cutWallpaper(w, allCount, id, y, bottomH);
		mTopLayer.setSize(w, bottomH);
		mTopLayer.setPos(0, 0);

		mBottomLayer.setSize(w, h - y - bottomH);
		int desZ = y + bottomH - statusBarHeight;
		mBottomLayer.setPos(0, desZ);

		getCurScreenDesktop(cellH, cellX, cellY, cutY, w, id, desZ);

		// Centres the marker horizontally in the folder's cell and aligns its bottom with the
		// cell's bottom, just above the cut.
		int x1 = cellX * cellW + (cellW - mNormalMarkerWidth) / 2;
		int y1 = cellY * cellH + cellH - mNormalMarkerHeight + delLyHight - statusBarHeight;
		mNormalMarker.setPos(x1, y1);
		mTopLayer.add(mNormalMarker);

		// Disabled so the static copies take no input.
		mTopLayer.disable();
		add(mTopLayer);

		// addHotSeat copies the hotseat into the bottom layer and is also where the bottom layer
		// is added to this layer.
		addHotSeat(desZ);

		// Example: screen 1280, status bar 50, centre height 400, cutY 900. The clamp moves the
		// centre layer to y=780, so the top layer slides up 120 and the bottom down 280. Without
		// clamping, top moves 0 and bottom moves the full centre height.
		int tmp = Math.abs(mCenterLayerY - cutY);
		mMoveValueTop = tmp;
		mMoveValueBottom = centerH - tmp;

		playOpenAnimation();
	}

	private void playOpenAnimation() {

		// Closes any open options menu before the animation starts.
		if (G.mLauncherActivity != null) {
			G.mLauncherActivity.closeOptionsMenu();
		}

		final int fromYTop = 0;
		final int fromYBottom = 0;
		final int topEndY = -mMoveValueTop;
		final int bottomEndY = mMoveValueBottom;

		Debug.t("topEndY=" + topEndY);

		// The clip starts with zero height at mMoveValueTop, so the centre layer is hidden on the
		// first frame.
		mClipRectOfCenterLayer.set(0, mMoveValueTop, mCenterLayer.getW(), mMoveValueTop);
		mDrawDelegate.setClip(mClipRectOfCenterLayer);

		// A running animation is cancelled first. Cancel runs its onCancel, which jumps to that
		// animation's end state before the new listener is installed.
		if (mTransitionAnimator == null) {
			mTransitionAnimator = new SValueAnimator(G.mEventHandler);
		} else {
			mTransitionAnimator.cancel(true);
		}

		SValueAnimator valueAnim = mTransitionAnimator;

		valueAnim.listener(new SValueAnimator.Listener() {

			@Override
			public void onStart(float value0) {

			}

			@Override
			public void onFrame(float value0) {

				// The top slice goes from 0 to -mMoveValueTop and its alpha from 1.0 to 0.3. The
				// bottom slice uses the same alpha.
				float topPosTY = (int) (fromYTop + (topEndY - fromYTop) * value0);
				float topAlpha = ALPHA_BIG * 1.0f + (ALPHA_SMALL - 1.0f) * value0;
				Debug.t("frameFactor=" + value0 + ",topPosTY=" + topPosTY);
				mTopLayer.translationAnimatorFrame(topPosTY, topAlpha, mFolderCellX, mFolderCellY, mFolderScreen);

				int bottomPosTY = (int) (fromYBottom + (bottomEndY - fromYBottom) * value0);
				float bottomAlpha = topAlpha;
				mBottomLayer.translationAnimatorFrame(bottomPosTY, bottomAlpha, mFolderCellX, mFolderCellY, mFolderScreen);

				// The clip grows in both directions. With mMoveValueTop 120 and mMoveValueBottom
				// 280, at 0.5 it is top 60 and bottom 260, and at 1.0 it is top 0 and bottom 400,
				// the full centre height.
				int offsetTopY = (int) ((topEndY - fromYTop) * value0);
				int offsetBottomY = (int) ((bottomEndY - fromYBottom) * value0);
				Debug.t("offsetTopY=" + offsetTopY + ",offsetBottomY=" + offsetBottomY + ",frameFactor=" + value0);
				mClipRectOfCenterLayer.top = mMoveValueTop + offsetTopY;
				mClipRectOfCenterLayer.bottom = mMoveValueTop + offsetBottomY;

				Debug.t("mClipRectOfCenterLayer=" + mClipRectOfCenterLayer);
				mDrawDelegate.setClip(mClipRectOfCenterLayer);
			}

			@Override
			public void onEnd(float value0) {
				// OPENED is set before the final frame is applied. Only after this can closeFolder
				// or a press on the layer start closing.
				sStatus = OPENED;
				onFrame(value0);
			}

			@Override
			public void onCancel(float value0) {
				// A cancelled open jumps to its fully open state.
				onEnd(1.0f);
			}

		}).duration(220).start();
	}

	private void openFromMainMenu(Folder folderInfo, SView folderIconSView) {
	    
		// Coordinates here are relative to the category main menu layer, which this layer matches
		// in size and position.
		CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
		MainMenuLayer mainMenu = G.S.getMainMenu();

		int cellH = LauncherSettings.MAIN_MENU_CELL_HEIGHT;
		int cellW = LauncherSettings.MAIN_MENU_CELL_WIDTH;

		int cellX = folderInfo.mCellX;
		int cellY = folderInfo.mCellY;

		initFolderLayer(folderInfo);
		
		mCenterLayer.setCellW(cellW);
		mCenterLayer.setCellH(cellH);

		// Hides the main menu while the folder is shown. close makes it visible again at alpha 0
		// and sets alpha 1 when the animation ends.
		c.setVisible(false);

		mFolderCellX = cellX;
		mFolderCellY = cellY;
		mFolderScreen = folderInfo.mScreen;

		boolean isMarkerDown = false;
		// Bottom edge of the folder icon in host coordinates. This is the cut line when the marker
		// points up.
		int y = folderIconSView.getY() + cellH + mainMenu.getY();

		// The marker flips to point down when the icon's bottom is within 50 pixels of the host
		// bottom. The centre layer then opens above the icon.
		if (y >= c.getH() - 50) {
			isMarkerDown = true;
		}

		int cy = 0;

		int x1 = cellX * cellW + (cellW - mNormalMarkerWidth) / 2;
		int y1 = cellY * cellH + cellH - mNormalMarkerHeight + mainMenu.getY();
		int cutY = y;
		int centerH = 0;
		if (isMarkerDown) {
			y1 = cy;
			mNormalMarker.setScaleY(-1f);
			centerH = addCenterLayerMarkDown4MainMenu(folderInfo, folderIconSView);
			// Marker down, so the cut is above the icon by the marker height. Example: icon y 900,
			// menu y 100, marker 20 gives cutY 980, and the flipped marker sits at y 0 of the
			// bottom layer.
			cutY = folderIconSView.getY() + mainMenu.getY() - mNormalMarkerHeight;
		} else {
			centerH = addCenterLayerMarkUp4MainMenu(folderInfo, folderIconSView);
		}

		int desZ = cutY;

		mNormalMarker.setPos(x1, y1);

		int w = c.getW();
		
		
		cutWallpaper4Mainmenu(cutY);
		mTopLayer.setSize(w, cutY);
		mTopLayer.setPos(0, 0);
		
		int h = c.getH() - cutY;
		mBottomLayer.setSize(w, h);
		mBottomLayer.disable();

		mBottomLayer.setPos(0, desZ);

		// Background crop and icon copies are both split at cutY, so they line up.
		fillTopAndBottomLayer(folderIconSView, cutY);

		if (isMarkerDown) {
			mBottomLayer.add(mNormalMarker);
		} else {
			mTopLayer.add(mNormalMarker);
		}
		mTopLayer.disable();
		add(mTopLayer);
		// The bottom layer is added here directly because this path does not call addHotSeat.
		add(mBottomLayer);

		int tmp = Math.abs(mCenterLayerY - cutY);
		mMoveValueTop = tmp;
		mMoveValueBottom = centerH - tmp;
		// With the marker down, only the top layer moves up and the bottom slice stays still.
		if (isMarkerDown) {
			mMoveValueBottom = 0;
		}

		// If the centre layer is taller than the space above the cut, it is pinned just under the
		// status bar and the moves are recomputed. Example: cutY 980, centre height 1100, status
		// bar 50 gives skewingV -120, so top moves 980 and bottom moves 0-(-120-50)=170. The drag
		// area is registered again because the centre layer moved.
		int skewingV = cutY - centerH;
		if (isMarkerDown && skewingV < 0) {
			int oldToY = mTopLayer.getY();
			mTopLayer.setPos(mTopLayer.getX(), LauncherSettings.STATUSBAR_HEIGHT + oldToY);
			mCenterLayer.unregisterDragObserver();
			mMoveValueTop = cutY;
			mMoveValueBottom -= skewingV - LauncherSettings.STATUSBAR_HEIGHT;
			mCenterLayer.setPos(0, LauncherSettings.STATUSBAR_HEIGHT);
			mCenterLayer.registerDragArea();
		}

		playOpenAnimation();
	}

	public static FolderLayer openFolderFromMainMenu(Folder folderInfo, SView folderIconSView) {
		// The layer is created before the status check and always returned, but only set up,
		// registered and opened when sStatus is NORMAL.
		FolderLayer folderLayer = new FolderLayer();
		if (sStatus == NORMAL) {
			sStatus = OPENING;

			LayerManager.setFolderLayer(folderLayer);

			CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();

			folderLayer.setSize(c.getW(), c.getH());
			folderLayer.init();
			folderLayer.setPos(0, c.getY());
			folderLayer.setVisible(true);
			// Records the main-menu origin so close restores the main menu rather than the
			// desktop.
			folderLayer.attachInfo(FOLDER_OPENED_FROM_MAINMENU);
			folderLayer.openFromMainMenu(folderInfo, folderIconSView);

			if (LauncherSettings.isDebugVersion) {
				folderLayer.debugDimension();
			}
		}

		return folderLayer;
	}

	/**
	 * Copies the tab bar into the top layer, then each icon of the current pager page by its
	 * position against bottomY. Icons whose top is above the cut go to the top layer, the rest to
	 * the bottom layer shifted up by bottomY. Only the current page is copied.
	 */
	private void fillTopAndBottomLayer(SView folderIconSView, int bottomY) {
		CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();

		MainMenuLayer mainMenu = c.getMainMenu();

		PagedSView pager = mainMenu.getPager();
		int index = pager.getCurPageIndex();

		Layer topLayer = c.getTabContainerLayer();
		SView s1 = topLayer.copy();
		s1.setPos(0, topLayer.getY());
		mTopLayer.add(s1);

		ArrayList<SView> children = pager.getSViews(index);
		for (SView child : children) {
			int topY = child.getY() + mainMenu.getY();
			int y = child.getY();
			int x = child.getX();
			if (topY < bottomY) {
				SView childCopy = child.copy();
				childCopy.setPos(x, mainMenu.getY() + y);
				childCopy.disable();
				// The copy at the folder's own position has its label hidden, since the folder's
				// name editor shows the title.
				if (y == folderIconSView.getY() && x == folderIconSView.getX()) {
					AppIconSView folderIcon = (AppIconSView) childCopy;
					folderIcon.getTextView().setVisible(false);
				}
				mTopLayer.add(childCopy);
			} else if (topY >= bottomY) {
				SView childCopy = child.copy();
				childCopy.setPos(x, child.getY() - bottomY + mainMenu.getY());
				childCopy.disable();
				mBottomLayer.add(childCopy);
			}
		}
	}

	/**
	 * Builds the centre layer below the folder icon and returns its height. It must run after
	 * initFolderLayer because it uses mCenterLayer, mFolderNameTextView and mNormalMarkerHeight.
	 */
	private int addCenterLayerMarkUp4MainMenu(Folder folderInfo, SView folderIconSView) {
		int h = 0;

		if (folderInfo instanceof UserFolder) {
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			FolderCenterLayer centerLayer = mCenterLayer;
			centerLayer.setFolder(folderInfo);

			CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
			MainMenuLayer mainMenu = c.getMainMenu();

			int cellH = LauncherSettings.MAIN_MENU_CELL_HEIGHT;
			int cellW = LauncherSettings.MAIN_MENU_CELL_WIDTH;

			int w = c.getW();
			int y = folderIconSView.getY() + cellH + mainMenu.getY();
			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			// 将值从folder提取出来，压入childList中
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}
			h = calculateHeight(childCount, cellH, false);
			// 出了主菜单不能太高
			int tmp = c.getH() - MIN_VALUE_ABOVE_SCREEN_BOTTOM;
			// Example: host height 1150 gives a limit of 1100. An icon bottom at 900 with a centre
			// height of 400 moves the layer up to y=700.
			if (y + h > tmp) {
				y = tmp - h;
			}

			mCenterLayerY = y;

			centerLayer.setSize(w, h);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			// The ViewShadow places the name text editor over the title strip. In user folders it
			// and the edit icon are enabled with the edit listener, and in super folders it is
			// disabled.
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.enable(centerLayer.mEditTextListener);
			centerLayer.add(viewShadow);

			// 上面的阴影
			Drawable topBGDrawable = G.getDrawable(R.drawable.gn_folder_layer_shadow_top);
			int topBGDrawableHeight = topBGDrawable.getIntrinsicHeight();
			ImageSView topImage = new ImageSView();
			topImage.setBackground(topBGDrawable);
			topImage.setPos(0, 0);
			topImage.setSize(w, topBGDrawableHeight);
			centerLayer.add(topImage);
			topImage.disable();
			// 下面的阴影部分
			Drawable bottomBGDrawable = G.getDrawable(R.drawable.gn_folder_layer_shadow_bottom);
			int bottomDrawableHeight = bottomBGDrawable.getIntrinsicHeight();
			ImageSView btmImageView = new ImageSView();
			btmImageView.setBackground(bottomBGDrawable);
			btmImageView.setPos(0, h - bottomDrawableHeight);
			btmImageView.setSize(w, bottomDrawableHeight);
			centerLayer.add(btmImageView);
			btmImageView.disable();
			// 添加中间的编辑按钮和text
			Drawable textEditDw = G.getDrawable(R.drawable.gn_folder_layer_center_edit);
			Drawable textDw = G.getDrawable(R.drawable.gn_folder_layer_center_text);
			int eidtDwWidth = textEditDw.getIntrinsicWidth();
			int editDwHeight = textEditDw.getIntrinsicHeight();
			// The title line runs from half the cell's side padding to the edit icon. Example: w
			// 720, cellW 180, icon 120, edit icon 60 gives line width 600 starting at x=30, the
			// icon at x=630 and a 30-pixel right margin.
			int lineWidth = w - (cellW - iconWidth) - eidtDwWidth;
			int textDwHieght = textDw.getIntrinsicHeight();
			ImageSView imageText = new ImageSView();
			imageText.setBackground(textDw);
			imageText.setSize(lineWidth, textDwHieght);
			imageText.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - textDwHieght);
			imageText.disable();
			centerLayer.add(imageText);

			ImageSView imageEdit = new ImageSView();
			imageEdit.setDrawable(textEditDw);
			imageEdit.setSize(eidtDwWidth, editDwHeight);
			imageEdit.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - editDwHeight);
			imageEdit.enable(centerLayer.mEditTextListener);
			centerLayer.add(imageEdit);

			// Folder items are placed by their own stored cell coordinates.
			addChild(childList, childCount, cellW, cellH, colnums);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			// A new delegate is pushed for this centre layer. playOpenAnimation then narrows the
			// full-size clip set just above to zero height.
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		} else {

			// The super-folder variant adds downloading apps, an add button, a title line, an
			// optional search button and bottom links. Its height also counts the extra cells and
			// the link row.
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			SuperFolderCenterLayer centerLayer = (SuperFolderCenterLayer) mCenterLayer;
			centerLayer.setFolder(folderInfo);
			// 超级文件夹背景
			centerLayer.setBackground(true);

			CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
			MainMenuLayer mainMenu = c.getMainMenu();

			int cellH = LauncherSettings.MAIN_MENU_CELL_HEIGHT;
			int cellW = LauncherSettings.MAIN_MENU_CELL_WIDTH;

			int w = c.getW();
			int y = folderIconSView.getY() + cellH + mainMenu.getY();

			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			// 将值从folder提取出来，压入childList中
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}
			// 下载中的应用和加号排在文件夹内容之后
			int position = childCount;
			// Counts downloading entries plus one for the add button. It feeds calculateHeight, so
			// the extra cells get rows.
			int downloadingAppCount = 0;
			AddApp2SuperFolderPattern addSV;
			CellUnitSView apiSV;
			// A non-empty action stored under "<title>meta/superfolder" enables the downloading
			// cells and the add button. This main-menu path does not check mShowAddBtn, while the
			// desktop and hotseat paths also need it to be 2.
			SharedPreferences prefs = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
			String key = ((SuperFolder) folderInfo).getTitle() + "meta/superfolder";
			String intentAction = prefs.getString(key, "");
			if (!TextUtils.isEmpty(intentAction)) {
				HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
				Set<String> keySet = downloadAppsHashMap.keySet();
				CellUnitSView addSVCellUnit;
				// HashMap key order is not defined, so downloading cells can appear in a different
				// order each time.
				for (String info : keySet) {
					DownloadAppsInfo downloadAppsInfo;
					// 判断是不是当前文件夹下的app
					if (folderInfo.getTitle().equals(downloadAppsHashMap.get(info).getFolderTitle())) {
						downloadAppsInfo = downloadAppsHashMap.get(info);
						// Example: 6 folder items and 4 columns put the first downloading app at
						// cell (2,1).
						apiSV = addInfo2CellUnit(downloadAppsInfo, colnums, cellH, cellW, position);
						apiSV.enable(new DownloadingAppTrigger());
						centerLayer.add(apiSV);
						position++;
						downloadingAppCount++;
					}
				}
				CDrawable dr;
				if(folderInfo.getTitle().equals("\u8d2d\u7269")){
					dr = G.getDrawable(R.drawable.gn_app_add_bg_special);
				}else{
					dr = G.getDrawable(R.drawable.gn_app_add_bg);
				}
				// Placed in the cell after the last downloading app.
				addSV = new AddApp2SuperFolderPattern(dr);
				addSVCellUnit = addInfo2CellUnit(addSV, colnums, cellH, cellW, position);
				Log.d("DownloadApp", "folderInfo.mId = " + folderInfo.mId);
				addSVCellUnit.enable(new AddApp2SuperFolderTrigger((SuperFolder) folderInfo, intentAction));
				centerLayer.add(addSVCellUnit);
				downloadingAppCount++;
			}
			// Example: 5 items, 2 downloading and the add button count as 8, which is 2 rows in 4
			// columns. The bottom-link height is added only when link 1 has a title.
			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				h = calculateHeight(childCount + downloadingAppCount, cellH, true);
			} else {
				h = calculateHeight(childCount + downloadingAppCount, cellH, false);
			}

			// 出主菜单不能太高
			int tmp = c.getH() - MIN_VALUE_ABOVE_SCREEN_BOTTOM;
			if (y + h > tmp) {
				y = tmp - h;
			}

			mCenterLayerY = y;

			centerLayer.setSize(w, h);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();

			// Disabled here, so super-folder titles cannot be renamed.
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.disable();
			centerLayer.add(viewShadow);
			Log.d("folderl", "addCenterLayerMarkUp4MainMenu");
			if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
				mFindGoodsBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods_special);
			}else{				
				mFindGoodsBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods);
			}
			Drawable lineDrawable = G.getDrawable(R.drawable.gn_super_folder_line);
			int findGoodsBtnDrawableWidth = mFindGoodsBtnDrawable.getIntrinsicWidth();
			int findGoodsBtnDrawableHeight = mFindGoodsBtnDrawable.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - findGoodsBtnDrawableWidth;
			int lineHeight = lineDrawable.getIntrinsicHeight();
			ImageSView imageLine = new ImageSView();
			imageLine.setBackground(lineDrawable);
			imageLine.setSize(lineWidth, lineHeight);
			//购物没有横三道杠
			imageLine.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - lineHeight);
			imageLine.disable();
			// The title line is built for every title but added only when the title is not the
			// special-cased one.
			if (!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")) {
				centerLayer.add(imageLine);
			}
			// Here any non-zero mShowSearchBtn shows the search button. The desktop and hotseat
			// paths require exactly 2.
			int SearchBtnState = ((SuperFolder) folderInfo).mShowSearchBtn;
			if (SearchBtnState != 0) {
				ImageSView imageGoodsBtn = new ImageSView();
				imageGoodsBtn.setDrawable(mFindGoodsBtnDrawable);
				imageGoodsBtn.setSize(findGoodsBtnDrawableWidth, findGoodsBtnDrawableHeight);
				if(!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight);
				}else{
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight-12);
				}
				imageGoodsBtn.enable(new SuperFolderSearchTrigger((SuperFolder) folderInfo));
				centerLayer.add(imageGoodsBtn);
			}

			addChild(childList, childCount, cellW, cellH, colnums);

			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				Drawable edgeBottomDrawable;
				if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link_null);
				}else{
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link);
				}
				centerLayer.addLineAboveBottomLinks(edgeBottomDrawable);
			}

			// Adds the three link buttons, but only when link 1's title is non-empty, matching the
			// height chosen above.
			addSuperFolderShortcuts((SuperFolder) folderInfo);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		}
		return h;

	}

	/**
	 * Overwrites info's cell and span fields with row-major coordinates. Example: 4 columns and
	 * position 6 give cell (2,1) at x=2*cellW, y=cellH+FOLDER_NAMEAREA_HEIGHT.
	 */
	public CellUnitSView addInfo2CellUnit(GnBasicInfo info, int colunms, int cellH, int cellW, int childCount) {
		info.mCellX = childCount % colunms;
		info.mCellY = childCount / colunms;
		info.mSpanX = 1;
		info.mSpanY = 1;
		CellUnitSView apiSV = new CellUnitSView();
		apiSV.setInfo(info);
		int x = info.mCellX * cellW;
		int y = info.mCellY * cellH + FOLDER_NAMEAREA_HEIGHT;
		apiSV.setPos(x, y);
		apiSV.setSize(cellW, cellH);
		return apiSV;
	}

	/**
	 * Same construction as the mark-up variant, but the centre layer ends just above the flipped
	 * marker over the icon, and its y is not clamped here. openFromMainMenu handles a layer that
	 * would reach above the host.
	 */
	private int addCenterLayerMarkDown4MainMenu(Folder folderInfo, SView folderIconSView) {
		int h = 0;
		if (folderInfo instanceof UserFolder) {
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			FolderCenterLayer centerLayer = mCenterLayer;
			centerLayer.setFolder(folderInfo);

			CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
			MainMenuLayer mainMenu = c.getMainMenu();

			int cellH = LauncherSettings.MAIN_MENU_CELL_HEIGHT;
			int cellW = LauncherSettings.MAIN_MENU_CELL_WIDTH;

			int w = c.getW();
			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}

			h = calculateHeight(childCount, cellH, false);

			// Example: icon y 900, menu y 100, height 400, marker 20 gives y=580.
			int y = folderIconSView.getY() + mainMenu.getY() - h - mNormalMarkerHeight;
			mCenterLayerY = y;

			Debug.t("addCenterLayerMarkDown4MainMenu|mCenterLayer,posY=" + mCenterLayerY);
			centerLayer.setSize(w, h);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.enable(centerLayer.mEditTextListener);
			centerLayer.add(viewShadow);
			// 上面的阴影
			Drawable topBGDrawable = G.getDrawable(R.drawable.gn_folder_layer_shadow_top);
			int topBGDrawableHeight = topBGDrawable.getIntrinsicHeight();
			ImageSView topImage = new ImageSView();
			topImage.setBackground(topBGDrawable);
			topImage.setPos(0, 0);
			topImage.setSize(w, topBGDrawableHeight);
			centerLayer.add(topImage);
			topImage.disable();
			// 下面的阴影部分
			Drawable bottomBGDrawable = G.getDrawable(R.drawable.gn_folder_layer_shadow_bottom);
			int bottomDrawableHeight = bottomBGDrawable.getIntrinsicHeight();
			ImageSView btmImageView = new ImageSView();
			btmImageView.setBackground(bottomBGDrawable);
			btmImageView.setPos(0, h - bottomDrawableHeight);
			btmImageView.setSize(w, bottomDrawableHeight);
			centerLayer.add(btmImageView);
			btmImageView.disable();
			// 添加中间的编辑按钮和text
			Drawable textEditDw = G.getDrawable(R.drawable.gn_folder_layer_center_edit);
			Drawable textDw = G.getDrawable(R.drawable.gn_folder_layer_center_text);
			int eidtDwWidth = textEditDw.getIntrinsicWidth();
			int editDwHeight = textEditDw.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - eidtDwWidth;
			int textDwHieght = textDw.getIntrinsicHeight();
			ImageSView imageText = new ImageSView();
			imageText.setBackground(textDw);
			imageText.setSize(lineWidth, textDwHieght);
			imageText.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - textDwHieght);
			imageText.disable();
			centerLayer.add(imageText);

			ImageSView imageEdit = new ImageSView();
			imageEdit.setDrawable(textEditDw);
			imageEdit.setSize(eidtDwWidth, editDwHeight);
			imageEdit.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - editDwHeight);
			imageEdit.enable(centerLayer.mEditTextListener);
			centerLayer.add(imageEdit);

			addChild(childList, childCount, cellW, cellH, colnums);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		} else {
			// Any non-UserFolder reaching here is expected to be a SuperFolder, as the cast below
			// requires.
			Debug.asserts(folderInfo instanceof SuperFolder);
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			SuperFolderCenterLayer centerLayer = (SuperFolderCenterLayer) mCenterLayer;
			centerLayer.setFolder(folderInfo);
			centerLayer.setBackground(true);

			CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
			MainMenuLayer mainMenu = c.getMainMenu();

			int cellH = LauncherSettings.MAIN_MENU_CELL_HEIGHT;
			int cellW = LauncherSettings.MAIN_MENU_CELL_WIDTH;

			int w = c.getW();
			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}

			// 下载中的应用和加号排在文件夹内容之后
			int position = childCount;
			int downloadingAppCount = 0;
			CellUnitSView addSVCellUnit;
			AddApp2SuperFolderPattern addSV;
			CellUnitSView apiSV;
			// 获取下载apk应用的 Action
			SharedPreferences prefs = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
			String key = ((SuperFolder) folderInfo).getTitle() + "meta/superfolder";
			String intentAction = prefs.getString(key, "");
			if (!TextUtils.isEmpty(intentAction)) { // Action 不为空
				HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
				Set<String> keySet = downloadAppsHashMap.keySet();
				for (String info : keySet) {
					DownloadAppsInfo downloadAppsInfo;
					// 判断是不是当前文件夹下的app
					if (folderInfo.getTitle().equals(downloadAppsHashMap.get(info).getFolderTitle())) {
						downloadAppsInfo = downloadAppsHashMap.get(info);
						apiSV = addInfo2CellUnit(downloadAppsInfo, colnums, cellH, cellW, position);
						apiSV.enable(new DownloadingAppTrigger());
						// 添加
						centerLayer.add(apiSV);
						position++;
						downloadingAppCount++;
					}
				}
				CDrawable dr;
				if(folderInfo.getTitle().equals("\u8d2d\u7269")){
					dr = G.getDrawable(R.drawable.gn_app_add_bg_special);
				}else{
					dr = G.getDrawable(R.drawable.gn_app_add_bg);
				}
				addSV = new AddApp2SuperFolderPattern(dr);
				addSVCellUnit = addInfo2CellUnit(addSV, colnums, cellH, cellW, position);
				Log.d("DownloadApp", "folderInfo.mId = " + folderInfo.mId);
				addSVCellUnit.enable(new AddApp2SuperFolderTrigger((SuperFolder) folderInfo, intentAction));
				centerLayer.add(addSVCellUnit);
				downloadingAppCount++;
			}
			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				h = calculateHeight(childCount + downloadingAppCount, cellH, true);
			} else {
				h = calculateHeight(childCount + downloadingAppCount, cellH, false);
			}

			// Computed after the height, so the downloading and add-button cells are included
			// before the layer is moved up.
			int y = folderIconSView.getY() + mainMenu.getY() - h - mNormalMarkerHeight;
			mCenterLayerY = y;

			Debug.t("addCenterLayerMarkDown4MainMenu|mCenterLayer,posY=" + mCenterLayerY);
			centerLayer.setSize(w, h);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.disable();
			centerLayer.add(viewShadow);
			Log.d("folderl", "addCenterLayerMarkDown4MainMenu");
			Drawable goodsBtnDrawable;
			if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
				goodsBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods_special);
			}else{
				goodsBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods);
			}
			Drawable lineDrawable = G.getDrawable(R.drawable.gn_super_folder_line);
			int findGoodsBtnDrawableWidth = goodsBtnDrawable.getIntrinsicWidth();
			int findGoodsBtnDrawableHeight = goodsBtnDrawable.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - findGoodsBtnDrawableWidth;
			int lineHeight = lineDrawable.getIntrinsicHeight();
			ImageSView imageLine = new ImageSView();
			imageLine.setBackground(lineDrawable);
			imageLine.setSize(lineWidth, lineHeight);
			//购物没有横三道杠
			imageLine.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - lineHeight);
			imageLine.disable();
			if (!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")) {
				centerLayer.add(imageLine);
			}

			int SearchBtnState = ((SuperFolder) folderInfo).mShowSearchBtn;
			if (SearchBtnState != 0) {
				ImageSView imageGoodsBtn = new ImageSView();
				imageGoodsBtn.setDrawable(goodsBtnDrawable);
				imageGoodsBtn.setSize(findGoodsBtnDrawableWidth, findGoodsBtnDrawableHeight);
				if(!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight);
				}else{
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight -12);
				}
				imageGoodsBtn.enable(new SuperFolderSearchTrigger((SuperFolder) folderInfo));
				centerLayer.add(imageGoodsBtn);
			}

			addChild(childList, childCount, cellW, cellH, colnums);

			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				Drawable edgeBottomDrawable;
				if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link_null);
				}else{
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link);
				}
				centerLayer.addLineAboveBottomLinks(edgeBottomDrawable);

			}

			addSuperFolderShortcuts((SuperFolder) folderInfo);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		}
		return h;
	}

	private void openFromHotSeatLayer(Folder folder) {
		// The centre layer opens upward from just above the hotseat. The flipped marker sits at
		// the top of the bottom layer, and only the top layer moves.
		initFolderLayer(folder);

		mCenterLayer.setCellW(LauncherSettings.CELL_WIDTH);
		mCenterLayer.setCellH(LauncherSettings.CELL_HEIGHT);

		int cellX = folder.mCellX;
		int cellY = folder.mCellY;

		mFolderCellX = cellX;
		mFolderCellY = cellY;

		mFolderScreen = folder.mScreen;

		int w = G.mDisplayWidth;
		int allCount = G.getScreenCount();
		int h = G.mDisplayHeight;
		int statusBarH = LauncherSettings.STATUSBAR_HEIGHT;
		int cellW = LauncherSettings.CELL_WIDTH;
		int cellH = LauncherSettings.CELL_HEIGHT;
		// The wallpaper crop uses the screen now shown, not folder.mScreen as the desktop path
		// does.
		int id = G.getCurScreenIndex();
		// The hotseat is treated as five equal columns for centring the marker.
		int hotSaet_cellW = w / 5;
		int hotSeat_cellH = LauncherSettings.HOT_SEAT_HEIGHT;
		// Example: display 1280, status bar 50, hotseat 150, marker 20 gives cutY 1060. The top
		// layer covers y 0 to 1060 and the bottom layer starts there.
		int cutY = h - statusBarH - hotSeat_cellH - mNormalMarkerHeight;
		int centerH = addCenterLayer4HotSeat(folder, cellW, cellH, w, h, hotSeat_cellH, statusBarH);
		int y = statusBarH;
		int bottomH = cutY;

		mTopLayer.setSize(w, bottomH);
		mTopLayer.setPos(0, 0);
		cutWallpaper(w, allCount, id, y, bottomH);

		mBottomLayer.setSize(w, h - y - bottomH);
		int desZ = y + bottomH - statusBarH;
		mBottomLayer.setPos(0, desZ);

		// Icons are split at the same cut. With the cut just above the hotseat, most desktop icons
		// land in the top layer.
		getCurScreenDesktop(cellH, cellX, cellY, cutY, w, id, desZ);

		int x1 = cellX * hotSaet_cellW + (hotSaet_cellW - mNormalMarkerWidth) / 2;
		int y1 = 0;
		mNormalMarker.setPos(x1, y1);
		mBottomLayer.add(mNormalMarker);
		mNormalMarker.setScaleY(-1f);

		mTopLayer.disable();
		add(mTopLayer);

		addHotSeat(desZ);

		/*
		 * 这里的临时直接为centerH而不是cur_y-mbottomLayerY是因为， 这里的centerLayer是处理成不覆盖桌面区域的
		 * ，所以你除了要向上不能超过桌面只外，还要判断它向下移动不能盖下面的hotseat，
		 * 这就等于说他们处理的逻辑不一样，所以我直接向上移动
		 */
		mMoveValueTop = centerH;
		// With top 400 and bottom 0, the clip starts as (0,400,w,400) and ends as (0,0,w,400). It
		// widens only upward while the top layer slides 400 up.
		mMoveValueBottom = 0;

		playOpenAnimation();
	}

	/**
	 * 加center layer
	 * 
	 * @param folderInfo
	 *            文件夹信息
	 * @param cellW
	 *            cell宽
	 * @param cellH
	 *            cell 高
	 * @param w
	 *            所占屏幕的宽度
	 * @param h
	 *            所占屏幕的高度
	 * @param hotSeatH
	 *            hotseat的高度
	 * @param statusBarH
	 *            状态栏的高度
	 * @return center layer的高度
	 */
	private int addCenterLayer4HotSeat(Folder folderInfo, int cellW, int cellH, int w, int h, int hotSeatH, int statusBarH) {
		// Returns the centre-layer height. The layer is stacked upward from the marker, so no
		// bottom clamp is applied. With a tall enough folder, y can become negative.
		int centerLayerHeight = 0;

		if (folderInfo instanceof UserFolder) {
			// 图标宽度
			int iconWidth = LauncherSettings.ICON_WIDTH;
			// 横向格子总个数
			int colnums = LauncherSettings.COLUMN_NUM;

			// 中心layer管理图标与阴影
			FolderCenterLayer centerLayer = mCenterLayer;
			centerLayer.setFolder(folderInfo);

			// 整理文件夹里UserFolder里面的内容
			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			// 将值从folder提取出来，压入childList中
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}
			centerLayerHeight = calculateHeight(childCount, cellH, false);

			// Example: 1280-50-150-20 leaves 1060 above the marker, so a height of 400 places the
			// layer at y=660.
			int y = h - statusBarH - hotSeatH - mNormalMarkerHeight - centerLayerHeight;
			mCenterLayerY = y;

			centerLayer.setSize(w, centerLayerHeight);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.enable(centerLayer.mEditTextListener);
			centerLayer.add(viewShadow);

			// 上面的阴影
			Drawable topDw = G.getDrawable(R.drawable.gn_folder_layer_shadow_top);
			int topDwHeight = topDw.getIntrinsicHeight();
			ImageSView imageTop = new ImageSView();
			imageTop.setBackground(topDw);
			imageTop.setPos(0, 0);
			imageTop.setSize(w, topDwHeight);
			centerLayer.add(imageTop);
			imageTop.disable();

			// 下面的阴影
			Drawable bottomDw = G.getDrawable(R.drawable.gn_folder_layer_shadow_bottom);
			int bottomDwHeight = bottomDw.getIntrinsicHeight();
			ImageSView imageBottom = new ImageSView();
			imageBottom.setBackground(bottomDw);
			imageBottom.setPos(0, centerLayerHeight - bottomDwHeight);
			imageBottom.setSize(w, bottomDwHeight);
			imageBottom.disable();
			centerLayer.add(imageBottom);

			// 中间的编辑按钮以及文字
			Drawable textDw = G.getDrawable(R.drawable.gn_folder_layer_center_text);
			Drawable textEditDw = G.getDrawable(R.drawable.gn_folder_layer_center_edit);
			int textDwHieght = textDw.getIntrinsicHeight();
			int eidtDwWidth = textEditDw.getIntrinsicWidth();
			int editDwHeight = textEditDw.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - eidtDwWidth;
			ImageSView imageText = new ImageSView();
			imageText.setBackground(textDw);
			imageText.setSize(lineWidth, textDwHieght);
			imageText.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - textDwHieght);
			centerLayer.add(imageText);
			imageText.disable();
			ImageSView imageEdit = new ImageSView();
			imageEdit.setDrawable(textEditDw);
			imageEdit.setSize(eidtDwWidth, editDwHeight);
			imageEdit.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - editDwHeight);
			imageEdit.enable(centerLayer.mEditTextListener);
			centerLayer.add(imageEdit);

			addChild(childList, childCount, cellW, cellH, colnums);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		} else {
			// 图标宽度
			int iconWidth = LauncherSettings.ICON_WIDTH;
			// 横向格子总个数
			int colnums = LauncherSettings.COLUMN_NUM;

			SuperFolderCenterLayer centerLayer = (SuperFolderCenterLayer) mCenterLayer;
			// 进行超级文件夹的一些处理
			centerLayer.setFolder(folderInfo);
			centerLayer.setBackground(false);
			// 整理文件夹里UserFolder里面的内容
			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			// 将值从folder提取出来，压入childList中
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}
			// 下载中的应用和加号排在文件夹内容之后
			int position = childCount;
			int downloadingAppCount = 0;
			AddApp2SuperFolderPattern addSV;
			CellUnitSView addSVCellUnit;
			CellUnitSView apiSV;
			SharedPreferences prefs = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
			String key = ((SuperFolder) folderInfo).getTitle() + "meta/superfolder";
			String intentAction = prefs.getString(key, "");
			int addBtnVisible = ((SuperFolder) folderInfo).mShowAddBtn;
			// Downloading cells and the add button need both a stored action and mShowAddBtn equal
			// to 2.
			if (!TextUtils.isEmpty(intentAction) && addBtnVisible == 2) {
				HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
				Set<String> keySet = downloadAppsHashMap.keySet();
				DownloadAppsInfo downloadAppsInfo;
				for (String info : keySet) {
					if (folderInfo.getTitle().equals(downloadAppsHashMap.get(info).getFolderTitle())) {
						downloadAppsInfo = downloadAppsHashMap.get(info);
						apiSV = addInfo2CellUnit(downloadAppsInfo, colnums, cellH, cellW, position);
						apiSV.enable(new DownloadingAppTrigger());
						centerLayer.add(apiSV);
						position++;
						downloadingAppCount++;
					}
				}
				// 添加加号应用
				CDrawable dr;
				if(folderInfo.getTitle().equals("\u8d2d\u7269")){
					dr = G.getDrawable(R.drawable.gn_app_add_bg_special);
				}else{
					dr = G.getDrawable(R.drawable.gn_app_add_bg);
				}
				addSV = new AddApp2SuperFolderPattern(dr);
				addSVCellUnit = addInfo2CellUnit(addSV, colnums, cellH, cellW, position);
				Log.d("DownloadApp", "folderInfo.mId = " + folderInfo.mId);
				addSVCellUnit.enable(new AddApp2SuperFolderTrigger((SuperFolder) folderInfo, intentAction));
				centerLayer.add(addSVCellUnit);
				downloadingAppCount++;
			}
			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				centerLayerHeight = calculateHeight(childCount + downloadingAppCount, cellH, true);
			} else {
				centerLayerHeight = calculateHeight(childCount + downloadingAppCount, cellH, false);
			}

			int y = h - statusBarH - hotSeatH - mNormalMarkerHeight - centerLayerHeight;
			mCenterLayerY = y;
			centerLayer.setSize(w, centerLayerHeight);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.disable();
			centerLayer.add(viewShadow);
			Drawable searchBtnDrawable;
			if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
				searchBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods_special);
			}else{
				searchBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods);
			}
			Drawable lineDrawable = G.getDrawable(R.drawable.gn_super_folder_line);
			int findGoodsBtnDrawableWidth = searchBtnDrawable.getIntrinsicWidth();
			int findGoodsBtnDrawableHeight = searchBtnDrawable.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - findGoodsBtnDrawableWidth;
			int lineHeight = lineDrawable.getIntrinsicHeight();
			ImageSView imageLine = new ImageSView();
			imageLine.setBackground(lineDrawable);
			imageLine.setSize(lineWidth, lineHeight);
			imageLine.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - lineHeight);
			imageLine.disable();
			if (!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")) {
				centerLayer.add(imageLine);
			}

			int SearchBtnState = ((SuperFolder) folderInfo).mShowSearchBtn;
			// The search button appears only when mShowSearchBtn is exactly 2.
			if (SearchBtnState == 2) {
				ImageSView imageGoodsBtn = new ImageSView();
				imageGoodsBtn.setDrawable(searchBtnDrawable);
				imageGoodsBtn.setSize(findGoodsBtnDrawableWidth, findGoodsBtnDrawableHeight);
				if(!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight);
				}else{
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight -12);
				}
				imageGoodsBtn.enable(new SuperFolderSearchTrigger((SuperFolder) folderInfo));
				centerLayer.add(imageGoodsBtn);
			}
			addChild(childList, childCount, cellW, cellH, colnums);

			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				Drawable edgeBottomDrawable;
				if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link_null);
				}else{
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link);
				}
				centerLayer.addLineAboveBottomLinks(edgeBottomDrawable);
			}

			addSuperFolderShortcuts((SuperFolder) folderInfo);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		}
		return centerLayerHeight;
	}

	public void addSuperFolderShortcuts(SuperFolder folder) {
		// Builds three text buttons for link ids 1 to 3. Each SuperFolderBottomTrigger reads its
		// intent from preferences when it is created, so a link changed later is seen only on the
		// next open.
		SuperFolderCenterLayer centerLayer = (SuperFolderCenterLayer) mCenterLayer;
		// 添加底部三个链接
		TextSView textBtn1 = new TextSView();
		TextSView textBtn2 = new TextSView();
		TextSView textBtn3 = new TextSView();
		textBtn1.setText(getSuperBottomLinkTitle(folder, 1));
		textBtn2.setText(getSuperBottomLinkTitle(folder, 2));
		textBtn3.setText(getSuperBottomLinkTitle(folder, 3));
		textBtn1.setUnderLine(false);
		textBtn2.setUnderLine(false);
		textBtn3.setUnderLine(false);
		textBtn1.setTextSize(BOTTOM_LINK_TEXT_SIZE);
		textBtn2.setTextSize(BOTTOM_LINK_TEXT_SIZE);
		textBtn3.setTextSize(BOTTOM_LINK_TEXT_SIZE);
		//register three button's link, so when clicked, it can launch the activity
		textBtn1.enable(new SuperFolderBottomTrigger(folder,1));
		textBtn2.enable(new SuperFolderBottomTrigger(folder,2));
		textBtn3.enable(new SuperFolderBottomTrigger(folder,3));
		// The special-cased title gets its own text colour on all three links.
		if(folder.getTitle().equals("\u8d2d\u7269")){
			textBtn1.setTextColor(Color.rgb(0xfe, 0x4d, 0x06), 0xFFFFFFFF);
			textBtn2.setTextColor(Color.rgb(0xfe, 0x4d, 0x06), 0xFFFFFFFF);
			textBtn3.setTextColor(Color.rgb(0xfe, 0x4d, 0x06), 0xFFFFFFFF);
		}
		// Only link 1's title decides whether the row is added. Links 2 and 3 are added alongside
		// it even if their titles are empty.
		if (!TextUtils.isEmpty(getSuperBottomLinkTitle(folder, 1))) {
			centerLayer.addBottomLinks(textBtn1, textBtn2, textBtn3);
		}
	}

	/**
	 * Places each item at its stored cell times the cell size and hands it to addFolderItem. Only
	 * AppShortcut, Shortcut and ApplicationInfo items are placed, and any other item is skipped.
	 */
	private void addChild(ArrayList<Object> childList, int childCount, int cellW, int cellH, int columns) {
		FolderCenterLayer centerLayer = mCenterLayer;
		for (int i = 0; i < childCount; i++) {
			Object objTmp = (Object) childList.get(i);
			if (objTmp instanceof AppShortcut) {
				AppShortcut appShortcut = (AppShortcut) objTmp;
				CellUnitSView apiSV = new CellUnitSView();
				apiSV.setInfo(appShortcut);
				int x = appShortcut.mCellX * cellW;
				int y = appShortcut.mCellY * cellH;
				apiSV.setPos(x, y);
				apiSV.setSize(cellW, cellH);
				centerLayer.addFolderItem(apiSV);
			} else if (objTmp instanceof Shortcut) {
				Shortcut shortcut = (Shortcut) objTmp;
				CellUnitSView apiSV = new CellUnitSView();
				apiSV.setInfo(shortcut);
				int x = shortcut.mCellX * cellW;
				int y = shortcut.mCellY * cellH;
				apiSV.setPos(x, y);
				apiSV.setSize(cellW, cellH);
				centerLayer.addFolderItem(apiSV);
			} else if (objTmp instanceof ApplicationInfo) {
				ApplicationInfo appShortcut = (ApplicationInfo) objTmp;
				CellUnitSView apiSV = new CellUnitSView();
				apiSV.setInfo(appShortcut);
				int x = appShortcut.mCellX * cellW;
				int y = appShortcut.mCellY * cellH;
				Log.d("fs", "i = " + i + " x = " + x + " y = " + y);
				apiSV.setPos(x, y);
				apiSV.setSize(cellW, cellH);
				centerLayer.addFolderItem(apiSV);
			}

		}
	}

	private void addHotSeat(int desZ) {
		// Copies the live hotseat, disabled, into the bottom layer and then adds the bottom layer
		// to this layer. The desktop and hotseat paths therefore add the bottom layer only through
		// this call.
		Layer copyHotseatLayer = LayerManager.getHotseatLayer().copy();
		int statusBarH = LauncherSettings.STATUSBAR_HEIGHT;
		FolderTopOrBottomLayer bottonLayer = mBottomLayer;
		copyHotseatLayer.disable();
		int x = copyHotseatLayer.getX();
		int y= copyHotseatLayer.getY();
		// Moves the copy from host coordinates into bottom-layer coordinates by removing the
		// bottom layer's offset and the status bar.
		copyHotseatLayer.setPos(x, y - desZ -statusBarH);
		bottonLayer.add(copyHotseatLayer);
		bottonLayer.disable();
		add(bottonLayer);

	}

	/**
	 * Builds the centre layer for a desktop folder, starting just below the folder's cell, and
	 * returns its height. Same structure as the other addCenterLayer methods.
	 */
	private int addCenterLayer4Desktop(Folder folderInfo, int cellW, int cellH, int w, int h, int cellY, int statusBarH) {
		int centerLayerHeight = 0;

		if (folderInfo instanceof UserFolder) {
			int delHeight = LauncherSettings.DEL_LAYER_HEIGHT;
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			FolderCenterLayer centerLayer = mCenterLayer;
			centerLayer.setFolder(folderInfo);

			// Example: cellY 2, cellH 150, DEL_LAYER_HEIGHT 100, status bar 50 gives y=500, the
			// same value as openFromDesktop's cutY.
			int y = (cellY + 1) * cellH + delHeight - statusBarH;

			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}

			centerLayerHeight = calculateHeight(childCount, cellH, false);

			// 离屏幕底部要留出一定距离
			int tmp = h - MIN_VALUE_ABOVE_SCREEN_BOTTOM - statusBarH;
			// The limit is display height minus 50 minus the status bar. With 1280 that is 1180,
			// so a 400-high layer at 900 moves to 780.
			if (y + centerLayerHeight > tmp) {
				y = tmp - centerLayerHeight;
			}

			mCenterLayerY = y;

			centerLayer.setSize(w, centerLayerHeight);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.enable(centerLayer.mEditTextListener);
			centerLayer.add(viewShadow);

			// 上面的阴影
			Drawable topDw = G.getDrawable(R.drawable.gn_folder_layer_shadow_top);
			int topDwHeight = topDw.getIntrinsicHeight();
			ImageSView imageTop = new ImageSView();
			imageTop.setBackground(topDw);
			imageTop.setPos(0, 0);
			imageTop.setSize(w, topDwHeight);
			centerLayer.add(imageTop);
			imageTop.disable();

			// 下面的阴影
			Drawable bottomDw = G.getDrawable(R.drawable.gn_folder_layer_shadow_bottom);
			int bottomDwHeight = bottomDw.getIntrinsicHeight();
			ImageSView imageBottom = new ImageSView();
			imageBottom.setBackground(bottomDw);
			imageBottom.setPos(0, centerLayerHeight - bottomDwHeight);
			imageBottom.setSize(w, bottomDwHeight);
			centerLayer.add(imageBottom);
			imageBottom.disable();
			// 中间的编辑按钮以及文字
			Drawable textEditDw = G.getDrawable(R.drawable.gn_folder_layer_center_edit);
			Drawable textDw = G.getDrawable(R.drawable.gn_folder_layer_center_text);
			int eidtDwWidth = textEditDw.getIntrinsicWidth();
			int editDwHeight = textEditDw.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - eidtDwWidth;
			int textDwHieght = textDw.getIntrinsicHeight();
			ImageSView imageText = new ImageSView();
			imageText.setBackground(textDw);
			imageText.setSize(lineWidth, textDwHieght);
			imageText.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - textDwHieght);
			imageText.disable();
			centerLayer.add(imageText);

			ImageSView imageEdit = new ImageSView();
			imageEdit.setDrawable(textEditDw);
			imageEdit.setSize(eidtDwWidth, editDwHeight);
			imageEdit.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - editDwHeight);
			imageEdit.enable(centerLayer.mEditTextListener);
			centerLayer.add(imageEdit);

			addChild(childList, childCount, cellW, cellH, colnums);

			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		} else {
			int delHeight = LauncherSettings.DEL_LAYER_HEIGHT;
			int iconWidth = LauncherSettings.ICON_WIDTH;
			int colnums = LauncherSettings.COLUMN_NUM;

			SuperFolderCenterLayer centerLayer = (SuperFolderCenterLayer) mCenterLayer;
			centerLayer.setFolder(folderInfo);
			centerLayer.setBackground(false);
			int y = (cellY + 1) * cellH + delHeight - statusBarH;

			ArrayList<Object> childList = new ArrayList<Object>();
			int childCount = folderInfo.getSize();
			for (int i = 0; i < childCount; i++) {
				Object tmp = folderInfo.getItem(i);
				childList.add(tmp);
			}
			// 下载中的应用和加号排在文件夹内容之后
			int position = childCount;
			int downloadingAppCount = 0;
			AddApp2SuperFolderPattern addSV;
			CellUnitSView addSVCellUnit;
			CellUnitSView apiSV;
			SharedPreferences prefs = G.mLauncherApp.getSharedPreferences("super_folder", Context.MODE_PRIVATE);
			String key = ((SuperFolder) folderInfo).getTitle() + "meta/superfolder";

			String intentAction = prefs.getString(key, "");
			int addBtnVisible = ((SuperFolder) folderInfo).mShowAddBtn;
			
			// Downloading cells and the add button need both a stored action and mShowAddBtn equal
			// to 2.
			if (!TextUtils.isEmpty(intentAction) && addBtnVisible == 2) {
				HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
				Set<String> keySet = downloadAppsHashMap.keySet();
				DownloadAppsInfo downloadAppsInfo;
				for (String info : keySet) {
					if (folderInfo.getTitle().equals(downloadAppsHashMap.get(info).getFolderTitle())) {
						downloadAppsInfo = downloadAppsHashMap.get(info);
						apiSV = addInfo2CellUnit(downloadAppsInfo, colnums, cellH, cellW, position);
						apiSV.enable(new DownloadingAppTrigger());
						centerLayer.add(apiSV);
						position++;
						downloadingAppCount++;
					}
				}
				// 添加加号应用
				Log.d("fss", " addCenterLayer4Desktop folder.getSize() = " + childList.size()
						+ " folder.mDownloadingAppCount  = " + downloadingAppCount);
				CDrawable dr;
				if(folderInfo.getTitle().equals("\u8d2d\u7269")){
					dr = G.getDrawable(R.drawable.gn_app_add_bg_special);
				}else{
					dr = G.getDrawable(R.drawable.gn_app_add_bg);
				}
				addSV = new AddApp2SuperFolderPattern(dr);
				addSVCellUnit = addInfo2CellUnit(addSV, colnums, cellH, cellW, position);
				Log.d("DownloadApp", "folderInfo.mId = " + folderInfo.mId);
				addSVCellUnit.enable(new AddApp2SuperFolderTrigger((SuperFolder) folderInfo, intentAction));
				centerLayer.add(addSVCellUnit);
				downloadingAppCount++;
			}

			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				centerLayerHeight = calculateHeight(childCount + downloadingAppCount, cellH, true);
			} else {
				centerLayerHeight = calculateHeight(childCount + downloadingAppCount, cellH, false);
			}

			// 离屏幕底部要留出一定距离
			int tmp = h - MIN_VALUE_ABOVE_SCREEN_BOTTOM - statusBarH;
			if (y + centerLayerHeight > tmp) {
				y = tmp - centerLayerHeight;
			}

			mCenterLayerY = y;

			centerLayer.setSize(w, centerLayerHeight);
			centerLayer.setPos(0, y);
			// 注册拖拽观察者Area
			centerLayer.registerDragArea();
			ViewShadow viewShadow = new ViewShadow();

			mFolderNameTextView.setText(folderInfo.getTitle());
			centerLayer.setEditTextAdapter(mFolderNameTextView);
			mFolderNameTextView.setEditTextAdapterPadding((cellW - iconWidth) / 2, 0, 0, 0);
			viewShadow.setConnector(mFolderNameTextView);
			viewShadow.setPos(0, 0);
			viewShadow.setSize(w - 80, FOLDER_NAMEAREA_HEIGHT);
			viewShadow.disable();
			centerLayer.add(viewShadow);

			Drawable searchBtnDrawable;
			if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
				searchBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods_special);
			}else{
				searchBtnDrawable = G.getDrawable(R.drawable.gn_super_folder_find_goods);
			}
			Drawable lineDrawable = G.getDrawable(R.drawable.gn_super_folder_line);
			int findGoodsBtnDrawableWidth = searchBtnDrawable.getIntrinsicWidth();
			int findGoodsBtnDrawableHeight = searchBtnDrawable.getIntrinsicHeight();
			int lineWidth = w - (cellW - iconWidth) - findGoodsBtnDrawableWidth;
			int lineHeight = lineDrawable.getIntrinsicHeight();
			ImageSView imageLine = new ImageSView();
			imageLine.setBackground(lineDrawable);
			imageLine.setSize(lineWidth, lineHeight);
			imageLine.setPos((cellW - iconWidth) / 2, FOLDER_NAMEAREA_HEIGHT - lineHeight);
			imageLine.disable();
			if (!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")) {
				centerLayer.add(imageLine);
			}

			int SearchBtnState = ((SuperFolder) folderInfo).mShowSearchBtn;
			if (SearchBtnState == 2) {
				ImageSView imageGoodsBtn = new ImageSView();
				imageGoodsBtn.setDrawable(searchBtnDrawable);
				imageGoodsBtn.setSize(findGoodsBtnDrawableWidth, findGoodsBtnDrawableHeight);
				if(!((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight);
				}else{
					imageGoodsBtn.setPos((cellW - iconWidth) / 2 + lineWidth, FOLDER_NAMEAREA_HEIGHT - findGoodsBtnDrawableHeight -12);
				}
				imageGoodsBtn.enable(new SuperFolderSearchTrigger((SuperFolder) folderInfo));
				centerLayer.add(imageGoodsBtn);
			}
			addChild(childList, childCount, cellW, cellH, colnums);

			if (!TextUtils.isEmpty(getSuperBottomLinkTitle((SuperFolder) folderInfo, 1))) {
				Drawable edgeBottomDrawable;
				if(((SuperFolder) folderInfo).getTitle().equals("\u8d2d\u7269")){
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link_null);
				}else{
					edgeBottomDrawable = G.getDrawable(R.drawable.super_folder_edge_above_bottom_link);
				}
				centerLayer.addLineAboveBottomLinks(edgeBottomDrawable);
			}

			addSuperFolderShortcuts((SuperFolder) folderInfo);
			mClipRectOfCenterLayer.set(0, 0, centerLayer.getW(), centerLayer.getH());
			mDrawDelegate = new ClipDrawDelegate(centerLayer);
			mDrawDelegate.setClip(mClipRectOfCenterLayer);
			centerLayer.pushDrawDelegate(mDrawDelegate);

			add(centerLayer);
		}

		return centerLayerHeight;
	}

	/**
	 * 把当前屏幕桌面上的元素复制到上下两个layer里<br>
	 * 完全在cutY之上的加到top里，完全在cutY之下的加到bottom里，跨越cutY的两个都加<br>
	 * 所有元素的y值都要加上(DEL_LAYER_HEIGHT-STATUSBAR_HEIGHT)，bottom里的还要减去desZ
	 * 
	 * @param cellH
	 *            桌面cell高度
	 * @param cellX
	 *            文件夹所在的cellX
	 * @param cellY
	 *            文件夹所在的cellY
	 * @param cutY
	 *            要拆成两个中间的位置
	 * @param w
	 *            屏幕宽度
	 * @param id
	 *            当前屏幕ID
	 * @param desZ
	 *            底部偏移位置
	 */
	private void getCurScreenDesktop(int cellH, int cellX, int cellY, int cutY, int w, int id, int desZ) {
		// Each item's vertical extent comes from its cell and span (row times cellH plus dy), not
		// from the view's pixel bounds. Items that are not GnBasicInfo are skipped.
		ArrayList<SView> curScreenSVList = LayerManager.getDesktopLayer().getCurScreenSVList();
		int bom = 0;
		int iconY = 0;
		int iconH = 0;
		int statusH = LauncherSettings.STATUSBAR_HEIGHT;
		int delLyH = LauncherSettings.DEL_LAYER_HEIGHT;
		// dy converts desktop rows into this layer's coordinates. The icons' pixel y values are
		// shifted by the same amount.
		int dy = delLyH - statusH;
		for (SView sv : curScreenSVList) {
			Object obj = sv.getInfo();
			if (obj instanceof GnBasicInfo) {
				GnBasicInfo info = (GnBasicInfo) obj;

				iconY = info.mCellY * cellH + dy;
				iconH = info.mSpanY * cellH;
				bom = iconY + iconH;
				// Example: cellH 150, dy 50, cutY 500. A 1-row item at row 2 spans 350 to 500 and
				// goes to the top. Row 3 starts at 500 and goes to the bottom. A 2-row item at row
				// 2 spans 350 to 650 and is copied into both.
				if (bom <= cutY) {
					SView nsvTop = sv.copy();
					nsvTop.setPos(sv.getX(), sv.getY() + dy);
					nsvTop.disable();
					// The copy in the folder's own cell has its label hidden.
					if (cellY == info.mCellY && cellX == info.mCellX) {
						if (nsvTop instanceof AppIconSView) {
							AppIconSView appIconSView = (AppIconSView) nsvTop;
							appIconSView.getTextView().setVisible(false);
						}
					}
					mTopLayer.add(nsvTop);
				} else if (iconY >= cutY) {
					SView nsvBottom = sv.copy();
					nsvBottom.setPos(sv.getX(), sv.getY() + dy - desZ);
					nsvBottom.disable();
					mBottomLayer.add(nsvBottom);
				} else {
					SView nsvTop = sv.copy();
					nsvTop.setPos(sv.getX(), sv.getY() + dy);
					nsvTop.disable();
					mTopLayer.add(nsvTop);

					SView nsvBottom = sv.copy();
					nsvBottom.setPos(sv.getX(), sv.getY() + dy - desZ);
					nsvBottom.disable();
					mBottomLayer.add(nsvBottom);
				}
			}
		}
	}

	/**
	 * Rows are the item count divided by the column count, rounded up, with at least one row. The
	 * height is the title strip plus the rows, plus the bottom link row for super folders with
	 * links.
	 */
	private int calculateHeight(int childCount, int cellH, boolean isSuperFolder) {
		int h;
		int columns = LauncherSettings.COLUMN_NUM;
		// Example: 9 items in 4 columns gives 2 full rows plus 1 for the remainder, 3 rows.
		int rows = childCount / columns + ((childCount % columns) > 0 ? 1 : 0);
		// An empty folder still gets one row, so the layer is never only the title strip.
		if (rows == 0) {
			rows = 1;
		}

		// Side effect: sizes the centre layer's grid. It therefore needs mCenterLayer and
		// mFolderScreen set, and runs before any items are added.
		mCenterLayer.setChildArray(columns, rows, mFolderScreen);

		int superfolderBottomHeight = 0;
		if (isSuperFolder) {
			superfolderBottomHeight = SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT;
		}
		h = FOLDER_NAMEAREA_HEIGHT + rows * cellH + superfolderBottomHeight;
		Debug.t("h=" + h);
		return h;
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}

	@Override
	public SView copy() {
		// No copy is made of this layer; callers get null.
		return null;
	}

	public static void closeFolder() {

		FolderLayer folderLayer = LayerManager.getFolderLayer();
		if (folderLayer != null && sStatus == OPENED) {
			sStatus = CLOSING;
			LayerManager.getFolderLayer().close();
		}

		CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
		c.getTabContainerLayer().setVisible(true);
	}
	
	
	public void closeReNameDialog(){
		// Delegates to the centre layer. close calls it before animating, so an open rename dialog
		// is closed first.
		mCenterLayer.closeReNameDilaog();
	}

	private void close() {
		// For a main-menu folder, the menu is made visible at alpha 0 here and gets alpha 1 in
		// onEnd. It stays invisible behind the closing animation.
		final CategoryMainMenuLayer mmLayer = LayerManager.getCategoryMainMenuLayer();
		if (Integer.valueOf(FOLDER_OPENED_FROM_MAINMENU).equals(mAttachInfo)) {
			mmLayer.setVisible(true);
			mmLayer.setAlpha(0.0f);
		}
		
		closeReNameDialog() ;
		// Without the slices there is nothing to animate. Returning here skips onEnd and destroy
		// as well.
		if (mTopLayer == null || mBottomLayer == null) {
			return;
		}
		// Plays the open movement in reverse: the top goes from -mMoveValueTop to 0, the bottom
		// from mMoveValueBottom to 0, and alpha from 0.3 back to 1.0.
		final int fromYTop = -mMoveValueTop;
		final int fromYBottom = mMoveValueBottom;
		final int toYTop = 0;
		final int toYBottom = 0;

		if (mTransitionAnimator == null) {
			mTransitionAnimator = new SValueAnimator(G.mEventHandler);
		} else {
			mTransitionAnimator.cancel(true);
		}

		SValueAnimator valueAnim = mTransitionAnimator;

		valueAnim.listener(new SValueAnimator.Listener() {

			@Override
			public void onStart(float value0) {

			}

			@Override
			public void onFrame(float value0) {
				int topPosTY = (int) (fromYTop + (toYTop - fromYTop) * value0);
				float topAlpha = ALPHA_SMALL + (ALPHA_BIG - ALPHA_SMALL) * value0;
				mTopLayer.translationAnimatorFrame(topPosTY, topAlpha, mFolderCellX, mFolderCellY, mFolderScreen);

				int bottomPosTY = (int) (fromYBottom + (toYBottom - fromYBottom) * value0);
				float bottomAlpha = ALPHA_SMALL + (ALPHA_BIG - ALPHA_SMALL) * value0;
				mBottomLayer.translationAnimatorFrame(bottomPosTY, bottomAlpha, mFolderCellX, mFolderCellY, mFolderScreen);

				// The +0.5 rounds toward the larger value. Example with top 120, bottom 280 and
				// height 400: at 0.5 the clip is 60 to 261, and at 1.0 it is 120 to 121.
				int offsetTopY = (int) ((toYTop - fromYTop) * value0 + 0.5f);
				int offsetBottomY = (int) ((toYBottom - fromYBottom) * value0 + 0.5f);

				mClipRectOfCenterLayer.top = toYTop + offsetTopY;
				mClipRectOfCenterLayer.bottom = mCenterLayer.getH() + offsetBottomY;
				mDrawDelegate.setClip(mClipRectOfCenterLayer);
			}

			@Override
			public void onEnd(float value0) {
				// Hides this layer and restores the main menu or the real desktop and hotseat.
				// destroy(true) then resets sStatus to NORMAL and clears LayerManager's folder
				// slot.
				FolderLayer.super.setVisible(false);
				if (Integer.valueOf(FOLDER_OPENED_FROM_MAINMENU).equals(mAttachInfo)) {
					mmLayer.setAlpha(1.0f);
				} else {
					LayerManager.getDesktopLayer().setVisible(true);
					LayerManager.getHotseatLayer().setVisible(true);
					LayerManager.getDesktopLayer().setAlpha(1.0f);
					LayerManager.getHotseatLayer().setAlpha(1.0f);
				}
				destroy(true);
			}

			@Override
			public void onCancel(float value0) {
				// A cancelled close runs the full end step, so the layer is still torn down.
				onEnd(1.0f);
			}

		}).duration(220).start();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.d("folder", "finalize");
	}

	/**
	 * Cancels the animator without calling its end step, destroys the centre layer, resets the
	 * base layer and drops every child reference. sStatus returns to NORMAL, so another folder can
	 * open.
	 */
	private void destroy(boolean removeSelfFromLayerManager) {
		if (mTransitionAnimator != null) {
			mTransitionAnimator.cancel(false);
			mTransitionAnimator = null;
		}

		if (mCenterLayer != null) {
			mCenterLayer.destroy();
			mCenterLayer = null;
		}
		mDrawDelegate = null;
		super.reset();

		mTopLayer = null;
		mBottomLayer = null;

		mFolderNameTextView = null;

		mNormalMarker = null;

		mSelfListener = null;
		mOnDragOutListener = null;

		sStatus = NORMAL;

		// reset passes false and keeps the LayerManager slot. Only the end of the close animation
		// clears it.
		if (removeSelfFromLayerManager) {
			LayerManager.setFolderLayer(null);
		}
	}

	@Override
	public void reset() {
		destroy(false);
	}

	/**
	 * Only one listener is kept, and destroy clears it.
	 */
	public void setOnDragOutListener(OnDragOutFromFolderListener onDragOutListener) {
		mOnDragOutListener = onDragOutListener;
	}

	/**
	 * Forwards a drag that leaves the folder to the listener, with this layer as the first
	 * argument. It does nothing when no listener is set.
	 */
	public void onDragOut(SView ufo, SView shadow) {
		if (mOnDragOutListener != null) {
			mOnDragOutListener.onDragOut(this, ufo, shadow);
		}
	}

	/**
	 * Callback for an item dragged out of the open folder.
	 */
	public interface OnDragOutFromFolderListener {
		public void onDragOut(final FolderLayer folderLayer, SView ufo, SView shadow);

	}

	/**
	 * Trigger for the super folder's add button. A press swaps the cell's icon to the pressed
	 * drawable and a cancel swaps it back. A click starts an activity for the stored action.
	 */
	class AddApp2SuperFolderTrigger extends TriggerListenerAdapter {
		private String mAction = "";
		private SuperFolder mSuperFolder;

		public AddApp2SuperFolderTrigger(SuperFolder folderInfo, String intentAction) {
			mSuperFolder = folderInfo;
			mAction = intentAction;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
			// Restores the normal icon chosen by the same title test as when the cell was built.
			CDrawable dr;
			if(mSuperFolder.getTitle().equals("\u8d2d\u7269")){
				dr = G.getDrawable(R.drawable.gn_app_add_bg_special);
			}else{
				dr = G.getDrawable(R.drawable.gn_app_add_bg);
			}
			AddApp2SuperFolderPattern patt = (AddApp2SuperFolderPattern) sView.getInfo();
			patt.mIcon = dr;
			sView.setInfo(patt);
			super.onPressCancel(sView, x, y, cr);
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			CDrawable dr = G.getDrawable(R.drawable.gn_app_add_press_bg);
			AddApp2SuperFolderPattern patt = (AddApp2SuperFolderPattern) sView.getInfo();
			patt.mIcon = dr;
			sView.setInfo(patt);

			return super.onPress(sView, x, y);
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			// Counts stored items plus the folder's own downloading count. At exactly the folder's
			// maximum a toast is shown instead of starting the activity.
			int childCount = mSuperFolder.getSize() + mSuperFolder.mDownloadingAppCount;
			final Intent intent = new Intent(mAction);
			Bundle mBundle = new Bundle();
			if (childCount == mSuperFolder.getMaxChildCount()) {// 显示 超过文件夹上限
				GnToast.showMessage(R.string.super_folder_full);
			} else { // 添加应用
				// The folder title is sent under "superFolderName" and a fixed 0 under
				// "superFolderID". FLAG_ACTIVITY_NEW_TASK is set on the intent.
				mBundle.putString("superFolderName", mSuperFolder.getTitle());
				mBundle.putLong("superFolderID", 0);
				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d("downloadApp", "put folderName = " + mSuperFolder.getTitle());
				G.mLauncherActivity.startActivity(intent);
			}
			return true;
		}
	}

	/**
	 * Trigger for a downloading cell. A click only shows a downloading toast.
	 */
	class DownloadingAppTrigger extends TriggerListenerAdapter {

		public DownloadingAppTrigger() {
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			GnToast.showMessage(R.string.downloading_tip);
			return true;
		}
	}

	/**
	 * Listener on the folder layer itself. A press while OPENED closes the folder, and every other
	 * event is ignored.
	 */
	private class SelfListener implements TriggerListener {

		@Override
		public boolean onClick(final SView sv, final int x, final int y) {
			return false;
		}

		@Override
		public String getTag() {
			return "FolderLayer-SelfListener";
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			// Returns false in both cases, including after starting the close.
			if (sStatus == OPENED) {
				FolderLayer.closeFolder();
				return false;
			} else {
				return false;
			}
		}

		@Override
		public void onLongPress(SView sView, int x, int y) {
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
		}

		@Override
		public boolean onScroll(SView sView, float totalDx, float totalDy, float dx, float dy) {
			return false;
		}

		@Override
		public boolean onLongClick(SView sView, int x, int y) {
			return false;
		}

		@Override
		public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
			return false;
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
		}

	}

	/**
	 * Trigger for one bottom link. Its intent is parsed when the trigger is built, and press and
	 * cancel switch the button's background.
	 */
	private class SuperFolderBottomTrigger extends TriggerListenerAdapter {

		private Intent mIntent = null;
		private SuperFolder mSUperFolder = null;
		
		public SuperFolderBottomTrigger(SuperFolder folder,int index) {
			mSUperFolder = folder;
			// With an empty folder title nothing is read and mIntent stays null.
			if (!TextUtils.isEmpty(mSUperFolder.getTitle())) {
				String intentUri ;
				String key;
				SharedPreferences preference = G.mLauncherApp.getSharedPreferences(
						"super_folder", Context.MODE_PRIVATE);
				key = LauncherProvider.mkSuperBottomLinkKey(mSUperFolder.getTitle(), index);
				intentUri = preference.getString(key, "");
				try {
					// A failed parse is logged and leaves mIntent null. The click then falls into
					// the catch below.
					mIntent = Intent.parseUri(intentUri, 0);
				} catch (Exception e) {
					Log.d("May_Error", "title=" + mSUperFolder.getTitle() + ";intent=" + intentUri, e);
				}
			}
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			try {
				// Any exception from starting the activity is caught and shown as a toast, so a
				// missing or unresolvable link does not escape the click.
				G.mLauncherActivity.startActivity(mIntent);
			} catch (Exception e) {
				Log.d("s1", "mIntent=" + mIntent, e);
				GnToast.showMessage(R.string.no_find_app);
			}
			return true;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
				sView.setBackground(null);
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
				// Loaded on first press with the drawable chosen by this folder's title, then kept
				// in the outer field for all link buttons.
				if (mBottomLinksPressBg == null) {
				    if(mSUperFolder.getTitle().equals("\u8d2d\u7269")){
				        mBottomLinksPressBg = G.sRes.getDrawable(R.drawable.super_folder_bottomlink_bg_press_special);
				    }else{				        
				        mBottomLinksPressBg = G.sRes.getDrawable(R.drawable.super_folder_bottomlink_bg_press);
				    }
				}
				sView.setBackground(mBottomLinksPressBg );
			return false;
		}

	}

	/**
	 * Trigger for the search button. Its intent is read from preferences under the folder's search
	 * key when the trigger is built.
	 */
	private class SuperFolderSearchTrigger extends TriggerListenerAdapter {

		Intent mIntent = null;
		String mTitle = null;

		public SuperFolderSearchTrigger(SuperFolder folder) {
			mTitle = folder.getTitle();
			if (!TextUtils.isEmpty(mTitle)) {
				String intentUri ;
				String key;
				SharedPreferences preference = G.mLauncherApp.getSharedPreferences(
						"super_folder", Context.MODE_PRIVATE);
				key = LauncherProvider.mkSuperSearchKey(mTitle);
				intentUri = preference.getString(key, "");
				try {
					mIntent = Intent.parseUri(intentUri, 0);
				} catch (Exception e) {
					Log.d("May_Error", "title=" + mTitle + ";intent=" + intentUri, e);
				}
			}
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			try {
				G.mLauncherActivity.startActivity(mIntent);
				Log.d("sfolder1",  "mIntent=" + mIntent);
			} catch (Exception e) {
				Log.d("s1", "mIntent=" + mIntent, e);
				GnToast.showMessage(R.string.no_find_app);
			}
			return true;
		}

		/**
		 * Lazily loads the pressed background into the outer field. For the special-cased title
		 * this is the same drawable as the unpressed button.
		 */
		private Drawable getPressedDrawableBG() {
			if (mFindGoodsBtnDrawablePressBG == null) {
				if(mTitle.equals("\u8d2d\u7269")){
					mFindGoodsBtnDrawablePressBG = G.getDrawable(R.drawable.gn_super_folder_find_goods_special);
				}else{
					mFindGoodsBtnDrawablePressBG = G.getDrawable(R.drawable.gn_super_folder_find_goods_press_bg);
				}
			}
			return mFindGoodsBtnDrawablePressBG;
		}

		@Override
		public void onPressCancel(SView sView, int x, int y, int cr) {
				sView.setBackground(null);
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
				// The pressed background is set as the view's background and removed again on
				// cancel.
				sView.setBackground(getPressedDrawableBG());
			return false;
		}

	}
}
