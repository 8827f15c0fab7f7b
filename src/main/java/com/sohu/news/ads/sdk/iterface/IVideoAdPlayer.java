package com.sohu.news.ads.sdk.iterface;

/**
 * 宿主的播放器，经RequestComponent交给SDK播放前贴片广告
 */
public interface IVideoAdPlayer {

	/**
	 * 播放广告素材(网络地址或本地文件路径)
	 */
	void playAd(String url);

	/**
	 * 当前广告的播放位置(毫秒)
	 */
	int getCurrentPosition();

	/**
	 * 广告播放结束，播放器交还正片
	 */
	void playContent();
}
