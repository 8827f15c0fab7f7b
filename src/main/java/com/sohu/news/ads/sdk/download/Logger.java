/*
 * Static logging facade that writes each message under one fixed tag through android.util.Log,
 * choosing the Log method from the level. Nothing is written while enabled is false, its default,
 * or when the message is null.
 */
package com.sohu.news.ads.sdk.download;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable, so logging can be switched on at runtime by any caller.
     */
    public static boolean enabled = false;

    public static void debug(String message) {
        log(Log.DEBUG, message);
    }

    public static void info(String message) {
        log(Log.INFO, message);
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void error(String message) {
        log(Log.ERROR, message);
    }

    private static void log(int level, String string) {
        if (!enabled || string == null)
            return;

        StackTraceElement stack[] = Thread.currentThread().getStackTrace();
        // Reads the frame at a fixed depth of 4, so adding another wrapper method around these
        // calls would change which frame is read.
        StackTraceElement frame = stack[4];
        String str = frame.getClassName();
        int dot = str.lastIndexOf('.');
        if (dot >= 0) {
            str = str.substring(dot + 1);
        }
        str = str + "." + frame.getMethodName() + '#' + frame.getLineNumber();

        // A level with no case here, such as ASSERT, is silently dropped.
        switch (level) {
            case Log.VERBOSE:
                Log.v("apk-download", string);
                break;
            case Log.ERROR:
                Log.e("apk-download", string);
                break;
            case Log.INFO:
                Log.i("apk-download", string);
                break;
            case Log.WARN:
                Log.w("apk-download", string);
                break;
            case Log.DEBUG:
                Log.d("apk-download", string);
                break;
        }
    }
}
