/*
 * The mini desktop (screen overview) as a user meets it: opened from the options menu's
 * "thumbnails", its "add" tile adds a screen, a tile's delete corner removes a screen (an empty one
 * at once, one with items after a confirmation, and the items of later screens move down), its
 * home marker makes it the home screen, and a tile dragged to another place reorders the screens.
 * The count and home screen are kept in the launcherPreference file, the items' screens in the
 * launcher's provider.
 */
package com.obtatec.launcher.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.sview.AddMiniItemImageSView;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.MiniItemImageSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MiniDesktopTest {
    GNLauncherActivity mActivity;
    Mini2DesktopLayer mMini;

    SharedPreferences prefs() {
        return mActivity.getSharedPreferences("launcherPreference", 0);
    }

    /** The provider's rows on one screen, each as its title and intent. */
    HashSet<String> titlesOnScreen(int screen) {
        HashSet<String> out = new HashSet<String>();
        Cursor c = mActivity.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[] {"title", "intent"}, "screen=?", new String[] {String.valueOf(screen)},
                null);
        while (c.moveToNext()) {
            out.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return out;
    }

    /** Taps a tile at (fx, fy), given as fractions of its size. */
    static void tapTile(SView tile, float fx, float fy) {
        int[] loc = new int[2];
        tile.getLocationInWindow(loc);
        TestPhone.tap(loc[0] + tile.getW() * fx, loc[1] + tile.getH() * fy);
    }

    static void tapDeleteCorner(SView tile) {
        int[] loc = new int[2];
        tile.getLocationInWindow(loc);
        TestPhone.tap(loc[0] + tile.getW() - 20, loc[1] + 15);
    }

    @Before
    public void setUp() {
        mActivity = TestPhone.start();
        Menu menu = new RoboMenu(mActivity);
        mActivity.onPrepareOptionsMenu(menu);
        MenuItem thumbnails = null;
        for (int i = 0; i < menu.size(); i++) {
            if (mActivity.getString(R.string.menu_desktop_thumbnail)
                    .equals(menu.getItem(i).getTitle().toString())) {
                thumbnails = menu.getItem(i);
            }
        }
        shadowOf(mActivity).clickMenuItem(thumbnails.getItemId());
        TestPhone.settle();
        mMini = LayerManager.getMini2DesktopLayer();
        assertNotNull(mMini);
        assertEquals(Mini2DesktopLayer.MINI_DESKTOP_NORMAL, Mini2DesktopLayer.sStatus);
    }

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    @Test
    public void addTileAddsAScreenAndSavesTheCount() {
        int count = G.getScreenCount();
        TestPhone.tapView(mMini.getChildAt(mMini.getChildCount() - 1));

        assertEquals(count + 1, G.getScreenCount());
        assertEquals(count + 1, prefs().getInt("screenTotal", 0));
        assertEquals(count + 2, mMini.getChildCount());
        assertTrue(mMini.getChildAt(count) instanceof MiniItemImageSView);
        assertTrue(mMini.getChildAt(count + 1) instanceof AddMiniItemImageSView);
    }

    @Test
    public void deletingAScreenWithItemsAsksFirstAndMovesLaterScreensDown() {
        int count = G.getScreenCount();
        int home = G.mHomeScreen;
        HashSet<String> onHome = titlesOnScreen(home);
        HashSet<String> afterHome = titlesOnScreen(home + 1);
        assertTrue(onHome.toString().contains("com.android.settings/"));
        tapDeleteCorner(mMini.getChildAt(home));
        // The screen has items: nothing is deleted before the user confirms.
        assertEquals(count, G.getScreenCount());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.settle();

        assertEquals(count - 1, G.getScreenCount());
        assertEquals(count - 1, prefs().getInt("screenTotal", 0));
        assertEquals(afterHome, titlesOnScreen(home));
        // The deleted screen was the home screen, so screen 0 becomes home.
        assertEquals(0, G.mHomeScreen);
        assertEquals(0, prefs().getInt("home_screenNum", -1));
        assertEquals(count, mMini.getChildCount());
    }

    @Test
    public void homeMarkerMakesATileTheHomeScreen() {
        tapTile(mMini.getChildAt(0), 0.5f, 0.97f);

        assertEquals(0, G.mHomeScreen);
        assertEquals(0, prefs().getInt("home_screenNum", -1));
    }

    @Test
    public void draggingATileReordersTheScreens() {
        int home = G.mHomeScreen;
        HashSet<String> onHome = titlesOnScreen(home);
        HashSet<String> onFirst = titlesOnScreen(0);
        SView homeTile = mMini.getChildAt(home);
        SView firstTile = mMini.getChildAt(0);
        int[] from = new int[2];
        homeTile.getLocationInWindow(from);
        int[] to = new int[2];
        firstTile.getLocationInWindow(to);
        TestPhone.longPressDrag(from[0] + homeTile.getW() / 2, from[1] + homeTile.getH() / 2,
                to[0] + 30, to[1] + firstTile.getH() / 2);

        // The home screen's items now stand on screen 0, the old screen 0's on screen 1, and
        // the home screen moved with its tile.
        assertEquals(onHome, titlesOnScreen(0));
        assertEquals(onFirst, titlesOnScreen(1));
        assertEquals(0, G.mHomeScreen);
        assertEquals(0, prefs().getInt("home_screenNum", -1));
        boolean settingsOnFirst = false;
        for (SView sv : ((SGridSView) LayerManager.getDesktopLayer().getPage(0)).getAllSViews()) {
            settingsOnFirst |= sv.getInfo() instanceof GnBasicInfo
                    && "Settings".equals(((GnBasicInfo) sv.getInfo()).getTitle());
        }
        assertTrue(settingsOnFirst);
    }
}
