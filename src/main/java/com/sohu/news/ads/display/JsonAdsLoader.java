/*
 * Turns a stored ad JSON string into tracking reports for six kinds of event. Each public method
 * passes the caller's map and an action code (1 load, 2 show, 3 click, 4 video play, 5 phone
 * click, 6 close) to reportAction. reportAction re-parses the "jsondata" entry into an AdDetail,
 * builds tracking params, picks the matching tracker URL list from the ad's materials and calls
 * the matching ExposeTracker method. Only adLoad passes on the resulting material map, and reports
 * run one at a time under a lock on the singleton.
 */
package com.sohu.news.ads.display;

import android.text.TextUtils;

import com.sohu.news.ads.display.iterface.IJsonAdsLoader;
import com.sohu.news.ads.display.model.AdDetail;
import com.sohu.news.ads.display.model.AdMaterial;
import com.sohu.news.ads.display.utils.AdDataLoader;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Json数据加载类
 *
 */
public class JsonAdsLoader implements IJsonAdsLoader {

    /**
     * The single instance, also used as the lock object in reportAction.
     */
    private static JsonAdsLoader instance = null;

    private JsonAdsLoader() {
    }

    public static IJsonAdsLoader getInstance() {
        if (instance == null) {
            synchronized (JsonAdsLoader.class) {
                if (instance == null) {
                    instance = new JsonAdsLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public Map<String, String> adLoad(HashMap<String, String> map) {
        // The result becomes ResourceModel.resourceMap in DisplayAdsLoader; it is null whenever
        // reportAction gives up.
        return reportAction(map, 1);
    }

    @Override
    public void adShow(HashMap<String, String> map) {
        reportAction(map, 2);
    }

    @Override
    public void adClick(HashMap<String, String> map) {
        reportAction(map, 3);
    }

    @Override
    public void phoneAdClick(HashMap<String, String> map) {
        reportAction(map, 5);
    }

    @Override
    public void adClose(HashMap<String, String> map) {
        reportAction(map, 6);
    }

    @Override
    public void videoPlay(HashMap<String, String> map) {
        reportAction(map, 4);
    }

    private Map<String, String> reportAction(HashMap<String, String> map, int actionCode) {
        // Serializes every report on the one instance; it is non-null here because the only
        // constructor is private and called from getInstance.
        synchronized (instance) {
            try {
                // A null or empty map, a missing "jsondata" or an unparsable ad each end the call
                // with null and no report at all.
                if (map != null && map.size() > 0) {
                    Logger.log("JsonAdsLoader actioncode== " + actionCode + "  map=" + map.toString());
                    String jsondata = map.get("jsondata");
                    if (TextUtils.isEmpty(jsondata)) {
                        Logger.log("JsonAdsLoader actioncode== " + actionCode + "  jsondata为空");
                        return null;
                    }
                    AdDetail adDetail = AdDataLoader.getInstance().parseAdObject(jsondata);
                    if (adDetail != null) {
                        Map<String, String> trackingMap = buildParams(map, adDetail);
                        // "1".equals keeps a null error code on the ad path. Error code "1" means
                        // no ad, and only a load (code 1) reports it, through exposeNoAd; other
                        // codes send nothing.
                        if (!"1".equals(adDetail.getErrorCode())) {
                            Map<String, String> admap = new HashMap<String, String>();
                            ArrayList<String> loadList = null;
                            ArrayList<String> clickList = null;
                            ArrayList<String> movieList = null;
                            ArrayList<String> callList = null;
                            // Source and item space keys are added only when non-empty.
                            if (!TextUtils.isEmpty(adDetail.getAdSource())) {
                                admap.put("dsp_source", adDetail.getAdSource());
                            }

                            if (!TextUtils.isEmpty(adDetail.getItemSpaceId())) {
                                admap.put("ad_itemspaceid", adDetail.getItemSpaceId());
                            }

                            // Special ads spread their data over eight resources, each of which
                            // may be absent.
                            if (adDetail.getSpecialType() == Const.SPECIALAD) {

                                AdMaterial material110012 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getPictureResource());

                                AdMaterial material110013 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getShareTxtResource());

                                AdMaterial material110014 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getAdTxtResource());

                                AdMaterial material110015 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getTitleResource());

                                AdMaterial materail110016 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getDownloadResource());

                                AdMaterial material80035 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getVideoResource());

                                AdMaterial material80040 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getSummaryResource());

                                AdMaterial material8000091 = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getPhoneResource());
                                // 监测列表取自最后一个非空物料；有概要物料时只取视频物料
                                AdMaterial trackMaterial = null;
                                // Example: with only the picture and title materials present,
                                // trackMaterial ends as the title material, so the load, click and
                                // video lists come from the title rather than the picture.
                                if (material110012 != null) {
                                    admap.put("ad_click",
                                            material110012.getClickUrl());
                                    admap.put("ad_image",
                                            material110012.getFile());
                                    trackMaterial = material110012;
                                }
                                if (material110013 != null) {
                                    admap.put("share_txt",
                                            material110013.getText());
                                    trackMaterial = material110013;
                                }
                                if (material110014 != null) {
                                    admap.put("ad_txt",
                                            material110014.getText());
                                    trackMaterial = material110014;
                                }
                                if (material110015 != null) {
                                    admap.put("ad_title", material110015.getText());
                                    trackMaterial = material110015;
                                }
                                if (materail110016 != null) {
                                    admap.put("download_url", materail110016.getText());
                                    trackMaterial = materail110016;
                                }
                                if (material80035 != null) {
                                    admap.put("video_url", material80035.getFile());
                                    trackMaterial = material80035;
                                }
                                if (material80040 != null) {
                                    admap.put("ad_summary", material80040.getText());
                                    trackMaterial = material80035;
                                }
                                if (trackMaterial != null) {
                                    loadList = trackMaterial.getImpUrls();
                                    clickList = trackMaterial.getClickTrackers();
                                    movieList = trackMaterial.getAdTrackers();
                                }
                                // The phone list comes only from the phone material, whatever
                                // trackMaterial is, and that material adds no key to admap.
                                if (material8000091 != null) {
                                    callList = material8000091.getTelImp();
                                }
                            } else {
                                // Ordinary ads take all keys and lists from one resource; no phone
                                // list is set here, so a phone click on such an ad passes a null
                                // list.
                                AdMaterial adMaterial = AdDataLoader
                                        .getInstance().parseSourceTag(
                                                adDetail.getResource());
                                admap.put("ad_click", adMaterial.getClickUrl());
                                admap.put("ad_image", adMaterial.getFile());
                                loadList = adMaterial.getImpUrls();
                                clickList = adMaterial.getClickTrackers();
                                movieList = adMaterial.getAdTrackers();
                            }
                            // Load uses impression URLs, click uses click trackers, video play
                            // uses ad trackers and phone click uses the phone list; show and close
                            // send only the tracking params. A code outside 1 to 6 sends nothing
                            // but still returns admap.
                            switch (actionCode) {
                                case 1:
                                    ExposeTracker.getInstance().exposeLoad(trackingMap, loadList);
                                    break;
                                case 2:
                                    ExposeTracker.getInstance().exposeShow(trackingMap);
                                    break;
                                case 3:
                                    ExposeTracker.getInstance().exposeClick(trackingMap, clickList);
                                    break;
                                case 4:
                                    ExposeTracker.getInstance().exposeVideoPlay(trackingMap, movieList);
                                    break;
                                case 5:
                                    ExposeTracker.getInstance().exposeTelClick(trackingMap, callList);
                                    break;
                                case 6:
                                    ExposeTracker.getInstance().exposeClose(trackingMap);
                                    break;
                            }
                            Logger.log("JsonAdsLoader actioncode== " + actionCode + "  admap=" + admap.toString());
                            return admap;
                        } else {
                            Logger.log("JsonAdsLoader   actioncode== " + actionCode + "  error=1");
                            if (actionCode == 1) {
                                ExposeTracker.getInstance().exposeNoAd(trackingMap);
                            }
                            return null;
                        }
                    } else {
                        Logger.log("JsonAdsLoader actioncode== " + actionCode + " privateStartImage为空");
                        return null;
                    }
                } else {
                    Logger.log("JsonAdsLoader  actioncode== " + actionCode + "  map为空");
                    return null;
                }
            } catch (Exception e) {
                // Exceptions, such as a null material on the ordinary path, are logged and the
                // call returns null.
                Logger.logException(e);
                Logger.log("JsonAdsLoader  actioncode== " + actionCode + "  exception");
            }
            return null;
        }
    }

    private Map<String, String> buildParams(HashMap<String, String> mParams, AdDetail adDetail) {
        // Builds ExposeTracker params from a clone of the caller's map. It drops the request-only
        // keys and "jsondata", so the raw JSON is not sent, but keeps "turn", and then sets the
        // monitor key, Const.H as "h", the impression id, position, item space id and both monitor
        // values.
        HashMap<String, String> trackingMap = (HashMap<String, String>) mParams.clone();
        trackingMap.remove("adps");
        trackingMap.remove("apt");
        trackingMap.remove("itemspaceid");
        trackingMap.remove("sv");
        trackingMap.remove("jsondata");
        // 上报信息
        trackingMap.put("mkey", adDetail.getMonitorKey());
        trackingMap.put("h", Const.H);
        trackingMap.put("impid", adDetail.getImpressionId());
        trackingMap.put("position", adDetail.getPosition());
        trackingMap.put("apid", adDetail.getItemSpaceId());
        // 监测信息
        trackingMap.put("viewmonitor", adDetail.getViewMonitor());
        trackingMap.put("clickmonitor", adDetail.getClickMonitor());
        return trackingMap;
    }
}
