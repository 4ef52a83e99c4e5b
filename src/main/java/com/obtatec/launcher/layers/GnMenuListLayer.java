/*
 * Provides a popup menu of text rows whose selection handling a subclass supplies through
 * onItemSelected(index). addMenuItem appends TextSView rows, and all of them share one touch
 * listener. That listener paints a pressed or disabled background, then clears it on click (after
 * 200 ms), long click or a scroll that ends inside the row. Each of those calls onItemSelected
 * with the row's position, unless the row is disabled. Disabled rows are kept by identity in a
 * lazily created list. layout stacks the rows at a fixed height, and onDraw draws divider lines
 * between them. showorHideMenuListLayer scales and fades the menu from its top-right corner, and
 * turns off the main menu layer's modes for as long as the menu is shown.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TextSView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public abstract class GnMenuListLayer extends Layer {
    
    public static final int MENU_ITEM_WIDTH = LauncherSettings.GN_MENU_ITEM_WIDTH; 
    public static final int MENU_ITEM_HEIGHT = LauncherSettings.GN_MENU_ITEM_HEIGHT; 
    public static final int MENU_ITEM_TEXT_SIZE = LauncherSettings.GN_MENU_ITEM_TEXT_SIZE;
    
    /**
     * Scaled by G.mDensity, with the int cast dropping any fraction: 14 at density 2.0, 10 at
     * density 1.5.
     */
    public static final int mPadding = (int)(7 * G.mDensity);
    /**
     * The main menu's enable mode at the time the menu is shown. It is restored when the hide
     * animation ends.
     */
    private int mListenerEnableMode;
    private CDrawable mMenuItemPressed = null;
    private CDrawable mMenuItemLine = null;
    /**
     * Null until the first setItemDisable. Every check treats null as "nothing disabled".
     */
    private ArrayList<SView> mDisableChildren;
    /**
     * Height of the divider drawable. onDraw uses it to place each line inside the bottom of the
     * row above.
     */
    private int mLineHeight;
    private CDrawable mMenuItemDisable = null;
    
    /**
     * Receives the row's 0-based position in child order. The result becomes checkIsEnable's
     * result, which decides whether the pressed background is cleared.
     */
    public abstract boolean onItemSelected(int index);
    
    /**
     * Loads the pressed, divider and disabled drawables once per instance, and caches the divider
     * height for onDraw.
     */
    public GnMenuListLayer() {
        if (mMenuItemPressed == null) { 
            mMenuItemPressed = G.getDrawable(R.drawable.gn_menu_item_press);
        }
        if (mMenuItemLine == null) {
            mMenuItemLine = G.getDrawable(R.drawable.gn_menu_item_line);
            mLineHeight = mMenuItemLine.getIntrinsicHeight();
        }
        if (mMenuItemDisable == null) {
            mMenuItemDisable = G.getDrawable(R.drawable.gn_menu_item_disable);
        }
    }
    
    /**
     * A single instance serves every row, so mStartPoint and mIsOutofoldArea describe whichever
     * gesture happened most recently.
     */
    private SView.TriggerListener mChildListener = new SView.TriggerListener() {
        private static final String TAG = "GnMenuItemLayer-ChildListener";
        private Point mStartPoint = null;
        private boolean mIsOutofoldArea = false;
        
        // Needs onPress to have set mStartPoint first. Adding the total drag to the press point
        // gives the current finger position, which is tested against the row's own box. For
        // example, a press at (50, 20) on a 200×48 row, dragged by dy=30, gives y=50, which is
        // outside.
        public boolean isInOldSViewArea(SView view, float totalDx, float totalDy) {
            int width = view.getW();
            int height = view.getH();
            float areaX = mStartPoint.x + totalDx;
            float areaY = mStartPoint.y + totalDy;
            return (areaX >= 0 && areaX <= width) && (areaY >= 0 && areaY <= height);
        }
        
        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public boolean onClick(SView sv, int x, int y) {
            Debug.m("onClick-->sView = " + sv);
            final SView view = sv; 
            // The clear is deferred 200 ms, so the background set in onPress stays visible for
            // that long. It is cleared only when checkIsEnable returns true.
            G.mEventHandler.postDelayed(new Runnable() {             
                @Override
                public void run() {
                    if (checkIsEnable(view)) {
                        view.setBackground(null); 
                    }    
                }
            }, 200);
            return true;
        }

        @Override
        public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
            Debug.m("onScroll-->sView = " + sv);
            // The flag latches the first exit from the row. The background is cleared once, and
            // onScrollEnd then skips selection for this gesture.
            if (!isInOldSViewArea(sv, totalDx, totalDy) && !mIsOutofoldArea) {
                mIsOutofoldArea = true;
                sv.setBackground(null);
            }
            return false;
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            Debug.m("onLongClick-->sView = " + sView);
            // A long click selects the row just as a click does, but without the delay.
            if (checkIsEnable(sView)) {
                sView.setBackground(null); 
            }
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            Debug.m("onFiling-->sView = " + sView);
            
            return false;
        }

        @Override
        public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
            Debug.m("onScrollEnd-->sView = " + sView);
            // A drag that ever left the row only resets the flag. A drag that stayed inside counts
            // as a selection.
            if (mIsOutofoldArea) {
                sView.setBackground(null); 
                mIsOutofoldArea = false;
            } else if (checkIsEnable(sView)) {
                sView.setBackground(null); 
            }
            return false;
        }

        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
            Debug.m("onPressCancel-->sView = " + sView);
        }

        @Override
        public boolean onPress(SView sView, int x, int y) {
            Debug.m("onPress-->sView = " + sView);
            // A disabled row still gets feedback, but with the disabled drawable.
            if (!isItemDisable(sView)) {
                sView.setBackground(mMenuItemPressed); 
            } else {
                sView.setBackground(mMenuItemDisable); 
            }
            // Saved for isInOldSViewArea during the scroll that may follow.
            mStartPoint = new Point(sView.getPressX(), sView.getPressY());
            return true;
        }

        @Override
        public void onLongPress(SView sView, int x, int y) {
            Debug.m("onLongPress-->sView = " + sView);
        }

        @Override
        public void onScrollStart(SView sView, float dx, float dy) {
            Debug.m("onScrollStart-->sView = " + sView);
            // Repeats the press feedback when a drag begins.
            if (!isItemDisable(sView)) {
                sView.setBackground(mMenuItemPressed); 
            } else {
                sView.setBackground(mMenuItemDisable); 
            }
        }
       
    };
    
    /**
     * A disabled row returns true without calling onItemSelected. Its background is cleared, but
     * no selection is made. An enabled row returns whatever the subclass returns.
     */
    private boolean checkIsEnable(SView sv) {
        return isItemDisable(sv) ? true : onItemSelected(getIndex(sv));
    }
    
    /**
     * Black text on a white system theme, otherwise white. The row gets padding, no clipping and
     * the shared listener.
     */
    public void addMenuItem(String title) {
        boolean systemThemeIsWhite = G.isSystemThemeWhite;
        ensureChildren();
        TextSView item = new TextSView();
        item.setAlignLeft();
        item.setPadding(mPadding);
        
        item.setText(title);
        if (systemThemeIsWhite) {
            item.setTextColor(Color.BLACK, Color.WHITE);
        } else {
            item.setTextColor(Color.WHITE, Color.BLACK);
        }
        item.setTextSize(MENU_ITEM_TEXT_SIZE);
        item.enable(mChildListener);
        item.setClipable(false);
        // Appended at the end, so a row's index is its insertion order. It is positioned on the
        // next layout.
        super.add(item);
    }
    
    public void removeMenuItem(SView sv) {
        // Later rows shift down one index. mDisableChildren is not touched.
        super.remove(sv);
    }
    
    /**
     * 获取Item第几选项
     * @param sv 
     * @return 返回index值
     */
    public int getIndex(SView sv) {
        // Identity scan in child order. A view that is not a child yields the child count: with 3
        // rows, 3 is returned.
        int index = 0;
        for (SView sview : mChildren) {
            if (sv == sview) {
                break;
            }
            index++;
        }
        Debug.m("index=" + index);
        return index;
    }
    
    public SView getItem(int index) {
        // Throws IndexOutOfBoundsException when the index is outside 0..childCount-1.
        return mChildren.get(index);
    }
    
    /**
     * Restores the theme text colours and drops the row from the disabled list.
     */
    public void setItemEnable(int index) {
        Log.d("gaojt-w","setItemEnable");
        boolean systemThemeIsWhite = G.isSystemThemeWhite;
        SView item = getItem(index);
        if (item instanceof TextSView) {
            if (systemThemeIsWhite) {
                ((TextSView) item).setTextColor(Color.BLACK, Color.WHITE);
            } else {
                ((TextSView) item).setTextColor(Color.WHITE, Color.BLACK);
            }
        }
        removeDisableItem(getItem(index));
    }
    
    public void setItemDisable(int index) {
        Log.d("gaojt-w","setItemDisable");
        // Applies a fixed disabled colour pair and adds the row to the disabled list.
        SView item = getItem(index);
        if (item instanceof TextSView) {
            ((TextSView) item).setTextColor(-2134982978, -2143207103, false);
        }
        addDisableItem(getItem(index));
    }
    
    private void addDisableItem(SView sv) {
        if (mDisableChildren == null) {
            mDisableChildren = new ArrayList<SView>();
        }
        // The duplicate guard keeps each view at most once, so a single remove in
        // removeDisableItem fully re-enables it.
        if (!mDisableChildren.contains(sv)) {
            mDisableChildren.add(sv);
        }
    }
    
    private void removeDisableItem(SView sv) {
        if (mDisableChildren != null) {
            if (mDisableChildren.contains(sv)) {
                Log.d("gaojt-w","removeDisableItem");
                mDisableChildren.remove(sv);
            }
        }
    }
    
    public boolean isItemDisable(int index) {
        // When nothing was ever disabled, returns false without calling getItem, so even an
        // invalid index does not throw.
        return mDisableChildren != null ? mDisableChildren.contains(getItem(index)) : false;
    }
    
    public boolean isItemDisable(SView sv) {
        boolean contains = false;
        if (mDisableChildren != null) {
            Log.d("gaojt-w","mDisableChildren.contains(sv)=" + mDisableChildren.contains(sv));
            contains = mDisableChildren.contains(sv);
        }
        return contains;
    }
       
    public void showorHideMenuListLayer(boolean isShow) {
        Debug.m("showorHideMenuListLayer = " + isShow);
        GnAnimator anim = getAnimator();
        final MainMenuLayer mainMenuLayer = LayerManager.getCategoryMainMenuLayer().getMainMenu();
        final Layer layer = this;
        // The pivot is the top-right corner (width, 0), so the scale grows from and shrinks toward
        // that corner.
        this.setPivotX(getW());
        this.setPivotY(0);
        // Row 0's enabled state is synced to guest mode on every show and hide. At least one row
        // must exist, or getItem(0) throws.
        if (G.mGioneeGuestModeEnabled) {
            setItemDisable(0);
        } else {
            setItemEnable(0);
        }
        if (isShow) {  
            // Saves the current mode before disableMode(7) overrides it. The hide branch restores
            // the saved value.
            mListenerEnableMode = mainMenuLayer.getEnableMode();
            mainMenuLayer.disableMode(7); 
            // Alpha is set to 0 before the layer becomes visible, so it never appears at full
            // opacity before the first animation frame.
            this.setAlpha(0f);
            this.setVisible(true);
            // Scale and alpha both go from 0 to 1. onEnd pins alpha at exactly 1.
            anim.s(0f, 1f).a(0f, 1f, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator anim, float value) {
                    Debug.m("showMenuListLayer-->onEnd");
                    layer.setAlpha(1f);
                    return true;
                }
            }).start();
        } else {  
            this.setAlpha(1f);
            // Mode restore and hiding happen only in onEnd, so the main menu stays disabled until
            // the fade-out completes.
            anim.s(1f, 0f).a(1f, 0f, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator anim, float value) {
                    Debug.m("hideMenuListLayer-->onEnd ");
                    mainMenuLayer.enableMode(mListenerEnableMode);
                    layer.setVisible(false);
                    return true;
                }
            }).start();
        }
    }
    
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        
        // Starting at 1 draws lines only between rows, with none above the first. With
        // MENU_ITEM_HEIGHT 48 and line height 2, i=1 fills y=46..48, the bottom of row 0.
        for (int i = 1; i < getChildCount(); i++) {
            mMenuItemLine.setBounds(0, MENU_ITEM_HEIGHT * i - mLineHeight, MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT * i);
            mMenuItemLine.draw(c);
        }
    }

    @Override
    public void layout() {
        for (int i = 0; i < getChildCount(); i++) {
            SView child = mChildren.get(i);
            // Row i sits at y = MENU_ITEM_HEIGHT × i, full menu width, matching the divider
            // positions in onDraw.
            child.setPos(0, MENU_ITEM_HEIGHT * i);
            child.setSize(MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT);
            Debug.m("child.getArea() = " + child.getArea());
        }
        invalidate();
    }
    
    public SView copy(){
        return null;
    }
    
}
