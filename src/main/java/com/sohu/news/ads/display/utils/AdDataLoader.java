/*
 * Downloads ad responses through the shared Downloader, reads each stream into a string and turns
 * the JSON into AdDetail objects, or, for the opening ad, into one flattened AdExtInfo.
 * fetchAdList and fetchOpenAd both go through readStream and then parseAdObject. parseAdObject
 * first reads an optional "special.dict" map that names which keys of the ad object hold the
 * picture, text, link and video data, then copies fixed keys such as adid and impressionid. The
 * resource values it stores are themselves JSON strings, which parseSourceTag later decodes into
 * AdMaterial. Most failures are logged and end as null or partly filled results instead of
 * propagating.
 */
package com.sohu.news.ads.display.utils;

import com.sohu.news.ads.display.model.AdBaseInfo;
import com.sohu.news.ads.display.model.AdDetail;
import com.sohu.news.ads.display.model.AdExtInfo;
import com.sohu.news.ads.display.model.AdMaterial;
import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDataLoader {
	private AdDataLoader() {
		
	}
	/**
	 * Created on the first getInstance call; the loader keeps no other state, so every call works
	 * only from its arguments.
	 */
	private static AdDataLoader instance = null;
	public static AdDataLoader getInstance(){
		if(instance == null){
			instance = new AdDataLoader();
		}
		return instance;
	}
	/**
	 * Returns null when there is no stream, when the body is empty, or on IOException; otherwise
	 * it returns whatever parseAdArray builds, which may be an empty list or a single entry that
	 * carries only an error code.
	 */
	public ArrayList<AdDetail> fetchAdList(String url,String cookie){
		ArrayList<AdDetail> list = null;
		InputStream inStream = null;
		Downloader downloader = Downloader.getInstance();
		try {
			inStream = downloader.openStream(url,cookie);
			String jsonData = readStream(inStream);
			if(AdUtils.isNotEmpty(jsonData)){
				Logger.log("Net jsonData=="+jsonData);
				list = parseAdArray(jsonData);
			}
		} catch (IOException e) {
			Logger.logException(e);
			Logger.log("解析广告的Json数据后的格式list:"+ null);
		}

		return list;
	}
	
	/**
	 * Uses the same download and read as fetchAdList but returns the text unparsed: null when
	 * there is no stream or on IOException, and an empty body is returned as it is.
	 */
	public String fetchRawJson(String url, String cookie){
		String jsonData = null;
		InputStream inStream = null;
		Downloader downloader = Downloader.getInstance();
		try {
			inStream = downloader.openStream(url,cookie);
			jsonData = readStream(inStream);
			if(AdUtils.isNotEmpty(jsonData)){
				Logger.log("Net jsonData=="+jsonData);
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
		return jsonData;
	}
	
	public AdExtInfo fetchOpenAd(String url,String cookie){
		// The result is never null; on an empty body it stays blank, and on any exception it keeps
		// only the fields set before the failure.
		AdExtInfo result = new AdExtInfo();
		InputStream inStream = null;
		Downloader downloader = Downloader.getInstance();
		try {
			inStream = downloader.openStream(url,cookie);
			String jsonData = readStream(inStream);
			if(AdUtils.isNotEmpty(jsonData)){
				Logger.log("OpenNet jsonData=="+jsonData);
				AdDetail detail = parseAdObject(jsonData);
				// If parseAdObject returned null, this call throws and the catch below returns the
				// still-blank result.
				copyAdFields(result, detail);
				// In the "resource" JSON, click is stored as category and file as subtitle.
				AdMaterial res = parseSourceTag(detail.getResource());
				if(res != null){
					result.setCategory(res.getClickUrl());
					result.setSubtitle(res.getFile());
				}
				AdMaterial img = parseSourceTag(detail.getPictureResource());
				if(img != null){
					if(img.getType().equals("image")){
						result.setSource(img.getClickUrl());
					}
					// Runs after the resource block, so when a picture is present its file
					// replaces the subtitle set above.
					result.setSubtitle(img.getFile());
					result.setImpressionUrls(img.getImpUrls());
					result.setClickUrls(img.getClickTrackers());
				}
				AdMaterial ad = parseSourceTag(detail.getAdTxtResource());
				if(ad != null){
					result.setAuthor(ad.getText());
				}
				// The loading link value is decoded the same way, and its click URL becomes the
				// brand.
				AdMaterial brand = parseSourceTag(detail.getLoadingLink());
				if(brand != null){
					result.setBrand(brand.getClickUrl());
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.log("解析广告的Json数据后的格式list:16908298");
		}
		return result;
	}

	/**
	 * Copies the fields shared by every AdBaseInfo from a parsed AdDetail; source must not be
	 * null.
	 */
	private void copyAdFields(AdBaseInfo target, AdDetail source) {
		target.setExtraInfo(source.getExtraInfo());
		target.setAdId(source.getAdId());
		target.setClickMonitor(source.getClickMonitor());
		target.setErrorCode(source.getErrorCode());
		target.setForm(source.getForm());
		target.setImpressionId(source.getImpressionId());
		target.setMonitorKey(source.getMonitorKey());
		target.setTag(source.getTag());
		target.setViewMonitor(source.getViewMonitor());
		target.setOfflineTime(source.getOfflineTime());
		target.setAdSource(source.getAdSource());
		target.setPosition(source.getPosition());
		target.setTemplateType(source.getTemplateType());
	}

	/**
	 * 读取URL的流-返回JSON数据
	 */
	private String readStream(InputStream inStream) throws IOException {
		// Reads 1024-byte chunks until read returns -1, and closes the stream in finally even if a
		// read throws; toString decodes with the platform default charset.
		if(inStream != null){
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			Logger.log("ReadInputSream::inStream");
			try {
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
			} finally {
				inStream.close();
			}
			return outStream.toString();
		}else{
			Logger.log("ReadInputSream::inStream==null");
			return null;
		}
	}

	/**
	 * 解析广告数据，可以解析多个广告数据
	 */
	private ArrayList<AdDetail> parseAdArray(String result) {
		// The body is expected to be a JSON array, and each element is re-serialized and passed to
		// parseAdObject, which skips entries that fail to parse.
		ArrayList<AdDetail> adList = new ArrayList<AdDetail>();
		try {
			JSONArray adArray = new JSONArray(result);
			if (adArray != null && adArray.length() > 0
					) {

				for (int i = 0; i < adArray.length(); i++) {
					JSONObject json = adArray.getJSONObject(i);
					AdDetail ad = parseAdObject(json.toString());
					if (ad != null)
						adList.add(ad);
				}
			}
		} catch (Exception e) {
			// Reached when the text is not an array or an element is not an object; it is then
			// parsed again as one object. Entries already added stay in the list.
			try {
				JSONObject json = new JSONObject(result);
				// Only an object with "error" produces an entry, so for example
				// {"error":"x","impressionid":"7"} yields one AdDetail with error code x, while an
				// object without "error" leaves the list empty.
				if (json.has("error")) {
					AdDetail ad = new AdDetail();
					ad.setImpressionId(json.optString("impressionid", ""));
					ad.setItemSpaceId(json.optString("itemspaceid", ""));
					ad.setErrorCode(json.getString("error"));
					ad.setClickMonitor(json.optString("clickmonitor", ""));
					ad.setViewMonitor(json.optString("viewmonitor", ""));
					
					Logger.log("has(error) message::"+ad.toString());
					adList.add(ad);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.log("parserPrivateJson:"+e1.toString());
			}
		}
		return adList;
	}

	/**
	 * 解析单条广告数据，出错时返回null
	 */
	public AdDetail parseAdObject(String result) {
		// Builds one AdDetail from a JSON object string and returns null if any JSON access
		// throws, which discards the fields already set.
		AdDetail ad = new AdDetail();
		try {
			JSONObject adObject = new JSONObject(result);
			Logger.log("parserPrivateJsonObj..."+result);
			String linkKey = null;
			String picKey = null;
			String adTxtKey = null;
			String shareTxtKey = null;
			String titleKey = null;
			String videoKey = null;
			String summaryKey = null;
			String loadingVideoKey = null;
			String loadingVideoPicKey = null;
			String loadingVideoLinkKey = null;
			String phoneNumKey = null;
			
			// special.dict 给出各字段在广告对象中对应的键名
			if (adObject.has("special")) {
				// The dict values are key names inside the ad object, not the data itself; special
				// and dict are read as strings and parsed again.
				ad.setSpecialType(Const.SPECIALAD);
				JSONObject special = new JSONObject(adObject.getString("special"));
				JSONObject dict = new JSONObject(special.getString("dict"));
				if (dict.has("picture")) {
					picKey = dict.getString("picture");
				}
				// Checked after "picture", so it wins. With {"picture":"p","loading_pic":"lp"},
				// picKey becomes "lp", and "lp" also feeds loadingVideoPicKey below, so "p" is
				// never read.
				if (dict.has("loading_pic")) {
					picKey = dict.getString("loading_pic");
				}
				if (dict.has("ad_txt")) {
					adTxtKey = dict.getString("ad_txt");
				}
				if (dict.has("txt")) {
					// Likewise, "txt" overrides "ad_txt" when both are present.
					adTxtKey = dict.getString("txt");
				}
				if (dict.has("share_txt")) {
					shareTxtKey = dict.getString("share_txt");
				}
				if (dict.has("title")) {
					titleKey = dict.getString("title");
				}
				if (dict.has("android_link")) {
					linkKey = dict.getString("android_link");
				}
				if (dict.has("video")) {
					videoKey = dict.getString("video");
				}
				if (dict.has("summary")) {
					summaryKey = dict.getString("summary");
				}
				if (dict.has("loading_video")) {
					loadingVideoKey = dict.getString("loading_video");
				}
				if (dict.has("loading_pic")) {
					loadingVideoPicKey = dict.getString("loading_pic");
				}
				if (dict.has("loading_link")) {
					loadingVideoLinkKey = dict.getString("loading_link");
				}
				if (dict.has("phone")) {
					phoneNumKey = dict.getString("phone");
				}
			} else {
				ad.setSpecialType(Const.UNSPECIALAD);
			}

			// For an ad without "special" every mapped key is still null, so none of these
			// resources are set.
			if (AdUtils.isNotEmpty(picKey) && adObject.has(picKey)) {
				ad.setPictureResource(adObject.getString(picKey));
			}
			if (AdUtils.isNotEmpty(shareTxtKey) && adObject.has(shareTxtKey)) {
				ad.setShareTxtResource(adObject.getString(shareTxtKey));
			}
			if (AdUtils.isNotEmpty(adTxtKey) && adObject.has(adTxtKey)) {
				ad.setAdTxtResource(adObject.getString(adTxtKey));
			}
			if (AdUtils.isNotEmpty(titleKey) && adObject.has(titleKey)) {
				ad.setTitleResource(adObject.getString(titleKey));
			}
			if (AdUtils.isNotEmpty(linkKey) && adObject.has(linkKey)) {
				ad.setDownloadResource(adObject.getString(linkKey));
			}
			if (AdUtils.isNotEmpty(videoKey) && adObject.has(videoKey)) {
				ad.setVideoResource(adObject.getString(videoKey));
			}
			if (AdUtils.isNotEmpty(summaryKey) && adObject.has(summaryKey)) {
				ad.setSummaryResource(adObject.getString(summaryKey));
			}
			if (AdUtils.isNotEmpty(loadingVideoKey) && adObject.has(loadingVideoKey)) {
				ad.setLoadingVideo(adObject.getString(loadingVideoKey));
			}
			if (AdUtils.isNotEmpty(loadingVideoPicKey) && adObject.has(loadingVideoPicKey)) {
				ad.setLoadingPicture(adObject.getString(loadingVideoPicKey));
			}
			if (AdUtils.isNotEmpty(loadingVideoLinkKey) && adObject.has(loadingVideoLinkKey)) {
				ad.setLoadingLink(adObject.getString(loadingVideoLinkKey));
			}
			if (AdUtils.isNotEmpty(phoneNumKey) && adObject.has(phoneNumKey)) {
				ad.setPhoneResource(adObject.getString(phoneNumKey));
			}

			if (adObject.has("adid")) {
				ad.setAdId(adObject.getString("adid"));
			}
			if (adObject.has("form")) {
				ad.setForm(adObject.getString("form"));
			}
			if (adObject.has("impressionid")) {
				ad.setImpressionId(adObject.getString("impressionid"));
			}
			if (adObject.has("clickmonitor")) {
				ad.setClickMonitor(adObject.getString("clickmonitor"));
			}
			if (adObject.has("viewmonitor")) {
				ad.setViewMonitor(adObject.getString("viewmonitor"));
			}
			if (adObject.has("itemspaceid")) {
				ad.setItemSpaceId(adObject.getString("itemspaceid"));
			}
			if (adObject.has("monitorkey")) {
				ad.setMonitorKey(adObject.getString("monitorkey"));
			}
			if (adObject.has("position")) {
				ad.setPosition(adObject.getString("position"));
			}
			if (adObject.has("du")) {
				// getInt throws on a non-numeric duration, and that makes the whole ad null.
				ad.setDuration(adObject.getInt("du"));
			}

			if (adObject.has("dsp_source")) {
				ad.setAdSource(adObject.getString("dsp_source"));
			}
			if(adObject.has("offline")){
				long offlineTime = 0;
				// The value is read as a string and parsed; an unparsable value such as "abc" is
				// logged and stored as 0 instead of failing the ad.
				try {offlineTime = Long.parseLong(adObject.getString("offline"));} catch (NumberFormatException e) {Logger.logException(e);}
				ad.setOfflineTime(offlineTime);
			}
			if(adObject.has("onform")){
				ad.setOnForm(adObject.getInt("onform"));
			}
			if(adObject.has("online")){
				long onlineTime = 0;
				try {onlineTime = Long.parseLong(adObject.getString("online"));} catch (NumberFormatException e) {Logger.logException(e);}
				ad.setOnlineTime(onlineTime);
			}

			if (adObject.has("resource")) {
				ad.setResource(adObject.getString("resource"));
			}
			if (adObject.has("weight")) {
				ad.setWeight(adObject.getInt("weight"));
			}
			if (adObject.has("tag")) {
				// The tag is read as a long, so a non-numeric tag fails the whole ad.
				ad.setTag(adObject.getLong("tag"));
			}
			if (adObject.has("error")) {
				ad.setErrorCode(adObject.getString("error"));
			}
		} catch (Exception e) {
			// parseAdArray treats the returned null as an entry to skip.
			Logger.logException(e);
			ad = null;
		}
		return ad;
	}

	/**
	 * Returns null for empty input or for any error while reading the JSON, since those are caught
	 * inside. Otherwise it returns a tag holding only the keys present.
	 */
	public AdMaterial parseSourceTag(String jsondata) throws JSONException {
		AdMaterial sourceTag = null;
		if (AdUtils.isNotEmpty(jsondata)) {
			try {
				Logger.log("parserSourceTag..."+jsondata);
				JSONObject obj = new JSONObject(jsondata);
				sourceTag = new AdMaterial();
				if (obj.has("adcode")) {
					sourceTag.setAdcode(obj.getString("adcode"));
				}
				JSONArray array;
				String url;
				if (obj.has("admaster_imp")) {
					// The entries of each tracker array are appended in their array order to the
					// matching list on the tag.
					array = obj.getJSONArray("admaster_imp");
					for (int i = 0; i < array.length(); i++) {
						url = array.getString(i);
						sourceTag.getAdmasterImp().add(url);
					}
				}
				if (obj.has("tel_imp")) {
					array = obj.getJSONArray("tel_imp");
					for (int i = 0; i < array.length(); i++) {
						url = array.getString(i);
						sourceTag.getTelImp().add(url);
					}
				}
				if (obj.has("click")) {
					sourceTag.setClickUrl(obj.getString("click"));
				}
				if (obj.has("file")) {
					sourceTag.setFile(obj.getString("file"));
				}
				if (obj.has("height")) {
					sourceTag.setHeight(obj.getInt("height"));
				}
				if (obj.has("imp")) {
					// getJSONArray throws when the value is not an array, and then the whole tag
					// comes back null.
					array = obj.getJSONArray("imp");
					if(array != null){
						for (int i = 0; i < array.length(); i++) {
							String displayUrl = array.getString(i);
							sourceTag.getImpUrls().add(displayUrl);
						}
					}
				}
				if (obj.has("click_imp")) {
					array = obj.getJSONArray("click_imp");
					if(array != null){
						for (int i = 0; i < array.length(); i++) {
							String clickUrl = array.getString(i);
							sourceTag.getClickTrackers().add(clickUrl);
						}
					}
				}
				if (obj.has("tracking_imp")) {
					array = obj.getJSONArray("tracking_imp");
					if(array != null){
						for (int i = 0; i < array.length(); i++) {
							String trackingUrl = array.getString(i);
							sourceTag.getAdTrackers().add(trackingUrl);
						}
					}
				}
				// The md5 text is copied as given, without any check against the file.
				if (obj.has("md5")) {
					sourceTag.setMd5(obj.getString("md5"));
				}
				if (obj.has("miaozhen_imp")) {
					array = obj.getJSONArray("miaozhen_imp");
					if(array != null){
						for (int i = 0; i < array.length(); i++) {
							url = array.getString(i);
							sourceTag.getMiaozhenImp().add(url);
						}
					}
				}
				if (obj.has("text")) {
					sourceTag.setText(obj.getString("text"));
				}
				if (obj.has("type")) {
					sourceTag.setType(obj.getString("type"));
				}
			} catch (Exception e) {
				Logger.logException(e);
				sourceTag = null;
			}
		}
		return sourceTag;
	}
}
