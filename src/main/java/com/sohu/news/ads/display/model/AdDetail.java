/*
 * Mutable holder for one ad's details, filled through setters and read through getters: ids and
 * form, online and offline times, view and click monitor URLs, resource strings for picture, text,
 * title, summary, phone, video and download, loading media, weight and an error code. toString
 * renders part of these fields as JSON-like text. duration, loadingVideo and loadingPicture have
 * setters but no getter. onForm, onlineTime and weight have no getter either and are read only by
 * toString.
 */
package com.sohu.news.ads.display.model;

/**
 * 广告详情类
 * 
 */
public class AdDetail {

	/**
	 * Printed by toString under the key adid.
	 */
	private String adId;
	private String form;
	private String impressionId;
	/**
	 * Printed as itemspaceid; it has both a setter and a getter.
	 */
	private String itemSpaceId;
	private String monitorKey;
	/**
	 * A long that stays 0 until setOfflineTime runs; toString prints it under the key offline.
	 */
	private long offlineTime;
	private String clickAction;
	private String category;
	/**
	 * Has a setter but no getter; the value is seen only in toString as onform.
	 */
	private int onForm;
	/**
	 * Stays 0 until set; toString prints it under the key online.
	 */
	private long onlineTime;
	private String buttonText;
	/**
	 * Read back by getTag and printed by toString as tag.
	 */
	private long tag;
	/**
	 * The setter's parameter is named viewMonitorUrl but it is stored here unchanged.
	 */
	private String viewMonitor;
	private String clickMonitor;
	/**
	 * iconUrl and coverUrl each have a getter and setter but are left out of toString.
	 */
	private String iconUrl;
	private String coverUrl;
	private String extraInfo;
	/**
	 * specialType and templateType are plain ints, and no set of allowed values is enforced here.
	 */
	private int specialType;
	private int templateType;
        private String landingUrl;
        private String downloadResource;
        private String adSource;

	public String getAdSource() {
            return adSource;
        }

        public void setAdSource(String adSource) {
            this.adSource = adSource;
        }

        public String getLandingUrl() {
            return landingUrl;
        }

        public void setLandingUrl(String landingUrl) {
            this.landingUrl = landingUrl;
        }

        public String getVideoResource() {
            return videoResource;
        }

        public void setVideoResource(String videoResource) {
            this.videoResource = videoResource;
        }
        /**
         * Declared after its accessors; Java field order has no effect on them.
         */
        private String videoResource;
	/**
	 * resource, pictureResource, shareTxtResource and adTxtResource are the resource strings that
	 * toString prints; the title, summary and phone resources are not printed.
	 */
	private String resource;
	private String pictureResource;
	private String shareTxtResource;
	private String adTxtResource;
	private String titleResource;
	private String summaryResource;
	private String phoneResource;
	private String position;
	/**
	 * Set through setDuration only; no getter reads it and toString omits it.
	 */
	private int duration;
	/**
	 * loadingVideo and loadingPicture are set-only; only loadingLink has a getter.
	 */
	private String loadingVideo;
	private String loadingPicture;
	private String loadingLink;
	
	/**
	 * Set through setWeight and read only when toString prints it.
	 */
	private int weight;
	
	/**
	 * Holds "0" until setErrorCode runs, so toString shows error as "0" for an object that was
	 * never given one.
	 */
	private String errorCode ="0";
	public String getDownloadResource() {
		return downloadResource;
	}

	public void setDownloadResource(String downloadResource) {
		this.downloadResource = downloadResource;
	}

	public String getAdId() {
		return adId;
	}
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMonitorKey() {
		return monitorKey;
	}

	public void setMonitorKey(String monitorKey) {
		this.monitorKey = monitorKey;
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

	public String getImpressionId() {
		return impressionId;
	}

	public void setImpressionId(String impressionId) {
		this.impressionId = impressionId;
	}

	public String getItemSpaceId() {
		return itemSpaceId;
	}

	public void setItemSpaceId(String itemSpaceId) {
		this.itemSpaceId = itemSpaceId;
	}

	public long getOfflineTime() {
		return offlineTime;
	}

	public void setOfflineTime(long offlineTime) {
		this.offlineTime = offlineTime;
	}

	public void setOnForm(int onForm) {
		this.onForm = onForm;
	}

	public void setOnlineTime(long onlineTime) {
		this.onlineTime = onlineTime;
	}

	/**
	 * toString prints this value under the key hasSpecial, not specialType.
	 */
	public int getSpecialType() {
		return specialType;
	}

	public void setSpecialType(int specialType) {
		this.specialType = specialType;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public void setPictureResource(String pictureResource) {
		this.pictureResource = pictureResource;
	}

	public String getPictureResource() {
		return pictureResource;
	}

	public void setShareTxtResource(String shareTxtResource) {
		this.shareTxtResource = shareTxtResource;
	}

	public String getShareTxtResource() {
		return shareTxtResource;
	}

	public void setAdTxtResource(String adTxtResource) {
		this.adTxtResource = adTxtResource;
	}

	public String getAdTxtResource() {
		return adTxtResource;
	}

	public void setTitleResource(String titleResource) {
		this.titleResource = titleResource;
	}

	public String getTitleResource() {
		return titleResource;
	}

	public void setSummaryResource(String summaryResource) {
		this.summaryResource = summaryResource;
	}

	public String getSummaryResource() {
		return summaryResource;
	}

	public void setPhoneResource(String phoneResource) {
		this.phoneResource = phoneResource;
	}

	public String getPhoneResource() {
		return phoneResource;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPosition() {
		return position;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setLoadingVideo(String loadingVideo) {
		this.loadingVideo = loadingVideo;
	}

	public void setLoadingPicture(String loadingPicture) {
		this.loadingPicture = loadingPicture;
	}

	public void setLoadingLink(String loadingLink) {
		this.loadingLink = loadingLink;
	}

	public String getLoadingLink() {
		return loadingLink;
	}

	/**
	 * Stored as given, including null; toString prints null as the text null.
	 */
	public void setViewMonitor(String viewMonitorUrl) {
		this.viewMonitor = viewMonitorUrl;
	}

	public void setClickMonitor(String clickMonitorUrl) {
		this.clickMonitor = clickMonitorUrl;
	}

	public long getTag() {
		return tag;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getViewMonitor() {
		return viewMonitor;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getClickMonitor() {
		return clickMonitor;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setClickAction(String clickAction) {
		this.clickAction = clickAction;
	}

	public String getCategory() {
		return category;
	}
	
	public int getTemplateType() {
		return templateType;
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setTag(long tag) {
		this.tag = tag;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getClickAction() {
		return clickAction;
	}

	@Override
	public String toString() {
		// Output keys differ from the field names, e.g. adid, impressionid, offline, online and
		// error. Numbers are quoted as strings, null fields print as "null" inside quotes, and
		// values are not escaped. category, clickAction, buttonText, the icon, cover, landing,
		// video and download resources, extraInfo, templateType, adSource, the title, summary and
		// phone resources and the position, duration and loading fields are not included.
		return "{\"adid\":\"" + adId + "\", \"form\":\"" + form + "\", \"impressionid\":\"" + impressionId
				+ "\", \"itemspaceid\":\"" + itemSpaceId + "\", \"monitorkey\":\"" + monitorKey
				+ "\", \"offline\":\"" + offlineTime + "\", \"onform\":\"" + onForm
				+ "\", \"online\":\"" + onlineTime + "\", \"hasSpecial\":\"" + specialType
				+ "\", \"resource\":\"" + resource
				+ "\", \"pictureResource\":\"" + pictureResource
				+ "\", \"shareTxtResource\":\"" + shareTxtResource
				+ "\", \"adTxtResource\":\"" + adTxtResource
				+ "\", \"weight\":\"" + weight
				+ "\", \"tag\":\"" + tag
				+ "\", \"error\":\"" + errorCode
				+ "\", \"viewmonitor\":\"" + viewMonitor
				+ "\", \"clickmonitor\":\"" + clickMonitor + "\"}";
	}
}
