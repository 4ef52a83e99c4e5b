/*
 * Missed-call and unread-message counts on the dialer and messaging icons of the hot seat: the
 * call log and the message inboxes the launcher counts when it loads and again on each change,
 * and the badge the icons paint.
 */
package com.obtatec.launcher.sview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CallLog;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.async.AsynQueryMissMessages;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnBasicInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissedCountTest {
    /**
     * The phone's call log or messages: one table answering the queries made of it, which tells
     * its watchers of each change as the phone's providers do.
     */
    public static class PhoneTable extends ContentProvider {
        SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER,"
                    + " new INTEGER, read INTEGER, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return mDb.query("t", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, String.valueOf(mDb.insert("t", null, values)));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = mDb.update("t", values, selection, args);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    static void call(ContentProvider log, int type, int isNew) {
        ContentValues v = new ContentValues();
        v.put("number", "5550100");
        v.put("type", type);
        v.put("new", isNew);
        v.put("date", System.currentTimeMillis());
        log.insert(CallLog.Calls.CONTENT_URI, v);
    }

    static void message(ContentProvider box, Uri uri, int read) {
        ContentValues v = new ContentValues();
        v.put("read", read);
        box.insert(uri, v);
    }

    static void set(ContentProvider table, Uri uri, String column) {
        ContentValues v = new ContentValues();
        v.put(column, column.equals("new") ? 0 : 1);
        table.update(uri, v, null, null);
    }

    /** The launcher's background queries (AsyncTask) run at once, so each test sees their result. */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestPhone.stop();
    }

    static CellUnitSView hotSeatIcon(String className) {
        for (SView sv : LayerManager.getHotseatLayer().getItemSViews()) {
            GnBasicInfo info = (GnBasicInfo) sv.getInfo();
            if (info != null && info.getIntent() != null && info.getIntent().getComponent() != null
                    && className.equals(info.getIntent().getComponent().getClassName())) {
                return (CellUnitSView) sv;
            }
        }
        return null;
    }

    static Bitmap paint(SView sv) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, sv.getW()), Math.max(1, sv.getH()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-sv.getX(), -sv.getY());
        sv.draw(c);
        return b;
    }

    @Test
    public void countsShowAtStartFollowTheCallLogAndMessagesAndGoWhenSeen() {
        ContentProvider calls = Robolectric.setupContentProvider(PhoneTable.class, CallLog.AUTHORITY);
        ContentProvider sms = Robolectric.setupContentProvider(PhoneTable.class, "sms");
        ContentProvider mms = Robolectric.setupContentProvider(PhoneTable.class, "mms");
        call(calls, CallLog.Calls.MISSED_TYPE, 1);
        call(calls, CallLog.Calls.MISSED_TYPE, 1);
        call(calls, CallLog.Calls.MISSED_TYPE, 0);   // already seen
        call(calls, CallLog.Calls.INCOMING_TYPE, 1); // answered
        message(sms, SMS_INBOX, 0);
        message(sms, SMS_INBOX, 0);
        message(sms, SMS_INBOX, 1);
        message(mms, AsynQueryMissMessages.MMS_INBOX_URI, 0);
        TestPhone.start();
        assertEquals(2, G.mMissedCallCount);
        assertEquals(3, G.mMissMmsCount);
        CellUnitSView dialer = hotSeatIcon(LauncherSettings.CONTACTS_DIALTACTS_CLN);
        CellUnitSView messaging = hotSeatIcon(LauncherSettings.MMS_CLN);
        Bitmap dialerAtStart = paint(dialer);
        Bitmap messagingAtStart = paint(messaging);

        // A new message changes the messaging badge only; a new missed call, the dialer's.
        message(sms, SMS_INBOX, 0);
        TestPhone.settle();
        assertEquals(4, G.mMissMmsCount);
        assertFalse(messagingAtStart.sameAs(paint(messaging)));
        assertTrue(dialerAtStart.sameAs(paint(dialer)));
        call(calls, CallLog.Calls.MISSED_TYPE, 1);
        TestPhone.settle();
        assertEquals(3, G.mMissedCallCount);
        assertFalse(dialerAtStart.sameAs(paint(dialer)));

        set(calls, CallLog.Calls.CONTENT_URI, "new");
        set(sms, SMS_INBOX, "read");
        set(mms, AsynQueryMissMessages.MMS_INBOX_URI, "read");
        TestPhone.settle();
        assertEquals(0, G.mMissedCallCount);
        assertEquals(0, G.mMissMmsCount);
        MissCallnMmsViewProvider badges = (MissCallnMmsViewProvider) MissCallnMmsViewProvider.getInstance();
        assertEquals(0, badges.getMissedCount((GnBasicInfo) dialer.getInfo()));
        assertEquals(0, badges.getMissedCount((GnBasicInfo) messaging.getInfo()));
        assertFalse(dialerAtStart.sameAs(paint(dialer)));
        assertFalse(messagingAtStart.sameAs(paint(messaging)));
    }

    @Test
    public void badgeTextIsCappedAndAbsentForNoCount() {
        TestPhone.start();
        MissCallnMmsViewProvider provider = (MissCallnMmsViewProvider) MissCallnMmsViewProvider.getInstance();
        assertNull(provider.getSView(0));
        assertEquals("99", ((TextSView) provider.getSView(99)).getText());
        assertEquals("99+", ((TextSView) provider.getSView(100)).getText());
    }
}
