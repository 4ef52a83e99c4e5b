/*
 * Base type for folder models. It declares the item operations that subclasses implement, and adds
 * static helpers that map a grid cell to a linear index and sort items into reading order.
 */
package com.obtatec.launcher.cache;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.structs.GnBasicInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Folder extends GnBasicInfo {
	abstract public void add(GnBasicInfo obj);

	abstract public void addAt(GnBasicInfo obj,int index);

    abstract public void addList(List<GnBasicInfo> datas,boolean replace);

	abstract public void setTitle(String title);

	abstract public int getSize();

	abstract public boolean isHaveSpace();

	abstract public boolean contains(GnBasicInfo c);

	abstract public void remove(GnBasicInfo obj);

	abstract public void clear();

	abstract public Object getItem(int index);

	abstract public void scheduleIconRefresh();

    /**
     * Row-major index: if COLUMN_NUM were 4, mCellY 1 and mCellX 2 would give 1 × 4 + 2 = 6.
     */
    public static int calcIndexByInfo(GnBasicInfo info){
        return info.mCellY * LauncherSettings.COLUMN_NUM + info.mCellX;
    }

    /**
     * Sorts the list in place, ascending by mCellY with ties broken by mCellX, so items come out
     * row by row and left to right. For example, (x 2, y 0) precedes (x 0, y 1).
     */
    public static void sortList(List<GnBasicInfo> list){
        Comparator<GnBasicInfo> comp =
                new Comparator<GnBasicInfo>() {
                    public int compare(
                            GnBasicInfo obj2,
                            GnBasicInfo obj1) {
                        int mCellX2 = obj2.mCellX;
                        int mCellY2 = obj2.mCellY;
                        int mCellX = obj1.mCellX;
                        int mCellY = obj1.mCellY;
                        if (this.compare(mCellY2,
                                mCellY) == 0) {
                            return mCellX2
                                    - mCellX;
                        } else {
                            return compare(mCellY2, mCellY);
                        }
                    }

                    // Three-way comparison of two ints, returning -1, 0 or 1.
                    public int compare(int obj2
                            , int obj1) {
                        return obj2 < obj1 ? -1
                                : obj2 == obj1 ? 0 : 1;
                    }
                };
        Collections.sort(list,comp);
    }
}
