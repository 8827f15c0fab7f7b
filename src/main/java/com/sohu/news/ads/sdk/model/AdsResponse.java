/*
 * Serializable holder for one pre-roll ad. String fields start as empty strings and lists start
 * empty, so getters return null only if a setter was given null. MediaDao keeps these objects as
 * Java-serialized blobs.
 */
package com.sohu.news.ads.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 前贴片广告(VAST Linear)：AdParser解析得到，AdsManager播放
 */
public class AdsResponse implements Serializable {

    /**
     * Stored blobs are read back with this value, so changing it makes every cached row fail to
     * deserialize, and MediaDao skips such rows.
     */
    private static final long serialVersionUID = 4705436716870245261L;

    private int adSequence;
    /**
     * adSystem has a setter but no getter, and no method of this class reads it. adTitle is read
     * only by toString.
     */
    private String adSystem = "";
    private String adTitle = "";
    /**
     * There is no setter, so entries can only be added through the list that getImpression
     * returns.
     */
    private ArrayList<String> impression = new ArrayList<String>();
    private int duration; // 秒
    private String creativeView = "";
    private String start = "";
    private String firstQuartile = "";
    private String midpoint = "";
    private String thirdQuartile = "";
    private String complete = "";
    /**
     * Like impression, this list and sdkClickTracking are changed only through the references
     * their getters return.
     */
    private ArrayList<OffsetTracking> sdkTracking = new ArrayList<OffsetTracking>();
    private String clickThrough = "";
    private ArrayList<Tracking> sdkClickTracking = new ArrayList<Tracking>();
    private String mediaFile = ""; // 素材地址，离线广告为本地文件

    public int getAdSequence() {
        return adSequence;
    }

    public void setAdSequence(int adSequence) {
        this.adSequence = adSequence;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCreativeView() {
        return creativeView;
    }

    public void setCreativeView(String creativeView) {
        this.creativeView = creativeView;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFirstQuartile() {
        return firstQuartile;
    }

    public void setFirstQuartile(String firstQuartile) {
        this.firstQuartile = firstQuartile;
    }

    public String getMidpoint() {
        return midpoint;
    }

    public void setMidpoint(String midpoint) {
        this.midpoint = midpoint;
    }

    public String getThirdQuartile() {
        return thirdQuartile;
    }

    public void setThirdQuartile(String thirdQuartile) {
        this.thirdQuartile = thirdQuartile;
    }

    public String getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    /**
     * progress事件：到达offset秒时上报
     */
    public ArrayList<OffsetTracking> getSdkTracking() {
        return sdkTracking;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<Tracking> getSdkClickTracking() {
        return sdkClickTracking;
    }

    public String getMediaFile() {
        return mediaFile;
    }

    /**
     * MediaDao.queryByVid calls this after deserializing to replace the stored URL with the local
     * file path.
     */
    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    public String toString() {
        // Shows only sequence, title, duration and media file. Tracking URLs are left out.
        return "AdsResponse [sequence=" + adSequence + ", AdTitle=" + adTitle
                + ", Duration=" + duration + ", MediaFile=" + mediaFile + "]";
    }
}
