/*
 * Hands each throwable to Logger.printException unchanged, with no tag of its own.
 */
package com.sohu.adsdk.webview.utils;

import com.sohu.news.ads.sdk.log.Logger;

/**
 * WebView模块的日志，随SDK日志开关
 */
public class WebViewLog {
    public static void printeException(Throwable e) {
        Logger.printException(e);
    }
}
