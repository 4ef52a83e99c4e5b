/*
 * Lays out an icon view and a text view side by side, centred as one group across the width, each
 * spanning the full height. setInfo registers this view with its GnBasicInfo through addSView and
 * pulls the icon and title into children created on demand. The children are not added to any
 * parent. They are reached only through onDraw and layout here. Unlike AppIconSView, setTextGone
 * and setSpace do not invalidate, and setSpace does not relayout either.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.structs.GnBasicInfo;

public class DelIconSView extends SView {
    protected ImageSView mIcon;
    protected TextSView  mText;
    protected int mSpace      = 0;
    protected int mIconWidth = -1;
    protected int mIconHeigth = -1;
    protected GnBasicInfo mInfo;
    protected boolean mbTextGone = false;
    
    public DelIconSView() {
        super();
    }

    /**
     * setInfo runs first, so onInfoChange builds children from the info. Those children are then
     * replaced by copies of the source's children.
     */
    public DelIconSView(final DelIconSView sView) {
        super(sView);
        setInfo(sView.mInfo);
        mIcon = new ImageSView(sView.mIcon);
        mText = new TextSView(sView.mText);
        mSpace = sView.mSpace;
        mIconWidth = sView.mIconWidth;
        mIconHeigth = sView.mIconHeigth;
        mbTextGone = sView.mbTextGone;
        if (mbTextGone) {
            mText.setVisible(false);
        }
    }
    
    /**
     * Children are created only when missing and are not added to any hierarchy, so drawing them
     * depends on onDraw here.
     */
    public void setResources(CDrawable cDrawable, String text) {
        if (mIcon == null) {
            mIcon = new ImageSView();
        }
        mIcon.setDrawable(cDrawable);
        
        if (mText == null) {
            mText = new TextSView();
        }
        mText.setText(text);
    }
    
    @Override
    public void onInfoChange() {
        final GnBasicInfo info = mInfo;
        setResources(info.getIcon(), info.getTitle());
    }
    
    /**
     * Registers this view with a non-null info, then refreshes at once. onInfoChange reads the
     * info, so it must not be null at that point.
     */
    @Override
    public void setInfo(GnBasicInfo info) {
        mInfo = info;
        if(info != null) {
            info.addSView(this);
        }
        onInfoChange();
    }
    
    @Override
    public Object getInfo() {
        return mInfo;
    }
    
    public void setTextGone(boolean bTextGone) {
        mbTextGone = bTextGone;
        if (mText != null) {
            mText.setVisible(!bTextGone);
        }
        layout();
    }
    
    public ImageSView getIconView(){
        return mIcon;
    }
    
    public TextSView getTextView(){
        return mText;
    }

    /**
     * Both children must exist first, which requires setResources or the copy constructor.
     */
    @Override
    public void onDraw(Canvas c) {
        mIcon.draw(c);
        mText.draw(c);
    }

    @Override
    public void layout() {
        super.layout();
        if (mIcon == null) {
            return;
        }
        final int w = mPos[2];
        final int h = mPos[3];
        final int space = mSpace;
        int textWidth = 0;
        int iconWidth  = 0;
        int iconHeight = 0;
        TextSView sText = mText;
        // Text width counts in the centred group only while the text is visible.
        if (!mbTextGone && sText != null) {
            textWidth = sText.getPreferWidth();
        }
        iconWidth = mIconWidth;
        iconHeight = mIconHeigth;
        // A negative width or height, which is the default -1, falls back to the drawable's
        // intrinsic size. With no drawable the size stays 0.
        if (iconWidth < 0) {
            Drawable iconDrawable = mIcon.getDrawable();
            if (iconDrawable != null) {
                iconWidth = iconDrawable.getIntrinsicWidth();
            }
        }
        if (iconHeight < 0) {
            Drawable iconDrawable = mIcon.getDrawable();
            if (iconDrawable != null) {
                iconHeight = iconDrawable.getIntrinsicHeight();
            }
        }
        // Worked example: w 200, icon 48, text 100, space 8 gives a left margin of (200-156)/2 =
        // 22, so the icon sits at x 22 and the text at 22+48+8 = 78.
        int distance = (w - (iconWidth + textWidth + space)) / 2; // left margin
        mIcon.setPos(distance, 0);
        // The icon is given the full height h rather than the resolved icon height.
        mIcon.setSize(iconWidth, h);
        distance = distance + iconWidth + space;
        if (sText != null) {
            sText.setPos(distance, 0);
            sText.setSize(textWidth, h);
        }
    }
    
    public void recycle(){
        DelIconSView.recycle(this);
    }

    public static DelIconSView abtain(){
        return new DelIconSView();
    }
    
    static void recycle(DelIconSView sv){
    }

    @Override
    public String getTag() {
        return "DelIconSView";
    }

    /**
     * Takes effect at the next layout. This method does not trigger one.
     */
    public void setIconWidth(int width) {
        mIconWidth = width;
    }
    
    public void setIconHeigt(int height) {
        mIconHeigth = height;
    }
    
    public void setSpace(int space) {
        mSpace = space;
    }
    
    @Override
    public DelIconSView copy(){
        return new DelIconSView(this);
    }
    
    /**
     * Fixes mIconWidth to w, unlike AppIconSView, which fixes the height. h reaches only the
     * icon's hint size.
     */
    public void setIconHintSize(int w, int h) {
        if (mIcon == null) {
            mIcon = new ImageSView();
        }
        mIcon.setHintSize(w, h);
        mIconWidth = w;
    }

}
