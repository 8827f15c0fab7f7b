/*
 * Start-page callbacks: success with the ad, or failure.
 */
package com.sohu.news.ads.sdk.iterface;

import com.sohu.news.ads.sdk.model.AdCommon;

/**
 * 启动图广告回调
 */
public interface StartPageCallBack {
    void onSuccess(AdCommon ads);

    void onFail();
}
