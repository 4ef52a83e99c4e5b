/*
 * Draws an SView from a cached snapshot bitmap rather than redrawing the view, with optional
 * padding around the captured content. Decors pushed on a stack change either the shared paint (a
 * color filter) or the bitmap pixels (an outer blur) and are applied at once. Popping takes a
 * fresh snapshot with this delegate briefly removed from the view, reverts the top decor, and
 * reapplies the remaining ones in push order.
 */
package com.obtatec.launcher.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.sview.SView;

import java.util.ArrayList;

public class BitmapDrawDelegate implements SView.DrawDelegate {
    SView mWho;
    Bitmap mBitmap;
    private Paint mPaint = new Paint();
    int mPadding;
    ArrayList<BitmapDecor> mDecorStack = null;
    
    public static interface BitmapDecor {
        public void apply(BitmapDrawDelegate drawer);
        public void revert();
    }
    
    public BitmapDrawDelegate(SView s) {
        this(s, 0);
    }

    /**
     * The snapshot is enlarged by the padding on every side: a 100x80 view with padding 4 gets a
     * 108x88 bitmap.
     */
    public BitmapDrawDelegate(SView s, int padding) {
        super();
        mWho = s;
        mPadding = padding;
        
        mBitmap = s.getSnapShot(
                                s.getDrawW() + padding * 2,
                                s.getDrawH() + padding * 2,
                                Bitmap.Config.ARGB_8888,
                                padding);
    }
    
	@Override
	public void draw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Shifting back by the padding puts the view content at its draw position: drawX 50 with
        // padding 4 draws the bitmap at x 46.
        canvas.translate(-mPadding + mWho.getDrawX(), -mPadding + mWho.getDrawY());
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
	}
	
	public void pushDecor( BitmapDecor decor ) {
	    if( mDecorStack == null ) {
	        mDecorStack = new ArrayList<BitmapDrawDelegate.BitmapDecor>();
	    }
	    
	    mDecorStack.add(decor);
	    decor.apply(this);
	}
	
	/**
	 * Returns null when nothing has been pushed. The old bitmap is recycled before a replacement
	 * is captured.
	 */
	public BitmapDecor popDecor() {
	    BitmapDecor result = null;
	    
	    if( mDecorStack == null ) {
	        return null;
	    }
	    
	    if( mBitmap != null ) {
	        mBitmap.recycle();
	        mBitmap = null;
	    }
	    
	    SView whoDrawFrom = mWho;
	    
        // This delegate is removed during capture so the snapshot shows the view's own drawing and
        // not this cached bitmap, then it is pushed back.
        whoDrawFrom.popDrawDelegate();
        
        mBitmap = whoDrawFrom.getSnapShot( 
                                    whoDrawFrom.getDrawW() + mPadding * 2,
                                    whoDrawFrom.getDrawH() + mPadding * 2,
                                    Bitmap.Config.ARGB_8888,
                                    mPadding);
        
        whoDrawFrom.pushDrawDelegate(this);
	    
        result = mDecorStack.remove( mDecorStack.size() - 1 );
	    result.revert();
	    if( mDecorStack.isEmpty() ) {
	        mDecorStack = null;
	    } else {
	        // The remaining decors are reapplied because pixel changes such as the blur were lost
	        // when the bitmap was recaptured.
	        reApplyAll();
	    }
	    
	    return result;
	}
	
    private void reApplyAll() {
        for( int i = mDecorStack.size() - 1; i >= 0; i-- ) {
            mDecorStack.get(i).revert();
        }
        for( BitmapDecor d : mDecorStack ) {
            d.apply(this);
        }
    }	
	
	@Override
	public Matrix getDrawMatrix() {
		return null;
	}
	
	/**
	 * SRC_ATOP tints only the non-transparent pixels; the earlier filter is saved so revert can
	 * restore it.
	 */
	public static class DragColorDecor implements BitmapDecor {
        Paint mPaint;
        ColorFilter mSavedFilter;
        
        @Override
        public void apply(BitmapDrawDelegate who) {
            mPaint = who.mPaint;
            mSavedFilter = mPaint.getColorFilter();
            mPaint.setColorFilter(new PorterDuffColorFilter(LauncherSettings.DEL_BG_COLOR,
                    PorterDuff.Mode.SRC_ATOP));
        }
        
        @Override
        public void revert() {
            mPaint.setColorFilter(mSavedFilter);
        }
        
    }
	
	/**
	 * Blurs the outline directly in the bitmap; popDecor removes this effect by recapturing the
	 * bitmap.
	 */
	public static class DragOuterBlurDecor implements BitmapDecor {
	    HolographicOutlineHelper mHelper = new HolographicOutlineHelper();

        @Override
        public void apply(BitmapDrawDelegate who) {
            mHelper.applyOuterBlur(who.mBitmap, LauncherSettings.DRAG_BG_COLOR);
        }
        
        @Override
        public void revert() {
            
        }

	}
}
