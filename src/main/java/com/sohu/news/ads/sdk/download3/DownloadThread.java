/*
 * Runs queued UrlEntity downloads one at a time on its own thread and reports each state change
 * through the nested listener. A static counter, shared by all instances, counts threads that have
 * been started and whose run has not yet returned.
 */
package com.sohu.news.ads.sdk.download3;

import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载线程：依次把队列中的UrlEntity下载到各自的cacheDir，文件名与UrlEntity.getFilePath一致，
 * 每个任务先回调DOWNLOADING，再回调SUCESS(带文件长度)或FAILED。
 */
public class DownloadThread extends Thread
{
	private DownloadListener listener = null;
	/**
	 * setTasks stores a copy, and both setTasks and nextTask are synchronized on this thread
	 * object.
	 */
	private ArrayList<UrlEntity> tasks = new ArrayList<UrlEntity>();
	private volatile boolean downloading = false;
	// 已启动且run尚未结束的线程数
	private static final AtomicInteger running = new AtomicInteger();

	public void setDownloadListener(DownloadListener listener)
	{
		this.listener = listener;
	}

	public synchronized void setTasks(ArrayList tasks)
	{
		this.tasks = new ArrayList<UrlEntity>(tasks);
	}

	public void startDownloading()
	{
		downloading = true;
		// Only a NEW thread is started. For a thread that has already finished, this call just
		// sets the flag. The counter is increased before start, so isAnyRunning is true as soon as
		// this returns.
		if (getState() == State.NEW) {
			running.incrementAndGet();
			start();
		}
	}

	/**
	 * 当前任务下载完后退出，剩余任务留在数据库中
	 */
	public void stopDownloading()
	{
		downloading = false;
	}

	public boolean isDownloading()
	{
		return downloading;
	}

	public static boolean isAnyRunning()
	{
		return running.get() > 0;
	}

	private synchronized UrlEntity nextTask()
	{
		return tasks.isEmpty() ? null : tasks.remove(0);
	}

	@Override
	public void run()
	{
		UrlEntity entity;
		// downloading is checked before each task is taken, so a stop takes effect between tasks.
		while (downloading && (entity = nextTask()) != null) {
			String url = entity.getUrl();
			String cacheDir = entity.getCacheDir();
			notifyStatus(DownloadEmue.DOWNLOADING, url, -1, cacheDir);
			// The file name comes from AdUtils.getHashedFileName(url), inside that entity's
			// cacheDir.
			Map<String, Object> result = Downloader.getInstance().downloadWithResult(url, new File(cacheDir), AdUtils.getHashedFileName(url));
			// Only Boolean.TRUE counts as success. A missing or false status reports FAILED with
			// length -1.
			if (Boolean.TRUE.equals(result.get("status"))) {
				notifyStatus(DownloadEmue.SUCESS, url, (Integer) result.get("length"), cacheDir);
			} else {
				notifyStatus(DownloadEmue.FAILED, url, -1, cacheDir);
			}
		}
		// Clearing the flag and lowering the counter happen after the queue is empty or a stop, on
		// every exit from the loop.
		downloading = false;
		running.decrementAndGet();
		Logger.info("下载线程结束");
	}

	private void notifyStatus(DownloadEmue downloadEmue, String url, int totalLength, String cacheDir)
	{
		// With no listener set, status changes are dropped.
		if (listener != null) {
			listener.onDownloadStatus(downloadEmue, url, totalLength, cacheDir);
		}
	}

	public static abstract interface DownloadListener
	{
		public abstract void onDownloadStatus(DownloadEmue downloadEmue, String url, int totalLength, String cacheDir);
	}
}
