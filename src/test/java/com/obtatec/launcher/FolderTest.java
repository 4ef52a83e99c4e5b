/*
 * Folders on the desktop as a user makes and uses them: an icon held over the middle of another
 * and dropped makes a folder of both; a tap opens a folder, its name opens the rename dialog, and
 * items dragged out of it land on the desktop until the folder is empty. Each step is checked on
 * the desktop and in the provider's favorites table.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtatec.launcher.layers.FolderLayer;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FolderTest {
    static final Uri FAVORITES = Uri.parse("content://com.obtatec.launcher.settings/favorites");

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    /** Sorted titles of the favorites rows in the given container. */
    static List<String> titlesIn(long container) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FAVORITES,
                new String[] {"title"}, "container=?", new String[] {String.valueOf(container)},
                null);
        ArrayList<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        Collections.sort(titles);
        return titles;
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherStartedAgainListsEachFolderOnce() {
        TestPhone.start();
        int folders = UserFolder.getDesktopAndHotSeatFolderList().size();
        assertTrue(folders > 0);
        TestPhone.stop();
        TestPhone.start();
        assertEquals(folders, UserFolder.getDesktopAndHotSeatFolderList().size());
    }

    @Test
    public void iconDroppedOnIconMakesFolder() {
        TestPhone.start();
        // Clock (0,0) held over the middle of Calendar (1,0), then dropped.
        DesktopDragTest.drag(DesktopDragTest.cellX(0), DesktopDragTest.cellY(0),
                DesktopDragTest.dragX(1), DesktopDragTest.dragY(0));
        assertNull(DesktopDragTest.viewOnPage(2, "Clock"));
        assertNull(DesktopDragTest.viewOnPage(2, "Calendar"));
        SView folderView = viewAt(1, 0);
        assertTrue(folderView.getInfo() instanceof UserFolder);
        UserFolder folder = (UserFolder) folderView.getInfo();
        assertEquals(Cell.obtain(2, 1, 0, 1, 1), folderView.getCell());
        assertEquals(2, folder.getSize());
        assertEquals(Arrays.asList("Calendar", "Clock"), titlesIn(folder.mId));
    }

    /** The view whose cell is (x, y) on the home page. */
    static SView viewAt(int x, int y) {
        SGridSView page = (SGridSView) LayerManager.getDesktopLayer().getDesktopSView().getPage(2);
        for (SView sv : page.getAllSViews()) {
            Cell c = sv.getCell();
            if (c.mX == x && c.mY == y) {
                return sv;
            }
        }
        return null;
    }

    @Test
    public void openRenameAndEmptyFolder() {
        TestPhone.start();
        SView tools = DesktopDragTest.viewOnPage(2, "Tools");
        long id = ((UserFolder) tools.getInfo()).mId;
        assertEquals(Arrays.asList("Calculator", "Email"), titlesIn(id));

        TestPhone.tap(DesktopDragTest.cellX(0), DesktopDragTest.cellY(3));
        assertEquals(FolderLayer.OPENED, FolderLayer.sStatus);
        // The folder's name bar sits above its items; a tap there asks for a new name.
        int[] loc = new int[2];
        FolderLayer layer = LayerManager.getFolderLayer();
        SView center = layer.getChildAt(0);
        center.getLocationInWindow(loc);
        TestPhone.tap(loc[0] + 320, loc[1] + LauncherSettings.FOLDER_NAMEAREA_HEIGHT / 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        findEditText(dialog.getWindow().getDecorView()).setText("Work");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestPhone.settle();
        assertEquals("Work", ((UserFolder) tools.getInfo()).getTitle());
        assertEquals(Collections.singletonList("Work"), titlesOfId(id));

        // Both items are dragged out, one at a time, to free cells of the desktop.
        int itemY = loc[1] + LauncherSettings.FOLDER_NAMEAREA_HEIGHT + LauncherSettings.CELL_HEIGHT / 2;
        DesktopDragTest.drag(90, itemY, DesktopDragTest.dragX(1), DesktopDragTest.dragY(1));
        assertEquals(FolderLayer.NORMAL, FolderLayer.sStatus);
        DesktopDragTest.assertAt("Calculator", 2, 1, 1);
        assertEquals(Collections.singletonList("Email"), titlesIn(id));

        TestPhone.tap(DesktopDragTest.cellX(0), DesktopDragTest.cellY(3));
        DesktopDragTest.drag(90, itemY, DesktopDragTest.dragX(2), DesktopDragTest.dragY(1));
        DesktopDragTest.assertAt("Email", 2, 2, 1);
        assertEquals(Collections.emptyList(), titlesIn(id));
        assertEquals(0, ((UserFolder) tools.getInfo()).getSize());
    }

    static List<String> titlesOfId(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FAVORITES,
                new String[] {"title"}, "_id=?", new String[] {String.valueOf(id)}, null);
        ArrayList<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }
}
