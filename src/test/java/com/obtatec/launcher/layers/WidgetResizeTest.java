/*
 * Resizing a widget on the desktop as a user does it: a widget added through edit mode is long
 * pressed and let go in place, which puts it in resize mode (AppWidgetResizeLayer); dragging a
 * handle changes its span by whole cells, which is saved in the provider, as far as free cells
 * and the provider's minimum resize size allow. A widget that is not resizable stays as it is.
 */
package com.obtatec.launcher.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProviderInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.viewshadow.ViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetResizeTest {
    GNLauncherActivity mActivity;
    Widget mWidget;
    SGridSView mPage;

    /**
     * Starts the launcher with a clock widget provider, adds the widget (2x1) to the current
     * screen through edit mode, and, when asked, an app into the next free cell, right of it.
     */
    void placeWidget(int resizeMode, int minResizeWidth, boolean appBeside) {
        EditModeTest.installClockWidget(resizeMode, minResizeWidth);
        mActivity = TestPhone.start();
        EditModeTest.openFromMenu(mActivity);
        TestPhone.tapView(EditModeTest.cells(EditModeLayer.IDX_WIDGETS).get(0).getSView());
        if (appBeside) {
            EditModeTest.tapTab(EditModeLayer.IDX_APPS);
            TestPhone.tapView(EditModeTest.cells(EditModeLayer.IDX_APPS).get(0).getSView());
        }
        mActivity.onBackPressed();
        TestPhone.settle();
        mPage = LayerManager.getDesktopLayer().getCurPage();
        for (SView sv : mPage.getAllSViews()) {
            if (sv.getInfo() instanceof Widget) {
                mWidget = (Widget) sv.getInfo();
            }
        }
        assertEquals(2, mWidget.mSpanX);
    }

    /** Long presses the widget and lets it go where it is. */
    SView pressAndRelease() {
        SView sv = mPage.getSView(mWidget.mCellX, mWidget.mCellY);
        int[] loc = new int[2];
        sv.getLocationInWindow(loc);
        float x = loc[0] + sv.getW() / 2;
        float y = loc[1] + sv.getH() / 2;
        TestPhone.longPressDrag(x, y, x + 5, y + 5);
        return mPage.getSView(mWidget.mCellX, mWidget.mCellY);
    }

    /** Drags from the right edge of the resize frame by dx. */
    static void dragRightEdge(SView frame, float dx) {
        int[] loc = new int[2];
        frame.getLocationInWindow(loc);
        float x = loc[0] + frame.getW() - 10;
        float y = loc[1] + frame.getH() / 2;
        long down = SystemClock.uptimeMillis();
        TestPhone.touch(MotionEvent.ACTION_DOWN, x, y, down);
        for (int i = 1; i <= 10; i++) {
            TestPhone.touch(MotionEvent.ACTION_MOVE, x + dx * i / 10, y, down);
        }
        TestPhone.touch(MotionEvent.ACTION_UP, x + dx, y, down);
        TestPhone.settle();
    }

    int savedSpanX() {
        Cursor c = mActivity.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[] {"spanX"}, "appWidgetId=?",
                new String[] {String.valueOf(mWidget.mWidgetID)}, null);
        assertTrue(c.moveToFirst());
        int span = c.getInt(0);
        c.close();
        return span;
    }

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    @Test
    public void draggingTheRightHandleWidensTheWidgetAndSavesTheSpan() {
        placeWidget(AppWidgetProviderInfo.RESIZE_BOTH, 0, false);
        SView frame = pressAndRelease();
        assertTrue(frame instanceof AppWidgetResizeLayer);
        assertTrue(LayerManager.getDesktopLayer().isExistEditWidget());

        dragRightEdge(frame, 200);
        assertEquals(3, mWidget.mSpanX);
        assertEquals(3, savedSpanX());

        mActivity.onBackPressed();
        TestPhone.settle();
        assertFalse(LayerManager.getDesktopLayer().isExistEditWidget());
        SView shown = mPage.getSView(mWidget.mCellX + 2, mWidget.mCellY);
        assertTrue(shown instanceof ViewShadow);
        assertEquals(3 * mPage.cellUnitWidth, shown.getW());
    }

    @Test
    public void anOccupiedCellStopsTheWidgetGrowing() {
        placeWidget(AppWidgetProviderInfo.RESIZE_BOTH, 0, true);
        assertNotNull(mPage.getSView(mWidget.mCellX + 2, mWidget.mCellY));
        SView frame = pressAndRelease();

        dragRightEdge(frame, 200);
        assertEquals(2, mWidget.mSpanX);
        assertEquals(2, savedSpanX());
    }

    @Test
    public void theWidgetDoesNotShrinkBelowItsMinimumResizeWidth() {
        // A minimum resize width of more than one cell holds the widget at two cells.
        placeWidget(AppWidgetProviderInfo.RESIZE_BOTH, 250, false);
        SView frame = pressAndRelease();

        dragRightEdge(frame, -250);
        assertEquals(2, mWidget.mSpanX);
        assertEquals(2, savedSpanX());
    }

    @Test
    public void aWidgetThatIsNotResizableStaysOutOfResizeMode() {
        placeWidget(AppWidgetProviderInfo.RESIZE_NONE, 0, false);
        SView after = pressAndRelease();

        assertTrue(after instanceof ViewShadow);
        assertFalse(LayerManager.getDesktopLayer().isExistEditWidget());
    }
}
