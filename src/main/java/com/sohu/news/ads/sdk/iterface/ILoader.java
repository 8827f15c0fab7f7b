/*
 * Contract for video ad loading. Pre-roll results go to the listeners added here. Start-page and
 * pause ads report through their own callbacks. Offline caching is driven by onDownloadTaskStarted
 * and onDownloadTaskDeleted for each video id. The methods that take request parameters declare
 * SdkException.
 */
package com.sohu.news.ads.sdk.iterface;

import android.content.Context;
import android.view.ViewGroup;

import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.RequestComponent;

import java.util.HashMap;

/**
 * 视频广告Loader：前贴片、启动图、暂停广告和离线缓存
 */
public interface ILoader {
    void setTimeOut(int timeOut);

    void setDeviceType(int deviceType);

    void setAdCountDown(boolean showAdCountDown);

    void addAdsLoadedListener(IAdsLoadedListener listener);

    void addAdErrorListener(IAdErrorEventListener event);

    void requestAds(RequestComponent component, HashMap<String, String> mParams) throws SdkException;

    void requestStartPageAd(HashMap<String, String> params, StartPageCallBack callBack) throws SdkException;

    void reportStartPageAd(AdCommon ads);

    void requestPauseAd(Context context, ViewGroup group, HashMap<String, String> params,
            PopWindowCallback callback) throws SdkException;

    void removePauseAd();

    void onDownloadTaskStarted(HashMap<String, String> mParams) throws SdkException;

    void onDownloadTaskDeleted(String vid) throws SdkException;

    void destory();
}
