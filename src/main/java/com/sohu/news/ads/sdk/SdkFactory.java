/*
 * Provides the single entry point of the ads SDK: a lazily created singleton whose prepare call
 * starts a background thread that sets up utility, download, cache, network and tracking services,
 * then sets the static prepared flag. Every method that hands out a loader or tracker first checks
 * that flag and, while it is false, waits on the singleton's monitor; the init thread ends those
 * waits with notifyAll. Most setters write straight into static fields of Const, so their effect
 * is global across loaders. A connectivity receiver registered by the first prepare starts or
 * stops open-ad predownloads as the network switches between WiFi and mobile.
 */
package com.sohu.news.ads.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.adsdk.commonutil.DeviceUtil;
import com.sohu.adsdk.commonutil.NetUtil;
import com.sohu.adsdk.commonutil.PermissionUtil;
import com.sohu.adsdk.commonutil.SystemUtil;
import com.sohu.adsdk.coreservice.networkservice.SohuADNetWorkService;
import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.upload.UploadPostData;
import com.sohu.adsdk.webview.utils.SohuWebViewConst;
import com.sohu.news.ads.display.JsonAdsLoader;
import com.sohu.news.ads.display.ExposeTracker;
import com.sohu.news.ads.display.DisplayAdsLoader;
import com.sohu.news.ads.display.iterface.IDisplayLoader;
import com.sohu.news.ads.display.iterface.IJsonAdsLoader;
import com.sohu.news.ads.display.iterface.ITracking;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.core.AdsLoader;
import com.sohu.news.ads.sdk.core.BannerAdLoader;
import com.sohu.news.ads.sdk.core.OpenAdLoader;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.PlayerController;
import com.sohu.news.ads.sdk.helper.PreDownloader;
import com.sohu.news.ads.sdk.iterface.IBannerAdLoader;
import com.sohu.news.ads.sdk.iterface.ILoader;
import com.sohu.news.ads.sdk.iterface.IOpenLoader;
import com.sohu.news.ads.sdk.res.Const;

import java.io.File;

/**
 * Sdk环境工厂，用于建立各类Loader
 */
public class SdkFactory {
    /**
     * Created by the first getInstance call. It is both the lock and the wait/notify target for
     * every synchronized block in this class.
     */
    private static SdkFactory instance = null;

    /**
     * Read without the lock by the fast path of each factory method. It is set only inside the
     * init thread while that thread holds the singleton's monitor, and nothing in this class
     * resets it once it is true.
     */
    private static boolean prepared = false; // 是否准备好了. 为了多线程异步启动

    /** The connectivity receiver is registered once, on the application context. */
    private static boolean receiverRegistered = false;

    /**
     * Holds the last value passed to setTrackingDebug; only that method reads it.
     */
    private boolean trackingDebug = false;//Tracking非正式数据
    /**
     * Holds the formal tracking URL while debug mode is on and is null otherwise, which lets
     * setTrackingDebug restore the URL exactly once.
     */
    private String formalTrackingUrl = null;//切到测试地址前的正式地址
    
    /**
     * WiFi starts the open-ad predownload, mobile data stops downloading, and no usable network
     * only logs. Other network types fall through both branches and do nothing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {  
        @Override 
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {  
                ConnectivityManager connectivityManager = (ConnectivityManager) context 
                        .getSystemService(Context.CONNECTIVITY_SERVICE);  
                NetworkInfo networkInfo = connectivityManager  
                        .getActiveNetworkInfo();  
                // A null active network means there is no connection at all, while isAvailable
                // rules out a network that exists but cannot be used.
                if (networkInfo != null && networkInfo.isAvailable()) { 
                    // Compares the network type with the ConnectivityManager constants.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { 
                    	Logger.info("WiFi网络");
                    	AdDownloadManager.getInstance().startOpenPreDownload();
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { 
                    	Logger.info("3g网络 ");
                    	AdDownloadManager.getInstance().stopDownload();
                    }  
                } else {  
                	Logger.info("wu网络");
                }  
            }  
        }  
    }; 

    /**
     * Private, so the only instance comes from getInstance.
     */
    private SdkFactory() {
    }

    /**
     * 获取SdkFactory单实例
     *
     * @return SDKFactory
     */
    public static synchronized SdkFactory getInstance() {
        // The check runs under the class lock, so concurrent first calls still create one
        // instance.
        if (instance == null) {
            instance = new SdkFactory();

            // The presence of this file in external storage switches on both SDK logging and
            // tracking logging. The check happens once, at creation, and the file's content is
            // never read.
            File debugFile = new File(
                    Environment.getExternalStorageDirectory(), "debug9.txt");
            if (debugFile.exists()) {
                Logger.setLogEnabled(true);
                TrackingManager.getInstance().setLogStatus(true);
            }
        }
        return instance;
    }

    /**
     * 获取Sdk版本号
     *
     * @return sdk 版本号
     */
    public static String getVersion() {
        return Const.SDK_VERSION;
    }

    /**
     * 设置APP版本
     *
     * @param appv APP版本
     */
    public void setAppVersion(String appv) {
        // Stored in a static field, so the value is shared by everything in the SDK that reads
        // Const.APPV.
        Const.APPV = appv;
        Logger.debug("sdk setAppVersion done========appv==" + appv);
    }

    /**
     * Stores the value in the static Const.H, which is shared across the SDK.
     */
    public void setH(String h) {
        Const.H = h;
    }



    /**
     * 建立Tracking追踪器，（如果SDK还没完成初始化，最多等待1秒）
     *
     * @return Tracking追踪器
     */
    public ITracking getTracking() {
        // Once prepared is true, the lock is skipped entirely. Otherwise the caller waits at most
        // 1000 ms and then returns the tracker whether or not init has finished. For example, if
        // prepare was never called, the caller stalls about one second and still gets the tracker.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk getTracking wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        // wait releases the monitor so the init thread can take it. When the wait
                        // ends, whether by notifyAll or by timeout, the caller must retake the
                        // monitor, so it cannot return while init still holds the lock. An
                        // interrupt lands in the catch and makes the method return null.
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk getTracking Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk getTracking isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk getTracking done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));

        // Returns a shared singleton tracker rather than a new object per call.
        return ExposeTracker.getInstance();
    }

    /**
     * 建立展示广告Loader，（如果SDK还没完成初始化，最多等待1秒）
     *
     * @return {@link IDisplayLoader}
     * @throws SdkException 异常
     */
    public IDisplayLoader createDisplayLoader() throws SdkException {
        // Uses the same wait pattern as getTracking and returns the shared DisplayAdsLoader
        // singleton, or null if the wait is interrupted. Nothing in this body throws the declared
        // SdkException.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk createDisplayLoader wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk createDisplayLoader Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk createDisplayLoader isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk createDisplayLoader done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));
        return DisplayAdsLoader.getInstance();
    }

    //数据生成Loader，（如果SDK还没完成初始化，最多等待1秒）
    public IJsonAdsLoader createJsonAdsLoader() throws SdkException {
        // Uses the same wait pattern as getTracking and returns the shared JsonAdsLoader
        // singleton, or null on interrupt.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk createJsonAdsLoader wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk createJsonAdsLoader Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk createJsonAdsLoader isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk createJsonAdsLoader done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));
        return JsonAdsLoader.getInstance();
    }

    /**
     * 建立广告请求Loader，（如果SDK还没完成初始化，最多等待1秒）
     *
     * @param context android上下文对象
     * @return {@link ILoader}
     * @throws SdkException 异常
     */
    public ILoader createAdsLoader(Context context) throws SdkException {
        // Unlike the display and JSON loaders, a new AdsLoader is built with the given context on
        // every call.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk createAdsLoader wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk createAdsLoader Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk createAdsLoader isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk createAdsLoader done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));
        return new AdsLoader(context);
    }

    /**
     * 建立开屏广告Loader，（如果SDK还没完成初始化，最多等待1秒）
     *
     * @param context android上下文对象
     * @return {@link IOpenLoader}
     * @throws SdkException 异常
     */
    public IOpenLoader createOpenLoader(Context context) throws SdkException {
        // Logs with the createAdsLoader text, then returns a fresh OpenAdLoader per call, or null
        // if interrupted while waiting.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk createAdsLoader wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk createAdsLoader Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk createAdsLoader isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk createAdsLoader done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));
        return new OpenAdLoader(context);
    }

    /**
     * 建立Banner广告Loader，（如果SDK还没完成初始化，最多等待1秒）
     *
     * @return {@link IBannerAdLoader}
     */
    public IBannerAdLoader createBannerAdLoader() {
        // Declares no exception. After the same wait as the other factory methods, it builds a new
        // BannerAdLoader on every call.
        long startTime = System.currentTimeMillis();
        if (!prepared) {
            synchronized (instance) {
                if (!prepared) {
                    Logger.debug("sdk createAdsLoader wait=========curr thread=="
                            + Thread.currentThread().getName());
                    try {
                        instance.wait(1000);
                    } catch (Exception e) {
                        Logger.debug("sdk createAdsLoader Exception======"
                                + e.getMessage());
                        return null;
                    }
                } else {
                    Logger.debug("sdk createAdsLoader isPrepared true=========curr thread=="
                            + Thread.currentThread().getName());
                }
            }
        }
        Logger.debug("sdk createAdsLoader done=========curr thread=="
                + Thread.currentThread().getName() + "====time=="
                + (System.currentTimeMillis() - startTime));
        return new BannerAdLoader();
    }

    /**
     * 准备SDK环境，该函数需要在所有SDK方法前调用
     *
     * @param context   android上下文对象
     * @param appId     应用ID
     * @param preDownloadOpen  开屏预下载参数，非空时生效
     */
    public void prepare(final Context context, String appId,
                        String preDownloadOpen) {
    	// A null or empty value leaves the previous Const.preDownloadOpen in place, so a later
    	// call cannot clear it.
    	if (!TextUtils.isEmpty(preDownloadOpen)) {
        	Const.preDownloadOpen = preDownloadOpen;
		}
    	Log.d("SdkFactory", "sdk-seri=20170726-1016");
    	
        // Taking the lock makes the APPID update and the prepared check atomic with respect to
        // other prepare calls and to waiting factory methods.
        synchronized (instance) {
            Logger.debug("sdk prepare开始======Adverst SDK For "
                    + appId + " Version:" + Const.SDK_VERSION);
            if (!TextUtils.isEmpty(appId)) {
                Const.APPID = appId;
            }

            final long startTime = System.currentTimeMillis();
            // Each prepare call made before init finishes starts its own thread. The prepared
            // check inside the thread keeps the work from running twice.
            if (!prepared) {
                Thread initThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The monitor is held for the whole init. A factory method that reaches
                        // its synchronized block meanwhile blocks until init ends, and then sees
                        // prepared already true.
                        synchronized (instance) {
                            // 两次prepare几乎同时调用时，后一个线程不再初始化
                            if (prepared) return;
                            try {
                            	AdUtils.init(context);
                            	
                            	PlayerController.init(context);

                                // 初始化缓存服务
                                UploadPostData.init(context);
                                
                                // The download manager is given the context before
                                // cleanInvalidFiles runs and before PreDownloader uses it below.
                                AdDownloadManager.getInstance().init(context);
                                AdDownloadManager.getInstance().cleanInvalidFiles();
                                
                                // Each of the four ad cache directories is trimmed with the same
                                // limit argument.
                                AdUtils.trimCache(AdUtils.getOpenCacheDir(), 30);
                                AdUtils.trimCache(AdUtils.getOadCacheDir(), 30);
                                AdUtils.trimCache(AdUtils.getPadCacheDir(), 30);
                                AdUtils.trimCache(AdUtils.getBadCacheDir(), 30);
                                //初始化设备号
                                DeviceUtil.getInstance().init(context);
                                // 初始化网络
                                NetUtil.init(context);
                                // 初始化SystemUtil
                                SystemUtil.init(context);
                                // 初始化Permission
                                PermissionUtil.init(context);
                                // 初始化网络服务
                                SohuADNetWorkService.intNetWorkService(context);
                                // tracking
                                TrackingManager.getInstance().init(context);
                                // 设置userAgent
                                TrackingManager.getInstance().setUserAgent(
                                        Const.UserAgent);

                                // Retries earlier failed tracking uploads, placed after init and
                                // setUserAgent on the same manager.
                                TrackingManager.getInstance().uploadFaile();

                                //这里将UserAgent付给搜狐的WebView，供H5使用
                                SohuWebViewConst.UserAgent = Const.UserAgent;

                                // Set before PreDownloader.preDownload, so an exception from that call
                                // still leaves the SDK marked as prepared.
                                prepared = true;
                                PreDownloader.preDownload();
                                Logger.debug("sdk prepare结束 curr thread===="
                                        + Thread.currentThread().getName()
                                        + "======Adverst SDK For News"
                                        + " Version:" + Const.SDK_VERSION
                                        + "   time="
                                        + (System.currentTimeMillis() - startTime));
                            } catch (Exception e) {
                                // An exception thrown before prepared is set leaves the flag
                                // false, so a later prepare call runs the whole init again.
                                Logger.debug("sdk prepare Exception in thread======"
                                        + e.getMessage());
                            }
                            // Runs on success and failure alike, so waiting factory methods wake
                            // and hand out loaders even if init threw. The early return above
                            // skips it, but in that case an earlier run already set prepared and
                            // notified.
                            instance.notifyAll();
                        }
                    }
                });
                // prepare returns at once, and init completes on this thread in the background.
                initThread.start();
            } else {
                Logger.debug("sdk prepare结束======Adverst SDK For News"
                        + " Version:" + Const.SDK_VERSION + "   time="
                        + (System.currentTimeMillis() - startTime));
            }
        }
       
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
        // Only the first prepare call registers, on the application context, so no activity is held.
        if (!receiverRegistered) {
            receiverRegistered = true;
            context.getApplicationContext().registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Retries failed tracking uploads without a full prepare, setting up only AdUtils and
     * TrackingManager. A null context does nothing, and any exception is logged, not thrown.
     */
    public void uploadFailed(Context context) {
        if (context != null) {
            try {
                Logger.debug("sdk uploadFailed done=========");
                AdUtils.init(context);
                // tracking
                TrackingManager.getInstance().init(context);
                // 设置userAgent
                TrackingManager.getInstance().setUserAgent(Const.UserAgent);

                TrackingManager.getInstance().uploadFaile();
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    /**
     * 当wifi状态切换时调用
     */
    public void onWifiStateChanged() {
    }

    /**
     * 已废弃，不执行任何操作
     */
    @Deprecated
    public void destory() {
    	
    }

    /**
     * 设置是否模拟点击
     *
     * @param isPerformClick 模拟点击开关
     */
    public void setSDKPerformClick(boolean isPerformClick) {
        // Global switch stored in Const, so it is shared by every loader.
        Const.isPerformClick = isPerformClick;
    }

    /**
     * tracking 日志开关
     *
     * @param isDebug true 数据走测试日志，false 数据走正式日志
     */
    public void setTrackingDebug(boolean isDebug) {
        // Example: with formal URL F, passing true saves F and points Const at the debug URL. A
        // second true keeps F instead of saving the debug URL. Passing false then restores F and
        // clears the saved copy, and a false with nothing saved changes nothing.
        trackingDebug = isDebug;
        // true keeps the formal URL and switches to the debug one; false puts the formal URL back.
        if (trackingDebug) {
            if (formalTrackingUrl == null) {
                formalTrackingUrl = Const.NEWS_TRACKING_URL;
            }
            Const.NEWS_TRACKING_URL = Const.NEWS_DEBUG_TRACKING_URL;
        } else if (formalTrackingUrl != null) {
            Const.NEWS_TRACKING_URL = formalTrackingUrl;
            formalTrackingUrl = null;
        }
    }

    /**
     * The debug file overrides the argument. If it exists, both SDK logging and tracking logging
     * are switched on whatever isDebug is. Otherwise only SDK logging follows isDebug, and the
     * tracking log status keeps its last value.
     */
    public void setDebugLogStatus(boolean isDebug) {
        File debugFile = new File(Environment.getExternalStorageDirectory(),
                "debug9.txt");
        if (debugFile.exists()) {
            Logger.setLogEnabled(true);
            TrackingManager.getInstance().setLogStatus(true);
        } else {
            Logger.setLogEnabled(isDebug);
        }
    }
}
