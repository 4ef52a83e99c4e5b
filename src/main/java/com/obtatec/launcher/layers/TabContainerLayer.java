/*
 * Draws a launcher tab header with a title near the left edge and, at the right edge, a search
 * button and a menu button side by side. Pressing the search button swaps in a pressed image, and
 * a click starts SearchActivity. The menu button's listener records the press point and tracks
 * whether a drag leaves the button. On release or click it either toggles the category menu list
 * layer or opens the activity's options menu, depending on G.sMainMenuLayerMenuOwnStyle, and then
 * restores the normal image.
 */
package com.obtatec.launcher.layers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.search.SearchActivity;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TextSView;
import com.obtatec.launcher.utils.debug.Debug;

public class TabContainerLayer extends Layer{
    private ImageSView mMenuBtn;
    private CDrawable mMenuBtnImgNormal;
    private CDrawable mMenuBtnImgPress;
    private int mMenuBtnWidth;
    private TextSView mMainTitle;
    private GnMenuListLayer mMenuLayer;
    private ImageSView mSearchBtn;

    public TabContainerLayer() {
        super();
        // Both menu images are loaded once and reused. The normal image's intrinsic width fixes
        // the menu button width that layout() uses.
        mMenuBtnImgNormal = G.getDrawable(R.drawable.gn_menu_btn_normal);
        mMenuBtnImgPress = G.getDrawable(R.drawable.gn_menu_btn_press);

        mMenuBtnWidth = mMenuBtnImgNormal.getIntrinsicWidth();

        mMenuBtn = new ImageSView();
        mMenuBtn.setDrawable(mMenuBtnImgNormal);
        mMenuBtn.enable(mChildListener);

        mSearchBtn = new ImageSView();
        CDrawable searchBG = G.getDrawable(R.drawable.gn_search_icon_light);
        mSearchBtn.setDrawable(searchBG);
        mSearchBtn.enable(mSearchBtnClickListener);


        String tabTitle = G.sRes.getString(R.string.emd_app);
        mMainTitle = new TextSView();
        mMainTitle.setText(tabTitle);

        // Multiplying 18 by the scaled density gives an 18sp size in pixels, so with a
        // scaledDensity of 2.0 the text is 36 px.
        float scaledDensity = G.sRes.getDisplayMetrics().scaledDensity;
        float size = 18 * scaledDensity;

        Log.d("s", "scaledDensity=" + scaledDensity + ";size=" + size);
        mMainTitle.setTextSize(size);

        mMainTitle.setClipable(false);
        add(mMainTitle);
        add(mSearchBtn);
        add(mMenuBtn);
    }

    /**
     * Layer's copy adds copies of the children in the source's order; the fields point at those
     * copies, so layout and the hit test work on the copy too.
     */
    public TabContainerLayer(TabContainerLayer layer) {
        super(layer);
        mMenuBtnWidth = layer.mMenuBtnWidth;
        mMainTitle = (TextSView) getChildAt(layer.indexOfChild(layer.mMainTitle));
        mSearchBtn = (ImageSView) getChildAt(layer.indexOfChild(layer.mSearchBtn));
        mMenuBtn = (ImageSView) getChildAt(layer.indexOfChild(layer.mMenuBtn));
    }

    /**
     * Hit-tests the menu button's box, inclusive on every edge, with the bottom extended by
     * LauncherSettings.STATUSBAR_HEIGHT so touches slightly below the button still count; who is
     * not used.
     */
    public boolean isInMenuBtnArea(SView who, int x, int y) {
        ImageSView btnView = mMenuBtn;
        Debug.m("x = " + x + ";y = " + y);
        Debug.m("btnView area = " + btnView.getArea());
        return x >= btnView.getX() && x <= btnView.getX() + btnView.getW() && y >=btnView.getY() && y <= btnView.getBottomY() + LauncherSettings.STATUSBAR_HEIGHT;
    }

    /**
     * Lays out the children from the right. The menu button takes the rightmost mMenuBtnWidth
     * pixels, and the search button sits directly to its left at its image width; both span the
     * full layer height. With a 720 px wide layer, a 96 px menu image and a 72 px search image,
     * the menu button starts at 624 and the search button at 552.
     */
    public void layout() {
        super.layout();
        int tabWidth = getW();
        int left = tabWidth - mMenuBtnWidth;
        mMenuBtn.setPos(left, 0);
        mMenuBtn.setSize(mMenuBtnWidth, getH());

        ImageSView search = mSearchBtn;
        int searchBtnWidth = search.getDrawable().getIntrinsicWidth();

        search.setPos(left - searchBtnWidth, 0);
        search.setSize(searchBtnWidth, getH());


        //layout the text
        int paddingLeft = (int)(G.sRes.getDisplayMetrics().density * 21);
        // The left padding is 21dp converted to pixels. The title gets its preferred text width
        // and is then disabled, unlike the two buttons, which are enabled with listeners.
        mMainTitle.setPos(paddingLeft, 0);
        int textWidth = mMainTitle.getPreferredWidth();
        mMainTitle.setSize(textWidth, getH());
        mMainTitle.disable();
    }

    public void add(SView sv) {
        super.add(sv);
    }

    public SView copy() {
        return new TabContainerLayer(this);
    }

    /**
     * onPress shows the pressed search image and onPressCancel puts the light image back. onClick
     * starts SearchActivity from G.mLauncherActivity and reports the event as handled.
     */
    private SView.TriggerListener mSearchBtnClickListener = new SView.TriggerListenerAdapter(){
        @Override
        public void onLongPress(SView who, int x, int y) {
        }
        public boolean onClick(SView sv, int x, int y) {
             Intent intent = new Intent(G.mLauncherActivity, SearchActivity.class);
             G.mLauncherActivity.startActivity(intent);
            return true;
        }
        public String getTag() {
            return "mSearchBtnClickListener";
        }
        // Reloads the light icon, undoing the swap made in onPress.
        public void onPressCancel(SView who, int x, int y, int cr) {
            CDrawable searchBG = G.getDrawable(R.drawable.gn_search_icon_light);
            mSearchBtn.setDrawable(searchBG);
        }

        @Override
        public boolean onPress(SView who, int x, int y) {
            //change the drawable
            CDrawable searchBG = G.getDrawable(R.drawable.gn_btn_search_press);
            mSearchBtn.setDrawable(searchBG);
            // need onPressCancel to roll back the drawable
            return true;
        }
        @Override
        public boolean onLongClick(SView who, int x, int y) {
            return true;
        }
    };

    /**
     * This listener is attached only to the menu button. A drag gesture runs onPress, then any
     * number of onScroll calls, then onScrollEnd; a tap ends in onClick. mStartPoint and
     * hasOutArea carry state between those calls.
     */
    private SView.TriggerListener mChildListener = new SView.TriggerListener() {
        private static final String TAG = "TabContainerLayer-ChildListener";
        public String getTag() {
            return TAG;
        }
        private Point mStartPoint = null;
        private boolean isMenuBtn(SView sv) {
            return sv.equals(mMenuBtn);
        }
        @Override
        public void onPressCancel(SView who, int x, int y, int cr) {
            Debug.m("onPressCancel");
            if (cr == EasyGestureDetector.PSCR_CANCEL_EVENT || cr == EasyGestureDetector.PSCR_SQUEEZE) {
                mMenuBtn.setDrawable(mMenuBtnImgNormal);
            }
        }
        @Override
        public boolean onPress(SView who, int x, int y) {
            Debug.m("onPress");
            // The menu list layer is fetched on the first press and cached. The toggles in
            // onScrollEnd, onClick and onLongClick rely on it having been set here when the
            // own-style menu is active.
            if (isMenuBtn(who)) {
                if (mMenuLayer == null) {
                    mMenuLayer = LayerManager.getCategoryMainMenuLayer().getMenuListLayer();
                }
                mMenuBtn.setDrawable(mMenuBtnImgPress);
                // The press point is kept so that isInSViewArea can rebuild the finger position
                // from the scroll totals.
                mStartPoint = new Point(who.getPressX(), who.getPressY());
            }
            return true;
        }
        @Override
        public void onLongPress(SView who, int x, int y) {
            Debug.m("onLongPress");
        }
        @Override
        public boolean onFiling(SView who, int x, int y, int vx, int vy) {
            Debug.m("onFiling");
            return false;
        }
        @Override
        public boolean onScroll(SView who, float totalX, float totalY, float dx, float dy) {
            Debug.m("onScroll");
            // The normal image is restored once when the finger first leaves the button.
            // hasOutArea then stays set until onScrollEnd clears it.
            if(!isInSViewArea(who, totalX, totalY) && !hasOutArea) {
                mMenuBtn.setDrawable(mMenuBtnImgNormal);
                hasOutArea = true;
            }
            return false;
        }
        private boolean hasOutArea = false;
        // Treats the press point plus the accumulated drag as a position inside the button's box,
        // from 0 to width and 0 to height. A press at (40, 30) on a 96 by 80 button, dragged by a
        // totalX of 70, gives a posX of 110, which is outside. mStartPoint must have been set by
        // onPress first.
        public boolean isInSViewArea(SView who, float totalX, float totalY) {
            int width = who.getW();
            int height = who.getH();
            float posX = mStartPoint.x + totalX;
            float posY = mStartPoint.y + totalY;
            if(posX < 0 || posX > width || posY < 0 || posY > height) {
                return false;
            }
            return true;
        }
        @Override
        public void onScrollStart(SView who, float totalX, float totalY) {
            Debug.m("onScrollStart");
        }
        @Override
        public boolean onScrollEnd(SView who, float totalX, float totalY, int vx, int vy) {
            Debug.m("onScrollEnd");
            // A drag that stayed on the button counts as a release on it and opens the menu; a
            // drag that left it opens nothing. hasOutArea is reset in either case, ready for the
            // next gesture.
            if(!hasOutArea) {
                if (G.sMainMenuLayerMenuOwnStyle) {
                    mMenuLayer.showorHideMenuListLayer(!mMenuLayer.isVisible());
                } else {
                    if (G.mLauncherActivity != null) {
                        Debug.m("openOptionMenu");
                        G.mLauncherActivity.openOptionsMenu();
                    }
                }
                mMenuBtn.setDrawable(mMenuBtnImgNormal);
            }
            hasOutArea = false;
            return false;
        }
        @Override
        public boolean onClick(SView who, int x, int y) {
            Debug.m("onClicksv = " + who);
            // The menu opens 200 ms after the click, posted on G.mEventHandler. The pressed image
            // set in onPress stays visible until then and is cleared inside the runnable.
            G.mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (G.sMainMenuLayerMenuOwnStyle) {
                        mMenuLayer.showorHideMenuListLayer(!mMenuLayer.isVisible());
                    } else {
                        if (G.mLauncherActivity != null) {
                            G.mLauncherActivity.openOptionsMenu();
                        }
                    }
                    mMenuBtn.setDrawable(mMenuBtnImgNormal);
                }
            }, 200);
            return true;
        }
        @Override
        public boolean onLongClick(SView who, int x, int y) {
            Debug.m("onLongClick");
            // A long click opens the menu at once, without the delay onClick uses, and returns
            // false.
            if (isMenuBtn(who)) {
                if (G.sMainMenuLayerMenuOwnStyle) {
                    mMenuLayer.showorHideMenuListLayer(!mMenuLayer.isVisible());
                } else {
                    Activity a = G.mLauncherActivity;
                    if (a != null) {
                        Debug.m("openOptionMenu");
                        a.openOptionsMenu();
                    }
                }
                mMenuBtn.setDrawable(mMenuBtnImgNormal);
            }
            return false;
        }
    };
}
