/*
 * Wraps android.util.Log behind one static switch. The many entry points reduce to four levels
 * (error, debug, info, verbose). Each level skips null input and writes nothing while logging is
 * off.
 */
package com.sohu.news.ads.sdk.log;

import android.util.Log;

/**
 * SDK日志，默认关闭，由setLogEnabled打开
 */
public class Logger {
    private static final String TAG = "AdsSdk";
    /**
     * Shared by every caller in the process. It starts false, so nothing is logged until
     * setLogEnabled(true).
     */
    private static boolean enabled = false;

    public static void setLogEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void log(String msg) {
        debugTag(TAG, msg);
    }

    public static void log(String tag, String msg) {
        debugTag(tag, msg);
    }

    public static void log(Throwable e) {
        printException(e);
    }

    public static void logDetail(String msg) {
        verbose(msg);
    }

    public static void logException(Throwable e) {
        printException(e);
    }

    public static void printStackTrace(Throwable e) {
        printException(e);
    }

    /**
     * A null exception is skipped. The message comes from getMessage, which may be null, and the
     * stack trace is attached.
     */
    public static void printException(Throwable e) {
        if (enabled && e != null) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void error(Throwable e) {
        printException(e);
    }

    public static void error(String msg) {
        if (enabled && msg != null) {
            Log.e(TAG, msg);
        }
    }

    public static void debug(String msg) {
        debugTag(TAG, msg);
    }

    /**
     * The tagged variants let callers choose the tag, and every other method uses AdsSdk.
     */
    public static void debugTag(String tag, String msg) {
        if (enabled && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        infoTag(TAG, msg);
    }

    public static void infoTag(String tag, String msg) {
        if (enabled && msg != null) {
            Log.i(tag, msg);
        }
    }

    public static void verbose(String msg) {
        if (enabled && msg != null) {
            Log.v(TAG, msg);
        }
    }
}
