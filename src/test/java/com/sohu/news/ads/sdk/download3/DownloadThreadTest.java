/*
 * Exercises DownloadThread, which works through its task list in order and reports each status
 * change to a listener, and AdDownloadManager, which keeps per-url tasks, cached files and stored
 * lengths. Each test starts a fresh AdServer that serves the PNG bytes at /a.png after resetSdk,
 * and writes into the app cache directory. Some tests add their own HttpServer to send redirects
 * or to hold a response half-sent. Files are located by AdUtils.getHashedFileName, so a test can
 * plant a partial file exactly where the manager will look.
 */
package com.sohu.news.ads.sdk.download3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.news.ads.Await;
import com.sohu.news.ads.sdk.core.OpenAdLoaderTest;
import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {
    private AdServer s;
    private File dir;

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        // Resets the SDK with its tracking base on this server before any download code runs.
        OpenAdLoaderTest.resetSdk(s.url() + "/track/", "");
        s.serve("/a.png", OpenAdLoaderTest.PNG);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void eachTaskReportsDownloadingThenSuccessWithLengthOrFailed() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadThread thread = new DownloadThread();
        // Each status is flattened to one string, so the whole sequence, order included, is
        // compared in one assertion.
        thread.setDownloadListener((status, url, length, cacheDir) -> events.add(status + " " + url + " " + length + " " + cacheDir));
        String ok = s.url() + "/a.png";
        String missing = s.url() + "/missing.png";
        // Both tasks start UNSTART with length -1; they run one after another, so the missing
        // url's events follow those of the ok url.
        thread.setTasks(new ArrayList<>(Arrays.asList(new UrlEntity(ok, DownloadEmue.UNSTART, -1, dir.getPath()),
                new UrlEntity(missing, DownloadEmue.UNSTART, -1, dir.getPath()))));
        thread.startDownloading();
        // isDownloading is already true when startDownloading returns, before the thread has
        // finished.
        assertTrue(thread.isDownloading());
        // The 10 s bound keeps a stuck download from hanging the run.
        thread.join(10000);

        // DOWNLOADING reports length -1, success reports the byte count, here PNG.length, and
        // FAILED keeps -1.
        assertEquals(Arrays.asList("DOWNLOADING " + ok + " -1 " + dir.getPath(),
                "SUCESS " + ok + " " + OpenAdLoaderTest.PNG.length + " " + dir.getPath(),
                "DOWNLOADING " + missing + " -1 " + dir.getPath(),
                "FAILED " + missing + " -1 " + dir.getPath()), events);
        // The saved file is named by the url's hash inside the task's cache dir.
        assertArrayEquals(OpenAdLoaderTest.PNG, Files.readAllBytes(new File(dir, AdUtils.getHashedFileName(ok)).toPath()));
        assertFalse(thread.isDownloading());
    }

    @Test
    public void failedDownloadRemovesItsPartialFileAndCompletenessNeedsTheStoredLength() throws Exception {
        AdUtils.init(RuntimeEnvironment.getApplication());
        AdDownloadManager manager = AdDownloadManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        String missing = s.url() + "/missing.png";
        // A 3-byte file planted under the name this url's download would use, to check that a
        // failure deletes it.
        File partial = new File(dir, AdUtils.getHashedFileName(missing));
        Files.write(partial.toPath(), new byte[3]);
        List<String> paths = new CopyOnWriteArrayList<>();
        // No complete copy exists, so showCachedImage queues a download; its failure gives the
        // callback null, deletes the partial file and drops the task.
        manager.showCachedImage(missing, dir.getPath(), path -> paths.add(String.valueOf(path)));
        Await.until(() -> !paths.isEmpty() && !partial.exists());
        assertEquals("null", paths.get(0));
        assertNull(manager.getTask(missing));

        Files.write(partial.toPath(), new byte[3]);
        // Reporting FAILED directly also deletes the file stored for that url.
        manager.onDownloadStatus(DownloadEmue.FAILED, missing, -1, dir.getPath());
        assertFalse(partial.exists());

        String ok = s.url() + "/a.png";
        File file = new File(dir, AdUtils.getHashedFileName(ok));
        Files.write(file.toPath(), new byte[3]);
        // SUCESS with length 3 stores 3, which matches the 3-byte file, so the url counts as
        // complete.
        manager.onDownloadStatus(DownloadEmue.SUCESS, ok, 3, dir.getPath());
        assertTrue(manager.isFileComplete(ok));
        // complete here but missing from the pre-roll folder: queued for that folder
        String oad = AdUtils.getOadCacheDir().getPath();
        // Queuing the same url for another folder makes the task's path oad/<hash> rather than the
        // cache dir.
        manager.addTask(ok, oad);
        assertEquals(oad + "/" + AdUtils.getHashedFileName(ok), manager.getTask(ok).getFilePath());
        // A later SUCESS with length 4 no longer matches the 3-byte file: the url stops being
        // complete and the file is deleted.
        manager.onDownloadStatus(DownloadEmue.SUCESS, ok, 4, dir.getPath());
        assertFalse(manager.isFileComplete(ok));
        assertFalse(file.exists());
    }

    @Test
    public void unfollowedRedirectIsAFailureAndARedirectLoopEnds() throws Exception {
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + moved.getAddress().getPort();
        // the connection does not follow a 308; /a and /b send each other on
        moved.createContext("/", ex -> {
            // Each path redirects to the other: /a goes to /b, and any other path, /a.png
            // included, goes to /a.
            ex.getResponseHeaders().add("Location", base + (ex.getRequestURI().getPath().equals("/a") ? "/b" : "/a"));
            // The 5-byte body "moved" must not be saved as the image; the check below confirms no
            // file is left.
            ex.sendResponseHeaders(308, 5);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("moved".getBytes());
            }
        });
        moved.start();
        try {
            List<String> events = new CopyOnWriteArrayList<>();
            DownloadThread thread = new DownloadThread();
            thread.setDownloadListener((status, url, length, cacheDir) -> events.add(status + " " + length));
            String png = base + "/a.png";
            thread.setTasks(new ArrayList<>(Arrays.asList(new UrlEntity(png, DownloadEmue.UNSTART, -1, dir.getPath()))));
            thread.startDownloading();
            thread.join(10000);
            // Length stays -1 in both events, since nothing was accepted as the download.
            assertEquals(Arrays.asList("DOWNLOADING -1", "FAILED -1"), events);
            assertFalse(new File(dir, AdUtils.getHashedFileName(png)).exists());

            List<String> calls = new ArrayList<>();
            // On the /a and /b loop, downloadFile ends with exactly one onFail, with no onLength
            // and no success; the calls are already recorded when it returns.
            Downloader.getInstance().downloadFile(base + "/a", dir, "loop.png", new Downloader.DownloadCallback() {
                public void onLength(String length) { calls.add("length " + length); }
                public void onSuccess(String path) { calls.add("success"); }
                public void onFail() { calls.add("fail"); }
            });
            assertEquals(Arrays.asList("fail"), calls);
        } finally {
            moved.stop(0);
        }
    }

    @Test
    public void aRunningDownloadKeepsItsFileAndRowWhileOthersCheckOrClean() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // Announces the full PNG length but sends only the first 10 bytes, then waits on
            // release before sending the rest.
            ex.sendResponseHeaders(200, OpenAdLoaderTest.PNG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(OpenAdLoaderTest.PNG, 0, 10);
                out.flush();
                release.await();
                out.write(OpenAdLoaderTest.PNG, 10, OpenAdLoaderTest.PNG.length - 10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        try {
            AdUtils.init(RuntimeEnvironment.getApplication());
            AdDownloadManager manager = AdDownloadManager.getInstance();
            manager.init(RuntimeEnvironment.getApplication());
            // an image stored before whose file has gone: showCachedImage fetches it again
            String img = "http://127.0.0.1:" + slow.getAddress().getPort() + "/img.png";
            File file = new File(dir, AdUtils.getHashedFileName(img));
            // Records the url as complete at full length while no file exists, so the check in
            // showCachedImage finds the file missing.
            manager.onDownloadStatus(DownloadEmue.SUCESS, img, OpenAdLoaderTest.PNG.length, dir.getPath());
            List<String> paths = new CopyOnWriteArrayList<>();
            manager.showCachedImage(img, dir.getPath(), path -> paths.add(String.valueOf(path)));
            // Waits for the midway state that the next lines probe: 10 bytes on disk and the task
            // DOWNLOADING.
            Await.until(() -> file.length() == 10 && manager.getTask(img).getDownloadEmue() == DownloadEmue.DOWNLOADING);

            // 10 bytes against a stored PNG.length is not complete, yet the running download's
            // file must survive this check.
            assertFalse(manager.isFileComplete(img));
            // Called while a task is DOWNLOADING; the final bytes still land in the same file, so
            // the running download is neither restarted nor cleared.
            manager.startDownload();
            release.countDown();
            Await.until(() -> !paths.isEmpty());
            assertEquals(file.getAbsolutePath(), paths.get(0));
            assertArrayEquals(OpenAdLoaderTest.PNG, Files.readAllBytes(file.toPath()));
            assertTrue(manager.isFileComplete(img));
        } finally {
            // Counted down again so the handler thread is not left waiting if an assertion fails
            // early.
            release.countDown();
            slow.stop(0);
        }
    }
}
