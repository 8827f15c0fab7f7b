/*
 * Stores one pause ad (AdCommon) per video id in a private SQLite database. Each row holds the
 * Java-serialized ad, its static resource URL and the insert time. updateLocalPath attaches a
 * downloaded image by resource URL, and queryByVid puts that path in place when it reads the row
 * back. Rows older than Const.PAUSE_INTERVAL count as expired. countOtherVids and deleteByVid let
 * callers check shared files and then drop a video's row.
 */
package com.sohu.news.ads.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.res.Const;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 离线暂停广告表：每个视频(vid)一行，记录广告数据、图片本地文件和缓存时间
 */
public class OfflinePauseAdLoader
{
	private static final String DB_NAME = "ad_offline_pause.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "pause";
	private static final String VID = "vid";
	private static final String RESOURCE = "resource";
	private static final String LOCAL_PATH = "local_path";
	private static final String DATA = "data";
	private static final String TIME = "time";

	private final SQLiteOpenHelper helper;

	public OfflinePauseAdLoader(Context context)
	{
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// vid is the primary key, so each video holds at most one pause ad, and insert's
				// REPLACE overwrites it.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + VID + " TEXT PRIMARY KEY, " + RESOURCE + " TEXT, "
						+ LOCAL_PATH + " TEXT, " + DATA + " BLOB, " + TIME + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * 同一视频再次插入时替换原有记录
	 */
	public void insert(String vid, AdCommon adCommon)
	{
		// Serialization or database failures are logged and swallowed, with no result returned to
		// the caller.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(adCommon);
			objOut.close();
			ContentValues values = new ContentValues();
			values.put(VID, vid);
			// The resource URL saved here is the key that updateLocalPath later matches.
			values.put(RESOURCE, adCommon.getStaticResource());
			values.put(DATA, out.toByteArray());
			values.put(TIME, System.currentTimeMillis());
			// Replacing a row resets its time and clears any local_path it had before.
			helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Arguments are (resource, localPath). Every row with that resource, under any vid, gets the
	 * path.
	 */
	public void updateLocalPath(String resource, String localPath)
	{
		ContentValues values = new ContentValues();
		values.put(LOCAL_PATH, localPath);
		helper.getWritableDatabase().update(TABLE, values, RESOURCE + "=?", new String[] { resource });
	}

	/**
	 * 该视频的暂停广告，图片地址换成本地文件；没有时为null
	 */
	public AdCommon queryByVid(String vid)
	{
		AdCommon adCommon = null;
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { DATA, LOCAL_PATH },
				VID + "=?", new String[] { vid }, null, null, null);
		try {
			// moveToFirst is enough because the primary key allows at most one row.
			if (cursor.moveToFirst()) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
				adCommon = (AdCommon) in.readObject();
				in.close();
				if (!cursor.isNull(1)) {
					adCommon.setStaticResource(cursor.getString(1));
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
		} finally {
			cursor.close();
		}
		return adCommon;
	}

	/**
	 * 缓存超过Const.PAUSE_INTERVAL的视频
	 */
	public ArrayList<String> queryExpiredVids()
	{
		ArrayList<String> list = new ArrayList<String>();
		// A row inserted at time T is returned once now is greater than T + PAUSE_INTERVAL. No
		// distinct is needed because vid is unique.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { VID }, TIME + "<?",
				new String[] { String.valueOf(System.currentTimeMillis() - Const.PAUSE_INTERVAL) }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 其他视频还在使用该本地文件的记录数
	 */
	public int countOtherVids(String localPath, String vid)
	{
		// COUNT(*) gives one row. The given vid is left out, and null paths never match.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "COUNT(*)" },
				LOCAL_PATH + "=? AND " + VID + "<>?", new String[] { localPath, vid }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void deleteByVid(String vid)
	{
		// Deletes the row only; any local image file is left on disk.
		helper.getWritableDatabase().delete(TABLE, VID + "=?", new String[] { vid });
	}
}
