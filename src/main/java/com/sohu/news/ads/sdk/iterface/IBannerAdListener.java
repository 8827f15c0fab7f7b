/*
 * Banner callbacks: one for a shown ad, one for an error message.
 */
package com.sohu.news.ads.sdk.iterface;

/**
 * Banner广告展示回调
 */
public interface IBannerAdListener {
    void onBannerAdShow();

    void onError(String msg);
}
