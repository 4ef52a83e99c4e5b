/*
 * Keeps grid pages side by side in a horizontal scroller and sends page-indexed calls to the grid
 * at that index. Every page add or delete re-runs layout, which makes each scroller step one layer
 * width and the scroller's width that width times the page count. Most methods cast getPage's
 * result to SGridSView, so pages must be grids and indices must be in range; getPage returns null
 * for an out-of-range id. Page count and current page are the scroller's step count and current
 * step.
 */
package com.obtatec.launcher.sview;

import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;

public class PagedSView extends Layer
{
    
    private MHScrollSView mHScrollSView = new MHScrollSView();

    public PagedSView() {
	add(mHScrollSView);
    }

    @Override
    public SView copy() {
	return null;
    }

    /**
     * Lists each distinct view on the page once, even views that span several cells.
     */
    public ArrayList<SView> getSViews(int page){
    	SGridSView grid = (SGridSView)getPage(page);
    	return grid.getAllSViews();
    }
    
    /**
     * New pages default to a 4 x 4 grid.
     */
    public SView newPage()
    {
        return newPage(4, 4);        
    }

    /**
     * Takes any SView, but the page-indexed methods below cast pages to SGridSView.
     */
    public void addPage(SView page)
    {
	mHScrollSView.add(page);
	layout();
    }

    /**
     * Reserves the cell with an invisible placeholder; returns false when any covered cell is
     * already occupied.
     */
    public boolean lock(int page, Cell c) {
	SGridSView grid = (SGridSView)getPage(page);
	return	grid.lock(c);
    }

    public void unlock(int page, Cell c) {
	SGridSView grid = (SGridSView)getPage(page);
	grid.unlock(c);
    }

    public SView newPage(int cols, int rows)
    {
	SGridSView sv = new SGridSView(cols, rows);//cell unit count
	mHScrollSView.add(sv);
	layout();
	return sv;
    }

    public void setStepChangeListener(MHScrollSView.StepChangeListener listener){
	mHScrollSView.setStepChangeListener(listener);
    }


    public boolean addSView(int page, SView sv, Cell cell)
    {
	SGridSView grid = (SGridSView)getPage(page);
	return grid.addSView(sv, cell);
    }

    public void rmSView(int page, SView sv)
    {
	SGridSView grid = (SGridSView)getPage(page);
	grid.delSView(sv);
    }

    public void rmSView(int page, int cellX, int cellY)
    {
     	SGridSView grid = (SGridSView)getPage(page);
    	grid.delSView(cellX, cellY);
    }

    public int getCellUnitWidth(int page) {
	SGridSView sv = (SGridSView)getPage(page);
	return sv.cellUnitWidth;
    }

    public int getCellUnitHeight(int page) {
	SGridSView sv = (SGridSView)getPage(page);
	return sv.cellUnitHeight;	
    }

    /**
     * The re-layout after deletion shrinks the scroller by one page width.
     */
    public boolean delPage(int id) {
	Debug.u("Del page:" + id);
	SView sv = getPage(id);
	boolean del = mHScrollSView.delSView(sv);
	layout();
	return del;
    }

    public void delSViews(int pageIndex, Cell cell) {	
	SGridSView sv = (SGridSView)getPage(pageIndex);
	sv.delSView(cell);
    }
	
    public void delSView(int pageIndex, SView sv) {	
    	SGridSView page = (SGridSView)getPage(pageIndex);
    	page.delSView(sv);
    }

    public int getPageCount()
    {
	return mHScrollSView.getTotalSteps();
    }
   
    public int getCurPageIndex()
    {
	return	mHScrollSView.getCurStep();	
    }

    public void setPageIndex(int pageIndex)
    {
	mHScrollSView.setStep(pageIndex, false, false);
    }

    public void setPageIndex(int pageIndex, boolean bAnim, boolean force)
    {
	mHScrollSView.setStep(pageIndex, bAnim, force);	
    }

    /**
     * Returns {cols, rows} for a valid page and null otherwise.
     */
    public int[] getSchema(int page) {
	int[] schema;	
	ArrayList<SView> pages = mHScrollSView.getSViews();
 	if (page >= 0 && page < pages.size()) {
	    SGridSView sv = (SGridSView) pages.get(page);
	    schema = new int[2];
	    sv.getSchema(schema);
	}  else {
	    return null;
	}
	return schema;
    }

    public SView getPage(int id) {  
	Debug.u("Get page:" + id);
      	ArrayList<SView> pages = mHScrollSView.getSViews();
	if (id < pages.size() && id >= 0) {
 	    return pages.get(id);
	} else {
	    Debug.u("Out of range:" + "[0," + (pages.size()-1) + "]");
	    return null;
	}
    }

    public ArrayList<SView> getAllPages() {		
    	return mHScrollSView.getSViews();
    }

    /**
     * Runs after the base layout so mPos holds this layer's size. Example: width 480 with 3 pages
     * gives step width 480 and scroller width 1440 at (0, 0).
     */
    @Override
    public void layout() {
	super.layout();
	final int w = mPos[2];
 	int pageCount = getPageCount();
	mHScrollSView.setStepWidth(mPos[2]);
        mHScrollSView.setSize(w * pageCount, mPos[3]);
        mHScrollSView.setPos(0, 0);
    }

    public void sort()
    {
	mHScrollSView.sortByPos();
    }

    public void setOffsetChangeListener(MHScrollSView.OffsetChangeListener listener){
	mHScrollSView.setOffsetChangeListener(listener);
    }
	
    public MHScrollSView getMHScrollSView()
    {
	return mHScrollSView;
    }

    public void delAllPage() {
	mHScrollSView.delAll();
	layout();
    }

    /**
     * The Cell's mScreenId is used as the page index.
     */
    public SView getSViewByCell(Cell c) {
	SGridSView grid = (SGridSView)getPage(c.mScreenId);	
	SView sv = grid.getSView(c.mX, c.mY);
	return sv;
    }

    /**
     * Runs only in debug builds. Takes columns and rows from page 0 for every page and walks row
     * by row. A view spanning several cells is printed once per cell. Expects at least one page,
     * since getSchema(0) returns null otherwise.
     */
    public void outPutAllSViews() {
	if(LauncherSettings.isDebugVersion)
	{
	    StringBuilder sb = new StringBuilder();
	    int[] schema = getSchema(0);
	    final int cols = schema[0];
	    final int rows = schema[1];
	    int pageCount = getPageCount();
	    for (int i=0; i<pageCount; i++) {
		SGridSView page = (SGridSView)getPage(i);
		SView[][] sViews = page.getSViews();
		for (int j=0; j<rows; j++) {
		    for (int k=0; k<cols; k++) {
			if(sViews[k][j] != null) {
			    SView s = sViews[k][j];
			    Object info = s.getInfo();
			    if (info instanceof UserFolder) {
				outPutFolder(sb,(UserFolder)info);
			    } else if (info instanceof GnBasicInfo){
				sb.append(((GnBasicInfo)info).getTitle());
			    } else {
				sb.append("NULL");
			    }
			    sb.append(",");
			}
		    }
		}
	    }
	    Log.d("s",sb.toString());
	}
    }

    /**
     * Whitespace is stripped from the joined titles. Example: "Mail" and "My App" give
     * "[Mail,MyApp]", appended as "[[Mail,MyApp]]".
     */
    private void outPutFolder(StringBuilder sb,UserFolder folder) {
	sb.append("[");		    
	int size = folder.getSize();
	String[] arr = new String[size];
	for (int i=0; i<size; i++) {
	    GnBasicInfo info = folder.getItem(i);
	    arr[i] = info.getTitle().toString();
	}
	String titlesNoSpaces = Arrays.toString(arr).replaceAll("\\s", "");
	sb.append(titlesNoSpaces);
	sb.append("]");		
    }

}
