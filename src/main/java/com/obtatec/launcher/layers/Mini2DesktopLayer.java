/*
 * Shows every desktop screen as a thumbnail in a three-column grid, with an "add screen" item in
 * the last slot, and keeps that grid in step with the data model. showMiniDesktop builds the
 * layer, stores it in LayerManager and animates it in. dismissMiniDesktop animates it out, and
 * destroy then unregisters the drag area and the model listener. A long press on a thumbnail
 * removes it and starts a drag, and mDragObserver sends the drag to mIphonePush, which reorders
 * the children and reports the new screen order through its Callback. onNotify rebuilds the grid
 * when screens are added or deleted or the home screen changes. The static sStatus gates long
 * press and dismissal.
 */
package com.obtatec.launcher.layers;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.submodule.DragHandlerForIphonePush;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.model.Model;
import com.obtatec.launcher.model.Notifications;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.IntPair;
import com.obtatec.launcher.sview.AddMiniItemImageSView;
import com.obtatec.launcher.sview.MiniItemImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

/**
 * Child order is the grid order: child i is screen i at column i % 3, row i / 3, and the add item
 * is always the last child.
 */
public class Mini2DesktopLayer extends Layer implements Model.Listener {

    public static final int MINI_DESKTOP_NORMAL =0;
    public static final int MINI_DESKTOP_OPEN = 1;
    public static final int MINI_DESKTOP_CLOSE = 2;
    
    /**
     * Static and shared by every instance. It is OPEN while the opening animation runs, NORMAL
     * once that animation ends or is cancelled, and CLOSE once closing starts or destroy runs.
     * Long-press dragging and dismissal only work in NORMAL.
     */
    public static int sStatus = MINI_DESKTOP_CLOSE;
    
    // add screen | delete screen | setting home screen
    private final static long CONCERN_FLAGS = DataModel.EF_Add_Screen | DataModel.EF_Delete_Screen
            | DataModel.EF_Setting_Home_Screen;
    
    /**
     * The "current screen" background, found later by reference comparison in isInCurScreenState.
     * One instance is loaded in initDrawable and shared by all thumbnails.
     */
    private CDrawable mItemDefaultBgDrawable;
    private CDrawable mItemCurBgDrawable;

    /**
     * The home marker pair. The thumbnail that holds mItemCurHomeDrawable is treated as the home
     * screen when a drop renumbers the screens.
     */
    private CDrawable mItemDefaultHomeDrawable;
    private CDrawable mItemCurHomeDrawable;
    
    private CDrawable mItemDelDefaultDrawable;
      
    /**
     * monitorDragArea registers this observer with the drag layer. It hands every drag event to
     * mIphonePush, which does the reordering.
     */
    protected  DragingLayer.DraggingObserver mDragObserver = new DragingLayer.DraggingObserver() {
        
        @Override
        protected boolean onDragStart(SView draggee,SView shadow, int dragOriginX, int dragOriginY) {
            Debug.t(getTag() + " onDragStart");
            // The result from mIphonePush is not used; the observer always reports true.
            if (mIphonePush.onDragStart(draggee, dragOriginX, dragOriginY)) {
            }
            return true;
        }

        @Override
        protected boolean onDrag(SView draggee,SView shadow, int dragX, int dragY) {
            Debug.t(getTag() + " onDrag");
            
            if (mIphonePush.onDrag(draggee, dragX, dragY)) {
            }
            return true;
        }

        @Override
        protected boolean onDragDrop(SView draggee,SView shadow, int dragX, int dragY) {
        	
        	Debug.t( "draggee="+draggee+", draggee.getCenterX()="+draggee.getCenterX()+",sv.getCenterY()="+draggee.getCenterY()+",centerX="+dragX+",centerY="+dragY);
            Debug.t(getTag() + " onDragDrop");
         
            Mini2DesktopLayer thisLayer=LayerManager.getMini2DesktopLayer();
   
            // Converts the draggee from absolute to layer-local coordinates by subtracting the
            // layer origin. For example, with the layer at y = status-bar height, an absolute y of
            // 300 with a 50 px bar becomes 250.
            int x=draggee.getX()-thisLayer.getX();
            int y=draggee.getY()-thisLayer.getY();
            draggee.setPos(x,y);
            // if return true then the draggee is safe to accquire now.
            if (mIphonePush.onDragDrop(draggee, dragX, dragY)) {
                // Reattaches the thumbnail listener so the dropped thumbnail can be long-pressed
                // and dragged again.
                draggee.enable(mThumbScreenListener);
                
                Debug.t("1 draggee.enable="+draggee.isEnabled());
               
                // All children are removed and re-added in the order drop returns, so each child
                // index matches its new grid slot.
                removeAllChildren();
                
                ArrayList<SView> tmp = mIphonePush.drop(draggee);
                
                Debug.t("2 draggee.enable="+draggee.isEnabled());
               
                
                addAll(tmp); 
                tmp.clear();
                
                // need set each child screen id and info.
                int count = getChildCount();
                
                // Stops before the last child, which is the add item. Each thumbnail takes the
                // cell of its index, so index 5 becomes column 2, row 1, and its screen id becomes
                // that index.
                for (int i = 0; i < count - 1; i++) {
                    MiniItemImageSView sv = (MiniItemImageSView) getChildAt(i);
                    Debug.asserts(sv instanceof MiniItemImageSView);
                    
                    Object obj = sv.getInfo();
                    if (obj instanceof GnBasicInfo) {
                        GnBasicInfo info = (GnBasicInfo) obj;
                        info.mCellX = i % 3;
                        info.mCellY = i / 3;
                    }
                    
                    sv.setScreenId(i);
                    // here need change screen also
                    if (isInCurScreenState(sv)) {
                        LayerManager.getDesktopLayer().setPageIndex(i);
                    }
                    
                    // change the G and also model.
                    if (isInHomeScreenState(sv)) {
                        G.mHomeScreen = i;
                        G.mDataModel.setHome(i, false);
                    }
                }
                
                // The add item stays last and is moved to the slot after the thumbnails. With 4
                // screens, count is 5, so it takes index 4, which is column 1, row 1.
                SView sv = getChildAt(count - 1);
                Debug.asserts(sv instanceof AddMiniItemImageSView);
                
                if(sv instanceof AddMiniItemImageSView)
                {
                	  Object obj = sv.getInfo();
                      if (obj instanceof GnBasicInfo) {
                          GnBasicInfo info = (GnBasicInfo) obj;
                          info.mCellX = (count - 1) % 3;
                          info.mCellY = (count - 1) / 3;
                      }
                }
              
                
                Debug.t("4 draggee.enable="+draggee.isEnabled());
            }
          
            Debug.t("draggee.enable="+draggee.isEnabled());
           
            return true;
        }

        // A reference comparison: it holds only because every thumbnail shares the single drawable
        // loaded in initDrawable.
        private boolean isInCurScreenState(MiniItemImageSView sv) {
            return sv.getMiniItemBgDrawable() == mItemCurBgDrawable;
        }


        private boolean isInHomeScreenState(MiniItemImageSView sv) {
            return sv.getMiniItemHomeDrawable() == mItemCurHomeDrawable;
        }

        @Override
        protected boolean onDragIn(SView draggee,SView shadow, int dragOriginX, int dragOriginY) {
            Debug.t(getTag() + " onDragIn");
            return false;
        }

        @Override
        protected boolean onDragOut(SView draggee,SView shadow, int dragOriginX, int dragOriginY) {
            Debug.t(getTag() + " onDragOut");
            return false;
        }

        @Override
        protected boolean isVisible() {
        	  Debug.t(getTag() + " isVisible");
            // Reports visible only while LayerManager holds a mini-desktop layer and that layer is
            // visible.
            return LayerManager.getMini2DesktopLayer()!=null?LayerManager.getMini2DesktopLayer().isVisible():false;
        }

        @Override
        public String getTag() {
            return "Mini2DesktopLayer-mDragObserver";
        }
    };
    
    /**
     * The push-reorder handler. Its callback seeds the 3x3 playground from the current children
     * and, when the order changes, writes the new screen order to the model.
     */
    DragHandlerForIphonePush mIphonePush = new DragHandlerForIphonePush(
            new DragHandlerForIphonePush.Callback() {

                @Override
                public void initPushAlgo() {
                	   LayerManager.getMini2DesktopLayer().initPushAlgo();
                }

                @Override
                public void applySizeChanges(int[] changeSequence) {
                    // A null sequence is ignored. The notification and the widget update are sent
                    // only when the model accepts the screen change.
                    if (changeSequence != null) {
                        if (G.mDataModel.writeScreenChange(changeSequence)) {
                        
                            G.mNotification.setAndNotifyImm(DataModel.EF_Screen_ChangeSequence,
                                    changeSequence);
                            
                          
                            LayerManager.getDesktopLayer().updateGNWidget(changeSequence);
                        }
                    }
                }
               
                @Override
                public int getHostX() {
                    return 0;
                }
                
                @Override
                public int getHsotY() {
                    return 0;
                }
              
            });
    
    private SView.TriggerListener mThumbScreenListener;
    
    /**
     * Registers for model changes first, then creates the thumbnail listener, which initMiniState
     * attaches to every thumbnail. destroy undoes both registrations.
     */
    public Mini2DesktopLayer() {
        G.mDataModel.registerListener(CONCERN_FLAGS, this);
        mThumbScreenListener = new SView.TriggerListener() {
            @Override
            public boolean onClick(SView sView, int x, int y) {
                Debug.t(getTag() + " onClick");
                return false;
            }

            @Override
            public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
                Debug.t(getTag() + " onFiling");
                return false;
            }

            @Override
            public boolean onLongClick(SView sView, int x, int y) {
                Debug.t(getTag() + " onLongClick");
                return false;
            }

            @Override
            public void onLongPress(SView sv, int x, int y) {
                Debug.t(getTag() + " onLongPress");
                // Only in NORMAL, so a thumbnail can't be dragged during the open or close
                // animations. The thumbnail is removed before the drag starts, so later children
                // shift down one index until the drop adds them all back.
                if (sStatus == MINI_DESKTOP_NORMAL) {
                    Mini2DesktopLayer thisLayer = LayerManager.getMini2DesktopLayer();
                    thisLayer.remove(sv);
                    Utilities.vibratorForLongPress(true);
                    G.mController.startDragToMiniDesktop(thisLayer, sv, null);
                }
            }

            @Override
            public boolean onPress(SView sView, int x, int y) {
                Debug.t(getTag() + " onPress");
                return false;
            }

            @Override
            public void onPressCancel(SView sView, int x, int y, int cr) {
                Debug.t(getTag() + " onPressCancel");
            }

            @Override
            public boolean onScroll(SView sView, float totalDx, float totalDy, float dx, float dy) {
                Debug.t(getTag() + " onScroll");
                return false;
            }

            @Override
            public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
                Debug.t(getTag() + " onScrollEnd");
                return false;
            }

            @Override
            public void onScrollStart(SView sView, float dx, float dy) {
                Debug.t(getTag() + " onScrollStart");
            }

            @Override
            public String getTag() {
                return "Mini2DesktopLayer-ThumbScreenListener";
            }
        };
        
        // The drag layer must already be in LayerManager when this constructor runs.
        DragingLayer dl = LayerManager.getDragLayer();
        monitorDragArea(dl);
        initMiniState(); 
    }
    
    /**
     * Loaded once per layer. Because every thumbnail shares these instances, the reference
     * comparisons that find the current and home screens work.
     */
    private void initDrawable(){
    	this.mItemDefaultBgDrawable=G.getDrawable(R.drawable.gn_mini_item_bg);
    	this.mItemCurBgDrawable = G.getDrawable(R.drawable.gn_mini_item_bg_cur);
    	this.mItemDefaultHomeDrawable =G.getDrawable(R.drawable.gn_mini_item_home);
    	this.mItemCurHomeDrawable=G.getDrawable(R.drawable.gn_mini_item_home_cur);
    	this.mItemDelDefaultDrawable=G.getDrawable(R.drawable.gn_mini_item_del);
    }

    /**
     * The order matters: the constructor builds the thumbnails, and the layer is stored in
     * LayerManager before init and the animation, because the drag callbacks and closing code look
     * it up there. The layer sits below the status bar and is shortened by its height.
     */
    public static void showMiniDesktop(){
    	
		int STATUSBAR_H = LauncherSettings.STATUSBAR_HEIGHT;
		
		int displayWidth = G.mDisplayWidth;
		int displayHeight = G.mDisplayHeight;
		
		Mini2DesktopLayer mini=new Mini2DesktopLayer();
	    Debug.t("create this="+mini.hashCode());
		LayerManager.setMiniDesktopLayer(mini);
		mini.init();
		mini.setPos(0, STATUSBAR_H);
		mini.setSize(displayWidth,displayHeight-STATUSBAR_H);
		mini.setAnimatorVisible(true);
    }
    
    /**
     * Dismisses the first showing delete-screen dialog it finds and stops there.
     */
    private void closeDialog(){
    	int count=this.getChildCount();
    	for(int i=0;i<count;i++){
    		SView sv=this.getChildAt(i);
    		if(sv instanceof MiniItemImageSView){
    			MiniItemImageSView miniSV=(MiniItemImageSView)sv;
    			if(miniSV.mDelScreenDialog!=null&&miniSV.mDelScreenDialog.isShowing()){
    				miniSV.mDelScreenDialog.dismiss();
    				return;
    			}
    		}
    	}
    }
    
    public static void dismissMiniDesktop() {
        Mini2DesktopLayer mini = LayerManager.getMini2DesktopLayer();
        // Ignored unless the layer is visible and in NORMAL, so a second dismiss during an
        // animation does nothing.
        if (mini != null && mini.isVisible() && sStatus == MINI_DESKTOP_NORMAL) {
        	mini.closeDialog();
        	mini.setAnimatorVisible(false);
        }
    }
  
    
    /**
     * Each thumbnail is a third of the width and a third of the height below the status bar. For
     * example, with a width of 720 a cell is 240 wide, and screen 4 sits at x = 240, row 1. The
     * current screen gets the highlighted background and the home screen the highlighted home
     * marker.
     */
    private void initMiniState(){
    	int screenCount=G.getScreenCount();
    	final int curScreen=G.getCurScreenIndex();
    	final int homeScreen=G.mHomeScreen;
    	int SCREEN_WIDTH=G.mDisplayWidth;
    	int SCREEN_HEIGHT=G.mDisplayHeight- LauncherSettings.STATUSBAR_HEIGHT;
    	final int MINI_SCREEN_WIDTH=SCREEN_WIDTH/3;
    	final int MINI_SCREEN_HEIGHT=SCREEN_HEIGHT/3;
    
    	initDrawable();
    	
    	// add thumbs
    	int i=0;
    	final CDrawable delDrawable=this.mItemDelDefaultDrawable;
    	final SView.TriggerListener thumbScreenListener=this.mThumbScreenListener;
    	for(;i<screenCount;i++)
    	{
    		CDrawable bgDrawable=null;
    		
    		if(curScreen==i)
    			bgDrawable=mItemCurBgDrawable;
    		else
    			bgDrawable=mItemDefaultBgDrawable;
    		
    		CDrawable drawable=null;
    		if(homeScreen==i)
    			drawable=mItemCurHomeDrawable;
    		else
    			drawable=mItemDefaultHomeDrawable;
    		
    		MiniItemImageSView miniSV=new MiniItemImageSView(i,bgDrawable,
    				delDrawable,drawable);
    		
    		miniSV.setPos(i%3*MINI_SCREEN_WIDTH,i/3*MINI_SCREEN_HEIGHT);
    		miniSV.setSize(MINI_SCREEN_WIDTH,MINI_SCREEN_HEIGHT);
    		
    		GnBasicInfo info= new GnBasicInfo();
    		info.mCellX = i%3;
    		info.mCellY = i/3;
    		miniSV.setInfo(info);
    		miniSV.enable(thumbScreenListener);
       		add(miniSV);
    	}
    	// After the loop, i equals the screen count, so the add item takes the slot right after
    	// the last thumbnail.
    	AddMiniItemImageSView addSV=new AddMiniItemImageSView(mItemDefaultBgDrawable);
    	GnBasicInfo info= new GnBasicInfo();
    	info.mCellX = i%3;
    	info.mCellY = i/3;
    	addSV.setInfo(info);
    	//add the add screen item.
    	addSV.setPos(i%3*MINI_SCREEN_WIDTH, i/3*MINI_SCREEN_HEIGHT);
    	addSV.setSize(MINI_SCREEN_WIDTH, MINI_SCREEN_HEIGHT);
    	add(addSV);

    }
    
    /**
     * Copies every child, add item included, into a 3x3 playground whose cells match the thumbnail
     * size used by initMiniState.
     */
    private void initPushAlgo() {
    	
	   int SCREEN_WIDTH=G.mDisplayWidth;
       int SCREEN_HEIGHT=G.mDisplayHeight- LauncherSettings.STATUSBAR_HEIGHT;
       int MINI_SCREEN_WIDTH=SCREEN_WIDTH/3;
       int MINI_SCREEN_HEIGHT=SCREEN_HEIGHT/3;
       
       ArrayList<SView> childs = new ArrayList<SView>();
       int size = getChildCount();
       for(int i=0;i<size;i++){
       	   SView sv=getChildAt(i);
       	   childs.add(sv);
       	   
       }
    	mIphonePush.initPlayground(3,3,MINI_SCREEN_WIDTH,MINI_SCREEN_HEIGHT, childs);
    }
    
    /**
     * The observed rectangle reaches one display height past every edge, so drags far outside the
     * screen are still reported. The base point offsets it by the status-bar height.
     */
    private void monitorDragArea(DragingLayer dl) {
        int width = G.mDisplayWidth;
        int height = G.mDisplayHeight;
        int more = height;
        int statusHeight = LauncherSettings.STATUSBAR_HEIGHT;
        Point base = new Point(0, statusHeight);
        mDragObserver.setObserverArea(new Rect(0 - more, 0 - more, width + more, height + more), base);
        dl.registerArea(mDragObserver);
    }

    private void unMonitorDragArea(DragingLayer dl) {
    	if(mDragObserver!=null)
    		dl.unregisterArea(mDragObserver);
    }
    
    private void refresh(){
    	int count=getChildCount();
    	
    	for(int i=0;i<count;i++){
    		SView sv=this.getChildAt(i);
    		// Only thumbnails are refreshed; the add item is skipped.
    		if(sv instanceof MiniItemImageSView){
    			MiniItemImageSView miniSV=(MiniItemImageSView)sv;
    		    miniSV.refresh();
    		}
    	}
    }

    /**
     * Opening hides the desktop and hotseat, starts at scale 3 and alpha 0 around a pivot chosen
     * so the current screen's thumbnail fills the display, then animates to scale 1 and alpha 1
     * over 300 ms. Closing plays the reverse, then restores the desktop and hotseat, sets the page
     * and destroys the layer.
     */
    private void setAnimatorVisible(boolean bVisible) {
        int SCREEN_WIDTH = G.mDisplayWidth;
        int SCREEN_HEIGHT = G.mDisplayHeight - LauncherSettings.STATUSBAR_HEIGHT;
        
        final int curScreen = G.getCurScreenIndex();
        
        if (bVisible) {
            // 1. invisible the desktop and hotseat, 2. close the menu if need.
            if (G.mLauncherActivity != null) {
                G.mLauncherActivity.closeOptionsMenu();
            }
            LayerManager.getDesktopLayer().setVisible(false);
            LayerManager.getHotseatLayer().setVisible(false);
            
            // A thumbnail in column c starts at c*W/3, and scaling it by 3 about pivot p moves it
            // to cW - 2p. With p = cW/2, that is 0. For curScreen 4 and W = 720, p = 360, and the
            // thumbnail's left edge lands at 0.
            float x = curScreen % 3 * SCREEN_WIDTH / 2.0f;
            float y = curScreen / 3 * SCREEN_HEIGHT / 2.0f;
            this.setPivotX(x);
            this.setPivotY(y);
            this.setScaleX(3.0f);
            this.setScaleY(3.0f);
            this.setAlpha(0);
            // sStatus becomes OPEN before the animation, so long press and dismissal are blocked
            // until onEnd or onCancel sets NORMAL.
            sStatus = MINI_DESKTOP_OPEN;
            this.setVisible(bVisible);   
            this.refresh();
            this.getAnimator().a(0f, 1f).s(3.0f, 1f, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator anim, float value) {
                	sStatus = MINI_DESKTOP_NORMAL;
                    return true;
                }

                @Override
                public void onStart(GnAnimator anim, float value) {
                }

                @Override
                public void onFrame(GnAnimator anim, float value) {
                }

                @Override
                public void onCancel(GnAnimator anim, float value) {
                	sStatus = MINI_DESKTOP_NORMAL;
                }
            }).duration(300).start();
        } else {
        	// sStatus becomes CLOSE at once, so input is ignored during the closing animation.
        	sStatus = MINI_DESKTOP_CLOSE;
        	
        	float x = curScreen % 3 * SCREEN_WIDTH / 2.0f;
            float y =  curScreen / 3 * SCREEN_HEIGHT / 2.0f;
            this.setPivotX(x);
            this.setPivotY(y);
            this.getAnimator().a(1f, 0f).s(1f, 3f, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public boolean onEnd(GnAnimator anim, float value) {
                	// Runs once the closing animation ends: the desktop shows the page that was
                	// current when closing began, and destroy(true) also clears the LayerManager
                	// reference.
                	LayerManager.getDesktopLayer().setVisible(true);
                    LayerManager.getHotseatLayer().setVisible(true);
                    LayerManager.getMini2DesktopLayer().setVisible(false);
                    // need re-set the page.
                    LayerManager.getDesktopLayer().setPageIndex(curScreen);
                    // just do destroy here
                    destroy(true);
                    return true;
                }

                @Override
                public void onStart(GnAnimator anim, float value) {
                }

                @Override
                public void onFrame(GnAnimator anim, float value) {
                }

                @Override
                public void onCancel(GnAnimator anim, float value) {
                }
            }).duration(300).start();
        }
    }
    
    /**
     * The flag controls only whether LayerManager's reference is cleared: close passes true, reset
     * passes false. The drag area and model listener are always unregistered, and the drawables
     * and thumbnail listener are dropped.
     */
    private void destroy(boolean b){
    	closeDialog();
    	sStatus = MINI_DESKTOP_CLOSE;
        DragingLayer dl = LayerManager.getDragLayer();
        unMonitorDragArea(dl);
        
        DataModel dm = G.mDataModel;
        dm.unregisterListener(this);
        
        super.reset();
        
    	mItemDefaultBgDrawable=null;
    	mItemCurBgDrawable =null;
    	mItemDefaultHomeDrawable=null;
    	mItemCurHomeDrawable=null;
    	mItemDelDefaultDrawable=null;
    	mThumbScreenListener=null;
    	if(b)
    		LayerManager.setMiniDesktopLayer(null);
    }
    
    @Override
	protected void finalize() throws Throwable {
    	Debug.t("Mini2DesktopLayer finalize this="+ this.hashCode());
		super.finalize();
	}

    /**
     * Cell size is recomputed here the same way initMiniState computes it.
     */
    @Override
    public void onNotify(long changeFlags) {
    	 int SCREEN_WIDTH=G.mDisplayWidth;
          int SCREEN_HEIGHT=G.mDisplayHeight- LauncherSettings.STATUSBAR_HEIGHT;
          int MINI_SCREEN_WIDTH=SCREEN_WIDTH/3;
          int MINI_SCREEN_HEIGHT=SCREEN_HEIGHT/3;
       
        // 0x200c000 is the OR of the three flags tested below, so other changes skip all branches.
        if ((changeFlags & CONCERN_FLAGS) != 0) {
            Notifications notifications = G.mNotification;
            
            // add screen
            if ((changeFlags & DataModel.EF_Add_Screen) != 0) {
                // get the add screen No.
                int screenNum = ((Integer) notifications
                        .getNotification(DataModel.EF_Add_Screen)).intValue();
                Debug.t("EF_Add_Screen");
                // screenNum is the new screen count. The new thumbnail takes index screenNum - 1,
                // the add item's old slot, and the add item moves on to slot screenNum. For
                // example, with screenNum 5 the thumbnail goes to column 1, row 1, and the add
                // item to column 2, row 1.
                Debug.asserts(screenNum == G.getScreenCount());
                // now add a mini screen view
                int i = screenNum - 1;
                SView addSV = getChildAt(i);
                Debug.asserts(addSV instanceof AddMiniItemImageSView);
                MiniItemImageSView miniSV = new MiniItemImageSView(i, mItemDefaultBgDrawable,
                        mItemDelDefaultDrawable, mItemDefaultHomeDrawable);

                GnBasicInfo info = new GnBasicInfo();
                info.mCellX = i % 3;
                info.mCellY = i / 3;
                miniSV.setInfo(info);
                miniSV.setPos(i%3*MINI_SCREEN_WIDTH,i/3*MINI_SCREEN_HEIGHT);
            	miniSV.setSize(MINI_SCREEN_WIDTH, MINI_SCREEN_HEIGHT);
                SView.TriggerListener thumbScreenListener = this.mThumbScreenListener;
                miniSV.enable(thumbScreenListener);
                
                // need reset the addSV position.
                Object obj = addSV.getInfo();
                if (obj instanceof GnBasicInfo) {
                    GnBasicInfo b = (GnBasicInfo) obj;
                    b.mCellX = screenNum % 3;
                    b.mCellY = screenNum / 3;
                }
                addSV.setPos(screenNum%3*MINI_SCREEN_WIDTH, screenNum/3*MINI_SCREEN_HEIGHT);
            	addSV.setSize(MINI_SCREEN_WIDTH, MINI_SCREEN_HEIGHT);
                
                // Inserted in front of the add item, which therefore stays last.
                this.addAt(i, miniSV);  
                
                refresh();
                invalidate();
            }
            
            // setting home screen
            if ((changeFlags & DataModel.EF_Setting_Home_Screen) != 0) {
                Debug.t("EF_Setting_Home_Screen");
                int homeScreen = ((Integer) notifications
                        .getNotification(DataModel.EF_Setting_Home_Screen)).intValue();
                
                int oldHomeScreen = G.mHomeScreen;
                
                // Thumbnail index equals screen number, so the home marker moves from the old
                // index to the new one, and G is updated to match.
                if (homeScreen != oldHomeScreen) {
                    MiniItemImageSView mini = (MiniItemImageSView) this.getChildAt(oldHomeScreen);
                    mini.setMiniItemHomeDrawable(mItemDefaultHomeDrawable);
                    
                    MiniItemImageSView newHomeMini = (MiniItemImageSView) getChildAt(homeScreen);
                    newHomeMini.setMiniItemHomeDrawable(mItemCurHomeDrawable);
                    
                    G.mHomeScreen = homeScreen;
                    invalidate();
                }
            }

            // delete screen
            if ((changeFlags & DataModel.EF_Delete_Screen) != 0) {
                Debug.t("EF_Delete_Screen");
                IntPair pair = (IntPair) notifications
                        .getNotification(DataModel.EF_Delete_Screen);
                int screenNoToDel = pair.mP1;
                int curScreenOnDel = pair.mP2;
                
                // The thumbnail is disabled and removed before reset. Every later child, the add
                // item included, then moves back one slot, taking the cell, screen id and position
                // of its new index.
                SView rmSV = this.getChildAt(screenNoToDel);
                rmSV.disable();
                this.remove(rmSV);
                rmSV.reset();
                
                int count = this.getChildCount();
                for (int i = screenNoToDel; i < count; i++) {
                    SView sv = this.getChildAt(i);
                    Object obj =sv.getInfo(); 
                    if (obj instanceof GnBasicInfo) {
                        GnBasicInfo b = (GnBasicInfo) obj;
                        b.mCellX = i % 3;
                        b.mCellY = i / 3;
                    }
                
                    if (sv instanceof MiniItemImageSView) {
                        MiniItemImageSView miniSV = (MiniItemImageSView) sv;
                        miniSV.setScreenId(i);
                    }
                    sv.setPos(i%3*MINI_SCREEN_WIDTH,i/3*MINI_SCREEN_HEIGHT);
                }
                
                // adjust the G.mHomeScreen/G.getCurScreenIndex
                final int homeScreen = G.mHomeScreen;
                if (screenNoToDel == homeScreen) {
                    G.mHomeScreen = 0;
                    MiniItemImageSView mini = (MiniItemImageSView) this.getChildAt(0);
                    mini.setMiniItemHomeDrawable(mItemCurHomeDrawable);
                    G.mDataModel.setHome(0, false);
                }

                // The same rule applies to the current screen, which comes from the notification's
                // second value. When the current screen itself is deleted, screen 0 becomes
                // current and gets the highlighted background.
                if (screenNoToDel == curScreenOnDel) {
                    G.setCurScreen(0);
                    MiniItemImageSView mini = (MiniItemImageSView) this.getChildAt(0);
                    mini.setMiniItemBgDrawable(mItemCurBgDrawable);
                }

                if (screenNoToDel < homeScreen) {
                    G.mHomeScreen = homeScreen - 1;
                    G.mDataModel.setHome(G.mHomeScreen, false);
                }

                if (screenNoToDel < curScreenOnDel) {
                    G.setCurScreen(curScreenOnDel - 1);
                }
                
                refresh();
                invalidate();
                Debug.t("EF_Delete_Screen");
            }
        }

    }

	/**
	 * Returns null; this layer makes no copies.
	 */
	@Override
	public  SView copy() {
		return null;
	}

	/**
	 * Tears down like closing does, but leaves LayerManager's reference in place.
	 */
	@Override
	public void reset() {
		this.destroy(false);
	}
	
	/**
	 * Restores the thumbnail's background, then replays a drop at its centre in layer coordinates,
	 * so it is placed and renumbered the same way as a normal drop.
	 */
	public void childComeBack(SView sv){

		Debug.t("sv="+sv+", sv.getCenterX()="+sv.getCenterX()+",sv.getCenterY()="+sv.getCenterY());
		MiniItemImageSView miniItem = (MiniItemImageSView)sv;
		miniItem.regainMiniItemBgDrawable();
		
		mDragObserver.onDragDrop(sv,null, sv.getCenterX()-this.getX(), sv.getCenterY()-getY());
	}
}
