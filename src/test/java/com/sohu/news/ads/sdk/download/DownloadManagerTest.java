/*
 * Drives DownloadManager, DownloadService and DownloadProvider against a local AdServer.
 * startDownload stores a provider row in state 0 and starts the service. Robolectric does not run
 * started services, so startService builds one from the recorded intent. The tests then poll the
 * row's state and the listener's completed path, and check several results: the install intent,
 * the completion reports sent to DOWNLOAD_REPORT_URL, the delete action, how the service reacts to
 * network changes, and the notification for a failed download. setUp registers the provider and
 * clears the singletons by reflection before anything calls getInstance.
 */
package com.sohu.news.ads.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.ads.Await;
import com.sohu.news.advertisement.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private AdServer server;
    private Application app;
    /**
     * Filled in setUp with (byte) (i * 31), so a short or shifted copy fails assertArrayEquals.
     */
    private final byte[] apk = new byte[300000];
    /**
     * Written by the listener and read by polling Await, so it is volatile to be seen across
     * threads.
     */
    private volatile String completed;

    private final DownloadListener listener = new DownloadListener() {
        public void onStart() {}
        public void onError(long downloadedSize, Throwable throwable) {}
        public void onProgressUpdate(long downloadedSize, long totalSize, int speed) {}
        public void onFinish(long downloadedSize, long totalSize, int totalTimeInSeconds) {}
        public void onProgress(long progress, long size) {}
        public void onComplete(String localFilePath) { completed = localFilePath; }
        public void onCancel() {}
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        app = RuntimeEnvironment.getApplication();
        // the host creates the provider at process start; a new app per test, so a fresh singleton
        DownloadProvider.DownloadContract.authority = ".ad.download";
        // Registered under the package name plus ".ad.download", the suffix just given to the
        // contract, so queries through contentUri reach this provider.
        Robolectric.setupContentProvider(DownloadProvider.class, app.getPackageName() + ".ad.download");
        // Nulling both instances makes getInstance build them on this test's application;
        // TrackingManager is then initialised on it.
        reset(DownloadManager.class);
        reset(TrackingManager.class);
        TrackingManager.getInstance().init(app);
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        server.serve("/apps/game.apk", apk);
        // /cd answers with an empty body; reports are counted later by their "/cd?" requests.
        server.serve("/cd", "");
        Const.DOWNLOAD_REPORT_URL = server.url() + "/cd?";
    }

    private static void reset(Class<?> singleton) throws Exception {
        java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<DownloadService> startService() {
        // Takes the intent the app last started, fails if there is none, and creates the service
        // with it using startId 1; later commands use startId 2.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("DownloadService started", started);
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private int state(String url) {
        // Reads the state column of the URL's row, or -1 when no row exists.
        Cursor c = app.getContentResolver().query(DownloadProvider.DownloadContract.contentUri,
                new String[] {"state"}, "url_path=?", new String[] {url}, null);
        int state = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return state;
    }

    @Test
    public void startDownloadFetchesInstallsReportsAndInstallsAgain() throws Exception {
        String url = server.url() + "/apps/game.apk";
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("title", "Game");
        metadata.put("icon", server.url() + "/apps/icon.png");
        metadata.put("apid", "12345");
        DownloadManager.getInstance(app, "ua").startDownload(url, metadata, listener);
        // The row exists in state 0 before the service has run.
        assertEquals(0, state(url));
        startService();

        // 6 is the state the row reaches here once the file is written.
        Await.until(() -> completed != null && state(url) == 6);
        // Saved in downloadDir under the URL's last segment, game.apk in this case.
        File file = new File(DownloadManager.downloadDir + "game.apk");
        assertEquals(file.getPath(), completed);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The install request is an ACTION_VIEW with the APK MIME type on the downloaded file's
        // path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive " + file.getPath(),
                install.getAction() + " " + install.getType() + " " + install.getData().getPath());
        // One report carrying the apid from the metadata.
        Await.until(() -> reportCount() == 1);

        // Starting the same URL again installs the existing file at once and sends a second
        // report, with no new service command.
        DownloadManager.getInstance(app, "ua").startDownload(url, metadata, listener);
        assertEquals(file.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
        Await.until(() -> reportCount() == 2);
    }

    /**
     * Counts /cd? requests that contain apid=12345.
     */
    private int reportCount() {
        return server.requests("/cd?").stream().filter(r -> r.contains("apid=12345")).toArray().length;
    }

    @Test
    public void deleteActionRemovesFileAndMobileDataStopsService() throws Exception {
        String url = server.url() + "/apps/game.apk";
        DownloadManager.getInstance(app, "ua").startDownload(url, new HashMap<String, String>(), listener);
        ServiceController<DownloadService> service = startService();
        Await.until(() -> completed != null);
        File file = new File(completed);
        // A .cfg file sits next to the finished download.
        assertTrue(new File(completed + ".cfg").exists());

        // A "delete" command with the url_path extra has to remove both the file and its .cfg.
        service.withIntent(new Intent("delete").putExtra("url_path", url)).startCommand(0, 2);
        Await.until(() -> !file.exists() && !new File(file.getPath() + ".cfg").exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // After a Wi-Fi broadcast the service keeps running; after a mobile-data broadcast it
        // stops itself. Idling the main looper delivers each broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedDownloadsNotificationActsOnThatDownload() throws Exception {
        String alpha = server.url() + "/apps/game.apk";
        DownloadManager.getInstance(app, "ua").startDownload(alpha, new HashMap<String, String>(), listener);
        ServiceController<DownloadService> service = startService();
        Await.until(() -> completed != null);

        // The server has no /apps/gamma.apk, so this download fails; it runs on the running
        // service with startId 2 and no listener.
        String gamma = server.url() + "/apps/gamma.apk";
        DownloadManager.getInstance(app, "ua").startDownload(gamma, new HashMap<String, String>(), null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // the tag is the url's URL-safe Base64, on one line
        String tag = java.util.Base64.getUrlEncoder().encodeToString(gamma.getBytes());
        // The failure notification, id 101, is found by that tag and must show the failure text.
        Await.until(() -> shadowOf(nm).getNotification(tag, 101) != null && "下载失败，点击继续下载".equals(
                shadowOf(nm).getNotification(tag, 101).extras.getCharSequence(Notification.EXTRA_TEXT)));
        Notification failed = shadowOf(nm).getNotification(tag, 101);
        // Both the delete and the content PendingIntent carry gamma's URL, so acting on the
        // notification targets that download.
        assertEquals(R.drawable.icon_v3, failed.icon);
        assertEquals(gamma, shadowOf(failed.deleteIntent).getSavedIntent().getStringExtra("url_path"));
        assertEquals(gamma, shadowOf(failed.contentIntent).getSavedIntent().getStringExtra("url_path"));
    }
}
