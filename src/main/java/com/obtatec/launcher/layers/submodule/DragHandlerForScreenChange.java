/*
 * Changes desktop page when a drag rests near the left or right screen edge. onDragIn and onDrag
 * both run screenChangeDeter, which reads the main pointer position, records which edge area it is
 * in, and tells the Callback which edge indicators to show. It then either arms or cancels a
 * one-second ScreenChangeRunnable on the shared event handler, whose run flips the page according
 * to the edge flags at that moment. onDragOut and onDragDrop clear the flags and cancel the timer.
 */
package com.obtatec.launcher.layers.submodule;

import android.graphics.Point;
import android.os.Handler;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class DragHandlerForScreenChange {
	// inner class
	public interface Callback {
		boolean hasPrevPage();

		boolean hasNextPage();

		void prevPage();

		void nextPage();

		void onDragInCriticArea(boolean bPre, boolean bNext);
	}

	/**
	 * One-shot delayed page switch: mbPosting is true only between a post and its run or cancel,
	 * so repeated posts during one drag keep at most one run pending.
	 */
	class ScreenChangeRunnable implements Runnable {
		SView mDraggee;
		boolean mbPosting = false;

		public boolean isPosting() {
			return mbPosting;
		}

		public boolean cancel(boolean reScheduleOnNextPost) {
			boolean bPosting = mbPosting;
			if (bPosting) {
				Handler handler = G.mEventHandler;
				if (handler != null) {
					handler.removeCallbacks(this);
				}
			}
			mbPosting = false;
			return bPosting;
		}

		/**
		 * Later posts are ignored while one is pending, so the delay counts from the first post,
		 * not the latest; after the run fires, the next drag event arms it again, so a pointer
		 * held at an edge flips one page per second.
		 */
		public void post(SView draggee) {
			if (!mbPosting) {
				Handler handler = G.mEventHandler;
				if (handler != null) {
					mDraggee = draggee;
					mbPosting = true;
					// switch page after the pointer has rested at the edge for a second
					handler.postDelayed(this, 1000L);
				}
			}
		}

		@Override
		public void run() {
			if (mbPosting) {
				mbPosting = false;
				dragToOtherScreenIfPossible(mDraggee);
			}
		}
	}

	// constructor
	public DragHandlerForScreenChange(Callback callback) {
		mCallback = callback;
	}

	public boolean isInLeftCriticArea(SView draggee) {
		Point cxy = EasyGestureDetector.getMainPointerXY();
		int offsetX = cxy.x;
		Debug.m("pressOffsetX = " + offsetX);
		if (offsetX < PAGE_CHANGE_OFFSET_LIMIT) {
			Debug.m("pre");
			return true;
		}
		return false;
	}

	public boolean isInRightCriticArea(SView draggee) {
		Point cxy = EasyGestureDetector.getMainPointerXY();
		int offsetX = cxy.x;
		Debug.m("pressOffsetX = " + offsetX);
		if (offsetX > (G.mDisplayWidth - PAGE_CHANGE_OFFSET_LIMIT)) {
			Debug.m("next");
			return true;
		}
		return false;
	}

	boolean screenChangeDeter(SView draggee) {
		boolean bNowInLeftArea = isInLeftCriticArea(draggee);
		boolean bNowInRightArea = isInRightCriticArea(draggee);

		// Leaving an area that was active cancels the pending switch, so a page changes only if
		// the pointer stays in the area for the whole delay.
		if ((mbInDragLeftArea && !bNowInLeftArea) || (mbInDragRightArea && !bNowInRightArea)) {
			mbInDragRightArea = bNowInRightArea;
			mbInDragLeftArea = bNowInLeftArea;
			bNowInRightArea = (mCallback.hasNextPage() && bNowInRightArea);
			bNowInLeftArea = (mCallback.hasPrevPage() && bNowInLeftArea);
			mCallback.onDragInCriticArea(bNowInLeftArea, bNowInRightArea);
			mScreenChanger.cancel(true);
		} else {
			// Indicators are shown only for a side that has a page to move to.
			boolean bDrawRight = mCallback.hasNextPage() && bNowInRightArea;
			boolean bDrawLeft = mCallback.hasPrevPage() && bNowInLeftArea;
			mCallback.onDragInCriticArea(bDrawLeft, bDrawRight);
			// The timer is armed even outside both areas; it then fires with both flags false and
			// dragToOtherScreenIfPossible changes nothing.
			mScreenChanger.post(draggee);
			mbInDragRightArea = bNowInRightArea;
			mbInDragLeftArea = bNowInLeftArea;
		}
		return false;
	}

	public boolean dragToOtherScreenIfPossible(SView draggee) {
		Callback c = mCallback;
		if (mbInDragLeftArea && c.hasPrevPage())
			c.prevPage();
		if (mbInDragRightArea && c.hasNextPage())
			c.nextPage();
		return true;
	}

	public boolean onDragOut(SView draggee, int x, int y) {
		mbInDragLeftArea = mbInDragRightArea = false;
		mScreenChanger.cancel(false);
		return false;
	}

	public boolean onDragDrop(SView draggee, int x, int y) {
		DesktopLayer dlLayer = LayerManager.getDesktopLayer();
		mbInDragLeftArea = mbInDragRightArea = false;
		mScreenChanger.cancel(false);
		dlLayer.setDrawSide(false, false);
		return false;
	}

	public boolean onDragIn(SView draggee, int x, int y) {
		return screenChangeDeter(draggee);
	}

	public boolean onDrag(SView draggee, int x, int y) {
		return screenChangeDeter(draggee);
	}

	public void cancel() {
		mScreenChanger.cancel(true);
	}

	// member
	protected final Callback mCallback;
	protected ScreenChangeRunnable mScreenChanger = new ScreenChangeRunnable();
	protected boolean mbInDragLeftArea = false;
	protected boolean mbInDragRightArea = false;
	/**
	 * Multiplying before dividing keeps precision: a cell width of 160 gives 160 * 3 / 16 = 30, so
	 * x below 30 is the left area and, on a 720-wide display, x above 690 is the right area.
	 */
	final int PAGE_CHANGE_OFFSET_LIMIT = LauncherSettings.CELL_WIDTH * 3 / 16;
}
