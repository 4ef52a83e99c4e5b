/*
 * Shows the desktop transition effects as a list of rows, each with an icon, a title and a radio
 * button, and lets the user pick one. The current choice is read from the launcherPreference
 * store, where effects are saved as 1-based strings. It is held as a 0-based position in
 * mNewPosition, which both the adapter's radio listeners and the list's item clicks move. Confirm
 * writes a changed value back, notifies through G.mNotification and returns it to the caller as an
 * extra. Cancel and the back icon close the screen without saving.
 */
package com.obtatec.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;

public class EffectListActivity extends Activity {
    
    private final String TAG = "EffectListActivity";
    private ListView mListView;
    private String[] mTitles;
    private int[] mImgIds;
    private final String CUR_EFFECT_VALUE = "curEffectValue";
    private final String NEW_EFFECT_VALUE = "newEffectValue";
    /**
     * mNewPosition is the row currently checked and mOldPosition the row checked when the screen
     * opened. Confirm compares the two, so re-picking the original effect saves nothing.
     */
    private int mNewPosition = -1;
    private int mOldPosition = -1;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate-->");
        // The theme and the no-title feature are applied before super.onCreate and setContentView,
        // since window features must be requested before any content is added.
        boolean isWhiteTheme = G.isSystemThemeWhite;
        if (isWhiteTheme) {
            setTheme(R.style.Theme_Launcher_Preference_Light);
        } else {
            setTheme(R.style.Theme_Launcher_Preference_Black);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.effects_list_layout);
        ImageButton backButton = (ImageButton) findViewById(R.id.back_desktop_icon);
        if (isWhiteTheme) {
            backButton.setBackgroundResource(R.drawable.icon_bg_light);
        }
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Titles and icon names are parallel resource arrays, and getView reads both at the same
        // position, so the two arrays are expected to be equally long. Icon names are resolved to
        // drawable ids by name at runtime; a name that resolves to 0 leaves its slot at 0.
        mTitles = G.sRes.getStringArray(R.array.desktop_effects_entries);
        String[] iconNames = G.sRes.getStringArray(R.array.desktop_effects_icons);
        final int count = iconNames.length;
        final Resources resources = getResources();
        final String pkgName = getPackageName();
        mImgIds = new int[count];
        for (int i = 0; i < count; i++) {
            final int res = resources.getIdentifier(iconNames[i],
                    "drawable", pkgName);

            if (res != 0) {
                mImgIds[i] = res;
            }
        }

        // The stored effect is 1-based, so a stored "3" selects row 2. A non-numeric stored value
        // makes Integer.valueOf throw.
        String curEffect = getCurEffect();
        mNewPosition = Integer.valueOf(curEffect) - 1;
        mOldPosition = Integer.valueOf(curEffect) - 1;
        Log.d(TAG, "onCreate-->mCurPosition = " + mNewPosition);

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result and the preference are written only when the selection changed.
                // Otherwise no result is set, and the caller gets null data. The value is saved as
                // position + 1, so row 0 is stored as "1".
                if (mOldPosition != mNewPosition) {
                    Intent intent = new Intent();
                    intent.putExtra(NEW_EFFECT_VALUE, mNewPosition);
                    setResult(RESULT_OK, intent);
                    SharedPreferences sp = getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(GnLauncherPreference.PF_DESKTOP_EFFECTS, String.valueOf(mNewPosition + 1));
                    editor.commit();
                    // Listeners registered under 8192L get the same 1-based string that was just
                    // committed.
                    G.mNotification.setAndNotify(DataModel.EF_Desktop_Setting_DesktopEffects_Changed,
                            String.valueOf(mNewPosition + 1));
                }
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.EffectList);
        EffectListAdapter adapter = new EffectListAdapter(mTitles, mImgIds);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.d(TAG, "mListView-->onItemClick-->position = " + position + "; mCurPosition = " + mNewPosition);
                // A row click checks the radio button whose view id equals the position. That
                // check fires the adapter's change listener, which unchecks the previous button
                // and updates mNewPosition. If the row's button is not currently in the view tree,
                // the click changes nothing.
                if (position != mNewPosition) {
                    // Each item's radio button carries its position as view id
                    RadioButton tempButton = (RadioButton) findViewById(position);
                    if (tempButton != null) {
                        tempButton.setChecked(true);
                        mNewPosition = position;
                    }
                }
            }
        });
    }

    /**
     * Builds the rows and keeps one radio button checked across rows that share no RadioGroup.
     * mTemp holds the position whose button is checked, starting from the activity's mNewPosition.
     */
    public class EffectListAdapter extends BaseAdapter {
        String[] mTitles;
        int[] mImgs;
        int mTemp = -1;
        View[] mItemViews;

        public EffectListAdapter(String[] itemTitles, int[] itemImgs) {
            Log.d(TAG, "EffectListAdapter-->");
            mTitles = itemTitles;
            mImgs = itemImgs;
            mTemp = mNewPosition;
        }

        public int getCount() {
            Log.d(TAG, "getCount-->");
            // The row count comes from the titles array alone.
            return mTitles.length;
        }

        public Object getItem(int position) {
            Log.d(TAG, "getItem-->position = " + position);
            return null;
        }

        public long getItemId(int position) {
            Log.d(TAG, "getItemId-->position = " + position + "; mTemp = " + mTemp);
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            Log.d(TAG, "getView-->position = " + position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is ignored. Each button is
            // therefore fresh and gets its id and listener set below.
            View view = inflater.inflate(R.layout.effects_item_list, null);

            ImageView itemImg = (ImageView) view
                    .findViewById(R.id.itemImage);
            TextView itemText = (TextView) view
                    .findViewById(R.id.itemTitle);
            RadioButton radioBtn = (RadioButton) view
                    .findViewById(R.id.itemRadioBtn);

            itemText.setText(mTitles[position]);
            itemImg.setImageResource(mImgs[position]);

            // Using the position as the view id lets the activity find a row's button with
            // findViewById(position).
            radioBtn.setId(position);
            radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    Log.d(TAG, "getView-->buttonView id = " + buttonView.getId() + "; mTemp = " + mTemp);
                    // The listener runs on both check and uncheck events, with no test of
                    // isChecked. When a different button changes, the tracked button is unchecked
                    // first. Its own callback then sees its id equal to mTemp and does nothing.
                    // Tracking then moves to the new id.
                    if (mTemp != buttonView.getId()) {
                        RadioButton btn = (RadioButton) findViewById(mTemp);
                        
                        if (btn != null) {
                            btn.setChecked(false);
                        }

                        mTemp = buttonView.getId();
                        mNewPosition = mTemp;
                    }
                    
                }
            });
            
            // Rebinding the tracked row re-checks its button. The listener is already attached,
            // but mTemp equals the id, so the callback is a no-op.
            if (mTemp == position) {
                Log.d(TAG, "getView-->mTemp == position = " + mTemp);
                mNewPosition = mTemp;
                radioBtn.setChecked(true);
            }

            return view;
        }

    }
    
    /**
     * Falls back to LauncherSettings.DESKTOP_EFFECT_TYPE when no effect has been stored yet.
     */
    private String getCurEffect() {
        SharedPreferences sp = getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0);
        String curEffect = sp.getString(GnLauncherPreference.PF_DESKTOP_EFFECTS, LauncherSettings.DESKTOP_EFFECT_TYPE);
        return curEffect;
    }
    
    @Override 
    protected void onPause() {
        Log.d(TAG, "onPause-->mCurPosition = " + mNewPosition);
        super.onPause();
    }
}
