/*
 * Connects drag events for a grid of views to an IphonePushAlgo, which moves the other views aside
 * to make room for the dragged one. onDragStart asks the callback to set up the algorithm, which
 * also needs initPlayground with the grid size and children. While dragging, each change of seat
 * under the pointer schedules a push on the shared EventHandler 180 ms later, and a new seat, a
 * drop or a drag-out removes the pending push. The algorithm reports each view's new seat back
 * through SeatChanged, which animates that view into place, and drop returns the algorithm's
 * result.
 */
package com.obtatec.launcher.layers.submodule;

import android.os.Handler;

import com.obtatec.launcher.algo.IphonePushAlgo;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class DragHandlerForIphonePush {
	private Callback 			mCallback;
	private IphonePushAlgo  	mPushAlgo;
	private SeatChanged			mSeatChangedListen;
	private PushRunnable		mPushRunnable = new PushRunnable();
	/**
	 * Starts at -1, so any other seat index on the first onDrag counts as a change.
	 */
	private int					mLastSeat = -1;

	public interface Callback {		
		public void 	initPushAlgo();
		public int  	getHostX();
		public int  	getHsotY();
		public void 	applySizeChanges(int[] changeSequence);
	}
	
	public DragHandlerForIphonePush(Callback callback) {
		mCallback = callback;
		mPushAlgo = new IphonePushAlgo();
		mSeatChangedListen = new SeatChanged();
		mPushAlgo.setSeatChangedListen(mSeatChangedListen);
	}
	
	public void initPlayground(int colNum,int rowNum,int cellWidth,int cellHeight,ArrayList<SView> childs) {
		mPushAlgo.initPlayground(colNum, rowNum, cellWidth, cellHeight, childs);
	}

	public boolean onDragDrop(SView draggee, int bottomX, int bottomY) {
		Handler handler = EventHandler.getInstance();
		// Removing the pending push ensures no push runs after the drop.
		handler.removeCallbacks(mPushRunnable);
		return true;
	}

	public boolean onDragIn(SView draggee, int bottomX, int bottomY) {
		return false;
	}

	public boolean onDragOut(SView draggee, int bottomX, int bottomY) {
		mLastSeat = -1;
		Handler handler = EventHandler.getInstance();
		handler.removeCallbacks(mPushRunnable);		
		return true;
	}

	public boolean onDrag(SView draggee, int bottomX, int bottomY) {
		int curSeat = mPushAlgo.getSeatIndex(bottomX, bottomY);
		// Moving within one seat posts nothing, so the push fires only after the pointer has
		// stayed in a new seat for 180 ms, using the coordinates from when that seat was entered.
		if (curSeat != mLastSeat) {
			mLastSeat = curSeat;
			Handler handler = EventHandler.getInstance();
			// One runnable is reused, so removing it first leaves at most one push pending.
			handler.removeCallbacks(mPushRunnable);	
			mPushRunnable.setXY(bottomX, bottomY);
			handler.postDelayed(mPushRunnable, 180L);
		}		
		return true;
	}

	public boolean onDragStart(SView draggee, int bottomX, int bottomY) {
		mLastSeat = -1;
		if (mCallback != null) {
			mCallback.initPushAlgo();
		}
		return true;
	}
	
	public ArrayList<SView> drop(SView draggee) {
		return mPushAlgo.drop(draggee);
	}

	private class SeatChanged implements IphonePushAlgo.SeatChangedListen {
		@Override
		public void updateSViewTargetSeat(final SView sv, int seat) {
			Debug.asserts(seat >= 0);
			int x = mCallback.getHostX();
			int y = mCallback.getHsotY();
			final GnAnimator animator = sv.getAnimator();
			// Offset from the view's current position to the seat, shifted by the host origin;
			// e.g. seat pixel 200, host x 40, view x 100 gives 140.
			int seatTranslationX = mPushAlgo.getSeatPixelX(seat)-sv.getX()+x;
			int seatTranslationY = mPushAlgo.getSeatPixelY(seat)-sv.getY()+y;
			// The view is moved to the seat at once and given the opposite translation, so it is
			// still drawn where it was before the animation starts.
			sv.move(seatTranslationX, seatTranslationY);
			sv.setTranslationX(-seatTranslationX);
			sv.setTranslationY(-seatTranslationY);
			animator.by(
					0, -seatTranslationX,
					0.0F, new GnAnimator.AnimatorListenerAdapter() {
						@Override
						public void onFrame(GnAnimator anim, float value) {
						}

						@Override
						public boolean onEnd(GnAnimator anim, float value) {
							// Zeroing the translation at the end leaves the view drawn exactly at
							// its new seat.
							sv.setTranslationX(0);
							animator.xEnd(0);
							return false;
						}
					});
			animator.by(
					1, -seatTranslationY,
					0.0F, new GnAnimator.AnimatorListenerAdapter() {
						@Override
						public void onFrame(GnAnimator anim, float value) {
						}

						@Override
						public boolean onEnd(GnAnimator anim, float value) {
							sv.setTranslationY(0);
							animator.yEnd(0);
							return false;
						}
					});
			animator.start();
		}

		@Override
		public void applySizeChanges(int[] changeSequence) {
			mCallback.applySizeChanges(changeSequence);
		}
	}
	
	/**
	 * Holds the coordinates from the latest seat change and runs the push on the EventHandler's
	 * thread.
	 */
	class PushRunnable implements Runnable {
		private int mX = 0;
		private int mY = 0;
		void setXY(int x,int y) {
			mX = x;
			mY = y;
		}
		@Override
		public void run() {
			mPushAlgo.pushAgainst(mX, mY);
		}
	}
}
