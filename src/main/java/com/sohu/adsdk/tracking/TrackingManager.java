/*
 * A lazily created singleton. Without a prior init call each queued task fails on the null helper,
 * and the exception is caught and only logged. Public calls just queue work and return at once.
 * Queued tasks run in submission order, so a resend started by uploadFaile sees every earlier save
 * already finished. The user agent and the log switch are plain fields that those tasks read when
 * they run.
 */
package com.sohu.adsdk.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 监测上报：每条监测先存入数据库，再以GET请求发送；发送成功的删除，失败的保留，由uploadFaile重发。
 */
public class TrackingManager {

	private static final String TAG = "TrackingManager";
	private static final String TABLE = "tracking";

	/**
	 * Created on first getInstance, under the class lock.
	 */
	private static TrackingManager instance = null;

	private TrackingDbHelper dbHelper;
	private String userAgent;
	/**
	 * Off by default, so nothing is logged until setLogStatus(true) is called.
	 */
	private boolean logStatus = false;
	/** One thread, so storing, sending and deleting never run at the same time. */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private TrackingManager() {
	}

	public static synchronized TrackingManager getInstance() {
		if (instance == null) {
			instance = new TrackingManager();
		}
		return instance;
	}

	/**
	 * Keeps the application Context rather than the caller's, and builds the helper only once.
	 * Later calls, even with another Context, change nothing.
	 */
	public synchronized void init(Context context) {
		if (dbHelper == null) {
			dbHelper = new TrackingDbHelper(context.getApplicationContext());
		}
	}

	public void setLogStatus(boolean status) {
		logStatus = status;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * 存储一条监测并发送
	 */
	public void saveTracking2Db(final Plugin_ExposeAdBoby adBoby, final String url,
			final Plugin_VastTag vastTag, final Plugin_ExposeAction action) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					values.put("url", url);
					values.put("adboby", adBoby.name());
					values.put("vasttag", vastTag.name());
					values.put("action", action.name());
					// The enum names are stored as text. insert returns -1 on failure; the url is
					// still sent, and the later delete then matches no row.
					long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
					send(id, url);
				} catch (Exception e) {
					log("saveTracking2Db failed: " + e);
				}
			}
		});
	}

	/**
	 * 重发存储的监测
	 */
	public void uploadFaile() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Cursor c = null;
				try {
					// Rows are ordered by _id, so the oldest stored tracking is resent first. send
					// deletes each successful row while the cursor moves on.
					c = dbHelper.getReadableDatabase().query(TABLE, new String[] { "_id", "url" },
							null, null, null, null, "_id");
					while (c.moveToNext()) {
						send(c.getLong(0), c.getString(1));
					}
				} catch (Exception e) {
					log("uploadFaile failed: " + e);
				} finally {
					if (c != null) c.close();
				}
			}
		});
	}

	/**
	 * A plain GET with 10-second connect and read timeouts. Any status outside 200..299, or any
	 * exception, leaves the row in place for uploadFaile.
	 */
	private void send(long id, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A User-Agent header is sent only after setUserAgent has supplied a value.
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			int code = conn.getResponseCode();
			log("send " + code + " " + url);
			if (code >= 200 && code < 300) {
				dbHelper.getWritableDatabase().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
			}
		} catch (Exception e) {
			log("send failed " + url + ": " + e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Prints only while logStatus is true.
	 */
	private void log(String msg) {
		if (logStatus) {
			Log.d(TAG, msg);
		}
	}

	private static class TrackingDbHelper extends SQLiteOpenHelper {

		TrackingDbHelper(Context context) {
			// Schema version 1, and onUpgrade does nothing, so the table is only ever created by
			// onCreate.
			super(context, "ad_sdk_tracking.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " url TEXT, adboby TEXT, vasttag TEXT, action TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
