/*
 * Requests display ads and turns them into callback results plus tracking reports for load, show,
 * click, phone click and close. adLoad fetches raw JSON on an AsyncTask, keeps the first
 * item-space object as "jsondata" in a tracking map, and hands that map to JsonAdsLoader, which
 * parses it and fires the load exposure. Later, adShow, adClick, phoneAdClick and adClose pass the
 * same ResourceModel's tracking map back to JsonAdsLoader. requestNewsMraidImageText uses
 * AdRequester instead, builds a material map for the news feed itself and reports exposure
 * directly to ExposeTracker. Both request paths write a "turn" value into the caller's own
 * parameter map before sending it.
 */
package com.sohu.news.ads.display;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sohu.news.ads.display.iterface.IActionCallback;
import com.sohu.news.ads.display.iterface.IDisplayCallback;
import com.sohu.news.ads.display.iterface.IDisplayLoader;
import com.sohu.news.ads.display.model.AdDetail;
import com.sohu.news.ads.display.model.AdMaterial;
import com.sohu.news.ads.display.model.ResourceModel;
import com.sohu.news.ads.display.utils.AdDataLoader;
import com.sohu.news.ads.sdk.download2.AdRequester;
import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.ads.sdk.helper.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务类加载类
 *
 */
public class DisplayAdsLoader implements IDisplayLoader {

    /**
     * Shared instance, created on the first getInstance call and returned as the interface type.
     */
    private static IDisplayLoader instance = null;

    private DisplayAdsLoader() {
    }

    public static IDisplayLoader getInstance() {
        if (instance == null) {
            instance = new DisplayAdsLoader();
        }
        return instance;
    }

    /**
     * 广告请求
     *
     * @param hostUrl
     * @param mParams
     * @param callBack
     */
    @Override
    public void adLoad(final String hostUrl, final HashMap<String, String> mParams, final IDisplayCallback callBack)
            throws SdkException {
        // These null checks throw synchronously before any state is touched, so bad input surfaces
        // as an SdkException, while network and parse failures arrive later through
        // callBack.onFail.
        if (hostUrl == null) {
            throw new SdkException("DisplayAdsLoader adLoad hostUrl is null");
        }
        if (mParams == null) {
            throw new SdkException("DisplayAdsLoader adLoad mParams is null");
        }
        if (callBack == null) {
            throw new SdkException("DisplayAdsLoader adLoad callBack is null");
        }
        Logger.log("DisplayAdsLoader adLoad()=====" + mParams.toString());
        // The caller's map itself gets "turn" and "timetag" (current time in milliseconds), so
        // both go out with the query built in fetchData.
        int turn = AdUtils.nextTurn(mParams.get("itemspaceid"));
        mParams.put("turn", turn + "");
        mParams.put("timetag", String.valueOf(System.currentTimeMillis()));
        // Without a network, the failure is reported at once on the calling thread and no task is
        // started.
        if (AdUtils.isNetworkAvailable()) {
            // Started with no arguments; fetchData ignores its params and reads hostUrl and
            // mParams from the enclosing method, which is why they are final.
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {
                    return fetchData(params);
                }

                /**
                 * 此方法运行在UI线程，处理返回数据
                 *
                 * @param result
                 */
                @Override
                protected void onPostExecute(Object result) {
                    handleResult((String) result);
                }

                protected String fetchData(Object... params) {
                    Logger.log("DisplayAdsLoader adLoad getdata from net");
                    // The query is mParams joined as query parameters with device parameters
                    // appended; the returned string, possibly empty, becomes the result handed to
                    // onPostExecute.
                    return AdDataLoader.getInstance().fetchRawJson(hostUrl,
                            AdUtils.appendDeviceParams(AdUtils.joinQueryParams(mParams)));
                }

                /**
                 * handle result
                 *
                 * @param rawData
                 */
                protected void handleResult(String rawData) {
                    try {
                        // An empty or null body fails before any parsing is tried.
                        if (TextUtils.isEmpty(rawData)) {
                            callBack.onFail();
                            Logger.log("DisplayAdsLoader adLoad callBack.onFail() jsonData 为空");
                            return;
                        }

                        JSONArray jsonArray = null;
                        try {
                            // The body may be a JSON array or a single object, and a lone object
                            // is wrapped into a one-element array so both shapes are read alike.
                            // If it is neither, jsonArray is left as an empty array, and
                            // getJSONObject(0) below throws, which the outer catch reports as
                            // onFail.
                            jsonArray = new JSONArray(rawData);
                        } catch (Exception e) {
                            Logger.logException(e);
                            try {
                                jsonArray = new JSONArray();
                                jsonArray.put(new JSONObject(rawData));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        // 如果没有返回数据
                        if (jsonArray == null) {
                            callBack.onFail();
                            Logger.log("DisplayAdsLoader adLoad callBack.onFail() 服务器请求错误");
                            return;
                        }
                        // Only the first item space is used; any further array elements are
                        // ignored.
                        JSONObject itemSpace = jsonArray.getJSONObject(0);

                        if (itemSpace != null) {
                            HashMap<String, String> trackingMap = new HashMap<String, String>();
                            // "timetag" is removed from the caller's map before copying, so the
                            // tracking map carries the request parameters, including "turn", but
                            // not the timestamp.
                            mParams.remove("timetag");
                            trackingMap.putAll(mParams);
                            // The whole item-space object is kept as a string; JsonAdsLoader
                            // re-parses it on every later show, click, phone click or close
                            // report, so this key must stay in the tracking map.
                            trackingMap.put("jsondata", itemSpace.toString());
                            ResourceModel rm = new ResourceModel();
                            rm.trackingMap = trackingMap;
                            // JsonAdsLoader parses the tracking map, fires the load exposure and
                            // returns the material map, or null for an error "1" ad or a parse
                            // failure; onSuccess is still called then, with a null resourceMap.
                            rm.resourceMap = (HashMap<String, String>) JsonAdsLoader.getInstance().adLoad(trackingMap);
                            callBack.onSuccess(rm);
                            if (rm.trackingMap != null) {
                                Logger.logDetail("DisplayAdsLoader adLoad callBack.onSuccess model.trackingMap==="
                                        + rm.trackingMap.toString());
                            }
                            if (rm.resourceMap != null) {
                                Logger.logDetail("DisplayAdsLoader adLoad callBack.onSuccess model.resourceMap==="
                                        + rm.resourceMap.toString());
                            }
                        }
                    } catch (Exception e) {
                        // An exception thrown by callBack.onSuccess is also caught here, so a
                        // caller can receive onSuccess followed by onFail.
                        Logger.logException(e);
                        callBack.onFail();
                        Logger.log("DisplayAdsLoader adLoad callBack.onFail() initData 异常");
                    }
                }
            }.execute();
        } else {
            callBack.onFail();
            Logger.log("DisplayAdsLoader adLoad 没有网络连接");
        }
    }

    /**
     * 广告曝光
     *
     * @param rm
     */
    @Override
    public void adShow(ResourceModel rm) {
        // Does nothing when the model or its tracking map is null; otherwise the stored tracking
        // map, with its "jsondata", goes to JsonAdsLoader for the show report.
        if (rm != null && rm.trackingMap != null) {
            Logger.log("DisplayAdsLoader adShow");
            if (rm.trackingMap != null) {
                Logger.logDetail("DisplayAdsLoader adShow model.trackingMap===" + rm.trackingMap.toString());
            }
            if (rm.resourceMap != null) {
                Logger.logDetail("DisplayAdsLoader adShow model.trackingMap======" + rm.resourceMap.toString());
            }
            JsonAdsLoader.getInstance().adShow(rm.trackingMap);
        }
    }

    @Override
    public void adClick(ResourceModel rm) {
        // Same guard as adShow; the tracking map goes to JsonAdsLoader's click report.
        if (rm != null && rm.trackingMap != null) {
            Logger.log("DisplayAdsLoader adClick");
            if (rm.trackingMap != null) {
                Logger.logDetail("DisplayAdsLoader adClick model.trackingMap===" + rm.trackingMap.toString());
            }
            if (rm.resourceMap != null) {
                Logger.logDetail("DisplayAdsLoader adClick model.trackingMap======" + rm.resourceMap.toString());
            }
            JsonAdsLoader.getInstance().adClick(rm.trackingMap);
        }
    }

    /**
     * 新闻流图文广告请求
     *
     * @param url
     * @param mParams
     * @param callBack
     */
    @Override
    public void requestNewsMraidImageText(String url, final HashMap<String, String> mParams,
            final IActionCallback callBack) throws SdkException {
        // An empty url falls back to the default news request URL, and this check runs before the
        // callback and parameter checks.
        if (TextUtils.isEmpty(url)) {
            url = Const.NEWS_REQUEST_URL;
        }
        if (callBack == null) {
            throw new SdkException("requestNewsMraidImageText callBack is null");
        }
        if (mParams == null) {
            throw new SdkException("requestNewsMraidImageText mParams is null");
        }
        Logger.log("DisplayAdsLoader requestNewsMraidImageText()=====" + mParams.toString());
        // Captured once so the callback can key CallBack by it and log it; unlike adLoad, no
        // "timetag" is added on this path.
        final String itemSpaceId = mParams.get("itemspaceid");
        int turn = AdUtils.nextTurn(itemSpaceId);
        mParams.put("turn", turn + "");
        AdRequester.ResultCallback callback = new AdRequester.ResultCallback() {
            @Override
            public void onResult(int succeedCount, Object object) {
                // Each response gets one status callback. It is true after CallBack with the
                // material map, and false for a null or empty list, an error "1" ad or an
                // exception, such as a missing default material.
                try {
                    ArrayList<AdDetail> mAdDetailList = null;
                    // The result is cast to a list of AdDetail, and only its first entry is read.
                    if (object != null) {
                        mAdDetailList = (ArrayList<AdDetail>) object;
                        if (mAdDetailList != null && mAdDetailList.size() > 0) {
                            AdDetail mAdDetail = mAdDetailList.get(0);
                            Logger.log("error====" + mAdDetail.getErrorCode() + "============itemspace==="
                                    + itemSpaceId);
                            // Any error code other than "1" is treated as an ad to show; a null
                            // error code throws here and ends in the catch with status false.
                            if (!mAdDetail.getErrorCode().equals("1")) {
                                // Left as a raw map because its values mix strings with tracker
                                // URL lists such as "imp" and "click_imp".
                                HashMap map = new HashMap<>();
                                // 上报信息
                                map.put("monitorkey", mAdDetail.getMonitorKey());
                                map.put("impressionid", mAdDetail.getImpressionId());
                                // 监测信息
                                map.put("viewmonitor", mAdDetail.getViewMonitor());
                                map.put("clickmonitor", mAdDetail.getClickMonitor());
                                AdMaterial adMaterial = null;
                                // Special ads spread their materials over four resources: picture,
                                // share text, ad text and title. Each may be absent, and only
                                // present ones add keys.
                                if (mAdDetail.getSpecialType() == Const.SPECIALAD) {
                                    AdMaterial pictureMaterial = AdDataLoader.getInstance().parseSourceTag(
                                            mAdDetail.getPictureResource());
                                    AdMaterial shareTxtMaterial = AdDataLoader.getInstance().parseSourceTag(
                                            mAdDetail.getShareTxtResource());
                                    AdMaterial adTxtMaterial = AdDataLoader.getInstance().parseSourceTag(
                                            mAdDetail.getAdTxtResource());
                                    AdMaterial titleMaterial = AdDataLoader.getInstance().parseSourceTag(
                                            mAdDetail.getTitleResource());
                                    if (pictureMaterial != null) {
                                        map.put("ad_click",
                                                pictureMaterial.getClickUrl());
                                        map.put("ad_image",
                                                pictureMaterial.getFile());
                                        map.put("admaster_imp",
                                                pictureMaterial.getAdmasterImp());
                                        map.put("imp", pictureMaterial.getImpUrls());
                                        map.put("click_imp",
                                                pictureMaterial.getClickTrackers());
                                        map.put("miaozhen_imp",
                                                pictureMaterial.getMiaozhenImp());
                                        // The picture's type chooses one extra key: for "image"
                                        // its text is kept as "nopic_txt", and for "text" the
                                        // click URL is repeated as "ad_txt_link"; any other type
                                        // adds neither.
                                        if ("image".equals(pictureMaterial.getType())) {
                                            map.put("nopic_txt",
                                                    pictureMaterial.getText());
                                        }
                                        if ("text".equals(pictureMaterial.getType())) {
                                            map.put("ad_txt_link",
                                                    pictureMaterial.getClickUrl());
                                        }
                                    }
                                    if (shareTxtMaterial != null) {
                                        map.put("share_txt",
                                                shareTxtMaterial.getText());
                                    }
                                    if (adTxtMaterial != null) {
                                        map.put("ad_txt",
                                                adTxtMaterial.getText());
                                    }
                                    if (titleMaterial != null) {
                                        map.put("ad_title",
                                                titleMaterial.getText());
                                    }
                                    // Only the picture material feeds the exposure report, so
                                    // without one exposeLoad receives a null impression list.
                                    adMaterial = pictureMaterial;
                                } else {
                                    // Ordinary ads carry one resource, which fills the same keys
                                    // as the picture branch.
                                    AdMaterial resourceMaterial = AdDataLoader.getInstance().parseSourceTag(
                                            mAdDetail.getResource());
                                    map.put("ad_click",
                                            resourceMaterial.getClickUrl());
                                    map.put("ad_image",
                                            resourceMaterial.getFile());
                                    map.put("admaster_imp",
                                            resourceMaterial.getAdmasterImp());
                                    map.put("imp", resourceMaterial.getImpUrls());
                                    map.put("click_imp", resourceMaterial.getClickTrackers());
                                    map.put("miaozhen_imp",
                                            resourceMaterial.getMiaozhenImp());
                                    // Same type rule as in the special branch.
                                    if ("image".equals(resourceMaterial.getType())) {
                                        map.put("nopic_txt",
                                                resourceMaterial.getText());
                                    }
                                    if ("text".equals(resourceMaterial.getType())) {
                                        map.put("ad_txt_link",
                                                resourceMaterial.getClickUrl());
                                    }
                                    adMaterial = resourceMaterial;
                                }
                                Logger.log("DisplayAdsLoader itemspaceid====="
                                        + itemSpaceId + "=======物料======" + map.toString());
                                // 曝光监控
                                ExposeTracker.getInstance().exposeLoad(
                                        buildParams(mParams, mAdDetail),
                                        adMaterial != null ? adMaterial.getImpUrls() : null);
                                callBack.CallBack(itemSpaceId, map);
                                callBack.CallBackStatus(true);
                                return;
                            } else {
                                // 曝光无广告监控
                                ExposeTracker.getInstance().exposeNoAd(
                                        buildParams(mParams, mAdDetail));
                                callBack.noImageTextAds(mAdDetail.getItemSpaceId(),
                                        mAdDetail.getImpressionId(), mParams.get("newschn"),
                                        mParams.get("appchn"));
                            }
                        }
                    }
                    // Reached for a null result, an empty list or the error "1" case, because the
                    // success path has already returned.
                    callBack.CallBackStatus(false);
                } catch (Exception e) {
                    Logger.logException(e);
                    callBack.CallBackStatus(false);
                }
            }
        };
        // A fresh AdRequester is used for each call; the query is built the same way as in adLoad.
        AdRequester mAdRequester = new AdRequester();
        mAdRequester.request(url, AdUtils.appendDeviceParams(AdUtils.joinQueryParams(mParams)), callback,
                3);

    }

    @Override
    public void phoneAdClick(ResourceModel rm) {
        // Same guard as adShow; the tracking map goes to JsonAdsLoader's phone-click report.
        if (rm != null && rm.trackingMap != null) {
            Logger.log("DisplayAdsLoader phoneAdClick");
            if (rm.trackingMap != null) {
                Logger.logDetail("DisplayAdsLoader phoneAdClick model.trackingMap===" + rm.trackingMap.toString());
            }
            if (rm.resourceMap != null) {
                Logger.logDetail("DisplayAdsLoader phoneAdClick model.trackingMap======" + rm.resourceMap.toString());
            }
            JsonAdsLoader.getInstance().phoneAdClick(rm.trackingMap);
        }
    }

    @Override
    public void adClose(ResourceModel rm) {
        // Same guard as adShow; the tracking map goes to JsonAdsLoader's close report.
        if (rm != null && rm.trackingMap != null) {
            Logger.log("DisplayAdsLoader adShow");
            if (rm.trackingMap != null) {
                Logger.logDetail("DisplayAdsLoader adShow model.trackingMap===" + rm.trackingMap.toString());
            }
            if (rm.resourceMap != null) {
                Logger.logDetail("DisplayAdsLoader adShow model.trackingMap======" + rm.resourceMap.toString());
            }
            JsonAdsLoader.getInstance().adClose(rm.trackingMap);
        }
    }

    private Map<String, String> buildParams(HashMap<String, String> mParams, AdDetail adDetail) {
        // Works on a shallow clone, so removing the request-only keys adps, apt, itemspaceid, turn
        // and sv leaves the caller's map intact, while other request values such as "newschn" are
        // kept.
        HashMap<String, String> trackingMap = (HashMap<String, String>) mParams.clone();
        trackingMap.remove("adps");
        trackingMap.remove("apt");
        trackingMap.remove("itemspaceid");
        trackingMap.remove("turn");
        trackingMap.remove("sv");
        // 上报信息
        if (!TextUtils.isEmpty(adDetail.getMonitorKey())) {
            trackingMap.put("mkey", adDetail.getMonitorKey());
        }
        trackingMap.put("impid", adDetail.getImpressionId());
        trackingMap.put("apid", adDetail.getItemSpaceId());
        // 监测信息
        trackingMap.put("viewmonitor", adDetail.getViewMonitor());
        trackingMap.put("clickmonitor", adDetail.getClickMonitor());
        // 延迟上报标记
        trackingMap.put("appdelaytrack", "0");
        return trackingMap;
    }
}
