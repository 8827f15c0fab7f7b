/*
 * Passes exceptions to Logger.printException unchanged, and sends messages to Logger.infoTag under
 * the AdsUpload tag.
 */
package com.sohu.adsdk.upload.log;

import com.sohu.news.ads.sdk.log.Logger;

/**
 * 上传模块的错误日志，随SDK日志开关
 */
public class ErrorLogger {
    private static final String TAG = "AdsUpload";

    public static void logException(Throwable e) {
        Logger.printException(e);
    }

    public static void logMessage(String msg) {
        Logger.infoTag(TAG, msg);
    }
}
