/*
 * Holds one static SharedPreferences file named ad_player. init must run before put or
 * getLastDownloadDay, because preferences stays null until then. put saves with apply, which
 * writes asynchronously.
 */
package com.sohu.news.ads.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 播放器设置与预下载日期，存于SharedPreferences，应用重启后仍在
 */
public class PlayerController {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("ad_player", Context.MODE_PRIVATE);
	}

	public static void put(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	/**
	 * 上次预下载的日期（每月第几天），从未下载时为0
	 */
	public static int getLastDownloadDay() {
		return preferences.getInt("lastdownload_date", 0);
	}
}
