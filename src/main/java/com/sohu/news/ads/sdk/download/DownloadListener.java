package com.sohu.news.ads.sdk.download;

public interface DownloadListener {
	void onStart();
    
    void onError(long segmentId, Throwable throwable);
    
    void onSegmentStart(long segmentId, long size, int retryCount);
    
    void onSegmentProgress(long segment, long size, int retryCount);
    
    void onProgress(long progress, long size);
    
    void onComplete(String localFilePath);
    
    void onCancel();

}
