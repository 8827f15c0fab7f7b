/*
 * isMIUI compares Build.MANUFACTURER with a fixed manufacturer name, ignoring case. init keeps
 * nothing, so calling it has no effect.
 */
package com.sohu.adsdk.commonutil;

import android.content.Context;
import android.os.Build;

/**
 * 系统信息。isMIUI不依赖Context，可在init之前调用
 */
public class SystemUtil {
    /**
     * SDK初始化时调用；目前的系统信息都不需要Context
     */
    public static void init(Context context) {
    }

    // 是否小米系统
    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
