/*
 * Splash callbacks: load complete with share data, and moving on.
 */
package com.sohu.news.ads.sdk.iterface;

import com.sohu.news.ads.sdk.model.ShareDataBean;

/**
 * 开屏广告回调
 */
public interface OpenAdCallBack {
    void onLoadComplete(ShareDataBean shareData);

    void onNext();
}
