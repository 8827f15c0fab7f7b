/*
 * Holds the image address and text used for sharing. Both are set by the constructor, can be
 * replaced later through the setters, and are never checked for null.
 */
package com.sohu.news.ads.sdk.model;

public class ShareDataBean {

	private String imageUrl;

	private String shareText;

	public ShareDataBean(String imageUrl,String shareText) {
		this.imageUrl = imageUrl;
		this.shareText = shareText;
	}
	
	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
