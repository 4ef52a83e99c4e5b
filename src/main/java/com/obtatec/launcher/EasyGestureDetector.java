/*
 * Turns raw touch events into press, click, long-click, scroll, scroll-velocity and squeeze
 * callbacks for a launcher surface. onTouchEvent keeps per-pointer state in the static PointerSpec
 * table, indexed by pointer id. The first finger becomes the main pointer and later fingers become
 * sub pointers. A move of the main pointer either starts or continues a scroll, or, if it closes
 * on the first sub pointer fast enough, triggers a squeeze. The built-in Listener forwards each
 * gesture to the SView held in the shared TargetInfo, shifting screen coordinates by
 * mGlobalX/mGlobalY into that view's space. init must run before any event so that mLayerManager
 * is set and every slot is cleared, and changeTarget hands a gesture in progress to another view.
 */
package com.obtatec.launcher;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.obtatec.launcher.layers.WallpaperProxy;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class EasyGestureDetector {

	/**
	 * PSCR_ codes reach onPressCancel as causeRelease and tell the target why its pressed state
	 * ended.
	 */
	public static final int PSCR_NOTHING = 0;
	public static final int PSCR_CANCEL_EVENT = 1;
	public static final int PSCR_SCROLL_START = 2;
	public static final int PSCR_CLICK = 3;
	public static final int PSCR_LONG_CLICK = 4;	
	public static final int PSCR_SQUEEZE = 5;
	public static final int PSCR_LONG_PRESS = 6;
	
	// minimum shrink of the main/sub pointer distance (px) that counts as a squeeze
	public static final int SQUEEZE_SLOP = 12;
	
    /**
     * An up of an unmoved main pointer at least this many milliseconds after its down is delivered
     * as a long click instead of a click.
     */
    public static final int LONG_CLICK_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	
	public static final String TAG = "EasyGestureDetector";	
	/**
	 * Set by init and null until then; doPress calls it on every accepted press.
	 */
	LayerManager mLayerManager;
	/**
	 * Reused for every event so the final dispatch in onTouchEvent does not allocate a matrix per
	 * event.
	 */
	private Matrix mEventMatrix = new Matrix();
	/**
	 * Fed from the start of a scroll through the final up, and cleared after each scroll end, so
	 * velocities reflect the scroll alone.
	 */
	VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	
	/**
	 * Slot array and flags are static, so every detector instance shares one pointer table, and a
	 * slot's index is the pointer id.
	 */
	public static class PointerSpec {
		public static final int TYPE_EMPTY = -1;
		public static final int TYPE_MAIN = 1;
		public static final int TYPE_SUB = 2;
		public static final int TYPE_IGNORE = 3;
		public static final int NUM_OF_POINTERS = 10;
		/**
		 * Set once the main pointer has scrolled or squeezed; it suppresses the click on up and a
		 * second press-cancel from pointerHasMoved.
		 */
		static boolean sHasMoved;
		static boolean sSqueezing;
		Long mDownTimeMs;
		/**
		 * Origin for the total deltas passed to onScroll; it is moved when a scroll starts.
		 */
		float mDownX;
		float mDownY;
		float mLastX;
		float mLastY;
		int mType;
		/**
		 * Position of this pointer inside the current MotionEvent, which can differ from its id;
		 * reset shifts the others down when a pointer leaves.
		 */
		int mPointerIndex;
		boolean mScrollStarted;
		
		/**
		 * Ten slots, so pointer ids must stay below ten, which ACTION_DOWN asserts.
		 */
		public static final PointerSpec[] mPointers = new PointerSpec[NUM_OF_POINTERS];
		
		static {
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				mPointers[i] = new PointerSpec();
			}
		}
		
		/**
		 * Returns the slot index, which equals the pointer id, or -1 when no pointer is main.
		 */
		public static int getMainPointer() {
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				PointerSpec ps = mPointers[i];
				if (ps.mType == TYPE_MAIN) {
					return i;
				}
			}
			return -1;
		}
		public static boolean hasMainPointer() {
			return getMainPointer() >= 0;
		}
		
		@Override
		public String toString() {
			return "PointerSpec [mDownTimeMs=" + mDownTimeMs + ", mDownX="
					+ mDownX + ", mDownY=" + mDownY + ", mLastX=" + mLastX
					+ ", mLastY=" + mLastY + ", mType=" + mType
					+ ", mPointerIndex=" + mPointerIndex
					+ ", mScrollStarted=" + mScrollStarted + "]";
		}
		/**
		 * Used when a later finger takes over as main: every other occupied slot becomes
		 * TYPE_IGNORE, so old fingers neither count as sub pointers nor keep a scroll going.
		 */
		public static void setAllIgnoreExceptId(int pid) {
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				if (i != pid) {
					PointerSpec ps = mPointers[i];
					if (ps.mType != TYPE_EMPTY) {						
						ps.mType = TYPE_IGNORE;
						ps.mScrollStarted = false;
					}
				}
			}
			
		}
		/**
		 * Frees this slot and closes the gap in event indices. For example, with pointers at
		 * indices 0, 1 and 2, lifting index 1 leaves the former index 2 at 1 in the next event.
		 */
		public void reset() {
			mType = TYPE_EMPTY;
			mScrollStarted = false;
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				PointerSpec ps = mPointers[i];
				if (ps.mPointerIndex > mPointerIndex) {
					ps.mPointerIndex--;
				}
			}
			mPointerIndex = -1;
		}
		/**
		 * Copies the current positions of main and sub pointers into mLastX/mLastY, so that the
		 * next MOVE measures its deltas and squeeze shrink against this event; ignored and empty
		 * slots are skipped.
		 */
		public static void record(MotionEvent event) {
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				PointerSpec ps = mPointers[i];
				if (ps.mType == TYPE_MAIN || ps.mType == TYPE_SUB) {
					ps.mLastX = event.getX(ps.mPointerIndex);
					ps.mLastY = event.getY(ps.mPointerIndex);
				}
			}
		}
		public static int getFirstSubPointer() {
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				PointerSpec ps = mPointers[i];
				if (ps.mType == TYPE_SUB) {
					return i;
				}
			}
			return -1;
		}
		/**
		 * Marks every slot TYPE_IGNORE rather than empty, so fingers still down after a cancel or
		 * squeeze are ignored until a new DOWN, or a POINTER_DOWN with no main pointer, starts a
		 * fresh main.
		 */
		public static void resetAll() {
			sHasMoved = false;
			for (int i=0; i<NUM_OF_POINTERS; ++i) {
				PointerSpec ps = mPointers[i];
				ps.mType = TYPE_IGNORE;
				ps.mScrollStarted = false;
			}			
		}
		
	}
	/**
	 * Holds the view receiving the current gesture and its screen offset (mGlobalX, mGlobalY),
	 * which is subtracted from event coordinates before they reach the view.
	 */
	public static class TargetInfo {
		public SView mTarget;
		/**
		 * True once a press-cancel has been delivered for the current press, so onPressCancel
		 * fires at most once; clear() re-arms it to false.
		 */
		public boolean mbPressCanceled = true;
		public int mGlobalX;
		public int mGlobalY;
		public int mLastX;
		public int mLastY;
		public float mScrollDeltaX;
		public float mScrollDeltaY;
		
		/**
		 * The target gets its original trigger listener back before it is dropped, and the offsets
		 * and deltas return to zero for the next press.
		 */
		public void clear() {
			if (mTarget != null) {
				mTarget.revertToOrigTriggerListener();
				mTarget = null;
			}
			mbPressCanceled = false;
			mGlobalY = mGlobalX = mLastY = mLastX = 0;
			mScrollDeltaX = mScrollDeltaY = 0.0f;
		}
		/**
		 * Adds the target's movement since mLastX/mLastY to the offset. For example, with mLastX
		 * 100, a target now at x 130 and mGlobalX 20, mGlobalX becomes 50. This requires a
		 * non-null mTarget.
		 */
		public void checkAndCalcGlobal() {
			int x = mTarget.getX();
			int y = mTarget.getY();
			if (x == mLastX && y == mLastY) {
				//not moved, don't need to correct global x/y
			} else {
				mGlobalX += (x - mLastX);
				mGlobalY += (y - mLastY);
			}
		}
		/**
		 * Converts both points into target coordinates and lets the target judge its own slop;
		 * without a target it returns false, so no scroll ever starts.
		 */
		public boolean determineMoved(float curX, float curY, float firstX, float firstY) {
			return mTarget == null ? false : mTarget.determineMoved(curX-mGlobalX, curY-mGlobalY, firstX-mGlobalX, firstY-mGlobalY);
		}
		@Override
		public String toString() {
			return "TargetInfo: mTarget="+mTarget+";mLastX="+mLastX+";mLastY="+mLastY+";mGlobalX="+mGlobalX+";mGlobalY="+mGlobalY;
		}
	}

	public static interface Listener {
		void onPress(float x, float y, MotionEvent event, TargetInfo ti);
		void onScrollStart(float totalDx, float totalDy, TargetInfo ti);
		void onScrollEnd(float dx, float dy, int vx, int vy,TargetInfo ti);
		void onScroll(float totalDx, float totalDy, float dx, float dy, TargetInfo ti);
		void onFiling(float x, float y, float dx, float dy, TargetInfo ti);
		void onClick(float x, float y, TargetInfo ti);
		void onLongClick(float x, float y, TargetInfo ti);
		void onPressCancel(TargetInfo ti, int causeRelease);
		void onScale();
		boolean onSqueeze();
	}
	
	/**
	 * Default listener that routes every callback to ti.mTarget in target-local coordinates.
	 */
	Listener mGDListener = new Listener() {
		@Override
		public void onPress(float x, float y, MotionEvent event, TargetInfo ti) {
			// Presses outside the content height [0, G.mContentHeight) clear ti, so no target
			// receives the gesture.
			int h = G.mContentHeight;
			if (y<0 || y>=h) {
				ti.clear();
				return; //NOTICE, ignore all event out of work area
			}
			doPress(x, y, event, ti);
		}

		// The order matters: clear drops the old target, LayerManager fills ti with the hit view
		// and its offsets, and only then is the offset corrected and the local press sent.
		public void doPress(float x, float y, MotionEvent event, TargetInfo ti) {
			ti.clear();
			mLayerManager.onPress(x, y, ti);
			SView c = ti.mTarget;
			if (c != null) {
				ti.checkAndCalcGlobal();
				c.onPress((int)x - ti.mGlobalX, (int)y - ti.mGlobalY);				
			}
			
		}

		@Override
		public void onClick(float x, float y, TargetInfo ti) {
			SView c = ti.mTarget;
			if (c != null) {
				int globalX = ti.mGlobalX;
				int globalY = ti.mGlobalY;
				c.onClick((int)x - globalX, (int)y - globalY);
			}
			// The wallpaper gets the tap in screen coordinates whenever the desktop layer is
			// visible, whether or not a view handled the click.
			if (LayerManager.getDesktopLayer().isVisible()) {
				WallpaperProxy wp = WallpaperProxy.getInstance();
				wp.tapOn((int)x, (int)y);
			}
		}

		@Override
		public void onLongClick(float x, float y, TargetInfo ti) {
			SView c = ti.mTarget;
			if (c != null) {
				int globalX = ti.mGlobalX;
				int globalY = ti.mGlobalY;
				c.onLongClick((int)x - globalX, (int)y - globalY);
			}
		}

		@Override
		public void onScroll(float totalDx, float totalDy, float dx, float dy,TargetInfo ti) {
			SView c = ti.mTarget;
			if (c != null) {
				// Zero-length moves are not forwarded.
				if (dx!=0.0f || dy != 0.0f) {					
					c.onScroll(totalDx, totalDy, dx, dy);
				}
			}
		}

		@Override
		public void onFiling(float x, float y, float dx, float dy,TargetInfo ti) {
			SView c = ti.mTarget;
			if (c != null) {
				// The target may have moved during the scroll, so the offset is recomputed before
				// converting.
				ti.checkAndCalcGlobal();
				int globalX = ti.mGlobalX;
				int globalY = ti.mGlobalY;
				c.onFiling((int)x-globalX, (int)y-globalY, (int)dx, (int)dy);
			}
		}


		@Override
		public void onScale() {}

		@Override
		public boolean onSqueeze() {
			return LayerManager.onSqueeze();
		}

		@Override
		public void onScrollEnd(float dx, float dy, int vx, int vy, TargetInfo ti) {
			SView c = ti.mTarget;
			// Marked as cancelled before the callback, so the press-cancel that follows an up is
			// not delivered to this target.
			ti.mbPressCanceled = true;
			if (c != null) {
				c.onScrollEnd((int)dx, (int)dy, vx, vy);
			}
			// Dropping the target here also restores its trigger listener, so the next gesture
			// starts with no leftover target.
			ti.clear(); //cannot omit this clear
		}

		@Override
		public void onPressCancel(TargetInfo ti, int causeRelease) {
			SView c = ti.mTarget;
			if (c != null) {
				if (!ti.mbPressCanceled) {
					c.stateChange(1);
					int globalX = ti.mGlobalX;
					int globalY = ti.mGlobalY;
					c.onPressCancel(globalX, globalY, causeRelease);					
					ti.mbPressCanceled = true;
				}
			}
		}

		@Override
		public void onScrollStart(float dx, float dy, TargetInfo t) {
			SView c = t.mTarget;
			if (c != null) {
				c.onScrollStart((int)dx, (int)dy);
			}
		}
	};
	TargetInfo mTargetInfo = new TargetInfo();
	/**
	 * Initialized to CANCEL so the very first DOWN is not treated as an interrupted gesture.
	 */
	private int mLastAction = MotionEvent.ACTION_CANCEL;

    public void init() {
		mLayerManager = G.mLayerManager;
    	PointerSpec.resetAll();
    }
    /**
     * Logs at error level one line naming the masked action and each pointer's index, id and
     * integer position.
     */
    public void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.e(TAG , sb.toString());
    }
	/**
	 * Last recorded position of the main pointer, or (0, 0) when there is none.
	 */
	public static Point getMainPointerXY() {
		Point p;
		int id = PointerSpec.getMainPointer();
		if (id >= 0) {
			PointerSpec ps = PointerSpec.mPointers[id];
			p = new Point((int)ps.mLastX, (int)ps.mLastY);
		} else {
			p = new Point(0, 0);
		}
		return p;
	}
	public static boolean hasMainPointer() {
		return PointerSpec.hasMainPointer();
	}
	
	private int getPointerIndex(MotionEvent event, int id) {
		for (int i=0, n=event.getPointerCount(); i<n; ++i) {
			if (event.getPointerId(i) == id) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Always consumes the event. target and its offset are captured before the switch, so the
	 * final raw dispatch goes to the target current on arrival; only DOWN refreshes them after
	 * choosing a new target.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		TargetInfo ti = mTargetInfo;
		final int actionMasked = event.getActionMasked();
		
		SView target = ti.mTarget;
		int globalX = ti.mGlobalX;
		int globalY = ti.mGlobalY; 
		
		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN:
        	float x = event.getX();
        	float y = event.getY();

			// A DOWN right after a DOWN or MOVE means the previous gesture never ended with UP or
			// CANCEL, so the controller is told to drop its state.
			if (mLastAction == MotionEvent.ACTION_DOWN || mLastAction == MotionEvent.ACTION_MOVE) {
				if (G.mController != null) {
					G.mController.cancelCurState();
				}
			}
        	int pidx = event.getActionIndex();
        	int pid = event.getPointerId(pidx);
        	Debug.asserts(pid < 10, "pid=" + pid);
			PointerSpec ps = PointerSpec.mPointers[pid];
        	ps.mType = PointerSpec.TYPE_MAIN;
        	ps.mDownX = x;
        	ps.mDownY = y;
        	ps.mLastX = x;
        	ps.mLastY = y;
			ps.mPointerIndex = pidx;
			ps.mDownTimeMs = event.getEventTime();
			PointerSpec.sHasMoved = false;
			mGDListener.onPress(x, y, event, ti);
			
			target = ti.mTarget;
			globalX = ti.mGlobalX;
			globalY = ti.mGlobalY;
			break;
		// A finger landing when no main pointer exists, for example after a squeeze reset, becomes
		// main with a fresh press, and the other fingers are ignored; otherwise it is a sub
		// pointer used only for squeeze detection.
		case MotionEvent.ACTION_POINTER_DOWN: 
			pidx = event.getActionIndex();
			pid = event.getPointerId(pidx);
			x = event.getX(pidx);
			y = event.getY(pidx);
			ps = PointerSpec.mPointers[pid];
			ps.mDownX = x;
			ps.mDownY = y;
			ps.mLastX = x;
			ps.mLastY = y;
			for (int i=0; i<PointerSpec.NUM_OF_POINTERS; ++i) {
				PointerSpec other = PointerSpec.mPointers[i];
				if (i != pid && other.mPointerIndex >= pidx) {
					other.mPointerIndex++;
				}
			}
			ps.mPointerIndex = pidx;
			ps.mDownTimeMs = event.getEventTime();
			if ( !PointerSpec.hasMainPointer() ) {
				ps.mType = PointerSpec.TYPE_MAIN;
				mGDListener.onPress(x, y, event, ti);
				PointerSpec.sHasMoved = false;
				PointerSpec.setAllIgnoreExceptId(pid);
				
			} else {
				ps.mType = PointerSpec.TYPE_SUB;
			}
			break; 
			
		// Sub and ignored pointers only free their slot. An unmoved main pointer gets a click or a
		// long click: down at 1000 ms and up at 1600 ms with a 500 ms timeout gives a long click.
		case MotionEvent.ACTION_UP: // last finger up
		case MotionEvent.ACTION_POINTER_UP:
			pidx = event.getActionIndex();
			pid = event.getPointerId(pidx);
			x = event.getX(pidx);
			y = event.getY(pidx);
			ps = PointerSpec.mPointers[pid];
			switch(ps.mType) {
				case PointerSpec.TYPE_SUB:
					//nothing to do
					break;
					
				case PointerSpec.TYPE_MAIN:
					if (!PointerSpec.sHasMoved) {
						if (event.getEventTime() - ps.mDownTimeMs >= LONG_CLICK_TIMEOUT) {
							mGDListener.onPressCancel(ti, PSCR_LONG_CLICK);
							mGDListener.onLongClick(x, y, ti);
						} else {
							mGDListener.onPressCancel(ti, PSCR_CLICK);
							mGDListener.onClick(x, y, ti);												
						}
					}
					// The final event is added to the tracker, and velocity is taken in pixels per
					// second before the scroll ends. In the else branch a click has already set
					// mbPressCanceled, so that cancel does nothing.
					if (ps.mScrollStarted) {
						float deltaX = x - ps.mLastX;
						float deltaY = y - ps.mLastY;
						
						VelocityTracker vt = mVelocityTracker;
						vt.addMovement(event);
						vt.computeCurrentVelocity(1000); // px/s均是，除上density获得dip/s，如果再除上1000，就是dp/ms;					
						int vy = (int)vt.getYVelocity(pid);
						int vx = (int)vt.getXVelocity(pid);
						Log.d("scroll", "vx="+vx);
						mGDListener.onScrollEnd(deltaX, deltaY, vx, vy, ti);
						vt.clear();
					} else {
						mGDListener.onPressCancel(ti, PSCR_SQUEEZE);
					}
					break;
			}
			ps.reset();
			
			break;
		// Only the main pointer drives scrolling; the first sub pointer matters only for the
		// squeeze test.
		case MotionEvent.ACTION_MOVE:
			int mainId = PointerSpec.getMainPointer();
			if (mainId != -1) {
				boolean bSqueeze = false;
				int subId = PointerSpec.getFirstSubPointer();
				ps = PointerSpec.mPointers[mainId];
				
				int mainIdx = ps.mPointerIndex;
				float mainX = event.getX(mainIdx);
				float mainY = event.getY(mainIdx);
				float totalXDiff = mainX - ps.mDownX;
				float totalYDiff = mainY - ps.mDownY;
				// Squeeze means the per-axis gap between main and sub shrank by more than
				// SQUEEZE_SLOP since the last record. For example, a gap of 200,100 shrinking to
				// 190,95 shrinks by 15, which exceeds 12.
				if (subId != -1) {
					PointerSpec subPs = PointerSpec.mPointers[subId];
					int subIdx = subPs.mPointerIndex;
					float subX = event.getX(subIdx);
					float subY = event.getY(subIdx);
					float curXdiff = Math.abs(mainX - subX);
					float curYdiff = Math.abs(mainY - subY);
					float preXdiff = Math.abs(ps.mLastX - subPs.mLastX);
					float preYdiff = Math.abs(ps.mLastY - subPs.mLastY);
					float curvx = preXdiff - curXdiff;
					float curvy = preYdiff - curYdiff;
					if (curvx + curvy > SQUEEZE_SLOP) {
						bSqueeze = true;
					}
				}
				// Once a scroll has started, squeezes are ignored for the rest of the gesture.
				if ( !bSqueeze || ps.mScrollStarted ) {
					float scrolldx = mainX - ps.mLastX;
					float scrolldy = mainY - ps.mLastY;
					if ( ps.mScrollStarted && (scrolldx!=0 || scrolldy!=0) ) {
						mVelocityTracker.addMovement(event);
						mGDListener.onScroll(totalXDiff, totalYDiff, scrolldx, scrolldy, mTargetInfo);						
					} else if (!ps.mScrollStarted) {
						if (ti.determineMoved(mainX, mainY, ps.mDownX, ps.mDownY)) {
							mVelocityTracker.addMovement(event);
							ps.mScrollStarted = true;
							pointerHasMoved(PSCR_SCROLL_START);
							// The start point is pulled one pixel back toward the down point and
							// becomes the new origin. For example, with a down at 100 and the
							// finger at 130: evx is 1, the origin becomes 129, mScrollDeltaX is
							// -29, and onScrollStart receives 1.
							int evx = (mainX > ps.mDownX) ? 1 : -1;
							int evy = (mainY > ps.mDownY) ? 1 : -1;
							mainX -= evx;
							mainY -= evy;
							ti.mScrollDeltaX = ps.mDownX - mainX; // 加了evx之后不会超过1个px，对滚动的影响可以忽略
							ti.mScrollDeltaY = ps.mDownY - mainY;
							ps.mDownX = mainX;
							ps.mDownY = mainY;
							mGDListener.onScrollStart(evx, evy, ti);
						}						
					}
				} else {
					// A squeeze takes effect only if LayerManager accepts it. Then the press is
					// cancelled and all pointers are ignored until they lift; otherwise the move
					// is only recorded.
					if (mGDListener.onSqueeze()) {
						if (target != null) {
							target.cancelPressForSqueeze();
						}
						pointerHasMoved(PSCR_SQUEEZE);
						PointerSpec.resetAll();
					}
				}
				PointerSpec.record(event);
			}
			break;
		// mbPressCanceled is re-armed so the cancel reaches the target even if an earlier cancel
		// was already sent for this press.
		case MotionEvent.ACTION_CANCEL:
			int c = PointerSpec.getMainPointer();
			if (c != -1 && target != null) {
				ti.mbPressCanceled = false;
				target.prepareReceiveAnotherPressCancelEvent(true);
				mGDListener.onPressCancel(ti, PSCR_CANCEL_EVENT);
			}
			PointerSpec.resetAll();
			break;
		default:
			break;
		}
		// The raw event is shifted into target coordinates for the target, then shifted back
		// because the caller still owns the event.
		if (target != null && target.isEnabledRecvOrigEvent()) {
			mEventMatrix.setTranslate(-globalX, -globalY);
			event.transform(mEventMatrix);
			target.dispatchTouchEvent(event);
			mEventMatrix.setTranslate(globalX, globalY);
			event.transform(mEventMatrix);
		}
		mLastAction = actionMasked;
		return true;
	}
	
	/**
	 * Only the first scroll or squeeze in a gesture ends the press, carrying that cause.
	 */
	private void pointerHasMoved(int causeRelease) {		
		if (!PointerSpec.sHasMoved) {
			mGDListener.onPressCancel(mTargetInfo, causeRelease);
		}
		PointerSpec.sHasMoved = true;
	}
	
	/**
	 * The old target gets its trigger listener back; the offsets in mTargetInfo are left
	 * unchanged.
	 */
	public void changeTarget(SView newTarget) {
		if (mTargetInfo.mTarget != null) {
			mTargetInfo.mTarget.revertToOrigTriggerListener();
		}
		mTargetInfo.mTarget = newTarget;
		if (newTarget != null) {
			newTarget.prepareReceiveAnotherPressCancelEvent(true);
		}
	}
	/**
	 * With bClearPointerState, scroll detection restarts from the main pointer's current position
	 * and press-cancel is re-armed, so the new target sees a fresh press-then-move sequence.
	 */
	public void changeTarget(SView newTarget, boolean bClearPointerState, int newdx, int newdy) {
		if (bClearPointerState) {
			int mainId = PointerSpec.getMainPointer();
			if (mainId >= 0) {
				PointerSpec ps = PointerSpec.mPointers[mainId];
				ps.mScrollStarted = false;
				PointerSpec.sHasMoved = false;
				PointerSpec.sSqueezing = false;
				ps.mDownX = ps.mLastX;
				ps.mDownY = ps.mLastY;				
			}
			mTargetInfo.mbPressCanceled = false;
		}
		
		changeTarget(newTarget);
	}
	/**
	 * Velocity is converted from pixels per second to dp per millisecond and mapped linearly onto
	 * spanS..spanE when non-negative, or onto spanSm..spanEm when negative. For example, 2000 px/s
	 * at density 2 is 1 dp/ms, which yields spanE. Returns false without a main pointer.
	 */
	public boolean getCurrentVelocity(float[] out, final float spanS, final float spanE, final float spanSm, final float spanEm) {
		int id = PointerSpec.getMainPointer();
		if (id >= 0) {
			VelocityTracker vt = mVelocityTracker;
			vt.computeCurrentVelocity(1000);
			float vx = vt.getXVelocity(id) / G.mDensity;
			float vy = vt.getYVelocity(id) / G.mDensity;
			if (vx>=0) {
				vx = spanS + vx/1000 * (spanE - spanS);
			} else {
				vx = spanSm + vx/1000 * (spanEm - spanSm);				
			}
			if (vy>=0) {
				vy = spanS + vy/1000 * (spanE - spanS);
			} else {
				vy = spanSm + vy/1000 * (spanEm - spanSm);				
			}
			out[0] = vx;
			out[1] = vy;
			return true;
		}
		return false;
	}
	
}
