/*
 * Classifies a touch drag into one of four swipe directions and, on release, runs launcher actions
 * for vertical swipes. A Gesture owns one Detector, whose listener copies the first classification
 * into mDetectRst. Callers are expected to call onTrackStart, then onTrack repeatedly, then
 * onTrackEnd or onTrackCancel, because onTrackStart asserts that the previous track left
 * mDetectRst at rest. A swipe up opens the launcher's options menu and a swipe down expands the
 * status bar, each only when its G flag is on.
 */
package com.obtatec.launcher;

import android.app.Activity;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Method;

public class Gesture
{
    private final String TAG = "Gesture";
    /**
     * Holds the direction found for the current track and stays TOUCH_STATE_REST until the
     * detector fires.
     */
    private int mDetectRst = TOUCH_STATE_REST;
    public static final int HANDLER_MODE = 0;
    public static final int DETECTOR_MODE = 1;
    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_SWIPE_DOWN_GESTURE = 1;
    public static final int TOUCH_SWIPE_UP_GESTURE = 2;
    public static final int TOUCH_SWIPE_LEFT_GESTURE = 3;
    public static final int TOUCH_SWIPE_RIGHT_GESTURE = 4;

    Detector mDetector;
    /**
     * Threshold in the same units as the coordinates passed to detect; a movement must exceed it
     * on at least one axis to count.
     */
    private static final int GN_TOUCH_SLOP = 100;

    public static interface DetectListener
    {
        public void onDetected(int rst);
    }

    public static class Detector
    {
        private final int mGNTouchSlop = GN_TOUCH_SLOP;
        private int mTouchState = TOUCH_STATE_REST;
        protected DetectListener mDetectListener;
        /**
         * Makes the listener fire only once per reset, even though detect keeps being called.
         */
        boolean mIsNoticed = false;

        public Detector(DetectListener listener)
        {
            mDetectListener = listener;
        }

        public void reset()
        {
            mTouchState = TOUCH_STATE_REST;
            mIsNoticed = false;
        }

        public void detect(float firstX, float firstY, float x, float y)
        {
            // The threshold and the axis come from the magnitudes of the first pair; the second
            // pair only supplies the sign. For example, a first pair of (120, -200) and a second
            // pair of (50, -80) give yDiff 200 > 100. Then 240 > 200 chooses horizontal, and x =
            // 50 > 0 gives a swipe right.
            int xDiff = (int) Math.abs(firstX);
            int yDiff = (int) Math.abs(firstY);

            final int touchSlop = mGNTouchSlop;
            boolean xMoved = xDiff > touchSlop;
            boolean yMoved = yDiff > touchSlop;

            // Once a direction is set, it stays fixed until reset, so later movement cannot
            // reclassify the drag.
            if (mTouchState == TOUCH_STATE_REST)
            {
                if (xMoved || yMoved)
                {
                    if (xDiff * 2 > yDiff)
                    {
                        if (x > 0)
                            mTouchState = TOUCH_SWIPE_RIGHT_GESTURE;
                        else
                            mTouchState = TOUCH_SWIPE_LEFT_GESTURE;
                    } else
                    {
                        if (y > 0)
                            mTouchState = TOUCH_SWIPE_DOWN_GESTURE;
                        else
                            mTouchState = TOUCH_SWIPE_UP_GESTURE;
                    }
                }

            }

            if (mTouchState != TOUCH_STATE_REST && !mIsNoticed)
            {
                mDetectListener.onDetected(mTouchState);
                mIsNoticed = true;
            }

        }
    }

    /**
     * Static factory for callers that need a detector reporting to their own listener.
     */
    public static Detector detect(DetectListener listener)
    {
        return new Detector(listener);
    }

    public Gesture()
    {
        
        mDetector = new Detector(new DetectListener() {
            @Override
            public void onDetected(int rst)
            {
                mDetectRst = rst;
            }
        });
        
    }
    
    public boolean onTrackStart(SView sView, float x, float y)
    {
        Debug.asserts(mDetectRst == TOUCH_STATE_REST);
        mDetector.reset();
        // The touch-down coordinates are fed in as both pairs.
        mDetector.detect(x, y, x, y);
        // Returns true only for vertical gestures, so the caller can take over the drag for them.
        // Horizontal and unclassified drags return false.
        return mDetectRst == TOUCH_SWIPE_UP_GESTURE || mDetectRst == TOUCH_SWIPE_DOWN_GESTURE;
    }

    public boolean onTrack(SView sView, float dx, float dy, float dxx, float dyy)
    {
        boolean ret = false;
        // Detection stops after the first classification, and later moves only re-report the
        // stored result.
        if (mDetectRst == TOUCH_STATE_REST)
            mDetector.detect(dx, dy, dxx, dyy);
        
        ret = mDetectRst == TOUCH_SWIPE_UP_GESTURE || mDetectRst == TOUCH_SWIPE_DOWN_GESTURE;
        return ret;
    }

    public void onTrackEnd(SView sv, float dx, float dy, int vx, int vy)
    {
        if (mDetectRst != TOUCH_STATE_REST)
        {
            handleTrackAction();
        }
        // The result is always cleared, including when no action ran, so the next onTrackStart
        // assertion holds.
        mDetectRst = TOUCH_STATE_REST;
    }

    public boolean isGestureUporDown() {
        boolean ret = false;
        if (mDetectRst == TOUCH_SWIPE_DOWN_GESTURE || mDetectRst == TOUCH_SWIPE_UP_GESTURE) {
            ret = true;
        }
        return ret;
    }
    
    public void onTrackCancel()
    {
        
        mDetectRst = TOUCH_STATE_REST;
    }
    
    /**
     * Clears the detector's latched state as well as the stored result.
     */
    public void reset() {
        mDetector.reset();
        onTrackCancel();
    }
    
    public void handleTrackAction()
    {
        // Left and right swipes are recognized but trigger no action.
        switch (mDetectRst)
        {
            case Gesture.TOUCH_SWIPE_DOWN_GESTURE:
                if (G.mIsGestureDown) {
                    gestureSwipeDownAction();
                }
                break;
            case Gesture.TOUCH_SWIPE_UP_GESTURE:
                if (G.mIsGestureUp) {
                    gestureSwipeUpAction();
                }
                break;
            case Gesture.TOUCH_SWIPE_LEFT_GESTURE:
            case Gesture.TOUCH_SWIPE_RIGHT_GESTURE:
            case Gesture.TOUCH_STATE_REST:
            default:
                break;
        }
    }

    public void gestureSwipeUpAction()
    {
        Activity launcher = G.mLauncherActivity;
        if (launcher != null)
        {
            // The flag is set before openOptionsMenu, so it is already true when the menu opens.
            G.mOpenningByGesture = true;
            launcher.openOptionsMenu();
        }
    }

    public void gestureSwipeDownAction()
    {
        Object service = null;
        try
        {
            Activity launcher = G.mLauncherActivity;
            if (launcher != null)
            {
                // The status bar service is reached by name and its method is called through
                // reflection. Any exception from the "expand" lookup or call falls through to a
                // second attempt with "expandNotificationsPanel". A failure of that attempt is
                // only logged.
                service = launcher.getSystemService("statusbar");
                if (service != null) 
                {
                    Method expand = service.getClass().getMethod("expand");
                    expand.invoke(service);
                }
            }
        } catch (Exception ex)
        {
            Log.d(TAG, "gestureSwipeDownAction-->Exception1 = " + ex);
            // Newer platforms renamed the status bar expand method
            try
            {
                Activity launcher = G.mLauncherActivity;
                if (launcher != null)
                {
                    service = launcher.getSystemService("statusbar");
                    if (service != null) 
                    {
                        Method expand = service
                                .getClass()
                                .getMethod("expandNotificationsPanel");
                        expand.invoke(service);
                    }
                }
            } catch (Exception ex2)
            {
                Log.d(TAG, "gestureSwipeDownAction-->Exception2 = " + ex2);
            }
            
        }

    }
}
