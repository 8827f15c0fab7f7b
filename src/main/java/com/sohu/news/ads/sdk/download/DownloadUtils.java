/*
 * Static helpers for closing a stream without surfacing IOException and for Base64-encoding a
 * string in URL-safe form without line breaks.
 */
package com.sohu.news.ads.sdk.download;

import android.util.Base64;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;

public class DownloadUtils {

    private static final Pattern plusPattern = Pattern.compile("\\+");
    private static final ThreadLocal<byte[]> byteCache = new ThreadLocal<byte[]>();
    private static final ThreadLocal<StringBuilder> builderCache = new ThreadLocal<StringBuilder>();

    /**
     * Null does nothing, and close failures are swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * 此函数用于Base64加密数据
     */
    public static String base64Encode(String encodeData){
        // Stays empty if encoding throws, e.g. for null input; the string's bytes come from the
        // platform default charset.
        String result="";
        try{
            byte[] bt = encodeData.getBytes();

            result =new String(Base64.encode(bt, Base64.URL_SAFE | Base64.NO_WRAP));
        }catch (Exception e) {
            Logger.error("加密数据时异常:"+e.getMessage());
        }
        return result;
    }
}
