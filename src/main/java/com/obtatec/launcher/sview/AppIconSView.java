/*
 * Lays out an icon view above a text view, both centred vertically as one block with a
 * configurable gap between them. setResources creates each child once, adds it to this layer and
 * updates its content. layout runs only after the size is positive and both children exist. Hiding
 * the text removes its height from the block. The copy constructor clones both children and copies
 * every layout setting.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.Layer;

public class AppIconSView extends Layer {
    protected ImageSView mIcon;
    protected TextSView  mText;
    protected int mSpace      = 0;
    protected int mIconHeight = -1;
    protected boolean mbTextGone = false;
    
    public AppIconSView() {
        super();
    }

    /**
     * The source's hidden-text flag is applied to the cloned text view here, because the TextSView
     * copy alone is not shown to carry visibility.
     */
    public AppIconSView(final AppIconSView sView) {
        super(sView);
        mIcon = new ImageSView(sView.mIcon);
        mText = new TextSView(sView.mText);
        mSpace = sView.mSpace;
        mIconHeight = sView.mIconHeight;
        mbTextGone = sView.mbTextGone;
        if (mbTextGone) {
            mText.setVisible(false);
        }
        add(mIcon);
        add(mText);
    }
    
    /**
     * Each child is created and added only on the first call. Later calls just change the drawable
     * and text, so the layer never holds duplicates.
     */
    public void setResources(CDrawable cDrawable, String text) {
        if (mIcon == null) {
            mIcon = new ImageSView();
            add(mIcon);
        }
        mIcon.setDrawable(cDrawable);
        
        if (mText == null) {
            mText = new TextSView();
            add(mText);
        }
        mText.setText(text);
        invalidate();
    }
    
    /**
     * Relayout is needed because the text height counts in the centred block only while the text
     * is visible.
     */
    public void setTextGone(boolean bTextGone) {
        mbTextGone = bTextGone;
        if (mText != null) {
            mText.setVisible(!bTextGone);
        }
        layout();
        invalidate();
    }
    
    public boolean isTextGone() {
        return mbTextGone;
    }
    
    public ImageSView getIconView(){
        return mIcon;
    }
    
    public TextSView getTextView(){
        return mText;
    }

    /**
     * Both children must exist, which requires setResources, setIconHintSize plus setResources, or
     * the copy constructor to have run first.
     */
    @Override
    public void onDraw(Canvas c) {
        mIcon.draw(c);
        mText.draw(c);
    }

    @Override
    public void layout() {
        if (mPos[3] <= 0 || mPos[2] <= 0
            || mIcon == null || mText == null ) {
            return;
        }
        super.layout();
        final int w = mPos[2];
        final int h = mPos[3];
        final int space = mSpace;
        int textHeight = 0;
        int iconHeight  = 0;
        TextSView sText = mText;
        if (!mbTextGone && sText != null) {
            textHeight = sText.getTextHeight();
        }
        // A negative mIconHeight, which is the default -1, means the drawable's intrinsic height
        // is used. With no drawable the icon height stays 0.
        iconHeight = mIconHeight;
        if (iconHeight < 0) {
            Drawable iconDrawable = mIcon.getDrawable();
            if (iconDrawable != null) {
                iconHeight = iconDrawable.getIntrinsicHeight();
            }
        }
        
        // Worked example: h 120, icon 72, text 20, space 4 gives a top margin of (120-96)/2 = 12,
        // so the icon sits at y 12 and the text at 12+72+4 = 88.
        int distance = (h - (iconHeight + textHeight + space)) / 2; // top margin
        mIcon.setPos(0, distance);
        mIcon.setSize(w, iconHeight);
        distance = distance + iconHeight + space;
        if (sText != null) {
            sText.setPos(0, distance);
            sText.setSize(w, textHeight);
        }
    }
    
    public void recycle(){
        AppIconSView.recycle(this);
    }

    /**
     * Always allocates a new instance. No pooling is shown.
     */
    public static AppIconSView abtain(){
        return new AppIconSView();
    }
    
    static void recycle(AppIconSView sv){
    }

    @Override
    public String getTag() {
        return "AppIconSView";
    }

    /**
     * Takes effect at the next layout. Unlike setSpace, this method does not trigger one.
     */
    public void setIconHeight(int height) {
        mIconHeight = height;
    }
    
    /**
     * Relayout runs only once the icon exists. layout still returns early if the text is missing
     * or the size is not yet positive.
     */
    public void setSpace(int space) {
        mSpace = space;
        if (mIcon != null) {
            layout();
            invalidate();
        }
    }
    
    @Override
    public AppIconSView copy(){
        return new AppIconSView(this);
    }
    
    /**
     * Creates the icon child if needed and pins the icon height used by layout to h, which
     * overrides the drawable's intrinsic height.
     */
    public void setIconHintSize(int w, int h) {
        if (mIcon == null) {
            mIcon = new ImageSView();
            add(mIcon);
        }
        mIcon.setHintSize(w, h);
        mIconHeight = h;
    }

}
