/*
 * Sends info lines to Logger.infoTag under the AdsDownload tag, and throwables to
 * Logger.printException unchanged.
 */
package com.sohu.news.ads.sdk.common;

import com.sohu.news.ads.sdk.log.Logger;

/**
 * 下载模块的日志，随SDK日志开关
 */
public class AdLogger {
    private static final String TAG = "AdsDownload";

    public static void info(String msg) {
        Logger.infoTag(TAG, msg);
    }

    public static void logException(Throwable e) {
        Logger.printException(e);
    }
}
