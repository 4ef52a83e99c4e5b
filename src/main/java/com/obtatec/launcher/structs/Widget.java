/*
 * Models an app widget placed on the launcher grid: its cell position and span, the AppWidget id
 * allocated from the launcher's widget host, and the provider info used to bind it. Rows are read
 * with from and written through saveToActiveRecord and persist. A new row joins the static widget
 * list on its first successful save, and delete removes the row, frees the AppWidget id and leaves
 * the list. estimateSpan and minSpan turn a provider's pixel sizes into cell counts clamped to the
 * grid.
 */
package com.obtatec.launcher.structs;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class Widget extends GnBasicInfo {
    public AppWidgetProviderInfo mWidgetInfo;
    /**
     * -1 means no id is bound yet; saveToActiveRecord asserts it has been set, so bindWidget or
     * from must run before save.
     */
    public int mWidgetID = -1;
    public Intent mIntent;

    /**
     * Static list shared by all widgets; save adds to it only for a new row, and a successful
     * delete removes from it.
     */
    private static ArrayList<Widget> sWidgetList = new ArrayList<Widget>();

    private Widget() {
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    public Widget(ContentResolver cr, Uri tableUri) {
        this();
        mAR = new ActiveRecord(cr, tableUri);
    }

    public static ArrayList<Widget> getWidgetList() {
        return sWidgetList;
    }

    /**
     * Rebuilds a widget from a loaded row, including its bound AppWidget id. Provider info is not
     * restored here and must be set with setAppWidgetProviderInfo before bindWidget. The record's
     * values are cleared, but the record keeps the id.
     */
    public static Widget from(ActiveRecord ar) {
        Widget w = new Widget();

        w.mId = ar.getId();

        w.mScreen = ar.getAsInteger("screen");

        w.mCellX = ar.getAsInteger("cellX");
        w.mCellY = ar.getAsInteger("cellY");

        w.mSpanX = ar.getAsInteger("spanX");
        w.mSpanY = ar.getAsInteger("spanY");

        w.mWidgetID = ar.getAsInteger("appWidgetId");

        w.mItemType = ar.getAsInteger("itemType");

        w.mAR = ar;
        ar.clear();

        return w;
    }

    @Override
    public boolean delete(final boolean isNotify) {
        Debug.asserts(mId == mAR.getId());
        boolean bOk = mAR.delete();

        if (bOk) {
            G.mLauncherAppWidgetHost.deleteAppWidgetId(mWidgetID);

            getWidgetList().remove(this);

            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_Widget_Remove, this);
            }
        }

        return bOk;
    }

    /**
     * Allocates a fresh id from the host and binds it to mWidgetInfo's provider, so mWidgetInfo
     * must be set first. On any exception the new id is released and mWidgetID keeps its previous
     * value.
     */
    public boolean bindWidget() {
        boolean isBindSuccess = true;
        AppWidgetProviderInfo widgetInfo = mWidgetInfo;
        LauncherAppWidgetHost appWidgetHost = G.mLauncherAppWidgetHost;
        int appWidgetId = appWidgetHost.allocateAppWidgetId();

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(G.mLauncherApp);
            appWidgetManager.bindAppWidgetId(appWidgetId, widgetInfo.provider);
            mWidgetID = appWidgetId;
        } catch (Exception e) {
            isBindSuccess = false;
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        }
        return isBindSuccess;
    }

    @Override
    public void saveToActiveRecord() {
        ActiveRecord ar = mAR;

        ar.put("_id", mId);

        ar.put("screen", mScreen);

        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);

        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);

        Debug.asserts(mWidgetID != -1);
        ar.put("appWidgetId", mWidgetID);
        ar.put("itemType", mItemType);
    }

    @Override
    public boolean save(final boolean isNotify, boolean isImm) {
        // Read before persist, because persist overwrites mId with the saved row id.
        boolean isNew = isNew();
        boolean isSaved = persist();

        if (!isSaved) {
            return isSaved;
        }

        if (isNew) {
            getWidgetList().add(this);

            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_Widget_Create, this, isImm);
            }

        } else {

            if (isNotify) {
                G.mNotification.setAndNotify(DataModel.EF_Widget_Update, this, isImm);
            }

        }
        return isSaved;
    }

    /**
     * Writes fields to the record, saves it, clears its values and takes back the row id.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord ar = mAR;
        boolean b = ar.save();
        ar.clear();
        mId = ar.getId();
        return b;
    }

    @Override
    public boolean delete() {
        return delete(false);
    }

    public void setAppWidgetProviderInfo(AppWidgetProviderInfo info) {
        Debug.asserts(info != null);

        mWidgetInfo = info;
    }

    /**
     * Adds the default widget padding to the provider's minimum size and divides it by the smaller
     * of cell width and height, for both axes. The result is rounded up and clamped to COLUMN_NUM
     * and ROW_NUM. Example: minWidth 150 plus 16 padding is 166; with cells of 80 by 100, 166/80
     * rounds up to 3 columns.
     */
    public static int[] estimateSpan(AppWidgetProviderInfo info) {
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(G.mLauncherApp, info.provider,
                null);

        final int minWidth = padding.left + padding.right + info.minWidth;
        final int minHeight = padding.top + padding.bottom + info.minHeight;

        int minSpanX = 1;
        int minSpanY = 1;

        if (info != null) {
            final float actualWidth = G.sRes.getDimensionPixelSize(R.dimen.workspace_cell_width);
            final float actualHeight = G.sRes.getDimensionPixelSize(R.dimen.workspace_cell_height);

            final float smallest = Math.min(actualWidth, actualHeight);

            minSpanX = (int)Math.ceil(minWidth / smallest);
            minSpanY = (int)Math.ceil(minHeight / smallest);
        }

        minSpanX = Math.min(minSpanX, LauncherSettings.COLUMN_NUM);
        minSpanY = Math.min(minSpanY, LauncherSettings.ROW_NUM);

        return new int[] {
                minSpanX, minSpanY
        };
    }

    /**
     * Same calculation as estimateSpan but from minResizeWidth and minResizeHeight, giving the
     * smallest span the widget can be resized to.
     */
    public static int[] minSpan(AppWidgetProviderInfo info) {
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(G.mLauncherApp, info.provider,
                null);
        final int minWidth = padding.left + padding.right + info.minResizeWidth;
        final int minHeight = padding.top + padding.bottom + info.minResizeHeight;
        int minSpanX = 1;
        int minSpanY = 1;
        if (info != null) {
            final float actualWidth = G.sRes.getDimensionPixelSize(R.dimen.workspace_cell_width);
            final float actualHeight = G.sRes.getDimensionPixelSize(R.dimen.workspace_cell_height);

            final float smallest = Math.min(actualWidth, actualHeight);

            minSpanX = (int)Math.ceil(minWidth / smallest);
            minSpanY = (int)Math.ceil(minHeight / smallest);
        }

        minSpanX = Math.min(minSpanX, LauncherSettings.COLUMN_NUM);
        minSpanY = Math.min(minSpanY, LauncherSettings.ROW_NUM);

        return new int[] {
                minSpanX, minSpanY
        };
    }

    @Override
    public String toString() {
        String str = "Widget widgetId =" + mWidgetID + ",id=" + mId + ",screen=" + mScreen
                + ",cellX = " + mCellX + ",cellY=" + mCellY + ",spanX=" + mSpanX + ",spanY="
                + mSpanY + ",container=" + mContainer + ",widgetInfo=" + mWidgetInfo;
        return str;
    }

}
