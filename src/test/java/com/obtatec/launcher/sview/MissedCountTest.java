/*
 * Missed-call and unread-message counts on the dialer and messaging icons of the hot seat: the
 * call log the launcher queries when it loads, the message count it is notified of, and the
 * badge the icons paint.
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
import com.obtatec.launcher.manager.DataModel;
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
    /** The phone's call log: a calls table answering the queries made of it. */
    public static class CallLogProvider extends ContentProvider {
        SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER,"
                    + " new INTEGER, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return mDb.query("calls", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("calls", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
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

    static void call(ContentProvider log, int type, int isNew, long date) {
        ContentValues v = new ContentValues();
        v.put("number", "5550100");
        v.put("type", type);
        v.put("new", isNew);
        v.put("date", date);
        log.insert(CallLog.Calls.CONTENT_URI, v);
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
    public void newMissedCallsInTheCallLogShowOnTheDialerIcon() {
        ContentProvider log = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        call(log, CallLog.Calls.MISSED_TYPE, 1, 1000);
        call(log, CallLog.Calls.MISSED_TYPE, 1, 2000);
        call(log, CallLog.Calls.MISSED_TYPE, 0, 3000);   // already seen
        call(log, CallLog.Calls.INCOMING_TYPE, 1, 4000); // answered
        TestPhone.start();
        assertEquals(2, G.mMissedCallCount);
        CellUnitSView dialer = hotSeatIcon(LauncherSettings.CONTACTS_DIALTACTS_CLN);
        Bitmap withBadge = paint(dialer);
        // The calls are seen: the count the launcher is told of drops to none, and so does the
        // badge.
        G.mNotification.setAndNotify(DataModel.EF_Query_Miss_Call, 0);
        TestPhone.settle();
        assertFalse(withBadge.sameAs(paint(dialer)));
    }

    @Test
    public void unreadMessageCountShowsOnTheMessagingIcon() {
        TestPhone.start();
        CellUnitSView messaging = hotSeatIcon(LauncherSettings.MMS_CLN);
        CellUnitSView dialer = hotSeatIcon(LauncherSettings.CONTACTS_DIALTACTS_CLN);
        Bitmap messagingBefore = paint(messaging);
        Bitmap dialerBefore = paint(dialer);
        G.mNotification.setAndNotify(DataModel.EF_Query_Miss_Message, 4);
        TestPhone.settle();
        assertEquals(4, G.mMissMmsCount);
        assertFalse(messagingBefore.sameAs(paint(messaging)));
        assertTrue(dialerBefore.sameAs(paint(dialer)));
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
