/*
 * Extends AdBaseInfo with five text fields (subtitle, category, author, source and brand), each
 * null until its setter runs.
 */
package com.sohu.news.ads.display.model;

/**
 * 广告拓展信息
 * 
 */
public class AdExtInfo extends AdBaseInfo{
	
	private String subtitle;
	private String category;
	private String author;
	/**
	 * A separate field from the inherited adSource that getDspText returns.
	 */
	private String source;
	private String brand;
	
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
}
