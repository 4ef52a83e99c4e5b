/*
 * Lays out cell views as fixed row-by-column pages inside a horizontal scroller that moves in
 * whole steps. setPageSchema must come first: it creates the first SimpleGrid, and that
 * constructor makes the grid current and appends it to mSimpleGrids. addCell fills the current
 * grid and starts a new grid with the same schema once it is full; each grid is also added to the
 * HScrollSView as its next page. layout() trims the view's width to a multiple of the pages per
 * grid, then pushes step width, step count, page width and total width into the scroller. Each
 * cell's view forwards touch events to the GridAwareListener, which is looked up on every event.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.EditModeLayer;
import com.obtatec.launcher.manager.G;

import java.util.ArrayList;

/**
 * GridSView负责显示应用图标,且可在一行中横向滑动,
 * @see SimpleGrid
 */
public class GridSView extends LayerAdapter {
    public static final String LOG_TAG = "GridSView";
    /**
     * Number of pages visible side by side; getPageWidth divides the full width by it.
     */
    private int             mPagesInOneGrid = 1;
    /**
     * Number of pages one scroll step moves past; it drives both getTotalSteps and getStepWidth.
     */
    private int             mPagesInOneStep = 1;
    /**
     * The grid that receives new cells; the SimpleGrid constructor assigns it, so it is always the
     * most recently created grid.
     */
    private SimpleGrid      mCurSimpleGrid;
    private ArrayList<SimpleGrid> mSimpleGrids = new ArrayList<GridSView.SimpleGrid>();
    /**
     * Once true, virtualPages2Fill returns 0; setFilled(false) allows the padding to be counted
     * again on the next layout.
     */
    private boolean         hasVirtualPagesFilled;
    private HScrollSView    mHScrollView;
    /**
     * Zero until getStepWidth first computes it, then reused.
     */
    private int             mStepWidth;
    private GridAwareListener mGridAwareListener;
    public static final int DEFAULT_PAGES_PER_GRID = 1;
	public static final int DEFAULT_PAGES_PER_STEP = 1;
    
    public GridSView(){
    	mHScrollView = new HScrollSView();
    	add(mHScrollView);
    	// The listener field is read when the event fires, so a GridAwareListener set after
    	// construction still receives step changes.
    	mHScrollView.setStepChangeListener(new HScrollSView.StepChangeListener() {
            @Override
            public void onStepChanged(int curStep) {
                if(mGridAwareListener != null){
                    mGridAwareListener.onStepChanged(curStep);
                }
            }
        });
    }
    
    /*
     * 设置矩阵模板
     */
    public void setPageSchema(int row, int col){
        // Each call appends a new page; constructing the grid already registers it as current and
        // in mSimpleGrids, and addSView places it after the existing pages.
        SimpleGrid sGrid = new SimpleGrid(this);
        mHScrollView.addSView(sGrid);
        sGrid.setSchema(row, col);
    }
    
    public void setFilled(boolean filled){
        hasVirtualPagesFilled = filled;
    }
    
    public SimpleGrid getPageAt(int index){
        // Pages are indexed in creation order; an index outside the list throws
        // IndexOutOfBoundsException.
        return mSimpleGrids.get(index);
    }
    
    public void setGridAwareListener(GridAwareListener listener){
         mGridAwareListener = listener;
    }
    
    public GridAwareListener getGridAwareListener(){
        return mGridAwareListener;
    }
    
    public int getCurStep(){
        return mHScrollView.getCurStep();
    }
    
    public void setStep(int step, boolean isAnim){
        mHScrollView.setStep(step, isAnim);
    }
    
    /*
     * 获取移动步数
     */
    public int getTotalSteps(){
        // Ceiling division of pages by pages per step: 5 pages at 2 per step gives 2 + 1 = 3
        // steps, and no pages gives 0.
        int size = mSimpleGrids.size();
        int mod = size % mPagesInOneStep;
        return size / mPagesInOneStep + (mod == 0 ? 0 : 1) ;
    }
    
    /*
     * 获取水平移动的具体视图
     */
    public HScrollSView getHScrollSView(){
        return mHScrollView;
    }
    
    private void addPageGrid(SimpleGrid pageGrid){
        mSimpleGrids.add(pageGrid);
    }
    
    public void setPagesInOneGrid(int pages){
        mPagesInOneGrid = pages;
    }
    
    public void setPagesInOneStep(int pages){
        mPagesInOneStep = pages;
    }
    
    private SimpleGrid newSimpleGridByCurSchema(){
        // The schema must be read before the new grid is built, because the SimpleGrid constructor
        // replaces mCurSimpleGrid with the new grid, which has no schema yet.
        int [] schema = mCurSimpleGrid.getSchema();
        SimpleGrid sGrid = new SimpleGrid(this);
        mHScrollView.addSView(sGrid);
        if(schema == null){
            throw new RuntimeException("No current schema");
        }
        int row = schema[SimpleGrid.SCHEMA_ROW];
        int col = schema[SimpleGrid.SCHEMA_COL];
        sGrid.setSchema(row, col);
        return sGrid;
    }
        
    /*
     * 当前类自身的布局流程,主要是子视图的布局
     */
    @Override
    public void layout() {
        // 计算GridSView自身的位置
        int [] pos = mPos;
        // Width trimmed to a multiple of the pages per grid, with the remainder split as a left
        // offset: a width of 1083 with 4 pages gives gaps 3, offset 1 and a used width of 1080.
        // Slots 6 and 7 are the clip size onDraw uses.
        int w = pos[2];
        int gaps = w % mPagesInOneGrid;
        pos[4] = gaps / 2;
        pos[5] = 0;
        pos[6] = w - gaps;
        pos[7] = pos[3];
        
        // 计算内部HScrollSView的布局参数
        layoutHScrollSView();
    }

    /**
     * 返回水平滑动控件内需要填充的空白页，这些空白页会铺满整个水平滚动控件，
     * 使它达到拖动应用最大边界不能超过所持图标当前边界的限制
     * @return 空白页数量
     */
    private int virtualPages2Fill(){
        // Counts the blank pages needed so the last step still shows a full viewport. With 5
        // pages, 1 per step and 3 per grid: 5 steps, 5 - 4 = 1 page on the last step, so 2 blank
        // pages are added. The count is taken only once per filled flag.
        int fYes;
        if(hasVirtualPagesFilled){
            fYes = 0;
        }
        else{
            hasVirtualPagesFilled = true;
            int fSteps = getTotalSteps();
            int nPages = mSimpleGrids.size();
            int vPages = nPages - (fSteps - 1) * mPagesInOneStep;
            fYes = mPagesInOneGrid - vPages ;
        }
        return fYes;
    }
    
    /*
     * 删除相关的SimpleGrid
     */
    public void removeSimpleGrid(SimpleGrid sGrid){
        // A grid is removed from three places: this list, the scroller's page list that its layout
        // walks, and the scroller's child layers.
        mSimpleGrids.remove(sGrid);
        mHScrollView.getSViews().remove(sGrid);
        mHScrollView.remove(sGrid);
    }
    
    private void layoutHScrollSView() {
        // The step width is cached on the first call, so later size or setPagesInOneStep changes
        // do not alter it.
        mHScrollView.setStepWidth(getStepWidth());
        mHScrollView.setTotalSteps(getTotalSteps());
        mHScrollView.setPageWith(getPageWidth());
        
        // 设置滑动控件宽度
        int pages = mSimpleGrids.size();
        // Blank pages are added only on the first layout after the flag is cleared; later layouts
        // size the scroller to the real pages alone.
        pages += virtualPages2Fill();
        mHScrollView.setSize(getPageWidth() * pages, mPos[3]);
        mHScrollView.setPos(0, 0);
    }
    
    public void onDraw(Canvas c) {
        // 裁剪到可见区域
        int saveCount = c.save();
        // Clips to the trimmed width and height from layout, so pages scrolled outside the
        // viewport are not drawn.
        c.clipRect(new Rect(0, 0, mPos[6], mPos[7]));
        super.onDraw(c);
        c.restoreToCount(saveCount);
    }
    
    protected int getStepWidth() {
        if(mStepWidth != 0){
            return mStepWidth;
        } else {
            // Example: width 1080, 2 pages per grid and 1 page per step give a page width of 540
            // and a step width of 540.
            int pw = getPageWidth();
            mStepWidth = pw * mPagesInOneStep;
            return mStepWidth;
        }
    }

    public int getPageWidth() {
        // Uses the untrimmed width: 1081 over 2 pages gives 540.
        return mPos[2] / mPagesInOneGrid;
    }
    
    /*
     * 添加具体的单元格控件
     */
    public void addCell(Cell cell){
        // The context must be set before the grid adds the cell, because toSView reads it to find
        // the scroller.
        cell.mContext = this;
        boolean succ = mCurSimpleGrid.addCell(cell);
        // 当前Grid已经放不下一个单元了
        if(!succ){
            // The overflow cell goes into a new grid with the same rows and columns. With no
            // schema set, mCurSimpleGrid is still null here.
            newSimpleGridByCurSchema().addCell(cell);
        }
    }
    
    /*
     * 添加一组Cell
     */
    public void addCells(ArrayList<Cell> cells){
        for(Cell cell : cells){
            addCell(cell);
        }
    }
    
    /*
     * GridAware事件监听
     */
    public static abstract class GridAwareListener{
        /**
         * 返回长按事件
         * @param cell
         * @param x
         * @param y
         */
        public boolean onLongClick(Cell cell, int x, int y){
            return false;
        }
        
        
        /**
         * Default listener: every boolean callback returns false except onPress, and the void
         * callbacks do nothing; subclasses override only what they need.
         */
        public String getTag(){
            return "GridAwareListener";
        }
        /**
         * 返回点击事件
         * @param cell
         */
        public boolean onClick(Cell cell, int x, int y){
            return false;
        }
        
        public boolean onScroll(Cell cell,float tx, float ty, float dx, float dy) {
            return false;
        }

        public void onLongPress(Cell cell, int x, int y) {
        }

        public boolean onFiling(Cell cell, int x, int y, int vx, int vy) {
            return false;
        }

        public boolean onScrollEnd(Cell cell, float dx, float dy, int vx, int vy) {
            return false;
        }

        public void onScrollStart(Cell cell, float dx, float dy) {
            
        }

        /**
         * The cell's trigger ignores this result and always reports the press as handled.
         */
        public boolean onPress(Cell cell, int x, int y) {
            return true;
        }

        public void onPressCancel(Cell cell, int x, int y) {
        }
                
        public void onStepChanged(int step){
            
        }
    }
    
    /**
     * 单一的网格布局，由纵向的行和横向的列组成
     */
    public static class SimpleGrid extends LayerAdapter{
        /**
         * Indexes into the array that getSchema returns.
         */
        private static final int SCHEMA_ROW = 0;
        private static final int SCHEMA_COL = 1;
        
        private ArrayList<Cell> mCells = new ArrayList<GridSView.Cell>();
        private int mRows;
        private int mCols;
        /**
         * Capacity of rows times columns; it stays 0 until setSchema, so an empty grid without a
         * schema counts as full.
         */
        private int mTotalCells;
        
        public SimpleGrid(GridSView sGridView){
            // Construction has side effects: it makes the grid current in the owner and appends it
            // to the owner's page list.
            sGridView.mCurSimpleGrid = this;
            sGridView.addPageGrid(this);
        }
        
        /**
         * 是否已经填满?
         */
        public boolean isFull(){
            return mCells.size() == mTotalCells;
        }
        
        /* 
         * 添加一个表格视图进入SimpleGrid,成功返回true,失败(已满)返回false
         */
        public boolean addCell(Cell cell){
            if(!isFull()){
                // The cell's view is added as a child layer; toSView also attaches the touch
                // forwarding.
                mCells.add(cell);
                add(cell.toSView());
                return true;
            }
            else{
                return false;
            }
        }
        
        public ArrayList<Cell> getCells(){
            return mCells;
        }
        
        /*
         * 当前表格视图的布局计算
         */
        @Override
        public void layout(){
            super.layout();
            // The cells are positioned after the grid's own layout has set its size.
            layoutCells();
        }

        private void layoutCells() {
            int w = mPos[2];
            int h = mPos[3];
            // Cells fill rows left to right, and leftover pixels are centred. With 1080 by 500, 4
            // columns and 3 rows, cells are 270 by 166 with a top offset of 1, and cell 5 goes to
            // row 1, column 1 at (270, 167).
            int hGaps = w % mCols;
            int cellW = w / mCols;
            int cellH = h / mRows;
            int vGaps = h % mRows;
            for (int i = 0; i < mCells.size(); i++) {
               Cell cell = mCells.get(i);
               cell.mWrappedView.setSize(cellW, cellH);
               int curRow = i / mCols;
               int x = hGaps / 2 + (i % mCols) * cellW;
               int y = vGaps / 2 + (curRow)*cellH;
               cell.mWrappedView.setPos(x, y);
            }
        }
        
        /**
         * 获取表格模板
         */
        public int [] getSchema(){
            // Returns a new array on each call, or null while rows or columns are still 0.
            return (mRows == 0 || mCols == 0) ? null : new int[] { mRows, mCols };
        }
        
        /**
         * 设定表格模板
         */
        public void setSchema(int row, int col){
            // Both dimensions must be at least 1, which keeps capacity positive and layoutCells
            // free of division by zero.
            if(row < 1 || col < 1)
                throw new RuntimeException("Rows and Cols must GTE 1");
            mRows = row;
            mCols = col;
            mTotalCells = row * col;
        }
    }
    
    /*
     * 表格视图对象
     */
    public static class Cell{
        public Integer mCategory;
        /**
         * Owning GridSView; GridSView.addCell assigns it, and toSView depends on it being set.
         */
        public GridSView mContext;
        private SView mWrappedView;
        /**
         * Identifier supplied by the caller and returned unchanged by getId.
         */
        private int id;
        
        public Cell(int id,CDrawable icon){
        	this.id = id;
            // The icon is shown through a new ImageSView.
            mWrappedView = new ImageSView();
            ImageSView view = (ImageSView) mWrappedView;
            view.setDrawable(icon);
        }
        
        public Cell(int id,SView view){
        	this.id = id;
            // The given view is wrapped as is, not copied.
            mWrappedView = view;
        }
        public int getId(){
        	return id;
        }
        
        /*
         * 该构造器通过图标和标题创建应用表格视图单元
         */
        public Cell(int id, CDrawable icon, String title){
        	this.id = id;
            // Icon height comes from G and the spacing between icon and title from EditModeLayer.
            mWrappedView = new AppIconSView();
            AppIconSView view = (AppIconSView)mWrappedView;
            view.setIconHeight(G.getIconHeightWithDefaultValue());
            view.setSpace(EditModeLayer.ICON_TEXT_SPACING);
            view.setResources(icon, title);
        }
        
        /*
         * 该构造器通过文字创建表格视图单元
         */
        public Cell(int id,String text){
        	this.id = id;
            mWrappedView = new TextSView();
            TextSView view = (TextSView) mWrappedView;
            view.setText(text);
        }
        
        public SView getSView(){
            return mWrappedView;
        }
        
        /*
         * 获取自身的视图,这里是做为一个在抽屉中的视图单元,不做内容复制
         */
        public SView toSView() {
            // Attaches the listener to the wrapped view and returns that same view; the view is
            // not copied, so each call installs a listener on the same object.
            mWrappedView.enable(new SView.TriggerListener() {
                private Cell mCell = Cell.this;
                // The scroller is captured once, when the listener is created, from the cell's
                // context.
                private HScrollSView mHScrollView = mCell.mContext.getHScrollSView();
                private GridAwareListener mListener = new GridAwareListener() {
                };
                
                public String getTag(){
                	return "CellWrappedSView";
                }
                
                private GridAwareListener getGridAwareListener(){
                    GridAwareListener l = mCell.mContext.getGridAwareListener();
                    // The listener is resolved on every event, so one set after the cells are
                    // added still applies; otherwise the no-op default answers.
                    return l == null ? mListener : l; 
                }

                @Override
                public boolean onClick(SView sv, int x, int y) {
                    boolean adjusted = mHScrollView.hasAdjusted(); 
                    // Clicks reach the listener only when the scroller rests exactly on a step
                    // boundary; otherwise they are consumed with true.
                    return adjusted ? getGridAwareListener().onClick(mCell, x, y) : true;
                }

                @Override
                public boolean onScroll(SView sv, float tx, float ty, float dx,
                        float dy) {
                      GridAwareListener l = getGridAwareListener();
                     
                      return l.onScroll(mCell, tx, ty, dx, dy);
                }

                @Override
                public boolean onLongClick(SView sv, int x, int y) {
                    return getGridAwareListener().onLongClick(mCell, x, y);
                }

                @Override
                public boolean onFiling(SView sv, int x, int y, int vx, int vy) {
                    return getGridAwareListener().onFiling(mCell, x, y, vx, vy);
                }

                @Override
                public boolean onScrollEnd(SView sv, float dx, float dy,
                        int vx, int vy) {
                    GridAwareListener l = getGridAwareListener();
                    return l.onScrollEnd(mCell, dx, dy, vx, vy);
                }

                @Override
                public void onPressCancel(SView sv, int x, int y,int cantRelease) {
                    getGridAwareListener().onPressCancel(mCell, x, y);
                }

                @Override
                public boolean onPress(SView sv, int x, int y) {
                    // The listener's result is discarded and the press is always reported as
                    // handled.
                    getGridAwareListener().onPress(mCell, x, y);
                    return true;
                }

                @Override
                public void onLongPress(SView sv, int x, int y) {
                  boolean adjusted = mHScrollView.hasAdjusted(); 
                  // Like clicks, long presses are dropped unless the scroller rests on a step
                  // boundary.
                  if(adjusted){
                      getGridAwareListener().onLongPress(mCell, x, y);
                  }
                }

                @Override
                public void onScrollStart(SView sv, float dx, float dy) {
                    getGridAwareListener().onScrollStart(mCell, dx, dy);	
                }
                
                
            });
            return mWrappedView;
        }
    }
}
