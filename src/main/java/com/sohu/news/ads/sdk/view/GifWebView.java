/*
 * Shows a local image file in a WebView that ignores touch. setPath wraps the file's URI in a
 * small HTML page whose img is stretched to 100% width and height with no body margin. It loads
 * that page with the open-cache directory as the base URL. JavaScript is enabled, scrollbars and
 * overscroll effects are off, the view fills its parent, and it starts on about:blank.
 */
package com.sohu.news.ads.sdk.view;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;

import java.io.File;

public class GifWebView extends WebView {

    public GifWebView(Context context) {
        super(context);
        this.getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);//去除滚动条
        setOverScrollMode(WebView.OVER_SCROLL_NEVER); //去除边界毛玻璃效果
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, // 宽度
                ViewGroup.LayoutParams.FILL_PARENT); // 高度
        setLayoutParams(params);
        loadUrl("about:blank");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false handles no touch, so taps and drags never scroll or click the page and
        // instead go back to the parent views.
        return false;
    }

    public void setPath(String path){
        Uri uri = Uri.fromFile(new File(path));
        Logger.info("GifWebView uri ==="+uri);
        String finalHtml = buildHtml(uri);
        // The base URL is the open-cache directory's plain path, taken from Uri.getPath.
        this.loadDataWithBaseURL(Uri.fromFile(new File(AdUtils
                .getOpenCacheDir().getAbsolutePath())).getPath(), finalHtml,
                "text/html", "UTF-8", null);
    }

    public static String buildHtml( Uri uri) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("</head>");
        sb.append("<body style=\"margin: 0px;\" width='100%' height='100%' >");
        sb.append("<div style='text-align:center;'>");
        sb.append("<img src=" + uri + " width=\"100%\" height=\"100%\"/>");
        sb.append("</div>");
        sb.append("</body>");
        sb.append("</html>");
        Logger.debug(sb.toString());
        return sb.toString();
    }


}
