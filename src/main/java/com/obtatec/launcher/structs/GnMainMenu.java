/*
 * Describes a main-menu entry on the launcher grid. from() builds one from an ActiveRecord row,
 * and save and delete go through the same record held in mAR. Unlike the other item types, it
 * writes its fields inside save() itself and does not override saveToActiveRecord, so the base
 * no-op applies there, including during batchSave.
 */
package com.obtatec.launcher.structs;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.utils.debug.Debug;

public class GnMainMenu extends GnBasicInfo {

    public CDrawable mIcon; // Icon
    public CharSequence mTitle;

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }

    @Override
    public String getTitle() {
        // mTitle must be set before this is called; a null title throws NullPointerException, as
        // it also does in save().
        return mTitle.toString();
    }

    public GnMainMenu(ContentResolver cr, Uri uri) {
        this();
        mAR = new ActiveRecord(cr, uri);

    }

    /**
     * Item type 2000 is the default; from() replaces it with the stored value.
     */
    private GnMainMenu() {
        super();
        mItemType = LauncherSettings.Favorites.ITEM_TYPE_MAIN;
    }


    /**
     * The span columns are optional and default to 1 by 1, while screen, cell and itemType are
     * unboxed directly and must be present. The title is not read from the record here.
     */
    public static GnMainMenu from(ActiveRecord ar) {
        final GnMainMenu application = new GnMainMenu();
        application.mId = ar.getId();
        application.mScreen = ar.getAsInteger("screen");
        application.mCellX = ar.getAsInteger("cellX");
        application.mCellY = ar.getAsInteger("cellY");

        Debug.asserts((ar != null && application != null && LauncherSettings.Favorites.class != null),
                "ar=" + ar + ";mainmenu=" + application + ";Favorites=" + LauncherSettings.Favorites.class);
        application.mSpanX = 1;
        application.mSpanY = 1;
        if (ar.getAsInteger("spanX") != null) {
            application.mSpanX = ar.getAsInteger("spanX");
        }
        if (ar.getAsInteger("spanY") != null) {
            application.mSpanY = ar.getAsInteger("spanY");
        }
        application.mItemType = ar.getAsInteger("itemType");
        application.mAR = ar;
        ar.clear();
        return application;
    }


    public boolean save() {
        final ActiveRecord ar = mAR;
        ar.put(BaseColumns._ID, mId);
        ar.put("screen", mScreen);
        ar.put("cellX", mCellX);
        ar.put("cellY", mCellY);
        ar.put("spanX", mSpanX);
        ar.put("spanY", mSpanY);
        ar.put("itemType", mItemType);
        ar.put("title", mTitle.toString());
        // The id is read after saving and clearing, so a newly inserted row's id ends up in mId.
        final boolean result = ar.save();
        ar.clear();
        mId = ar.getId();

        return result;
    }


    public boolean delete() {

        // The cached id must equal the record's id before the row is deleted.
        Debug.asserts(mId == mAR.getId());
        return mAR.delete();

    }

    public String toString() {
        return "mItemType = LauncherSettings.Favorites.ITEM_TYPE_MAIN";
    }

}
