/*
 * Splash ad loader contract: create its view, request with a fallback flag, and follow pause,
 * resume and destroy.
 */
package com.sohu.news.ads.sdk.iterface;

import android.view.ViewGroup;

import com.sohu.news.ads.sdk.model.AdRequestComponent;

/**
 * 开屏广告Loader
 */
public interface IOpenLoader {
    void createView(ViewGroup parent);

    void requestOpenAd(AdRequestComponent component, OpenAdCallBack callback, boolean fallback);

    void pauseAd();

    void resumeAd();

    void onPause();

    void onResume();

    void onDestory();
}
