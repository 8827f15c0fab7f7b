/*
 * Caches pre-roll AdsResponse objects per video id in a private SQLite database, one row per (vid,
 * media URL), with each object Java-serialized into a blob. A downloaded file is attached later
 * through updateLocalPath, and queryByVid puts that path in place of the media URL when it reads
 * the rows back. Expiry compares insert time with Const.OAD_TIMEOUT. countOtherVids reports how
 * many other videos' rows point at a local file, and deleteByVid removes one video's rows.
 */
package com.sohu.news.ads.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdsResponse;
import com.sohu.news.ads.sdk.res.Const;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 离线前贴片广告表：每个视频(vid)的每个素材一行，记录广告数据、本地文件和缓存时间
 */
public class MediaDao
{
	private static final String DB_NAME = "ad_offline_media.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "media";
	private static final String VID = "vid";
	private static final String MEDIA_URL = "media_url";
	private static final String LOCAL_PATH = "local_path";
	private static final String DATA = "data";
	private static final String TIME = "time";

	private final SQLiteOpenHelper helper;

	public MediaDao(Context context)
	{
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// UNIQUE(vid, media_url) is the conflict target for insert's REPLACE. The same
				// media under two vids stays as two rows.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + VID + " TEXT, " + MEDIA_URL + " TEXT, "
						+ LOCAL_PATH + " TEXT, " + DATA + " BLOB, " + TIME + " INTEGER, "
						+ "UNIQUE (" + VID + ", " + MEDIA_URL + "))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * 同一视频的同一素材再次插入时替换原有记录
	 */
	public void insert(String vid, AdsResponse response)
	{
		// Any failure in serializing or writing is only logged, and the caller gets no signal that
		// nothing was stored.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(response);
			objOut.close();
			ContentValues values = new ContentValues();
			values.put(VID, vid);
			// The media URL held at insert time becomes the key that updateLocalPath matches
			// later.
			values.put(MEDIA_URL, response.getMediaFile());
			values.put(DATA, out.toByteArray());
			values.put(TIME, System.currentTimeMillis());
			// REPLACE deletes the matching row before inserting, so re-inserting resets time and
			// drops any local_path set earlier.
			helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Arguments are (localPath, mediaUrl). The match is on media_url alone, so every vid with that
	 * URL gets the same path.
	 */
	public void updateLocalPath(String localPath, String mediaUrl)
	{
		ContentValues values = new ContentValues();
		values.put(LOCAL_PATH, localPath);
		helper.getWritableDatabase().update(TABLE, values, MEDIA_URL + "=?", new String[] { mediaUrl });
	}

	/**
	 * 按插入顺序返回该视频的广告，素材地址换成本地文件
	 */
	public ArrayList<AdsResponse> queryByVid(String vid)
	{
		ArrayList<AdsResponse> list = new ArrayList<AdsResponse>();
		// Column 0 is the blob and column 1 is the local path.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { DATA, LOCAL_PATH },
				VID + "=?", new String[] { vid }, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				// Each row has its own try, so a blob that fails to deserialize is logged and
				// skipped, and the other rows are still returned.
				try {
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
					AdsResponse response = (AdsResponse) in.readObject();
					in.close();
					// A null local_path means no file is attached yet, so the serialized media URL
					// is kept.
					if (!cursor.isNull(1)) {
						response.setMediaFile(cursor.getString(1));
					}
					list.add(response);
				} catch (Exception e) {
					Logger.printException(e);
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 缓存超过Const.OAD_TIMEOUT的视频
	 */
	public ArrayList<String> queryExpiredVids()
	{
		ArrayList<String> list = new ArrayList<String>();
		// distinct is true because a vid can have several rows. A row inserted at time T is
		// returned once now is greater than T + OAD_TIMEOUT.
		Cursor cursor = helper.getReadableDatabase().query(true, TABLE, new String[] { VID }, TIME + "<?",
				new String[] { String.valueOf(System.currentTimeMillis() - Const.OAD_TIMEOUT) }, null, null, null, null);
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
		// COUNT(*) gives one row. Rows of the given vid are left out, and rows with a null
		// local_path never match.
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
		// Removes only database rows; this method touches no files.
		helper.getWritableDatabase().delete(TABLE, VID + "=?", new String[] { vid });
	}
}
