/*
 * LauncherProvider as other apps use it through a ContentResolver: rows of favorites and
 * main_menus written, read, changed and deleted, the ids it hands out, and its answers to
 * addresses it does not serve.
 */
package com.obtatec.launcher.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test works relative to the rows or ids it finds or creates. Only the cellUnitData test
 * starts the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherProviderTest {
    static final Uri FAVORITES = LauncherSettings.Favorites.CONTENT_URI;
    static final Uri MAIN_MENU = LauncherSettings.MainMenu.CONTENT_URI;
    /**
     * Built by hand on the provider's authority, unlike the two table addresses taken from
     * LauncherSettings.
     */
    static final Uri CELL_UNIT = Uri.parse("content://com.obtatec.launcher.settings/cellUnitData");

    final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The launcher's background queries (AsyncTask) run at once, so each test sees their result. */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Runs even after tests that never started the launcher. The cellUnitData test expects
        // null from its query until it calls start itself.
        TestPhone.stop();
    }

    /**
     * An app-type row (itemType 0) at the given screen and cell.
     */
    static ContentValues row(String title, int screen, int cellX, int cellY) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("screen", screen);
        v.put("cellX", cellX);
        v.put("cellY", cellY);
        v.put("itemType", 0);
        return v;
    }

    /**
     * Returns "title@cellX", for example "Notes@1" for row("Notes", 0, 1, 2), or null when the
     * address names no row. The finally block closes the cursor on both paths.
     */
    String title(Uri uri) {
        Cursor c = mResolver.query(uri, new String[] {"title", "cellX"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) + "@" + c.getInt(1) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void otherAppsWriteReadChangeAndDeleteRows() {
        // The same steps run on both tables, each through the row address that insert returns.
        for (Uri table : new Uri[] {FAVORITES, MAIN_MENU}) {
            Uri item = mResolver.insert(table, row("Notes", 0, 1, 2));
            assertEquals("Notes@1", title(item));

            ContentValues moved = new ContentValues();
            moved.put("cellX", 3);
            // With a row address and no selection, update changes exactly that one row.
            assertEquals(1, mResolver.update(item, moved, null, null));
            assertEquals("Notes@3", title(item));

            assertEquals(1, mResolver.delete(item, null, null));
            // After the delete, a query on the row address finds nothing, so title returns null.
            assertNull(title(item));
        }
    }

    @Test
    public void idsAreUniqueAcrossBothTablesAndFollowTheHighestStoredId() {
        // max starts at 0, so if both tables were empty the inserts would be expected to get ids 1
        // and 2.
        long max = 0;
        for (Uri table : new Uri[] {FAVORITES, MAIN_MENU}) {
            Cursor c = mResolver.query(table, new String[] {"_id"}, null, null, null);
            while (c.moveToNext()) {
                max = Math.max(max, c.getLong(0));
            }
            c.close();
        }
        long fav = ContentUris.parseId(mResolver.insert(FAVORITES, row("A", 0, 0, 0)));
        long menu = ContentUris.parseId(mResolver.insert(MAIN_MENU, row("B", 0, 0, 0)));
        // One counter serves both tables. If the highest stored id in either table is 10, the
        // favorites insert gets 11 and the main menu insert gets 12.
        assertEquals(max + 1, fav);
        assertEquals(max + 2, menu);
    }

    @Test
    public void rowAddressWithSelectionChangesOnlyWhenBothMatch() {
        Uri item = mResolver.insert(FAVORITES, row("Notes", 0, 1, 2));
        ContentValues v = new ContentValues();
        v.put("cellX", 4);
        // The selection is checked on top of the row address. "Other" matches no title, so 0 rows
        // change; "Notes" matches, so 1 row changes. The delete asks for screen 5 while the row is
        // on screen 0, so the row survives with cellX 4.
        assertEquals(0, mResolver.update(item, v, "title=?", new String[] {"Other"}));
        assertEquals(1, mResolver.update(item, v, "title=?", new String[] {"Notes"}));
        assertEquals(0, mResolver.delete(item, "screen=?", new String[] {"5"}));
        assertEquals("Notes@4", title(item));
    }

    @Test
    public void unknownAddressesAreRefused() {
        // A path the provider does not serve. fail() is reached only if the call returns instead
        // of throwing IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.obtatec.launcher.settings/wallpapers");
        try {
            mResolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            mResolver.insert(unknown, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cellUnitDataAnswersOnlyOnceTheLauncherRuns() {
        assertNull(mResolver.query(CELL_UNIT, null, null, null, null));
        TestPhone.start();
        // Once the launcher runs, the first row reports the cell height from LauncherSettings and
        // the icon height from G.
        Cursor c = mResolver.query(CELL_UNIT, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(LauncherSettings.CELL_HEIGHT, c.getInt(c.getColumnIndex("cellHeight")));
        assertEquals(G.getIconHeightWithDefaultValue(), c.getInt(c.getColumnIndex("iconHeight")));
        c.close();
    }
}
