/*
 * Parses an action URI into an ActionInfo, and opens a URL either in the SDK's own SohuAdActivity
 * or in any external app that handles ACTION_VIEW. All three methods catch and log every failure,
 * so callers never see an exception.
 */
package com.sohu.adsdk.webview.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sohu.adsdk.webview.SohuAdActivity;
import com.sohu.adsdk.webview.bean.ActionInfo;

/**
 * 事件工具类
 */
public class ActionUtil {
    /**
     * 解析事件
     *
     * @param actionStr
     * @return
     */
    public static ActionInfo parserActionInfo(String actionStr) {
        ActionInfo info = new ActionInfo();
        try {
            // A null string or a URI whose query cannot be read throws here and is caught below,
            // so the caller gets an ActionInfo with its defaults.
            Uri uri = Uri.parse(actionStr);
            int action = 0;
            try {
                // A missing or non-numeric "action" parameter throws NumberFormatException, so
                // action stays 0 while "url" is still read; a query of action=2 gives action 2.
                action = Integer.valueOf(uri.getQueryParameter("action"));
            } catch (NumberFormatException e) {
                WebViewLog.printeException(e);
            }
            String url = uri.getQueryParameter("url");
            info.action = action;
            info.url = url;
        } catch (Exception e) {
            WebViewLog.printeException(e);
        }
        return info;
    }

    /**
     * 搜狐内置浏览器
     *
     * @param context
     * @param url
     */
    public static void forwardBySoHuBrowse(Context context, String url) {
        try {
            Intent intent = new Intent(context, SohuAdActivity.class);
            // Needed because the context may not be an Activity; without it startActivity fails
            // from such a context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            WebViewLog.printeException(e);
        }
    }

    /**
     * 第三方浏览器
     *
     * @param context
     * @param url
     */
    public static void forwardByThirdBrowse(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the URI, the exception is logged and nothing opens.
            context.startActivity(intent);
        } catch (Exception e) {
            WebViewLog.printeException(e);
        }
    }
}
