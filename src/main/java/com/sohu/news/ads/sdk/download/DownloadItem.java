/*
 * Holds the key of a download plus its local path, name, total size and downloaded byte count;
 * only the key, path and name can be read back.
 */
package com.sohu.news.ads.sdk.download;

public class DownloadItem {

    public String getKey() {
        return key;
    }

    private String key;
    private String localPath;
    private String name;
    private long size;
    private long downloadedSize;

    /**
     * The key is fixed here and has no setter.
     */
    public DownloadItem(String key) {
        super();
        this.key = key;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    public void setSize(long size) {
        this.size = size;
    }


    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
