package com.sohu.adsdk.webview;

import android.webkit.WebViewClient;

/**
 * 各WebView使用的WebViewClient基类，由使用者以匿名子类实例化
 */
public abstract class SohuWebViewClient extends WebViewClient {

}
