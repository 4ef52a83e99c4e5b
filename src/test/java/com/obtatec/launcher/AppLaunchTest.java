/*
 * Launching an app as a user does: a tap on its icon on the desktop's home page or in the hot seat
 * must start that app's launcher activity in a new task.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLaunchTest {
    @After
    public void tearDown() {
        TestPhone.stop();
    }

    /** The view titled title on the desktop page now showing. */
    static SView desktopIcon(String title) {
        SGridSView page = (SGridSView) LayerManager.getDesktopLayer().getDesktopSView()
                .getPage(G.getCurScreenIndex());
        for (SView sv : page.getAllSViews()) {
            if (title.equals(((GnBasicInfo) sv.getInfo()).getTitle())) {
                return sv;
            }
        }
        return null;
    }

    static void assertStarted(GNLauncherActivity launcher, String cls) {
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(cls, started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tapOnDesktopIconStartsItsApp() {
        GNLauncherActivity launcher = TestPhone.start();
        SView settings = desktopIcon("Settings");
        assertNotNull(settings);

        TestPhone.tapView(settings);

        assertStarted(launcher, "com.android.settings.Settings");

        // A tap below the content area reaches no icon, not even the one tapped last.
        TestPhone.tap(10, G.mContentHeight + 10);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void tapOnHotSeatIconStartsItsApp() {
        GNLauncherActivity launcher = TestPhone.start();
        // bottom_tooler puts Phone in seat 0 and Messages in seat 3.
        TestPhone.tapView(LayerManager.getHotseatLayer().getSViewAtSeat(3));

        assertStarted(launcher, "com.android.messaging.ui.conversationlist.ConversationListActivity");
    }
}
