/*
 * Holds an icon and title passed in directly rather than loaded from a record.
 */
package com.obtatec.launcher.structs;

import com.obtatec.launcher.cache.CDrawable;

public class DeletionIconInfo extends GnBasicInfo {
    CDrawable mIcon;
    String mTitle;

    public DeletionIconInfo(CDrawable icon, String title) {
        mIcon = icon;
        mTitle = title;
    }

    /**
     * Each setter schedules a refresh so attached SViews redraw with the new value.
     */
    public void setIcon(CDrawable icon) {
        mIcon = icon;
        scheduleRefreshSView();
    }

    public void setTitle(String title) {
        mTitle = title;
        scheduleRefreshSView();
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }
}
