/*
 * Checks how Downloader resumes a file, using the file and a .cfg sidecar that records
 * "downloaded=N". A server that honours Range must be asked only for the rest after the 20000
 * bytes on disk, and the .cfg must then show the full size. The AdServer ignores Range and sends
 * the whole body, and the result must equal that body, not the old half plus the body. A missing
 * file must reach onError with a 404 message and never onComplete.
 */
package com.sohu.news.ads.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * 50000 bytes filled with (byte) (i * 7) in setUp.
     */
    private final byte[] body = new byte[50000];
    private AdServer server;
    private File file;
    /**
     * Set by the listener; volatile so the test thread reads their latest values.
     */
    private volatile String completed;
    private volatile Throwable error;
    private volatile String range;

    private final DownloadListener listener = new DownloadListener() {
        public void onStart() {}
        public void onError(long downloadedSize, Throwable throwable) { error = throwable; }
        public void onProgressUpdate(long downloadedSize, long totalSize, int speed) {}
        public void onFinish(long downloadedSize, long totalSize, int totalTimeInSeconds) {}
        public void onProgress(long progress, long size) {}
        public void onComplete(String localFilePath) { completed = localFilePath; }
        public void onCancel() {}
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        server = new AdServer();
        server.serve("/a.apk", body);
        // A fresh temp file per test; tearDown deletes it and its .cfg.
        file = File.createTempFile("task", ".apk");
    }

    @After
    public void tearDown() {
        server.stop();
        file.delete();
        new File(file.getPath() + ".cfg").delete();
    }

    /** the first half on disk, its size in the .cfg */
    private void half(byte[] onDisk) throws Exception {
        // Writes the first 20000 bytes of onDisk and a .cfg that claims 20000 are done.
        Files.write(file.toPath(), Arrays.copyOf(onDisk, 20000));
        Files.write(new File(file.getPath() + ".cfg").toPath(), "downloaded=20000\n".getBytes());
    }

    /**
     * Blocks until the download ends, so the assertions after it see the final file and listener
     * fields.
     */
    private void run(String url) throws Exception {
        // async == true runs on the caller's thread
        new Downloader("ua", 3).download(url, file.getPath(), listener, true, true, true);
    }

    @Test
    public void resumesFromCfgAndRestartsWhenServerSendsWholeFile() throws Exception {
        // a server honouring Range gets asked for the rest only
        HttpServer ranged = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Takes the start offset from the Range digits ("bytes=20000-" gives 20000) and answers
        // 206 with the remaining 30000 bytes.
        ranged.createContext("/", ex -> {
            range = ex.getRequestHeaders().getFirst("Range");
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(206, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        ranged.start();
        try {
            half(body);
            run("http://127.0.0.1:" + ranged.getAddress().getPort() + "/a.apk");
        } finally {
            ranged.stop(0);
        }
        // The offset asked for came from the .cfg, and the joined file equals the body.
        assertEquals("bytes=20000-", range);
        assertEquals(file.getPath(), completed);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(new String(Files.readAllBytes(new File(file.getPath() + ".cfg").toPath())).contains("downloaded=50000"));

        // the stand-in server ignores Range and sends all: the stale half is not kept
        completed = null;
        // Zeros on disk differ from the body, so an exact match proves the full response overwrote
        // the file from the start.
        half(new byte[50000]);
        run(server.url() + "/a.apk");
        assertEquals(file.getPath(), completed);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingFileIsAnErrorNotACompletion() throws Exception {
        run(server.url() + "/missing.apk");
        // String.valueOf(error) makes the failure message show the actual error, or null.
        assertTrue(String.valueOf(error), error != null && error.getMessage().contains("404"));
        assertNull(completed);
    }
}
