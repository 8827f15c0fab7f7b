/*
 * Converts dp to pixels by scaling a rounded 500-dp base value; if that fails, the input is
 * returned unchanged.
 */
package com.sohu.adsdk.webview.utils;

import android.content.Context;

/**
 * App Util
 *
 */
public class AppUtil {
    
    /**
     * dpi转px
     * @param dpi
     * @param context
     * @return
     */
    public static int dpi2px(int dpi, Context context) {
        int px = dpi;
        try {
            int basePx = 500;
            // 先按基准值换算并取整，再按比例得到结果
            int basePx2Px = (int)(basePx * context.getResources().getDisplayMetrics().density);
            // With density 1.5, basePx2Px is 750, so 10 dp gives 750*10/500 = 15 px.
            px = (int) ((double) basePx2Px * dpi / basePx);
        } catch (Exception e) {
            WebViewLog.printeException(e);
        }
        return px;
    }
}
