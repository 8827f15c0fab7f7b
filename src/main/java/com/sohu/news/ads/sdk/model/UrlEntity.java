/*
 * Describes one downloadable resource: its address, a DownloadEmue state starting at UNSTART, a
 * length of -1 until known, and the cache directory it belongs in. getFilePath places the file
 * under cacheDir with a name from AdUtils.getHashedFileName(url), so the same address in the same
 * directory always maps to the same path.
 */
package com.sohu.news.ads.sdk.model;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;

public class UrlEntity {
    public UrlEntity() {
    }

    /**
     * Overwrites all four defaults, including the UNSTART state, so passing null here leaves the
     * state null.
     */
    public UrlEntity(String url, DownloadEmue downloadEmue, int length, String cacheDir) {
        this.url = url;
        this.downloadEmue = downloadEmue;
        this.length = length;
        this.cacheDir = cacheDir;
    }

    private String url;
    private DownloadEmue downloadEmue = DownloadEmue.UNSTART;
    private int length = -1;

    private String cacheDir;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DownloadEmue getDownloadEmue() {
        return downloadEmue;
    }

    public void setDownloadEmue(DownloadEmue downloadEmue) {
        this.downloadEmue = downloadEmue;
    }

    public int getLength() {
        return length;
    }

    /**
     * Built by plain concatenation: with a null cacheDir the path starts with "null/", and an
     * empty one gives a path starting at "/".
     */
    public String getFilePath() {
        return cacheDir + "/" + AdUtils.getHashedFileName(url);
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "UrlEntity [url=" + url + "[" + AdUtils.getHashedFileName(url) + "], downloadEmue=" + downloadEmue
                + ", length=" + length + ", cacheDir=" + cacheDir + "]";
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }
}
