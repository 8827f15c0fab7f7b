/*
 * Records ad display events by building reporting URLs and saving each one through
 * TrackingManager.saveTracking2Db instead of sending it directly. Every public expose method
 * builds its own endpoint URL with buildUrl from a path under Const.NEWS_TRACKING_URL and the ad
 * map. The click, tel click, load and video play methods first pass a list of third-party URLs to
 * trackImpressions, which tags each entry by its prefix. All of them share one instance from
 * getInstance and the static extraQuery that buildUrl appends.
 */
package com.sohu.news.ads.display;

import android.text.TextUtils;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.news.ads.display.iterface.ITracking;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;

import java.util.ArrayList;
import java.util.Map;

/**
 * 广告呈现的监测
 */
public class ExposeTracker implements ITracking {

	private final String trackingTag = "TrackingFactory";
	/**
	 * Created on the first getInstance call, and later calls return the same object.
	 */
	private static ExposeTracker instance = null;

	/**
	 * Appended as-is after timetag in every URL buildUrl makes, so a non-empty value needs its own
	 * leading '&' or it runs into the timetag value.
	 */
	public static String extraQuery = "";

	/**
	 * trackImpressions tests these with startsWith; the URL is the text after the prefix plus one
	 * separator character.
	 */
	private final String admasterPrefix = "ADMASTER_SDK_IMP";
	private final String miaozhenPrefix = "MIAOZHEN_SDK_IMP";
	/**
	 * Each endpoint ends in '?', and buildUrl concatenates the ad map's joined query straight
	 * after it.
	 */
	private String clickUrl = Const.NEWS_TRACKING_URL + "c?";
	private String showUrl = Const.NEWS_TRACKING_URL + "av?";
	private String closeUrl = Const.NEWS_TRACKING_URL + "close?";
	/**
	 * Shared by exposeLoad and exposeNoAd; exposeNoAd only adds a status parameter.
	 */
	private String loadUrl = Const.NEWS_TRACKING_URL + "v?";
	private String interestUrl = Const.NEWS_TRACKING_URL + "noi?";
	private String videoPlayUrl = Const.NEWS_TRACKING_URL + "vp?";
	private String telClickUrl = Const.NEWS_TRACKING_URL + "tel?";
	
	private ExposeTracker(){}

	public static ExposeTracker getInstance(){
		if(instance == null){
			instance = new ExposeTracker();
		}
		return instance;
	}

	/**
	 * Builds a reporting URL. The base and the ad map query go through appendDeviceParams first. supplyid,
	 * appv, timetag and extraQuery are appended after formatting. timetag is whole seconds, e.g.
	 * 1234567 ms gives 1234.
	 */
	private String buildUrl(String baseUrl, Map<String, String> params){
		StringBuilder sb = new StringBuilder();
		sb.append(AdUtils.appendDeviceParams(baseUrl + AdUtils.joinQueryParams(params)));
		sb.append("&supplyid=");sb.append(Const.SUPPLIY_ID);
		sb.append("&appv=");sb.append(AdUtils.getAppVersion());
		sb.append("&timetag=");sb.append(System.currentTimeMillis() / 1000);
		if(!TextUtils.isEmpty(extraQuery)){
			sb.append(extraQuery);
		}
		return sb.toString();
	}
	
	/**
	 * 广告被点击时调用
	 */
	@Override
	public void exposeClick(Map<String, String> adMap, ArrayList<String> click_imp_list) {
		Logger.log(trackingTag, "exposeClick,click_imp_list="+click_imp_list);
		// The third-party click trackers are saved before the own click URL, and both are saved
		// under the EXPOSE_CLICK action.
		trackImpressions(click_imp_list, Plugin_ExposeAction.EXPOSE_CLICK);

		String url = buildUrl(clickUrl, adMap);
		Logger.log(trackingTag, "exposeClick,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_CLICK);
	}
	/**
	 * 广告被点击时调用-电话点击
	 */
	@Override
	public void exposeTelClick(Map<String, String> adMap, ArrayList<String> click_imp_list) {
		Logger.log(trackingTag, "exposeClick,click_imp_list="+click_imp_list);
		// Same steps as exposeClick; only the endpoint differs (telClickUrl).
		trackImpressions(click_imp_list, Plugin_ExposeAction.EXPOSE_CLICK);
		
		String url = buildUrl(telClickUrl, adMap);
		Logger.log(trackingTag, "exposeClick,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_CLICK);
	}

	/**
	 * 广告显示时监测
	 */
	@Override
	public void exposeShow(Map<String, String> adMap) {

		// A show report has no third-party list, so only the own URL is saved.
		String url = buildUrl(showUrl, adMap);
		Logger.log(trackingTag, "exposeShow,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
	}

	/**
         * 广告关闭时监测
         */
	@Override
	public void exposeClose(Map<String, String> adMap) {

		String url = buildUrl(closeUrl, adMap);
		Logger.log(trackingTag, "exposeShow,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
	}
	/**
	 * 广告被加载时监测
	 */
	@Override
	public void exposeLoad(Map<String, String> adMap, ArrayList<String> imp_list) {
		Logger.log(trackingTag, "exposeLoad,imp_list="+imp_list);
		// Load-time third-party impressions are saved under EXPOSE_SHOW, like the load report
		// itself.
		trackImpressions(imp_list, Plugin_ExposeAction.EXPOSE_SHOW);

		String url = buildUrl(loadUrl, adMap);
		Logger.log(trackingTag, "exposeLoad,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
	}

	/**
	 * 视频广告的第三方监播
	 */
	@Override
	public void exposeVideoPlay(Map<String,String> adMap, ArrayList<String> trackings){
		Logger.log(trackingTag, "exposeVideoPlay,tracking_list="+trackings);
		// Play trackers are saved under the EXPOSE_CLICK action, as is the play report below.
		trackImpressions(trackings, Plugin_ExposeAction.EXPOSE_CLICK);

		String url = buildUrl(videoPlayUrl, adMap);
		Logger.log(trackingTag, "exposeVideoPlay,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_CLICK);
	}
	
	/**
         * 非感兴趣
         */
	@Override
	public void exposeInterest(Map<String, String> adMap) {

		// Saved under EXPOSE_SHOW, with no third-party list.
		String url = buildUrl(interestUrl, adMap);
		Logger.log(trackingTag, "exposeInterest,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
	}

	@Override
	public void exposeNoAd(Map<String,String> adMap) {

		// status=0 goes after extraQuery, so it is the last parameter, e.g.
		// "...&timetag=1234&status=0" when extraQuery is empty.
		String url = buildUrl(loadUrl, adMap) + "&status=0";
		Logger.log(trackingTag, "exposeNoAd,url="+url);
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
	}

	/**
	 * 第三方监播.需要新增数据入库监播去处理对应的url
	 */
	private void trackImpressions(ArrayList<String> imp_list, Plugin_ExposeAction action) {
		// A null list saves no third-party URLs; null or empty entries are skipped one by one.
		if (imp_list != null) {
			for (String url : imp_list) {
				try {
					if(!AdUtils.isNotEmpty(url)){
						continue;
					}

					if(url.startsWith(admasterPrefix)){
						// Drops the prefix and the one character after it, then trims. For
						// example, 'ADMASTER_SDK_IMP|abc' becomes 'abc'. An entry that is only the
						// prefix makes substring throw, which skips it.
						String finalUrl = url.substring(admasterPrefix.length()+1, url.length());
						Logger.log(trackingTag, "tracking admaster " + action.name() + ",url="+finalUrl);
						TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, finalUrl.trim(), 
								Plugin_VastTag.ADMASTER, action);
					} else if(url.startsWith(miaozhenPrefix)){
						// Same trimming as the prefix branch above, with the MIAOZHEN tag.
						String finalUrl = url.substring(miaozhenPrefix.length()+1, url.length());
						Logger.log(trackingTag, "tracking miaozhen " + action.name() + ",url="+finalUrl);
						TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, finalUrl.trim(), 
								Plugin_VastTag.MIAOZHEN, action);
					} else {
						// Entries without a known prefix are saved unchanged, untrimmed, with the
						// DISPLAY tag.
						Logger.log(trackingTag, "tracking normal " + action.name() + ",url="+url);
						TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, url, 
								Plugin_VastTag.DISPLAY, action);
					}
				} catch (Exception e) {
					// An exception, such as one from substring above, skips only this entry.
					Logger.logException(e);
				}
			}
		}
	}
}
