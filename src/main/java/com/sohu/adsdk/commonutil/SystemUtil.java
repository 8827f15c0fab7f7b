package com.sohu.adsdk.commonutil;

import android.content.Context;
import android.os.Build;

/**
 * 系统信息。isMIUI不依赖Context，可在init之前调用
 */
public class SystemUtil {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    // 是否小米系统
    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
