/*
 * One row of a LauncherProvider table: the column values in a ContentValues, the table's Uri and
 * the row id. The id lives apart from the values, so clear() drops the values but keeps the id.
 * A "_id" value put into the record says which row save() writes: -1 (or no id at all) inserts a
 * new row, whose id the provider hands back; any other id updates that row. The "_id" value
 * itself is never sent to the provider, which assigns ids on insert. getAll and
 * queryAllAppsOnMainMenu load rows, batchSave writes many records in one provider batch.
 */
package com.obtatec.launcher.manager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;

import java.util.ArrayList;

public class ActiveRecord {
    private static final String TAG = "ActiveRecord";

    private final ContentResolver mResolver;
    private final Uri mTableUri;
    private final ContentValues mValues = new ContentValues();
    /**
     * -1 until the row exists in the table.
     */
    private long mId = -1;

    public ActiveRecord(ContentResolver cr, Uri tableUri) {
        mResolver = cr;
        mTableUri = tableUri;
    }

    public void put(String key, int value) {
        mValues.put(key, value);
    }

    public void put(String key, long value) {
        mValues.put(key, value);
    }

    public void put(String key, Integer value) {
        mValues.put(key, value);
    }

    public void put(String key, Long value) {
        mValues.put(key, value);
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, byte[] value) {
        mValues.put(key, value);
    }

    public Integer getAsInteger(String key) {
        return mValues.getAsInteger(key);
    }

    public Long getAsLong(String key) {
        return mValues.getAsLong(key);
    }

    public String getAsString(String key) {
        return mValues.getAsString(key);
    }

    public byte[] getAsByteArray(String key) {
        return mValues.getAsByteArray(key);
    }

    public void remove(String key) {
        mValues.remove(key);
    }

    /**
     * Drops the values only; the id stays, so the record still names its row.
     */
    public void clear() {
        mValues.clear();
    }

    public long getId() {
        return mId;
    }

    public boolean isNew() {
        return mId < 0;
    }

    public Uri getTableUri() {
        return mTableUri;
    }

    /**
     * The row's own Uri (table Uri plus id), or the table Uri while the row does not exist yet.
     */
    public Uri getUri() {
        if (mId < 0) {
            return mTableUri;
        }
        return ContentUris.withAppendedId(mTableUri, mId);
    }

    /**
     * Takes a "_id" value put into the record as the row to write, then returns the values
     * to send without it.
     */
    private ContentValues takeValues() {
        Long id = mValues.getAsLong(BaseColumns._ID);
        if (id != null) {
            mId = id;
        }
        ContentValues values = new ContentValues(mValues);
        values.remove(BaseColumns._ID);
        return values;
    }

    /**
     * Inserts a new row (its id comes back from the provider and isNew() turns false) or updates
     * the row the record has. Returns whether a row was written.
     */
    public boolean save() {
        ContentValues values = takeValues();
        if (mId < 0) {
            Uri uri = mResolver.insert(mTableUri, values);
            if (uri == null) {
                return false;
            }
            mId = ContentUris.parseId(uri);
            return mId >= 0;
        }
        return mResolver.update(getUri(), values, null, null) > 0;
    }

    /**
     * Deletes the row the record has; a record with no row deletes nothing.
     */
    public boolean delete() {
        if (mId < 0) {
            return false;
        }
        return mResolver.delete(getUri(), null, null) > 0;
    }

    /**
     * Every row of the table, each with all its columns.
     */
    public static ArrayList<ActiveRecord> getAll(ContentResolver cr, Uri tableUri) {
        return query(cr, tableUri, null, null);
    }

    /**
     * The app rows (item type 0) of the main-menu table, those inside main-menu folders included.
     */
    public static ArrayList<ActiveRecord> queryAllAppsOnMainMenu(ContentResolver cr) {
        return query(cr, LauncherSettings.MainMenu.CONTENT_URI, "itemType=?",
                new String[] { "0" });
    }

    private static ArrayList<ActiveRecord> query(ContentResolver cr, Uri tableUri,
            String selection, String[] selectionArgs) {
        ArrayList<ActiveRecord> list = new ArrayList<ActiveRecord>();
        Cursor c = cr.query(tableUri, null, selection, selectionArgs, null);
        if (c == null) {
            return list;
        }
        try {
            final int idIndex = c.getColumnIndex(BaseColumns._ID);
            final String[] columns = c.getColumnNames();
            while (c.moveToNext()) {
                ActiveRecord ar = new ActiveRecord(cr, tableUri);
                ar.readRow(c, columns);
                if (idIndex >= 0) {
                    ar.mId = c.getLong(idIndex);
                }
                list.add(ar);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Copies the cursor's current row, keeping each column's stored type.
     */
    private void readRow(Cursor c, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                mValues.put(columns[i], c.getLong(i));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                mValues.put(columns[i], c.getDouble(i));
                break;
            case Cursor.FIELD_TYPE_STRING:
                mValues.put(columns[i], c.getString(i));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                mValues.put(columns[i], c.getBlob(i));
                break;
            default:
                mValues.putNull(columns[i]);
                break;
            }
        }
    }

    /**
     * Saves all records in one provider batch (one transaction in LauncherProvider): new records
     * are inserted and take the ids the provider gives back, in the list's order; the others are
     * updated. Returns false when the batch fails.
     */
    public static boolean batchSave(ArrayList<ActiveRecord> ars) {
        if (ars.isEmpty()) {
            return true;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(ars.size());
        for (ActiveRecord ar : ars) {
            ContentValues values = ar.takeValues();
            if (ar.mId < 0) {
                ops.add(ContentProviderOperation.newInsert(ar.mTableUri).withValues(values).build());
            } else {
                ops.add(ContentProviderOperation.newUpdate(ar.getUri()).withValues(values).build());
            }
        }

        final ActiveRecord first = ars.get(0);
        ContentProviderResult[] results;
        try {
            results = first.mResolver.applyBatch(first.mTableUri.getAuthority(), ops);
        } catch (RemoteException e) {
            Log.w(TAG, "batchSave failed", e);
            return false;
        } catch (OperationApplicationException e) {
            Log.w(TAG, "batchSave failed", e);
            return false;
        }
        if (results == null || results.length != ars.size()) {
            return false;
        }
        for (int i = 0; i < results.length; i++) {
            ActiveRecord ar = ars.get(i);
            if (ar.mId < 0 && results[i].uri != null) {
                ar.mId = ContentUris.parseId(results[i].uri);
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "ActiveRecord [mTableUri=" + mTableUri + ", mId=" + mId + ", mValues=" + mValues + "]";
    }
}
