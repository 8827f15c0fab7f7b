/*
 * Loads an opening-screen ad and shows it in a view this loader adds to the caller's layout.
 * createView must run before requestOpenAd, because the result handler uses adView without a null
 * check. requestOpenAd builds a query from fixed slot values, the component's fields and device
 * data, and sends it through AdRequester. The result picks one of three paths by which of
 * category, brand or subtitle is non-empty, checked in that order: a downloaded video, an
 * extracted HTML bundle, or a cached image. An item not yet downloaded is queued, and a cached
 * image stands in meanwhile. Every shown ad and every fallback replaces the shared countDownTimer,
 * which calls onNext when it finishes; the lifecycle methods act on whichever timer is current.
 */
package com.sohu.news.ads.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.adsdk.commonutil.DeviceUtil;
import com.sohu.news.ads.display.ExposeTracker;
import com.sohu.news.ads.display.model.AdExtInfo;
import com.sohu.news.ads.sdk.download2.AdRequester;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.CountDownTimer;
import com.sohu.news.ads.sdk.iterface.IOpenLoader;
import com.sohu.news.ads.sdk.iterface.OpenAdCallBack;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdRequestComponent;
import com.sohu.news.ads.sdk.model.ShareDataBean;
import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.ads.sdk.view.AdVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenAdLoader implements IOpenLoader {
	private final AdRequester adRequester;
	private AdVideoView adView;
	/**
	 * Shared by every display path and by startFallbackTimer; each new ad or fallback replaces it,
	 * and skip, click, destroy and lifecycle calls act on the current one.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Read once in the constructor; when it is null, requestOpenAd sends no request at all.
	 */
	private File cacheDir;
	private Context context;

	/**
	 * Throws SdkException for a null context; the context is kept to build the view and to start
	 * the click's activity.
	 */
	public OpenAdLoader(Context context) throws SdkException {
		if (context == null) {
			throw new SdkException("Context实例为空");
		}
		this.context = context;
		this.adRequester = new AdRequester();
		cacheDir =  AdUtils.getOpenCacheDir();
	}

	/**
	 * Each call makes a new AdVideoView and adds it to parent; a second call leaves the first view
	 * in place but stops updating it.
	 */
	@Override
	public void createView(final ViewGroup parent) {
		if(parent==null){
			throw new NullPointerException("parent is null");
		}
		adView = new AdVideoView(context);
		parent.addView(adView);
	}

	/**
	 * fallback does two jobs: it decides whether the countdown starts and the skip bar shows, and
	 * whether a 2-second fallback timer moves on when nothing can be shown. With fallback false
	 * and no ad, this method calls onNext only when building or sending the request throws.
	 */
	@Override
	public void requestOpenAd(final AdRequestComponent component, final OpenAdCallBack callback,
							  final boolean fallback) {
		if(component==null){
			throw new NullPointerException("mParams is null");
		}

		if(callback==null){
			throw new NullPointerException("StartPageCallBack is null");
		}

		if (cacheDir == null) {
			Logger.debug("缓存路径为空");
			if (fallback) {
				startFallbackTimer(callback);
			}
			return;
		}

		// A countdown still running from an earlier ad or fallback is paused before this request
		// may replace it with a new one.
		if (countDownTimer != null && countDownTimer.hasTimeLeft()) {
			countDownTimer.pause();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("adp_type", "1");
		params.put("itemspaceid", "12224");
		params.put("adsrc", "13");
		params.put("apt", "1");
		params.put("gbcode", component.getGbcode());
		params.put("cid", component.getCid());
		params.put("appchn", component.getAppchn());
		params.put("adapter_id", component.getAdapterId());
		params.put("adps", component.getAdps());

		// Component params are added after the fixed values, so a key such as "adsrc" given here
		// overrides the value set above.
		if(component.getParams()!=null && component.getParams().size()>0){
			params.putAll(component.getParams());
		}

		try {
			String url = buildRequestUrl(params);
			adRequester.request(component.getHost(), url, new AdRequester.ResultCallback() {
				@Override
				public void onResult(int responseCode, Object data) {
					// Which of category, brand and subtitle is non-empty, checked in that order,
					// picks the display path below; the reports just above only decide the view's
					// visibility.
					final AdExtInfo info = (AdExtInfo)data;
					// One map per result, shared by the show report and the click handler of this
					// ad; the show paths set or remove "shooting" on it just before exposeShow.
					final Map<String, String> exposeParams = buildExposeParams(component, info);

					//空广告上报
                    if(TextUtils.isEmpty(info.getCategory()) && TextUtils.isEmpty(info.getSubtitle())
                            && TextUtils.isEmpty(info.getBrand())){
                        // The no-ad report is sent only when category, subtitle and brand are all
                        // empty and a view monitor is present. The view is hidden only in that case.
                        if(info!=null && !TextUtils.isEmpty(info.getViewMonitor())){
                            Logger.debug("Open===空广告上报");
                            //空广告上报
                            ExposeTracker.getInstance().exposeNoAd(exposeParams);
                            adView.setVisibility(View.INVISIBLE);
                        }

                    }else{
                        //加载上报
                        Logger.debug("Open===加载上报");
                        // Runs when any of category, subtitle or brand is set, even if the later
                        // path ends up showing nothing and falling back.
                        ExposeTracker.getInstance().exposeLoad(exposeParams, info.getImpressionUrls());
                        adView.setVisibility(View.VISIBLE);
                        adView.invalidate();
                    }

					//视频
					if(!TextUtils.isEmpty(info.getCategory())){
                        // onLoadComplete fires before the display decision, in each of the three
                        // paths, even when no cached image is found afterward.
                        callback.onLoadComplete(new ShareDataBean(info.getSubtitle(), info.getAuthor()));
						if (AdDownloadManager.getInstance().isFileComplete(info.getCategory())) {
							//展示上报
                            Logger.debug("Open===展示上报shooting = 1");
							// "shooting" is 1 when the downloaded item itself is shown, 0 when a
							// cached image stands in, and absent for a plain image ad.
							exposeParams.put("shooting", "1");
							ExposeTracker.getInstance().exposeShow(exposeParams);
							final UrlEntity task = AdDownloadManager.getInstance().getTask(info.getCategory());
							Logger.info("Open===展示视频广告");
							adView.playVideo(task.getFilePath());
							Logger.info("openAd showAd mp4====");
							// The 5000 maximum matches the 5000 ms countdown ticking every 50 ms,
							// so the bar runs from about 5000 down to 0.
							adView.skipProgress.setMax(5000);
							adView.setDspText(info.getDspText());
							countDownTimer = new CountDownTimer(5000,50) {
								@Override
								public void onTick(long millisUntilFinished) {
									// The long is turned into an int through its text; the value
									// never exceeds 5000 here.
									adView.skipProgress.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished)));
								}

								@Override
								public void onFinish() {
									adView.skipProgress.setProgress(0);
									if(callback!=null){
										callback.onNext();
									}
								}
							};

							// A click only acts when the ad has a non-empty source; see
							// handleClick.
							adView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									handleClick(exposeParams, info, callback);
								}
							});
							adView.skipProgress.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if(callback!=null){
										callback.onNext();
									}
									countDownTimer.pause();
								}
							});
							//显示倒计时
							if (fallback) {
								countDownTimer.start();
								adView.skipProgress.setVisibility(View.VISIBLE);
							} else {
								adView.skipProgress.setVisibility(View.INVISIBLE);
							}
						} else {
							//添加到下载队列
							AdDownloadManager.getInstance().addTask(info.getCategory(), cacheDir.getAbsolutePath());
							if (AdUtils.isPreDownloadEnabled()) {
								AdDownloadManager.getInstance().startOpenPreDownload();
							}
							//缓存最后一张
							AdDownloadManager.getInstance().showCachedImage(info.getSubtitle(), cacheDir.getAbsolutePath(), new AdDownloadManager.PathCallback() {
								@Override
								public void onPathReady(final String path) {
									if (!TextUtils.isEmpty(path)) {
										adView.post(new Runnable() {
											@Override
											public void run() {
												//展示上报
                                                Logger.debug("Open===展示上报shooting = 0");
												// 0 marks that a cached image was shown in place of
												// the queued video.
												exposeParams.put("shooting", "0");
												ExposeTracker.getInstance().exposeShow(exposeParams);
												adView.showImage(path);
												adView.setDspText(info.getDspText());
												adView.skipProgress.setMax(5000);
												//倒计时
												countDownTimer = new CountDownTimer(5000,50) {
													@Override
													public void onTick(long millisUntilFinished) {
														adView.skipProgress.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished)));
													}

													@Override
													public void onFinish() {
														adView.skipProgress.setProgress(0);
														if(callback!=null){
															callback.onNext();
														}
													}
												};
												adView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														handleClick(exposeParams, info, callback);
													}
												});
												adView.skipProgress.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														if(callback!=null){
															callback.onNext();
														}
														countDownTimer.pause();
													}
												});
												//显示倒计时
												if (fallback) {
													countDownTimer.start();
													adView.skipProgress.setVisibility(View.VISIBLE);
												} else {
													adView.skipProgress.setVisibility(View.INVISIBLE);
												}
											}
										});
									} else {
										// No cached image path came back, so nothing is shown; on
										// the UI thread, the fallback timer starts only when
										// fallback is true.
										adView.post(new Runnable() {
											@Override
											public void run() {
												if (fallback) {
													startFallbackTimer(callback);
												}
											}
										});

									}
								}
							});
						}
					}else if(!TextUtils.isEmpty(info.getBrand())){
                        // Same flow as the video path, but the downloaded item is a zip bundle
                        // shown as HTML.
                        callback.onLoadComplete(new ShareDataBean(info.getSubtitle(), info.getAuthor()));
						//是否已经下载完成
						if (AdDownloadManager.getInstance().isFileComplete(info.getBrand())) {
							//展示h5
							final UrlEntity taskEntity = AdDownloadManager.getInstance().getTask(info.getBrand());
							Logger.info("Open===展示H5广告");

							// For a download at /d/abc.zip this gives the cache folder plus
							// "/abc.zipHTML". Extraction runs only when that folder does not yet
							// exist, so a folder left by an earlier run is reused as it stands.
							String unzipPath = cacheDir.getAbsolutePath() + File.separator + (new File(taskEntity.getFilePath())).getName() + "HTML";
                            Logger.debug("Open===html unzip file path=" + unzipPath);
							try{
								if(!(new File(unzipPath)).exists()){
                                    Logger.debug("Open===html unziping path=" + unzipPath);
									unzip(taskEntity.getFilePath(), unzipPath);
								}
							}catch(Exception e){
								// A failed extraction is removed, so the next request extracts
								// again; this one shows nothing and falls back like a missing ad.
								e.printStackTrace();
								deleteDir(new File(unzipPath));
								if (fallback) {
									startFallbackTimer(callback);
								}
								return;
							}

							//展示上报
                            Logger.debug("Open===展示上报shooting = 1");
							exposeParams.put("shooting", "1");
							ExposeTracker.getInstance().exposeShow(exposeParams);
							// The bundle must hold index.html at its root, since only that file is
							// loaded.
							adView.showHtml(unzipPath+ File.separator + "index.html");
							Logger.info("openAd showAd html5====");

							adView.skipProgress.setMax(5000);
							adView.setDspText(info.getDspText());
							countDownTimer = new CountDownTimer(5000,50) {
								@Override
								public void onTick(long millisUntilFinished) {
									adView.skipProgress.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished)));
								}

								@Override
								public void onFinish() {
									adView.skipProgress.setProgress(0);
									if(callback!=null){
										callback.onNext();
									}
								}
							};

							adView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									handleClick(exposeParams, info, callback);
								}
							});

							adView.skipProgress.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if(callback!=null){
										callback.onNext();
									}
									countDownTimer.pause();
								}
							});
							//显示倒计时
							if (fallback) {
								countDownTimer.start();
								adView.skipProgress.setVisibility(View.VISIBLE);
							} else {
								adView.skipProgress.setVisibility(View.INVISIBLE);
							}
						}else{
							//添加到下载队列
							AdDownloadManager.getInstance().addTask(info.getBrand(), cacheDir.getAbsolutePath());
							if (AdUtils.isPreDownloadEnabled()) {
								AdDownloadManager.getInstance().startOpenPreDownload();
							}
							//缓存最后一张
							Logger.debug("Open===shotting = 0");
							// Until the bundle is downloaded, the cached image for subtitle stands
							// in, reported with shooting 0.
							AdDownloadManager.getInstance().showCachedImage(info.getSubtitle(), cacheDir.getAbsolutePath(), new AdDownloadManager.PathCallback() {
								@Override
								public void onPathReady(final String path) {
									if (!TextUtils.isEmpty(path)) {
										adView.post(new Runnable() {
											@Override
											public void run() {
												//展示上报
                                                Logger.debug("Open===展示上报shooting = 0");
												exposeParams.put("shooting", "0");
												ExposeTracker.getInstance().exposeShow(exposeParams);
												adView.showImage(path);
												adView.setDspText(info.getDspText());
												adView.skipProgress.setMax(5000);
												//倒计时
												countDownTimer = new CountDownTimer(5000,50) {
													@Override
													public void onTick(long millisUntilFinished) {
														adView.skipProgress.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished)));
													}

													@Override
													public void onFinish() {
														adView.skipProgress.setProgress(0);
														if(callback!=null){
															callback.onNext();
														}
													}
												};
												adView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														handleClick(exposeParams, info, callback);
													}
												});
												adView.skipProgress.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														if(callback!=null){
															callback.onNext();
														}
														countDownTimer.pause();
													}
												});
												//显示倒计时
												if (fallback) {
													countDownTimer.start();
													adView.skipProgress.setVisibility(View.VISIBLE);
												} else {
													adView.skipProgress.setVisibility(View.INVISIBLE);
												}
											}
										});
									} else {
										adView.post(new Runnable() {
											@Override
											public void run() {
												if (fallback) {
													startFallbackTimer(callback);
												}
											}
										});

									}
								}
							});
						}
					}else if (!TextUtils.isEmpty(info.getSubtitle())) {
						// A plain image has no download step; it is shown only when
						// showCachedImage yields a path.
						Logger.info("Open===展示图片或者gif广告");
                        callback.onLoadComplete(new ShareDataBean(info.getSubtitle(), info.getAuthor()));
						AdDownloadManager.getInstance().showCachedImage(info.getSubtitle(), cacheDir.getAbsolutePath(), new AdDownloadManager.PathCallback() {
							@Override
							public void onPathReady(final String path) {
								if (!TextUtils.isEmpty(path)) {
									adView.post(new Runnable() {
										@Override
										public void run() {
											Logger.debug("Open===图片或者gif展示上报");
											// The show report for a plain image carries no
											// "shooting" field at all.
											if(exposeParams.containsKey("shooting")){
												exposeParams.remove("shooting");
											}
											ExposeTracker.getInstance().exposeShow(exposeParams);
											adView.showImage(path);
											// 设置dsp文案信息
											adView.setDspText(info.getDspText());
											// Image ads count down 3000 ms, against 5000 ms for
											// video and HTML ads.
											adView.skipProgress.setMax(3000);
											countDownTimer = new CountDownTimer(3000,50) {
												@Override
												public void onTick(long millisUntilFinished) {
													adView.skipProgress.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished)));
												}

												@Override
												public void onFinish() {
													adView.skipProgress.setProgress(0);
													if(callback!=null){
														callback.onNext();
													}
												}
											};
											adView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													handleClick(exposeParams, info, callback);
												}
											});
											adView.skipProgress.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													if(callback!=null){
														callback.onNext();
													}
													countDownTimer.pause();
												}
											});
											//显示倒计时
											if (fallback) {
												countDownTimer.start();
												adView.skipProgress.setVisibility(View.VISIBLE);
											} else {
												adView.skipProgress.setVisibility(View.INVISIBLE);
											}
										}
									});
								} else {
									adView.post(new Runnable() {
										@Override
										public void run() {
											if (fallback) {
												startFallbackTimer(callback);
											}
										}
									});

								}
							}
						});
					} else {
						// None of the three fields is set, so nothing is shown; the no-ad report
						// above may also have been sent.
						Logger.info(" 空广告");
						if (fallback) {
							startFallbackTimer(callback);
						}
					}
				}
			}, 7);
		} catch (Exception e) {
			//不走兜底
			callback.onNext();
			// A failure while building or sending the request moves on at once, whatever fallback
			// is.
			Logger.error(e);
		}
	}

	/**
	 * Extracts zipFile into location, creating the folder first; each entry is written under
	 * location by its own relative name, overwriting a file that is already there.
	 */
	public static void unzip(String zipFile,String location) throws Exception {

		File f = new File(location);
		if(!f.isDirectory()) {
			f.mkdirs();
		}
		// 解压目标必须位于该目录之内
		String canonicalLocation = f.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze = null;
			// j only numbers entries in the debug log.
			int j=0;
			while ((ze = zin.getNextEntry()) != null) {
				j++;
				String path = ze.getName();
				Logger.debug("tf---"+j+"="+path);

				if (ze.isDirectory()) {
					// Directory entry names end in "/", which is dropped before the folder is
					// made.
					path = path.substring(0, path.length() - 1);
					File unzipFile = new File(location + File.separator + path);
					// With location /c/a, an entry "../b/x" resolves to /c/b/x, fails the prefix
					// test and is skipped; the trailing separator in canonicalLocation also stops
					// /c/ab from passing.
					if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
						continue;
					}
					unzipFile.mkdirs();
				} else {
					File unzipFile = new File(location + File.separator + path);
					if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
						continue;
					}
					// An archive need not list a file's folders as entries of their own.
					unzipFile.getParentFile().mkdirs();
					unzipFile.createNewFile();
					FileOutputStream fout = new FileOutputStream(unzipFile);
					try {
						int size;
						byte[] buffer = new byte[1024];
						// zin.read returns -1 at the end of the current entry, not the whole
						// archive, so each file gets only its own bytes; both streams are closed
						// in finally blocks even when a write fails.
						while( (size = zin.read(buffer)) != -1 ){
							fout.write(buffer, 0, size);
							fout.flush();
						}
					} finally {
						fout.close();
					}
				} //if else end

			} //while end
		} finally {
			zin.close();
		}
	}

	/** Removes a folder and everything in it. */
	private static void deleteDir(File dir) {
		// listFiles is null for a plain file or an unreadable folder, which ends the recursion;
		// children go first because File.delete fails on a folder that still has contents.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}




	/**
	 * A 2-second timer with 1-second ticks that do nothing; onFinish calls onNext. It replaces
	 * countDownTimer, so a later pause or cancel acts on this timer.
	 */
	public void startFallbackTimer(final OpenAdCallBack listener) {
		countDownTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long l) {

			}

			@Override
			public void onFinish() {
				if(listener!=null){
					listener.onNext();
				}
			}
		};
		countDownTimer.start();
	}


	/**
	 * 通过设备信息 构建请求url
	 */
	private String buildRequestUrl(HashMap<String, String> params) {
		// joinQueryParams receives a clone, so the caller's map is left unchanged.
		return appendDeviceInfo(AdUtils.joinQueryParams((HashMap<String, String>)params.clone()));
	}

	/**
	 * 通过全局参数 附加请求url
	 */
	private String appendDeviceInfo(String url) {
		// A null url comes back unchanged. Otherwise sys joins "Android" and the release number,
		// for example "Android" plus "10" gives sys=Android10.
		if (url != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(url);

			sb.append("&sys=Android");
			sb.append(Build.VERSION.RELEASE);
			sb.append("&pn=");
			sb.append(DeviceUtil.getInstance().getDeviceModel());
			sb.append("&nets=");
			sb.append(AdUtils.getNetworkType());
			sb.append("&supplyid=");
			sb.append(Const.SUPPLIY_ID);
			sb.append("&appid=");
			sb.append(Const.APPID);
			sb.append("&sv=");
			sb.append("Android" + AdUtils.getAppVersion());
			sb.append("&scs=");
			sb.append(AdUtils.getScreenSize());
			sb.append("&timetag=");
			sb.append(System.currentTimeMillis());
			sb.append("&mac=");
			sb.append(AdUtils.getMacAddress());

			sb.append("&density=");
			sb.append(AdUtils.getDensity());

			// An exception while reading IMEI or IMSI is logged and the rest is still appended;
			// any key written before the throw stays in the URL.
			try {
				sb.append("&imei=");
				sb.append(DeviceUtil.getInstance().getIMEI());
				sb.append("&imsi=");
				sb.append(DeviceUtil.getInstance().getImsi());
			} catch (Exception e) {
				Logger.error(e);
			}

			sb.append("&AndroidID=");
			sb.append(AdUtils.getAndroidId());

			try {
				sb.append("&carrier=");
				// Only the carrier name is URL-encoded; the other values are appended as they
				// come.
				sb.append(URLEncoder.encode(AdUtils.getSimOperatorName(), "utf-8"));
			} catch (Exception e) {
				Logger.error(e);
			}

			sb.append("&appv=");
			// appv is the bare app version, while sv above carries it with an "Android" prefix.
			sb.append(AdUtils.getAppVersion());
			return sb.toString();
		}
		return url;
	}

	private void handleClick(Map params, AdExtInfo info,final OpenAdCallBack listener) {
		if (!TextUtils.isEmpty(info.getSource())) {
			if(listener!=null){
				listener.onNext();
			}
			countDownTimer.pause();
			try {
				ExposeTracker.getInstance().exposeClick(params,info.getClickUrls());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sohunews://pr/"+info.getSource()));
				//标记来源于开屏
				intent.putExtra("from", "loading");
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity;
				// a failure, such as no app handling the link, is only logged.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Only pauses the countdown; the view stays in its parent.
	 */
	@Override
	public void onDestory() {
		if (countDownTimer != null){
			countDownTimer.pause();
		}
	}

	/**
	 * Cancels the countdown and pauses the video; resumeAd is its counterpart, using scheduleTick
	 * and resumeVideo.
	 */
	@Override
	public void pauseAd() {
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
		if (adView !=null){
			adView.pauseVideo();
		}
	}

	@Override
	public void resumeAd() {
		if(countDownTimer != null){
			countDownTimer.scheduleTick();
		}
		if (adView !=null){
			adView.resumeVideo();
		}
	}

	/**
	 * The video is paused only while the countdown still has time left, so nothing changes once
	 * the ad has finished; the timer itself is left as it is.
	 */
	@Override
	public void onPause() {
		if (adView != null && countDownTimer != null && countDownTimer.hasTimeLeft()) {
			adView.pauseVideo();

		}
	}

	@Override
	public void onResume() {
		if (adView != null && countDownTimer != null && countDownTimer.hasTimeLeft()) {
			adView.resumeVideo();
		}
	}

	/**
	 * A new map per result. apid 12224 matches the itemspaceid sent in the request; appchn, cid
	 * and gbcode come from the component, and null values are stored as they are.
	 */
	private Map<String,String> buildExposeParams(AdRequestComponent component, AdExtInfo info){
		Map<String,String> exposeParams = new HashMap<>();
		exposeParams.put("mkey", info.getMkey());
		exposeParams.put("impid", info.getImpid());
		exposeParams.put("position", info.getPosition());
		exposeParams.put("apid", "12224");
		exposeParams.put("viewmonitor", info.getViewMonitor());
		exposeParams.put("clickmonitor", info.getClickMonitor());
		exposeParams.put("h", Const.H);
		exposeParams.put("adp_type", "1");
		exposeParams.put("appchn", component.getAppchn());
		exposeParams.put("cid",component.getCid());
		exposeParams.put("gbcode", component.getGbcode());
		return exposeParams;
	}
}
