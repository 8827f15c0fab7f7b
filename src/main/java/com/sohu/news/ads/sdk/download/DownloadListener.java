/*
 * Callbacks for one DownloadTask run. Sizes are in bytes, and a total size of -1 means the server
 * sent no content length.
 */
package com.sohu.news.ads.sdk.download;

public interface DownloadListener {
	void onStart();
    
    void onError(long downloadedSize, Throwable throwable);
    
    void onProgressUpdate(long downloadedSize, long totalSize, int speed);
    
    void onFinish(long downloadedSize, long totalSize, int totalTimeInSeconds);
    
    void onProgress(long progress, long size);
    
    void onComplete(String localFilePath);
    
    void onCancel();

}
