/*
 * Shows an app icon cell whose icon height and icon-to-text gap come from launcher settings.
 * highlightIcon pushes a blurred-outline draw delegate onto the icon, and deHighlightIcon pops it
 * again. On each draw, a badge from a ViewProvider is laid over the icon's top-right corner. If no
 * provider is set, the MissCallnMmsViewProvider singleton is used. For that provider the badge is
 * chosen by a missed count cached in onInfoChange. Any other provider is asked with the current
 * GnBasicInfo on every draw.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.utils.BitmapDrawDelegate;

public class CellUnitSView extends AppIconSView {
    
    public static final String LOG_TAG = "CellUnitSView";
    public static final boolean DEBUG = true;
    private ViewProvider mDecorViewProvider;
    private int mMissCallnMmsCount;
    
    public CellUnitSView() {
        setIconHeight(G.getIconHeightWithDefaultValue());
        setSpace(LauncherSettings.SPACE_IN_ICON_TEXT);
    }
    
    /**
     * The provider reference is shared with the source, but mMissCallnMmsCount is not copied and
     * stays 0 until the next onInfoChange.
     */
    public CellUnitSView(CellUnitSView cellunit) {
        super(cellunit);
        mDecorViewProvider = cellunit.mDecorViewProvider;
    }

    @Override
    public CellUnitSView copy() {
        return new CellUnitSView(this);
    }
    
    /**
     * Pops the delegate that highlightIcon pushed. Calls should pair, because each highlight
     * pushes another delegate.
     */
    public void deHighlightIcon(){
        if (mIcon != null) {
            mIcon.popDrawDelegateIfPossible();
            invalidate();
        }
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    public void highlightIcon(){
        if (mIcon != null) {
            BitmapDrawDelegate drawDelegate = new BitmapDrawDelegate(mIcon, 10);
            BitmapDrawDelegate.DragOuterBlurDecor decor = new BitmapDrawDelegate.DragOuterBlurDecor();
            drawDelegate.pushDecor(decor);
            mIcon.pushDrawDelegate(drawDelegate);
            invalidate();
        }
    }
    
    private ViewProvider getViewProvider() {
        // A null field falls back to the shared MissCallnMmsViewProvider instance, so this never
        // returns null.
        return mDecorViewProvider == null ? MissCallnMmsViewProvider.getInstance() : mDecorViewProvider;
    }
    
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        Object object = getInfo();
        if (object instanceof GnBasicInfo) {
            SView decorSview = null;
            ViewProvider vp = getViewProvider();
            if (vp instanceof MissCallnMmsViewProvider) {
                decorSview = ((MissCallnMmsViewProvider) vp).getSView(mMissCallnMmsCount);
            } else {
                GnBasicInfo info = (GnBasicInfo) object;
                decorSview = getViewProvider().getSView(info);
            }
            if (decorSview != null) {
                ImageSView icon = getIconView();
                // Right edge of the icon's drawn area minus the badge width, so the badge's right
                // edge lines up with the icon's.
                int x = icon.getX() + icon.getDrawW() + icon.getDrawX() - decorSview.getW();
                int y = icon.getY() + icon.getDrawY();
                // keep the decoration from being drawn beyond the top edge
                if(y < 0){
                    y = 0;
                }
                // If more than half the badge would pass the cell width, it is pulled back to sit
                // flush with that edge. For example, with width 100, a badge 20 wide and x 95,
                // 10+95 > 100, so x becomes 80.
                if(decorSview.getW()/2 + x > mPos[2]){
                    x = mPos[2] - decorSview.getW();
                }
                decorSview.setPos(x, y);
                decorSview.draw(c);
            }
        }
    }
    
    @Override
    public void onInfoChange() {
        // The missed count is refreshed only here, so the badge number changes only when the info
        // changes, not on each draw.
        setResources(mInfo.getIcon(), mInfo.getTitle());
        ViewProvider vp = getViewProvider();
        if (vp instanceof MissCallnMmsViewProvider) {
            mMissCallnMmsCount = ((MissCallnMmsViewProvider) getViewProvider()).getMissedCount(mInfo);
        }
        invalidate();
    }
    
    public void setDecoratorViewProvider(ViewProvider viewProvider){
        mDecorViewProvider = viewProvider;
    }
    
    public interface ViewProvider{
        SView getSView(GnBasicInfo info);
    }
    
}
