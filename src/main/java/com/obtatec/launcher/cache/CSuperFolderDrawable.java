/*
 * Renders a super folder's icon as one bitmap by painting snapshots of up to mCol × mRow items,
 * sorted by cell, onto a bitmap made from the background resource. Unlike the ordinary folder
 * drawable, no foreground layer is added. connectFolderInfo must run before refreshImm, and
 * refreshImm must run before any size getter reads mBitmap. The background Drawable is cached
 * through a soft reference and reloaded once it has been cleared.
 */
package com.obtatec.launcher.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.utils.ImageUtil;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class CSuperFolderDrawable extends CDrawable {
	/**
	 * Soft cache of the background drawable, refilled by getBackDrawable.
	 */
	private SoftReference<Drawable> mBack = new SoftReference<Drawable>(null);
	private int mResId_back;
	private final int mSnapShotW = LauncherSettings.mCFDSnapShotW;
	private final int mSnapShotH = LauncherSettings.mCFDSnapShotH;
	private final int mPadding  = LauncherSettings.mCFDPadding;
	private final int mCol = LauncherSettings.mFolderSnapShotCol;
	private final int mRow = LauncherSettings.mFolderSnapShotRow;
	private SuperFolder mFolderInfo;

	public CSuperFolderDrawable(int rid_back) {
		this.mResId_back = rid_back;
	}

	public void connectFolderInfo(SuperFolder folderInfo) {
		mFolderInfo = folderInfo;
	}
	
	/**
	 * Calls recycle only if a bitmap exists, rebuilds mBitmap from the current folder contents,
	 * then invalidates so the new image is drawn.
	 */
	public void refreshImm() {
		if (this.mBitmap != null) {
			this.recycle();
		}
		this.mBitmap = buildBitmap();
		this.invalidateSelf();
	}

	/**
	 * Returns the background bitmap after the thumbnails have been painted directly into it.
	 */
	private Bitmap buildBitmap() {
		Drawable backDrawable = getBackDrawable();
		Bitmap backBmp = ImageUtil.drawableToBitmap(backDrawable);
		Debug.asserts(backBmp != null, "no enough memory?");
		int width = backBmp.getWidth();
		int height = backBmp.getHeight();
		Debug.asserts(width > 0 && height > 0, "width=" + width + ",height="
				+ height);

		buildThumbIconsTo(backBmp);
		return backBmp;
	}

	/**
	 * 将文件夹内图标的缩略图直接绘制在bitmap上
	 */
	private void buildThumbIconsTo(Bitmap backBmp) {
		// Sorting works on this copy, leaving the order of the folder's own items unchanged.
		ArrayList<Object> itemList = new ArrayList<Object>();

		final SuperFolder folder = mFolderInfo;
		int size = folder.getSize();
		for (int i = 0; i < size; i++) {
			itemList.add(folder.getItem(i));
		}
		Debug.t("itemList.size="+itemList.size());
		int bgWidth = backBmp.getWidth();
		int bgHeight = backBmp.getHeight();
		// Centres the grid: bgHeight 90, mRow 3, mSnapShotH 20 and mPadding 5 give (90 - 60 - 10)
		// / 2 = 10.
		int left = (bgWidth - mCol * mSnapShotW - (mCol - 1) * mPadding) / 2;
		int top = (bgHeight - mRow * mSnapShotH -(mRow - 1) * mPadding) / 2;
		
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
		// Grid capacity; items beyond it are never drawn.
		int count = mCol * mRow;
		for(Iterator<Object> it2 = it;it2.hasNext();){
			Object obj = it2.next();
			if (i >= count) {
				break;
			}

			ImageSView sV = new ImageSView();
			// Each step adds snapshot size plus padding: l advances with i % mCol, and t advances
			// with i / mCol.
			int l = left + i % mCol * mSnapShotW + mPadding * (i % mCol);
			int t = top + i / mCol * mSnapShotH  + mPadding * ( i / mCol);

			// A snapshot is taken at the full cell size into a mSnapShotW × mSnapShotH bitmap
			// matching backBmp's config, drawn at (l, t), then recycled.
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
	}

	/**
	 * Depends on mBitmap, which is set only by refreshImm.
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
	 * Forwards to the four-int overload so that both ways of setting bounds behave alike.
	 */
	@Override
	public void setBounds(Rect r) {
		setBounds(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Returns the cached background, or reloads it from mResId_back through G when the soft
	 * reference is empty.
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
