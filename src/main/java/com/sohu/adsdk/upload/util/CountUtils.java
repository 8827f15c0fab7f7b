/*
 * Static helpers that list non-system apps on the device and transform strings. init stores a
 * Context in the shared static mContext, and both app-listing methods read it, so init must run
 * before either of them. Until then they hit a null Context, log it and return null. The app lists
 * are built as AppProcessInfo objects that carry only a package name. encode, decode and
 * string2Hex are plain string transforms that log failures and return an empty or partly built
 * string instead of throwing.
 */
package com.sohu.adsdk.upload.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.sohu.adsdk.upload.bean.AppProcessInfo;
import com.sohu.adsdk.upload.log.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 按照需求获取设备信息等工作
 */
public class CountUtils {

    public static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 获取正在运行的非系统应用进程
     */
    public static ArrayList<AppProcessInfo> getRunningAppProcessInfo() {
        ArrayList<AppProcessInfo> processList = null;
        try {
            processList = new ArrayList<>();

            // 通过调用ActivityManager的getRunningAppProcesses()方法获得系统里所有正在运行的进程
            PackageManager pm = mContext.getPackageManager();
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessList = am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList) {
                // 进程名称
                String processName = "";
                try {
                    processName = appProcessInfo.processName;

                    // A process such as "com.example:push" runs under its package, so the text
                    // from the first colon on is cut off, leaving "com.example" for the package
                    // lookup.
                    if (processName.contains(":")) {
                        processName = processName.substring(0, processName.indexOf(":"));
                    }

                    // An unknown name throws here; the inner catch logs it and moves to the next
                    // process instead of failing the whole list.
                    ApplicationInfo appInfo = pm.getApplicationInfo(processName, 0);
                    // 过滤掉系统进程
                    if (appInfo == null) {
                        continue;
                    }

                    // FLAG_SYSTEM is a single bit, so the masked value is 0 or positive and "<= 0"
                    // means not a system app; system apps are still kept when
                    // FLAG_EXTERNAL_STORAGE is set.
                    if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
                            || (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)) {
                        AppProcessInfo processInfo = new AppProcessInfo();
                        processInfo.setProcessName(processName);

                        // Several processes of one package reduce to the same name here; contains
                        // compares with AppProcessInfo.equals before adding.
                        if (!processList.contains(processInfo)) {
                            processList.add(processInfo);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // A failure outside the per-process loop, such as a missing Context, yields null
            // rather than an empty list, so callers must check for both.
            processList = null;
        }

        return processList;
    }

    // 获取手机安装的全部app
    public static List<AppProcessInfo> getInstallAppProcessInfo() {
        List<AppProcessInfo> processList = null;
        try {
            List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            processList = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {
                // 过滤掉系统应用
                if (((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
                        || (packageInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)) {
                    AppProcessInfo processInfo = new AppProcessInfo();
                    processInfo.setProcessName(packageInfo.packageName);
                    processList.add(processInfo);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            processList = null;
        }

        return processList;
    }

    /**
     * 对数据进行URL安全的Base64编码
     */
    public static String encode(String data) {
        String result = "";
        try {
            // getBytes uses the platform default charset; URL_SAFE swaps '+' and '/' for '-' and
            // '_', and since NO_WRAP is not set the output carries line breaks. Null input throws,
            // is logged, and "" is returned.
            result = new String(Base64.encode(data.getBytes(), Base64.URL_SAFE));
        } catch (Exception e) {
            ErrorLogger.logMessage("加密数据时异常:" + e.getMessage());
        }
        return result;
    }

    /**
     * 对数据进行Base64解码
     */
    public static String decode(String data) {
        String result = "";
        try {
            // Any failure, such as null or malformed input, is logged and leaves the result as "".
            result = new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            ErrorLogger.logMessage("解密数据时异常:" + e.getMessage());
        }
        return result;
    }

    /**
     * Appends each char's code in hex with no padding or separator, so "AB" gives "4142", while a
     * char below 16, such as a tab (9), adds just one digit.
     */
    public static String string2Hex(String bytes) {

        StringBuilder hexString = new StringBuilder();
        try {
            for (int i = 0; i < bytes.toCharArray().length; i++) {
                hexString.append(Integer.toHexString(bytes.toCharArray()[i]));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return hexString.toString();
    }
}
