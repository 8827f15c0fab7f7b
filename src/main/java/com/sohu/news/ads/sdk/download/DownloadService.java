/*
 * Runs ad app downloads in the background: each start command carries a url and an optional
 * action, and a worker thread reloads every download row from the plugin content provider, purges
 * installed entries older than three days and then starts, pauses, resumes or deletes the task for
 * that url according to its stored state. Running tasks are kept across commands in a url-keyed
 * map so later commands can resume them. A DownloadNotifier per task writes state changes back to
 * the provider, drives a notification tagged with the base64 url and id 101, and forwards each
 * callback to a listener registered with DownloadManager. A connectivity receiver stops everything
 * when the network moves from Wi-Fi to mobile.
 */
package com.sohu.news.ads.sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.android.plugin.app.PluginPendingIntent;
import com.sohu.android.plugin.app.PluginService;
import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.news.ads.sdk.common.AdLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * processDownload and finishAll are both synchronized on the service, so the worker threads and
 * the main-thread network receiver never change the maps or the downloader at the same time.
 */
public class DownloadService extends PluginService {

    /**
     * Passed to the Downloader constructor when processDownload first builds it.
     */
    private final int threadCount = 3;
    private final int maxCacheCount = 10;
    /**
     * 1000 * 3600 * 24 * 3 = 259,200,000 ms, which still fits in an int, so no long arithmetic is
     * needed.
     */
    private final int cacheTimeoutMillis = 1000 * 3600 * 24 * 3; // three days

    /**
     * Keyed by url_path. It is cleared and refilled from the provider on each processDownload
     * call, so it mirrors the database rather than holding its own history.
     */
    HashMap<String, DownloadInfo> downloadRecords = null;

    /**
     * Built lazily by processDownload and set to null by finishAll, so the next command after a
     * shutdown builds a fresh one.
     */
    Downloader downloader = null;
    /**
     * Unlike downloadRecords, this map is kept across commands, which lets a later command for the
     * same url resume the existing task instead of starting a new download.
     */
    HashMap<String, DownloadTask> downloadTasks = null;

    /**
     * Its handleMessage does nothing; the handler is only passed to each DownloadNotifier.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Returning null means the service cannot be bound; all work arrives through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Logger.debug("onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	 Logger.debug(" onDestroy()");
        // Pairs with the registerReceiver call made in onStartCommand.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("onStartCommand");
        if (intent != null) {
            final String url = intent.getStringExtra("url_path");
			final String action = intent.getAction();

            Logger.info("onStartCommand url = " + url);
            Logger.info("onStartCommand action = " + action);

            // The provider query and the file deletions run on a new thread because onStartCommand
            // runs on the main thread. Starts that arrive together still run one at a time because
            // processDownload is synchronized.
            if (url != null && !url.isEmpty()) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        processDownload(url, action);
                    }
                });
                thread.start();
            } else {
                Logger.debug("onStartCommand shouldn't go here!!! url is null or empty");
            }
        } else {
             Logger.debug("onStartCommand shouldn't go here!!! intent is null");
        }

        // 注册网络监控
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver , intentFilter);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops every task, clears notifications, discards the downloader and stops the service. It is
     * called when no download rows remain, and when the network switches from Wi-Fi to mobile.
     */
    private synchronized void finishAll() {
    	 Logger.debug("finishAll------");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
        // cancel(101) removes only the untagged notification with that id; the per-download
        // notifications are tagged, so cancelAll is what clears them.
        notificationManager.cancelAll();

        try {
            // If no command has run processDownload yet, downloadTasks is still null; the
            // resulting exception is caught and logged, and shutdown carries on.
            Iterator<Map.Entry<String, DownloadTask>> iter = downloadTasks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DownloadTask> entry = iter.next();
                String key = entry.getKey();
                DownloadTask dt = entry.getValue();
                Logger.debug("finishAll stop download task key = " + key);
                
                // The task's listener is told of the cancellation before the task is paused and
                // removed through the iterator, which is what allows removal while looping.
                dt.getListener().onCancel();
                
                dt.pause();
                iter.remove();
            }
        } catch (Exception e) {
        	AdLogger.logException(e);
        }

        // Shutting down the executor ends the worker threads; setting the field to null makes
        // processDownload build a new Downloader next time.
        if (downloader != null) {
            downloader.shutdownExecutor();
            downloader = null;
        }

        new File(DownloadManager.downloadDir);

        stopSelf();
    }

    /**
     * 0 until the first connectivity broadcast, 1 after Wi-Fi was seen, 2 after mobile was seen.
     */
    private int networkType = 0;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    String name = activeNetInfo.getTypeName();
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        AdLogger.info("");

                         Logger.debug("WiFi网络");
                        networkType = 1;

                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                         Logger.debug("3g网络 ");

                        // Downloads stop only on a Wi-Fi to mobile transition. If the first
                        // network seen is mobile (networkType still 0), nothing stops; a later
                        // Wi-Fi then mobile sequence (1 then mobile) calls finishAll.
                        if (networkType == 1) {
                            finishAll();
                        }
                        networkType = 2;
                    }
                } else {
                    // With no active network, networkType is left as it was, so Wi-Fi, then no
                    // network, then mobile still counts as a Wi-Fi to mobile change.
                    AdLogger.info("wu网络");
                }
            }
        }
    };

    /**
     * Reloads all rows, purges old installed entries, drops tasks whose rows are gone, then acts
     * on the row for url. A missing row or an empty table leads to finishAll instead.
     */
    private synchronized void processDownload(String url, String action) {

        if (downloadRecords == null) {
            downloadRecords = new HashMap<String, DownloadInfo>();
        }
        
        if (downloader == null) {
            downloader = new Downloader(DownloadManager.getInstance(this, "").getUserAgent(), threadCount);
        }

        if (downloadTasks == null) {
            downloadTasks = new HashMap<String, DownloadTask>();
        }

        try {
            ContentResolver cr = getContentResolver();

            // No selection is given, so every download row is read, not just the one for url.
            Cursor cursor = cr.query(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), DownloadProvider.DownloadColumns.projection, null, null, null);
            if (cursor != null) {
                Logger.info("query ok count = " + cursor.getCount());

                // Cleared only after a non-null cursor comes back; if the query fails, the map
                // keeps the previous contents.
                downloadRecords.clear();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        DownloadInfo item = new DownloadInfo();
                        item.name = cursor.getString(cursor.getColumnIndex("name"));
                        item.size = cursor.getLong(cursor.getColumnIndex("size"));
                        item.state = cursor.getInt(cursor.getColumnIndex("state"));
                        item.start = cursor.getLong(cursor.getColumnIndex("start"));
                        item.end = cursor.getLong(cursor.getColumnIndex("end"));
                        item.downloadSize = cursor
                                .getLong(cursor.getColumnIndex("download_size"));
                        item.urlPath = cursor.getString(cursor
                                .getColumnIndex("url_path"));
                        item.localPath = cursor.getString(cursor
                                .getColumnIndex("local_path"));
						item.expose = cursor.getString(cursor
								.getColumnIndex("expose"));
						item.iconPath = cursor.getString(cursor
								.getColumnIndex("icon_path"));
                        item.dump();

                        // If two rows share a url_path, the later row read replaces the earlier
                        // one.
                        downloadRecords.put(item.urlPath, item);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
        	AdLogger.logException(e);
        }

        // With no rows at all there is nothing to manage, so the service shuts itself down.
        if (downloadRecords.size() <= 0) {
            finishAll();
            return;
        }

        // Worked cutoff: at 1,000,000,000,000 ms the cutoff is 1,000,000,000,000 − 259,200,000 =
        // 999,740,800,000, and any state-6 entry whose start is below it is purged.
        long currnetTime = System.currentTimeMillis();

        Iterator<Map.Entry<String, DownloadInfo>> iter = downloadRecords.entrySet().iterator();
        try {
            while (iter != null && iter.hasNext()) {
                Map.Entry<String, DownloadInfo> entry = iter.next();
                String key = entry.getKey();
                DownloadInfo val = entry.getValue();
                // Only state 6 is purged from memory here. openInstallPackage writes that state
                // after the install screen is launched. Age is measured from start, not from end.
                if (key != null && val != null && val.state == 6
                        && val.start < (currnetTime - cacheTimeoutMillis)) {
                    Logger.info("delete cache timeout list+file key = " + key);

                    iter.remove();

                    if (downloadRecords.containsKey(key)) {
                        downloadRecords.remove(key);
                    }

                    // Each download has a companion ".cfg" file next to the data file, and both
                    // are deleted.
                    File localFile = new File(val.localPath);
                    if (localFile != null && localFile.exists()) {
                        localFile.delete();
                    }
                    File cfgFile = new File(val.localPath + ".cfg");
                    if (cfgFile != null && cfgFile.exists()) {
                        cfgFile.delete();
                    }
                }

            } // end while

            ContentResolver cr = getContentResolver();
            // The first delete removes state-6 rows older than the cutoff. The second removes
            // every row older than the cutoff, whatever its state.
            String[] args = { "6",
                    "" + (currnetTime - cacheTimeoutMillis) };
            int rows = cr.delete(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), "state=? and start<?", args);
            Logger.info("delete installed db rows = " + rows);

            cr = getContentResolver();
            args = new String[] { "" + (currnetTime - cacheTimeoutMillis) };
            rows = cr.delete(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), "start<?", args);
            Logger.info("delete cache timeout db rows = " + rows);

        } catch (Exception e) {
        	AdLogger.logException(e);
        }

        if (downloadRecords.size() > maxCacheCount) {
        }

        // Checked again because the purge above may have emptied the map.
        if (downloadRecords.size() <= 0) {
            finishAll();
            return;
        }

        try {
            // A running task whose url no longer has a record is cancelled, and its notification
            // is removed using the same base64 tag and id 101 that DownloadNotifier posts with.
            Iterator<Map.Entry<String, DownloadTask>> iter2 = downloadTasks.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, DownloadTask> entry = iter2.next();
                String key = entry.getKey();
                DownloadTask val = entry.getValue();
                Logger.info("mAdDownloadTaskList  download task key = " + key);
                if (!downloadRecords.containsKey(key)) {
                    Logger.debug("mAdDownloadTaskList delete download task key = " + key);

                    iter2.remove();

                    val.cancel();
                    NotificationManager mn = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mn.cancel(DownloadUtils.base64Encode(key), 101);
                }
            }

            // A null action counts as a non-delete command. This covers the "start" and "fail"
            // intents from the notifications as well as callers that set no action.
            if (downloadRecords.containsKey(url)
                    && (action == null || !action.equals("delete"))) {
                DownloadInfo val = downloadRecords.get(url);
                DownloadTask dt = downloadTasks.get(url);
                Logger.info("DownloadService mAdDownloadInfoList including url = " + url);
                Logger.info("DownloadService mAdDownloadInfoList val.state = " + val.state);
                Logger.info("DownloadService mAdDownloadInfoList dt = " + dt);

                // State 0 resumes an existing task, or else starts a new download with a fresh
                // DownloadNotifier and stores the task under its url.
                if (val.state == 0) {
                     Logger.debug("mDownloadManager.startDownload ");
                    if (dt != null) {
                        dt.resume(true);
                    } else {
                        dt = downloader.download(val.urlPath, val.localPath, new DownloadNotifier(
                                getApplicationContext(), handler, val), false, true, true);
                        downloadTasks.put(val.urlPath, dt);
                    }

                } else if (val.state == 3) {
                    Logger.info("mDownloadManager.pause download");
                    if (dt != null) {
                        dt.pause();
                    }

                } else if (val.state == 2) {
                    Logger.info("mDownloadManager.resume download");
                    if (dt != null) {
                        dt.resume(true);
                    } else {
                        dt = downloader.download(val.urlPath, val.localPath, new DownloadNotifier(
                                getApplicationContext(), handler, val), false, true, true);
                        downloadTasks.put(val.urlPath, dt);
                    }

                } else if (val.state == 5) {
                    Logger.info("mDownloadManager.recover download");
                    if (dt != null) {
                        dt.resume(true);
                    } else {
                        dt = downloader.download(val.urlPath, val.localPath, new DownloadNotifier(
                                getApplicationContext(), handler, val), false, true, true);
                        downloadTasks.put(val.urlPath, dt);
                    }
                }
            } else if (downloadRecords.containsKey(url)
                    && action.equals("delete")) {
                // This branch changes only the in-memory maps and the local files; it makes no
                // provider update.
                DownloadInfo val = downloadRecords.remove(url);
                DownloadTask dt = downloadTasks.remove(url);
                if (dt != null) {
                    dt.pause();
                }

                File localFile = new File(val.localPath);
                if (localFile != null && localFile.exists()) {
                    localFile.delete();
                }
                File cfgFile = new File(val.localPath + ".cfg");
                if (cfgFile != null && cfgFile.exists()) {
                    cfgFile.delete();
                }
            } else {
                Logger.error("shouldn't go into here!!! DownloadService mAdDownloadTaskList not including url = " + url);
            }
        } catch (FileNotFoundException e) {
            AdLogger.logException(e);

        } catch (URISyntaxException e) {
            AdLogger.logException(e);
        }
    }

	/**
	 * Receives the callbacks of one download. Each callback first updates that url's provider row
	 * and the notification, then forwards to the DownloadManager listener. onStart must come first
	 * because only sendNotification creates the builder and notificationManager that the other
	 * notification methods use.
	 */
	static class DownloadNotifier implements DownloadListener {
		Context context = null;
		Handler handler = null;
		String notificationTag = "DOWNLOAD";
		String exposeInfo="";
		String iconPath = "";
		DownloadItem downloadInfo = null;
		Notification notification = null;
		NotificationManager notificationManager = null;
		DownloadListener listener = null;
		NotificationCompat.Builder builder = null;
		Intent intent = null;
		PendingIntent pendingIntent = null;

		DownloadNotifier(Context context, Handler handler, DownloadInfo item) {
			this.context = context;
			this.handler = handler;
            // The base64 url replaces the default tag so that each download gets its own
            // notification under the shared id 101, and processDownload can cancel it by url.
            this.notificationTag=DownloadUtils.base64Encode(item.urlPath);
			this.exposeInfo=item.expose;
			this.iconPath = item.iconPath;
			downloadInfo = new DownloadItem(item.urlPath);
			downloadInfo.setName(item.name);
			downloadInfo.setSize(item.size);
			downloadInfo.setLocalPath(item.localPath);

			// The listener can be null, in which case every callback simply skips forwarding.
			listener = DownloadManager.getInstance(this.context, "").getListener(item.urlPath);
		}

		/**
		 * Writes state 1 for this url, then posts the first notification.
		 */
		@Override
		public void onStart() {
			Logger.warn(" onPrepare url = " + downloadInfo.getKey());

			ContentValues cValues = new ContentValues();
			cValues.put("state", 1);
			ContentResolver cr = context.getContentResolver();
			int updateRows = cr.update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), cValues,
					"url_path=?", new String[] { downloadInfo.getKey() });
			if (updateRows == 0) {
				Logger.debug( "update start failure!");
			}
			Logger.debug( "update start success!");

			sendNotification();

			if (listener != null) {
				listener.onStart();
			}
		}

		/**
		 * The notification title changes to the returned file name, which can differ from the name
		 * stored in the record.
		 */
		@Override
		public void onComplete(String fileName) {
			Logger.warn("onFileNameReturned name = " + fileName);

			downloadInfo.setName(fileName);
			updateNotification();

			if (listener != null) {
				listener.onComplete(fileName);
			}
		}

		/**
		 * Writes state 2 with the reported total size; processDownload treats state 2 as "resume".
		 */
		@Override
		public void onProgress(long downloadedSize, long size) {
			Logger.warn("onReceiveFileLength downloadedBytes = " + downloadedSize);
			Logger.warn("onReceiveFileLength fileLength = " + size);

			downloadInfo.setSize(size);

			ContentValues cValues = new ContentValues();
			cValues.put("state", 2);
			cValues.put("size", size);
			ContentResolver cr = context.getContentResolver();
			int updateRows = cr.update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), cValues,
					"url_path=?", new String[] { downloadInfo.getKey() });
			if (updateRows == 0) {
				Logger.debug( "update file length failure!");
			}
			Logger.debug( "update file length success!");

			if (listener != null) {
				listener.onProgress(downloadedSize, size);
			}
		}

		/**
		 * Only the notification and the in-memory item are updated here, with no provider write,
		 * so per-chunk progress never reaches the database.
		 */
		@Override
		public void onProgressUpdate(long downloadedSize, long totalSize, int speed) {
			Logger.warn("onProgressUpdate fileLength = " + totalSize);
			Logger.warn("onProgressUpdate downloadedBytes = " + downloadedSize);
			Logger.warn("onProgressUpdate speed = " + speed);

			downloadInfo.setDownloadedSize(downloadedSize);
			downloadInfo.setSize(totalSize);
			updateProgressNotification(downloadedSize, totalSize, speed);

			if (listener != null) {
				listener.onProgressUpdate(downloadedSize, totalSize, speed);
			}

		}

		/**
		 * State 4 is written first, then openInstallPackage overwrites it with 6, so a finished
		 * row ends at state 6 and becomes due for purging three days after its start.
		 */
		@Override
		public void onFinish(long downloadedSize, long totalSize, int totalTimeInSeconds) {
			Logger.warn("onComplete downloadedBytes = " + downloadedSize);
			Logger.warn("onComplete fileLength = " + totalSize);
			Logger.warn("onComplete totalTimeInSeconds = " + totalTimeInSeconds);

			ContentValues cValues = new ContentValues();
			cValues.put("state", 4);
			cValues.put("size", totalSize);
			cValues.put("download_size", downloadedSize);
			ContentResolver cr = context.getContentResolver();
			int updateRows = cr.update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), cValues,
					"url_path=?", new String[] { downloadInfo.getKey() });
			if (updateRows == 0) {
				Logger.debug( "update complete failure!");
			}
			Logger.debug( "update complete success!");

			openInstallPackage();
			cancelNotification();

			if (listener != null) {
				listener.onFinish(downloadedSize, totalSize, totalTimeInSeconds);
			}
		}

		/**
		 * Records state 5 with the bytes received so far, then reuses onCancel to turn the
		 * notification into a tap-to-retry entry.
		 */
		@Override
		public void onError(long downloadedBytes, Throwable e) {
			Logger.warn("onError downloadedBytes = " + downloadedBytes);
			Logger.warn("onError e = " + e.toString());

			ContentValues cValues = new ContentValues();
			cValues.put("state", 5);
			cValues.put("download_size", downloadedBytes);
			ContentResolver cr = context.getContentResolver();
			int updateRows = cr.update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), cValues,
					"url_path=?", new String[] { downloadInfo.getKey() });
			if (updateRows == 0) {
				Logger.debug( "update fail state failure!");
			}
			Logger.debug( "update fail state success!");

          	onCancel();

			if (listener != null) {
				listener.onError(downloadedBytes, e);
			}
			Logger.warn("onError done.");
		}

		/**
		 * Both PendingIntents use the url hash as request code but differ in action ("start" and
		 * "delete"), so the system keeps them apart. A tap sends "start"; swiping the notification
		 * away sends "delete", which removes the download in processDownload.
		 */
		public void sendNotification() {
			Logger.debug( "sendNotification");

			intent = new Intent(context, DownloadService.class);
			intent.setAction("start");
			intent.putExtra("url_path", downloadInfo.getKey());
			
			pendingIntent = PluginPendingIntent.getService(context.getApplicationContext(), downloadInfo.getKey().hashCode(), intent, 0);
			
			// 用户删除广播通知
			intent = new Intent(context, DownloadService.class);
			intent.setAction("delete");
			intent.putExtra("url_path", downloadInfo.getKey());
			PendingIntent deletePendingIntent = PluginPendingIntent.getService(context.getApplicationContext(), downloadInfo.getKey().hashCode(), intent, 0);

			builder =new NotificationCompat.Builder(context);
			builder.setContentTitle(downloadInfo.getName()).setContentText("开始下载")
		     .setContentIntent(pendingIntent)
		     .setDeleteIntent(deletePendingIntent)
		     .setWhen(System.currentTimeMillis())
		     .setPriority(Notification.PRIORITY_DEFAULT)
		     .setOngoing(false)
		     .setTicker("");

			// decodeFile returns null when the icon file is absent or unreadable, and the
			// notification then has no large icon.
			Bitmap largeIcon = BitmapFactory.decodeFile(this.iconPath);
			if (largeIcon != null) {
				Logger.debug( "decodeFile(mIconPath) not null");
				builder.setLargeIcon(largeIcon);

			}

			try {
				// The app's own icon serves as the small icon; if lookup fails, the error is
				// logged and the notification is still built.
				int notificationIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
				builder.setSmallIcon(notificationIcon);
			} catch (Exception e1) {
				AdLogger.logException(e1);
			}
	
			notification=builder.build();
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationTag, 101 ,
					notification);
		
		}

		/**
		 * Cancelling before notifying again makes the title change repost the notification rather
		 * than quietly update it.
		 */
		public void updateNotification() {
			
			Logger.debug("updateNotification()");
			notificationManager.cancel(notificationTag, 101);
			builder.setContentTitle(downloadInfo.getName());
			builder.setTicker("");
	       
			notification = builder.build();
			notificationManager.notify(notificationTag, 101 , notification);
		}

		/**
		 * The content intent is replaced by a "fail" command for this url, so a tap sends the url
		 * back through processDownload. setOngoing(false) lets the user dismiss it again after
		 * progress updates made it ongoing.
		 */
		@Override
		public void onCancel() {
			Logger.debug("onError updateNotificationFail");
			intent = new Intent(context, DownloadService.class);
			intent.setAction("fail");
			intent.putExtra("url_path", downloadInfo.getKey());
			pendingIntent = PluginPendingIntent.getService(context.getApplicationContext(), downloadInfo.getKey().hashCode(), intent, 0);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false);
			builder.setContentText("下载失败，点击继续下载");
			builder.setTicker("");
			notification = builder.build();
			notificationManager.cancel(notificationTag, 101);
			notificationManager.notify(notificationTag, 101 ,
					notification);

		}

		/**
		 * Worked example: downloadedSize 5,242,880 and totalSize 10,485,760 give 5120 of 10240 on
		 * the bar. Speed 2,097,152 is above 1,048,576 and shows "2mb/s". Speed 512,000 shows
		 * "500kb/s", and exactly 1,048,576 shows "1024kb/s".
		 */
		public void updateProgressNotification(long downloadedSize, long totalSize, int speed) {

			// The int cast applies to the long before dividing, because a cast binds more tightly
			// than division.
			int curFileSize = (int) downloadedSize / 1024;
			int totalFileSize = (int) totalSize / 1024;

			String speedInfo = speed / 1024 + "kb/s";
			if (speed > 1024 * 1024) {
				speedInfo = speed / 1048576 + "mb/s";
			}

			builder.setContentText(speedInfo);
			builder.setProgress(totalFileSize, curFileSize, false);
			// Ongoing while progress is shown, so the user cannot swipe it away, and so cannot
			// send the delete command, during the download.
			builder.setOngoing( true);
			builder.setTicker("");
			notification = builder.build();
			notificationManager.notify(notificationTag, 101 ,
					notification);
		
		}

		/**
		 * Opens the package installer on the downloaded file, marks the row as state 6 with the
		 * current time as end, and records a download exposure for the ad.
		 */
		public void openInstallPackage() {
			Intent installIntent = new Intent();
			installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(new File(downloadInfo.getLocalPath())),
					"application/vnd.android.package-archive");
			// The context is an application context, not an activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from one.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(installIntent);

			ContentValues cValues = new ContentValues();
			cValues.put("state", 6);
			cValues.put("end", System.currentTimeMillis());
			ContentResolver cr = context.getContentResolver();
			int updateRows = cr.update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), cValues,
					"url_path=?", new String[] { downloadInfo.getKey() });
			if (updateRows == 0) {
				Logger.debug( "update install failure!");
			}
			Logger.debug( "update install success!");

			TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DOWNLOAD, exposeInfo, Plugin_VastTag.VAST_IMPRESSION, Plugin_ExposeAction.EXPOSE_SHOW);

		}

		/**
		 * Uses the same tag and id as sendNotification, so only this download's notification is
		 * removed.
		 */
		public void cancelNotification() {
				notificationManager.cancel(notificationTag, 101);
			
		}

	}

}
