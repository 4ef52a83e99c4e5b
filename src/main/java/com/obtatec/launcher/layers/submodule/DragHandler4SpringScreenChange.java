/*
 * Decides, while an item is dragged across the desktop, whether the pointer sits in a left or
 * right edge band that should turn the page, and shows this by swapping page background drawables.
 * The constructor derives both bands from the desktop layer's size and the given fractions and
 * keeps them in static fields, so every instance shares the most recently built bands.
 * screenChangeDeter compares the pointer's band with the flags from the previous call to light the
 * target page, then posts to or cancels the inherited screen changer.
 */
package com.obtatec.launcher.layers.submodule;

import android.graphics.Point;
import android.graphics.RectF;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.R;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;

import java.util.ArrayList;

public class DragHandler4SpringScreenChange extends DragHandlerForScreenChange {
	public static final String LOG_TAG = "DragHandler4SpringScreenChange";

	/**
	 * Bands in screen pixels; both span vertically from t+TOP*h to t+(SCALE_Y+TOP)*h.
	 */
	public static RectF mLeftCriticArea;
	public static RectF mRightCriticArea;
	public static float SCALE_X;
	public static float SCALE_Y;
	public static float TOP;
	public static float LEFT;

	/**
	 * Example: width 720, LEFT 0.1, SCALE_X 0.8 gives a left band from 0 to 72 and a right band
	 * from 648 to 720.
	 */
	public DragHandler4SpringScreenChange(Callback callback,float scalex,float scaley,float top,float left) {
		super(callback);
		SCALE_X = scalex;
		SCALE_Y = scaley;
		TOP = top;
		LEFT = left;
		DesktopLayer	desktop = LayerManager.getDesktopLayer();
		int x=desktop.getW();
		int y=desktop.getH();
		int t=desktop.getY();
		mLeftCriticArea = new RectF(0,t+TOP*y,LEFT*x,t+(SCALE_Y+TOP)*y);
		mRightCriticArea = new RectF((SCALE_X+LEFT)*x,t+TOP*y,x,t+(SCALE_Y+TOP)*y);

		d("LeftCriticArea:" + mLeftCriticArea+";RightCriticArea:"+mRightCriticArea);
	}

	@Override
	public boolean isInRightCriticArea(SView draggee) {
		Point ptrXY = EasyGestureDetector.getMainPointerXY();
		boolean bInside = mRightCriticArea.contains(ptrXY.x, ptrXY.y);
		d("ptrXY:" + ptrXY + ";in critic:" + bInside);
		return bInside;
	}

	@Override
	public boolean isInLeftCriticArea(SView draggee) {
		Point ptrXY = EasyGestureDetector.getMainPointerXY();
		d("ptrXY:" + ptrXY);
		boolean bInside = mLeftCriticArea.contains(ptrXY.x, ptrXY.y);
		d("ptrXY:" + ptrXY + ";in critic:" + bInside);
		return bInside;
	}
	
	@Override
	protected boolean screenChangeDeter(SView draggee) {
		boolean nowInLeft = isInLeftCriticArea(draggee);
		boolean nowInRight = isInRightCriticArea(draggee);
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		ArrayList<SView> pages = desktop.getDesktopSView().getAllPages();
		int curPage = G.getCurScreenIndex();
		d("<screenChangeDeter> curPage=" + curPage);
		// Only the step into an edge band highlights the neighbour; hasPrevPage keeps curPage-1 a
		// valid index for changeBG.
		if (!mbInDragLeftArea && nowInLeft && mCallback.hasPrevPage()) {
			d("LEFT.....page background holo strong");
			changeBG(curPage, R.drawable.homescreen_blue_normal_holo,pages);
			changeBG(curPage-1, R.drawable.homescreen_blue_strong_holo,pages);
		}  else if (!mbInDragRightArea && nowInRight && mCallback.hasNextPage()) {
			d("RIGHT....page background holo strong");
			changeBG(curPage, R.drawable.homescreen_blue_normal_holo,pages);
			changeBG(curPage+1, R.drawable.homescreen_blue_strong_holo,pages);
		} else if (!(mbInDragLeftArea && nowInLeft) && !(mbInDragRightArea && nowInRight)) {
			d("CENTER...page background holo strong");
			if (mCallback.hasPrevPage()) {
				changeBG(curPage-1, R.drawable.homescreen_blue_normal_holo,pages);
			}
			if (mCallback.hasNextPage()) {
				changeBG(curPage+1, R.drawable.homescreen_blue_normal_holo,pages);
			}
			changeBG(curPage, R.drawable.homescreen_blue_strong_holo,pages);	
		}
		// Leaving a band it was in before cancels the pending change; any other case posts the
		// draggee again.
		if ((mbInDragLeftArea && !nowInLeft)||(mbInDragRightArea && !nowInRight)) {
		    mScreenChanger.cancel(true);
		    d("cancel nowInLeft="+nowInLeft+";nowInRight="+nowInRight);
		} else {
		    d("post nowInLeft="+nowInLeft+";nowInRight="+nowInRight);
		    mScreenChanger.post(draggee);
		}
		// The flags must be updated after the checks above, which read them as the state of the
		// previous call.
		mbInDragRightArea = nowInRight;
		mbInDragLeftArea = nowInLeft;
		return false;
	}

	/**
	 * which must be a valid index into pages, or get throws.
	 */
	private void changeBG(int which,int id,ArrayList<SView> pages) {		
		pages.get(which).setBackground(G.sRes.getDrawable(id));
	}

	// Debug logging is disabled.
	public static void d(String msg) {
	}
}
