/*
 * Sits between the launcher's page scrolling and the system WallpaperManager. It turns the page
 * count and hotspot geometry into wallpaper offset and step fractions, which it sends using the
 * surface canvas window token. Hotspot updates are posted to the EventHandler so that repeated
 * calls merge into one. It also forwards tap and drop commands to the wallpaper and suggests
 * wallpaper dimensions, marking a portrait static image as single-screen so that hotspot changes
 * are ignored. One shared instance is used; reset() drops it and getInstance() builds a new one.
 */
package com.obtatec.launcher.layers;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;

import com.obtatec.launcher.LauncherApplication;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;

public class WallpaperProxy implements Indicator {
    public static final String LOG_TAG = "WallPaperProxy";

    private static WallpaperProxy sWallpaperProxy = new WallpaperProxy();

    private WallpaperManager mWallpaperManager;
    private int mSteps;

    private float mCurXOffset;
    private float mCurXStep;

    public  boolean mbSingleScreenWallpaper = false;

    private Runnable mUpdateWorker;
    /**
     * Clears mUpdateWorker after running so that the next updateWallpaperOffset posts again. While
     * one update is queued, further calls add nothing.
     */
    private final Runnable mConstUpdWorker = new Runnable() {
        public void run() {
            doUpdateWallpaperOffset();
            mUpdateWorker = null;
        }
    };

    private WallpaperProxy() {
        init();
    }

    /**
     * Does nothing if there is no window token. A negative offset is clamped to 0 before it is
     * sent.
     */
    public void doUpdateWallpaperOffset() {
        IBinder         token;
        
        token = G.mSurfaceCanvas.getWindowToken();
        if (token != null) {
            float xOffset = Math.max(0, mCurXOffset);
            mWallpaperManager.setWallpaperOffsetSteps(mCurXStep, 0);
            mWallpaperManager.setWallpaperOffsets(token, xOffset, 0);  
        }
    }

    private void updateWallpaperOffset() {
        if (mUpdateWorker == null) {
            mUpdateWorker = mConstUpdWorker;
            EventHandler.getInstance().post(mUpdateWorker);
        }
    }

    /**
     * Runs only when wallpaper scrolling is on or the page count is exactly 1. With 3 pages the
     * step is 0.25, and page index 1 gives an offset of 1 * 0.25 + 0.25 = 0.5. pageCnt is the
     * count plus 2, so the branch is taken for any non-negative count.
     */
    public void setPageIndex(int pageIndex) {
        if (!G.mIsWallpaperScroll && getPageCount() != 1)
            return;
        
        float step = calcXStep();
        float startX = step;
        float endX = step;
        int   pageCnt = getPageCount() + 2;

        if (pageCnt > 1) {
            startX = pageIndex * endX + step;
        }

        IBinder token = G.mSurfaceCanvas.getWindowToken();
        if (token != null) {
           mWallpaperManager.setWallpaperOffsetSteps(step, 0);
           mWallpaperManager.setWallpaperOffsets(token, startX, 0);
        }
    } 

    public static WallpaperProxy getInstance() {
        if (sWallpaperProxy == null) {
            sWallpaperProxy = new WallpaperProxy();
        }
        return sWallpaperProxy;
    }

    public void tapOn(int x, int y) {
        IBinder token = G.mSurfaceCanvas.getWindowToken();
        mWallpaperManager.sendWallpaperCommand(token,
                WallpaperManager.COMMAND_TAP, x, y, 0, null);
    }

    public void dropOn( int x, int y) {
        IBinder token = G.mSurfaceCanvas.getWindowToken();
        mWallpaperManager.sendWallpaperCommand(token,
                WallpaperManager.COMMAND_DROP, x, y, 0, null);
    }

    public int getPageCount() {
        return mSteps;
    }

    public void init() {
        LauncherApplication app;

        app = G.mLauncherApp;
        mWallpaperManager = WallpaperManager.getInstance(app);
    }

    /**
     * Must be called with a positive count before initHotSpot, which throws otherwise.
     */
    public void setPageCount(int pageCount) {
        if (pageCount <= 0) {
            throw new IllegalArgumentException("pageCount should gt 0");
        }

        mSteps = pageCount;
    }

    /**
     * @param lleft the x of the left point of the HotSpot
     * @param right the x of the right of the HotSpot
     * @param org   the current left position
     */
    private float calcXOffset(float lleft, float right, float org ) {
        // Maps the left position of the scrolled content to an offset capped at 1. For left 0,
        // right 1440, org 480 and 3 pages, cw is 480, totalWidth is 480 * 4 = 1920 and vl is 960,
        // giving 0.5. A single page always yields 0.
        float pageCount = getPageCount();
        float xOffset;

        if (pageCount == 1) {
            xOffset = 0;
        } else {
            float cw = (right - lleft) / pageCount;
            float pn = pageCount + 2;
            float totalWidth = cw * (pn - 1);
            float vl = org + cw;

            xOffset = vl / totalWidth;
            xOffset = Math.min(xOffset, 1);
            Log.d("v", "xo=" + xOffset + ";vl=" + vl + ";vt=" + totalWidth);
        }
        
        return xOffset;
    }

    private float calcXStep() {
        float xStep;
        // The step is 1 divided by the count plus 1, for example 0.25 for 3 pages. The else branch
        // applies only when the count is below 0.
        int   pageCnt = getPageCount() + 1;

        if (pageCnt > 0) {
            xStep = 1f / ((float)pageCnt);
        } else {
            xStep = 1;
        }

        return xStep;
    }

    /**
     * @param left the x of the left point of the HotSpot
     * @param right the x of the right of the HotSpot
     * @param org   the current left position
     */
    public void initHotSpot(float left, float right, float org) {
    	// The single-screen flag set by suggestWallpaperDimension makes every hotspot update
    	// return here.
    	if (true == mbSingleScreenWallpaper) {
    	    return;
        }

        if (mSteps <= 0) {
            throw new IllegalStateException("Invoke setPageCount() first");
        }

        // Both values are computed while mSteps still holds the page count. mSteps is then set to
        // zero, so setPageCount must be called again before the next initHotSpot.
        mCurXStep    = calcXStep();
        mCurXOffset  = calcXOffset(left, right, org);
        mSteps       = 0;

        updateWallpaperOffset();
    }

    public void flash() {
    }

     /**
     * @param left the x of the left point of the HotSpot
     * @param right the x of the right of the HotSpot
     * @param org   the current left position
     */
    public void setHotspot(int left, int right, int org) {
        if (!G.mIsWallpaperScroll && getPageCount() != 1)
            return;

        initHotSpot(left, right, org);
    }

    public void suggestWallpaperDimension() {

        // A live wallpaper (non-null info), or a static image at least as wide as it is tall, gets
        // a double-width desired size so it can scroll. A taller static image gets one screen
        // width, a zero offset and the single-screen flag. Nothing changes when no drawable is
        // returned.
        Drawable ldpapers = mWallpaperManager.getFastDrawable();
        int screenWidth = G.mDisplayWidth;
        int screenHeight = G.mDisplayHeight;

        if (null != ldpapers) {
            int insicWidth = ldpapers.getIntrinsicWidth();
            int insicHeight = ldpapers.getIntrinsicHeight();

            WallpaperInfo info = mWallpaperManager.getWallpaperInfo();
            if (null != info) {
                mbSingleScreenWallpaper = false;
                mWallpaperManager.suggestDesiredDimensions(screenWidth * 2, screenHeight);
            } else {
                try {
                    if (insicWidth >= insicHeight) {
                        mbSingleScreenWallpaper = false;
                        mWallpaperManager.suggestDesiredDimensions(screenWidth * 2, screenHeight);
                    } else {
                        mbSingleScreenWallpaper = true;
                        mWallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);
                        IBinder token = G.mSurfaceCanvas.getWindowToken();
                        mWallpaperManager.setWallpaperOffsets(token, 0, 0);
                    }
                }catch (Exception e) {
                    Log.d( "suggestWallpaperDimension", "ex=" + e);
                }

            }
        }
    }

    public static void reset() {
        sWallpaperProxy = null;    
    }
}
