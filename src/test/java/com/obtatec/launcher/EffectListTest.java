/*
 * EffectListActivity, started from the settings screen as the launcher starts it: the stored
 * effect is checked, a new pick is stored, returned to the settings screen and used by the next
 * page turn; an unchanged pick or Cancel stores and returns nothing.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obtatec.launcher.effect.EffecterFlipSimple;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.LayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * These tests rely on SettingsTest for opening the settings screen and tapping its rows, and on
 * TestPhone for starting the launcher, settling the looper and swiping.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EffectListTest {
    /** Taps the effect row on the settings screen and opens the activity it starts. */
    static EffectListActivity openEffects(GnLauncherPreference settings) {
        // The tap must make the settings screen start an activity for result; the shadow records
        // that start so its intent can be read back here.
        SettingsTest.tapPreference(settings, GnLauncherPreference.PF_DESKTOP_EFFECTS);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(EffectListActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its list rows and buttons
        // exist before they are tapped.
        return Robolectric.buildActivity(EffectListActivity.class, started.intent).setup().get();
    }

    static void tapRow(EffectListActivity effects, int row) {
        ListView list = (ListView) effects.findViewById(R.id.EffectList);
        // getChildAt counts only laid-out rows, so row is the visible child at that position; the
        // row is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    static String storedEffect(Activity a) {
        SharedPreferences sp = a.getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0);
        // Returns null when no effect has been stored yet.
        return sp.getString(GnLauncherPreference.PF_DESKTOP_EFFECTS, null);
    }

    @After
    public void closeLauncher() {
        TestPhone.stop();
    }

    @Test
    public void pickedEffectIsStoredReturnedAndUsedForTheNextTurn() {
        GNLauncherActivity launcher = TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        ActivityController<GnLauncherPreference> settings = SettingsTest.openSettings(launcher);
        EffectListActivity effects = openEffects(settings.get());
        // The default effect (style 1) is checked.
        assertTrue(((RadioButton) effects.findViewById(0)).isChecked());

        tapRow(effects, 3);
        effects.findViewById(R.id.confirmBtn).performClick();
        assertTrue(effects.isFinishing());
        // Row 3 stores "4": stored effects are the row position plus one.
        assertEquals("4", storedEffect(launcher));
        Intent result = shadowOf(effects).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(effects).getResultCode());
        // The shadow does not pass the result back by itself, so it is handed to the settings
        // screen here, with an intent naming the activity that was started for result.
        shadowOf(settings.get()).receiveResult(
                new Intent(settings.get(), EffectListActivity.class), Activity.RESULT_OK, result);
        // Entry 3 is the label of stored effect "4"; the summary must end with ":" and that label.
        String flip = launcher.getResources().getStringArray(R.array.desktop_effects_entries)[3];
        assertTrue(settings.get().findPreference(GnLauncherPreference.PF_DESKTOP_EFFECTS)
                .getSummary().toString().endsWith(":" + flip));
        // The effecter is checked only after the settings screen pauses and the looper settles,
        // the point where the test expects the launcher to use the new choice.
        settings.pause();
        TestPhone.settle();

        assertTrue(desktop.getEffecter() instanceof EffecterFlipSimple);
        int page = desktop.getCurPageIndex();
        // A swipe from x 600 to x 100 at y 640 runs right to left and must turn exactly one page
        // forward.
        TestPhone.swipe(600, 640, 100, 640);
        assertEquals(page + 1, desktop.getCurPageIndex());
    }

    @Test
    public void unchangedPickOrCancelStoresNothing() {
        GNLauncherActivity launcher = TestPhone.start();
        // commit writes at once, so the settings screen and the effect list see "2" when they
        // open.
        launcher.getSharedPreferences(GnLauncherPreference.PREFERENCE_NAME, 0).edit()
                .putString(GnLauncherPreference.PF_DESKTOP_EFFECTS, "2").commit();
        ActivityController<GnLauncherPreference> settings = SettingsTest.openSettings(launcher);

        EffectListActivity effects = openEffects(settings.get());
        // Stored "2" checks row 1.
        assertTrue(((RadioButton) effects.findViewById(1)).isChecked());
        tapRow(effects, 5);
        // Leaving row 5 and returning to row 1 ends on the stored choice, so confirm must finish
        // without a result.
        tapRow(effects, 1);
        effects.findViewById(R.id.confirmBtn).performClick();
        assertTrue(effects.isFinishing());
        assertNull(shadowOf(effects).getResultIntent());

        // A second effect list is opened because the first one is finishing.
        effects = openEffects(settings.get());
        tapRow(effects, 5);
        effects.findViewById(R.id.cancelBtn).performClick();
        assertTrue(effects.isFinishing());
        assertNull(shadowOf(effects).getResultIntent());
        // Neither the unchanged confirm nor Cancel wrote the preference.
        assertEquals("2", storedEffect(launcher));
    }
}
