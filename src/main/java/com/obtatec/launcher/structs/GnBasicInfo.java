/*
 * Base type for launcher items. It keeps the grid position, container and id fields, the
 * ActiveRecord backing the item, and soft references to the SViews that display it. Persistence
 * methods here do nothing or return false, so subclasses supply saveToActiveRecord, save and
 * delete. batchSave drives many items through saveToActiveRecord and a single
 * ActiveRecord.batchSave. Changes reach views through scheduleRefreshSView, which posts
 * refreshSView on G.mEventHandler.
 */
package com.obtatec.launcher.structs;

import android.content.Intent;
import android.net.Uri;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.async.SingleRunnableScheduler;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class GnBasicInfo implements DisplayInfoGetter {
    protected ActiveRecord mAR;
    /**
     * Starts at -1; subclasses set it from the record after loading or saving.
     */
    public long mId = -1;
    public int mScreen;
    public int mCellX;
    public int mCellY;
    public int mSpanX;
    public int mSpanY;
    public int mItemType;
    /**
     * Starts at -1; batchSave overwrites it with the target container.
     */
    public long mContainer = LauncherSettings.Favorites.CONTAINER_DEFAULT;
    public Folder mFolder = null;

    public GnBasicInfo() {

    }

    public ActiveRecord getActiveRecord() {
        return mAR;
    }

    public Uri getUri() {
        return mAR.getUri();
    }

    /**
     * No-op here, so batchSave puts nothing new into the record of a subclass that does not
     * override it.
     */
    public void saveToActiveRecord() {
    }

    /**
     * Base defaults report failure; subclasses that can persist override these.
     */
    public boolean save(boolean isNotify, boolean isImm) {
    	return false;
    }

    public boolean delete() {
    	return false;
    }

    public boolean delete(boolean isNotify) {
    	return false;
    }


    public boolean isNew() {
        Debug.asserts(mAR != null);
        return mAR.isNew();
    }

    /**
     * Soft references let views be collected while still registered, and refreshSView prunes the
     * cleared ones. The list is created on the first addSView.
     */
    public LinkedList<SoftReference<SView>> mSViewList;

    public void addSView(SView view) {
        if (mSViewList == null) {
            mSViewList = new LinkedList<SoftReference<SView>>();
        }
        mSViewList.add(new SoftReference<SView>(view));
    }

    /**
     * Does nothing while G.mEventHandler is null. Otherwise the scheduler is created once on that
     * handler and is always given the same mRefreshSView runnable.
     */
    public void scheduleRefreshSView() {
        if (G.mEventHandler != null) {
            if (mScheduler == null) {
                mScheduler = new SingleRunnableScheduler(G.mEventHandler);
            }
            mScheduler.schedule(mRefreshSView);
        }
    }

    private SingleRunnableScheduler mScheduler;
    private Runnable mRefreshSView = new Runnable() {
        @Override
        public void run() {
            refreshSView();
        }
    };

    private void refreshSView() {
        if (mSViewList == null) {
            return;
        }

        // Drop views that have been collected, notify the rest
        for (Iterator<SoftReference<SView>> iter = mSViewList.iterator(); iter.hasNext();) {
            SoftReference<SView> srView = iter.next();
            SView sView = srView.get();
            if (sView == null) {
                iter.remove();
            } else {
                sView.onInfoChange();
            }
        }
    }

    /**
     * Spans must be positive before a Cell is built from the stored position.
     */
    public Cell getCell() {
        Debug.asserts(mSpanX > 0 && mSpanY > 0);
        return Cell.obtain(mScreen, mCellX, mCellY, mSpanX, mSpanY);
    }

    /**
     * Copies all five position values; mContainer and mId are left unchanged.
     */
    public void setCell(Cell cell) {
        mScreen = cell.mScreenId;
        mCellX = cell.mX;
        mCellY = cell.mY;
        mSpanX = cell.mXSpan;
        mSpanY = cell.mYSpan;
    }

    @Override
    public CDrawable getIcon() {
        return null;
    }

    @Override
    public String toString() {
        return "GnBasicInfo [mSView=" + mSViewList + ", mId=" + mId
                + ", mCellX=" + mCellX + ", mCellY=" + mCellY + ", mSpanX="
                + mSpanX + ", mSpanY=" + mSpanY + ", mScreen=" + mScreen
                + ", mItemType=" + mItemType + ", mContainer=" + mContainer
                + ", mUserFolder="+mFolder+"]";
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Intent getIntent() {
        return null;
    }
    /**
     * Moves every item into containerId on screen infoContainerScreen, fills each item's record,
     * saves all records in one batch, then copies the ids back by index. For a list of three
     * items, item i takes ars.get(i).getId(), so ars must keep the list's order.
     */
    public static void  batchSave(ArrayList<GnBasicInfo> list, long containerId, int infoContainerScreen){
    	int count = list.size();
    	ArrayList<ActiveRecord> ars = new ArrayList<ActiveRecord>(count);
        for (GnBasicInfo info : list) {
        	info.mContainer = containerId;
        	info.mScreen = infoContainerScreen;
            info.saveToActiveRecord();
            ars.add(info.mAR);
  
        }
        ActiveRecord.batchSave(ars);
        for (int i = 0; i < count; i++) {
        	GnBasicInfo info = list.get(i);
        	info.mId = ars.get(i).getId();
        }
    }
}
