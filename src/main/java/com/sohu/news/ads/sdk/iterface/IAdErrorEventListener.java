/*
 * Single callback that receives an AdsError when pre-roll loading fails.
 */
package com.sohu.news.ads.sdk.iterface;

import com.sohu.news.ads.sdk.event.AdsError;

/**
 * 前贴片广告加载失败回调
 */
public interface IAdErrorEventListener {
    void onAdsLoadedError(AdsError error);
}
