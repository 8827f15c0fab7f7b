/*
 * Pre-downloads open-screen ad files at most once per day in an early-morning window. preDownload
 * checks the hour and the stored last-download day, then a background thread requests a URL list
 * from Const.preDownloadOpen. Each valid URL is queued with AdDownloadManager into the open cache
 * directory, today's day is recorded, and downloading starts only on Wi-Fi.
 */
package com.sohu.news.ads.sdk.helper;

import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预下载器
 */
public class PreDownloader {
	public static void preDownload() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int day = Calendar.getInstance().get(Calendar.DATE);
		int lDay = PlayerController.getLastDownloadDay();
		// Runs only for hours 1 through 10. The day is the day of the month, so a download on the
		// 5th also blocks the 5th of the next month.
		if (hour < 11 && hour > 0 && day != lDay) {
			requestPreDownloads();
		} else {
			Logger.log("不在时间段内或今天已下载过");
		}
	}
	
	/**
	 * 构造请求需要的URL和参数
	 */
	private static String[] buildUrlAndParams(HashMap<String, String> params) {
		// Cloning lets "url" be removed without changing the caller's map, so only the other
		// parameters are joined and signed.
		HashMap<String, String> parmClone = (HashMap<String, String>)params.clone();  //不改变原来的hashmap
		String url = parmClone.remove("url");
		String query = AdUtils.joinQueryParams(parmClone);
		String sign = AdUtils.sign(query);
		// The second element is the signed query string, passed to openStream with the URL.
		return new String[] {url, sign};
	}
	
	private static void requestPreDownloads() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Logger.log("线程－准备预下载Open");
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("url", Const.preDownloadOpen);
					args.put("apt", "1");
					args.put("itemspaceid", "12224");
					args.put("adp_type", "1");
					args.put("adps", AdUtils.getScreenSizeCode());
					args.put("sv", "Android" + Const.SDK_VERSION);
					String[] urlAndParams = buildUrlAndParams(args);
					InputStream ism = Downloader.getInstance().openStream(urlAndParams[0], urlAndParams[1]);
					
					if(ism != null){
						String data = Downloader.getInstance().readToString(ism);
						Logger.log("预下载Open接口数据:" + data);
						JSONObject json = new JSONObject(data);
						// A missing status stays 0 and is treated like a failure, so nothing is
						// queued.
						int stutas = 0;
						if(json.has("status")){
							stutas = json.getInt("status");
						}
						if(stutas == 1){
							JSONArray array = null;
							if (json.has("data")) {
								array = json.getJSONArray("data");
							}
							if (array!=null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									String url = array.getString(i);
									if (AdUtils.isValidAd(url)) {
										AdDownloadManager.getInstance().addTask(url, AdUtils.getOpenCacheDir().getAbsolutePath());
									}
								}
								
								if (array.length() > 0) {
									// Recorded whenever the list is non-empty, even if no URL was
									// valid or Wi-Fi is off, so a run without Wi-Fi still uses up
									// the day.
									PlayerController.put("lastdownload_date", Calendar.getInstance().get(Calendar.DATE));
									// 只有wifi网络
									if (AdUtils.isWifiConnected()) {
										AdDownloadManager.getInstance().startOpenPreDownload();
										Logger.log("wifi下===预下载open已经开始下载");
									}
								}
							}
						}
					}

				} catch (Exception e) {
					Logger.log(e);
				}

			}
		}).start();

	}
}
