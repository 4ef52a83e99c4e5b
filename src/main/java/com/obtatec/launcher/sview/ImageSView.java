/*
 * Shows one Drawable centred in its box, at the preferred size when both hints are set, otherwise
 * at the drawable's intrinsic size, shrunk to fit the box. setDrawable lays out again and redraws.
 * An ImageAsyncLoader can supply the drawable later, and reset cancels it.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.async.ImageAsyncLoader;
import com.obtatec.launcher.layers.Layer;

/**
 * SView子类,用于是显示一般的圖片.
 */
public class ImageSView extends SView {

    private Drawable  mDrawable    = null;
    private Rect      mDrawRect    = new Rect();
    private int       mHintWidth;
    private int       mHintHeight;
    private ImageAsyncLoader mLoader;
    public  static final String LOG_TAG = "ImageSView";
    public  static boolean DEBUG = true;

    public ImageSView() {

    }
    
    /**
     * The copy refers to the same Drawable object and copies the draw rectangle and size hints;
     * the loader is not carried over.
     */
    public ImageSView(ImageSView imageSView) {
        super(imageSView);
        mDrawable = imageSView.mDrawable;
        mDrawRect.set(imageSView.mDrawRect);
        mHintWidth = imageSView.mHintWidth;
        mHintHeight = imageSView.mHintHeight;
    }
    
    /* 使用图片进行构建 */
    public void setDrawable(Drawable dr) {
        mDrawable = dr;
        // Layout is rerun so the new drawable gets bounds before it is drawn.
        layout();
        invalidate();
    }
    
    public void setImageAsyncLoader(ImageAsyncLoader loader){
        mLoader = loader;
        // The loader is kept so reset can cancel it; a null result leaves the current drawable in
        // place.
        loader.executeForResult(new ImageAsyncLoader.AsyncLoaderResult() {
            @Override
            public void onLoad(Drawable drawable) {
                if(drawable != null){
                    setDrawable(drawable);
                    invalidate();
                }
            }
        });
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void onDraw(Canvas c) {
        if (mDrawable != null) {
            mDrawable.draw(c);
        }
    }

    public void draw(Canvas c) {
        super.draw(c);
    }

    public void layout() {
        int [] pos = mPos;
        int width = pos[2];
        int height = pos[3];
        // Does nothing until the box has a size and a drawable exists, so earlier bounds remain.
        if (width > 0 && height > 0 && mDrawable != null) {
            super.layout();
            int preferWidth = mHintWidth;
            int preferHeight = mHintHeight;
            // Hints are used only when both are positive. In a 200 by 200 box, a 96 by 96
            // intrinsic size gives offsets 52, 52; hints of 300 by 100 give width 200 at x 0 and y
            // 50.
            if(preferWidth <= 0 || preferHeight <= 0){
                preferWidth = mDrawable.getIntrinsicWidth();
                preferHeight = mDrawable.getIntrinsicHeight();
            }
            
            if(preferWidth > mPos[2]){
                preferWidth = mPos[2];
            }
            if(preferHeight > mPos[3]){
                preferHeight = mPos[3];
            }
            
            pos[4] = (width-preferWidth) /2;
            pos[5] = (height-preferHeight) /2;
            pos[6] = preferWidth;
            pos[7] = preferHeight;
            
            // The bounds start at 0,0; the centring offset is kept separately in slots 4 and 5.
            mDrawRect.set(0, 0, preferWidth, preferHeight);
            mDrawable.setBounds(mDrawRect);
        }
    }
    
    public String getTag() {
        return LOG_TAG;
    }

    /*
     * 设置绘制区域边界
     * @param width 手动定义的宽度
     * @param height 手动定义的高度
     * @return void
     */
    public void setPreferredSize(int width, int height) {
        // Takes effect on the next layout; this method does not trigger one.
        mHintWidth = width;
        mHintHeight = height;
    }
    
    public int getPreferredWidth(){
        return mHintWidth;
    }
    
    public int getPreferredHeight(){
        return mHintHeight;
    }
    
    @Deprecated
    public void setHintSize(int width, int height){
        setPreferredSize(width, height);
    }
    
    @Override
    public ImageSView copy() {
        return new ImageSView(this);
    }
    
    private boolean isChildOf111111(){
        Layer owner = getOwner();
        return owner != null && owner.debugId == 111111;
    }
    
    @Override
    public void reset(){
        try {
            if(mLoader != null){
                // Cancels a pending load and drops the reference before the base reset.
                mLoader.cancel(true);
                mLoader = null;
            }
            super.reset();
        } finally{
            
        }
        
    }

}
