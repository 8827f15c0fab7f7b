/*
 * Loads pre-roll (OAD), pause (PAD) and start-page ads and hands them to the player side.
 * requestAds picks one of three sources: the file cache for continued playback, the local database
 * for offline playback, or a network fetch on an AsyncTask. Each source ends in dispatchAds, which
 * wraps the list in an AdsManager for the loaded listener or reports an error. Pause ads share one
 * static PauseAdWindow across all instances, so showPauseAd and removePauseAd must keep it
 * consistent. buildRequestParams produces the endpoint and query string for every request, and
 * much run state lives in static Const fields.
 */
package com.sohu.news.ads.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.adsdk.commonutil.DeviceUtil;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.news.ads.sdk.db.MediaDao;
import com.sohu.news.ads.sdk.db.OfflinePauseAdLoader;
import com.sohu.news.ads.sdk.event.AdsError;
import com.sohu.news.ads.sdk.event.AdsManagerWrapper;
import com.sohu.news.ads.sdk.download2.AdRequester;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.download3.OfflineCacheTask;
import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.helper.AdParser;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.PlayerController;
import com.sohu.news.ads.sdk.iterface.IAdErrorEventListener;
import com.sohu.news.ads.sdk.iterface.IAdsLoadedListener;
import com.sohu.news.ads.sdk.iterface.ILoader;
import com.sohu.news.ads.sdk.iterface.IVideoAdPlayer;
import com.sohu.news.ads.sdk.iterface.PopWindowCallback;
import com.sohu.news.ads.sdk.iterface.StartPageCallBack;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdsResponse;
import com.sohu.news.ads.sdk.model.RequestComponent;
import com.sohu.news.ads.sdk.model.emu.ErrorType;
import com.sohu.news.ads.sdk.res.AdType;
import com.sohu.news.ads.sdk.res.Const;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 广告加载
 */
public class AdsLoader implements View.OnClickListener, ILoader {

	private Context context;
	private IAdsLoadedListener adsLoadedListener;
	private IAdErrorEventListener errorListener;
	private RequestComponent requestComponent;
	private AdRequester adRequester = null;
	/**
	 * Static, so it is shared by every AdsLoader; showPauseAd replaces it and removePauseAd clears
	 * it once it has been shown.
	 */
	private static PauseAdWindow pauseWindow = null;

	/**
	 * A null context throws SdkException; the requester built here serves the start-page and pause
	 * requests.
	 */
	public AdsLoader(Context context) throws SdkException {
		if (context != null) {
			this.context = context;
			adRequester = new AdRequester();
		} else {
			throw new SdkException("Context实例为空");
		}
	}

	@Override
	public void setTimeOut(int timeOut) {
		// Writes the global Const.TimeOut, so the value applies beyond this instance.
		Const.TimeOut = timeOut;
	}

	/**
	 * 播放器类型
	 */
	@Override
	public void setDeviceType(int deviceType) {
		// Stored in PlayerController's shared map under the key "device".
		PlayerController.put("device", Integer.valueOf(deviceType));
	}

	@Override
	public void addAdsLoadedListener(IAdsLoadedListener listener) {
		// Holds a single listener, so a later call replaces the earlier one; requestAds throws
		// until both listeners are set.
		this.adsLoadedListener = listener;
	}

	@Override
	public void addAdErrorListener(IAdErrorEventListener event) {
		errorListener = event;
	}

	@Override
	public void requestAds(RequestComponent component, HashMap<String, String> mParams)
			throws SdkException {
		// Assigned before validation, so a call that then throws still replaces the previous
		// component that dispatchAds reads.
		requestComponent = component;
		if (mParams == null) {
			throw new SdkException("HashMap mParams is null");
		} else if (adsLoadedListener == null) {
			throw new SdkException("mLoadedListener is null");
		} else if (errorListener == null) {
			throw new SdkException("mErrorListener is null");
		} else if (component == null) {
			throw new SdkException("requestComponent is null");
		} else if (component.getContainer() == null) {
			throw new SdkException("getContainer is null");
		} else if (component.getPlayer() == null) {
			throw new SdkException("getPlayer is null");
		} else {
			// Resets the global per-request state (timeout start, click flag, continue-play flag)
			// so values from an earlier request do not carry over.
			Const.TimeOutStart = System.currentTimeMillis();
			Const.adClicked = false;
			Const.isContinuePlay = false;
			Logger.info("开始超时计时" + Const.TimeOutStart);
			String isloacltvString = mParams.get("islocaltv");
			String isContinuePlay = mParams.get("isContinuePlay");
			// 处理继续播放的情况
			Logger.verbose("isloacltvString==" + isloacltvString + ",isContinuePlay=" + isContinuePlay);
			// Only the exact string "true" matches, and continue-play is checked before islocaltv
			// "1".
			if ("true".equals(isContinuePlay)) {
				//处理继续播放
				Const.isContinuePlay = true;
				ArrayList<AdsResponse> lists = null;
				// Reads the list saved by an earlier network or offline request; with no file,
				// lists stays null and dispatchAds reports an error.
				Object object = AdUtils.readObjectFromFile(Const.FILE_ADS);
				if (object != null) {
					// 获得缓存中的广告
					lists = (ArrayList<AdsResponse>) object;
					Logger.info("开始继续播放～～" + lists.toString());
				}
				dispatchAds(lists);
			} else if ("1".equals(isloacltvString)) {
				// 请求本地广告
				Logger.info("request offline Ads");
				ArrayList<AdsResponse> lists = null;
				String vid = mParams.get("vid");
				// An invalid vid leaves lists null, which dispatchAds reports as an error; a valid
				// one also caches the list for a later continue-play.
				if (AdUtils.isValidVid(vid)) {
					Logger.verbose("本地广告vid=" + vid);
					lists = new MediaDao(context).queryByVid(vid);
					AdUtils.writeObjectToFile(Const.FILE_ADS, lists);
				}
				// 处理广告
				dispatchAds(lists);
			} else {
				//请求是否有网
				if (AdUtils.isNetworkAvailable()) {
					// 正常情况请求广告
					String[] array = buildRequestParams(AdType.OAD, mParams, false);
					final String url = array[0];
					final String params = array[1];
					new AsyncTask<Object, Object, Object>() {

						@Override
						protected Object doInBackground(Object... args) {
							// Runs off the UI thread; onPostExecute runs on the main thread, so
							// handleAdsResult and the listener callbacks happen there.
							return AdParser.getInstance().fetchAdsResponses(url, params);
						}

						@Override
						protected void onPostExecute(Object result) {
							handleAdsResult(result);
						}
					}.execute();
				} else {
					// With no network no request is made and the error listener gets NetError.
					if (errorListener != null) {
						errorListener.onAdsLoadedError(new AdsError(ErrorType.NetError, "手机网络错误"));
					}
				}
			}
		}
	}

	@Override
	public void destory() {
		Logger.info("销毁AdsLoader...");
		// Clears the references so the loader no longer holds the context or listeners; a later
		// requestAds fails its listener checks until listeners are added again.
		context = null;
		requestComponent = null;
		adsLoadedListener = null;
		errorListener = null;
		adRequester = null;
		if (PopupManager.isShowing()) {
			PopupManager.getInstance().dismiss();
		}
	}

	/**
	 * Queues a download of each non-null ad's media file into the OAD cache dir, deferring the
	 * first ad to the end. For ads A, B, C the queue is B, C, A. count also grows on null entries,
	 * so a null first entry means nothing is deferred.
	 */
	public void handleAdsResult(Object result) {
		if (result != null) {
			ArrayList<AdsResponse> lists = (ArrayList<AdsResponse>) result;
			Iterator<AdsResponse> iterator = lists.iterator();
			int count = 0;
			AdsResponse adsFirst = null;
			while (iterator.hasNext()) {
				AdsResponse adsresponse = iterator.next();
				if (adsresponse != null) {
					if (count == 0) {
						// 第一个广告最后再缓存
						adsFirst = adsresponse;
					} else {
						// 启动缓存
						AdDownloadManager.getInstance().addTask(adsresponse.getMediaFile(),
								AdUtils.getOadCacheDir().getAbsolutePath());
					}
				}
				count++;
			}
			// 第一个广告的缓存
			if (adsFirst != null) {
				AdDownloadManager.getInstance().addTask(adsFirst.getMediaFile(),
						AdUtils.getOadCacheDir().getAbsolutePath());
			}
			// Downloading starts only after every task is queued; the list is then dispatched and
			// written to the cache file used for continued playback.
			AdDownloadManager.getInstance().startDownload();
			// 处理广告数据
			dispatchAds(lists);
			// 把广告数据写入文件缓存
			AdUtils.writeObjectToFile(Const.FILE_ADS, lists);
		} else {
			// A null fetch result goes through dispatchAds(null) and is reported as
			// REQUESTADDS_ERROR.
			dispatchAds(null);
		}
	}

	/**
	 * Needs a non-empty list and a current requestComponent; otherwise the error listener is told.
	 * Exceptions here are only logged, so in that case neither listener is called.
	 */
	private void dispatchAds(ArrayList<AdsResponse> lists) {
		try {
			if (lists != null && lists.size() > 0
					&& requestComponent != null) {
				// 继续播放处理
				if (Const.isContinuePlay) {
					Logger.info("继续播放的原始数据len=" + lists.size() + " position="
							+ Const.playingPosition);
					// Drops ads ahead of the one whose sequence equals playingPosition. For
					// example, sequences 1,2,3 at position 2 leave [2,3]. If none matches, no ad
					// is left: that is reported as REQUESTADDS_ERROR and the cache is kept.
					Iterator<AdsResponse> iterator = lists.iterator();
					while (iterator.hasNext()) {
						AdsResponse next = iterator.next();
						if (Const.playingPosition == next.getAdSequence()) {
							break;
						} else {
							iterator.remove();
						}
					}
					Logger.info("继续播放切割后数据len=" + lists.size() + " position="
							+ Const.playingPosition);
					if (lists.isEmpty()) {
						dispatchAds(null);
						return;
					}
					// 把广告数据写入文件缓存
					AdUtils.writeObjectToFile(Const.FILE_ADS, lists);
				}
				// 处理广告数据
				Logger.info("SendResult:response.size:" + lists.size());
				// A new AdsManager is built on every dispatch from the current context, player and
				// container.
				ViewGroup container = requestComponent.getContainer();
				IVideoAdPlayer player = requestComponent.getPlayer();
				AdsManager adsManager = new AdsManager(context, player,
						container, lists);
				AdsManagerWrapper manager = new AdsManagerWrapper(adsManager);
				if (adsLoadedListener != null) {
					adsLoadedListener.onAdsManagerLoaded(manager);
				}
			} else {
				Logger.info("SendResult:response == null ");
				if (errorListener != null) {
					errorListener.onAdsLoadedError(new AdsError(
							ErrorType.REQUESTADDS_ERROR, "从网络上获取广告数据失败"));
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void requestStartPageAd(HashMap<String, String> params,
								   final StartPageCallBack callBack) throws SdkException {

		if (params == null) {
			throw new SdkException("mParams is null");
		}else if (callBack == null) {
			throw new SdkException("StartPageCallBack is null");
		}
		try {
			Logger.debug("AdsLoader===requestStartPageAd");
			String[] arrays = buildRequestParams(AdType.STARTIMG, params, false);
			adRequester.request(arrays[0], arrays[1],
					new AdRequester.ResultCallback() {

						@Override
						public void onResult(int type, Object obj) {
							// The result is taken as an AdCommon. onSuccess fires only when it has
							// a static resource. An ad without one still has its impression and
							// show tracking recorded, then onFail runs, as it does for a null ad.
							AdCommon ads = (AdCommon) obj;
							Logger.debug("AdsLoader===StartPageAd:" + ads);
							if(ads!=null){
								if(!TextUtils.isEmpty(ads.getStaticResource())){
									Logger.debug("AdsLoader===callback.onSuccess1"+ads.getStaticResource());
									callBack.onSuccess(ads);
									Logger.debug("AdsLoader===callback.onSuccess2"+ads.getStaticResource());
									return ;
								}else{
									//上报
									Logger.info("AdsLoader===requestStartPageAd 空广告上报");
									reportStartPageAd(ads);
								}
							}
							Logger.debug("AdsLoader===callback.onFail");
							callBack.onFail();
						}
					}, 2);
		} catch (SdkException e) {
			Logger.error(e);
			Logger.debug("AdsLoader===callback.onFail SdkException");
			callBack.onFail();
		}
	}

	@Override
	public void reportStartPageAd(AdCommon ads) {
		try {
			if (ads != null) {
				Logger.info("PauseAd reportStartPageAd");
				//impression上报
				AdUtils.saveImpressionTracking(ads.getImpression(), Plugin_ExposeAdBoby.OPEN);
				//上报pv
				AdUtils.saveExposeTracking(ads.getTrackings(),	Plugin_ExposeAdBoby.OPEN, Plugin_ExposeAction.EXPOSE_SHOW);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void requestPauseAd(final Context context, final ViewGroup group,
							   HashMap<String, String> params, final PopWindowCallback callback)
			throws SdkException {
		if (context == null) {
			throw new SdkException("mContext is null");
		} else if (group == null) {
			throw new SdkException("requestPause Ad ViewGroup is null");
		} else if (params == null) {
			throw new SdkException("mParams is null");
		} else if (callback == null) {
			throw new SdkException("PopWindowCallback is null");
		} else {
			Logger.debug("requestPauseAd:" + params.toString());
			// The vid in params also serves as the media id for the offline pause-ad lookup.
			final String[] arrays = buildRequestParams(AdType.PAD, params, false);
			final String mediaId =params.get("vid");
			showPauseAd(context,group, arrays[0], arrays[1],mediaId, callback);
		}
	}

	private void showPauseAd(final Context context, final ViewGroup group,
			final String url, final String params, String mediaId,final PopWindowCallback callback){
		try {
			Logger.info("PauseAd VID="+mediaId);
			// Clears any pause window that is still showing, and releases one that never showed,
			// before the static field is overwritten.
			removePauseAd();
			if (pauseWindow != null) {
				pauseWindow.release();
			}
			// The ad sizes are read once here and used later when onShow places the window.
			final int[] array = AdUtils.getAdSizes();
			pauseWindow = new PauseAdWindow(context,
					new PauseAdWindow.PauseWindowCallback() {

						@Override
						public void onClose() {
							// Dismisses and releases the shown window before the caller hears
							// onClosed.
							removePauseAd();
							callback.onClosed();
						}

						@Override
						public void onShow() {
							// Uses the static pauseWindow as it stands when onShow runs.
							PopupManager.getInstance().show(group, pauseWindow, array);
							callback.onOpenResult(true);
						}
						@Override
						public void onShowFailed() {
							callback.onOpenResult(false);
						}
					});
			if (AdUtils.isNetworkAvailable()) {
				adRequester.request(url, params,
						new AdRequester.ResultCallback() {
							@Override
							public void onResult(int type, Object obj) {
								try {
									// Needs result type 2 and a non-null object; otherwise the
									// caller gets onOpenResult(false). The null check covers
									// removePauseAd having cleared the window before the response
									// arrives.
									if (pauseWindow != null && type == 2 && obj!=null) {
										AdCommon ads = (AdCommon) obj;
										Logger.debug("AdsLoader===PauseAd:" + ads);
										pauseWindow.setAd(ads);
									} else {
										callback.onOpenResult(false);
									}
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						}, 2);
			} else {
				// Without network, the pause ad comes from the local offline store by vid. An
				// invalid vid or no stored ad reports onOpenResult(false).
				if (AdUtils.isValidVid(mediaId)) {
					AdCommon adCommon = new OfflinePauseAdLoader(context).queryByVid(mediaId);
					if (pauseWindow != null && adCommon != null) {
						pauseWindow.setAd(adCommon);
					} else {
						callback.onOpenResult(false);
					}
				} else {
					callback.onOpenResult(false);
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged, so the callback may get no result.
			Logger.error(e);
		}
	}

	@Override
	public void removePauseAd() {
		try {
			// Acts only while the popup is showing; a window that was created but never shown is
			// left for showPauseAd to release and replace.
			if (pauseWindow != null && PopupManager.isShowing()) {
				Logger.verbose("removePauseAd");
				PopupManager.getInstance().dismiss();
				pauseWindow.release();
				pauseWindow = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Builds the OAD and PAD requests with offline=1, joins url and query with "?", and runs
	 * OfflineCacheTask on a new thread named after the vid. An invalid vid does nothing.
	 */
	@Override
	public void onDownloadTaskStarted(HashMap<String, String> mParams)
			throws SdkException {
		// 添加缓存
		if (mParams == null) {
			throw new SdkException("onDownloadTaskStarted mParams is null");
		} else {
			String mediaId = mParams.get("vid");
			if (AdUtils.isValidVid(mediaId)) {
				String[] arrays = buildRequestParams(AdType.OAD, mParams, true);
				String url = arrays[0] + "?" + arrays[1];
				OfflineCacheTask task = new OfflineCacheTask(context);
				task.setPreRollUrl(url);
				// 暂停广告也一起离线缓存
				String[] pauseArrays = buildRequestParams(AdType.PAD, mParams, true);
				task.setPauseUrl(pauseArrays[0] + "?" + pauseArrays[1]);
				task.setVideoId(mediaId);
				Thread t = new Thread(task);
				t.setName(mediaId);
				t.start();
			}
		}
	}

	@Override
	public void onDownloadTaskDeleted(String vid) throws SdkException {
		// 删除缓存
		if (AdUtils.isValidVid(vid)) {
			// Deletes the offline data cached for this vid; an invalid vid is ignored.
			OfflineCacheTask task = new OfflineCacheTask(context);
			task.setVideoId(vid);
			task.deleteOfflineData();
		}
	}

	/**
	 * 请求广告参数设置
	 *
	 * @param adtype 请求类型
	 */
	private String[] buildRequestParams(AdType adtype,
			HashMap<String, String> mParams, boolean isDownloadSDK) throws SdkException {
		String url = null;
		// Works on a clone, so the caller's map is left unchanged.
		HashMap<String, String> sMap = (HashMap<String, String>) mParams.clone();
		switch (adtype) {
			case OAD:
				sMap.put("pt", "oad");
				break;
			case PAD:
				sMap.put("pt", "pad");
				break;
			case STARTIMG:
				sMap.put("pt", "open");
				break;
			// Other ad types send no "pt" key.
			default:
				break;
		}
		if (isDownloadSDK) {
			sMap.put("offline", "1");
		} else {
			sMap.put("offline", "0");
		}
		// The continue-play flag is an internal switch and is kept out of the query.
		sMap.remove("isContinuePlay");
		sMap.put("sysver", android.os.Build.VERSION.SDK);
		sMap.put("sver", AdUtils.getAppVersion());
		sMap.put("build", AdUtils.getAppVersionCode());
		sMap.put("sv", "Android" + AdUtils.getAppVersion());
		sMap.put("prot", "vast");
		sMap.put("protv", "3.0");
		sMap.put("density", AdUtils.getDensity() + "");
		sMap.put("displayMetrics", AdUtils.getScreenSize());
		sMap.put("manufacturer", android.os.Build.MANUFACTURER);
		sMap.put("sdkVersion", Const.SDK_VERSION);
		sMap.put("localAareaCode", AdUtils.getCellLocationCode() + "");
		sMap.put("imenc", AdUtils.base64Encode(AdUtils.getImei()));
		sMap.put("imsi", AdUtils.getImsi());
		sMap.put("mac", AdUtils.getMacAddress());
		try {
			// The SSID is URL-encoded; if that throws, the key is left out.
			sMap.put("ssid", URLEncoder.encode(AdUtils.getWifiSsid(),"utf-8"));
		} catch (Exception e) {
			Logger.error(e);
		}
		sMap.put("bssid", AdUtils.getWifiBssid());
		sMap.put("AndroidID", AdUtils.getAndroidId());
		sMap.put("UUID", AdUtils.createUniqueId());
		sMap.put("appid", Const.APPID);
		sMap.put("pn", DeviceUtil.getInstance().getDeviceModel());
		sMap.put("wt", AdUtils.getNetworkType());
		sMap.put("adoriginal", "acme");
		sMap.put("c", "tv");
		// 请求地址的选择
		url = Const.VIDEO_AD_LIVE_URL;
		// A "url" entry overrides the default endpoint and is removed so it is not also sent as a
		// parameter. The result is always {endpoint, query}, which callers either pass separately
		// or join with "?".
		if (sMap.containsKey("url")) {
			url = sMap.remove("url");
		}
		String params = AdUtils.joinQueryParams(sMap);
		return new String[] { url, params };
	}

	@Override
	public void onClick(View v) {
		// Only a view with id 1001 closes the popup, and only while it is showing.
		if (v.getId() == 1001) {
			if (PopupManager.isShowing()) {
				PopupManager.getInstance().dismiss();
			}
		}
	}

	@Override
	public void setAdCountDown(boolean showAdCountDown) {
		// Global flag, shared with every loader.
		Const.showCountDown = showAdCountDown;
	}
}
