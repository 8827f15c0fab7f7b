/*
 * Fetches ad data for one of four request types and hands it to a ResultCallback. Types 1, 2 and 3
 * each run a fetch on a new thread and post the result as a message (what 4, 5 or 6) to a
 * main-looper handler, which maps it back to callback type 1, 2 or 3. Type 7 uses an AsyncTask
 * whose onPostExecute calls the callback directly with type 7. The callback is stored in a field
 * by every request() call and read only when a result arrives, so overlapping requests on one
 * instance all report to the latest callback. Any other contentType starts nothing.
 */
package com.sohu.news.ads.sdk.download2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sohu.news.ads.display.model.AdDetail;
import com.sohu.news.ads.display.model.AdExtInfo;
import com.sohu.news.ads.display.utils.AdDataLoader;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdsResponse;
import com.sohu.news.ads.sdk.helper.AdParser;

import java.util.ArrayList;

/**
 * Desc ：正常广告请求处理
 */
public class AdRequester {

    /**
     * Set by each request() before its fetch starts; the handler and the type 7 task read it only
     * at delivery time.
     */
    private ResultCallback callback;

    /**
     * Bound to the main looper, so results for types 1, 2 and 3 reach the callback on the UI thread.
     * The callback field is read at dispatch time, so a result goes to whichever callback the
     * latest request() stored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Message codes 4, 5 and 6 carry results for request types 1, 2 and 3; any other code
            // is ignored.
            switch (msg.what) {
                case 4:
                    callback.onResult(1, msg.obj);//信息流广告
                    break;
                case 5:
                    callback.onResult(2, msg.obj);//触发正文广告
                    break;
                case 6:
                    // Null and empty lists are both reported as null, so the type 3 callback gets
                    // a list only when it holds at least one ad.
                    if (msg.obj != null) {
                        // Unchecked cast: the what 6 message is only ever posted with an ArrayList
                        // of AdDetail or null.
                        ArrayList<AdDetail> list = (ArrayList<AdDetail>) msg.obj;
                        Logger.debug("HANDER开始回调,list is null:" + (list == null));
                        if (list != null && list.size() > 0) {
                            callback.onResult(3, list);//图文广告
                        } else {
                            callback.onResult(3, null);
                        }
                    } else {
                        callback.onResult(3, null);
                    }

                    break;
            }
        }
    };

    /**
     * 请求服务端 获取广告数据
     *
     * @param contentType 请求类型
     * @param url         请求地址
     * @param data        请求数据
     * @param callback    回调
     */
    public void request(final String url, final String data, ResultCallback callback, int contentType) {
        // Stored before the switch, so even an unknown contentType replaces the callback that
        // earlier pending results will reach.
        this.callback = callback;
        switch (contentType) {
            case 1://信息流广告
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<AdsResponse> newsResList = AdParser.getInstance().fetchAdsResponses(url, data);
                            // The list goes to the callback unchanged, with no null or empty
                            // check, unlike type 3.
                            handler.obtainMessage(4, newsResList).sendToTarget();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }).start();
                break;
            case 2://正文广告
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdCommon adCommonEntity = AdParser.getInstance().fetchAdCommon(url, data);
                            handler.obtainMessage(5, adCommonEntity).sendToTarget();
                        } catch (Exception e) {
                            // A failed fetch posts null, so the callback is still called once.
                            Logger.error(e);
                            handler.obtainMessage(5, null).sendToTarget();
                        }
                    }
                }).start();
                break;
            case 3://图文广告
                Logger.info("开始异步请求图文广告信息。。。");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The result may be null or empty; the handler turns both into a null
                            // result.
                            ArrayList<AdDetail> list = AdDataLoader.getInstance().fetchAdList(url, data);//获取图文广告数据
                            Logger.debug("异步请求图文广告信息完成....");
                            handler.obtainMessage(6, list).sendToTarget();
                        } catch (Exception e) {
                            Logger.error(e);
                            handler.obtainMessage(6, null).sendToTarget();
                        }
                    }
                }).start();
                break;
            case 7://APP启动广告
                // Type 7 skips the handler because onPostExecute already runs on the main thread.
                new AsyncTask<String, Void, AdExtInfo>() {
                    @Override
                    protected AdExtInfo doInBackground(String... params) {
                        return queryInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(AdExtInfo adExtInfo) {
                        deliverResult(adExtInfo);
                    }

                    // Ignores params and uses the url and data captured from request(); the data
                    // passed to execute() is only carried along.
                    protected AdExtInfo queryInBackground(String... params) {
                        return AdDataLoader.getInstance().fetchOpenAd(url, data);
                    }

                    protected void deliverResult(AdExtInfo result) {
                        // Delivery is skipped when no callback is stored.
                        if (AdRequester.this.callback != null) {
                            AdRequester.this.callback.onResult(7, result);
                        }
                        super.onPostExecute(result);
                    }
                }.execute(data);
                // Logged after execute() has queued the task, so it may appear after the
                // background work has begun.
                Logger.info("开始异步请求启动广告信息。。。");
                break;
        }
    }

    /**
     * 回调接口(数据返回后触发)
     */
    public interface ResultCallback {
        /**
         * @param type 请求类型
         * @param data 服务端数据
         */
        void onResult(int type, Object data);
    }
}
