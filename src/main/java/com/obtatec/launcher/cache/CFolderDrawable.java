/*
 * Renders a user folder's icon as one bitmap. The background resource is turned into a bitmap,
 * snapshots of up to mCol × mRow folder items are painted onto it in cell order, and a fixed
 * foreground image is painted last over the whole area. connectFolderInfo must be called before
 * refreshImm, because building reads mFolderInfo. The size getters read mBitmap, so they also need
 * refreshImm to have run. The background Drawable is held softly and reloaded whenever the
 * reference has been cleared.
 */
package com.obtatec.launcher.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.utils.ImageUtil;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class CFolderDrawable extends CDrawable {
	/**
	 * Held softly so the background Drawable can be reclaimed under memory pressure;
	 * getBackDrawable refills it on demand.
	 */
	private SoftReference<Drawable> mBack = new SoftReference<Drawable>(null);
	private int mResId_back;
	/**
	 * Snapshot size, gap and grid shape are read from LauncherSettings once, when the instance is
	 * created.
	 */
	private final int mSnapShotW = LauncherSettings.mCFDSnapShotW;
	private final int mSnapShotH = LauncherSettings.mCFDSnapShotH;
	private final int mPadding  = LauncherSettings.mCFDPadding;
	private final int mCol = LauncherSettings.mFolderSnapShotCol;
	private final int mRow = LauncherSettings.mFolderSnapShotRow;
	private UserFolder mFolderInfo;

	public CFolderDrawable(int rid_back) {
		this.mResId_back = rid_back;
	}

	public void connectFolderInfo(UserFolder folderInfo) {
		mFolderInfo = folderInfo;
	}
	
	/**
	 * Rebuilds the image now. recycle is called only when a bitmap already exists, then mBitmap is
	 * replaced and invalidateSelf asks for a redraw.
	 */
	public void refreshImm() {
		if (this.mBitmap != null) {
			this.recycle();
		}
		this.mBitmap = buildBitmap();
		this.invalidateSelf();
	}

	/**
	 * The background bitmap itself becomes the drawing surface, so the returned bitmap is the
	 * background with the thumbnails and foreground already painted into it.
	 */
	private Bitmap buildBitmap() {
		Drawable backDrawable = getBackDrawable();
		Bitmap backBmp = ImageUtil.drawableToBitmap(backDrawable);
		Debug.asserts(backBmp != null, "no enough memory?");
		int width = backBmp.getWidth();
		int height = backBmp.getHeight();
		
		Log.d("launcher-f", "backDrawable width="+width +",height="+height);
		Debug.asserts(width > 0 && height > 0, "width=" + width + ",height="
				+ height);

		buildThumbIconsTo(backBmp);
		return backBmp;
	}

	/**
	 * 将文件夹内图标的缩略图和前景直接绘制在bitmap上
	 */
	private void buildThumbIconsTo(Bitmap backBmp) {
		// Items are copied out of the folder so that sorting them does not reorder the folder
		// itself.
		ArrayList<Object> itemList = new ArrayList<Object>();

		final UserFolder folder = mFolderInfo;
		int size = folder.getSize();
		for (int i = 0; i < size; i++) {
			itemList.add(folder.getItem(i));
		}
		Debug.t("itemList.size="+itemList.size());
		int bgWidth = backBmp.getWidth();
		int bgHeight = backBmp.getHeight();
		// Centres the grid inside the background. For example, bgWidth 100, mCol 3, mSnapShotW 24
		// and mPadding 4 give (100 - 72 - 8) / 2 = 10.
		int left = (bgWidth - mCol * mSnapShotW - (mCol - 1) * mPadding) / 2;
		int top = (bgHeight - mRow * mSnapShotH -(mRow - 1)  * mPadding) / 2;
		
		final int CELL_WIDTH = LauncherSettings.CELL_WIDTH;
		final int CELL_HEIGHT = LauncherSettings.CELL_HEIGHT;
		Canvas canvas = new Canvas(backBmp);

		// 按行、列顺序排列
		Comparator comp = new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				if (lhs instanceof GnBasicInfo && rhs instanceof GnBasicInfo) {
					int lcellx = ((GnBasicInfo) lhs).mCellX;
					int lcelly = ((GnBasicInfo) lhs).mCellY;
					int rcellx = ((GnBasicInfo) rhs).mCellX;
					int rcelly = ((GnBasicInfo) rhs).mCellY;

					if (compare(lcelly, rcelly) == 0) {
						return lcellx - rcellx;
					} else {
						return compare(lcelly, rcelly);
					}
				}
				return 1;
			}

			public int compare(int lhs, int rhs) {
				return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
			}
		};
		Collections.sort(itemList, comp);
		Iterator<Object> it = itemList.iterator();

		int i = 0;
		// Only the first mCol × mRow sorted items are drawn; the break skips the rest.
		int count = mCol * mRow;
		for(Iterator<Object> it2 = it;it2.hasNext();){
			Object obj = it2.next();
			if (i >= count) {
				break;
			}

			ImageSView sV = new ImageSView();
			// The column offset steps by mSnapShotW + mPadding per i % mCol; with the numbers
			// above, i = 2 gives l = 10 + 2 × 28 = 66. The row offset steps by mSnapShotH +
			// mPadding each time i / mCol grows.
			int l = left + i % mCol * mSnapShotW + mPadding * (i % mCol);
			int t = top + i / mCol * mSnapShotH  + mPadding * ( i / mCol);

			// A snapshot is taken from a view sized to a full cell, requested at mSnapShotW ×
			// mSnapShotH in the background's config, and drawn at (l, t). It is then recycled,
			// since its pixels are already copied into backBmp.
			if (obj instanceof AppShortcut) {
				AppShortcut app = (AppShortcut)obj;
				sV.setDrawable(app.mIcon);
				sV.setInfo(app);
				sV.setSize(CELL_WIDTH, CELL_HEIGHT);
				Bitmap bmp = sV.getSnapShot(mSnapShotW, mSnapShotH, backBmp.getConfig());
				canvas.drawBitmap(bmp, l, t, null);
				bmp.recycle();
			}

			if (obj instanceof Shortcut) {
				Shortcut shortcut = (Shortcut)obj;
				sV.setDrawable(shortcut.mIcon);
				sV.setInfo(shortcut);
				sV.setSize(CELL_WIDTH, CELL_HEIGHT);
				Bitmap bmp = sV.getSnapShot(mSnapShotW, mSnapShotH, backBmp.getConfig());
				canvas.drawBitmap(bmp, l, t, null);
				bmp.recycle();
			}

			if (obj instanceof ApplicationInfo) {
				ApplicationInfo appInfo = (ApplicationInfo)obj;
				sV.setDrawable(appInfo.mIcon);
				sV.setInfo(appInfo);
				sV.setSize(CELL_WIDTH, CELL_HEIGHT);
				Bitmap bmp = sV.getSnapShot(mSnapShotW, mSnapShotH,
						backBmp.getConfig());
				canvas.drawBitmap(bmp, l, t, null);
				bmp.recycle();
			}
			i++;
		}
		
		// The foreground is drawn at (0, 0) after every thumbnail so that it overlays them; its
		// bitmap is recycled once it has been drawn.
		Drawable foregroundDw = G.getDrawable(R.drawable.gn_launcher_folder_foreground);
		Bitmap foregroundBm = ImageUtil.drawableToBitmap(foregroundDw);
		Log.d("launcher-f", "foregroundDw width="+foregroundBm.getWidth() +",height="+foregroundBm.getHeight());
		canvas.drawBitmap(foregroundBm, 0, 0, null);
		foregroundBm.recycle();
	}

	/**
	 * mBitmap is null until refreshImm has run, so this must not be called before then.
	 */
	@Override
	public int getIntrinsicHeight() {
		return this.mBitmap.getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return this.mBitmap.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return getIntrinsicWidth();
	}

	/**
	 * Routes through the four-int setBounds so that both overloads share one path.
	 */
	@Override
	public void setBounds(Rect r) {
		setBounds(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Returns the softly held background. When the reference has been cleared, the drawable is
	 * reloaded from mResId_back through G and wrapped again.
	 */
	private Drawable getBackDrawable() {
		Drawable result;
		Drawable drawable = mBack.get();
		if (drawable != null) {
			result = drawable;
		} else {
			drawable = G.getDrawable(mResId_back);
			mBack = new SoftReference<Drawable>(drawable);
			result = drawable;
		}

		return result;
	}

}
