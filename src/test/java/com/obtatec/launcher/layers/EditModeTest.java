/*
 * Edit mode as a user meets it: entered by a long press on an empty spot of the desktop or from
 * the options menu's "add", it lists widgets, apps and shortcuts; a tapped item goes to the
 * selected screen (a widget is bound through the launcher's widget host, a shortcut is asked of
 * its creating activity), an item dragged onto a screen snapshot goes to that screen, and a full
 * screen refuses the item.
 */
package com.obtatec.launcher.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherAppWidgetHostView;
import com.obtatec.launcher.R;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.Shortcut;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.GridSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TabSView;
import com.obtatec.launcher.viewshadow.ViewShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Each test runs with a clock widget provider installed and a launcher started by TestPhone.start
 * in setUp, and TestPhone.stop ends it in tearDown; the layers are reached through LayerManager's
 * static getters, and private fields are read with ReflectionHelpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditModeTest {
    /**
     * The provider component used by installClockWidget; the widget test checks that the bound
     * widget id resolves back to this component.
     */
    static final ComponentName CLOCK_WIDGET = new ComponentName("com.android.deskclock",
            "com.android.alarmclock.AnalogAppWidgetProvider");

    /**
     * Set by setUp before each test.
     */
    GNLauncherActivity mActivity;

    /** Installs a clock widget provider, as the phone's clock app brings one. */
    static void installClockWidget(int resizeMode, int minResizeWidth) {
        // minWidth 250 and minHeight 110 make a widget that WidgetResizeTest.placeWidget expects
        // to be placed two cells wide.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = CLOCK_WIDGET;
        info.label = "Analog clock";
        info.minWidth = 250;
        info.minHeight = 110;
        info.minResizeWidth = minResizeWidth;
        info.resizeMode = resizeMode;
        // The provider's activity info carries the same package and class as CLOCK_WIDGET, and its
        // application info the same package.
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = CLOCK_WIDGET.getPackageName();
        info.providerInfo.name = CLOCK_WIDGET.getClassName();
        info.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = CLOCK_WIDGET.getPackageName();
        // Registers the provider with Robolectric's shadow AppWidgetManager for the application;
        // setUp and WidgetResizeTest.placeWidget call this before starting the launcher.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .addInstalledProvider(info);
    }

    /** Opens edit mode through the options menu's "add" item, as the desktop offers it. */
    static void openFromMenu(GNLauncherActivity activity) {
        // onPrepareOptionsMenu fills the RoboMenu with the desktop's items, and the assertion
        // requires it to return true.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onPrepareOptionsMenu(menu));
        MenuItem add = null;
        // The "add" item is found by comparing titles with R.string.menu_add; if more than one
        // matched, the last would win.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.menu_add).equals(menu.getItem(i).getTitle().toString())) {
                add = menu.getItem(i);
            }
        }
        assertNotNull(add);
        // The shadow dispatches the item id to the activity as a menu selection; settle then runs
        // queued work, after which the edit mode layer must exist.
        shadowOf(activity).clickMenuItem(add.getItemId());
        TestPhone.settle();
        assertNotNull(LayerManager.getEditModeLayer());
    }

    /** The edit mode's grid cells of one section (0 widgets, 1 apps, 2 shortcuts). */
    static ArrayList<GridSView.Cell> cells(int category) {
        // mCompoundGrid holds the sections as pages of a horizontal scroll; pages that are not
        // SimpleGrid are skipped, and cells keep page order, so get(0) is the first cell of the
        // section.
        GridSView grid = ReflectionHelpers.getField(LayerManager.getEditModeLayer(), "mCompoundGrid");
        ArrayList<GridSView.Cell> out = new ArrayList<GridSView.Cell>();
        for (SView page : grid.getHScrollSView().getSViews()) {
            if (page instanceof GridSView.SimpleGrid) {
                for (GridSView.Cell c : ((GridSView.SimpleGrid) page).getCells()) {
                    if (c.mCategory == category) {
                        out.add(c);
                    }
                }
            }
        }
        return out;
    }

    /** Taps the tab of one section in the edit mode's tab bar. */
    static void tapTab(int index) {
        TabSView tabs = ReflectionHelpers.getField(LayerManager.getEditModeLayer(), "mTabSView");
        int[] loc = new int[2];
        tabs.getLocationInWindow(loc);
        // The tab bar is split into three equal parts, and x is the middle of part index: with a
        // width of 360 and index 1, 360 * 3 / 6 = 180. Multiplying before dividing keeps the
        // integer result exact.
        TestPhone.tap(loc[0] + tabs.getW() * (2 * index + 1) / 6, loc[1] + tabs.getH() / 2);
    }

    /**
     * Collects the info of each view on one desktop page that carries a GnBasicInfo.
     */
    static ArrayList<GnBasicInfo> items(int screen) {
        ArrayList<GnBasicInfo> out = new ArrayList<GnBasicInfo>();
        for (SView sv : ((SGridSView) LayerManager.getDesktopLayer().getPage(screen)).getAllSViews()) {
            if (sv.getInfo() instanceof GnBasicInfo) {
                out.add((GnBasicInfo) sv.getInfo());
            }
        }
        return out;
    }

    static boolean hasApp(int screen, String className) {
        for (GnBasicInfo info : items(screen)) {
            // An app counts only as an AppShortcut whose intent's component has the given class
            // name.
            if (info instanceof AppShortcut
                    && className.equals(info.getIntent().getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the rows saved in the launcher's provider for one screen, so a test can check what
     * was stored and not only what is shown.
     */
    static int rowsOnScreen(int screen) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.obtatec.launcher.LauncherSettings.Favorites.CONTENT_URI, null,
                "screen=?", new String[] {String.valueOf(screen)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Before
    public void setUp() {
        installClockWidget(AppWidgetProviderInfo.RESIZE_BOTH, 0);
        mActivity = TestPhone.start();
    }

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    @Test
    public void longPressOnEmptyDesktopOpensEditModeAndAddsTappedApp() {
        int screen = G.getCurScreenIndex();
        SGridSView page = LayerManager.getDesktopLayer().getCurPage();
        // Cell (3, 2) of the current page must be empty for the long press to hit an empty spot.
        assertNull(page.getSView(3, 2));
        int[] loc = new int[2];
        page.getLocationInWindow(loc);
        // Half a cell added to the origin of column 3 and row 2 puts the touch in the middle of
        // that cell.
        float x = loc[0] + 3.5f * page.cellUnitWidth;
        float y = loc[1] + 2.5f * page.cellUnitHeight;
        // Down and up share one down time; settle(1000) between them keeps the finger down long
        // enough for a long press.
        long down = android.os.SystemClock.uptimeMillis();
        TestPhone.touch(MotionEvent.ACTION_DOWN, x, y, down);
        TestPhone.settle(1000);
        TestPhone.touch(MotionEvent.ACTION_UP, x, y, down);
        TestPhone.settle();
        assertNotNull(LayerManager.getEditModeLayer());
        // While edit mode is shown, the desktop layer is hidden.
        assertFalse(LayerManager.getDesktopLayer().isVisible());

        tapTab(EditModeLayer.IDX_APPS);
        GridSView.Cell first = cells(EditModeLayer.IDX_APPS).get(0);
        // The cell's id indexes the data model's app list, which gives the class name to look for
        // on the screen.
        String cls = G.mDataModel.getAppInfoList().get(first.getId()).getIntent()
                .getComponent().getClassName();
        // The app must be absent first, so that finding it afterwards proves the tap placed it.
        assertFalse(hasApp(screen, cls));
        int rows = rowsOnScreen(screen);
        TestPhone.tapView(first.getSView());

        assertTrue(hasApp(screen, cls));
        // Exactly one new provider row shows that the tap saved a single item.
        assertEquals(rows + 1, rowsOnScreen(screen));
    }

    @Test
    public void tappedWidgetIsBoundAndShownThroughTheWidgetHost() {
        openFromMenu(mActivity);
        int screen = G.getCurScreenIndex();
        TestPhone.tapView(cells(EditModeLayer.IDX_WIDGETS).get(0).getSView());

        Widget widget = null;
        SView shown = null;
        // If the page held several widgets, the last one found would be checked.
        for (SView sv : ((SGridSView) LayerManager.getDesktopLayer().getPage(screen)).getAllSViews()) {
            if (sv.getInfo() instanceof Widget) {
                widget = (Widget) sv.getInfo();
                shown = sv;
            }
        }
        assertNotNull(widget);
        assertEquals(CLOCK_WIDGET, AppWidgetManager.getInstance(mActivity)
                .getAppWidgetInfo(widget.mWidgetID).provider);
        // The widget is shown as a ViewShadow whose private mViewConnector holds the launcher's
        // widget host view.
        assertTrue(shown instanceof ViewShadow);
        assertTrue(ReflectionHelpers.getField(shown, "mViewConnector")
                instanceof LauncherAppWidgetHostView);
    }

    @Test
    public void tappedShortcutAsksItsActivityAndAddsWhatItReturns() {
        ComponentName creator = new ComponentName("com.android.contacts",
                "com.android.contacts.ContactShortcut");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        // Registers an activity that answers ACTION_CREATE_SHORTCUT before edit mode is opened.
        pm.addActivityIfNotPresent(creator).nonLocalizedLabel = "Direct dial";
        pm.addIntentFilterForActivity(creator, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        openFromMenu(mActivity);
        int screen = G.getCurScreenIndex();
        tapTab(EditModeLayer.IDX_SHORTCUTS);
        // Cell 0 is the folder; the creating activities follow.
        TestPhone.tapView(cells(EditModeLayer.IDX_SHORTCUTS).get(1).getSView());

        // The tap must have started the creating activity for a result with the shortcut action
        // and that component.
        ShadowActivity.IntentForResult asked = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, asked.intent.getAction());
        assertEquals(creator, asked.intent.getComponent());
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:123")));
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob");
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888));
        // Delivers RESULT_OK with the target intent, name and a 72x72 icon, as a creating activity
        // would return them; settle lets the launcher add the shortcut.
        shadowOf(mActivity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        TestPhone.settle();

        boolean found = false;
        for (GnBasicInfo info : items(screen)) {
            // The shortcut is recognised by the name given in EXTRA_SHORTCUT_NAME.
            found |= info instanceof Shortcut && "Call Bob".equals(info.getTitle());
        }
        assertTrue(found);
    }

    @Test
    public void appDraggedOntoASnapshotGoesToThatScreen() {
        openFromMenu(mActivity);
        tapTab(EditModeLayer.IDX_APPS);
        EditModeLayer eml = LayerManager.getEditModeLayer();
        // mScreenSnapsGrid scrolls the screen snapshots, and mScreens holds one snapshot view per
        // screen, indexed by screen number.
        GridSView snaps = ReflectionHelpers.getField(eml, "mScreenSnapsGrid");
        ArrayList<ImageSView> screens = ReflectionHelpers.getField(eml, "mScreens");
        // The first snapshot in view is another screen than the selected (current) one.
        int target = snaps.getCurStep();
        assertTrue(target != G.getCurScreenIndex());
        GridSView.Cell first = cells(EditModeLayer.IDX_APPS).get(0);
        String cls = G.mDataModel.getAppInfoList().get(first.getId()).getIntent()
                .getComponent().getClassName();
        int[] from = new int[2];
        first.getSView().getLocationInWindow(from);
        int[] to = new int[2];
        screens.get(target).getLocationInWindow(to);
        // A long press on the middle of the app's cell, dragged to the middle of the target
        // snapshot.
        TestPhone.longPressDrag(from[0] + first.getSView().getW() / 2,
                from[1] + first.getSView().getH() / 2,
                to[0] + screens.get(target).getW() / 2, to[1] + screens.get(target).getH() / 2);

        assertTrue(hasApp(target, cls));
        // The app goes only to the snapshot's screen and not to the selected one.
        assertFalse(hasApp(G.getCurScreenIndex(), cls));
    }

    @Test
    public void fullScreenRefusesTheTappedApp() {
        openFromMenu(mActivity);
        int screen = G.getCurScreenIndex();
        tapTab(EditModeLayer.IDX_APPS);
        SView app = cells(EditModeLayer.IDX_APPS).get(0).getSView();
        // Fill the free cells of the selected screen, then tap once more.
        int free = 16 - items(screen).size();
        for (int i = 0; i < free; i++) {
            TestPhone.tapView(app);
        }
        assertEquals(16, items(screen).size());
        int rows = rowsOnScreen(screen);
        TestPhone.tapView(app);

        // The extra tap on a full screen saves no row and shows the R.string.emd_noseats toast.
        assertEquals(rows, rowsOnScreen(screen));
        assertEquals(mActivity.getString(R.string.emd_noseats), ShadowToast.getTextOfLatestToast());
    }
}
