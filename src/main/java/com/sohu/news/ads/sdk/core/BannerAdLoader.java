/*
 * Loads one banner ad into a caller-given parent view, reusing one BannerAdView while the parent
 * and activity stay the same. loadBannerAd returns silently when the activity, map or parent is
 * null or the poscode is empty. Otherwise it makes the parent visible and requests an MP ad
 * asynchronously through DetailRequester. The callback records the impression, then either shows
 * the banner with PV tracking or clears the parent and calls the listener's onError.
 */
package com.sohu.news.ads.sdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.news.ads.sdk.download2.DetailRequester;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.HalfBrowseManager;
import com.sohu.news.ads.sdk.iterface.IBannerAdListener;
import com.sohu.news.ads.sdk.iterface.IBannerAdLoader;
import com.sohu.news.ads.sdk.iterface.IHalfBrowse;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.res.AdType;
import com.sohu.news.ads.sdk.view.BannerAdView;

import java.util.HashMap;

public class BannerAdLoader implements IBannerAdLoader {
	private static int defaultPosition = 1;
	private ViewGroup parentView;
	private Activity activity;
	private BannerAdView bannerView;
	private boolean hasLoaded = false;
	private boolean hasFailed = false;
	private HalfBrowseManager halfBrowse;

	@Override
	public void setIHalfBrowse(IHalfBrowse iHalfBrowse) {
		// The argument must be a HalfBrowseManager, or the cast throws ClassCastException.
		halfBrowse = (HalfBrowseManager) iHalfBrowse;
	}

	@Override
	public void destoryAd() {

	}

	@Override
	public void loadBannerAd(ViewGroup parentView, final Activity activity, HashMap<String, String> map, final boolean openSlideInteracte, final IBannerAdListener listener) {
		Logger.info("BannerView2 BannerLoader loadAd====");
		try {
			if (activity == null) {
				Logger.info("BannerView2 loadAd Activity is null====");
				return;
			}

			if (map == null) {
				Logger.info("BannerView2 loadAd mParams is null====");
				return;
			}

			if (parentView == null) {
				return;
			}

			//缺少代码位的话，不请求
			if (TextUtils.isEmpty(map.get("poscode"))) {
				Logger.info("BannerView2 loadAd mParams poscode is null==== ");
				return;
			}
			// A new parent or activity gets a new banner view, bound to them.
			if (this.parentView != parentView || this.activity != activity) {
				bannerView = null;
			}
			this.parentView = parentView;
			this.activity = activity;
			// The parent is made visible before the request, so a hidden container is shown even
			// if no ad comes back.
			if (this.parentView.getVisibility() != View.VISIBLE) {
				Logger.info("BannerView2 showAd parentView not VISIBLE ");
				this.parentView.setVisibility(View.VISIBLE);
			}
			String[] arrays = AdUtils.buildAdRequestParams(AdType.MP, map);
			DetailRequester.load(arrays[0], arrays[1], new DetailRequester.ObjectCallback() {

				@Override
				public void onLoaded(Object object) {
					try {
						// The impression is recorded for any AdCommon received, including one with
						// no static resource.
						if (object != null && object instanceof AdCommon) {
							AdCommon ac = (AdCommon) object;
							//上报impression
							Logger.info("BannerView2 impression上报====");
							AdUtils.saveImpressionTracking(ac.getImpression(), Plugin_ExposeAdBoby.PAD);
							// Reused while the parent and activity stay the same.
							if (bannerView == null) {
								Logger.info("BannerView2 loadAd  bannerView2 is null==== ");
								// 初始化广告视图控件
								bannerView = new BannerAdView(activity, BannerAdLoader.this.parentView);
							}
							// The PV is reported and the banner shown only when a static resource
							// exists.
							if (!TextUtils.isEmpty(ac.getStaticResource())) {
								Logger.info("BannerView2 pv上报====");
								// 上报pv
								AdUtils.saveExposeTracking(ac.getTrackings(), Plugin_ExposeAdBoby.PAD, Plugin_ExposeAction.EXPOSE_SHOW);
								bannerView.show(ac, openSlideInteracte, listener);
								bannerView.setHalfBrowseListener(halfBrowse);
							} else {
								Logger.info("BannerView2  bannerAd  ad getStaticResource null ==== parentView.removeAllViews");
								// The clearing is posted to the parent's message queue, so
								// removeAllViews runs on the UI thread.
								BannerAdLoader.this.parentView.post(new Runnable() {
									@Override
									public void run() {
										BannerAdLoader.this.parentView.removeAllViews();
									}
								});
								//广告无素材，走失败的逻辑
								if (listener != null) {
									// The listener gets an empty message for every failure.
									listener.onError("");
								}
							}
						} else {
							Logger.info("BannerView2  AdCommon is null====parentView.removeAllViews");
							BannerAdLoader.this.parentView.post(new Runnable() {
								@Override
								public void run() {
									BannerAdLoader.this.parentView.removeAllViews();
								}
							});
							//广告为空，走失败逻辑
							if (listener != null) {
								listener.onError("");
							}
						}
					} catch (Exception e) {
						// Exceptions inside the callback still reach onError; those thrown before
						// the request are only logged.
						Logger.error(e);
						if (listener != null) {
							listener.onError("");
						}
					}
				}
			}, 4);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
