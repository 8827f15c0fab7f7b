/*
 * Downloads one URL with HttpURLConnection into a local file, so an interrupted transfer can
 * continue with an HTTP Range request. The byte count is saved to a side .cfg file at most once a
 * second and once more when the loop ends. Three volatile flags are shared between caller threads
 * and the download thread: running stops two executes from overlapping, stopped ends the read loop
 * and hides errors, and started decides whether cancel reports. pause and cancel only set stopped,
 * and resume clears it and runs execute again on the Downloader's executor.
 */
package com.sohu.news.ads.sdk.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * 可断点续传的下载任务：文件写入localFile，已下载的字节数保存在localFile + ".cfg"
 * 监听的调用顺序：onStart，得到文件长度后onProgress(已下载, 总长度)，下载中onProgressUpdate(已下载, 总长度, 速度 字节/秒)，
 * 完成时onComplete(localFile)和onFinish(已下载, 总长度, 用时 秒)，出错时onError(已下载, 异常)，cancel()时onCancel
 */
public class DownloadTask {

    /**
     * Used for the connect timeout and again for each read, so a stalled read fails after 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Limits both .cfg writes and onProgressUpdate calls to at most one per second.
     */
    private static final int NOTIFY_INTERVAL_MILLIS = 1000;

    private Downloader downloader;
    private URL url;
    private String localFile;
    private DownloadListener listener;

    /**
     * Set under the lock in execute and cleared in its finally, so only one execute body runs at a
     * time.
     */
    private volatile boolean running = false;
    /**
     * Set on the first execute that passes the guard and never cleared. cancel reads it.
     */
    private volatile boolean started = false;
    /**
     * Set by pause and cancel and cleared only by resume. The read loop checks it before each
     * read.
     */
    private volatile boolean stopped = false;

    public DownloadTask(Downloader downloader, URL url, String localFile, DownloadListener listener) {
        this.downloader = downloader;
        this.url = url;
        this.localFile = localFile;
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * @param resume 从.cfg记录的位置继续下载
     * @param append 保留本地文件已有的内容，新数据接在后面
     */
    public void execute(boolean resume, boolean append) {
        // The check and the set share one lock, so two concurrent calls cannot both go on. A call
        // made while stopped returns with no callback.
        synchronized (this) {
            if (running || stopped) {
                return;
            }
            running = true;
        }
        File file = new File(localFile);
        File cfgFile = new File(localFile + ".cfg");
        long downloaded = 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            started = true;
            listener.onStart();

            if (resume && append && file.exists()) {
                // Needs both resume and append. The smaller value guards against a .cfg ahead of
                // the file: a cfg of 5000 with a 4096-byte file resumes at 4096. Otherwise the
                // download starts at 0.
                downloaded = Math.min(readCfg(cfgFile), file.length());
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            if (downloaded > 0) {
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = conn.getResponseCode();
            // 200 means the server sent the whole body, so writing restarts at 0. 206 keeps the
            // offset, and any other code becomes an IOException that reaches onError.
            if (code == HttpURLConnection.HTTP_OK) {
                // 服务器不支持断点续传，从头下载
                downloaded = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("http response code " + code + " for " + url);
            }
            // On a 206 the Content-Length counts only the remaining bytes. For example, 4096
            // already downloaded plus 6000 gives a size of 10096. A missing length gives -1.
            long size = conn.getContentLength() < 0 ? -1 : downloaded + conn.getContentLength();
            listener.onProgress(downloaded, size);

            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new RandomAccessFile(file, "rw");
            // Truncates any bytes past the resume point. With downloaded at 0 this empties the
            // file.
            out.setLength(downloaded);
            out.seek(downloaded);
            in = conn.getInputStream();

            long startTime = System.currentTimeMillis();
            long lastTime = startTime;
            long lastBytes = downloaded;
            byte[] buffer = new byte[8192];
            int n;
            // stopped is checked before each read, so a pause or cancel takes effect after the
            // current read returns, which can take up to the read timeout.
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                if (now - lastTime >= NOTIFY_INTERVAL_MILLIS) {
                    writeCfg(cfgFile, downloaded, size);
                    // Bytes per second since the last notice: 250000 bytes over 1250 ms gives
                    // 200000. The gap is at least 1000 ms, so it never divides by zero.
                    int speed = (int) ((downloaded - lastBytes) * 1000 / (now - lastTime));
                    listener.onProgressUpdate(downloaded, size, speed);
                    lastTime = now;
                    lastBytes = downloaded;
                }
            }
            // Also runs after a pause, which saves the position that resume reads back.
            writeCfg(cfgFile, downloaded, size);
            // A size of 0 or less means the length is unknown, so a short body is accepted.
            if (!stopped && size > 0 && downloaded < size) {
                throw new IOException("connection closed at " + downloaded + " of " + size + " bytes");
            }
            if (!stopped) {
                // The file is closed before onComplete, so the listener sees the finished file.
                // Setting out to null keeps finally from closing it again.
                DownloadUtils.closeQuietly(out);
                out = null;
                listener.onComplete(localFile);
                listener.onFinish(downloaded, size,
                        (int) ((System.currentTimeMillis() - startTime) / 1000));
            }
        } catch (Exception e) {
            Logger.error("download " + url + " failed: " + e);
            // Errors after pause or cancel are only logged, not reported.
            if (!stopped) {
                listener.onError(downloaded, e);
            }
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // Cleared even after a failure, so resume can run execute again.
            running = false;
        }
    }

    /**
     * 停止下载，.cfg保留已下载的位置
     */
    public void pause() {
        stopped = true;
    }

    /**
     * 在下载线程池中从.cfg记录的位置继续下载；正在下载时不做处理
     */
    public void resume(final boolean append) {
        // This check is not under the lock, but execute's own guard still rejects an overlapping
        // run.
        if (running) {
            return;
        }
        // Must be cleared before execute runs, because execute returns at once while stopped is
        // set.
        stopped = false;
        downloader.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                execute(true, append);
            }
        });
    }

    public void cancel() {
        stopped = true;
        // onCancel is called on the caller's thread, and only if some execute has started. The
        // file and .cfg are left in place.
        if (started) {
            listener.onCancel();
        }
    }

    private static long readCfg(File cfgFile) {
        Properties cfg = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(cfgFile);
            cfg.load(in);
            return Long.parseLong(cfg.getProperty("downloaded", "0"));
        } catch (Exception e) {
            // A missing file, an unreadable file or a non-numeric value gives 0, so the next run
            // downloads from the start.
            return 0;
        } finally {
            DownloadUtils.closeQuietly(in);
        }
    }

    private static void writeCfg(File cfgFile, long downloaded, long size) throws IOException {
        Properties cfg = new Properties();
        cfg.setProperty("downloaded", String.valueOf(downloaded));
        cfg.setProperty("size", String.valueOf(size));
        // Overwrites the whole file each time. An IOException ends the download through execute's
        // catch.
        FileOutputStream out = new FileOutputStream(cfgFile);
        try {
            cfg.store(out, null);
        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }
}
