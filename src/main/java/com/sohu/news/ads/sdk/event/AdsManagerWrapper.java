/*
 * Gives the host only start() of the wrapped AdsManager and keeps every other AdsManager method
 * out of reach.
 */
package com.sohu.news.ads.sdk.event;

import com.sohu.news.ads.sdk.core.AdsManager;

/**
 * 经IAdsLoadedListener交给宿主，宿主只用它开始播放广告
 */
public class AdsManagerWrapper {
	private AdsManager adsManager;

	public AdsManagerWrapper(AdsManager adsManager) {
		this.adsManager = adsManager;
	}

	/**
	 * 开始播放广告，播完后播放器交还正片
	 */
	public void start() {
		adsManager.start();
	}
}
