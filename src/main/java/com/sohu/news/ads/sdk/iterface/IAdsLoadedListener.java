/*
 * Single callback that hands the host an AdsManagerWrapper to start playback.
 */
package com.sohu.news.ads.sdk.iterface;

import com.sohu.news.ads.sdk.event.AdsManagerWrapper;

/**
 * 前贴片广告加载完成回调
 */
public interface IAdsLoadedListener {
    void onAdsManagerLoaded(AdsManagerWrapper wrapper);
}
