/*
 * The title view gets its close callback before it becomes the content view and starts loading.
 * onDestroy tears it down before the activity's own teardown.
 */
package com.sohu.adsdk.webview;

import android.app.Activity;
import android.os.Bundle;

/**
 * 内置浏览器：带标题栏的WebView，打开 intent 中 "url" 的地址，点关闭按钮退出
 */
public class SohuAdActivity extends Activity {

    private SohuTitleWebView titleWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleWebView = new SohuTitleWebView(this);
        titleWebView.setWebViewCallBack(new SohuTitleWebView.WebViewCallBack() {
            @Override
            public void onCloseClick() {
                finish();
            }
        });
        setContentView(titleWebView);
        titleWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // titleWebView is set in onCreate, which precedes onDestroy, so it is non-null here.
        titleWebView.destory();
        super.onDestroy();
    }
}
