/*
 * Draws an SView through the draw delegate it had when this wrapper was built, limited to an
 * optional clip rect. setClip invalidates the union of the old and new clips, so both the area
 * leaving the clip and the area entering it repaint.
 */
package com.obtatec.launcher.utils;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.obtatec.launcher.sview.SView;

/**
 * Clip an SView's bounds so that not hide the original SView. 
 */
public class ClipDrawDelegate implements SView.DrawDelegate {
    private RectF mClip;
    private SView mOrig;
    private SView.DrawDelegate mOrigDD = null;
    private RectF mReusableRect = new RectF();
    
    public ClipDrawDelegate( SView whoClipFrom ) {
        mClip = null;
        mOrig = whoClipFrom;
        mOrigDD = whoClipFrom.getCurDrawDelegate();
    }
    
    /**
     * Example: old clip (0,0,10,10) and new clip (5,5,20,20) invalidate (0,0,20,20). A null rect
     * clears the clip and invalidates only the old area. The reusable rect then becomes the stored
     * clip, and the next call copies it before overwriting it.
     */
    public void setClip( RectF rect ) {
        if( mClip == null ) {
            mReusableRect.setEmpty();
        } else {
            mReusableRect.set(mClip);
        }
        if( rect != null ) {
            mReusableRect.union(rect);
        }
        
        // Invalidate the old clip + new clip area.
        mOrig.invalidate(mReusableRect);
        
        if( rect == null ) {
            mClip = null;
        } else {
            mClip = mReusableRect;
            mClip.set(rect);
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        
        if( mOrig != null ) {
            
            // Without a clip the wrapped delegate draws unclipped, and no save or restore is done.
            if( mClip != null ) {
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(mClip);
            }
            mOrigDD.draw(canvas);
            
            if( mClip != null ) {
                canvas.restore();
            }
            
        } 
    }

    @Override
    public Matrix getDrawMatrix() {
        return null;
    }

}
