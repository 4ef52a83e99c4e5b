/*
 * GnLauncherPreference, the settings screen the launcher's menu opens: its switches reach G and
 * the desktop (desktop loop wraps the last page to the first), turning wallpaper scrolling off
 * keeps the wallpaper where the current page put it, and the screen shows the stored choices.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /** The launcher's "Settings" menu item (GNLauncherActivity.MENU_DESKTOP_SETTINGS). */
    static final int MENU_DESKTOP_SETTINGS = 5;

    /** Opens the settings screen from the launcher's menu, as the user does. */
    static ActivityController<GnLauncherPreference> openSettings(GNLauncherActivity launcher) {
        assertTrue(shadowOf(launcher).clickMenuItem(MENU_DESKTOP_SETTINGS));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GnLauncherPreference.class.getName(), started.getComponent().getClassName());
        // setup brings the screen to resumed, so its preference list is built before rows are
        // tapped.
        return Robolectric.buildActivity(GnLauncherPreference.class, started).setup();
    }

    /** Taps the row of the preference with this key in the settings list. */
    static void tapPreference(GnLauncherPreference settings, String key) {
        ListView list = settings.getListView();
        // The adapter lists the Preference objects in screen order; only the row whose key matches
        // is tapped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getView builds a row for the click, so the preference can be tapped even when
                // its row is not laid out.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Fails with the missing key instead of tapping nothing.
        throw new AssertionError("no preference " + key);
    }

    @After
    public void closeLauncher() {
        TestPhone.stop();
    }

    @Test
    public void switchesReachTheLauncherAndDesktopLoopWraps() {
        GNLauncherActivity launcher = TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        ActivityController<GnLauncherPreference> settings = openSettings(launcher);
        // Each tap flips one switch: as the asserts show, desktop loop and main menu loop end on,
        // gesture up ends off.
        tapPreference(settings.get(), GnLauncherPreference.PF_DESKTOP_LOOP);
        tapPreference(settings.get(), GnLauncherPreference.PF_MAIN_MENU_LOOP);
        tapPreference(settings.get(), GnLauncherPreference.PF_GESTURE_UP);
        // The settings screen is closed and the looper settled before G and the desktop are
        // checked.
        settings.pause().stop().destroy();
        TestPhone.settle();

        assertTrue(G.mIsDeskTopLoop);
        assertTrue(G.mIsMainMenuLoop);
        assertFalse(G.mIsGestureUp);
        // Gesture down was not tapped and must still be on.
        assertTrue(G.mIsGestureDown);
        SharedPreferences sp = launcher.getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0);
        assertTrue(sp.getBoolean(GnLauncherPreference.PF_DESKTOP_LOOP, false));
        assertFalse(sp.getBoolean(GnLauncherPreference.PF_GESTURE_UP, true));

        // Swipes right to left until the last page; one more must wrap to page 0, then a
        // left-to-right swipe must wrap back to the last page.
        int last = desktop.getPageCount() - 1;
        while (desktop.getCurPageIndex() < last) {
            TestPhone.swipe(600, 640, 100, 640);
        }
        TestPhone.swipe(600, 640, 100, 640);
        assertEquals(0, desktop.getCurPageIndex());
        TestPhone.swipe(100, 640, 600, 640);
        assertEquals(last, desktop.getCurPageIndex());
    }

    @Test
    public void wallpaperScrollingOffKeepsTheCurrentPagesOffset() {
        GNLauncherActivity launcher = TestPhone.start();
        int page = G.getCurScreenIndex();
        int count = G.getScreenCount();
        ActivityController<GnLauncherPreference> settings = openSettings(launcher);
        tapPreference(settings.get(), GnLauncherPreference.PF_WALLPAPER_SCROLLING);
        settings.pause();

        assertFalse(G.mIsWallpaperScroll);
        // The page as a fraction of the page range: page 2 of 5 pages gives 2 / 4 = 0.5.
        float pos = page / (float) (count - 1);
        assertEquals(pos, G.mCloseWallpaperScrollPosX, 0.0001f);
        SharedPreferences sp = launcher.getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0);
        // The same fraction must also be stored; the default of -1 cannot match, so a missing
        // value fails.
        assertEquals(pos, sp.getFloat(GnLauncherPreference.PF_WALLPAPWE_POS, -1f), 0.0001f);
    }

    @Test
    public void screenShowsTheStoredChoices() {
        GNLauncherActivity launcher = TestPhone.start();
        // commit writes at once, so the settings screen reads these values when it opens.
        launcher.getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0).edit()
                .putString(GnLauncherPreference.PF_DESKTOP_EFFECTS, "4")
                .putBoolean(GnLauncherPreference.PF_DESKTOP_LOOP, true)
                .commit();
        GnLauncherPreference settings = openSettings(launcher).get();

        // Stored effects are 1-based: "4" is the fourth entry.
        CharSequence fourth = settings.getResources().getStringArray(R.array.desktop_effects_entries)[3];
        Preference effects = settings.findPreference(GnLauncherPreference.PF_DESKTOP_EFFECTS);
        // The summary must end with ":" and the label of the fourth entry.
        assertTrue(effects.getSummary().toString(), effects.getSummary().toString().endsWith(":" + fourth));
        // A stored true must show the desktop loop switch as on.
        assertTrue(((SwitchPreference) settings.findPreference(GnLauncherPreference.PF_DESKTOP_LOOP)).isChecked());
    }
}
