/*
 * Keeps a table of download tasks in DownloadDao and runs downloads on DownloadThread workers,
 * each serving the UNSTART rows of one cache directory. addTask writes UNSTART rows, startDownload
 * and startOpenPreDownload hand those rows to a worker, and the worker's onDownloadStatus
 * callbacks move each row to DOWNLOADING, SUCESS or FAILED. isFileComplete and cleanInvalidFiles
 * compare rows with the files on disk and delete what does not match. showCachedImage skips the
 * shared workers and runs a one-off thread with its own listener. init must run before any other
 * method, because the DAO and both threads start out null.
 */
package com.sohu.news.ads.sdk.download3;

import android.content.Context;
import android.text.TextUtils;

import com.sohu.news.ads.sdk.db.DownloadDao;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;

import java.io.File;
import java.util.ArrayList;

/**
 * Singleton that keeps download state in DownloadDao and drives two worker threads. downloadThread
 * serves the pre-roll media directory (OADCACHE) and openPreDataThread serves the open pre-data
 * directory. Both report back through onDownloadStatus.
 */
public class AdDownloadManager implements DownloadThread.DownloadListener
{
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile AdDownloadManager instance = null;
	/**
	 * The worker threads are static and replaced whenever they reach TERMINATED, so callers must
	 * not keep a reference to one.
	 */
	private static DownloadThread downloadThread = null;
	// thread used for the open pre-data downloads
	private static DownloadThread openPreDataThread = null;
	/**
	 * Stays null until init runs; nearly every method below dereferences it.
	 */
	private static DownloadDao downloadDb = null;

	private AdDownloadManager()
	{
	}

	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second check stops two racing callers from each creating one.
	 */
	public static AdDownloadManager getInstance() {
		if (instance == null)
			synchronized (AdDownloadManager.class) {
				if (instance == null) {
					instance = new AdDownloadManager();
				}
			}
		return instance;
	}

	/**
	 * Safe to call repeatedly: each field is created only while null, so later calls keep the
	 * existing DAO and threads.
	 */
	public void init(Context context)
	{
		if (downloadDb == null) {
			downloadDb = new DownloadDao(context.getApplicationContext());
		}

		if (downloadThread == null) {
			downloadThread = new DownloadThread();
			downloadThread.setDownloadListener(this);
		}
		if (openPreDataThread == null) {
			openPreDataThread = new DownloadThread();
			openPreDataThread.setDownloadListener(this);
		}
	}

	/**
	 * Synchronized so two callers cannot both see a url as absent and both insert it. Urls must be
	 * non-empty and start with "http", and cacheDir must be non-empty; otherwise the task is
	 * dropped with only a log line.
	 */
	public synchronized void addTask(String url, String cacheDir)
	{
		if ((TextUtils.isEmpty(url)) || (!url.startsWith("http")) || (TextUtils.isEmpty(cacheDir))) {
			Logger.info("任务为空,不添加到数据库中");
			return;
		}

		try
		{
			// Besides answering, isFileComplete may delete a size-mismatched file that is not
			// being downloaded.
			if (isFileComplete(url)) {
				File cachedFile = new File(new File(cacheDir), AdUtils.getHashedFileName(url));
				if (cachedFile.exists())
					Logger.info("文件已存在本地，任务添加失败");
				else {
					// The file is complete but not in this cacheDir. The row is reset to UNSTART
					// with length -1 and the new directory, so the next start call for that
					// directory downloads it again.
					downloadDb.update(new UrlEntity(url, DownloadEmue.UNSTART, -1, cacheDir));
				}
			} else {
				UrlEntity entity = new UrlEntity();
				entity.setDownloadEmue(DownloadEmue.UNSTART);
				entity.setLength(-1);
				entity.setUrl(url);
				entity.setCacheDir(cacheDir);

				// New rows start UNSTART with length -1, so isFileComplete cannot report them
				// complete before a SUCESS callback stores the real length.
				downloadDb.insert(entity);
				Logger.info("成功添加任务:" + entity.toString());
			}
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Stops only the open pre-data worker; downloadThread is left running.
	 */
	public void stopDownload()
	{
		if ((openPreDataThread.isDownloading()) && (openPreDataThread.isAlive()))
			openPreDataThread.stopDownloading();
	}

	public void startOpenPreDownload()
	{
		Logger.info("开始下载openpredata   startDownloadOpenPreData");
		try
		{
			// Logs the current thread state only; the decision below uses isDownloading, isAlive
			// and getState.
			Logger.info("dt线程的状态:" + Thread.State.valueOf(openPreDataThread.getState().toString()));
			if ((openPreDataThread.isDownloading()) && (openPreDataThread.isAlive())) {
				Logger.info("线程正忙~~");
			} else {
				// a finished thread cannot be restarted, so replace it
				if (openPreDataThread.getState() == Thread.State.TERMINATED) {
					openPreDataThread = new DownloadThread();
					openPreDataThread.setDownloadListener(this);
				}

				// Only UNSTART rows whose cacheDir equals the open cache directory are taken, so
				// rows for the OADCACHE directory wait for startDownload.
				ArrayList list = downloadDb.queryByStatusInDir(DownloadEmue.UNSTART, AdUtils.getOpenCacheDir().getAbsolutePath());
				Logger.info("准备开启线程,任务大小==" + list.size());
				if (list.size() > 0) {
					openPreDataThread.setTasks(list);
					openPreDataThread.startDownloading();
				} else {
					Logger.info("任务大小=0  线程已退出,准备清理无效文件");
					// With nothing queued, this is when leftover FAILED rows and, if no worker
					// runs, interrupted DOWNLOADING rows get swept.
					cleanInvalidFiles();
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Same flow as startOpenPreDownload but for the OADCACHE directory and downloadThread, and
	 * synchronized on the manager.
	 */
	public synchronized void startDownload()
	{
		try
		{
			Logger.info("dt线程的状态:" + Thread.State.valueOf(downloadThread.getState().toString()));
			if ((downloadThread.isDownloading()) && (downloadThread.isAlive())) {
				Logger.info("线程正忙~~");
			} else {
				// a finished thread cannot be restarted, so replace it
				if (downloadThread.getState() == Thread.State.TERMINATED) {
					downloadThread = new DownloadThread();
					downloadThread.setDownloadListener(this);
				}

				ArrayList list = downloadDb.queryByStatusInDir(DownloadEmue.UNSTART, AdUtils.getOadCacheDir().getAbsolutePath());
				Logger.info("准备开启线程,任务大小==" + list.size());
				if (list.size() > 0) {
					downloadThread.setTasks(list);
					downloadThread.startDownloading();
				} else {
					Logger.info("线程已退出,准备清理无效文件");
					cleanInvalidFiles();
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Translates worker reports into row changes; UNSTART reports match no case and change
	 * nothing.
	 */
	@Override
	public void onDownloadStatus(DownloadEmue downloadEmue, String url, int totalLength, String cacheDir)
	{
		File temp;
		switch (downloadEmue) {
		case SUCESS:
			// A success may arrive for a url with no row, so it inserts or updates. The
			// totalLength stored here is what isFileComplete later compares with the file size.
			if (downloadDb.queryByUrl(url) == null)
				downloadDb.insert(new UrlEntity(url, DownloadEmue.SUCESS, totalLength, cacheDir));
			else {
				downloadDb.update(new UrlEntity(url, DownloadEmue.SUCESS, totalLength, cacheDir));
			}
			// Logs every row in the table after each success.
			for (UrlEntity entity : downloadDb.queryAll()) {
				Logger.info("DownloadStatusCallback更新后的数据:" + entity.toString());
			}
			Logger.info("DownloadStatusCallback=======================================");
			break;
		case DOWNLOADING:
			// Length goes back to -1, so isFileComplete stays false mid-download, and the
			// DOWNLOADING status stops it from deleting the partial file.
			downloadDb.update(new UrlEntity(url, DownloadEmue.DOWNLOADING, -1, cacheDir));
			break;
		case FAILED:
			// The row is updated and then deleted, so a failed url leaves no row and a later
			// addTask inserts it fresh.
			downloadDb.update(new UrlEntity(url, DownloadEmue.FAILED, -1, cacheDir));
			downloadDb.deleteByUrl(url);

			// The partial file sits at cacheDir plus the hashed url, the same name addTask checks
			// for.
			temp = new File(new File(cacheDir), AdUtils.getHashedFileName(url));
			if (temp.exists()) {
				temp.delete();
				Logger.info("DownloadStatusCallback删除下载失败的临时文件~~");
			} else {
				Logger.info("DownloadStatusCallback未开始下载");
			}
		}
	}

	/**
	 * True only when a row exists, its file exists and the file size equals the stored length, so
	 * a row still at length -1 never counts as complete. A size mismatch deletes the file, unless
	 * its row is DOWNLOADING. A null or empty url, or any exception, gives false.
	 */
	public boolean isFileComplete(String url)
	{
		boolean isComplete = false;
		if (!TextUtils.isEmpty(url)) {
			try {
				UrlEntity entity = downloadDb.queryByUrl(url);
				if (entity != null) {
					// Uses the path stored with the row rather than rebuilding it from a cacheDir
					// argument.
					File file = new File(entity.getFilePath());
					if (file.exists()) {
						if (entity.getLength() == file.length()) {
							isComplete = true;
						}
						else if (entity.getDownloadEmue() != DownloadEmue.DOWNLOADING) file.delete();
					}
				}
			}
			catch (Exception e)
			{
				Logger.printException(e);
			}
		}
		return isComplete;
	}

	/**
	 * While no download thread runs, DOWNLOADING rows count as interrupted: their files and rows
	 * are removed together with the FAILED ones.
	 */
	public void cleanInvalidFiles()
	{
		try
		{
			Logger.info("准备清除所有无效文件");
			ArrayList<UrlEntity> list = downloadDb.queryByStatus(DownloadEmue.FAILED);
			// Only when DownloadThread.isAnyRunning reports no active worker are DOWNLOADING rows
			// treated as interrupted; otherwise their partial files are still being written.
			if (!DownloadThread.isAnyRunning()) {
				list.addAll(downloadDb.queryByStatus(DownloadEmue.DOWNLOADING));
			}
			for (UrlEntity urlEntity : list)
			{
				File file = new File(urlEntity.getFilePath());

				if (file.exists()) {
					file.delete();
				}
				// The row is removed even when its file is already gone.
				downloadDb.deleteByUrl(urlEntity.getUrl());
				Logger.info("删除无效文件对应的数据库");
			}
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	/**
	 * Delivers a local path for imageUrl through callback: at once if the cached copy is complete,
	 * otherwise after a one-off download into cacheDir.
	 */
	public void showCachedImage(final String imageUrl, final String cacheDir, final PathCallback callback) {
		if (isFileComplete(imageUrl)) {
			// isFileComplete just found this row, so item is non-null here unless another thread
			// deleted it in between.
			UrlEntity item = downloadDb.queryByUrl(imageUrl);
			if (callback != null) {
				// In the cached case the callback runs on the caller's own thread, before this
				// method returns.
				callback.onPathReady(item.getFilePath());
			}
			Logger.info("Open===展示缓存Image");
		}
		else {
			// A new thread for each call, separate from the shared workers, so busy checks and
			// stopDownload do not affect it.
			DownloadThread downloadThread = new DownloadThread();
			downloadThread.setDownloadListener(new DownloadThread.DownloadListener()
			{
				@Override
				public void onDownloadStatus(DownloadEmue downloadEmue, String url, int totalLength, String cacheDir)
				{
					switch (downloadEmue) {
					case SUCESS:
						if (callback != null) {
							// The path is built from the cacheDir the worker reports plus the
							// hashed imageUrl, not read back from the database.
							callback.onPathReady(new File(new File(cacheDir), AdUtils.getHashedFileName(imageUrl)).getAbsolutePath());
						}
						if (AdDownloadManager.downloadDb.queryByUrl(url) == null)
							AdDownloadManager.downloadDb.insert(new UrlEntity(url, DownloadEmue.SUCESS, totalLength, cacheDir));
						else {
							AdDownloadManager.downloadDb.update(new UrlEntity(url, DownloadEmue.SUCESS, totalLength, cacheDir));
						}
						for (UrlEntity entity : AdDownloadManager.downloadDb.queryAll()) {
							Logger.info("DownloadStatusCallback更新后的数据:" + entity.toString());
						}
						Logger.info("DownloadStatusCallback=======================================");
						break;
					case UNSTART:
						Logger.info("DownloadStatusCallback=======================================UNSTART");
						break;
					case DOWNLOADING:
						AdDownloadManager.downloadDb.update(new UrlEntity(url, DownloadEmue.DOWNLOADING, -1, cacheDir));
						break;
					case FAILED:
						if (callback != null) {
							// A null path is how callers learn that the download failed.
							callback.onPathReady(null);
						}
						AdDownloadManager.downloadDb.update(new UrlEntity(url, DownloadEmue.FAILED, -1, cacheDir));
						AdDownloadManager.downloadDb.deleteByUrl(url);

						File temp = new File(new File(cacheDir), AdUtils.getHashedFileName(url));
						if (temp.exists()) {
							temp.delete();
							Logger.info("DownloadStatusCallback删除下载失败的临时文件~~");
						}
						else
							Logger.info("DownloadStatusCallback未开始下载");
					}
				}
			});
			ArrayList list = new ArrayList();
			// This task starts with length 0 rather than the -1 that addTask uses.
			list.add(new UrlEntity(imageUrl, DownloadEmue.UNSTART, 0, cacheDir));

			downloadThread.setTasks(list);
			downloadThread.startDownloading();
			Logger.info("Open===下载Image");
		}
	}

	/**
	 * Returns the stored row, or null when the url has none, as onDownloadStatus relies on.
	 */
	public UrlEntity getTask(String url) {
		return downloadDb.queryByUrl(url);
	}

	/**
	 * Receives a file path, or null when a download through showCachedImage fails.
	 */
	public static abstract interface PathCallback
	{
		public abstract void onPathReady(String path);
	}
}
