/*
 * Drives open-ad pre-download through SdkFactory using Robolectric network state. prepare fetches
 * a url list and queues its valid entries, and a connectivity broadcast starts queued downloads on
 * Wi-Fi and stops them on mobile. network() sets the shadow ConnectivityManager on both the test
 * application and the context AdUtils holds. broadcast() then sends CONNECTIVITY_ACTION and idles
 * the main looper so the receiver runs before the test goes on. tearDown restores the default time
 * zone and clears Const.preDownloadOpen, since tests change both.
 */
package com.sohu.news.ads.sdk.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sohu.news.ads.Await;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.core.OpenAdLoaderTest;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;
import com.sohu.news.ads.sdk.res.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PreDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdDownloadManager manager = AdDownloadManager.getInstance();
    /**
     * Saved so tearDown can undo the zone change made to land inside the time window.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AdServer s;

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        OpenAdLoaderTest.resetSdk(s.url() + "/track/", "");
        s.serve("/a.png", OpenAdLoaderTest.PNG);
        AdUtils.init(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        s.stop();
        Const.preDownloadOpen = "";
    }

    /** On this app (the receiver's) and on the one AdUtils kept from its first init (PreDownloader's). */
    private void network(int type) {
        // A connected, available NetworkInfo of the given type, with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        for (Context context : new Context[] {app, AdUtils.getContext()}) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(type, info);
            shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    private void broadcast(int type) {
        network(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast, so the receiver has already acted when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prepareWithinTheHoursOnWifiQueuesAndDownloadsTheValidListedUrls() throws Exception {
        // local time 05:xx, inside the 01:00-10:59 window
        int offset = Math.floorMod(5 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // The offset is within 0 to 23, so the id reads like GMT+07:00 with two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", offset)));
        network(ConnectivityManager.TYPE_WIFI);
        String video = s.url() + "/p.mp4";
        String image = s.url() + "/a.png";
        s.serve("/p.mp4", new byte[] {1, 2, 3, 4});
        // The middle entry is not a url and must be dropped; the video and the image are queued.
        s.serve("/pre", "{\"status\":1,\"data\":[\"" + video + "\",\"not-a-url\",\"" + image + "\"]}");

        // The list is fetched exactly once, as checked below, even though createOpenLoader
        // follows.
        SdkFactory.getInstance().prepare(app, "news", s.url() + "/pre");
        SdkFactory.getInstance().createOpenLoader(app);

        Await.until(() -> OpenAdLoaderTest.downloaded(video) && OpenAdLoaderTest.downloaded(image));
        assertTrue(manager.isFileComplete(video) && manager.isFileComplete(image));
        assertEquals(1, s.requests("/pre").size());
        assertArrayEquals(OpenAdLoaderTest.PNG,
                Files.readAllBytes(new File(AdUtils.getOpenCacheDir(), AdUtils.getHashedFileName(image)).toPath()));
        // No task is created for the invalid entry.
        assertNull(manager.getTask("not-a-url"));
    }

    @Test
    public void connectivityStartsOpenPreDownloadOnWifiAndStopsItOnMobile() throws Exception {
        // With a null list url nothing is fetched; the tasks are added by hand below.
        SdkFactory.getInstance().prepare(app, "news", null);
        SdkFactory.getInstance().createOpenLoader(app);
        // a server that accepts and then holds the first download until the test lets go
        ServerSocket stall = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        AtomicReference<Socket> held = new AtomicReference<>();
        // Accepts one connection and keeps the socket without answering, so the first download
        // stays in flight.
        new Thread(() -> {
            try {
                held.set(stall.accept());
            } catch (Exception ignored) {
            }
        }).start();
        String slow = "http://127.0.0.1:" + stall.getLocalPort() + "/slow.mp4";
        String later = s.url() + "/a.png";
        String dir = AdUtils.getOpenCacheDir().getAbsolutePath();
        // slow is queued first, so it is the one running when mobile arrives, and later waits
        // behind it.
        manager.addTask(slow, dir);
        manager.addTask(later, dir);

        broadcast(ConnectivityManager.TYPE_WIFI);
        Await.until(() -> held.get() != null);
        // Switching to mobile stops the open pre-download while slow is still held.
        broadcast(ConnectivityManager.TYPE_MOBILE);
        // Closing the held socket makes slow fail, after which its task is removed.
        held.get().close();
        stall.close();
        Await.until(() -> manager.getTask(slow) == null);
        // Leaves time for a next download that should not start to show up, before checking that
        // /a.png was never requested and later is still UNSTART.
        Thread.sleep(300);
        assertTrue(s.requests("/a.png").isEmpty());
        assertEquals(DownloadEmue.UNSTART, manager.getTask(later).getDownloadEmue());

        // Back on Wi-Fi, the remaining task runs to completion.
        broadcast(ConnectivityManager.TYPE_WIFI);
        Await.until(() -> OpenAdLoaderTest.downloaded(later));
        assertTrue(manager.isFileComplete(later));
    }
}
