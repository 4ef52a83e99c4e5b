/*
 * Shows the contents of an open folder as a grid of item views on a background image, and lets the
 * user launch, rename, reorder and drag out the folder's items. Items are children of an inner
 * host layer that also receives their touch callbacks. A long press copies the pressed cell,
 * snapshots the grid into a row-by-column array and hands the copy to the global controller for
 * dragging. A drag observer registered with the drag layer forwards drag events to a
 * push-and-merge helper, whose callback writes cell moves back into that array; on a drop the
 * folder's contents are rebuilt from the array and saved. Grid size, cell size and folder must be
 * set through setChildArray, setCellW, setCellH and setFolder before layout, clicks or drags use
 * them.
 */
package com.obtatec.launcher.layers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.layers.submodule.DragHandlerForIphonePushMerge;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.StartActivity;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.structs.Uninstallable;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.EditTextAdapter;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class FolderCenterLayer extends Layer {
    /**
     * Folder whose items are shown; read by every handler and rewritten on rename or drop, so it
     * must be set before any interaction.
     */
    protected Folder          mFolder;
    protected ImageSView      mBackImage  = null;
    /**
     * Child layer holding the item views, placed below the name area; it is also the trigger
     * listener enabled on every item added through addFolderItem.
     */
    protected Layer           mPlayerHostLayer = new PlayerHostLayer();
    private int               mCols;
    private int               mRows;
    /**
     * Cell width and height in pixels; an item in cell (x, y) is placed at (x * mCellW, y *
     * mCellH) inside the host layer.
     */
    private int               mCellW;
    private int               mCellH;
    /**
     * Grid snapshot indexed [row][column], that is [cell.mY][cell.mX]; rebuilt on each long press,
     * edited by the push-merge callbacks and read back on drop.
     */
    private SView[][]         mSViews;
    /**
     * Row-major list of grid occupants handed to the push algorithm, with the dragged item's slot
     * held as null.
     */
    private ArrayList<SView>  mPlayers;    
    private EditText          mFolderName;
    private AlertDialog       mReNameDialog;
    EditTextAdapter mEditTextAdapter;

    public FolderCenterLayer() {
        mBackImage = new ImageSView();
        Drawable centerLayerBG = G.getDrawable(R.drawable.gn_folder_layer_background);
        mBackImage.setDrawable(centerLayerBG);
        add(mBackImage);
        add(mPlayerHostLayer);
        
        Context context = G.mLauncherActivity;
        mFolderName = new EditText(context);
        mFolderName.setLines(1);
        mFolderName.setHorizontallyScrolling(true);
        // Typed names are capped at 36 characters.
        mFolderName.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(36)
        });
        mFolderName.setSingleLine(true);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.folder_center_layer_rename))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(mFolderName)
            .setPositiveButton(context.getString(R.string.folder_center_layer_yes), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 // The name is trimmed, so input of only spaces counts as empty and is
                	 // rejected with a toast, leaving the title unchanged.
                	 String name = mFolderName.getText().toString().trim();
                	 if(name.length() > 0){
                	     Folder folder = mFolder;
		                 // Title, visible name view, refresh and save run in that order so the
		                 // saved folder and the shown name agree.
		                 folder.setTitle(name);
		                 mEditTextAdapter.setText(name);
		                 folder.scheduleRefreshSView();
		                 folder.save(false, false);
						}
                	 else{
							GnToast.showMessage(R.string.empty_warn);
					 }
                 }
                 
            }).setNegativeButton(context.getString(R.string.folder_center_layer_no), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            });
        mReNameDialog = builder.create();
        
        enableMode(2);
    }

    public void setCellW(int w) {
        mCellW = w;
    }

    public void setCellH(int h) {
        mCellH = h;
    }

    /**
     * Registers the host layer as the item's listener before adding it, so its presses, clicks and
     * long presses reach the handlers below; also used by the drop callback to put a dragged view
     * back.
     */
    public void addFolderItem(SView sv) {
        // Items of the "购物" folder get black text on white
        if(sv instanceof CellUnitSView &&
        		mFolder.getTitle().equals("购物")){
            CellUnitSView cell = (CellUnitSView) sv;
            cell.getTextView().setTextColor(Color.BLACK,Color.WHITE);
        }
        sv.enable((SView.TriggerListener) mPlayerHostLayer);        
        mPlayerHostLayer.add(sv);
    }

    public Layer getPlayerHostLayer() {
        return mPlayerHostLayer;
    }
    
    /**
     * The background fills the whole layer, while the host layer starts FOLDER_NAMEAREA_HEIGHT
     * down and takes the rest; for a 600 px high layer and an 80 px name area the host sits at y
     * 80 with height 520.
     */
    public void layout(){
        int[] pos = mPos;
        int w = pos[2];                
        int h = pos[3];

        mBackImage.setPos(0, 0);
        mBackImage.setHintSize(w, h);
        mBackImage.setSize(w, h);
        
        mPlayerHostLayer.setSize(w, h - LauncherSettings.FOLDER_NAMEAREA_HEIGHT);
        mPlayerHostLayer.setPos(0, LauncherSettings.FOLDER_NAMEAREA_HEIGHT);
    }
    
    public void closeReNameDilaog(){
    	mReNameDialog.dismiss();
    }

    /**
     * Scroll, fling and long-click callbacks return false and do nothing; only press, click and
     * long press act.
     */
    class PlayerHostLayer extends Layer implements SView.TriggerListener {
        public void onScrollStart(SView sView, float dx, float dy) {

        }

        public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
            return false;
        }
        
        public boolean onScroll(SView sView, float totalDx, float totalDy, float dx, float dy) {            
            return false;
        }
        
        public boolean onLongClick(SView sView, int x, int y) {
            return false;
        }
        
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            return false;
        }
        
        /**
         * Removes the highlight that onPress may have added.
         */
        public void onPressCancel(SView sView, int x, int y, int cr) {
            Utilities.rmIconDecorIfPossible(sView);
        }
        
        /**
         * Acts only when FolderLayer.sStatus is 2. Pressing the name shadow or the background
         * opens the rename dialog filled with the current title and the cursor at its end, except
         * in guest mode; any other view gets a blue glow instead. Always returns true.
         */
        public boolean onPress(SView sView, int x, int y) {
            if(FolderLayer.sStatus == 2){
                if(sView instanceof ViewShadow || sView instanceof ImageSView){
                	if(!G.mGioneeGuestModeEnabled){
	                    CharSequence folderName =  mFolder.getTitle();
	                    mFolderName.setText(folderName);
	                    mFolderName.setSelection(folderName.length());
	                    mReNameDialog.show();
                	}
                }
                else{
                    Utilities.decorIconWithBlueOuterBlurIfPossible(sView);
                }
            }
            return true;
        }

        /**
         * Launches the item behind the clicked view only when sStatus is 2. AppShortcut is tested
         * before ApplicationInfo and Shortcut, so such items start through the StartActivity cast.
         * Always returns false.
         */
        public boolean onClick(SView sv, int x, int y) {
            if(FolderLayer.sStatus == 2){
                Object obj = sv.getInfo();
                if (obj instanceof AppShortcut) {
                    StartActivity activity = (StartActivity)obj;
                    activity.startActivity();
                } else if (obj instanceof ApplicationInfo) {
                    ((ApplicationInfo)obj).startActivity();
                } else if (obj instanceof Shortcut) {
                    Shortcut s = (Shortcut)obj;
                    int CELL_HEIGHT = mCellH;
                    int CELL_WIDTH = mCellW;
                    
                    // The launch rectangle is the view's window position plus one cell; a view at
                    // (40, 300) with 120x150 cells gives Rect(40, 300, 160, 450).
                    int[] pos = new int[2];
                    sv.getLocationInWindow(pos);
                    int left = pos[0];
                    int top = pos[1];
                    int right = left + CELL_WIDTH;
                    int bottom = top + CELL_HEIGHT;
                    
                    s.startActivity(new Rect(left, top, right, bottom));
                }
            }
            return false;
        }

        /**
         * The copy is made and sized before the original leaves the host layer, and the grid
         * snapshot is taken while the original is still a child so preparePushPlayers can find it;
         * only then is the original removed from the layer and grid, leaving its cell empty for
         * the push algorithm.
         */
        public void onLongPress(SView sView, int x, int y) {
            if(FolderLayer.sStatus == 2){
            	if(!G.mGioneeGuestModeEnabled){
                    if (sView instanceof CellUnitSView) {
                        SView appView = sView.copy();
                        appView.setSize(mCellW, mCellH);
                        fillSViews();
                        preparePushPlayers(mSViews, sView);
                        mPlayerHostLayer.remove(sView);
                        rmSView(sView);
                        
                        Utilities.vibratorForLongPress(true);
            
                        // Later touch moves drive the copy; the original is put into state 1 and
                        // its press cancelled before the drag starts.
                        G.mController.changeGestureTarget(appView);
                        sView.stateChange(1);
                        sView.onPressCancel(x, y, 0);
                        G.mController.startDragToFolderLayer(FolderCenterLayer.this, appView, null);
                    }
            	}
            }
        }

        @Override
        public SView copy() {
            return null;
        }
    }

    @Override
    public String getTag() {
        return "FolderCenterLayer";
    } 
    
    /**
     * Used for the folder name view: clicking it opens the rename dialog under the same status and
     * guest-mode rules as onPress, and pressing it only consumes the event.
     */
    public void enableViewShadowListener(SView sv){
    	sv.enable(mEditTextListener);
    } 
    public SView.TriggerListener mEditTextListener = new SView.TriggerListenerAdapter(){

		@Override
		public boolean onClick(SView sv, int x, int y) {
			if(FolderLayer.sStatus == 2){
				if(!G.mGioneeGuestModeEnabled){
                    CharSequence folderName =  mFolder.getTitle();
                    mFolderName.setText(folderName);
                    mFolderName.setSelection(folderName.length());
                    mReNameDialog.show();
                }
			}
			
			return true;
		}
		@Override
		public boolean onPress(SView sv , int x , int y){
			return true;
		}
    	
    };
    
    /**
     * Removes the drag observer from the drag layer when the field is still set, so it is a no-op
     * after destroy.
     */
    public void unregisterDragObserver(){
        if(mDragObserver != null){
            LayerManager.getDragLayer().unregisterArea(mDragObserver);                
        }
    }
    
    /**
     * Unregisters the observer before clearing its reference, then drops the rename widgets and
     * resets the push-merge drag state; the rename and drag handlers depend on these fields and
     * cannot run afterwards.
     */
    public void destroy() {
        unregisterDragObserver();
        mFolderName = null;
        mEditTextAdapter = null;
        mReNameDialog = null;
        mDragObserver = null;
        if(mIphonePushMerge != null){
        	mIphonePushMerge.resetDragState(); 
        	mIphonePushMerge = null;
        }
        reset();        
    }

    /**
     * Scans row-major, skipping empty cells, then nulls the dragged view's entry instead of
     * removing it so the other entries keep their positions; four items a, b, c, d with b dragged
     * give [a, null, c, d].
     */
    private void preparePushPlayers(SView[][] sViews, SView toDel) {
        mPlayers = new ArrayList<SView>();
        for(int i = 0; i < mRows; i++) {
            for(int j = 0; j < mCols; j++) {
                if(sViews[i][j] != null) {
                    mPlayers.add(sViews[i][j]);
                }
            }
        }
        int index = mPlayers.indexOf(toDel);
        Debug.asserts(index != -1, "toDel="+toDel+";info="+toDel.getInfo()+";mFolder="+mFolder);
        mPlayers.set(index, null);
    }

    /**
     * Builds a fresh all-null mRows x mCols array and places each host child at its cell, so every
     * child's cell must lie within those bounds; a child sharing a cell with an earlier one
     * replaces it.
     */
    private void fillSViews(){
        ArrayList<SView> players = mPlayerHostLayer.getChildren();
        int[] sizes = {mRows, mCols};
        mSViews = (SView[][])Array.newInstance(SView.class, sizes);
        for(SView sv : players){
            Cell c = sv.getCell();
            mSViews[c.mY][c.mX] = sv;
        }
    }

    @Override    
    public  SView     copy(){
        return null;
    }
    
    /**
     * Only columns and rows are stored; screen is not used.
     */
    public void setChildArray(int columns, int rows, int screen){
        mCols = columns;
        mRows = rows;
    }
    
    /**
     * Registers the observer over the caller's rectangle, with the host layer's window position
     * passed as the local origin.
     */
    public void enlargeRegisterDragArea(Rect rect){
        Log.d("dLayer", "before enlargeRegisterDragArea...................");
        Layer dLayer = LayerManager.getFolderLayer();
        
        int[] loc = new int[2];
        mPlayerHostLayer.getLocationInWindow(loc);
        Point localPos = new Point(loc[0], loc[1]);        
        mDragObserver.setObserverArea(rect, localPos);
        LayerManager.getDragLayer().registerArea(mDragObserver);
    }
    
    /**
     * A SuperFolder that forbids dragging in and out is observed from 200 px left of this layer to
     * 200 px past the display's right and bottom, from y 60. Otherwise the layer's bounds widen by
     * one cell width each side and shift by the folder layer's position: x 40..680, y 200..800,
     * 120 px cells and folder layer at (0, 100) give Rect(-80, 300, 800, 900).
     */
    public void registerDragArea(){
        Layer dLayer = LayerManager.getFolderLayer();
        
        int[] loc = new int[2];
        mPlayerHostLayer.getLocationInWindow(loc);
        Point localPos = new Point(loc[0], loc[1]);

        int width = mCellW;
        int dv = width;

        Rect rect;
        if (mFolder instanceof SuperFolder
                && !((SuperFolder) mFolder).mIsAllowedDragInandOut) {
            int leftX = getX() - 200, rightX = G.mDisplayWidth + 200, bottomY = G.mDisplayHeight + 200;
            rect = new Rect(leftX, 60, rightX, bottomY);
        } else {
            int leftX = getX() - dv, top = getY(), rightX = getRightX() + dv, bottomY = getBottomY();
            if (dLayer != null) {
                int dx = dLayer.getX();
                int dy = dLayer.getY();
                leftX += dx;
                top += dy;
                rightX += dx;
                bottomY += dy;
            }
            rect = new Rect(leftX, top, 
            		rightX, bottomY);
        }
        mDragObserver.setObserverArea(rect, localPos);
        LayerManager.getDragLayer().registerArea(mDragObserver);
    }
    
    /**
     * Clears only the first cell holding this exact view, scanning row-major; nothing changes if
     * it is absent.
     */
    private void rmSView(SView sv){
        for(int i = 0; i < mRows; i++){
            for(int j = 0; j < mCols; j++){
                if(mSViews[i][j] == sv){
                    mSViews[i][j] = null;
                    return;
                }
            }
        }
    }
    
    /**
     * Drag-layer observer for this folder; onDrag and onDragStart pass events to the push-merge
     * helper and ignore its result, always returning true.
     */
    private DragingLayer.DraggingObserver mDragObserver = new DragingLayer.DraggingObserver(){
        private String TAG = "DragingLayer-FolderCenterLayer";
        @Override
        public String getTag(){return TAG;}
        @Override
        protected boolean onDrag(SView draggee, SView shadow, int x, int y){
            Log.d("dragdrag", "onDrag x = " + x + " y = " + y);
            if(mIphonePushMerge.onDrag(draggee, x, y)){
            }
            return true;                
        }
        @Override
        protected boolean onDragStart(SView draggee, SView shadow, int x, int y){
            Debug.m("draggee info ="+draggee.getInfo());
            shadow.setVisible(false);
            if(mFolder instanceof SuperFolder && !((SuperFolder) mFolder).mIsAllowedDragInandOut){
                Object obj = draggee.getInfo();
                DeletionLayer delLayer = LayerManager.getDeletionLayer();
                
                CategoryMainMenuLayer allAppLayer = LayerManager.getCategoryMainMenuLayer();
                allAppLayer.getTabContainerLayer().setVisible(false);
                allAppLayer.layout();

                delLayer.setRightVisible(false);
                if(obj instanceof Uninstallable){
                    Uninstallable uninstall = (Uninstallable)obj;
                    if(uninstall.canUninstall()){
                        unregisterDragObserver();
                        registerDragArea();
                        delLayer.setVisible(true);
                        delLayer.setLeftVisible(false);
                        delLayer.setRightVisible(true);
                    } else {      
                        unregisterDragObserver();
                        // Observe well beyond the screen edges
                        enlargeRegisterDragArea(new Rect(-600, -600, G.mDisplayWidth + 600, G.mDisplayHeight + 600));  
                    }
                }else{
                    unregisterDragObserver();
                    enlargeRegisterDragArea(new Rect(0, 0, G.mDisplayWidth, G.mDisplayHeight));  
                }
            }
            if(mIphonePushMerge.onDragStart(draggee, x, y)){

            }
            return true;
        }
        
        @Override
        protected boolean onDragIn(SView draggee, SView shadow, int x, int y){
            return false;
        }
        
        @Override
        protected boolean onDragOut(SView draggee, SView shadow, int x, int y){
            if(!(mFolder instanceof SuperFolder) || ((SuperFolder) mFolder).mIsAllowedDragInandOut){
                Object obj = draggee.getInfo();
                if(Integer.valueOf(1).equals(FolderCenterLayer.this.getOwner().mAttachInfo)){
                    mIphonePushMerge.resetDragState();
                } else {
                    LayerManager.getDesktopLayer().setVisible(true);
                    LayerManager.getHotseatLayer().setVisible(true);
                    
                    LayerManager.getDesktopLayer().setAlpha(0.0F);
	                LayerManager.getHotseatLayer().setAlpha(0.0F);
                    
                    DeletionLayer delLayer = LayerManager.getDeletionLayer();
                    delLayer.setVisible(true);
                    delLayer.setRightVisible(false);
                    
                    if(obj instanceof Uninstallable){
                        Uninstallable uninstall = (Uninstallable)obj;
                        if(uninstall.canUninstall()){
                            delLayer.setRightVisible(true);
                        }
                    }
                }
                if(obj instanceof GnBasicInfo){
                    GnBasicInfo info = (GnBasicInfo)obj;
                    if(mFolder.contains(info)){
                        mFolder.remove(info);
                    }
                }
                unregisterDragObserver();
                FolderLayer.closeFolder();
                LayerManager.getFolderLayer().onDragOut(draggee, shadow);
            }
            return true;
        }

        @Override
        protected boolean onDragDrop(SView draggee, SView shadow, int x, int y){
            if(!mIphonePushMerge.onDragDrop(draggee, x, y)){
                mFolder.clear();
                for(int i = 0; i < mRows; i++){
                    for(int j = 0; j < mCols; j++){
                        SView sv = mSViews[i][j];
                        if(sv != null){
                            mFolder.add((GnBasicInfo)sv.getInfo());
                        }
                    }
                }

                mFolder.save(false, false);
                mFolder.scheduleIconRefresh();
            }        
            return true;
        }
        
        @Override
        protected boolean isVisible(){
            return LayerManager.getFolderLayer() != null ? LayerManager.getFolderLayer().isVisible():false;
        }        
        
    };
    
    /**
     * Passes cell size, rows, columns and mPlayers to the helper, so preparePushPlayers must
     * already have run, as it does in onLongPress before the drag starts.
     */
    private void initPushAlgo(){
        int column = mCols;
        int row = mRows;
        int cellWidth = mCellW;
        int cellHeight = mCellH;
        
        mIphonePushMerge.setMode(DragHandlerForIphonePushMerge.MODE_PUSH_ONLY);
        mIphonePushMerge.initPlayground(cellWidth, cellHeight, row, column, mPlayers);
    }

    public void setFolder(Folder folder){
        mFolder = folder;
    }
        
    public void setEditTextAdapter(EditTextAdapter adapter){
    	mEditTextAdapter = adapter;
    }

    /**
     * Callbacks describe a single page (index 0, count 1) whose host x is 0 and whose host y is
     * the host layer's window y; creating folders and adding into folders fail an assertion
     * because merging is not expected here.
     */
    DragHandlerForIphonePushMerge mIphonePushMerge = new DragHandlerForIphonePushMerge(
    new DragHandlerForIphonePushMerge.Callback(){

        public void writeSequenceChanges(int page, SView[] sviews) {
        }

        // Puts the dragged view back as a folder item at its origin cell, shows its text and
        // positions it; cell (2, 1) with 120x150 cells lands at (240, 150).
        public void dropDownDraggeeAnim(SView draggee, Cell originPos) {
            int w = mCellW;
            int h = mCellH;
            addFolderItem(draggee); 
            mSViews[originPos.mY][originPos.mX] = draggee;
            ((CellUnitSView)draggee).setTextGone(false);
            draggee.setPos(originPos.mX * w , originPos.mY * h);
        }

        // The old grid entry is cleared before the new one is written; in the reverse order the
        // row-major scan in rmSView could clear the new cell instead, leaving a stale old entry.
        public void changeSeat(SView draggee, int screen, Cell originCell) {
            int w = mCellW;
            int h = mCellH;
            draggee.setPos(originCell.mX * w , originCell.mY * h);
            rmSView(draggee);
            mSViews[originCell.mY][originCell.mX] = draggee;            
        }

        public int getHostX() {
            return 0;
        }

        public int getHostY() {
            int[] loc = new int[2];
            mPlayerHostLayer.getLocationInWindow(loc);
            return loc[1];
        }

        public FolderIconSView createFolder(SView mergee1, SView mergee2, int page) {
            Debug.asserts(false);
            return null;
        }

        public void mapRectF(RectF rect) {
        }

        public void initPushAlgo() {
            FolderCenterLayer.this.initPushAlgo();
        }

        public int getCurPageIndex() {
            return 0;
        }

        public int getPageCount() {
            return 1;
        }

        // Arguments are column x and row y, so the array is read as [y][x].
        public SView getSView(int page, int x, int y){
            return mSViews[y][x];
        }

        public void doSqueeze() {
        
        }

        public boolean addInFolder(SView folder, SView mergee) {
            Debug.asserts(false);
            return false;
        }
        public void onReturnUFO(SView ufo) {
            
        }
    });
    
    @Override    
    protected void finalize() throws Throwable{
        super.finalize();
    }

    @Override
    public void add(SView sv) {
        if(sv instanceof CellUnitSView &&
        		mFolder.getTitle().equals("购物")){
            CellUnitSView cell = (CellUnitSView) sv;
            cell.getTextView().setTextColor(Color.BLACK,Color.WHITE);
        }
        super.add(sv);
    }
}
