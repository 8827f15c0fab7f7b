/*
 * Stores one row per download URL in a private SQLite database, turning each UrlEntity into
 * status, length and cache-dir columns and back again. Writes go through insert, which adds or
 * replaces a row, or through update, which changes a row. Every read goes through the private
 * query helper, which rebuilds UrlEntity objects from the cursor. Status is saved as the enum
 * constant's name() and read back with valueOf.
 */
package com.sohu.news.ads.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;

import java.util.ArrayList;

/**
 * 下载任务表：每个url一行，记录下载状态、文件长度和缓存目录
 */
public class DownloadDao
{
	private static final String DB_NAME = "ad_download.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "download";
	private static final String URL = "url";
	private static final String STATUS = "status";
	private static final String LENGTH = "length";
	private static final String CACHE_DIR = "cache_dir";

	private final SQLiteOpenHelper helper;

	public DownloadDao(Context context)
	{
		// The helper opens the database file the first time it is used. onCreate runs only when
		// the file is first created, and onUpgrade does nothing, so raising DB_VERSION leaves the
		// existing table unchanged.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// url is the primary key, so a URL has at most one row, and insert's
				// CONFLICT_REPLACE depends on this key.
				db.execSQL("CREATE TABLE " + TABLE + " (" + URL + " TEXT PRIMARY KEY, " + STATUS + " TEXT, "
						+ LENGTH + " INTEGER, " + CACHE_DIR + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * 同一url再次插入时替换原有记录
	 */
	public void insert(UrlEntity entity)
	{
		ContentValues values = toValues(entity);
		// toValues leaves out the key so that update can reuse it, and insert adds the key here.
		values.put(URL, entity.getUrl());
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(UrlEntity entity)
	{
		// Changes only a row that already exists; if the URL has no row, nothing is written and no
		// row is created.
		helper.getWritableDatabase().update(TABLE, toValues(entity), URL + "=?", new String[] { entity.getUrl() });
	}

	public UrlEntity queryByUrl(String url)
	{
		ArrayList<UrlEntity> list = query(URL + "=?", new String[] { url });
		// The primary key allows at most one match; with no match the result is null.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<UrlEntity> queryAll()
	{
		return query(null, null);
	}

	public ArrayList<UrlEntity> queryByStatus(DownloadEmue downloadEmue)
	{
		return query(STATUS + "=?", new String[] { downloadEmue.name() });
	}

	public ArrayList<UrlEntity> queryByStatusInDir(DownloadEmue downloadEmue, String cacheDir)
	{
		return query(STATUS + "=? AND " + CACHE_DIR + "=?", new String[] { downloadEmue.name(), cacheDir });
	}

	public void deleteByUrl(String url)
	{
		helper.getWritableDatabase().delete(TABLE, URL + "=?", new String[] { url });
	}

	private ContentValues toValues(UrlEntity entity)
	{
		ContentValues values = new ContentValues();
		values.put(STATUS, entity.getDownloadEmue().name());
		values.put(LENGTH, entity.getLength());
		values.put(CACHE_DIR, entity.getCacheDir());
		return values;
	}

	private ArrayList<UrlEntity> query(String selection, String[] selectionArgs)
	{
		ArrayList<UrlEntity> list = new ArrayList<UrlEntity>();
		// null columns reads every column, and a null selection from queryAll returns every row.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// valueOf throws if a stored status is not the name of a current DownloadEmue
				// constant; the exception is not caught here.
				list.add(new UrlEntity(cursor.getString(cursor.getColumnIndex(URL)),
						DownloadEmue.valueOf(cursor.getString(cursor.getColumnIndex(STATUS))),
						cursor.getInt(cursor.getColumnIndex(LENGTH)),
						cursor.getString(cursor.getColumnIndex(CACHE_DIR))));
			}
		} finally {
			// Runs even when building an entity throws, so the cursor is closed on every path.
			cursor.close();
		}
		return list;
	}
}
