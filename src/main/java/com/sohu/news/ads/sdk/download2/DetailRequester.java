/*
 * Loads detail-page ad data for three content types and reports it through an ObjectCallback that
 * takes a single Object. Type 4 fetches an ad list on a new thread and hands on its first entry;
 * types 5 and 7 queue requests on the shared network service, parsed into a string map or an
 * AdCommon list. Paths that find no data, an empty result or an error call onLoaded(null), so
 * callers must check for null and cast the value according to the type they asked for. Unknown
 * content types start no request.
 */
package com.sohu.news.ads.sdk.download2;

import com.sohu.adsdk.coreservice.networkservice.SohuADNetWorkService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.helper.AdParser;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.parser.AdXmlParser;
import com.sohu.news.ads.sdk.parser.DownloadJsonParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Desc ： 详情页专用广告请求
 */
public class DetailRequester {

    /**
     * @param contentType 请求类型
     * @param url         请求地址
     * @param data        请求数据
     */
    public static void load(final String url, final String data, final ObjectCallback callback, int contentType) {
        // The query is merged into the URL only for the queued requests of types 5 and 7; type 4
        // passes url and data separately to AdParser.
        final String newUrl = AdUtils.appendQuery(url, data);

        switch (contentType) {
            case 4://详情页Banner广告
                Logger.info("开始异步请求详情页Banner广告信息。。。");
                try {
                    // The callback for type 4 runs on this worker thread, not on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("异步请求详情页Banner完成....");
                            try {
                                // A null list or an empty one makes this line throw, and the catch
                                // below turns that into onLoaded(null); a null first entry also
                                // gives null.
                                AdCommon commonEntity = AdParser.getInstance().fetchAdCommonList(url, data).get(0);//获取第一个BANNER
                                if (commonEntity != null) {
                                    callback.onLoaded(commonEntity);
                                } else {
                                    callback.onLoaded(null);
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                                callback.onLoaded(null);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Only catches failures in creating or starting the thread; errors inside
                    // run() are handled there.
                    Logger.error(e);
                }
                break;
            case 5://详情页广告加载AppInfo请求
                Logger.info("开始异步请求AppInfo信息。。。");
                try {
                    // The request is queued on the shared network service; the listener gets the
                    // map that DownloadJsonParser builds from the response at newUrl.
                    SohuADNetWorkService.getNetWorkService().add(new JsonDataRequest<Map<String, String>>(newUrl, new Response.Listener<Map<String, String>>() {
                        @Override
                        public void onResponse(Map<String, String> response) {
                            deliverAppInfo(response);
                        }

                        public void deliverAppInfo(Map<String, String> map) {
                            Logger.info("异步请求AppInfo完成....");
                            try {
                                // An empty map counts as no data and is reported as null.
                                if (map != null && map.size() > 0) {
                                    callback.onLoaded(map);
                                } else {
                                    callback.onLoaded(null);
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error(error);
                            try {
                                // A failed request still calls the callback once, with null.
                                callback.onLoaded(null);
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }, new DownloadJsonParser()));
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            case 7://Banner列表广告
                Logger.info("开始异步请求Banner List广告信息。。。");
                try {
                    // Same pattern as type 5, but ParsingRequest with AdXmlParser turns the
                    // response into a list of AdCommon.
                    SohuADNetWorkService.getNetWorkService().add(new ParsingRequest<ArrayList<AdCommon>>(newUrl, new Response.Listener<ArrayList<AdCommon>>() {
                        @Override
                        public void onResponse(ArrayList<AdCommon> adEntities) {
                            deliverBannerList(adEntities);
                        }

                        public void deliverBannerList(ArrayList<AdCommon> requestBanners) {
                            Logger.info("异步请求详情页Banner完成....");
                            try {
                                // An empty list counts as no data and is reported as null, so
                                // callers see either a list of at least one banner or null.
                                if (requestBanners != null && requestBanners.size() > 0) {
                                    callback.onLoaded(requestBanners);
                                } else {
                                    callback.onLoaded(null);
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error(error);
                            try {
                                // A failed request still calls the callback once, with null.
                                callback.onLoaded(null);
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }, new AdXmlParser()));
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
        }
    }

    /**
     * Receives an AdCommon for type 4, a Map of String to String for type 5, an ArrayList of
     * AdCommon for type 7, or null.
     */
    public interface ObjectCallback {
        void onLoaded(Object value);
    }
}
