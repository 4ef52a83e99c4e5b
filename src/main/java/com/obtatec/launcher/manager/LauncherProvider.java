/*
 * Serves the launcher's SQLite database through a ContentProvider. URIs matched by sUriMatcher
 * select the favorites, main_menus or downloadApps table, or a computed one-row cursor for
 * super-folder space and cell sizes. The nested DatabaseHelper creates or upgrades the schema. On
 * first creation it fills the tables from XML layout resources and writes super-folder settings
 * into the super_folder SharedPreferences. Rows written through generateNewId share one in-memory
 * counter, seeded from the larger of the two tables' maximum _id, so new ids lie above every _id
 * present at seeding. Download inserts and deletes also update the shared DownloadAppsInfo map and
 * ask super folders with a matching title to recount, and static helpers rewrite or remove stored
 * shortcuts through the ContentResolver.
 */
package com.obtatec.launcher.manager;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.sview.DownloadAppsInfo;
import com.obtatec.launcher.utils.ImageUtil;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.utils.debug.FLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Content provider for the launcher's favorites, main menu and download apps tables.
 */
public class LauncherProvider extends ContentProvider {
	private static final String TAG = "Launcher.LauncherProvider";

	private static final String DATABASE_NAME = "gioneelauncher.db";

	private static final int DATABASE_VERSION_2 = 2;
	private static final int DATABASE_VERSION_3 = 3;
	private static final int DATABASE_VERSION_4 = 4;
	private static final int DATABASE_VERSION_5 = 5;
	private static final int DATABASE_VERSION_6 = 6;
	private static final int DATABASE_VERSION_7 = 7;
	private static final int DATABASE_VERSION_8 = 8;
	private static final int DATABASE_VERSION_9 = 9;
	private static final int DATABASE_VERSION_10 = 10;

	private static final String FAVORITES_TABLE_NAME = "favorites";

	/**
	 * Match codes returned by sUriMatcher.match and dispatched on by getType, insert, query,
	 * update and delete; a URI that matches none yields UriMatcher.NO_MATCH and reaches each
	 * switch's default branch, which throws IllegalArgumentException.
	 */
	private static final int FAVORITES = 1;
	private static final int FAVORITE_ID = 2;

	private static final int MAINMENUS = 3;
	private static final int MAINMENU_ID = 4;

	// these  are appended after existing IDs
	private static final int DOWNLOADING_SPACE = 5;
	private static final int DOWNLOADING_ID = 6;
	private static final int DOWNLOADAPPS = 7;
    private static final int CELLUNITDATA_ID = 8;

	/**
	 * Built in onCreate; its constructor opens the writable database, so schema creation or
	 * upgrade and the id seed happen before the first provider call is served.
	 */
	private DatabaseHelper mOpenHelper;

	public static final String CONFIG_PATH = "/system/etc/GN_Launcher";
	
	/**
	 * Name of the SharedPreferences file that DatabaseHelper fills with super-folder settings such
	 * as search intents, bottom links, download actions and show flags, all keyed by the folder
	 * title.
	 */
	public static final String SUPER_FOLDER_PREFERENCE = "super_folder";
	
	/**
	 * Used both in the download URI paths registered in sUriMatcher and as the suffix of a super
	 * folder's add-downloads preference key.
	 */
	public static final String PREFIX = "meta/superfolder";

	@Override
	public boolean onCreate() {
		Log.d("upgrade", "launcherprovider onCreate");
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Maps each match code to a MIME type: dir types for table-wide URIs and item types for single
	 * rows. DOWNLOADING_SPACE and DOWNLOADAPPS report the same downloadApps dir type.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case FAVORITES:
			type = "vnd.android.cursor.dir/vnd.launcher.favorite";
			break;
		case FAVORITE_ID:
			type = "vnd.android.cursor.item/vnd.launcher.favorite";
			break;
		case MAINMENUS:
			type = "vnd.android.cursor.dir/vnd.launcher.main_menus";
			break;
		case MAINMENU_ID:
			type = "vnd.android.cursor.item/vnd.launcher.main_menus";
			break;
		case DOWNLOADING_SPACE:
			type = "vnd.android.cursor.dir/vnd.launcher.downloadApps";
			break;
		case DOWNLOADING_ID:
			type = "vnd.android.cursor.item/vnd.launcher.downloadApps";
			break;
		case DOWNLOADAPPS:
			type = "vnd.android.cursor.dir/vnd.launcher.downloadApps";
			break;
		case CELLUNITDATA_ID:
			type = "vnd.android.cursor.item/vnd.launcher.cellUnitData";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * A fresh id is drawn before the URI is matched, so each call advances the shared counter,
	 * even when the URI is rejected or the branch does not use the id. FAVORITES and MAINMENUS
	 * insert with that id and notify observers of the new row URI. The download branch records an
	 * app under the package name taken from the URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri resultUri = null;
		long rowId;
		long newId = mOpenHelper.generateNewId();

		if (sUriMatcher.match(uri) == FAVORITES) {
			// Overwrites any _id the caller supplied, changing the caller's ContentValues in
			// place, so the row gets an id from the counter shared with main_menus.
			initialValues.put("_id", Long.valueOf(newId));

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			rowId = db.insert(FAVORITES_TABLE_NAME, null, initialValues);
			// SQLiteDatabase.insert reports failure as -1 instead of throwing; this check turns
			// that into an SQLException for the caller.
			if (rowId <= 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}

			resultUri = ContentUris.withAppendedId(
					LauncherSettings.Favorites.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);
		} else if (sUriMatcher.match(uri) == MAINMENUS) {
			initialValues.put("_id", Long.valueOf(newId));

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			rowId = db.insert("main_menus", null,
					initialValues);
			if (rowId <= 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			resultUri = ContentUris.withAppendedId(
					LauncherSettings.MainMenu.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);
		} else if (sUriMatcher.match(uri) == DOWNLOADING_ID) {
			// record a downloading app and refresh the downloading count of the matching super folders
			HashMap<String, DownloadAppsInfo> downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
			// For a path meta/superfolder/update/<package> the segments are meta, superfolder,
			// update and the package, so index 3 is the package name; for example
			// update/com.example.game gives com.example.game.
			String packageName = uri.getPathSegments().get(3);
			    
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			getContext().getContentResolver();
			
			ArrayList<SuperFolder> superFolders = SuperFolder.getMainMenuSuperFolderList();
			ArrayList<SuperFolder> deskSuperFolders = SuperFolder.getDesktopAndHotSeatFolderList();
			// The package from the URI replaces any packageName in the values, so the stored row
			// and the cache key below always agree.
			initialValues.put("packageName", packageName);
			rowId = db.insert("downloadApps", null, initialValues);
			Log.d("Downloading", "insert app = " + packageName + " successful");
			if (rowId <= 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			
			DownloadAppsInfo downloadsAppItem = new DownloadAppsInfo();
			// icon, title and folderTitle are read back from the caller's values to build the
			// cached entry; any missing key yields null.
			byte[]  icon = initialValues.getAsByteArray("icon");
			String title = initialValues.getAsString("title");
			String folderTitle = initialValues.getAsString("folderTitle");
			downloadsAppItem.setIcon(ImageUtil.getDrawableFromByteArray(icon));
			downloadsAppItem.setTitle(title);
			downloadsAppItem.setFolderTitle(folderTitle);
			// The map is static state from DownloadAppsInfo; this block and the one in delete lock
			// on the map itself so a put and a remove never run at the same time. A second insert
			// for the same package replaces the earlier entry.
			synchronized (downloadAppsHashMap) {
				downloadAppsHashMap.put(packageName, downloadsAppItem);
			}
			// Both main-menu and desktop or hot-seat super folders with this title are asked to
			// recount, since one title can appear in either list.
			refreshSuperFolderViaTitle(superFolders, folderTitle);
			refreshSuperFolderViaTitle(deskSuperFolders, folderTitle);
			
			resultUri = ContentUris.withAppendedId(
					LauncherSettings.MainMenu.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resultUri;
	}
	
	/**
	 * Walks the list and, for each folder whose getTitle equals folderTitle, calls
	 * getDownloadingCount and logs mDownloadingAppCount; several folders sharing the title are
	 * each handled. folderTitle must be non-null, because equals is called on it.
	 */
	public static void refreshSuperFolderViaTitle(ArrayList<SuperFolder> superFolders, String folderTitle) {
		for(int i = 0; i < superFolders.size(); i++) {
		    if (folderTitle.equals(superFolders.get(i).getTitle())) {
		        superFolders.get(i).getDownloadingCount();
				Debug.x("DownloadApp", folderTitle + " " + superFolders.get(i).mId +  "DownloadingApp count = " + superFolders.get(i).mDownloadingAppCount);
		    }
		}
	}

	/**
	 * Table URIs become an SQLiteQueryBuilder query on the readable database; DOWNLOADING_SPACE
	 * and CELLUNITDATA_ID instead return a computed MatrixCursor, or null, without touching the
	 * database. The projection maps limit the columns: a requested column missing from the map
	 * makes the builder throw IllegalArgumentException, and a null projection returns every mapped
	 * column.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		HashMap<String, DownloadAppsInfo> downloadAppsHashMap;
		switch (sUriMatcher.match(uri)) {
		case FAVORITES:
			qb.setTables(FAVORITES_TABLE_NAME);
			qb.setProjectionMap(sFavoritesProjectionMap);
			break;
		case FAVORITE_ID:
			qb.setTables(FAVORITES_TABLE_NAME);
			qb.setProjectionMap(sFavoritesProjectionMap);
			// For favorites/<id> segment 1 is the id, already checked as numeric by the #
			// wildcard, and the builder ANDs this clause with any caller selection.
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			break;
		case MAINMENUS:
			qb.setTables("main_menus");
			qb.setProjectionMap(sMainMenuProjectionMap);
			break;
		case MAINMENU_ID:
			qb.setTables("main_menus");
			qb.setProjectionMap(sMainMenuProjectionMap);
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			break;
		case DOWNLOADING_SPACE:
			MatrixCursor cursor;
			int spaceStatus = 0;
			 downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
			ArrayList<SuperFolder> mainMenuSuperFolders = SuperFolder.getMainMenuSuperFolderList();
			// The path is meta/superfolder/emptycount/<title>, so index 3 holds the super-folder
			// title, not a numeric id.
			String folderTitleId =  uri.getPathSegments().get(3);
			
			// Only main-menu super folders are checked here; a title that matches no folder counts
			// as having space, so the cursor reports 1.
			boolean isHaveSpaceInMainMenu = isHaveSpaceFromFolderName(mainMenuSuperFolders, folderTitleId);
			
			Log.d("Downloading", "isHaveSpaceInMainMenu = " + isHaveSpaceInMainMenu);
			
			spaceStatus = (isHaveSpaceInMainMenu == true) ? 1 : 0;
			
			cursor = new MatrixCursor(new String[] { "spaceStatus" });
			cursor.addRow(new Object[] { spaceStatus });
			
			Log.d("Downloading", "spaceStatus = " + spaceStatus);
		    // 1 when the main menu folder still has space, 0 otherwise
			return cursor;
		case DOWNLOADAPPS:
			qb.setTables("downloadApps");
			qb.setProjectionMap(sDownloadAppsProjectionMap);
			break;
		case CELLUNITDATA_ID:
	        Log.d("mengqj-cellData", "query-->CELLUNITDATA_ID");
	        // When G.mInited is false the query returns null instead of a cursor, so callers must
	        // cope with a null result for this URI.
	        if (G.mInited) {
	            // The same value fills both iconHeight and iconWidth, so the reported icon is
	            // square.
	            int defaultIconSize = G.getIconHeightWithDefaultValue();
	            MatrixCursor mCursor = new MatrixCursor(new String[] {
	                    "cellHeight", 
	                    "cellWidht", 
	                    "iconHeight", 
	                    "iconWidth",
	                    "titleSize",
	                    "spaceHeight" });
	            mCursor.addRow(new Object[] { LauncherSettings.CELL_HEIGHT, LauncherSettings.CELL_WIDTH,
	                    defaultIconSize, defaultIconSize, LauncherSettings.TEXT_SIZE, LauncherSettings.SPACE_IN_ICON_TEXT });
	            return mCursor;
	        } else {
	            return null;
	        }
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// An empty sort string becomes null so the query carries no ORDER BY clause.
		if (TextUtils.isEmpty(sort)) {
			orderBy = null;
		} else {
			orderBy = sort;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor result = qb.query(db, projection, selection, selectionArgs,
				null, null, orderBy);
		// The cursor watches the requested URI and its descendants, so notifyChange from insert,
		// update or delete on a row URI under it marks the cursor as changed.
		result.setNotificationUri(getContext().getContentResolver(), uri);

		return result;
	}
	
	/**
	 * Returns false as soon as any folder with a matching title reports no space through
	 * isHaveSpace; otherwise true, which includes an empty list or no title match. Titles are
	 * compared case-sensitively.
	 */
	private boolean isHaveSpaceFromFolderName(ArrayList<SuperFolder> mainMenuSuperFolders, String folderTitleId) {
		boolean isHaveSpace = true;
		for (int i = 0; i < mainMenuSuperFolders.size(); i++) {
			if (folderTitleId.equals(mainMenuSuperFolders.get(i).getTitle())) {
				Log.d("Downloading", mainMenuSuperFolders.get(i).mId + " downloading Count = " + mainMenuSuperFolders.get(i).mDownloadingAppCount + " ,App size = " + mainMenuSuperFolders.get(i).getSize());
				if (!mainMenuSuperFolders.get(i).isHaveSpace()) {
					return false;
				}
			}
		}
		 return isHaveSpace;
	}
	
	/**
	 * Only the favorites and main_menus URIs can be updated; download URIs fall to the default and
	 * throw. Observers of the given URI are notified even when no row changed and count is 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case FAVORITES:
			count = db.update(FAVORITES_TABLE_NAME, values, where, whereArgs);
			break;
		case FAVORITE_ID: 
			String favoriteId = uri.getPathSegments().get(1);
			// The id from the path is combined with the caller's clause, so favorites/12 with
			// where "screen=?" becomes _id=12 AND (screen=?), and whereArgs fill only the caller's
			// placeholders.
			count = db.update(FAVORITES_TABLE_NAME, values, "_id="+favoriteId+ (!TextUtils.isEmpty(where) ? " AND ("+where+")" : ""),whereArgs);
			Debug.x("unrandom", "update uri = " + uri + "FAVORITE_ID count = " + count);
			break;
		case MAINMENUS:
			count = db.update("main_menus", values,
					where, whereArgs);
			break;
		case MAINMENU_ID:
			String mainMenuId = uri.getPathSegments().get(1);
			count = db.update("main_menus", values,
					"_id=" + mainMenuId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		default: {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Mirrors update for favorites and main_menus, and also handles downloadApps: all rows
	 * matching a selection, or one package through the update path, which also updates the
	 * in-memory cache.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		HashMap<String, DownloadAppsInfo> downloadAppsHashMap;
		String arg;
		switch (sUriMatcher.match(uri)) {
		case FAVORITES:
			count = db.delete(FAVORITES_TABLE_NAME, selection, selectionArgs);
			break;
		case FAVORITE_ID:
			String favoriteId = uri.getPathSegments().get(1);
			count = db.delete(FAVORITES_TABLE_NAME, "_id="+favoriteId +(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
		case MAINMENUS:
			count = db.delete("main_menus", selection,
					selectionArgs);
			break;
		case MAINMENU_ID:
			String mainMenuId = uri.getPathSegments().get(1);
			// Same id-plus-selection rule as in update: main_menus/7 with selection isHide=1
			// removes the row only if both hold.
			count = db.delete("main_menus",
					"_id=" + mainMenuId
							+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
			
		case DOWNLOADING_ID:
			// remove the downloading app and refresh the downloading count of its super folders
			downloadAppsHashMap = DownloadAppsInfo.getDownloadApppsMap();
			arg = uri.getPathSegments().get(3);// packagename
			getContext().getContentResolver();
			
			ArrayList<SuperFolder> superFolders = SuperFolder.getMainMenuSuperFolderList();
			ArrayList<SuperFolder> deskSuperFolders = SuperFolder.getDesktopAndHotSeatFolderList();

			// The package name is quoted as an SQL string literal by sqlEscapeString, and the row
			// is deleted whether or not the cache holds the package.
			count = db.delete("downloadApps", "packageName=" + DatabaseUtils.sqlEscapeString(arg)
					+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : "") , selectionArgs);
			// The cached entry supplies the folder title to recount; a package that was never
			// cached is deleted from the table but no super folder is refreshed.
			synchronized (downloadAppsHashMap) {
			if (downloadAppsHashMap.get(arg) != null) {
					String folderTitle = downloadAppsHashMap.get(arg).getFolderTitle();
					downloadAppsHashMap.remove(arg);
					refreshSuperFolderViaTitle(superFolders, folderTitle);
					refreshSuperFolderViaTitle(deskSuperFolders, folderTitle);
				  }
			}
			break;
		case DOWNLOADAPPS:
			// With a null selection every downloadApps row is removed; the cached DownloadAppsInfo
			// map is not changed by this branch.
			count = db.delete("downloadApps", selection,
		    selectionArgs);
			break;

		default: {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}

	/**
	 * Runs all operations in one transaction on the writable database, since the default
	 * applyBatch calls back into this provider's insert, update and delete. If any operation
	 * throws, the stack trace is printed, the transaction rolls back and null is returned instead
	 * of results.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations) {
		ContentProviderResult[] result = null;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		
		try {
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		return result;
	}

	/**
	 * Owns the schema, the shared id counter and the one-time seeding of default layout rows from
	 * XML resources; every seeding helper takes its row ids from generateNewId.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String TAG_APPWIDGET = "appwidget";
		private static final String TAG_SEARCH = "search";
		private static final String TAG_FAVORITE = "favorite";
		private static final String TAG_FAVORITES = "favorites";
		private static final String TAG_CLOCK = "clock";
		private static final String TAG_APP = "app";
		private static final String TAG_FOLDER = "folder";
		private static final String TAG_BOTTOMTOOLER = "bottomTooler";
		private static final String TAG_BOTTOMTOOLERS = "bottomToolers";
		private static final String TAG_SFOLDER = "sfolder";
		private static final String TAG_SFOLDER_SEARCH = "search";
		private static final String ATTR_SFOLDER_SEARCH_SHOW = "only_mainmenu_search";
		private static final String ATTR_SFOLDER_DOWNLOADAPPS_SHOW = "only_mainmenu_add";
		private static final String TAG_SFOLDER_BOTTOMLINK = "bottomLink";
		private static final String TAG_ADD_DOWNLOADAPPS = "addDownloadApps";
		private static final String ATTR_SFOLDER_DRAG_IN_AND_OUT = "drag_in_and_out";
		private static final String ATTR_SFOLDER_BOTTOM_LINK_SHOW = "show_bottom_link";
		private static final String TAG_FOLDER_ITEM = "folderItem";
		private static final String TAG_SHORTCUT = "shortcut";
		

		/**
		 * Host id for mAppWidgetHost; widgets allocated during seeding are bound under this host.
		 */
		private static final int APPWIDGET_HOST_ID = 1024;

		private final Context mContext;
		private final LauncherAppWidgetHost mAppWidgetHost;
		/**
		 * Highest _id handed out so far across favorites and main_menus; -1 means not yet seeded,
		 * and generateNewId throws in that state.
		 */
		private long mMaxId = -1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION_9);
			mContext = context;

			mAppWidgetHost = new LauncherAppWidgetHost(context,
					APPWIDGET_HOST_ID);

			// In the case where neither onCreate nor onUpgrade gets called, we
			// read the
			// maxId from the DB here
			if (mMaxId == -1) {
				// getWritableDatabase runs onCreate or onUpgrade first when needed, and only then
				// does initializeMaxId read the stored maximum, so the counter ends at the highest
				// _id whichever path ran; the 0 that onCreate sets only serves the rows it inserts
				// meanwhile.
				mMaxId = initializeMaxId(getWritableDatabase());
			}
		}

		/**
		 * Synchronized because provider calls can arrive on several binder threads at once. Each
		 * call returns the previous value plus one: after a seed of 57 the next ids are 58, 59 and
		 * 60.
		 */
		public synchronized long generateNewId() {
			if (mMaxId < 0) {
				throw new RuntimeException(
						"Error: max id was not initialized");
			}
			mMaxId += 1;
			return mMaxId;
		}

		/**
		 * Reads MAX(_id) from favorites and from main_menus and keeps the larger; for example 40
		 * and 57 give 57. Both tables must exist for the queries to run, and a cursor without a
		 * row leaves -1, which raises the RuntimeException.
		 */
		private long initializeMaxId(SQLiteDatabase db) {
			Cursor c = db.rawQuery("SELECT MAX(_id) FROM favorites", null);

			// get the result
			long favoriteMaxId = -1;
			if (c != null && c.moveToNext()) {
				favoriteMaxId = c.getLong(0);
			}
			if (c != null) {
				c.close();
			}

			if (favoriteMaxId == -1) {
				throw new RuntimeException(
						"Error: could not query max id");
			}

			// Also check the max id in main menu table
			c = db.rawQuery("SELECT MAX(_id) FROM main_menus", null);

			// get the result
			long mainMenuMaxId = -1;
			if (c != null && c.moveToNext()) {
				mainMenuMaxId = c.getLong(0);
			}
			if (c != null) {
				c.close();
			}

			if (mainMenuMaxId == -1) {
				throw new RuntimeException(
						"Error: could not query max id");
			}

			long maxId = favoriteMaxId > mainMenuMaxId ? favoriteMaxId : mainMenuMaxId;
			
			return maxId;
		}

		/**
		 * Seeding runs in a fixed order: tables, widget-host reset, workspace favorites, bottom
		 * tooler, then main menu, with every id drawn from the counter set to 0 here. An error
		 * while creating the tables is only logged, so loading still runs and its inserts can fail
		 * one by one.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			mMaxId = 0;

			try {

                    db.execSQL("CREATE TABLE favorites ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "title TEXT,"
                            + "intent TEXT,"
                            + "container INTEGER NOT NULL DEFAULT -1,"
                            + "screen INTEGER NOT NULL DEFAULT -1,"
                            + "cellX INTEGER NOT NULL DEFAULT -1,"
                            + "cellY INTEGER NOT NULL DEFAULT -1,"
                            + "spanX INTEGER NOT NULL DEFAULT 1,"
                            + "spanY INTEGER NOT NULL DEFAULT 1,"
                            + "itemType INTEGER,"
                            + "appWidgetId INTEGER NOT NULL DEFAULT -1,"
                            + "isShortcut INTEGER," 
                            + "iconType INTEGER,"
                            + "iconPackage TEXT,"
                            + "iconResource TEXT,"
                            + "icon BLOB"
                            + ");");

                    db.execSQL("CREATE TABLE main_menus ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "title TEXT,"
                            + "packageName TEXT,"
                            + "className TEXT,"
                            + "intent TEXT NOT NULL DEFAULT '',"
                            + "container INTEGER NOT NULL DEFAULT -1,"
                            + "screen INTEGER NOT NULL DEFAULT -1,"
                            + "cellX INTEGER NOT NULL DEFAULT -1,"
                            + "cellY INTEGER NOT NULL DEFAULT -1,"
                            + "spanX INTEGER NOT NULL DEFAULT 1,"
                            + "spanY INTEGER NOT NULL DEFAULT 1,"
                            + "itemType INTEGER NOT NULL DEFAULT 0,"
                            + "rate INTEGER NOT NULL DEFAULT 0,"
                            + "isHide INTEGER NOT NULL DEFAULT 0,"
                            + "iconType INTEGER NOT NULL DEFAULT 0," 
                            + "icon BLOB"
                            + ");");
                    
                    db.execSQL("CREATE TABLE downloadApps (_id INTEGER PRIMARY KEY," + 
                            "packageName TEXT,"+
                    		"folderTitle TEXT," + 
                            "title TEXT," +
                            "icon BLOB);");

                    // deleteHost releases every widget id held under APPWIDGET_HOST_ID before
                    // listening starts, so the host begins with no allocated ids before
                    // addAppWidget asks for new ones.
                    mAppWidgetHost.deleteHost();
			mAppWidgetHost.startListening();

			} catch (Exception e) {
			      Log.w("gionee","LauncherProvider create db error e="+e);
			}
			
			// Stored in G.mLauncherAppWidgetHost before loading, and also when the try block above
			// failed.
			G.mLauncherAppWidgetHost=mAppWidgetHost;
		
			// One PackageManager query for launcher activities is shared by the loaders; main-menu
			// apps and folder items are inserted only when their package-plus-class key is in this
			// map.
			HashMap<String, ResolveInfo> pknRiMap = createLauncherRiMap();
			loadFavorites(db, pknRiMap);
			loadBottomTooler(db, pknRiMap);
			loadMainMenu(db, pknRiMap);
		}

		/**
		 * Lists every activity answering ACTION_MAIN with CATEGORY_LAUNCHER and indexes them with
		 * DataModel.buildPackageResolveInfoMap; lookups elsewhere use the package name
		 * concatenated with the class name as key.
		 */
		private HashMap<String, ResolveInfo> createLauncherRiMap() {
		    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> activities = mContext.getPackageManager()
					.queryIntentActivities(mainIntent, 0);
			HashMap<String, ResolveInfo> pknRiMap = DataModel.buildPackageResolveInfoMap(activities);
			return pknRiMap;
		}

		/**
		 * Counts sqlite_master entries of type table with the trimmed name. A null name returns
		 * false without a query, and any query error is swallowed and reported as false.
		 */
		private boolean tabIsExist(SQLiteDatabase db, String tabName) {
			boolean result = false;
			if (tabName == null) {
				return false;
			}
			Cursor c = null;
			try {
				// in android ,when we query a table that is not exit,it will
				// cause a
				// column cannot be found exception,so we just loop the table to
				// see if there
				// is a table name equals to the tabName
				String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
						+ tabName.trim() + "' ";
				c = db.rawQuery(sql, null);
				if (c.moveToNext()) {
					int count = c.getInt(0);
					if (count > 0) {
						result = true;
					}
				}

			} catch (Exception e) {

			} finally {
				if (null != c) {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Both existence checks run before any change, so the later branches see the database as
		 * it was before the upgrade. For an old version below 9, such as 8 upgrading to 9 with
		 * main_menus present, the intent and iconType columns are added in one transaction whose
		 * SQL errors are logged and rolled back. Whenever downloadApps or main_menus is missing it
		 * is created, whatever the versions.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			boolean isMenusTableExist = tabIsExist(db,
					"main_menus");
			boolean isDownloadAppsExist = tabIsExist(db, "downloadApps");
			
			if (newVersion > oldVersion&&oldVersion<DATABASE_VERSION_9) {

			  if (oldVersion<=DATABASE_VERSION_8&&isMenusTableExist) {
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE main_menus ADD COLUMN intent TEXT NOT NULL DEFAULT '';");
						db.execSQL("ALTER TABLE main_menus ADD COLUMN iconType INTEGER NOT NULL DEFAULT 0;");

						db.setTransactionSuccessful();
					} catch (SQLException ex) {
						Log.e(TAG, ex.getMessage(), ex);
					} finally {
						db.endTransaction();
					}

				}
			}
			  // Runs on every upgrade, not only below version 9, so any database without
			  // downloadApps gains it with the same columns onCreate uses.
			  if (!isDownloadAppsExist){
					db.execSQL("CREATE TABLE downloadApps (_id INTEGER PRIMARY KEY," + 
				               "packageName TEXT,"+
								"folderTitle TEXT," + 
				               "title TEXT," +
				               "icon BLOB);");
				}

			if (!isMenusTableExist) {
				// Created already holding the intent and iconType columns, so a fresh main_menus
				// does not need the ALTER statements above, and it is filled from the app_position
				// XML right after.
				db.execSQL("CREATE TABLE main_menus ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "title TEXT,"
						+ "packageName TEXT,"
						+ "className TEXT,"
						+ "container INTEGER NOT NULL DEFAULT -1," 
						+ "screen INTEGER NOT NULL DEFAULT -1,"
						+ "cellX INTEGER NOT NULL DEFAULT -1,"
						+ "cellY INTEGER NOT NULL DEFAULT -1,"
						+ "spanX INTEGER NOT NULL DEFAULT 1,"
						+ "spanY INTEGER NOT NULL DEFAULT 1,"
						+ "itemType INTEGER NOT NULL DEFAULT 0,"
						+ "rate INTEGER NOT NULL DEFAULT 0,"
						+ "isHide INTEGER NOT NULL DEFAULT 0,"
						+ "iconType INTEGER NOT NULL DEFAULT 0,"
						+ "icon BLOB" + "," + "intent TEXT" + ");");

				// Seeds the counter before loadMainMenu so its inserts continue above the ids
				// already in favorites; when the upgrade runs from the constructor, mMaxId is
				// still -1 at this point.
				if (mMaxId == -1) {
					mMaxId = initializeMaxId(db);
				}

				HashMap<String, ResolveInfo> pknRiMap = createLauncherRiMap();
				loadMainMenu(db, pknRiMap);
			}

		}

		// reads old -> new component replacements from the replace_appshortcut_config xml
		private HashMap<ComponentName,ComponentName> prepareAppshortcutReplace(){
		    // Each replace-appshortcut element's attributes are copied into map and read as
		    // oldPackageName with oldClassName and newPackageName with newClassName; a later
		    // element with the same old component replaces the earlier entry. Any parse error is
		    // logged and the entries read so far are returned.
		    HashMap<ComponentName,ComponentName> replacements = new HashMap<ComponentName,ComponentName> ();
		    try{
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
	            XmlPullParser xpp = factory.newPullParser();
	            
                Utilities.autoInput(xpp,"replace_appshortcut_config",mContext.getResources());
                
                int type = xpp.getEventType();
                
                HashMap<String, String> map = new HashMap<String, String>();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        String tag = xpp.getName();
                        if ("replace-appshortcut".equals(tag)) {

                            int count = xpp.getAttributeCount();
                            map.clear();
                            for (int i = 0; i < count; i++) {
                                map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                            }
                            ComponentName k = new ComponentName( map.get("oldPackageName"), map.get("oldClassName") );
                            ComponentName v = new ComponentName( map.get("newPackageName"), map.get("newClassName") );
                            Log.d("upgrade", "k=" + k + ";v=" + v );
                            replacements.put(k, v);
                        }
                    }
                    type = xpp.next();
                }

		    }catch(Exception ex){
		        Log.d("upgrade","",ex);
		    }
		    return replacements;
		}
		
		/**
		 * Walks the app_position XML once; app, folder and sfolder elements become main_menus rows
		 * placed by seat on a MAIN_MENU_COLUMN_NUM by MAIN_MENU_ROW_NUM grid. Folder and
		 * super-folder helpers read their own children, so folderItem elements never reach this
		 * loop. An exception thrown for an element ends the walk, but rows already inserted stay.
		 */
		private void loadMainMenu(SQLiteDatabase db,
				HashMap<String, ResolveInfo> pknRiMap) {

			final int nCols = LauncherSettings.MAIN_MENU_COLUMN_NUM;
			final int nRows = LauncherSettings.MAIN_MENU_ROW_NUM;
			try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                
                Utilities.autoInput(xpp,"app_position",mContext.getResources());
                
                HashMap<String, String> map = new HashMap<String, String>();
                int type;
                // next() runs before the first check, skipping START_DOCUMENT; start tags other
                // than the three handled here are read and ignored.
                do {
                    type = xpp.next();

                    if (type == XmlPullParser.START_TAG){
                        String tag = xpp.getName();
                        map.clear();
                        int count = xpp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                        }                           

                        if (TAG_APP.equals(tag)) {
                            saveApp(db, "main_menus", map, pknRiMap, nCols, nRows);
                        }else if(TAG_FOLDER.equals(tag)){
                            saveFolder( xpp, db, "main_menus", map, pknRiMap, nCols, nRows);
                        }else if(TAG_SFOLDER.equals(tag)){
                            saveSuperFolder( xpp, db, "main_menus", map, pknRiMap, nCols, nRows);
                        }
                    }
                }while( type != XmlPullParser.END_DOCUMENT );
                Log.d("parse-xml", "mainmenu table finished");
			} catch (Exception ex) {
	               Log.d("parse-xml", "Exception", ex);
			}

		}

	   private void saveSFolderSearch(SQLiteDatabase db, String tableName,
	            HashMap<String, String> map, String superFolderTitle) {
	        // packageName, className and data are optional
	        String action = map.get("action");
	        Intent intent = new Intent(action);
	        String pkg = map.get("packageName");
	        String cls = map.get("className");
	        boolean pkgEmpty=TextUtils.isEmpty(pkg);
	        boolean clsEmpty=TextUtils.isEmpty(cls);
	        if(!pkgEmpty && !clsEmpty){
	            intent.setClassName(pkg, cls);
	            Log.d("sfolder1", "set pc pkg=" + pkg + ";cls=" + cls );
	        }else if(!pkgEmpty){
	            intent.setPackage(pkg);
	        }
	        String data=map.get("data");
	        boolean dataEmpty=TextUtils.isEmpty(data);
	        if(!dataEmpty){
	            Uri data_uri=Uri.parse(data);
	            intent.setData(data_uri);
	            Log.d("sfolder1", "set pc data=" + data+";uri="+data_uri );
	        }
	        // The prefix length is 6, so an attribute extra_query becomes the extra key query.
	        final int EXTRA_PREFIX_LEN="extra_".length();
	        String extraKey;
	        String extraVal;
	        for(String key:map.keySet()){
	            if(key.startsWith("extra_")){
	                extraKey=key.substring(EXTRA_PREFIX_LEN,key.length());
	                extraVal=map.get(key);
                    if(extraVal.startsWith("@string")){
                        extraVal = Utilities.getConfiguredString(mContext, extraVal);
                        Log.d("extra_folder", "extraVal = " + extraVal);
                    }
                    intent.putExtra(extraKey, extraVal);
	            }
	        }
	        
	        String isOnlyMainmenu = map.get("onlyMainmenu");

	        SharedPreferences preference = mContext.getSharedPreferences(
	                LauncherProvider.SUPER_FOLDER_PREFERENCE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preference.edit();
	        String key;
	        key = mkSuperSearchKey(superFolderTitle);
	        Log.d("mainmenu-super", "provider search key=" + key + ";value="
	                + intent.toUri(0));
	        editor.putString(key, intent.toUri(0));
	        
	        if (!TextUtils.isEmpty(isOnlyMainmenu)) {
	            key = mkSuperSearchShowKey(superFolderTitle);
            editor.putString(key, isOnlyMainmenu);
        }
	        editor.commit();
	    }

	    /**
	     * Key for the onlyMainmenu flag of a folder's search entry; a folder titled Tools gives
	     * Tools:only_mainmenu_search.
	     */
	    private String mkSuperSearchShowKey(String superFolderTitle) {
	        return superFolderTitle+":"+ATTR_SFOLDER_SEARCH_SHOW;
	    }

	    /**
	     * Skips the link when action or title is missing; otherwise builds the Intent the same way
	     * as saveSFolderSearch and stores its URI under <title>:<index> and the link title under
	     * <title>:<index>:title. The index comes from saveSuperFolder's counter, so the first link
	     * of folder Tools uses Tools:1 and Tools:1:title.
	     */
	    private void saveSFolderBottomLink(SQLiteDatabase db, String tableName,
				HashMap<String, String> map, int nCols, int nRows,
				String superFolderTitle, int bottomLinkIdx) {
			// packageName, className and data are optional
			String action = map.get("action");
			String title = map.get("title");
			if (TextUtils.isEmpty(action) || TextUtils.isEmpty(title)) {
				return;
			}
			Intent intent = new Intent(action);
			String pkg = map.get("packageName");
			String cls = map.get("className");
			boolean pkgEmpty = TextUtils.isEmpty(pkg);
			boolean clsEmpty = TextUtils.isEmpty(cls);
			if (!pkgEmpty && !clsEmpty) {
				intent.setClassName(pkg, cls);
			} else if (!pkgEmpty) {
				intent.setPackage(pkg);
			}
			String data = map.get("data");
			boolean dataEmpty = TextUtils.isEmpty(data);
			if (!dataEmpty) {
				Uri data_uri = Uri.parse(data);
				intent.setData(data_uri);
			}
			final int EXTRA_PREFIX_LEN = "extra_".length();
			String extraKey;
			String extraVal;
			for (String key : map.keySet()) {
				if (key.startsWith("extra_")) {
					extraKey = key.substring(EXTRA_PREFIX_LEN, key.length());
					extraVal = map.get(key);
					  if(extraVal.startsWith("@string")){
	                        extraVal = Utilities.getConfiguredString(mContext, extraVal);
	                        Log.d("extra_folder", "extraVal = " + extraVal);
	                    }
					intent.putExtra(extraKey, extraVal);
				}
			}

			SharedPreferences preference = mContext.getSharedPreferences(
					LauncherProvider.SUPER_FOLDER_PREFERENCE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			String key;
			key = LauncherProvider.mkSuperBottomLinkKey(superFolderTitle, bottomLinkIdx);
			Log.d("mainmenu-super", "provider bottom link key=" + key
					+ ";value=" + intent.toUri(0));
			editor.putString(key, intent.toUri(0));
			key = LauncherProvider.mkSuperBottomLinkTitleKey(superFolderTitle,
					bottomLinkIdx);
			editor.putString(key, title);

			editor.commit();

		}

		/**
		 * Inserts an app row inside a folder only when package plus class resolves in pknRiMap;
		 * unresolved items are dropped without a log. The seat is not split into screens: with 4
		 * columns seat 5 gives cellX 1 and cellY 1, screen is copied from the parent and container
		 * is the folder's _id. A missing seat makes parseInt throw to the caller.
		 */
		private void saveFolderItem(SQLiteDatabase db, String tableName,
				HashMap<String, String> map,
				HashMap<String, ResolveInfo> pknRiMap, final int nCols,
				final int nRows, final long container, final int screen) {
			String pkg = map.get("packageName");
			String cls = map.get("className");

			ResolveInfo ri = pknRiMap.get(pkg + cls);
			if (ri != null) {
				int seat = Integer.parseInt(map.get("seat"));
				int cellX = seat % nCols;
				int cellY = seat / nCols;
				long id = generateNewId();
				ContentValues values = new ContentValues();
				values.clear();
				values.put("_id", Long.valueOf(id));
				values.put("container", Long.valueOf(container));
				values.put("cellX", Integer.valueOf(cellX));
				values.put("cellY", Integer.valueOf(cellY));
				values.put("screen", Integer.valueOf(screen));
				values.put("packageName",
						map.get("packageName"));
				values.put("className",
						map.get("className"));
				values.put(
						"title",
						Utilities.getAppLabel(pkg, cls, mContext, pknRiMap));
				values.put("itemType",
						Integer.valueOf(0));
				Log.d("mainmenu-super", "saveFolderItem:" + values
						+ ";table=" + tableName);
				db.insert(tableName, null, values);
			}
		}

		/**
		 * Inserts the folder row first so its id can serve as container, then reads child elements
		 * until the first END_TAG, which is the folder's own because consumeEndTag eats each
		 * child's end tag. Only folderItem children are stored; an error inside the children is
		 * logged, the rest of them go unread, and the folder row stays.
		 */
		private void saveFolder(final XmlPullParser xpp,SQLiteDatabase db,
				String tableName, 
				HashMap<String, String> map,
				HashMap<String, ResolveInfo> pknRiMap,
				final int nCols,
				final int nRows) {
			// With 4 columns and 5 rows a screen holds 20 cells, so seat 27 gives screen 1 and
			// remainder 7, which is cellX 3 and cellY 1.
			int seat = Integer.parseInt(map.get("seat"));
			final int size = nCols * nRows;
			int tmp = seat % size;
			int screen = seat / size;
			int cellX = tmp % nCols;
			int cellY = tmp / nCols;
			String title = map.get("title");
			long id = generateNewId();
			ContentValues values = new ContentValues();
			values.put("_id", Long.valueOf(id));
			values.put("title", title);
			values.put("cellX", Integer.valueOf(cellX));
			values.put("cellY", Integer.valueOf(cellY));
			values.put("screen", Integer.valueOf(screen));
			values.put("itemType",
					Integer.valueOf(2));
			db.insert(tableName, null, values);

			long container = id;
			int type;
			try {
				while ((type = xpp.next()) != XmlPullParser.END_TAG) {
					if (type == XmlPullParser.START_TAG) {
						String tag = xpp.getName();
						map.clear();
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						}
						if(TAG_FOLDER_ITEM.equals(tag)){
							saveFolderItem(db,tableName,map,pknRiMap,nCols,nRows,container,screen);
						}
						consumeEndTag(xpp);
					}


				}
				Log.d("parse-xml", "mainmenu table finished");
			} catch (Exception ex) {
				Log.d("parse-xml", "Exception", ex);
			}
		}

		/**
		 * Advances exactly one event and asserts it is an END_TAG, so callers expect each child to
		 * be an empty element like <folderItem .../>, whose END_TAG follows its START_TAG
		 * directly.
		 */
		private void consumeEndTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
			int type;
			type=xpp.next();
			Debug.asserts(type==XmlPullParser.END_TAG);
		}

		/**
		 * Places a top-level app by seat, spilling onto later screens of nCols*nRows cells, and
		 * inserts it with itemType 0 only when the launcher activity is in pknRiMap; the title
		 * comes from Utilities.getAppLabel. The position is computed before the lookup, so a
		 * missing seat throws even for an app that would be skipped.
		 */
		private void saveApp(SQLiteDatabase db, String tableName,
				HashMap<String, String> map,
				HashMap<String, ResolveInfo> pknRiMap,
				final int nCols,
				final int nRows) {
			int seat = Integer.parseInt(map.get("seat"));
			int size = nCols * nRows;
			int tmp = seat % size;
			int screen = seat / size;
			int cellX = tmp % nCols;
			int cellY = tmp / nCols;
			String pkg = map.get("packageName");
			String cls = map.get("className");
			ResolveInfo ri = pknRiMap.get(pkg + cls);
			if (ri != null) {
				long id = generateNewId();
				ContentValues values = new ContentValues();
				values.put("_id", Long.valueOf(id));
				values.put("cellX", Integer.valueOf(cellX));
				values.put("cellY", Integer.valueOf(cellY));
				values.put("screen", Integer.valueOf(screen));
				values.put("packageName", pkg);
				values.put("className", cls);
				values.put("itemType",
						Integer.valueOf(0));
				final String appLabel = Utilities.getAppLabel(pkg,cls, mContext,pknRiMap);
				Log.d("label", "label=" + appLabel );
				values.put("title", appLabel );
				db.insert(tableName, null, values);
			}
		}

	    /**
	     * Used for both tables: the position comes from seat when present, else from explicit
	     * screen, x and y, and the row gets itemType 3. iconDragInandOut and showBottomLink go to
	     * preferences under <title>:drag_in_and_out and <title>:show_bottom_link. Children are
	     * dispatched by tag until the super folder's own END_TAG; errors among them are logged and
	     * the remaining children go unread.
	     */
	    private void saveSuperFolder(final XmlPullParser xpp,SQLiteDatabase db,
				String tableName, HashMap<String, String> map,
				HashMap<String, ResolveInfo> pknRiMap, final int nCols,
				final int nRows) {
			String seatStr = map.get("seat");
			int screen;
			int cellX;
			int cellY;
			if (TextUtils.isEmpty(seatStr)) {
				screen = Integer.parseInt(map.get("screen"));
				cellX = Integer.parseInt(map.get("x"));
				cellY = Integer.parseInt(map.get("y"));
			} else {
				int seat = Integer.parseInt(seatStr);
				final int size = nCols * nRows;
				int tmp = seat % size;
				screen = seat / size;
				cellX = tmp % nCols;
				cellY = tmp / nCols;
			}
			String title = map.get("title");
			// The title keys every preference entry written for this folder, so the XML must
			// supply it.
			Debug.asserts(title != null);

			ContentValues values = new ContentValues();

			long id = generateNewId();
			values.put("_id", Long.valueOf(id));
			values.put("title", title);
			values.put("cellX",
					Integer.valueOf(cellX));
			values.put("cellY",
					Integer.valueOf(cellY));
			values.put("screen",
					Integer.valueOf(screen));
			values.put("itemType",
					Integer.valueOf(3));

			Log.d("mainmenu-super", "save super folder:" + values
					+ ";table=" + tableName);
			db.insert(tableName, null, values);

			String iconDragInandOut = map.get("iconDragInandOut");
			if(!TextUtils.isEmpty(iconDragInandOut)) {
		        Log.d("sf", "key = " + title +":" + ATTR_SFOLDER_DRAG_IN_AND_OUT +  " iconDragInandOut = " + iconDragInandOut);
		        saveToSuperFolderPref(title + ":" + ATTR_SFOLDER_DRAG_IN_AND_OUT, iconDragInandOut);
			}
			
			String showBottomLink = map.get("showBottomLink");
            if(!TextUtils.isEmpty(showBottomLink)) {
                Log.d("sf", "key = " + title + ":" + ATTR_SFOLDER_BOTTOM_LINK_SHOW + " showBottomLink = " + showBottomLink);
                saveToSuperFolderPref(title + ":" + ATTR_SFOLDER_BOTTOM_LINK_SHOW, showBottomLink);
			}
			long container = id;

			int type;
			// Bottom links are numbered from 1 in document order, and the number becomes part of
			// their preference keys.
			int bottomLinkIdx = 1;
			String superFolderTitle = title;
			try {
				while ((type = xpp.next()) != XmlPullParser.END_TAG) {
					// Text and other non-start events between children are skipped, since only
					// START_TAG events carry attributes to copy.
					if (type != XmlPullParser.START_TAG) {
						Log.d("mainmenu-super", "eventType=" + type
								+ ";continue");
						continue;
					}
					String tag = xpp.getName();
					Log.d("mainmenu-super", "eventType=" + type + ";tagName="
							+ tag);
					map.clear();
					int count = xpp.getAttributeCount();
					for (int i = 0; i < count; i++) {
						map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						Log.d("sf", "attr = "  + xpp.getAttributeName(i) + " value = " + xpp.getAttributeValue(i));
					}
					// tableName picks the writer, so the same XML element becomes a favorites
					// shortcut or a main-menu app row, in both cases with this super folder's id
					// as container.
					if (TAG_FOLDER_ITEM.equals(tag)) {
						if(FAVORITES_TABLE_NAME.equals(tableName)) {
							Log.d("mainmenu-super", "save appshortcut");
							saveAppShortcut(db, map, container, nCols, nRows);
						}
						if("main_menus".equals(tableName)) {
							Log.d("mainmenu-super", "save mainmenu folderItem");
							saveFolderItem(db, tableName, map, pknRiMap, nCols, nRows,
									container, screen);
						}
					} else if ("search".equals(tag)) {
						saveSFolderSearch(db, tableName, map,superFolderTitle);
					} else if (TAG_SFOLDER_BOTTOMLINK.equals(tag)) {
						// bottom link
						saveSFolderBottomLink(db, tableName, map, nCols, nRows, superFolderTitle,bottomLinkIdx++);

					} else if (TAG_ADD_DOWNLOADAPPS.equals(tag)){
					    // The action is stored under the title followed directly by PREFIX with no
					    // separator, so Tools gives Toolsmeta/superfolder.
					    String action = map.get("action");
					    if(!TextUtils.isEmpty(action)){
						SharedPreferences preference = mContext.getSharedPreferences(
								LauncherProvider.SUPER_FOLDER_PREFERENCE,
								Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = preference.edit();
						String key = superFolderTitle +  PREFIX;
						saveToSuperFolderPref(key,action);
						Log.d("sfolder1", "add downloads app key=" + key + ";" +  "action = " + action );
						editor.putString(key, action);
						editor.commit();
					    }
					    String onlyMainmenu = map.get("onlyMainmenu");
					    if(!TextUtils.isEmpty(onlyMainmenu)) {
							// This flag uses the :only_mainmenu_add key, separate from the search
							// entry's :only_mainmenu_search key.
							String key = superFolderTitle + ":" + ATTR_SFOLDER_DOWNLOADAPPS_SHOW;
					        saveToSuperFolderPref(key, onlyMainmenu);
					    }
					}
					// Each child, whatever its tag, must be an empty element so this call lands on
					// its END_TAG.
					consumeEndTag(xpp);

				}
				Log.d("parse-xml", "mainmenu table " + tableName + " finished.");
			} catch (Exception ex) {
				Log.d("parse-xml", "Exception", ex);
			}
		}

        /**
         * Writes one string to the super_folder preferences and commits synchronously; writing a
         * key again replaces the earlier value.
         */
        private void saveToSuperFolderPref(String key, String value) {
            SharedPreferences preference = mContext.getSharedPreferences(
                    LauncherProvider.SUPER_FOLDER_PREFERENCE,
		                Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preference.edit();
            editor.putString(key, value);
            editor.commit();
        }

		/**
		 * Turns each bottomTooler element of the bottom_tooler XML into a favorites row at screen
		 * 1111 with cellX equal to the seat. An element with neither packageName nor className
		 * becomes an itemType 2000 row without intent; otherwise the activity is resolved and its
		 * launch intent and label are stored. A failing element is logged through FLog and
		 * skipped, and the walk continues.
		 */
		private void loadBottomTooler(SQLiteDatabase db,
				HashMap<String, ResolveInfo> pknRiMap) {
			Log.d("parse-xml1", "load bottomTooler start");
			// One Intent is reused for every item; setComponent and setFlags overwrite the
			// previous item's values before toUri(0) is taken.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn;
			ActivityInfo info;
			ContentValues values = new ContentValues();
			PackageManager pm = mContext.getPackageManager();
			try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                Utilities.autoInput(xpp, "bottom_tooler", mContext.getResources());

                int type = xpp.getEventType();
                HashMap<String, String> map = new HashMap<String, String>();
                loop: while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        String tag = xpp.getName();
                        if (TAG_BOTTOMTOOLER.equals(tag)) {

                            int count = xpp.getAttributeCount();
                            map.clear();
                            for (int i = 0; i < count; i++) {
                                map.put(xpp.getAttributeName(i),
                                        xpp.getAttributeValue(i));
                            }

                            try {
                                values.clear();

                                long id = generateNewId();
                                // A missing or non-numeric seat throws NumberFormatException,
                                // which the per-item catch logs before moving on.
                                int seat = Integer.valueOf(map.get("seat"));

                                // bottom tooler items are stored with screen 1111 and the seat as cellX
                                values.put("_id",Long.valueOf(id));
                                values.put("container",Integer.valueOf(-1));
                                values.put("screen",Integer.valueOf(1111));
                                values.put("cellX",Integer.valueOf(seat));
                                values.put("cellY",Integer.valueOf(0));
                                values.put("spanX",Integer.valueOf(1));
                                values.put("spanY",Integer.valueOf(1));

                                String pkn = map.get("packageName");
                                String className = map.get("className");
                                if (pkn == null && className == null) {
                                    values.put("itemType",Integer.valueOf(2000));
                                } else {
                                    try {
                                        cn = new ComponentName(pkn, className);
                                        info = pm.getActivityInfo(cn, 0);
                                    } catch (PackageManager.NameNotFoundException ex) {
                                        // When the first lookup fails, the name is mapped through
                                        // currentToCanonicalPackageNames for a second lookup; a
                                        // second NameNotFoundException aborts just this item.
                                        String[] packages = pm
                                                .currentToCanonicalPackageNames(new String[] { pkn });
                                        cn = new ComponentName(packages[0], className);
                                        info = pm.getActivityInfo(cn, 0);
                                    }
                                    intent.setComponent(cn);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    values.put("intent",intent.toUri(0));
                                    values.put("title",info.loadLabel(pm).toString());
                                    values.put("itemType",Integer.valueOf(0));
                                }
                                db.insert(FAVORITES_TABLE_NAME,null, values);
                            } catch (Exception ex) {
                                FLog.d(
                                        mContext,
                                        "error-loading",
                                        "load bottom tooler|"
                                                + Utilities
                                                        .stackTraceToString(ex));
                            }
                        }
                    }
                    // next() is called only while the document has not ended, so the loop exits
                    // right after END_DOCUMENT.
                    if (type != XmlPullParser.END_DOCUMENT) {
                        type = xpp.next();
                        continue loop;
                    }
                }
            } catch (XmlPullParserException e1) {
                FLog.d(mContext, "error-loading",
                        "load bottom tooler|" + Utilities.stackTraceToString(e1));
            } catch (IOException e) {
                FLog.d(mContext, "error-loading",
                        "load bottom tooler|" + Utilities.stackTraceToString(e));
            } catch (Exception e) {
                FLog.d(mContext, "error-loading",
                        "load bottom tooler|" + Utilities.stackTraceToString(e));
            }
		}

		
		/**
		 * Walks default_workspace and dispatches each start tag; favorite and folderItem use the
		 * LauncherSettings COLUMN_NUM by ROW_NUM grid. A folder element does not read its children
		 * here: its id becomes container, and each later folderItem joins it until the next
		 * folder. Before any folder, folderItems go to CONTAINER_DEFAULT, and after a failed
		 * folder insert to -1. Errors inside the per-element try are logged and the walk goes on.
		 */
		private void loadFavorites(SQLiteDatabase db, HashMap<String, ResolveInfo> pknRiMap) {
			PackageManager pm = mContext.getPackageManager();
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				Utilities.autoInput(xpp, "default_workspace", mContext.getResources());
				
				int type = xpp.getEventType();
				HashMap<String, String> map = new HashMap<String, String>();
				long container = LauncherSettings.Favorites.CONTAINER_DEFAULT;
				do {
					type = xpp.next();
					if (type == XmlPullParser.START_TAG) {
						map.clear();
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						}

						String tag = xpp.getName();
		                try {
		                    if (TAG_FAVORITE.equals(tag)) {
		                        saveAppShortcut(db,map,LauncherSettings.Favorites.CONTAINER_DEFAULT,LauncherSettings.COLUMN_NUM,LauncherSettings.ROW_NUM);
		                    } else if (TAG_SEARCH.equals(tag)) {
		                        saveSearchWidget(db, map);
		                    } else if (TAG_CLOCK.equals(tag)) {
		                        addClockWidget(db, map);
		                    } else if (TAG_APPWIDGET.equals(tag)) {
		                        addAppWidget(db, map, pm);
		                    } else if (TAG_SHORTCUT.equals(tag)) {
		                        saveUriShortcut(db, map);
		                    }else if (TAG_FOLDER.equals(tag)){
		                        container = saveFolder(db, map);
		                    }else if (TAG_FOLDER_ITEM.equals(tag)) {
		                        saveAppShortcut(db,map,container,LauncherSettings.COLUMN_NUM,LauncherSettings.ROW_NUM);
		                    }else if(TAG_SFOLDER.equals(tag)){
		                        // saveSuperFolder reads the super folder's whole subtree, so its
		                        // folderItem children never reach the folderItem branch of this
		                        // loop and do not change container.
		                        saveSuperFolder(xpp,db,FAVORITES_TABLE_NAME,map,pknRiMap,LauncherSettings.COLUMN_NUM,LauncherSettings.ROW_NUM);
		                        
		                    }
		                    
		                } catch (Exception ex) {
		                    Log.d("parse-xml", "", ex);
		                    FLog.d(mContext, "error-loading",
		                            "load favorites|" + Utilities.stackTraceToString(ex));
		                }
					}
				} while (type != XmlPullParser.END_DOCUMENT);

			} catch (Exception e) {
				Log.w("gionee","LauncherProvider loadFavorites  error e="+e);
                FLog.d(mContext, "error-loading",
                        "load favorites|" + Utilities.stackTraceToString(e));
			}
		}

		/**
		 * Inserts a workspace folder at explicit screen, x and y, passed as strings that SQLite
		 * stores as integers in the INTEGER columns, and returns its _id, or -1 when the insert
		 * fails.
		 */
		private long saveFolder(SQLiteDatabase db, HashMap<String, String> map) {
			ContentValues values = new ContentValues();
			long id=generateNewId();
			values.put("_id" , Long.valueOf(id));
			values.put("container", Integer.valueOf(-1));
			values.put("screen",map.get("screen"));
			values.put("cellX",map.get("x"));
			values.put("cellY",map.get("y"));
			String title=map.get("title");
			values.put("title", title);
			values.put("itemType",
					Integer.valueOf(2));
			values.put("spanX",Integer.valueOf(1));
			values.put("spanY",Integer.valueOf(1));
			
			long rowid=db.insert(FAVORITES_TABLE_NAME, null, values);
		
			return rowid==-1?-1:id;
		}

		/**
		 * Resolves the activity, retrying with the canonical package name, and stores a launcher
		 * intent with NEW_TASK and RESET_TASK_IF_NEEDED flags plus the activity label. The
		 * position comes from seat split across screens, else from screen, x and y. Returns false
		 * only when the activity is not found; the insert result is just logged, and other
		 * exceptions such as a missing position go to the caller.
		 */
		private boolean saveAppShortcut(SQLiteDatabase db,HashMap<String, String> map,long container,int nCols,int nRows) {
			ComponentName cn;
			ActivityInfo info;
			String packageName = map.get("packageName");
			String className = map.get("className");
			try {
				PackageManager packageManager = mContext.getPackageManager();
				try {
					cn = new ComponentName(packageName, className);
					info = packageManager.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
					String[] packages = packageManager.currentToCanonicalPackageNames(new String[] { packageName });
					cn = new ComponentName(packages[0], className);
					info = packageManager.getActivityInfo(cn, 0);
				}
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				int screen;
				int cellX;
				int cellY;
				String seatStr = map.get("seat");
				if (TextUtils.isEmpty(seatStr)) {
					screen = Integer.parseInt(map.get("screen"));
					cellX = Integer.parseInt(map.get("x"));
					cellY = Integer.parseInt(map.get("y"));
				} else {
					int seat = Integer.parseInt(seatStr);
					int size = nCols * nRows;
					int tmp = seat % size;
					screen = seat / size;
					cellX = tmp % nCols;
					cellY = tmp / nCols;
				}

				ContentValues values = new ContentValues();
				values.put("_id", generateNewId());
				values.put("container",Long.valueOf(container));
				values.put("screen", Integer.valueOf(screen));
				values.put("cellX", Integer.valueOf(cellX));
				values.put("cellY", Integer.valueOf(cellY));
				values.put("intent", intent.toUri(0));
				values.put("title", info.loadLabel(packageManager).toString());
				values.put("itemType",
						Integer.valueOf(0));
				values.put("spanX", Integer.valueOf(1));
				values.put("spanY", Integer.valueOf(1));

				long ret = db.insert(FAVORITES_TABLE_NAME, null, values);

				Log.d("mainmenu-super", "saveappshortcut success packageName=" +
						packageName + ";className="+className + ";ret="+ret+";values="+values );
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("gionee", "saveAppShortcut: " + packageName + "/" + className, e);
			}
			return false;
		}

		/**
		 * Takes the package of SearchManager.getGlobalSearchActivity and returns a widget provider
		 * from that package, or null when there is no global search activity or no provider.
		 */
		private ComponentName getSearchWidgetProvider() {
			final SearchManager searchManager = (SearchManager) mContext
					.getSystemService(Context.SEARCH_SERVICE);
			ComponentName searchComponent = searchManager
					.getGlobalSearchActivity();
			if (searchComponent == null) {
				return null;
			}
			return getProviderInPackage(searchComponent.getPackageName());
		}

		/**
		 * Returns the first provider, in the order DataModel.getInstalledWigetProviders lists
		 * them, whose package equals packageName; a null list or no match gives null.
		 */
		private ComponentName getProviderInPackage(String packageName) {
			List<AppWidgetProviderInfo> providers = DataModel
					.getInstalledWigetProviders(mContext);
			if (providers == null) {
				return null;
			}
			
			int providerCount = providers.size();
			for (int i = 0; i < providerCount; i++) {
				ComponentName provider = providers.get(i).provider;
				if (provider != null
						&& provider.getPackageName().equals(packageName)) {
					return provider;
				}
			}
			return null;
		}

		/**
		 * Adds the search widget with a fixed 4 by 1 span, ignoring any span attributes on the
		 * element; false when no provider is found.
		 */
		private boolean saveSearchWidget(SQLiteDatabase db, HashMap<String, String> map){
			ComponentName cn = getSearchWidgetProvider();
			if (cn == null) {
				return false;
			}
			return addAppWidget(db, map, cn, 4, 1);
		}

		/**
		 * Uses a fixed analog clock widget component with a 2 by 2 span; the element's own span
		 * attributes are not read.
		 */
		private boolean addClockWidget(SQLiteDatabase db, HashMap<String, String> map) {
			ComponentName cn = new ComponentName("com.android.alarmclock",
					"com.android.alarmclock.AnalogAppWidgetProvider");
			return addAppWidget(db, map, cn, 2, 2);
		}

		/**
		 * Checks that the receiver exists under the given package, retrying with the canonical
		 * name, before allocating an id. Spans default to 0 when spanX or spanY is absent. Returns
		 * false when packageName or className is missing or the receiver is not found by either
		 * name.
		 */
		private boolean addAppWidget(SQLiteDatabase db,
				HashMap<String, String> map, PackageManager pm) {
			boolean allocatedAppWidgets = false;
			String pkn = map.get("packageName");
			String clazzName = map.get("className");
			if (pkn == null || clazzName == null) {
				return false;
			}
			boolean hasPackage = true;

			ComponentName cn = new ComponentName(pkn, clazzName);
			try {
				pm.getReceiverInfo(cn, 0);
			} catch (Exception e) {
				String packageName = pkn;
				String[] packages = pm
						.currentToCanonicalPackageNames(new String[] { pkn });
				packageName = packages[0];
				cn = new ComponentName(packageName, clazzName);
				try {
					pm.getReceiverInfo(cn, 0);
				} catch (Exception e1) {
					hasPackage = false;
				}
			}

			if (hasPackage) {
				int sx = 0;
				int sy = 0;
				String spanX, spanY;
				spanX = map.get("spanX");
				spanY = map.get("spanY");
				if(spanX != null) {
					sx = Integer.valueOf(spanX);
				}
				if(spanY != null) {
					sy = Integer.valueOf(spanY);
				}
				allocatedAppWidgets = addAppWidget(db, map, cn, sx, sy);
			}
			return allocatedAppWidgets;
		}

		/**
		 * Allocates an id from mAppWidgetHost, binds it to cn and inserts an itemType 4 row at the
		 * element's screen, x and y with the given span. A RuntimeException from allocating or
		 * binding is logged and yields false with no row written.
		 */
		private boolean addAppWidget(SQLiteDatabase db,
				HashMap<String, String> map, ComponentName cn, int spanX,
				int spanY) {
			boolean allocatedAppWidgets = false;
			final AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(mContext);

			try {
				int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
				appWidgetManager.bindAppWidgetId(appWidgetId, cn);
				ContentValues values = new ContentValues();
				values.put("_id",
						generateNewId());
				values.put("container",
						Integer.valueOf(-1));
				values.put("screen",
						map.get("screen"));
				values.put("cellX",
						map.get("x"));
				values.put("cellY",
						map.get("y"));
				values.put("itemType",
						Integer.valueOf(4));
				values.put("spanX",
						Integer.valueOf(spanX));
				values.put("spanY",
						Integer.valueOf(spanY));

				values.put("appWidgetId",
						Integer.valueOf(appWidgetId));
				db.insert(FAVORITES_TABLE_NAME, null, values);
				allocatedAppWidgets = true;
			} catch (RuntimeException ex) {
				Log.e(TAG, "Problem allocating appWidgetId ex=" + ex.toString());
			}
			return allocatedAppWidgets;
		}

		private boolean saveUriShortcut(SQLiteDatabase db, HashMap<String, String> map) {
			try {
				Resources rs = mContext.getResources();
				String iconR = map.get("icon");
				Drawable icon=null;
				if (iconR != null) {
					String[] tmp = iconR.split("/");
					if (tmp.length == 2) {
						String iconName = tmp[1];
						String packageName = mContext.getPackageName();
						int iconRId = rs.getIdentifier(iconName, "drawable", packageName);
						// getIdentifier returns 0 when no drawable has that name, leaving icon
						// null so G.getDrawable with a built-in drawable resource is used below.
						if (iconRId > 0) {
							icon = rs.getDrawable(iconRId);
						}
					}
				}
				String uri=map.get("uri");
				Intent intent = Intent.parseUri(uri, 0);
				String title=map.get("title");
				icon=icon==null?G.getDrawable(R.drawable.default_taobao_shop):icon;

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ContentValues values = new ContentValues();
				values.put("_id", generateNewId());
				values.put("container",
						Integer.valueOf(-1));
				values.put("screen",
						map.get("screen"));
				values.put("cellX",
						map.get("x"));
				values.put("cellY",
						map.get("y"));

				values.put("intent",uri);
				values.put("title", title);
				values.put("itemType",
						Integer.valueOf(1));
				
				values.put("spanX", Integer.valueOf(1));
				values.put("spanY", Integer.valueOf(1));
				values.put("iconType", Integer.valueOf(1));
				values.put("icon",
						                DataModel.flattenBitmap(((BitmapDrawable) icon).getBitmap()));
				db.insert(FAVORITES_TABLE_NAME, null, values);
				return  true;
			} catch (Exception ex) {
				Debug.asserts( false );
			}
			return false;

		}
	}

	/**
	 * Preference key of bottom link number bottomLinkIdx; Tools and 2 give Tools:2. Public so
	 * other code can build the same key the seeding wrote.
	 */
	public static String mkSuperBottomLinkKey(String superFolderTitle,
			int bottomLinkIdx) {
		return superFolderTitle + ":" + bottomLinkIdx;
	}

	/**
	 * Key of a super folder's search intent, for example Tools:search.
	 */
	public static String mkSuperSearchKey(String superFolderTitle) {
		return superFolderTitle + ":" + "search";
	}

	/**
	 * Title key for a bottom link: the link key plus :title, for example Tools:2:title.
	 */
	public static String mkSuperBottomLinkTitleKey(String superFolderTitle,
			int bottomLinkIdx) {
		return mkSuperBottomLinkKey(superFolderTitle, bottomLinkIdx) + ":title";
	}

	/**
	 * In the patterns below, # accepts one numeric segment and * one segment of any text; the
	 * matcher is filled in the static block, before any provider call can use it.
	 */
	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.obtatec.launcher.settings", "favorites", FAVORITES);
		sUriMatcher.addURI("com.obtatec.launcher.settings", "favorites/#", FAVORITE_ID);
		sUriMatcher.addURI("com.obtatec.launcher.settings", "main_menus", MAINMENUS);
		sUriMatcher.addURI("com.obtatec.launcher.settings", "main_menus/#", MAINMENU_ID);
		// With PREFIX the download paths become meta/superfolder/downloadApps,
		// meta/superfolder/emptycount/<title> and meta/superfolder/update/<package>, which is why
		// their handlers read path segment 3.
		sUriMatcher.addURI("com.obtatec.launcher.settings", LauncherProvider.PREFIX + "/downloadApps", DOWNLOADAPPS);
		sUriMatcher.addURI("com.obtatec.launcher.settings", LauncherProvider.PREFIX + "/emptycount" + "/*", DOWNLOADING_SPACE);
		sUriMatcher.addURI("com.obtatec.launcher.settings", LauncherProvider.PREFIX + "/update" + "/*", DOWNLOADING_ID);
        sUriMatcher.addURI("com.obtatec.launcher.settings", "cellUnitData", CELLUNITDATA_ID);
	}

	/**
	 * Identity projection maps: each allowed column maps to itself, and SQLiteQueryBuilder rejects
	 * any requested column missing from its map.
	 */
	private static HashMap<String, String> sFavoritesProjectionMap;
	private static HashMap<String, String> sMainMenuProjectionMap;
	private static HashMap<String, String> sDownloadAppsProjectionMap;
	static {
		sFavoritesProjectionMap = new HashMap<String, String>();
		sFavoritesProjectionMap.put("_id",
				"_id");
		sFavoritesProjectionMap.put("title",
				"title");
		sFavoritesProjectionMap.put("cellX",
				"cellX");
		sFavoritesProjectionMap.put("cellY",
				"cellY");
		sFavoritesProjectionMap.put("screen",
				"screen");
		sFavoritesProjectionMap.put("spanX",
				"spanX");
		sFavoritesProjectionMap.put("spanY",
				"spanY");
		sFavoritesProjectionMap.put("container",
				"container");
		sFavoritesProjectionMap.put("appWidgetId",
				"appWidgetId");
		sFavoritesProjectionMap.put("icon",
				"icon");
		sFavoritesProjectionMap.put("intent",
				"intent");
		sFavoritesProjectionMap.put("itemType",
				"itemType");
		sFavoritesProjectionMap.put("iconType",
				"iconType");
		sFavoritesProjectionMap.put("iconPackage",
				"iconPackage");
		sFavoritesProjectionMap.put("iconResource",
				"iconResource");
		sFavoritesProjectionMap.put("isShortcut",
				"isShortcut");

		sMainMenuProjectionMap = new HashMap<String, String>();
		sMainMenuProjectionMap.put("_id",
				"_id");
		sMainMenuProjectionMap.put("title",
				"title");
		sMainMenuProjectionMap.put("packageName",
				"packageName");
		sMainMenuProjectionMap.put("className",
				"className");
		sMainMenuProjectionMap.put("cellX",
				"cellX");
		sMainMenuProjectionMap.put("cellY",
				"cellY");
		sMainMenuProjectionMap.put("spanX",
				"spanX");
		sMainMenuProjectionMap.put("icon",
				"icon");
		sMainMenuProjectionMap.put("spanY",
				"spanY");
		sMainMenuProjectionMap.put("screen",
				"screen");
		sMainMenuProjectionMap.put("container",
				"container");
		sMainMenuProjectionMap.put("itemType",
				"itemType");
		sMainMenuProjectionMap.put("isHide",
				"isHide");
		sMainMenuProjectionMap.put("rate",
				"rate");
		sMainMenuProjectionMap.put("intent",
				"intent");
		sMainMenuProjectionMap.put("iconType",
				"iconType");
		
		sDownloadAppsProjectionMap = new HashMap<String, String>();
		sDownloadAppsProjectionMap.put("_id",
				"_id");
		sDownloadAppsProjectionMap.put("packageName",
				"packageName");
		sDownloadAppsProjectionMap.put("title",
				"title");
		sDownloadAppsProjectionMap.put("icon",
				"icon");
		sDownloadAppsProjectionMap.put("folderTitle",
				"folderTitle");
	}
	
	
	/**
	 * Applies each replacement map from DataModel.getReplaceshortcutMapList through the
	 * ContentResolver, so the changes pass through this provider's update and delete and notify
	 * observers. An entry whose new component has the text null as package or class goes to
	 * doOTADelete; any other entry goes to doOTAReplace. G.mUpdateDeprecatedAppshortcut is set
	 * false after all maps are processed.
	 */
	public static void doOTAUpdateIfPossible() {
		Log.d("upgrade","doOTAUpdateIfPossible");
		ContentResolver cr = G.mLauncherApp.getContentResolver();
		
		ArrayList<HashMap<ComponentName,ComponentName>> replaceShortcutMapList = DataModel.getReplaceshortcutMapList();
		
		for (int i = 0; i < replaceShortcutMapList.size(); i++) {
			HashMap<ComponentName,ComponentName> appshortcuts = replaceShortcutMapList.get(i);
			// A fresh template per map; the helpers change only its component, so action, category
			// and flags match those saveAppShortcut writes and the intent strings can compare
			// equal.
			Intent intentTempl = new Intent(Intent.ACTION_MAIN, null);
			intentTempl.addCategory(Intent.CATEGORY_LAUNCHER);
			intentTempl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			Set<Map.Entry<ComponentName, ComponentName>> entries = appshortcuts.entrySet();
			for(Map.Entry<ComponentName, ComponentName> entry:entries) {
				ComponentName oldComp = entry.getKey();
				ComponentName newComp = entry.getValue();
				// a "null" replacement means the old component is removed
				if(isComponentNull(newComp)) {
					Log.d("xml","oldComp = " + oldComp );
					doOTADelete(oldComp, intentTempl, cr);
				}else {
					Log.d("xml","oldComp = " + oldComp + " newComp = " + newComp );
					doOTAReplace(oldComp, newComp, intentTempl, cr);
				}
			}
		}

		G.mUpdateDeprecatedAppshortcut = false;
	}
	
	/**
	 * Favorites are matched by exact intent text: rows holding the old component's launcher intent
	 * get the new component's intent. main_menus rows are matched by package and class and given
	 * the new pair. Since both intents come from one template, only the component part differs. An
	 * SQLException from either update only triggers an assert.
	 */
	private static void doOTAReplace(ComponentName oldComp, ComponentName newComp, Intent intentTempl, ContentResolver cr){
		String oldIntent = intentTempl.setComponent(oldComp).toUri(0);
		String newIntent = intentTempl.setComponent(newComp).toUri(0);
		try{
			Uri uri = LauncherSettings.Favorites.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("intent", newIntent);
			String where="intent=?";
			cr.update(uri, values, where, new String[]{oldIntent});
			
			uri = LauncherSettings.MainMenu.CONTENT_URI;
			values.clear();
			values.put("packageName", newComp.getPackageName());
			values.put("className", newComp.getClassName());
			where="packageName=? AND className=?";
			cr.update(uri, values, where, new String[]{oldComp.getPackageName(),oldComp.getClassName()});
		}catch(SQLException ex){
			Debug.asserts(false,"ex="+ex);
		}
	}

	/**
	 * Deletes favorites whose intent text equals the old component's launcher intent, then updates
	 * main_menus rows with the old package and class, setting their intent column to that same
	 * text.
	 */
	private static void doOTADelete(ComponentName oldCom, Intent intentTempl, ContentResolver cr) {
		String oldIntent = intentTempl.setComponent(oldCom).toUri(0);
		try{
			Uri uri = LauncherSettings.Favorites.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("intent", oldIntent);
			String where="intent=?";
			//delete favorite apps
			cr.delete(uri, where, new String[]{oldIntent});
			
			// main menu entries are updated rather than deleted
			uri = LauncherSettings.MainMenu.CONTENT_URI;
			where="packageName=? AND className=?";
			cr.update(uri, values, where, new String[]{oldCom.getPackageName(),oldCom.getClassName()});
		}catch(Exception ex){
			Debug.asserts( false, "ex="+ex);
		}
	}
	
	/**
	 * True when either part, after trimming, is the literal text null; for example a component
	 * read as package "null " with any class counts as a removal.
	 */
	private static boolean isComponentNull(ComponentName com){
		String className = com.getClassName().trim();
		String packageName = com.getPackageName().trim();
		return "null".equals(className) || "null".equals(packageName);
	}

}
