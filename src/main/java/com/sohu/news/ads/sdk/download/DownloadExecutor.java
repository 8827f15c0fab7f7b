/*
 * Owns a cached thread pool for download work and, when constructed, sets process-wide HTTP
 * properties and disables redirect following for all HttpURLConnection instances. getExecutor
 * rebuilds the pool lazily after shutdownExecutor has released it.
 */
package com.sohu.news.ads.sdk.download;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadExecutor {

    private static int maxThreads = 3;

	private ExecutorService executor;

	public DownloadExecutor(String userAgent, int maxConnections)
    {
        this.executor = Executors.newCachedThreadPool();

        configureHttp(userAgent, maxConnections);
    }

	private void configureHttp(String userAgent, int maxConnections) {
		System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", String.valueOf(maxConnections));
        System.setProperty("http.agent", userAgent);
        HttpURLConnection.setFollowRedirects(false);
	}

	public ExecutorService getExecutor() {
		if(executor == null)
	    	executor = Executors.newCachedThreadPool();
        return executor;
    }


    public void shutdownExecutor()
    {
        if (executor != null)
        {
            executor.shutdown();
            // Nulling the field makes the next getExecutor call build a new pool rather than
            // return a shut-down one.
            executor = null;
        }
    }
}
