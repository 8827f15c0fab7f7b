/*
 * Forwards debug text under a fixed tag to Logger.debugTag, and passes throwables to
 * Logger.printException unchanged.
 */
package com.sohu.adsdk.commonutil;

import com.sohu.news.ads.sdk.log.Logger;

/**
 * 公共工具模块的日志，随SDK日志开关
 */
public class LogUtil {
    private static final String TAG = "AdsCommonUtil";

    public static void d(String msg) {
        Logger.debugTag(TAG, msg);
    }

    public static void printeException(Throwable e) {
        Logger.printException(e);
    }
}
