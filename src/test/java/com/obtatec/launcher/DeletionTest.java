/*
 * Dragging desktop items to the deletion bar at the top of the screen: the left half deletes the
 * item (from the desktop and the favorites table, a folder with its items), the right half, shown
 * for an app that is not part of the system, asks the package installer to uninstall it and
 * leaves the icon where it was.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.obtatec.launcher.structs.UserFolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeletionTest {
    /** Height on screen inside the deletion bar (it is DEL_LAYER_HEIGHT tall, at the top). */
    static final float BAR_Y = 20;

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    @Test
    public void shortcutDroppedOnDeleteIsRemoved() {
        TestPhone.start();
        DesktopDragTest.drag(DesktopDragTest.cellX(0), DesktopDragTest.cellY(0), 180, BAR_Y);
        assertNull(DesktopDragTest.viewOnPage(2, "Clock"));
        assertNull(DesktopDragTest.savedPlace("Clock"));
    }

    @Test
    public void folderDroppedOnDeleteIsRemovedWithItsItems() {
        TestPhone.start();
        long id = ((UserFolder) DesktopDragTest.viewOnPage(2, "Tools").getInfo()).mId;
        DesktopDragTest.drag(DesktopDragTest.cellX(0), DesktopDragTest.cellY(3), 180, BAR_Y);
        assertNull(DesktopDragTest.viewOnPage(2, "Tools"));
        assertEquals(Collections.emptyList(), FolderTest.titlesOfId(id));
        assertEquals(Collections.emptyList(), FolderTest.titlesIn(id));
    }

    @Test
    public void appDroppedOnUninstallStartsUninstaller() {
        TestPhone.start();
        DesktopDragTest.drag(DesktopDragTest.cellX(1), DesktopDragTest.cellY(0), 540, BAR_Y);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.android.calendar", started.getDataString());
        // The icon goes back to its place until the package is really removed.
        DesktopDragTest.assertAt("Calendar", 2, 1, 0);
    }
}
