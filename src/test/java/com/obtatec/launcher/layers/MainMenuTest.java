/*
 * The main menu as a user meets it: opened from the hot seat's main-menu button, it shows every
 * installed app on its pages (apps in its folders included), turns pages on a swipe (wrapping
 * past the last page only with the loop setting on), launches a tapped app, offers its option
 * list (shorter in the operator's build) from the tab bar's menu button or the menu key (the
 * options menu) or, in its own style, as the GnMenuListLayer, and goes back to the desktop on
 * the back key (closing the option list first).
 */
package com.obtatec.launcher.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.GnMainMenu;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
    /** Apps beyond the default ones, so that the main menu needs a second page. */
    static final int EXTRA_APPS = 8;

    @Rule
    public TemporaryFolder mConfDir = new TemporaryFolder();

    private final String mSystemConfPath = G.sProjConfPath;

    @After
    public void tearDown() {
        G.sMainMenuLayerMenuOwnStyle = false;
        TestPhone.stop();
        G.sProjConfPath = mSystemConfPath;
        LauncherSettings.loadLauncherSettings();
    }

    /** Installs the extra apps, starts the launcher and taps the hot seat's main-menu button. */
    static GNLauncherActivity startAndOpenMainMenu() {
        for (int i = 0; i < EXTRA_APPS; i++) {
            TestPhone.installApp("com.example.app" + i, "com.example.app" + i + ".Main", "Extra " + i);
        }
        GNLauncherActivity launcher = TestPhone.start();
        for (SView sv : LayerManager.getHotseatLayer().getItemSViews()) {
            if (sv.getInfo() instanceof GnMainMenu) {
                TestPhone.tapView(sv);
            }
        }
        return launcher;
    }

    static MainMenuLayer mainMenu() {
        return LayerManager.getCategoryMainMenuLayer().getMainMenu();
    }

    static void addClass(HashSet<String> classes, GnBasicInfo info) {
        if (info instanceof Folder) {
            Folder folder = (Folder) info;
            for (int i = 0; i < folder.getSize(); i++) {
                addClass(classes, (GnBasicInfo) folder.getItem(i));
            }
        } else {
            classes.add(info.getIntent().getComponent().getClassName());
        }
    }

    static void assertOnDesktop() {
        assertFalse(LayerManager.getCategoryMainMenuLayer().isVisible());
        assertTrue(LayerManager.getDesktopLayer().isVisible());
        assertTrue(LayerManager.getHotseatLayer().isVisible());
    }

    @Test
    public void hotSeatButtonShowsEveryInstalledAppOnTheMainMenuPages() {
        startAndOpenMainMenu();
        assertTrue(LayerManager.getCategoryMainMenuLayer().isVisible());
        assertFalse(LayerManager.getDesktopLayer().isVisible());

        MainMenuLayer menu = mainMenu();
        // 9 apps, the Tools folder and the Media super folder (app_position), then 8 more apps:
        // 19 items on pages of 4x4.
        assertEquals(2, menu.getPageCount());
        HashSet<String> shown = new HashSet<String>();
        for (int p = 0; p < menu.getPageCount(); p++) {
            for (SView sv : ((SGridSView) menu.getPage(p)).getAllSViews()) {
                addClass(shown, (GnBasicInfo) sv.getInfo());
            }
        }
        HashSet<String> installed = new HashSet<String>();
        for (String[] app : TestPhone.APPS) {
            installed.add(app[1]);
        }
        for (int i = 0; i < EXTRA_APPS; i++) {
            installed.add("com.example.app" + i + ".Main");
        }
        assertEquals(installed, shown);
    }

    @Test
    public void swipeTurnsToTheNextPageWhoseAppsStartOnTap() {
        GNLauncherActivity launcher = startAndOpenMainMenu();
        MainMenuLayer menu = mainMenu();
        assertEquals(0, menu.getCurPageIndex());

        TestPhone.swipe(600, 600, 100, 600);
        assertEquals(1, menu.getCurPageIndex());

        SView app = ((SGridSView) menu.getPage(1)).getAllSViews().get(0);
        TestPhone.tapView(app);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(((GnBasicInfo) app.getInfo()).getIntent().getComponent(), started.getComponent());
    }

    @Test
    public void swipePastTheLastPageWrapsOnlyWithTheLoopSetting() {
        startAndOpenMainMenu();
        MainMenuLayer menu = mainMenu();
        G.mIsMainMenuLoop = false;
        TestPhone.swipe(600, 600, 100, 600);
        TestPhone.swipe(600, 600, 100, 600);
        assertEquals(1, menu.getCurPageIndex());

        // What the settings' main-menu-loop switch sets, taken up on the next turn.
        G.mIsMainMenuLoop = true;
        TestPhone.swipe(600, 600, 100, 600);
        assertEquals(0, menu.getCurPageIndex());
        TestPhone.swipe(100, 600, 600, 600);
        assertEquals(1, menu.getCurPageIndex());
    }

    /** Taps the tab bar's menu button; answers the option list's titles and starts row i. */
    static Intent optionListStarts(GNLauncherActivity launcher, String titles, int i) {
        TabContainerLayer tabs = (TabContainerLayer) LayerManager.getCategoryMainMenuLayer()
                .getTabContainerLayer();
        // The tab bar holds the title, the search button and the menu button.
        TestPhone.tapView(tabs.getChildAt(2));

        Menu options = shadowOf(launcher).getOptionsMenu();
        assertNotNull(options);
        ArrayList<String> shown = new ArrayList<String>();
        for (int k = 0; k < options.size(); k++) {
            shown.add(options.getItem(k).getTitle().toString());
        }
        assertEquals(titles, shown.toString());

        assertTrue(shadowOf(launcher).clickMenuItem(options.getItem(i).getItemId()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void menuButtonOpensOptionListWhoseSettingsItemOpensSettings() {
        GNLauncherActivity launcher = startAndOpenMainMenu();
        Intent started = optionListStarts(launcher, "[New folder, Wallpaper, Manage apps, Settings]", 3);
        assertEquals("android.settings.SETTINGS", started.getAction());
    }

    @Test
    public void operatorBuildListsAppManagerThenSettingsEachOpeningItsOwn() throws IOException {
        // The operator's build carries a project config.xml that turns its option list on.
        File conf = mConfDir.newFile("config.xml");
        Files.write(conf.toPath(),
                "<resources><bool name=\"bEnableUnicomeSpec\">true</bool></resources>".getBytes());
        G.sProjConfPath = mConfDir.getRoot().getPath();
        LauncherSettings.loadLauncherSettings();
        GNLauncherActivity launcher = startAndOpenMainMenu();

        Intent started = optionListStarts(launcher, "[Manage apps, Settings]", 0);
        assertEquals("com.obtatec.clean.ManagerApplication", started.getComponent().getClassName());
        started = optionListStarts(launcher, "[Manage apps, Settings]", 1);
        assertEquals("android.settings.SETTINGS", started.getAction());
    }

    @Test
    public void menuKeyOpensTheOptionList() {
        GNLauncherActivity launcher = startAndOpenMainMenu();

        TestPhone.pressKey(launcher, KeyEvent.KEYCODE_MENU);

        Menu options = shadowOf(launcher).getOptionsMenu();
        assertNotNull(options);
        assertEquals("New folder", options.getItem(0).getTitle().toString());
    }

    @Test
    public void ownStyleListRowCreatesFolderAndBackClosesListThenMenu() {
        GNLauncherActivity launcher = startAndOpenMainMenu();
        G.sMainMenuLayerMenuOwnStyle = true;
        CategoryMainMenuLayer category = LayerManager.getCategoryMainMenuLayer();
        GnMenuListLayer list = category.getMenuListLayer();
        TabContainerLayer tabs = (TabContainerLayer) category.getTabContainerLayer();

        TestPhone.tapView(tabs.getChildAt(2));
        assertTrue(list.isVisible());
        TestPhone.tapView(list.getItem(0));
        assertFalse(list.isVisible());
        SView first = ((SGridSView) mainMenu().getPage(0)).getSView(0, 0);
        assertTrue(first.getInfo() instanceof UserFolder);

        TestPhone.tapView(tabs.getChildAt(2));
        assertTrue(list.isVisible());
        TestPhone.pressKey(launcher, KeyEvent.KEYCODE_BACK);
        assertFalse(list.isVisible());
        assertTrue(category.isVisible());
        TestPhone.pressKey(launcher, KeyEvent.KEYCODE_BACK);
        assertOnDesktop();
    }
}
