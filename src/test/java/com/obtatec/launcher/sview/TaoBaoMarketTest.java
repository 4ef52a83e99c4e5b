/*
 * The shop page: off unless the project's config.xml switches it on; then one desktop page is
 * the market, a touch on an empty seat opens the shop client, and the shop shortcut the client
 * sends back takes that seat. Ordinary shortcuts keep off the market page.
 */
package com.obtatec.launcher.sview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.InstallShortcutReceiver;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TaoBaoMarketTest {
    @Rule
    public TemporaryFolder mConfDir = new TemporaryFolder();

    private final String mSystemConfPath = G.sProjConfPath;

    /** The launcher's background queries (AsyncTask) run at once, so each test sees their result. */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestPhone.stop();
        G.sProjConfPath = mSystemConfPath;
        LauncherSettings.loadLauncherSettings();
    }

    /** The phone's build carries a project config.xml that turns the market on. */
    void switchMarketOn() throws IOException {
        File conf = mConfDir.newFile("config.xml");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("<resources>\n"
                    + "    <bool name=\"config_enable_taobao_market\">true</bool>\n"
                    + "</resources>\n");
        }
        G.sProjConfPath = mConfDir.getRoot().getPath();
        LauncherSettings.loadLauncherSettings();
    }

    static Intent shortcut(String name, String url, boolean shop) {
        Intent i = new Intent(InstallShortcutReceiver.ACTION_INSTALL_SHORTCUT);
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        if (shop) {
            i.putExtra(TaoBaoMarketSView.TAO_BAO_SHOP_MARK, true);
        }
        return i;
    }

    static int[] storedCell(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LauncherSettings.Favorites.CONTENT_URI, new String[] {"screen", "cellX", "cellY"},
                "title=?", new String[] {title}, null);
        try {
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1), c.getInt(2)} : null;
        } finally {
            c.close();
        }
    }

    /** Swipes from the home page to the page on its left, the market's default place. */
    static void swipeToPreviousPage() {
        TestPhone.swipe(100, 500, 600, 500);
    }

    static void tapSeat(TaoBaoMarketSView market, int cellX, int cellY) {
        for (SView sv : market.getAllSViewsWithBackSeats()) {
            int[] seat = market.indexSeat(sv);
            if (seat != null && seat[0] == cellX && seat[1] == cellY) {
                int[] at = new int[2];
                sv.getLocationInWindow(at);
                TestPhone.tap(at[0] + sv.getW() / 2, at[1] + sv.getH() / 2);
                return;
            }
        }
        throw new AssertionError("no seat at " + cellX + "," + cellY);
    }

    @Test
    public void marketIsOffWithoutTheConfigSwitch() {
        TestPhone.start();
        assertFalse(LauncherSettings.ENABLE_TAOBAO_MARKET);
        assertNull(LayerManager.getDesktopLayer().getTaoBaoMarket());
        for (SView page : LayerManager.getDesktopLayer().getDesktopSView().getAllPages()) {
            assertFalse(page instanceof TaoBaoMarketSView);
        }
    }

    @Test
    public void seatTouchOpensTheShopClientAndItsShortcutTakesTheSeat() throws IOException {
        switchMarketOn();
        GNLauncherActivity launcher = TestPhone.start();
        DesktopLayer desktop = LayerManager.getDesktopLayer();
        TaoBaoMarketSView market = desktop.getTaoBaoMarket();
        assertEquals(G.mTaoBaoMarketScreen,
                desktop.getDesktopSView().getAllPages().indexOf(market));

        swipeToPreviousPage();
        assertEquals(G.mTaoBaoMarketScreen, desktop.getCurPageIndex());
        tapSeat(market, 2, 1);
        Intent client = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TaoBaoMarketSView.TAO_CLIENT_PACK, client.getComponent().getPackageName());
        assertEquals(TaoBaoMarketSView.TAO_CLIENT_CLS, client.getComponent().getClassName());
        assertEquals("START_SHOPSEARCH", client.getStringExtra("DESKTOP_KEY"));

        // The client puts the shop the user chose on the desktop.
        launcher.sendBroadcast(shortcut("Tea Shop", "http://shop.example/tea", true));
        TestPhone.settle();
        int[] cell = storedCell("Tea Shop");
        assertEquals(G.mTaoBaoMarketScreen, cell[0]);
        assertEquals(2, cell[1]);
        assertEquals(1, cell[2]);
        assertEquals("Tea Shop", ((GnBasicInfo) market.getSView(2, 1).getInfo()).getTitle());

        // Once the shop is taken off, its seat opens the client again.
        market.delSView(market.getSView(2, 1));
        tapSeat(market, 2, 1);
        client = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TaoBaoMarketSView.TAO_CLIENT_CLS, client.getComponent().getClassName());
    }

    @Test
    public void ordinaryShortcutKeepsOffTheMarketPage() throws IOException {
        switchMarketOn();
        GNLauncherActivity launcher = TestPhone.start();
        swipeToPreviousPage();
        assertEquals(G.mTaoBaoMarketScreen, LayerManager.getDesktopLayer().getCurPageIndex());
        launcher.sendBroadcast(shortcut("News", "http://example.com/", false));
        TestPhone.settle();
        int[] cell = storedCell("News");
        assertNotEquals(G.mTaoBaoMarketScreen, cell[0]);
        assertTrue(LayerManager.getDesktopLayer().getTaoBaoMarket().getAllSViews().isEmpty());
    }
}
