package com.sohu.news.ads.sdk.download;

public class DownloadItem {

    public String getKey() {
        return key;
    }

    private String key;
    private String title;
    private String icon;
    private long start;
    private long end;

    public DownloadItem(String key) {
        super();
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }


    public void setStart(long start) {
        this.start = start;
    }


    public void setEnd(long end) {
        this.end = end;
    }
}
