/*
 * Launcher settings screen backed by the launcherPreference shared-preferences file. onCreate
 * loads each switch and the effect list from that file and keeps both an old and a current copy of
 * each value. onPreferenceChange and onActivityResult update the current copies. onPause pushes
 * only the settings whose values differ into G. The desktop effect is chosen in EffectListActivity
 * rather than in the list dialog, and the choice comes back through onActivityResult.
 */
package com.obtatec.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.obtatec.launcher.layers.WallpaperProxy;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

public class GnLauncherPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private SwitchPreference mWallpaperScrolling;
    private SwitchPreference mDeskTopLoop;
    private SwitchPreference mGestureUp;
    private SwitchPreference mGestureDown;
    private ListPreference mDesktopEffects;
    /**
     * These keys and the file name are shared with EffectListActivity, which reads and writes
     * PF_DESKTOP_EFFECTS in the same file.
     */
    public final static String PREFERENCE_NAME = "launcherPreference";
    public final static String PF_DESKTOP_LOOP = "desktop_loop";
    public final static String PF_MAIN_MENU_LOOP = "main_menu_loop";
    public final static String PF_GESTURE_UP = "gesture_up";
    public final static String PF_GESTURE_DOWN = "gesture_down";
    public final static String PF_WALLPAPER_SCROLLING = "wallpaper_scrolling";
    public final static String PF_WALLPAPWE_POS = "wallpaper_pos";
    public final static String PF_TAO_BAO_MARKET_SCREEN = "taobao_market_home";
    public final static String PF_DEFAULT_SCREEN = "home_screenNum";
    public final static String PF_SCTEEN_TOTAL = "screenTotal";
    public final static String PF_DESKTOP_EFFECTS = "desktopEffects";
    /**
     * The mOld values are set only in onCreate, so every onPause compares against the values the
     * screen opened with.
     */
    private boolean mOldDLValue;
    private boolean mOldWSValue;
    private boolean mOldGUValue;
    private boolean mOldGDValue;
    private boolean mCurDLValue;
    private boolean mCurWSValue;
    private boolean mCurGUValue;
    private boolean mCurGDValue;
    private String mOldEffectValue;
    private String mCurEffectValue;
    private final String CUR_EFFECT_VALUE = "curEffectValue";
    private final String NEW_EFFECT_VALUE = "newEffectValue";
    /**
     * Set by any preference edit or returned effect, and onPause skips all work while it is false.
     */
    private boolean mIsChange = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        boolean isWhiteTheme = G.isSystemThemeWhite;
        if (isWhiteTheme) {
            setTheme(R.style.Theme_Launcher_Preference_Light);
        } else {
            setTheme(R.style.Theme_Launcher_Preference_Black);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_customize_layout);
        // The file name must be set before addPreferencesFromResource, so the preferences bind to
        // and persist into launcherPreference rather than the default file.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        addPreferencesFromResource(R.xml.launcher_settings_preference);
        getListView().setItemsCanFocus(true);

        ImageButton btnBack = (ImageButton) findViewById(R.id.back_desktop_icon);
        if (isWhiteTheme) {
            btnBack.setBackgroundResource(R.drawable.icon_bg_light);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        mWallpaperScrolling = (SwitchPreference) findPreference(PF_WALLPAPER_SCROLLING);
        mDeskTopLoop = (SwitchPreference) findPreference(PF_DESKTOP_LOOP);
        mGestureUp = (SwitchPreference) findPreference(PF_GESTURE_UP);
        mGestureDown = (SwitchPreference) findPreference(PF_GESTURE_DOWN);
        mDesktopEffects = (ListPreference) findPreference(PF_DESKTOP_EFFECTS);

        CharSequence[] effects = mDesktopEffects.getEntries();

        Log.d("xa", "mDesktopEffects.getValue()=" + mDesktopEffects.getValue()
                + "effects.size=" + effects.length + ";LauncherSettings.DESKTOP_EFFECT_TYPE="
                + LauncherSettings.DESKTOP_EFFECT_TYPE);

        final SharedPreferences sp = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);

        // Each value falls back to its LauncherSettings default when the key has never been saved.
        mOldDLValue = mCurDLValue = sp.getBoolean(PF_DESKTOP_LOOP,
                LauncherSettings.isDesktopLoop);

        mOldWSValue = mCurWSValue = sp.getBoolean(PF_WALLPAPER_SCROLLING,
                LauncherSettings.bEnableWallpaperScroll);

        mOldGUValue = mCurGUValue = sp.getBoolean(PF_GESTURE_UP,
                LauncherSettings.bEnableGestureUp);
        mOldGDValue = mCurGDValue = sp.getBoolean(PF_GESTURE_DOWN,
                LauncherSettings.bEnableGestureDown);

        mOldEffectValue = mCurEffectValue = sp.getString(PF_DESKTOP_EFFECTS, LauncherSettings.DESKTOP_EFFECT_TYPE);
        // Stored effects are 1-based and list entries are 0-based, so a stored "2" shows
        // effects[1]. A stored value outside 1 to the entry count throws.
        CharSequence effect = effects[Integer.parseInt(mCurEffectValue) - 1];
        mDesktopEffects.setSummary(getResources().getString(R.string.pref_summary_desktop_effects) + ":"
                + effect);
        mDesktopEffects.setValue(mCurEffectValue);

        mDeskTopLoop.setChecked(mCurDLValue);
        mWallpaperScrolling.setChecked(mCurWSValue);
        mGestureUp.setChecked(mCurGUValue);
        mGestureDown.setChecked(mCurGDValue);

        mWallpaperScrolling.setOnPreferenceChangeListener(this);
        mDeskTopLoop.setOnPreferenceChangeListener(this);
        mGestureUp.setOnPreferenceChangeListener(this);
        mGestureDown.setOnPreferenceChangeListener(this);
        mDesktopEffects.setOnPreferenceChangeListener(this);
        findPreference(PF_MAIN_MENU_LOOP).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d("mengqj-effect", "GnLauncherPreference-->onPreferenceChange");
        // Returning true lets the preference save the new value itself; this method only mirrors
        // it. Desktop loop and main-menu loop go to G at once, while the other settings wait for
        // onPause.
        mIsChange = true;
        String key = preference.getKey();
        if (key.equals(PF_WALLPAPER_SCROLLING)) {
            mCurWSValue = (Boolean) newValue;
        } else if (key.equals(PF_DESKTOP_LOOP)) {
            mCurDLValue = (Boolean) newValue;

            G.mIsDeskTopLoop = mCurDLValue;
        } else if (key.equals(PF_MAIN_MENU_LOOP)) {
            G.mIsMainMenuLoop = (Boolean) newValue;
        } else if (key.equals(PF_GESTURE_UP)) {
            mCurGUValue = (Boolean) newValue;
        } else if (key.equals(PF_GESTURE_DOWN)) {
            mCurGDValue = (Boolean) newValue;
        } else if (key.equals(PF_DESKTOP_EFFECTS)) {
            
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // The list preference's own dialog is dismissed if it exists, and the effect screen is
        // started with request code 1 and the current 0-based position. The superclass handler
        // still runs afterwards for every key.
        if (key.equals(PF_DESKTOP_EFFECTS)) {
            // Effects are picked in a separate activity instead of the list dialog
            Dialog dialog = mDesktopEffects.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            Intent intent = new Intent(GnLauncherPreference.this, EffectListActivity.class);
            intent.putExtra(CUR_EFFECT_VALUE, Integer.parseInt(mCurEffectValue) - 1);
            startActivityForResult(intent, 1);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mengqj-effect", "GnLauncherPreference-->onActivityResult");
        // EffectListActivity sets a result only when the selection changed, so cancel or an
        // unchanged pick arrives with null data and is ignored. A missing extra reads as 0, the
        // first effect. The 0-based result is stored as result + 1, so 3 becomes "4".
        if (data != null) {
            mIsChange = true;
            int result = data.getIntExtra(NEW_EFFECT_VALUE, 0);
            Log.d("mengqj-effect", "GnLauncherPreference-->onActivityResult-->result = " + result);

            CharSequence[] effects = mDesktopEffects.getEntries();

            CharSequence effect = effects[result];
            mDesktopEffects.setSummary(getResources().getString(R.string.pref_summary_desktop_effects) + ":"
                    + effect);

            mCurEffectValue = String.valueOf(result + 1);
            Log.d("mengqj-effect", "GnLauncherPreference-->onActivityResult-->mCurEffectValue = " + mCurEffectValue);
            mDesktopEffects.setValue(mCurEffectValue);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes are applied on pause, so they take effect however the screen is left.
        if (mIsChange) {
            if (mOldWSValue != mCurWSValue) {
                G.mIsWallpaperScroll = mCurWSValue;
                // Turning wallpaper scrolling on re-syncs the wallpaper to the current screen, but
                // only once G is initialised.
                if (G.mIsWallpaperScroll) {
                    if (G.mInited) {
                        WallpaperProxy.getInstance().setPageIndex(G.getCurScreenIndex());
                    }
                } else {
                    // Remember the wallpaper offset of the current screen while scrolling is off
                    final SharedPreferences sp = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    if (G.mInited) {
                        int curScreenNum = G.getScreenCount();
                        int curScreenId = G.getCurScreenIndex();

                        float pos = curScreenNum > 1 ? (curScreenId / (float) (curScreenNum - 1)) : 0f;
                        G.mCloseWallpaperScrollPosX = pos;
                        editor.putFloat(PF_WALLPAPWE_POS, pos);
                    }
                    editor.commit();
                }
            }

            // Gesture.handleTrackAction reads these flags on each swipe, so new values apply from
            // the next gesture.
            if (mOldGUValue != mCurGUValue) {
                G.mIsGestureUp = mCurGUValue;
            }
            if (mOldGDValue != mCurGDValue) {
                G.mIsGestureDown = mCurGDValue;
            }

            Debug.m("mOldDLValue=" + mOldDLValue + "mCurDLValue=" + mCurDLValue);

            // G.mIsDeskTopLoop was already set in onPreferenceChange; here the change is also
            // broadcast under 4096L, but only when G is initialised.
            if (mOldDLValue != mCurDLValue) {
                if (G.mInited) {
                    Debug.m("setAndNotify mCurDLValue=" + mCurDLValue);
                    G.mNotification.setAndNotify(
                            DataModel.EF_Desktop_Setting_Desktop_Loop_Changed, Boolean.valueOf(mCurDLValue));
                }

            }
        }

    }
}
