/*
 * Fetches content over HTTP GET with HttpURLConnection through one shared instance: openStream
 * returns the raw body stream of a 2xx reply, readToString drains a stream into a String, and two
 * methods save a body as a file in a given directory. downloadWithResult returns a map with
 * "status" and "length" keys, which download reduces to a boolean. downloadFile reports through a
 * DownloadCallback and follows 3xx replies itself. Both file methods reuse a file already present
 * under the target name, refuse replies without a positive Content-Length, and release the
 * connection and streams in finally blocks.
 */
package com.sohu.news.ads.sdk.download2;

import android.os.Build;
import android.text.TextUtils;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Downloader {

    private static Downloader instance = new Downloader();
    private final String tag = "OnlineDownloadThread";

    private Downloader() {
    }

    public static Downloader getInstance() {
        return instance;
    }

    /**
     * All three methods run on the thread that called downloadFile; onLength, when reached, comes
     * before onSuccess or onFail.
     */
    public interface DownloadCallback {
        public void onLength(String length);

        public void onSuccess(String path);

        public void onFail();
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks and closes it even when a read throws;
     * the bytes become text in the platform default charset, and a null stream gives null.
     */
    public String readToString(InputStream in) throws IOException {
        if (in != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int byteCount;
            try {
                while ((byteCount = in.read(buffer)) != -1) {
                    output.write(buffer, 0, byteCount);
                }
            } finally {
                in.close();
            }
            return output.toString();
        }
        Logger.debug("ReadInputSream::inStream==null");
        return null;
    }

    /**
     * 返回InputStream
     */
    public InputStream openStream(String netUrl, String params, Map<String, String> headerParams) {

        // Returns null for an empty URL, a non-2xx code or any exception; otherwise returns the
        // body stream of a live connection, which the caller must close because the connection is
        // not disconnected here.
        if (TextUtils.isEmpty(netUrl)) {
            Logger.debug("HttpNet getInputStream netUrl is null");
            return null;
        }

        try {
            // The query is appended after "?" only when params is non-empty, and then all
            // whitespace is stripped from the whole URL, so params "a=1 & b=2" become "a=1&b=2";
            // spaces meant as data must already be encoded.
            String urlWithParam = netUrl + (TextUtils.isEmpty(params) ? "" : "?" + params);
            urlWithParam = urlWithParam.replaceAll(" ", "");
            urlWithParam = urlWithParam.replaceAll("\\s", "");
            Logger.debug("Request Url=" + urlWithParam);
            URL url = new URL(urlWithParam);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", Const.UserAgent);
            conn.setRequestProperty("Charset", "UTF-8");

            if (headerParams != null) {
                Set<String> headerSet = headerParams.keySet();
                for (String key : headerSet) {
                    // Keys that AdUtils.isValidHeaderKey rejects are skipped, and accepted keys
                    // can override the User-Agent or Charset set above.
                    if (AdUtils.isValidHeaderKey(key)) {
                        conn.setRequestProperty(key, headerParams.get(key));
                    }
                }
            }

            conn.setInstanceFollowRedirects(true);

            conn.setConnectTimeout(Const.TimeOut);
            conn.setReadTimeout(Const.TimeOut);
            conn.setRequestMethod("GET");
            // 此处不缓存
            conn.setUseCaches(false);

            // getResponseCode sends the request and blocks within the Const.TimeOut limits;
            // same-protocol redirects are followed automatically, so the code is the final
            // reply's.
            int code = conn.getResponseCode();
            Logger.debug("After response...." + code);
            if (code < 300 && code >= 200) {
                return conn.getInputStream();
            }

        } catch (Exception e) {
            Logger.printException(e);
        }
        return null;
    }

    /**
     * 返回InputStream
     */
    public InputStream openStream(String netUrl, String params) {
        return openStream(netUrl, params, null);
    }


    /**
     * Any exception while reading the status is logged and yields false.
     */
    public boolean download(String imgUrl, File targetDir, String targetName) {
        boolean status = false;
        try {
            Map<String, Object> result = downloadWithResult(imgUrl, targetDir, targetName);
            status = (Boolean) result.get("status");
        } catch (Exception e) {
            Logger.printException(e);
            Logger.error("KEY_STATUS = null");
        }
        return status;
    }


    /**
     * 带特定文件名
     */
    public Map<String, Object> downloadWithResult(String imgUrl, File targetDir, String targetName) {
        // "status" holds a Boolean and "length" an Integer: the byte count on success, -1 on every
        // failure, including a null directory.
        Map<String, Object> result = new HashMap<String, Object>();
        if (targetDir == null) {
            result.put("status", false);
            result.put("length", -1);
            return result;
        }

        Logger.debugTag(tag, "开始下载==" + imgUrl);
        HttpURLConnection conn = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            URL url = new URL(imgUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", Const.UserAgent);
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setInstanceFollowRedirects(true);

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            // 此处不缓存
            conn.setUseCaches(false);

            // getContentLength is -1 when no Content-Length header is sent, as with chunked
            // replies, so such bodies are refused below.
            int length = conn.getContentLength();
            int code = conn.getResponseCode();

            Logger.debugTag(tag, "网络文件大小==" + length);
            Logger.debugTag(tag, "Code==" + code);

            // Only a 2xx body is saved. A 3xx that was not followed is rejected like 4xx and 5xx.
            if (code >= 300) {
                // 不下载
                result.put("status", false);
                result.put("length", -1);
                return result;
            }

            if (length <= 0) {
                // //不下载
                result.put("status", false);
                result.put("length", -1);
                return result;
            }
            // 防止已存在本地而没有下载完整
            File savedFile = new File(targetDir, targetName);
            // A file counts as complete only if its size equals Content-Length: with a header of
            // 2048 and a 2048-byte file, the result is true/2048 without reading the body, while a
            // 1500-byte file is deleted and fetched again.
            if (savedFile.exists()) {
                long downloadedLength = savedFile.length();
                if (downloadedLength == length) {
                    Logger.debugTag(tag, "本地已存在，退出下载");
                    result.put("status", true);
                    result.put("length", new Long(savedFile.length()).intValue());
                    return result;
                } else {
                    // 不同，删除重新下载
                    savedFile.delete();
                }
            }

            // 开始读取
            inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int offset = 0;

            // 写入文件
            Logger.debugTag(tag, "file = " + savedFile.getAbsolutePath());
            // The length reported on success is the header value, not a count of the bytes
            // written.
            outStream = new FileOutputStream(savedFile);
            Logger.debugTag(tag, "打开File");

            while ((offset = inStream.read(buffer, 0, 1024)) != -1) {
                outStream.write(buffer, 0, offset);

            }

            outStream.flush();
            outStream.close();
            // Each stream is nulled after it is closed, so the finally block does not close it
            // again.
            outStream = null;
            inStream.close();
            inStream = null;
            // 下载成功
            Logger.debugTag(tag, "文件下载成功~~");
            result.put("status", true);
            result.put("length", length);
            return result;
        } catch (Exception e) {
            // A partly written file may be left behind; a later call deletes it because its size
            // falls short of Content-Length.
            Logger.printException(e);
            result.put("status", false);
            result.put("length", -1);
            return result;

        } finally {
            // 清理资源
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.printException(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
        }
    }

    public void downloadFile(String imgUrl, File targetDir, String targetName, DownloadCallback callback) {
        downloadFile(imgUrl, targetDir, targetName, callback, 0);
    }

    private void downloadFile(String imgUrl, File targetDir, String targetName, DownloadCallback callback, int redirects) {
        // The callback is used on every path, so it must not be null.
        if (targetDir == null) {
            callback.onFail();
            return;
        }

        Logger.debugTag(tag, "DownloadFile 开始下载==" + imgUrl);
        HttpURLConnection conn = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            File savedFile = new File(targetDir, targetName);
            // An existing file is treated as finished, with no request and no size check; this
            // method writes partial bodies under a .tmp name, so they never sit under this name.
            if (savedFile.exists()) {
                Logger.debugTag(tag, "本地已存在，退出下载");
                callback.onLength(String.valueOf(savedFile.length()));
                callback.onSuccess(savedFile.getAbsolutePath());
                return;
            }

            URL url = new URL(imgUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Above API level 23 the user agent is URL-encoded as UTF-8, which turns spaces into
            // '+' and escapes characters other than letters, digits and .-*_.
            if(Build.VERSION.SDK_INT > 23) {
                conn.setRequestProperty("User-Agent",
                        URLEncoder.encode(Const.UserAgent, "UTF-8"));
            } else {
                conn.setRequestProperty("User-Agent", Const.UserAgent);
            }
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setInstanceFollowRedirects(true);

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            // 此处不缓存
            conn.setUseCaches(false);

            int length = conn.getContentLength();
            int code = conn.getResponseCode();

            Logger.debugTag(tag, "网络文件大小==" + length);
            Logger.debugTag(tag, "Code==" + code);

            // Redirects are followed by hand: a 3xx recurses with the Location header, and that
            // call reports to the same callback. After 20 such redirects, or when Location is
            // missing (new URL throws), it ends in onFail. Codes below 200 fall through to the
            // length check.
            if (code >= 300 || code < 200) {
                if (code < 400 && code >= 300) {
                    // 3xx 时按 Location 重新下载
                    String redirUrl = conn.getHeaderField("Location");
                    Logger.debugTag(tag, "redirectUrl=" + redirUrl);
                    // The nested call runs inside this frame's try, so this connection stays open
                    // until the redirected download finishes, and this frame's finally then closes
                    // it.
                    if (redirects < 20) {
                        downloadFile(redirUrl, targetDir, targetName, callback, redirects + 1);
                    } else {
                        callback.onFail();
                    }
                    return;
                } else if (code >= 400) {
                    callback.onFail();
                    return;
                }
            }

            if (length <= 0) {
                // //不下载
                callback.onFail();
                return;
            }

            // onLength sends the header value as a decimal string before any body is read; if a
            // read fails later, onFail follows it.
            callback.onLength(String.valueOf(length));

            Logger.debugTag(tag, "dir = " + targetDir + "  fileName = " + targetName);
            // 开始读取
            inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int offset = 0;

            // Any temp file left by an earlier failed run is deleted first, so no partial body
            // from this method ends up under the final name.
            File tmpFile = new File(targetDir, targetName + ".tmp");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            outStream = new FileOutputStream(tmpFile);

            while ((offset = inStream.read(buffer, 0, 1024)) != -1) {
                outStream.write(buffer, 0, offset);
            }

            outStream.flush();

            try {
                tmpFile.renameTo(savedFile);
            } catch (Exception e) {
                Logger.printException(e);
            }

            callback.onSuccess(savedFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.printException(e);
            callback.onFail();

        } finally {
            // 清理资源
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.printException(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
        }
    }
}
