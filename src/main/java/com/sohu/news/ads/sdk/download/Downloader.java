/*
 * Turns a URL string and local file name into a DownloadTask and runs it either on the caller's
 * thread or on the inherited executor's pool. The resume and append flags are passed straight
 * through to DownloadTask.execute.
 */
package com.sohu.news.ads.sdk.download;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class Downloader extends DownloadExecutor{

	public Downloader(String userAgent, int maxConnections) {
		super(userAgent, maxConnections);
	}
	
	public DownloadTask download(String url, String fileName, DownloadListener listener, boolean sync, boolean resume, boolean append) throws FileNotFoundException, URISyntaxException {
		return startTask(url, fileName, listener, sync, resume, append);
    }
	
	/**
	 * A malformed URL is reported to the listener as onStart followed by onError with code 0, and
	 * null is returned instead of a task.
	 */
	private DownloadTask startTask(String fileUrl, String localFileName, DownloadListener listener, boolean sync, boolean resume, boolean append) throws FileNotFoundException, URISyntaxException {
        URL url = null;
        try {
			url = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.onStart();
			listener.onError(0, e);
		}
        DownloadTask task = null;
        if(url!=null) {
	        task = new DownloadTask(this, url, localFileName, listener);
	        if (sync) {
	            task.execute(resume, append);
	        } else {
	        	final DownloadTask t = task;
	            // In async mode the task is returned at once while it executes on a pool thread.
	            getExecutor().execute(new Runnable() {
	                @Override
	                public void run() {
	                    t.execute(resume, append);
	                }
	            });
	        }
        }
        return task;

    }
}
