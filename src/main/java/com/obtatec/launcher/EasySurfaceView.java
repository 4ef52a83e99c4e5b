/*
 * Queues copies of incoming touch events and replays them on G.mEventHandler, passing each to the
 * Controller given to useController. dispatchTouchEvent collapses a run of consecutive moves to
 * the newest and schedules the single mRunnable. The runnable drains the queue only once a
 * controller is set and G.mInited is true; until then events stay queued. init reads mAttachInfo
 * by reflection from two classes up the chain into a static field.
 */
package com.obtatec.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EasySurfaceView extends SurfaceView {

	/**
	 * Owns the queued copies: created on the first event, and each copy is recycled after handling
	 * or when a newer move replaces it.
	 */
	private ArrayList<MotionEvent> mMeList;
	private SingleRunnableScheduler mScheduler;
	
	
	static Object attachInfo;

	private Controller mController;
	
	
	public EasySurfaceView(Context context) {
		super(context);
	}

	public EasySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EasySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static Object getAttachInfo() {
		return attachInfo;
	}

	/**
	 * Failures are only printed, leaving attachInfo as it was.
	 */
	public void init() {
		try {
			Field attachInfoF = getClass().getSuperclass().getSuperclass()
					.getDeclaredField("mAttachInfo");
			attachInfoF.setAccessible(true);
			attachInfo = attachInfoF.get(this);
			Debug.asserts(attachInfo != null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void useController(Controller controller) {
		mController = controller;
	}
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mController == null) {
				//just ignore 
			} else if (G.mInited == false) {
				//just ignore 
			} else {
				// Each event is recycled right after handling, so the controller must not keep a
				// reference to it.
				if (!mMeList.isEmpty()) {
					for (MotionEvent me: mMeList) {
						mController.handleTouchEvent(me);
						me.recycle();
					}
					mMeList.clear();
				}
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMeList == null) {
			mMeList = new ArrayList<MotionEvent>();
		}
		// For example, a queue of [DOWN, MOVE] plus a new MOVE becomes [DOWN, newer MOVE], while a
		// MOVE after DOWN is simply appended.
		int n = mMeList.size();
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE &&
				n != 0) {
			int idx = n - 1;
			MotionEvent prev = mMeList.get(idx);
			// coalesce consecutive moves: drop the pending move in favour of the newer one
			if (prev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				mMeList.remove(idx);
				prev.recycle();
			}
			mMeList.add(ev.copy());
		} else {
			mMeList.add(ev.copy());
		}
		// Without an event handler, events accumulate until a later dispatch can schedule the
		// runnable.
		if (G.mEventHandler != null) {
			if (mScheduler == null) {
				mScheduler = new SingleRunnableScheduler(G.mEventHandler);
			}
			mScheduler.schedule(mRunnable);
		}
		Log.d("Event", "dispatchTouchEvent "+Controller.dumpEvent(ev));
		return true;
	}
		
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public void getLocationInWindow(int[] location) {
		super.getLocationInWindow(location);
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
}
