/*
 * Process-wide settings held in public static fields that any code can reassign, with every reader
 * seeing the latest value. The path fields start as "" until they are set; the numeric fields
 * carry limits and timeouts.
 */
package com.sohu.news.ads.sdk.res;

public class AdConfig {

    //缓存位置
    public static String cachePath = "";
    public static String downloadPath = "";
    //最大缓存个数
    public static int maxCacheCount = 10;
    //缓存保存时间
    public static int maxCacheHours = 24;
    //连接超时时间
    public static int connectTimeout = 15;
    //每次请求获取数据的时间
    public static int readTimeout = 15;

    public static String fileName = "";
    public static String dirName = "";
    public static String tempDir = "";
    public static String logPath = "";
    //失败重连次数
    public static int maxRetry = 10;
    //DSP名称后显示的文字
    public static final String DSP_TEXT_SUFFIX = "广告";
}
