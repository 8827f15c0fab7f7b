/*
 * Serializable holder for one parsed ad: media address, landing page, error and impression
 * addresses, three tracking lists, display size, timing and several descriptive strings. The four
 * lists are created with the object and have no setters; their getters return the live list, so a
 * parser fills them with getImpression().add(...) and similar calls. clear() empties those lists
 * and staticResource in place so the object can be refilled, while every other field keeps its
 * value. Most string fields start as "" rather than null, and width and height are kept as text.
 */
package com.sohu.news.ads.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AdCommon implements Serializable {
    /**
     * Fixed so that serialized instances keep loading as long as the field layout stays
     * compatible; changing it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -3386432402458744826L;
    /**
     * The only string field without an initializer, so getType returns null until setType is
     * called, unlike the others, which return "".
     */
    private String type;
    private String adStyle = "";

    public String getMore() {
        return more;
    }

    public void setMore(String more) {
        this.more = more;
    }

    /**
     * No setter replaces this list; getImpression hands out this same instance, and clear()
     * empties it rather than creating a new one, so references held by callers stay valid.
     */
    private ArrayList<String> impression = new ArrayList<String>();
    private String clickThrough = "";
    private String staticResource = ""; // 素材地址
    private String vastAdTagUri = ""; //vast下载的链接
    private String error = "";
    private ArrayList<OffsetTracking> trackings = new ArrayList<OffsetTracking>();
    private ArrayList<OffsetTracking> clickTrackings = new ArrayList<OffsetTracking>();
    private ArrayList<OffsetTracking> avTrackings = new ArrayList<OffsetTracking>();
    private String altText = "";
    private String titleText = "";
    private String creativeType = "";
    private String htmlHost = "";
    private String linkOrHtml = "";
    private String supports = "";
    private String poscode = "";
    private String more = "";

    private int showTime = 0;
    private int intervalTime = 0;

    /**
     * Kept as a string defaulting to "0", like height, so a caller that needs a number must parse
     * it.
     */
    private String width = "0";

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    private String height = "0";

    public String getPoscode() {
        return poscode;
    }

    public void setPoscode(String poscode) {
        this.poscode = poscode;
    }

    public String getSupports() {
        return supports;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setSupports(String supports) {
        this.supports = supports;
    }

    /**
     * Resets only the four lists and staticResource; clickThrough, error, size, timing,
     * dspResource and the other strings survive, so a reused instance still carries them unless
     * they are set again.
     */
    public void clear() {
        impression.clear();
        trackings.clear();
        clickTrackings.clear();
        avTrackings.clear();
        staticResource = "";
    }

    private String dspResource = "";

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public void setCreativeType(String creativeType) {
        this.creativeType = creativeType;
    }


    public String getHtmlHost() {
        return htmlHost;
    }

    public void setHtmlHost(String htmlHost) {
        this.htmlHost = htmlHost;
    }

    /**
     * Reads the same linkOrHtml field that setLinkOrHtml writes.
     */
    public String getLinkOrHtmlr() {
        return linkOrHtml;
    }

    public void setLinkOrHtml(String linkOrHtml) {
        this.linkOrHtml = linkOrHtml;
    }

    /**
     * 获得VAST标准中的Error
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * 获取VAST标准中的Impression
     */
    public ArrayList<String> getImpression() {
        return impression;
    }

    /**
     * 获取VAST标准中的Tracking
     */
    public ArrayList<OffsetTracking> getTrackings() {
        return trackings;
    }

    /**
     * 获取VAST标准中的TrackingEvents：ClickTracking
     */
    public ArrayList<OffsetTracking> getClickTrackings() {
        return clickTrackings;
    }

    /**
     * A trackingEvents used for tracking events related to the audio and/or
     * video content of a linear creative.
     */
    public ArrayList<OffsetTracking> getAvTrackings() {
        return avTrackings;
    }

    /**
     * 获取VAST标准中的ClickThrough:落地页
     */
    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    /**
     * 获取VAST标准中的staticResource
     */
    public String getStaticResource() {
        return staticResource;
    }

    public void setStaticResource(String staticResource) {
        this.staticResource = staticResource;
    }


    public String getAdStyle() {
        return adStyle;
    }

    public void setAdStyle(String adStyle) {
        this.adStyle = adStyle;
    }

    /**
     * Accessor pair for the vastAdTagUri field, which starts as "".
     */
    public String getVASTAdTagURI() {
        return vastAdTagUri;
    }

    public void setVASTAdTagURI(String vastAdTagUri) {
        this.vastAdTagUri = vastAdTagUri;
    }

    @Override
    public String toString() {
        // Prints the three tracking lists, impressions, clickThrough and staticResource only. Each
        // list is rendered by ArrayList.toString, which calls toString on every element.
        return "AdCommon [Impression=" + impression + ", ClickThrough="
                + clickThrough + ", StaticResource=" + staticResource
                + ", Trackings=" + trackings
                + ", mClickTrackings=" + clickTrackings
                + ", mAVTrackings="
                + avTrackings + "]";
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public String getDspResource() {
        return dspResource;
    }

    public void setDspResource(String dspResource) {
        this.dspResource = dspResource;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
