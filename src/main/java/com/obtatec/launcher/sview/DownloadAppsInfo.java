/*
 * Holds a downloaded app's title, folder title and icon. setIcon builds the icon by merging the
 * given icon's bitmap with a mask resource, then passes the result through DataModel.trayDispose.
 * A static map keyed by string holds instances for the whole process and is exposed through
 * getDownloadApppsMap. Construction wires one Uri into both an ActiveRecord and an ACTION_VIEW
 * intent, and saveToActiveRecord writes nothing into the record.
 */
package com.obtatec.launcher.sview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.utils.ImageUtil;

import java.util.HashMap;

public class DownloadAppsInfo extends GnBasicInfo {

    public Uri mUri;
    public Intent mIntent;
    public CharSequence mTitle;
    public CDrawable mIcon;
    public CharSequence mFolderTitle;
    
    public static final int INVALIDATE_ID = -1;
    /**
     * Static and handed out by reference, so every caller shares and changes the same map for as
     * long as the class is loaded.
     */
    private static HashMap<String, DownloadAppsInfo> mDownloadAppsMap = new HashMap<String, DownloadAppsInfo>();
    
    public DownloadAppsInfo() {
        mUri = Uri.parse(" ");
        mAR = new ActiveRecord(G.mLauncherApp.getContentResolver(), mUri);
        mItemType = 2000;
        mIntent = new Intent(Intent.ACTION_VIEW, mUri);
    }
    
    public static HashMap<String, DownloadAppsInfo> getDownloadApppsMap() {
        return mDownloadAppsMap;
    }
    
    public boolean isAvailable() {
        return !G.isDefaultIcon(mIcon);
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }
    
    @Override
    public String getTitle() {
        // mTitle starts as null, so setTitle must run before this. getFolderTitle has the same
        // rule for setFolderTitle.
        return mTitle.toString();
    }
    
    public void setIcon(CDrawable icon) {
        // The given icon must supply a bitmap. The mask is decoded from resources again on every
        // call.
        Bitmap background = icon.getBitmap();
        Bitmap mask = BitmapFactory.decodeResource(G.sRes, R.drawable.gn_icon_press_above_mask);
        Bitmap bsFinal = ImageUtil.mergeBitmap(background, mask);
        CDrawable cIcon = new CDrawable(bsFinal);
        this.mIcon = DataModel.trayDispose(null, cIcon);
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }
    
    public String getFolderTitle() {
        return mFolderTitle.toString();
    }
    
    public void setFolderTitle(String title) {
        this.mFolderTitle = title;
    }
    
    @Override
    public void saveToActiveRecord() {
        ActiveRecord AR = mAR;

    }

    /**
     * Saves, clears, and then reads the record's id into mId. Because saveToActiveRecord writes no
     * fields, only what the record already holds gets saved.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord AR = mAR;
        final boolean ok = AR.save();
        AR.clear();
        mId = AR.getId();
        return ok;
    }

}
