/*
 * Draws a wrap-around wallpaper preview while the user swipes past the last screen toward the
 * first, or before the first toward the last. Two image children hold the current wallpaper
 * bitmap. setFactor picks the direction and then slides and cross-fades them according to the
 * swipe factor. Visibility is also cleared by data-model notifications and by wallpaper-change
 * broadcasts, which reload or drop the bitmap. Both are registered in the constructor.
 */
package com.obtatec.launcher.layers;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;

public class LoopTransitionLayer extends Layer implements Model.Listener {
	private Paint mPaint = new Paint();

	/**
	 * Updated from the data-model notification, and while false setFactor keeps the layer hidden;
	 * it starts false.
	 */
	private boolean mbLoop;
	public final static boolean DEBUG = false;
	/**
	 * Null when a single wallpaper is in use or a live wallpaper is set, and setFactor then draws
	 * nothing.
	 */
	private Bitmap mCurWallpaper;
	private ImageSView mTransitionFadeOut;
	private ImageSView mTransitionFadeIn;

	/**
	 * Set only by updateTransition, and stays 0 until a bitmap has been loaded.
	 */
	private int mWallpaperW;
	public static final String LOG_TAG = "LoopTransitionLayer";

	
	/**
	 * The image children must exist before updateTransition gives them drawables. onDraw paints
	 * them in its own order, so the add order here only affects hit testing.
	 */
	public LoopTransitionLayer() {
		mTransitionFadeOut = new ImageSView();
		mTransitionFadeIn = new ImageSView();
		setVisible(false);
		
		G.mDataModel.registerListener(INTRIST_FLAGS, this);
		
		WallpaperManager wpm = WallpaperManager.getInstance(G.mLauncherApp);
		mCurWallpaper = Utilities.isSingleWallpaper(G.mLauncherApp) ? null : wpm.getBitmap();
		
		mPaint.setColor(Color.BLACK);
		if(!Utilities.isSingleWallpaper(G.mLauncherApp)) {
			updateTransition();
		}
		
		add(mTransitionFadeIn);
		add(mTransitionFadeOut);
		
        registerWallpaperChangeListener();
	}
	
	static final long INTRIST_FLAGS = DataModel.EF_Desktop_Setting_Desktop_Loop_Changed
			| DataModel.EF_Add_Screen | DataModel.EF_Delete_Screen;
	
	@Override
	public void onNotify(long flags){
		if((flags & DataModel.EF_Desktop_Setting_Desktop_Loop_Changed) != 0){
			mbLoop  = (Boolean) G.mNotification.getNotification(DataModel.EF_Desktop_Setting_Desktop_Loop_Changed);
			if(!mbLoop){
				setVisible(false);
			}
		}
		
		// any of the remaining registered flags hides the transition
		if((flags & (DataModel.EF_Add_Screen | DataModel.EF_Delete_Screen)) != 0){
			setVisible(false);
		}
	}
	
	@Override
	public void layout(){
		super.layout();
		// Twice the display width so the image can be shifted across the full transition.
		final int w = G.mDisplayWidth * 2;
		final int h = G.mDisplayHeight;
	
		mTransitionFadeOut.setSize(w, h);	
		mTransitionFadeIn.setSize(w, h);
	}

	private void registerWallpaperChangeListener(){
    	WallpaperChangeListener wpl = new WallpaperChangeListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        G.mLauncherActivity.registerReceiver(wpl, filter);
    }
	
    private class WallpaperChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                if (Intent.ACTION_WALLPAPER_CHANGED.equals(action)) {
                	Log.d(LOG_TAG, "wallpaper changed~");
                	
                	// Single-wallpaper mode drops the bitmap and drawables, so setFactor stays
                	// hidden until a later change reloads them.
                	if(Utilities.isSingleWallpaper(G.mLauncherApp)) {
                		setVisible(false);
                		mCurWallpaper = null;
                		mTransitionFadeOut.setDrawable(null);
                		mTransitionFadeIn.setDrawable(null);
                	} else {
                		WallpaperManager wpm = WallpaperManager.getInstance(G.mLauncherApp);
            			mCurWallpaper = wpm.getBitmap();
            			updateTransition();
                	}
                }
            }
        }
    }
    
    public void setFactor(float factor){
    	int screenCount = G.getScreenCount();
    	// A live wallpaper drops the bitmap until the next wallpaper-change broadcast reloads it.
    	if(isLiveWallpaper()) {
    		mCurWallpaper = null;
    	}
    	if(!mbLoop || !G.mIsWallpaperScroll || screenCount == 1 || mCurWallpaper == null){
    		setVisible(false);
    		return;
    	}
    	
		int currentIndex = G.getCurScreenIndex();
		// A non-positive factor on the last screen swipes toward the first, and a non-negative
		// factor on the first screen swipes toward the last. Any other case hides the layer.
		if(currentIndex == screenCount - 1 && factor <= 0){ 
			setVisible(true);
			loop2FirstPage(factor);
			invalidate();
		}else if(currentIndex == 0 && factor >= 0){
			setVisible(true);
			loop2LastPage(factor);
			invalidate();
		}else {
			setVisible(false);
		}
    }
    
    private boolean isLiveWallpaper() {
    	WallpaperManager wpm = WallpaperManager.getInstance(G.mLauncherApp);
    	WallpaperInfo wi = wpm.getWallpaperInfo();
    	return wi != null;
    }

	private void loop2LastPage(float factor) {
		int screenW = G.mDisplayWidth;
		
		int count = G.getScreenCount();
		
		// The division is done in int before widening; for example, a 1440 wallpaper, 720 screen
		// and 5 screens give 720/6 = 120.
		float dp = (mWallpaperW - screenW) / (count + 1);
		
		float alpha1 = getSmoothTransitionAlpha(factor);
		float alpha2 = 1F - alpha1;
		
		mTransitionFadeOut.setAlpha(alpha2);
		// With factor 0.5 and dp 120, fade-out sits at -60 with alpha 0.4. Fade-in has alpha 0.6
		// and xTrans2 = -60+720 = 660, so it is placed at -660.
		int xTrans1 = (int)((factor * dp) - (float)dp);
		mTransitionFadeOut.setPos(xTrans1, 0);
		
		mTransitionFadeIn.setAlpha(alpha1);
		int xTrans2 = (int)(-1 * factor * dp + (float)(mWallpaperW - screenW));
		mTransitionFadeIn.setPos(-xTrans2, 0);
	}
	
	private float getSmoothTransitionAlpha(float factor) {
		// Reaches full opacity at a factor of about 0.833, and the callers always pass a
		// non-negative value.
		return Math.min(1.2F * factor, 1F);
	}

	private void loop2FirstPage(float factor) {
		int screenW = G.mDisplayWidth;
		
		int count = G.getScreenCount();
		
		float dp = (mWallpaperW - screenW) / (count + 1);
		float alpha1 = getSmoothTransitionAlpha(-factor);
		float alpha2 = 1F - alpha1;

		mTransitionFadeOut.setAlpha(alpha2);
		// With factor -0.5, dp 120, wallpaper 1440 and screen 720, xTrans1 = 1440-120-720+60 =
		// 660, so fade-out sits at -660 and fade-in at -60.
		int xTrans1 = (int)((mWallpaperW - dp - screenW - factor * dp));
		mTransitionFadeOut.setPos(-xTrans1, 0);
		
		mTransitionFadeIn.setAlpha(alpha1);
		int xTrans2 = (int)(factor * dp);
		mTransitionFadeIn.setPos(xTrans2, 0);
	}

	@Override
	public SView copy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Fade-in is painted last, so it lies on top of the fading-out copy.
		mTransitionFadeOut.draw(canvas);
		mTransitionFadeIn.draw(canvas);
	}
	
	private void updateTransition() {
		if (mCurWallpaper != null) {
			mWallpaperW = mCurWallpaper.getWidth();
			mTransitionFadeOut.setDrawable(new CDrawable(mCurWallpaper));
			Bitmap fadeIn = Bitmap.createBitmap(mCurWallpaper);
			
			mTransitionFadeIn.setDrawable(new CDrawable(fadeIn));
		}
	}
	
	@SuppressWarnings("unused")
	private static void mark(Paint p, Bitmap bitmap, int y) {
		Canvas c = new Canvas(bitmap);
		int h = 250;
		int w = bitmap.getWidth();
		Rect r = new Rect(0, y, w, y + h);
		c.drawRect(r, p);
	}
}
