package com.sohu.news.ads.display.model;

import java.util.ArrayList;

/**
 * 广告基本信息
 * 
 */
public class AdBaseInfo {

	/**
	 * Fields other than statusCode start as null or zero until their setters run.
	 */
	private String title;
	private String description;
	private String imageUrl;
	private String clickUrl;
	private String shareUrl;
	private String deeplink;
	private String downloadUrl;
	private int adType;
	private String templateId;
	private String templateUrl;
	/**
	 * The URL lists are held by reference. Setters store the caller's list, or null, without
	 * copying, and getters return that same list, so later changes on either side are shared.
	 */
	private ArrayList<String> impressionUrls;
	private ArrayList<String> clickUrls;
	private long startTime;
	private long endTime;
	/**
	 * Holds "0" until setStatusCode is called.
	 */
	private String statusCode = "0";

	public void setTitle(String adTitle) {
		title = adTitle;
	}

	public void setDescription(String adDescription) {
		description = adDescription;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String adImageUrl) {
		imageUrl = adImageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String adClickUrl) {
		clickUrl = adClickUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String adShareUrl) {
		shareUrl = adShareUrl;
	}

	public String getDeeplink() {
		return deeplink;
	}

	public void setDeeplink(String adDeeplink) {
		deeplink = adDeeplink;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String adDownloadUrl) {
		downloadUrl = adDownloadUrl;
	}

	public void setStartTime(long adStartTime) {
		startTime = adStartTime;
	}

	public void setEndTime(long adEndTime) {
		endTime = adEndTime;
	}

	public void setStatusCode(String adStatusCode) {
		statusCode = adStatusCode;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String adTemplateId) {
		templateId = adTemplateId;
	}

	public String getTemplateUrl() {
		return templateUrl;
	}

	public void setTemplateUrl(String adTemplateUrl) {
		templateUrl = adTemplateUrl;
	}

	public ArrayList<String> getImpressionUrls() {
		return impressionUrls;
	}

	public void setImpressionUrls(ArrayList<String> admasterImpressionUrls) {
		this.impressionUrls = admasterImpressionUrls;
	}

	public ArrayList<String> getClickUrls() {
		return clickUrls;
	}

	public void setClickUrls(ArrayList<String> admasterClickUrls) {
		this.clickUrls = admasterClickUrls;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	/**
	 * The open ad is copied in by AdDataLoader.fetchOpenAd and read by OpenAdLoader under these
	 * names: impressionUrls and clickUrls hold the image material's imp and click_imp lists,
	 * shareUrl the monitor key, deeplink the impression id, clickUrl and imageUrl the click and
	 * view monitors, title the DSP name and downloadUrl the position; description, templateId,
	 * templateUrl, statusCode, startTime, endTime and adType hold the extra info, ad id, form, error
	 * code, tag, offline time and template type.
	 */
	public ArrayList<String> getLoadMonitor() {
		return impressionUrls;
	}

	public ArrayList<String> getExposeClickUrl() {
		return clickUrls;
	}

	public String getMkey() {
		return shareUrl;
	}

	public String getImpid() {
		return deeplink;
	}

	public String getClickMonirot() {
		return clickUrl;
	}

	public String getViewMonitor() {
		return imageUrl;
	}

	/**
	 * A response without an ad still carries its view monitor, so this is empty only when no
	 * response was parsed.
	 */
	public String getNoAdUrl() {
		return imageUrl;
	}

	public String getDspText() {
		return title;
	}

	public String getPosition() {
		return downloadUrl;
	}
}
