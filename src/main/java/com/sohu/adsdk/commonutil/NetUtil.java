/*
 * A thin pass-through: init hands the Context to AdUtils, and getNetworkType returns exactly what
 * AdUtils reports.
 */
package com.sohu.adsdk.commonutil;

import android.content.Context;

import com.sohu.news.ads.sdk.helper.AdUtils;

/**
 * 网络状态，与AdUtils共用同一个Context
 */
public class NetUtil {

    public static void init(Context context) {
        AdUtils.init(context);
    }

    /**
     * "wifi"、"2g"、"3g"、"4g"，无网络或其他网络时为""
     */
    public static String getNetworkType() {
        return AdUtils.getNetworkType();
    }
}
