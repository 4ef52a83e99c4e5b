/*
 * Describes a grid item that shows an icon under an empty title and writes its position, span,
 * type, intent, container and title into an ActiveRecord through the fields it inherits from
 * GnBasicInfo. Both startActivity overloads do nothing.
 */
package com.obtatec.launcher.sview;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.ActiveRecord;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.StartActivity;

public class AddApp2SuperFolderPattern extends GnBasicInfo implements StartActivity {
    
    public CDrawable mIcon;
    public CharSequence mTitle;
    public Uri mUri;
    public Intent mIntent;

    public static final int INVALIDATE_ID = -1;
    

    /**
     * One parsed Uri backs both the ActiveRecord and the ACTION_VIEW intent, so the stored
     * "intent" column comes from it. The title starts as an empty string, so getTitle never sees
     * null.
     */
    public AddApp2SuperFolderPattern(CDrawable drawable) {
        mIcon = drawable;
        mTitle = "";
        mUri = Uri.parse(" ");
        mAR = new ActiveRecord(G.mLauncherApp.getContentResolver(), mUri);
        mItemType = 2000;
        mIntent = new Intent(Intent.ACTION_VIEW, mUri);
    }
    
    /**
     * Availability depends only on whether G.isDefaultIcon reports the icon as the default one.
     */
    public boolean isAvailable() {
        return !G.isDefaultIcon(mIcon);
    }

    @Override
    public CDrawable getIcon() {
        return mIcon;
    }
    
    @Override
    public String getTitle() {
        return mTitle.toString();
    }

    @Override
    public void saveToActiveRecord() {
        ActiveRecord AR = mAR;
        AR.put("_id", mId);
        AR.put("screen", mScreen);
        AR.put("cellX", mCellX);
        AR.put("cellY", mCellY);
        AR.put("spanX", mSpanX);
        AR.put("spanY", mSpanY);
        AR.put("itemType", mItemType);
        AR.put("intent", mIntent.toUri(0));
        AR.put("container", mContainer);
        AR.put("title", getTitle());
    }

    /**
     * Copies the fields into the record, saves it, clears it, and only then reads the id back into
     * mId, so mId takes whatever id the record reports after the save.
     */
    private boolean persist() {
        saveToActiveRecord();
        ActiveRecord AR = mAR;
        final boolean ok = AR.save();
        AR.clear();
        mId = AR.getId();
        return ok;
    }

    @Override
    public void startActivity() {
        
    }

    @Override
    public void startActivity(Rect rect) {
        
    }
}
