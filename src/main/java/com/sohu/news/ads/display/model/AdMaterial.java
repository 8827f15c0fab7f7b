/*
 * Holds one ad material: adcode, click URL, file, height, md5, text, type and several URL lists.
 * The lists are created empty with the object and have getters but no setters, so callers fill
 * them by adding to the returned list, and a getter never returns null. toString prints the scalar
 * fields and three of the lists.
 */
package com.sohu.news.ads.display.model;

import java.util.ArrayList;

/**
 * 素材类
 * 
 */
public class AdMaterial {
	
	private String adcode;
	private String clickUrl;
	private String file;
	/**
	 * Set through setHeight and read only by toString, which prints it quoted.
	 */
	private int height;
	/**
	 * Set through setMd5 and read only by toString.
	 */
	private String md5;
	private String text;
	private String type;
	/**
	 * Each getter returns this same list object, so items added through it stay in the material.
	 */
	private ArrayList<String> admasterImp = new ArrayList<String>();
	private ArrayList<String> impUrls = new ArrayList<String>();

	private ArrayList<String> miaozhenImp = new ArrayList<String>();
	private ArrayList<String> adTrackers = new ArrayList<String>();
	private ArrayList<String> clickTrackers = new ArrayList<String>();
        /**
         * Read through getTelImp, which returns this live list; toString leaves it out.
         */
        private ArrayList<String> telImp = new ArrayList<String>();
	public ArrayList<String> getTelImp() {
		return telImp;
	}

	
	public String getAdcode() {
		return adcode;
	}
	
	public void setAdcode(String adAdcode){
		adcode = adAdcode;
	}
	
	public void setHeight(int adHeight){
		height = adHeight;
	}
	
	public void setClickUrl(String adClickUrl){
		clickUrl = adClickUrl;
	}
	
	public String getClickUrl(){
		return clickUrl;
	}
	
	public void setFile(String adFile){
		file = adFile;
	}
	
	public String getFile(){
		return file;
	}
	

	public void setMd5(String adMd5){
		md5 = adMd5;
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String adText){
		text = adText;
	}

	public String getType() {
		return type;
	}

	
	public void setType(String adType){
		type = adType;
	}
	
	public ArrayList<String> getAdmasterImp() {
		return admasterImp;
	}

	public ArrayList<String> getImpUrls() {
		return impUrls;
	}

	public ArrayList<String> getMiaozhenImp() {
		return miaozhenImp;
	}

	public ArrayList<String> getAdTrackers() {
		return adTrackers;
	}
	
	public ArrayList<String> getClickTrackers() {
		return clickTrackers;
	}
	
	@Override
	public String toString() {
		// JSON-like text. Values are inserted without escaping, and lists print in ArrayList's
		// "[a, b]" form inside quotes. adTrackers, clickTrackers and telImp are not
		// included.
		return "{\"adcode\":\""+adcode+"\", \"admaster_imp\":\""+admasterImp+"\", \"click\":\""+clickUrl+"\","
				+" \"file\":\""+file+"\", \"height\":\""+height+"\", \"imp\":\""+impUrls+"\","
				+" \"md5\":\""+md5+"\", \"miaozhen_imp\":\""+miaozhenImp+"\","
				+" \"text\":\""+text+"\", \"type\":\""+type+"\"}";
	}
}
