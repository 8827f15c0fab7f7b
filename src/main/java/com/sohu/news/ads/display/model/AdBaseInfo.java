package com.sohu.news.ads.display.model;

import java.util.ArrayList;

/**
 * 广告基本信息
 * 
 */
public class AdBaseInfo {

	/**
	 * Fields other than errorCode start as null or zero until their setters run.
	 */
	private String adSource;
	private String extraInfo;
	private String viewMonitor;
	private String clickMonitor;
	private String monitorKey;
	private String impressionId;
	private String position;
	private int templateType;
	private String adId;
	private String form;
	/**
	 * The URL lists are held by reference. Setters store the caller's list, or null, without
	 * copying, and getters return that same list, so later changes on either side are shared.
	 * For the open ad they hold the image material's imp and click_imp lists.
	 */
	private ArrayList<String> impressionUrls;
	private ArrayList<String> clickUrls;
	private long tag;
	private long offlineTime;
	/**
	 * Holds "0" until setErrorCode is called.
	 */
	private String errorCode = "0";

	public void setAdSource(String adSource) {
		this.adSource = adSource;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * A response without an ad still carries its view monitor, so this is empty only when no
	 * response was parsed.
	 */
	public String getViewMonitor() {
		return viewMonitor;
	}

	public void setViewMonitor(String viewMonitor) {
		this.viewMonitor = viewMonitor;
	}

	public String getClickMonitor() {
		return clickMonitor;
	}

	public void setClickMonitor(String clickMonitor) {
		this.clickMonitor = clickMonitor;
	}

	public String getMkey() {
		return monitorKey;
	}

	public void setMonitorKey(String monitorKey) {
		this.monitorKey = monitorKey;
	}

	public String getImpid() {
		return impressionId;
	}

	public void setImpressionId(String impressionId) {
		this.impressionId = impressionId;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setTag(long tag) {
		this.tag = tag;
	}

	public void setOfflineTime(long offlineTime) {
		this.offlineTime = offlineTime;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public ArrayList<String> getImpressionUrls() {
		return impressionUrls;
	}

	public void setImpressionUrls(ArrayList<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	public ArrayList<String> getClickUrls() {
		return clickUrls;
	}

	public void setClickUrls(ArrayList<String> clickUrls) {
		this.clickUrls = clickUrls;
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
	}

	/**
	 * The DSP name (dsp_source), shown on the open ad.
	 */
	public String getDspText() {
		return adSource;
	}
}
