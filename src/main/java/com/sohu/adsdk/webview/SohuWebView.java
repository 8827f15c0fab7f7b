/*
 * The SDK user agent is added once, at construction, after a single space, and only if non-empty.
 * A view built before SohuWebViewConst.UserAgent is assigned keeps the default string.
 */
package com.sohu.adsdk.webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sohu.adsdk.webview.utils.SohuWebViewConst;

/**
 * SDK内的WebView：开启JavaScript，UserAgent后追加SDK的UserAgent
 */
public class SohuWebView extends WebView {

    public SohuWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if (!TextUtils.isEmpty(SohuWebViewConst.UserAgent)) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + SohuWebViewConst.UserAgent);
        }
    }
}
