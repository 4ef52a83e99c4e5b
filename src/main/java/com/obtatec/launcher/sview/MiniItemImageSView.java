/*
 * One tile of the screen overview: a background, a scaled snapshot of desktop screen mScreenId, a
 * delete icon at the top right and a home icon at the bottom centre. layout() places the icons
 * from the tile size, and the touch handler hit-tests against those places. Tapping delete removes
 * the screen (straight away if it is empty, else after a dialog), tapping home makes it the home
 * screen, and any other tap opens that screen and closes the overview. Press and long press swap
 * in a highlight background that later gestures undo. A private listener receives every gesture
 * and forwards it to the listener passed to enable, only while Mini2DesktopLayer.sStatus is 0.
 */
package com.obtatec.launcher.sview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.layers.Mini2DesktopLayer;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.utils.debug.Debug;

public class MiniItemImageSView extends SView {

    private final static int PADDING = LauncherSettings.mMiniDesktopItemPadding;// 底边距和右边距
	
    /**
     * Top margin of the snapshot; half of it is used as its left inset, and it also shrinks the
     * snapshot's width and height.
     */
    private final static int TOP_VALUE = LauncherSettings.mMiniDesktopItemTopValue;
    
    private int mScreenId;
    private Rect mDrawRect = new Rect();
    private CDrawable mMiniItemBgDrawable;
    /**
     * The normal background, put back after a press or long-press highlight; setMiniItemBgDrawable
     * replaces both this and the current one.
     */
    private CDrawable mOldMiniItemBgDrawable;

    private CDrawable mMiniItemHomeDrawable;
    private int mHomeDrawableWidth = 0;
    private int mHomeDrawableHeight = 0;

    private CDrawable mMiniItemDelDrawable;
    private int mDelDrawableWidth = 0;
    private int mDelDrawableHeight = 0;
    
    /**
     * Top-left corners of the delete and home icons in tile coordinates, written by layout and
     * read by the hit tests.
     */
    private int[] mDelPos = new int[2];
    private int[] mHomePos = new int[2];
    
    private CDrawable mDesktopSnapShot;
    public AlertDialog mDelScreenDialog = null;

    /**
     * mSelfListener is what SView actually gets; mListener is the outside listener it forwards to.
     */
    private final SelfListener mSelfListener = new SelfListener();
    private TriggerListener mListener = null;
    
    public MiniItemImageSView() {
    }

    /**
     * Icon sizes are read once here, so both icon drawables must be non-null, and later icon
     * setters reuse these sizes.
     */
    public MiniItemImageSView(int screenNum, CDrawable bgDrawabel,
    		CDrawable delDrawabel, CDrawable homeDrawable) {
    	
        mScreenId = screenNum;

        mMiniItemBgDrawable = bgDrawabel;
        mOldMiniItemBgDrawable = bgDrawabel;
        mMiniItemDelDrawable = delDrawabel;
        mMiniItemHomeDrawable = homeDrawable;

        mHomeDrawableWidth = homeDrawable.getIntrinsicWidth();
        mHomeDrawableHeight = homeDrawable.getIntrinsicHeight();
        mDelDrawableWidth = delDrawabel.getIntrinsicWidth();
        mDelDrawableHeight = delDrawabel.getIntrinsicHeight();
        
    	setTriggerListenerInternal(mSelfListener);
    }

    private void setTriggerListenerInternal(TriggerListener l){
    	super.enable(l);
    }
    
    @Override
	public void enable(TriggerListener l){
    	mListener = l;
    	if(l!=null&& !isEnabled()){
    		setTriggerListenerInternal(mSelfListener);
    	}
    	
    }
    
	private CDrawable getDesktopSnapShot() {
		if (mDesktopSnapShot != null) {
			return mDesktopSnapShot;
		}
		// The snapshot fits between the top margin and the home icon: a 200x300 tile with
		// TOP_VALUE 20, home height 40 and PADDING 10 gives 180x230. It is drawn at x 10, leaving
		// 10 px on each side.
		final int w = mPos[2] - TOP_VALUE;
		final int h = mPos[3] - TOP_VALUE - mHomeDrawableHeight - PADDING;
		final CDrawable snapShot = LayerManager.getDesktopLayer()
				.getScreenSnapShot(mScreenId, w, h, Bitmap.Config.ARGB_8888);
		final CDrawable drawable = snapShot;
		// When the snapshot's content changes, the tile is redrawn. The result is cached until
		// refresh.
		snapShot.setUpdateCallback(new CDrawable.UpdateCallback() {
			@Override
			public void invalidateDrawable(Drawable who) {
				MiniItemImageSView.this.invalidate();
				drawable.validate();
			}
		});
		mDesktopSnapShot = snapShot;
		return snapShot;
	}

    /**
     * Drops the cached snapshot and rebuilds it at once at the current tile size.
     */
    public void refresh(){
    	mDesktopSnapShot = null;
    	getDesktopSnapShot();
    	invalidate();
    }

    public void regainMiniItemBgDrawable() {
        mMiniItemBgDrawable = mOldMiniItemBgDrawable;
        layout();
        invalidate();
    }

    public void setMiniItemBgDrawable(CDrawable bgDrawabel) {
        mMiniItemBgDrawable = bgDrawabel;
        mOldMiniItemBgDrawable = bgDrawabel;
        layout();
        invalidate();
    }

    public CDrawable getMiniItemBgDrawable(){
        return mMiniItemBgDrawable;
    }

    public void setMiniItemDelDrawable(CDrawable delDrawable) {
    	mMiniItemDelDrawable = delDrawable;
        layout();
        invalidate();
	}

	public void setMiniItemHomeDrawable(CDrawable homeDrawable) {
		mMiniItemHomeDrawable = homeDrawable;
        layout();
        invalidate();
	}

    public CDrawable getMiniItemHomeDrawable(){
    	return mMiniItemHomeDrawable;
    }

    @Override
    public void layout() {
    	int w = mPos[2];
    	int h = mPos[3];
        // Skipped until the tile has a size, so calls made before sizing do nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        final int padding = PADDING;
        mPos[6] = w;
    	mPos[7] = h;
    	
		mDrawRect.set(0, 0, w, h);
        mMiniItemBgDrawable.setBounds(mDrawRect);

		// Home icon is centred, its bottom PADDING above the tile's bottom. The delete icon's
		// right edge is PADDING from the right, e.g. width 200, icon 30, PADDING 10 puts it at x
		// 160..190.
		final int homeLef = (w - mHomeDrawableWidth) / 2;
        mHomePos[0] = homeLef;
        mHomePos[1] = h - mHomeDrawableHeight - padding;
        
		mDrawRect.set(homeLef, h - mHomeDrawableHeight
                - padding, homeLef + mHomeDrawableWidth, h - padding);
        mMiniItemHomeDrawable.setBounds(mDrawRect);

		final int delLeft = w - mDelDrawableWidth;
        mDelPos[0] = delLeft - padding;
        mDelPos[1] = padding;
        
		mDrawRect.set(delLeft - padding, padding, w - padding,
                padding + mDelDrawableHeight);
        mMiniItemDelDrawable.setBounds(mDrawRect);
    }

    public void removePendingRefresher() {
        EventHandler eHandler = G.mEventHandler;
        if (eHandler != null) {
            eHandler.removeCallbacks(mRefresher);
        }
    }

	public void setScreenId(int screenNum) {
    	// Only a real change schedules work: any pending refresh is dropped and one new one is
    	// posted. Without an event handler the snapshot is not rebuilt.
    	if(mScreenId!=screenNum){
    		mScreenId = screenNum;
    		EventHandler eHandler = G.mEventHandler;
            if (eHandler != null) {
                eHandler.removeCallbacks(mRefresher);
                eHandler.post(mRefresher);
            }
    	}
    }
    
    public int getScreenId(){
    	return mScreenId;
    }
    
    Runnable mRefresher = new Runnable(){
		@Override
		public void run() {
			refresh();
		}
    };
	
	@Override
	public void onDraw(Canvas c) {
		// Tiles made with the no-argument constructor draw nothing. The snapshot is fetched only
		// for an existing screen index, so a tile whose screen is gone shows just background and
		// icons; the icons are drawn last, on top.
		if(mMiniItemBgDrawable==null||mMiniItemDelDrawable==null||mMiniItemHomeDrawable==null){
			return;
		}
		mMiniItemBgDrawable.draw(c);
		CDrawable dr = null;
		if(mScreenId>=0&&mScreenId<G.getScreenCount()){
			dr = getDesktopSnapShot();
		}
		if(dr!=null){
			int l = TOP_VALUE/2;
			int t = TOP_VALUE;
			int r = TOP_VALUE/2 + dr.getIntrinsicWidth();
			int b = TOP_VALUE + dr.getIntrinsicHeight();
	        dr.setBounds(l,t,r,b);
	        dr.draw(c);
		}
		mMiniItemDelDrawable.draw(c);
		mMiniItemHomeDrawable.draw(c);
	}

    @Override
    public String getTag() {
        return "MiniItemImageSView";
    }

	
	/**
	 * Built lazily on the first delete tap and reused. Confirming while one screen remains
	 * restores the normal background before deleting; cancelling does nothing.
	 */
	private void initDialog(){
        Resources rs = G.mLauncherActivity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(G.mLauncherActivity);
        builder.setMessage(rs.getString(R.string.mini_del_message).toString());
        builder.setPositiveButton(rs.getString(R.string.mini_del_yes).toString(),
        		new DialogInterface.OnClickListener() {
        			@Override
                    public void onClick(DialogInterface dialog, int which) {
        				int count = G.getScreenCount();
        				if (count == 1) {
        					//当屏幕数为1时候删除的是最后一屏
        					MiniItemImageSView.this.mMiniItemBgDrawable = MiniItemImageSView.this.mOldMiniItemBgDrawable;
        					MiniItemImageSView.this.layout();
        					MiniItemImageSView.this.invalidate();
        				}
        				G.mDataModel.deleteScreen(mScreenId, true);
        			}
        		});
        builder.setNegativeButton(rs.getString(R.string.mini_del_no).toString(),
        		new DialogInterface.OnClickListener() {
        			@Override
                    public void onClick(DialogInterface dialog, int which) {
        			}
        		});
        builder.setTitle(R.string.mini_del_title);
        mDelScreenDialog = builder.create();
	}
	
	private class SelfListener implements TriggerListener{

		@Override
		public String getTag() {
			return "MiniItemImageSView-SelfListener";
		}

		@Override
		public boolean onPress(SView s, int x, int y) {
			// The press area runs from 15 px left of the delete icon to the tile's right edge and
			// from the top to TOP_VALUE+10; pressing there shows the delete highlight. The press
			// is forwarded whether or not it hit.
			if (Mini2DesktopLayer.sStatus == 0) {
				int[] pos = MiniItemImageSView.this.mPos;
				int delPosLeft = -15 + mDelPos[0];
				int delPosRight = pos[2];
				int delPosTop = 0;
				int delPosBottom = TOP_VALUE+10;
				if (x >= delPosLeft && x <= delPosRight && y >= delPosTop
						&& y <= delPosBottom) {

					MiniItemImageSView.this.mMiniItemBgDrawable = G.getDrawable(R.drawable.gn_mini_item_bg_del);
					MiniItemImageSView.this.layout();
					debugId = 1100;
					MiniItemImageSView.this.invalidate();
				}

				if(mListener!=null){
					mListener.onPress(s,x,y);
				}
			}
			return true;
		}

		@Override
		public void onScrollStart(SView s, float downX, float downY) {
			if (Mini2DesktopLayer.sStatus == 0) {
				if(mListener!=null){
					mListener.onScrollStart(s, downX, downY);
				}
			}
		}

		@Override
		public void onPressCancel(SView s, int x, int y, int curRegion) {
			if (Mini2DesktopLayer.sStatus == 0) {
				if (mListener != null) {
					mListener.onPressCancel(s, x, y, curRegion);
				}
			}
		}

		@Override
		public boolean onScrollEnd(SView s, float downX, float downY, int vX, int vY) {
			if (Mini2DesktopLayer.sStatus == 0) {
				// Ending a scroll undoes any press highlight; the return is false whatever the
				// forwarded listener does.
				MiniItemImageSView.this.mMiniItemBgDrawable = MiniItemImageSView.this.mOldMiniItemBgDrawable;
				MiniItemImageSView.this.layout();
				MiniItemImageSView.this.invalidate();
				if (mListener != null) {
					mListener.onScrollEnd(s, downX, downY, vX, vY);
				}
			}
			return false;
		}

		@Override
		public boolean onScroll(SView s, float downX, float downY, float totalDx,
				float totalDy) {
			if (Mini2DesktopLayer.sStatus == 0) {
				if(mListener!=null){
					mListener.onScroll(s, downX, downY, totalDx, totalDy);
				}
			}
			return false;
		}

		@Override
		public void onLongPress(SView s, int x, int y) {
			if (Mini2DesktopLayer.sStatus == 0) {
				// Long press shows its own highlight until a long click, click or scroll end
				// restores the normal one.
				MiniItemImageSView.this.mMiniItemBgDrawable = G.getDrawable(R.drawable.gn_mini_item_bg_long_pass);
				MiniItemImageSView.this.layout();
				MiniItemImageSView.this.invalidate();
				if(mListener!=null){
					mListener.onLongPress(s, x, y);
				}
			}
		}

		@Override
		public boolean onLongClick(SView s, int x, int y) {
			if (Mini2DesktopLayer.sStatus == 0) {
				MiniItemImageSView.this.mMiniItemBgDrawable = MiniItemImageSView.this.mOldMiniItemBgDrawable;
				MiniItemImageSView.this.layout();
				MiniItemImageSView.this.invalidate();
				if(mListener!=null){
					mListener.onLongClick(s, x, y);
				}
			}
			return false;
		}

		@Override
		public boolean onFiling(SView s, int x, int y, int vX, int vY) {
			return false;
		}

		@Override
		public boolean onClick(SView s, int x, int y) {
			if (Mini2DesktopLayer.sStatus == 0) {
				MiniItemImageSView.this.mMiniItemBgDrawable = MiniItemImageSView.this.mOldMiniItemBgDrawable;
				MiniItemImageSView.this.layout();
				MiniItemImageSView.this.invalidate();
				int[] pos = MiniItemImageSView.this.mPos;
				// Click areas are wider than the press area: delete spans 25 px left of the icon
				// down to TOP_VALUE+20, e.g. x 135..200 and y 0..40 for a 200-wide tile with the
				// icon at 160 and TOP_VALUE 20. Home spans the full width from 5 px above the icon
				// to the bottom. Delete is tested first.
				int delPosLeft = -25 + mDelPos[0];
				int delPosRight = pos[2];
				int delPosTop = 0;
				int delPosBottom = TOP_VALUE+20;

				int homePosLeft = 0;
				int homePosRight = pos[2];
				int homePosTop = -5 + mHomePos[1];
				int homePosBottom = pos[3];
				if (x >= delPosLeft && x <= delPosRight && y >= delPosTop
						&& y <= delPosBottom) {
					// With this flag on, a page of the checked type cannot be deleted: a message
					// is shown and the method returns without forwarding the click.
					if(LauncherSettings.ENABLE_TAOBAO_MARKET){
						DesktopLayer desktop = LayerManager.getDesktopLayer();
						if(desktop.getPage(mScreenId) instanceof TaoBaoMarketSView){
							GnToast.showMessage(R.string.taobao_page_unsupport_del);
							return true;
						}
					}
					// Empty screens are deleted with no confirmation.
					if(LayerManager.getDesktopLayer().isEmpty(mScreenId)){
						G.mDataModel.deleteScreen(mScreenId, true);
					}else{
						if (mDelScreenDialog == null) {
							initDialog();
						}
						mDelScreenDialog.show();
					}
				} else if (x >= homePosLeft && x <= homePosRight && y >= homePosTop
						&& y <= homePosBottom) {
					int homeScreen = mScreenId;
					G.mDataModel.setHome(homeScreen, true);
				} else {
					Debug.t("mScreenId=" + mScreenId);
					// A tap outside both icons opens this screen and closes the overview.
					LayerManager.getDesktopLayer().setPageIndex(mScreenId);
					G.mAudioManager.playSoundEffect(0);
					Mini2DesktopLayer.dismissMiniDesktop();
				}
				if(mListener!=null){
					mListener.onClick(s, x, y);
				}
			}
			return true;
		}
	}

	@Override
	public SView copy() {
		return null;
	}

	@Override
	public void reset() {
		// Only cancels a pending refresh; the cached snapshot and the current background stay as
		// they are.
		removePendingRefresher();
	}
}
