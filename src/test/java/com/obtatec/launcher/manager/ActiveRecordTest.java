/*
 * ActiveRecord's rules over LauncherProvider: when save inserts and when it updates, which row a
 * "_id" value names, what delete does without a row, how getAll reads column types, and how
 * batchSave hands out ids.
 */
package com.obtatec.launcher.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.obtatec.launcher.LauncherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each test reads counts or ids before it writes, so its checks hold whatever rows the provider
 * already has.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveRecordTest {
    static final Uri FAVORITES = LauncherSettings.Favorites.CONTENT_URI;
    static final Uri MAIN_MENU = LauncherSettings.MainMenu.CONTENT_URI;

    final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Counts every row through a full query with no projection or selection, and closes the cursor
     * before returning.
     */
    int rows(Uri table) {
        Cursor c = mResolver.query(table, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Scans every record getAll returns and matches on getId. It returns null when no row has that
     * id, so a caller that chains getAsString on the result would throw a NullPointerException.
     */
    ActiveRecord find(Uri table, long id) {
        for (ActiveRecord ar : ActiveRecord.getAll(mResolver, table)) {
            if (ar.getId() == id) {
                return ar;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved record with a title and itemType 0. Nothing reaches the table until save
     * is called.
     */
    ActiveRecord record(Uri table, String title) {
        ActiveRecord ar = new ActiveRecord(mResolver, table);
        ar.put("title", title);
        ar.put("itemType", 0);
        return ar;
    }

    @Test
    public void saveInsertsOnceThenUpdatesThatRowEvenAfterClear() {
        // The count is taken first so that the final check is relative: only the first save may
        // add a row.
        int before = rows(FAVORITES);
        ActiveRecord ar = record(FAVORITES, "Notes");
        assertTrue(ar.isNew());
        assertTrue(ar.save());
        assertFalse(ar.isNew());
        long id = ar.getId();

        // After clear, the record keeps its id, so the second save updates row id rather than
        // inserting a new one.
        ar.clear();
        ar.put("title", "Notes 2");
        assertTrue(ar.save());
        assertEquals(id, ar.getId());
        assertEquals(before + 1, rows(FAVORITES));
        assertEquals("Notes 2", find(FAVORITES, id).getAsString("title"));
    }

    @Test
    public void anIdValueNamesTheRowToUpdateAndMinusOneInserts() {
        ActiveRecord first = record(FAVORITES, "One");
        first.save();
        // Taken after first is saved, so an update through other must leave this count unchanged.
        int before = rows(FAVORITES);

        ActiveRecord other = new ActiveRecord(mResolver, FAVORITES);
        // other was never saved itself, yet the "_id" value alone makes save update first's row.
        other.put("_id", first.getId());
        other.put("title", "Renamed");
        assertTrue(other.save());
        assertEquals(before, rows(FAVORITES));
        assertEquals("Renamed", find(FAVORITES, first.getId()).getAsString("title"));

        ActiveRecord fresh = record(FAVORITES, "Fresh");
        // An "_id" of -1 names no row, so save inserts: the count grows by one and the new id is
        // above first's.
        fresh.put("_id", -1L);
        assertTrue(fresh.save());
        assertEquals(before + 1, rows(FAVORITES));
        assertTrue(fresh.getId() > first.getId());
    }

    @Test
    public void deleteRemovesOnlyAnExistingRow() {
        int before = rows(MAIN_MENU);
        // Delete on a record that was never saved returns false and touches no row.
        assertFalse(record(MAIN_MENU, "Never saved").delete());
        assertEquals(before, rows(MAIN_MENU));

        ActiveRecord ar = record(MAIN_MENU, "Saved");
        ar.save();
        assertTrue(ar.delete());
        assertEquals(before, rows(MAIN_MENU));
        // Once the row is gone, a second delete returns false.
        assertFalse(ar.delete());
    }

    @Test
    public void getAllKeepsEachColumnsStoredType() {
        ActiveRecord ar = record(FAVORITES, "Icon");
        byte[] icon = {1, 2, 3};
        // A byte array and an int are stored so that getAll can be checked to hand each one back
        // with its own type.
        ar.put("icon", icon);
        ar.put("cellX", 2);
        ar.save();
        ActiveRecord read = find(FAVORITES, ar.getId());
        assertArrayEquals(icon, read.getAsByteArray("icon"));
        assertEquals(Integer.valueOf(2), read.getAsInteger("cellX"));
        // Unset text columns come back as null, defaulted ones with the table's default.
        assertEquals(null, read.getAsString("iconPackage"));
        // appWidgetId was never put, so the value read back is the column's default of -1.
        assertEquals(Integer.valueOf(-1), read.getAsInteger("appWidgetId"));
    }

    @Test
    public void batchSaveInsertsNewRecordsInOrderAndUpdatesTheOthers() {
        ActiveRecord old = record(MAIN_MENU, "Old");
        old.save();
        // The change is made in memory only after the save, so only batchSave can write it.
        old.put("title", "Old changed");
        ActiveRecord a = record(MAIN_MENU, "A");
        ActiveRecord b = record(MAIN_MENU, "B");
        // The list order is a, old, b. The checks show the new records get ids above old's, and
        // b's id is exactly a's plus one, so they are numbered in list order while old is updated
        // in place.
        assertTrue(ActiveRecord.batchSave(new ArrayList<ActiveRecord>(Arrays.asList(a, old, b))));
        assertTrue(a.getId() > old.getId());
        assertEquals(a.getId() + 1, b.getId());
        assertEquals("A", find(MAIN_MENU, a.getId()).getAsString("title"));
        assertEquals("B", find(MAIN_MENU, b.getId()).getAsString("title"));
        assertEquals("Old changed", find(MAIN_MENU, old.getId()).getAsString("title"));
    }

    @Test
    public void queryAllAppsOnMainMenuLeavesOutFolders() {
        ActiveRecord folder = new ActiveRecord(mResolver, MAIN_MENU);
        folder.put("title", "Games");
        folder.put("itemType", 2);
        folder.save();
        ActiveRecord app = record(MAIN_MENU, "Chess");
        // The app sits inside the folder through its container id. It still comes back from the
        // query, while the itemType 2 folder does not, and every returned record has itemType 0.
        app.put("container", folder.getId());
        app.save();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (ActiveRecord ar : ActiveRecord.queryAllAppsOnMainMenu(mResolver)) {
            ids.add(ar.getId());
            assertEquals(Integer.valueOf(0), ar.getAsInteger("itemType"));
        }
        assertTrue(ids.contains(app.getId()));
        assertFalse(ids.contains(folder.getId()));
    }
}
