/*
 * Stores download records in one SQLite table and exposes them as a content provider with two URI
 * shapes: the whole collection, and one row addressed by its numeric id. onCreate must run first.
 * It builds the authority from the host app's package name, rewrites the shared static contract
 * URIs, and registers both patterns in the shared matcher that the other methods consult. Writes
 * then notify observers on the affected URI, and query cursors register for those notifications.
 */
package com.sohu.news.ads.sdk.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.sohu.android.plugin.app.PluginContentProvider;

public class DownloadProvider extends PluginContentProvider {
	
	/**
	 * Shared across instances and empty until onCreate adds patterns, so any match made before
	 * then returns NO_MATCH and the methods throw.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		DownloadContract.authority = getContext().getApplicationContext().getPackageName() + DownloadContract.authority;
		DownloadContract.contentUri = Uri.parse("content://" + DownloadContract.authority + "/download_apk");
		// Code 1 is the collection path and code 2 a path ending in a number; every switch below
		// branches on these two codes.
		uriMatcher.addURI(DownloadContract.authority, "download_apk", 1);
		uriMatcher.addURI(DownloadContract.authority, "download_apk/#", 2);
		return true;
	}
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DownloadColumns.TABLE_NAME); 
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			// The numeric segment is the row's _ID.
			queryBuilder.appendWhere(DownloadColumns._ID + "=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null or empty sort order falls back to start descending, so the most recently started
		// downloads come first.
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = DownloadColumns.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = queryBuilder.query(db, projection, where, whereArgs, null, null, orderBy); 
		// Ties the cursor to the requested URI so the notifyChange calls in insert, update and
		// delete can prompt its observers to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Collection URIs get the dir MIME type and single-row URIs the item type.
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.app.ads.sdk.download";
		case 2:
			return "vnd.android.cursor.item/vnd.app.ads.sdk.download";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		// Only the collection URI accepts inserts; the new row's URI is built from the id the
		// database assigns.
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (contentValues != null) {
			// Works on a copy so the defaults added below do not change the caller's values.
			values = new ContentValues(contentValues);
		} else {
			values = new ContentValues();
		}
		// Make sure that the fields are all set
		if (values.containsKey(DownloadColumns.NAME) == false) {
			values.put(DownloadColumns.NAME, "");
		}
		if (values.containsKey(DownloadColumns.SIZE) == false) {
			values.put(DownloadColumns.SIZE, 0);
		}
		if (values.containsKey(DownloadColumns.STATE) == false) {
			values.put(DownloadColumns.STATE, 0);
		}
		if (values.containsKey(DownloadColumns.START) == false) {
			values.put(DownloadColumns.START, 0);
		}
		if (values.containsKey(DownloadColumns.DOWNLOAD_SIZE) == false) {
			values.put(DownloadColumns.DOWNLOAD_SIZE, 0);
		}
		if (values.containsKey(DownloadColumns.URL_PATH) == false) {
			values.put(DownloadColumns.URL_PATH, "");
		}
		if (values.containsKey(DownloadColumns.LOCAL_PATH) == false) {
			values.put(DownloadColumns.LOCAL_PATH, "");
		}
		if (values.containsKey(DownloadColumns.EXPOSURE) == false) {
			values.put(DownloadColumns.EXPOSURE, "");
		}
		if (values.containsKey(DownloadColumns.ICON_PATH) == false) {
			values.put(DownloadColumns.ICON_PATH, "");
		}
		// Every column except END and _ID now has a value, so END stays null on a new row unless
		// the caller supplied it.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insert(DownloadColumns.TABLE_NAME, DownloadColumns.NAME, values);
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(DownloadContract.contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			Logger.debug("provider insert ok, noteUri = " + rowUri);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		String rowId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.delete(DownloadColumns.TABLE_NAME, where, whereArgs);
			break;
		case 2:
			rowId = uri.getPathSegments().get(1);
			// The caller's where is wrapped in parentheses and ANDed with the id, e.g. URI
			// .../download_apk/7 with where state=? gives _id=7 AND (state=?), so an OR inside the
			// caller's clause cannot widen the match beyond that row.
			count = db.delete(DownloadColumns.TABLE_NAME, DownloadColumns._ID 
					+ "=" 
					+ rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Logger.debug("provider delete ok, count = " + count);
		// Observers are notified on the given URI even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		String rowId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.update(DownloadColumns.TABLE_NAME, values, where, whereArgs);
			break;
		case 2:
			rowId = uri.getPathSegments().get(1);
			// Builds the same id-restricted clause as delete; values are passed through as given,
			// with no defaults filled in.
			count = db.update(DownloadColumns.TABLE_NAME, values, DownloadColumns._ID 
					+ "=" 
					+ rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Logger.debug("provider update ok, count = " + count);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Column names for the table; BaseColumns supplies _ID, which the projection array leaves out.
	 */
	public static final class DownloadColumns implements BaseColumns {

		public DownloadColumns() {
		}
		public static final String TABLE_NAME = "download_apk";
		public static final String DEFAULT_SORT_ORDER = "start desc";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String STATE = "state";
		public static final String START = "start";
		public static final String END = "end";
		public static final String URL_PATH = "url_path";
		public static final String LOCAL_PATH = "local_path";
		public static final String DOWNLOAD_SIZE = "download_size";
		public static final String EXPOSURE = "expose";
		public static final String ICON_PATH = "icon_path";
		public static final String[] projection = {
			NAME, SIZE, STATE, START, END, URL_PATH, LOCAL_PATH, DOWNLOAD_SIZE, EXPOSURE, ICON_PATH
		};
	}
	
	/**
	 * These static fields start without the package prefix and are overwritten by the provider's
	 * onCreate, so code that reads them earlier sees the unprefixed authority.
	 */
	public static final class DownloadContract {

		public static String authority = ".ad.download";
		public static Uri contentUri = Uri.parse("content://" + authority + "/download_apk");

	}
	
	/**
	 * Opens the database file at schema version 1; a higher version passed here would trigger
	 * onUpgrade.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, "ad_sdk_apk.db", null, 1);  
		}  
		@Override  
		public void onCreate(SQLiteDatabase db) {
			Logger.debug(" DatabaseHelper onCreate");
			db.execSQL("CREATE TABLE " + DownloadColumns.TABLE_NAME + 
					" (" + DownloadColumns._ID + " INTEGER PRIMARY KEY autoincrement," + 
					DownloadColumns.NAME + " TEXT," + 
					DownloadColumns.SIZE + " LONG," + 
					DownloadColumns.STATE + " INTEGER," + 
					DownloadColumns.START + " LONG," + 
					DownloadColumns.END + " LONG," + 
					DownloadColumns.URL_PATH + " TEXT," + 
					DownloadColumns.LOCAL_PATH + " TEXT," + 
					DownloadColumns.DOWNLOAD_SIZE + " LONG, " +
					DownloadColumns.EXPOSURE + " TEXT," +
					DownloadColumns.ICON_PATH + " TEXT" + ");");
		}

		@Override  
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.debug(" DatabaseHelper onUpgrade oldVersion = " + oldVersion);
			Logger.debug(" DatabaseHelper onUpgrade newVersion = " + newVersion);
			// An upgrade drops the table and recreates it, discarding every stored download
			// record.
			db.execSQL("DROP TABLE IF EXISTS " + DownloadColumns.TABLE_NAME);
			onCreate(db);  
		}
	}
}
