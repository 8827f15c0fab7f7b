/*
 * Shared constants and process-wide flags for the SDK. The final fields are fixed, while the many
 * non-final static fields are global state: any class can change the timeouts, URLs, flags and
 * identifiers, and every reader sees the change. Nothing here synchronizes access to them.
 */
package com.sohu.news.ads.sdk.res;

public class Const {
    /**
     * A second, final version string, separate from the changeable SDK_VERSION below; the two are
     * independent and may differ.
     */
    public final static String _SDK_VERSION_ = "1.1.5";
    public final static String AD_LIVE_URL = "";
    public final static String DOWNLOADCLICK_URL = "";
    /**
     * Mutable pair: TimeOut starts at 1000 and TimeOutStart at 0 until code elsewhere sets it.
     */
    public static int TimeOut = 1000;
    public static long TimeOutStart = 0;
    public static String SDK_VERSION = "2.1.0.0";
    public static String H = "unknow";
    public static String VIDEO_AD_LIVE_URL = "";
    public static String VIDEO_AD_LIVE_URL_HTTPS = "";
    public static String VIDEO_PASSPORT_URL = "";
    public static String VIDEO_PASSPORT_URL_HTTPS = "";
    public static String NEWS_REQUEST_URL = "";
    public static String NEWS_REQUEST_URL_APPSCREEN = "http://s.adserver.example/appscreen/";
    public static String NEWS_REQUEST_URL_HTTPS = "";
    public static String NEWS_TRACKING_URL = "";
    public static String NEWS_TRACKING_URL_HTTPS = "";
    public static String NEWS_DEBUG_TRACKING_URL = "http://i.adserver.example/countout_test/";
    public static String NEWS_DEBUG_TRACKING_URL_HTTPS = "https://i.adserver.example/countout_test/";
    /**
     * Flags that default to true or false here and are meant to be flipped at run time; their
     * values persist for the life of the process.
     */
    public static boolean isForward = true;
    public static boolean isDownload = true;
    public static boolean adClicked = false;
    public static boolean showCountDown = true;
    public static boolean isContinuePlay = false;
    public static boolean isPerformClick = true;
    public static int playingPosition = 0;
    public static String APPID = "news";
    public static String APPV = "";
    public static String SUPPLIY_ID = "0";
    public static String FILE_ADS = "ads";
    public static String FILE_TURN = "turn";
    public static int MAX_TURN_NUM = 10000;
    /**
     * Computed once, when the class is initialized, from the value SDK_VERSION has at that moment.
     * Assigning SDK_VERSION later does not update this string.
     */
    public static final String UserAgent=""+Const.SDK_VERSION;
    public static String preDownloadOpen = "";

    public static String DOWNLOAD_APPID = "download_appid";
    public static String DOWNLOAD_VP = "";
    public static String DOWNLOAD_REPORT_URL = "http://download.example/cd?";


    public static String DOWNLOAD_URL = "download_url";
    public static String DOWNLOAD_SIZE = "size";
    public static String DOWNLOAD_ICON = "icon";
    public static String DOWNLOAD_TITLE = "title";
    public static String DOWNLOAD_TEXT = "text";

    /**
     * A week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, which fits in an int.
     */
    public static final int OAD_TIMEOUT = 604800000; //一个星期
    public static final long PAUSE_INTERVAL = 60480000;
    public static final long OPENIMG_INTERVAL = 2592000;

    public static final int NET_TIMEOUT = 3000;

    /**
     * Two distinct int codes, 0 and 1; code that compares against them must use these names rather
     * than the raw numbers.
     */
    public static final int SPECIALAD = 0;
    public static final int UNSPECIALAD = 1;
}
