package com.sohu.news.ads.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.adsdk.webview.bean.ActionInfo;
import com.sohu.adsdk.webview.utils.ActionUtil;
import com.sohu.news.advertisement.R;
import com.sohu.news.ads.sdk.download.DownloadManager;
import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.download2.ImageLoader;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.HalfBrowseManager;
import com.sohu.news.ads.sdk.iterface.IBannerAdListener;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.res.AdConfig;
import com.sohu.news.ads.sdk.res.Const;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnPreDrawListener so the impression check runs before each draw of the banner image
 * until onPreDraw removes it.
 */
public class BannerAdView implements ViewTreeObserver.OnPreDrawListener {

    private View rootView;
    private ImageView bannerImage;
    private TextView adTextView;
    private ImageView nightImage;
    private View contentLayout;
    private TextView altTextView;
    private TextView titleTextView;
    private TextView downloadButton;
    /**
     * Taken from AdUtils rather than the constructor argument; used for inflating, for resources
     * and for every forwarding call.
     */
    private Context appContext;
    /**
     * The host group whose children are replaced by rootView once the image loads; its visibility
     * also gates the impression check.
     */
    private ViewGroup container;
    /**
     * True while the av impression for the current show call is still unsent. show sets it back to
     * true, and onPreDraw sets it to false when it reports.
     */
    private boolean avExposed = true;
    /**
     * Kept separately from appContext because the non-WiFi confirm dialog is built with the
     * caller's context.
     */
    private Context hostContext;
    /**
     * Optional. When it is null, action 4 falls back to the same forwarder as action 2.
     */
    private HalfBrowseManager halfBrowseListener;
    /**
     * 广告配置信息
     */
    private AdCommon adData;

    public BannerAdView(Context context, ViewGroup container) {
        appContext = AdUtils.getContext();
        hostContext = context;
        this.container = container;
    }

    public void setHalfBrowseListener(HalfBrowseManager halfBrowseManager) {
        halfBrowseListener = halfBrowseManager;
    }

    /**
     * Picks a layout by ad type: picturetxtdesc gets the download layout and its button,
     * picturetxt gets the picture-with-text layout, and an empty or any other type gets the plain
     * picture layout. Views that the chosen layout lacks come back null from findViewById, which
     * is why they are null-checked here and in show. Exceptions are only logged.
     */
    private void inflateLayout(boolean isNight) {
        try {
            String type = adData.getType();
            if (TextUtils.isEmpty(type)) {
                rootView = View.inflate(appContext, R.layout.view_banner_pic, null);
            } else if (type.equals("picturetxtdesc")) {// 下载
                rootView = View.inflate(appContext, R.layout.view_banner_download,
                        null);
                downloadButton = (TextView) rootView.findViewById(R.id.banner_download_bt);
            } else if (adData.getType().equals("picturetxt")) {

                rootView = View.inflate(appContext, R.layout.view_banner_pic_text,
                        null);
            } else {
                rootView = View.inflate(appContext, R.layout.view_banner_pic, null);
            }

            adTextView = (TextView) rootView.findViewById(R.id.banner_ad_text);
            nightImage = (ImageView) rootView.findViewById(R.id.banner_iv_night);
            contentLayout = rootView.findViewById(R.id.banner_content);
            altTextView = (TextView) rootView.findViewById(R.id.banner_ad_alttext);
            titleTextView = (TextView) rootView.findViewById(R.id.banner_ad_titletext);
            bannerImage = (ImageView) rootView.findViewById(R.id.banner_iv);

            // The root stays hidden until show makes it visible, and it only joins the container
            // after the image has loaded.
            rootView.setVisibility(View.GONE);

            // Night mode recolors the two texts, shows the night overlay, and restyles the
            // download button and root background; day mode keeps the layout's own colors.
            if (isNight) {
                if (altTextView != null) {
                    altTextView.setTextColor(appContext.getResources().getColor(R.color.video_tab_banner_ad_alttext_night));
                }
                if (titleTextView != null) {
                    titleTextView.setTextColor(appContext.getResources().getColor(R.color.video_tab_banner_ad_titletext_night));
                }
                if (nightImage != null) {
                    nightImage.setVisibility(View.VISIBLE);
                }
                if (downloadButton != null) {
                    downloadButton.setBackgroundResource(R.drawable.button_download_round_night);
                    downloadButton.setTextColor(appContext.getResources().getColor(R.color.video_tab_downloadtext_night));
                }
                if (rootView != null) {
                    rootView.setBackgroundColor(appContext.getResources().getColor(R.color.video_tab_banner_ad_bg));
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Must run on the UI thread because it inflates views and touches their observers. adData has
     * to be stored before inflateLayout, which reads its type. The pre-draw listener is removed
     * before it is added so it is registered at most once on that image's observer.
     */
    public void show(AdCommon adData, boolean isNight, final IBannerAdListener listener) {
        try {
            this.adData = adData;
            inflateLayout(isNight);
            // Re-arms the one-time av report for this ad.
            avExposed = true;
            rootView.setVisibility(View.VISIBLE);
            bannerImage.getViewTreeObserver().removeOnPreDrawListener(this);
            bannerImage.getViewTreeObserver().addOnPreDrawListener(this);
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBannerClick();
                }
            });
            // The image loads asynchronously, so the texts below are set on rootView whether or
            // not the callback has attached it yet.
            loadAdResources(listener);

            if (adTextView != null) {
                adTextView.setText(adData.getDspResource()
                        + AdConfig.DSP_TEXT_SUFFIX);
            }
            if (altTextView != null) {
                altTextView.setText(adData.getAltText());
            }
            if (titleTextView != null) {
                titleTextView.setText(adData.getTitleText());
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    private void loadAdResources(final IBannerAdListener listener) {
        ImageLoader.getInstance().loadImage(adData.getStaticResource(), new ImageLoader.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitMap) {

                try {
                    if (bitMap != null && bannerImage != null) {
                        bannerImage.setImageBitmap(bitMap);
                        // Clears whatever the container held before, so only this banner is shown
                        // in it.
                        container.removeAllViews();
                        container.addView(rootView);

                        listener.onBannerAdShow();
                        Logger.debug("BannerView2 imageView.setBitmap");
                    } else {
                        listener.onError("");
                        Logger.debug("BannerView2 bitmap/imageView is null=====");
                    }
                } catch (Exception e) {
                    Logger.printException(e);
                    listener.onError("");
                }
            }

            @Override
            public void onFail() {
                listener.onError("");
            }
        });

        if (!TextUtils.isEmpty(adData.getClickThrough()) && adData.getClickThrough().startsWith("shdownload://")) {
            final String url = adData.getClickThrough();
            try {
                Uri uri = Uri.parse(url);
                final String queryParameter = uri.getQueryParameter("icon");
                if (!TextUtils.isEmpty(queryParameter)) {
                    // downloadFile is called from the shared thread pool rather than the caller's
                    // thread. All three callbacks are empty, so the only effect is the file
                    // written to the download directory.
                    new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                Logger.debug("BannerView2 downloadFile imgUrl = " + queryParameter);
                                Downloader.getInstance().downloadFile(queryParameter, AdUtils.getDownloadDirectory(), AdUtils.getHashedFileName(queryParameter), new Downloader.DownloadCallback() {

                                    @Override
                                    public void onSuccess(String path) {
                                    }

                                    @Override
                                    public void onLength(String length) {
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                            } catch (Exception e) {
                                Logger.printException(e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    /**
     * Clicks are ignored until adData is set and whenever AdUtils.canClick returns false. Click
     * tracking is saved before navigation, so it is recorded even if handling the click-through
     * fails. A click-through that is blank after trimming records the click without navigating.
     */
    private void onBannerClick() {
        try {
            if (adData != null && AdUtils.canClick()) {
                Logger.debug("BannerView2 click上报====" + adData.getClickThrough());

                AdUtils.saveExposeTracking(adData.getClickTrackings(), Plugin_ExposeAdBoby.PAD,
                        Plugin_ExposeAction.EXPOSE_CLICK);

                if (!TextUtils.isEmpty(adData.getClickThrough().trim())) {
                    parseAction(appContext, adData.getClickThrough().trim());
                }
            }

        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public void parseAction(Context context, String forwardUrl) {

        try {
            if (forwardUrl.startsWith("shdownload://")) {
                // Final so the confirm callback can still read the map after this method has
                // returned.
                final Map<String, String> queryMap = new HashMap<String, String>();

                try {
                    Uri uri = Uri.parse(forwardUrl);
                    Set<String> keys = null;
                    // getQueryParameterNames exists only from API 16 (JELLY_BEAN), so older
                    // devices split the raw query by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        keys = uri.getQueryParameterNames();
                    } else {
                        keys = new LinkedHashSet<String>();
                        keys.clear();

                        String query = uri.getQuery();
                        if (query != null) {
                            // Splits on & and takes each key up to its first =, or the whole
                            // segment when it has no =. Example: for a=1&b&c=3 the keys are a (end
                            // 3, separator 1), then b (end 5; the next = is at 7, past end, so
                            // separator becomes 5), then c. The LinkedHashSet keeps first-seen
                            // order and drops repeated keys.
                            int start = 0;
                            do {
                                int next = query.indexOf('&', start);
                                int end = (next == -1) ? query.length() : next;

                                int separator = query.indexOf('=', start);
                                if (separator > end || separator == -1) {
                                    separator = end;
                                }

                                keys.add(query.substring(start, separator));
                                start = end + 1;
                            } while (start < query.length());

                        }
                        Logger.debug("parserAction  download   keys===" + keys.toString());
                    }
                    // Each key maps to the first decoded value that getQueryParameter returns for
                    // it.
                    for (String key : keys) {
                        queryMap.put(key, uri.getQueryParameter(key));
                    }
                    // On WiFi the download starts at once. Otherwise a ConfirmDialog shows a fixed
                    // notice, confirm starts the same download, and cancel does nothing.
                    if (AdUtils.isWifiConnected()) {

                        Logger.info("BannerView2 isWifiConnected true");
                        downloadAd(queryMap);
                    } else {
                        Logger.info("BannerView2 isWifiConnected false");
                        ConfirmDialog mDialog = new ConfirmDialog(hostContext);
                        mDialog.setNotifyText("\u5f53\u524d\u60a8\u5904\u4e8e\u975eWiFi\u72b6\u6001\uff0c\u5982\u679c\u7ee7\u7eed\u4e0b\u8f7d\uff0c\u60a8\u7684\u79fb\u52a8\u8fd0\u8425\u5546\u53ef\u80fd\u4f1a\u6536\u53d6\u989d\u5916\u8d39\u7528");
                        mDialog.setListener(new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                downloadAd(queryMap);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        mDialog.show();
                    }
                } catch (Exception e1) {
                    Logger.printException(e1);
                }

            } else if (forwardUrl.startsWith("sv://")) {

                ActionInfo actionInfo = ActionUtil.parserActionInfo(forwardUrl);
                // Any code other than 2, 3 or 4 opens the URL the same way as action 3.
                switch (actionInfo.action) {
                    case 2://优先搜狐内置浏览器

                        Logger.debug("BannerView2 parserAction   actionInfo.action=2   forwardUrl===" + forwardUrl);

                        ActionUtil.forwardBySoHuBrowse(appContext, actionInfo.url);
                        break;
                    case 3://优先第三方浏览器
                        Logger.debug("BannerView2 parserAction   actionInfo.action=3   forwardUrl===" + forwardUrl);

                        ActionUtil.forwardByThirdBrowse(appContext, actionInfo.url);
                        break;
                    case 4://半屏

                        Logger.debug("BannerView2 parserAction   actionInfo.action=4   forwardUrl===" + forwardUrl);
                        Logger.debug("BannerView2 parserAction  iHalfBrowse==" + halfBrowseListener);
                        // The URL must be set on the manager before forwardByHalfBrowse is called.
                        if (halfBrowseListener != null) {
                            halfBrowseListener.setForwardUrl(actionInfo.url);
                            halfBrowseListener.forwardByHalfBrowse(appContext);
                        } else {
                            Logger.debug("BannerView2 iHalfBrowse==null 打开内置浏览器");
                            ActionUtil.forwardBySoHuBrowse(appContext, actionInfo.url);
                        }
                        break;
                    default:
                        Logger.debug("BannerView2 parserAction   actionInfo.action=default   forwardUrl===" + forwardUrl);
                        ActionUtil.forwardByThirdBrowse(appContext, actionInfo.url);
                        break;
                }
            } else {
                // URLs with neither scheme, such as plain web links, use the same forwarder as
                // action 2.
                ActionUtil.forwardBySoHuBrowse(appContext, forwardUrl);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Does nothing for a null map. It copies the map so the caller's map stays unchanged; this
     * matters because the dialog's confirm callback reuses that map. The copy's DOWNLOAD_VP entry
     * is set to ds while buildDownloadUrl makes the URL saved as a download impression. The entry
     * is then overwritten with de before the copy goes to DownloadManager with the DOWNLOAD_URL
     * value, so the order of these steps must stay.
     */
    private void downloadAd(Map<String, String> queryMap) {
        if (queryMap != null) {
            try {

                String downloadUrl = queryMap.get(Const.DOWNLOAD_URL);
                Logger.verbose("download btn click");

                Map<String, String> bakMap = new HashMap<String, String>();
                bakMap.putAll(queryMap);
                bakMap.put(Const.DOWNLOAD_VP, "ds");

                TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DOWNLOAD,
                        AdUtils.buildDownloadUrl(bakMap), Plugin_VastTag.VAST_IMPRESSION,
                        Plugin_ExposeAction.EXPOSE_SHOW);

                bakMap.put(Const.DOWNLOAD_VP, "de");
                DownloadManager.getInstance(appContext, null).startDownload(
                        downloadUrl, bakMap, null);
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    /**
     * Runs before each draw while registered. If the container is visible and the image's top-left
     * screen coordinate is no greater than the display width and height, the listener removes
     * itself and saves the av tracking once. Example: on a 1080x1920 display, an image at (0,
     * 2100) waits for a later pass and reports once it reaches (0, 1500). A null or hidden
     * container removes the listener without reporting. The method always returns true, so drawing
     * is never cancelled.
     */
    @Override
    public boolean onPreDraw() {

        try {
            if (container != null && container.getVisibility() == View.VISIBLE) {
                DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
                int widthPixels = dm.widthPixels;
                int heightPixels = dm.heightPixels;
                int[] location = new int[2];
                bannerImage.getLocationOnScreen(location);
                if (location[0] <= widthPixels && location[1] <= heightPixels) {
                    bannerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Keeps the av report to a single one per show call.
                    if (avExposed) {
                        avExposed = false;
                        Logger.debug("BannerView2 showAd av上报=====");
                        AdUtils.saveExposeTracking(adData.getAvTrackings(), Plugin_ExposeAdBoby.PAD,
                                Plugin_ExposeAction.EXPOSE_SHOW);
                    }
                } else {
                    Logger.debug("BannerView2 onPreDrawListener=====" + location[0] + "/" + location[1] + "return true");
                }
            } else {
                bannerImage.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return true;
    }
}
