package com.sohu.adsdk.webview.utils;

/**
 * WebView 模块常量
 */
public class SohuWebViewConst {
    /**
     * SohuCloseWebView 右上角关闭按钮图片的key
     */
    public static final String CLOSEWEBVIEW_CLOSEBTN = "closewebview_closebtn";
    /**
     * SohuTitleWebView 标题栏关闭按钮图片的key
     */
    public static final String TITLEWEBVIEW_CLOSEBTN = "titlewebview_closebtn";
    /**
     * SDK初始化时赋值，追加到WebView的UserAgent后，供H5使用
     */
    public static String UserAgent = "";
}
