/*
 * Mutable record of one download: source URL, local file, display name, timing, sizes, state code,
 * icon path and expose string, with dump() writing most of them to the debug log.
 */
package com.sohu.news.ads.sdk.download;

public class DownloadInfo {
    public String urlPath;
    public String localPath;
    public String name;
    public long start;
    public long end;
    public long size;
    public int state;
    public long downloadSize;
    public String iconPath;
    public String expose;

    public DownloadInfo() {
    }

    /**
     * iconPath and expose are not printed, and nothing appears unless Logger.enabled is true.
     */
    public void dump() {
        Logger.debug("-------DownloadInfo start------");
        Logger.debug("name = "+name);
        Logger.debug("size = "+size);
        Logger.debug("state = "+state);
        Logger.debug("start = "+start);
        Logger.debug("end = "+end);
        Logger.debug("downloadsize = "+downloadSize);
        Logger.debug("url_path = "+urlPath);
        Logger.debug("local_path = "+localPath);
        Logger.debug("-------DownloadInfo end------");
    }
}
