/*
 * Robolectric tests drive the ads loader end to end against a local AdServer, which serves VAST
 * documents, media and images and logs each request path. A test serves a document and requests
 * ads through ILoader with a fake player and a container. It then moves the player's position and
 * advances the main looper. Finally it checks what was played, what the countdown overlay shows
 * and which tracking paths reached the server. setUp resets the SDK, the static Const flags and
 * the singleton PopupManager, and registers listeners that keep the last loaded wrapper and the
 * last error. Offline tests read MediaDao, OfflinePauseAdLoader and their SQLite files directly.
 */
package com.sohu.news.ads.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import adserver.AdServer;

import com.sohu.news.ads.Await;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.db.MediaDao;
import com.sohu.news.ads.sdk.db.OfflinePauseAdLoader;
import com.sohu.news.ads.sdk.event.AdsError;
import com.sohu.news.ads.sdk.event.AdsManagerWrapper;
import com.sohu.news.ads.sdk.exception.SdkException;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.iterface.ILoader;
import com.sohu.news.ads.sdk.iterface.IVideoAdPlayer;
import com.sohu.news.ads.sdk.iterface.PopWindowCallback;
import com.sohu.news.ads.sdk.iterface.StartPageCallBack;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.RequestComponent;
import com.sohu.news.ads.sdk.model.emu.ErrorType;
import com.sohu.news.ads.sdk.res.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AdsLoaderTest {

    /** The host's player: records what it is asked to play; the test moves its position. */
    static class FakePlayer implements IVideoAdPlayer {
        /**
         * Media URLs in the order playAd received them; tests index into it to see which ad
         * started each time.
         */
        final List<String> played = new ArrayList<>();
        /**
         * Read by the ads manager through getCurrentPosition; playTo sets it in milliseconds.
         */
        int position;
        /**
         * Becomes true once the manager hands playback back to the content after the last ad.
         */
        boolean content;

        @Override
        public void playAd(String url) {
            played.add(url);
            // Each new ad starts at zero, so a test moves the position from zero again after an ad
            // switch.
            position = 0;
        }

        @Override
        public int getCurrentPosition() {
            return position;
        }

        @Override
        public void playContent() {
            content = true;
        }
    }

    private AdServer server;
    private Application app;
    private ILoader loader;
    private final FakePlayer player = new FakePlayer();
    /**
     * Built from the Robolectric application at construction; the ads overlay is added as its
     * first child.
     */
    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
    private AdsManagerWrapper loaded;
    private AdsError error;
    /**
     * Saved before any test turns the network off, so tearDown can put it back.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // the download manager must keep its rows in this test's application
        OpenAdLoaderTest.resetSdk(server.url() + "/track/", "");
        app = RuntimeEnvironment.getApplication();
        // A test may turn the countdown off, and several tests assert on playingPosition, so both
        // go back to their defaults here.
        Const.showCountDown = true;
        Const.playingPosition = 0;
        // PopupManager is a singleton, so a pause popup left open by an earlier test is closed
        // first.
        PopupManager.getInstance().dismiss();
        SdkFactory.getInstance().prepare(app, "news", null);
        loader = SdkFactory.getInstance().createAdsLoader(app);
        network = connectivity().getActiveNetworkInfo();
        // Each listener only overwrites its field; requestAds clears loaded, and tests clear error
        // themselves.
        loader.addAdsLoadedListener(w -> loaded = w);
        loader.addAdErrorListener(e -> error = e);
    }

    @After
    public void tearDown() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        server.stop();
    }

    private String u(String path) {
        return server.url() + path;
    }

    /** A pre-roll VAST ad: sequence, seconds, media path; trackings are named after the sequence. */
    private String linear(int seq, int seconds, String media) {
        // Duration is written as 00:mm:ss, so 65 seconds gives "00:01:05"; tracking paths end in
        // the sequence, so ad 1 reports to /imp1, /start1, /first1 and so on, with progress fixed
        // at 3 seconds.
        return "<Ad sequence=\"" + seq + "\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>" + u("/imp" + seq) + "</Impression><Creatives><Creative><Linear>"
                + "<Duration>" + String.format("00:%02d:%02d", seconds / 60, seconds % 60) + "</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">" + u("/start" + seq) + "</Tracking>"
                + "<Tracking event=\"firstQuartile\">" + u("/first" + seq) + "</Tracking>"
                + "<Tracking event=\"midpoint\">" + u("/mid" + seq) + "</Tracking>"
                + "<Tracking event=\"complete\">" + u("/complete" + seq) + "</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:00:03\" id=\"x\">" + u("/progress" + seq) + "</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>http://landing/" + seq + "</ClickThrough>"
                + "<ClickTracking id=\"x\">" + u("/click" + seq) + "</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile>" + u(media) + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    /** A pause / start-page ad: an image (or none), its impression and trackings. */
    private String nonLinear(String image) {
        // Passing null leaves out StaticResource, which lets the start-page test build an ad
        // without an image.
        return "<Ad><InLine><Impression>" + u("/pimp") + "</Impression><Creatives><Creative>"
                + "<NonLinearAds><TrackingEvents><Tracking id=\"x\">" + u("/pshow") + "</Tracking>"
                + "</TrackingEvents><NonLinear>"
                + (image == null ? "" : "<StaticResource>" + u(image) + "</StaticResource>")
                + "<NonLinearClickThrough>http://landing/p</NonLinearClickThrough></NonLinear>"
                + "</NonLinearAds></Creative></Creatives></InLine></Ad>";
    }

    private static String vast(String... ads) {
        // With no arguments this gives a VAST document with no ads, which the loader reports as an
        // error.
        return "<VAST version=\"3.0\">" + String.join("", ads) + "</VAST>";
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the pause-ad image can be decoded.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private HashMap<String, String> params(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments come as key, value pairs; an odd count makes kv[i + 1] run past the end and
        // throw.
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** AdUtils keeps the first context it was given, so the network is switched off there. */
    private void networkOff() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static ConnectivityManager connectivity() {
        // Uses the context AdUtils holds, so the shadow changed is the one the SDK checks.
        return (ConnectivityManager) AdUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Lets the player run to ms and AdsManager read the position. */
    private void playTo(int ms) {
        player.position = ms;
        // The position is set first, so whatever runs during the 500 ms of looper time reads the
        // new value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void awaitRequest(String path) {
        // Waits until the server has logged at least one request on the path, because tracking
        // requests are sent asynchronously.
        Await.until(() -> !server.requests(path).isEmpty());
    }

    private AdsManagerWrapper requestAds(HashMap<String, String> params) throws Exception {
        // Cleared so that a wrapper from an earlier request cannot end the wait early.
        loaded = null;
        loader.requestAds(new RequestComponent(container, player), params);
        Await.until(() -> loaded != null || error != null);
        // error is not cleared here, so an error left from before this call also fails the
        // assertion.
        assertNull(error);
        return loaded;
    }

    @Test
    public void preRollAdsPlayInOrderReportAndReturnToContent() throws Exception {
        server.serve("/oad", vast(linear(1, 4, "/a1.mp4"), linear(2, 2, "/a2.mp4")));
        requestAds(params("url", u("/oad"))).start();
        assertEquals(u("/a1.mp4"), player.played.get(0));
        awaitRequest("/imp1");
        awaitRequest("/start1");
        playTo(0);
        TextView overlay = (TextView) container.getChildAt(0);
        // The countdown covers the whole list: 4 + 2 = 6 seconds remain at position 0.
        assertEquals("6秒", overlay.getText().toString());

        // Clicking the overlay opens the first ad's ClickThrough, sets Const.adClicked and sends
        // /click1.
        overlay.performClick();
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals("http://landing/1", landing.getDataString());
        assertTrue(Const.adClicked);
        awaitRequest("/click1");

        playTo(1000);
        playTo(2000);
        playTo(3000);
        // At 3000 ms of a 4-second ad, complete has not been sent and the second ad has not
        // started.
        assertTrue(server.requests("/complete1").isEmpty());
        assertEquals(1, player.played.size());
        // Reaching the 4000 ms duration switches to ad 2 and sets Const.playingPosition to its
        // sequence, 2.
        playTo(4000);
        assertEquals(u("/a2.mp4"), player.played.get(1));
        assertEquals(2, Const.playingPosition);
        // By the switch, the first ad's quartile, midpoint, 3-second progress and complete
        // trackings have been sent, along with the second ad's impression.
        for (String path : new String[] {"/first1", "/mid1", "/progress1", "/complete1", "/imp2"}) {
            awaitRequest(path);
        }
        assertFalse(player.content);
        // Position 500, then 2000, which is the second ad's 2-second duration; that returns to
        // content and removes the overlay.
        playTo(500);
        playTo(2000);
        assertTrue(player.content);
        assertEquals(0, container.getChildCount());
        awaitRequest("/complete2");
        // /first1 was polled past many times but reported only once.
        assertEquals(1, server.requests("/first1").size());
    }

    @Test
    public void adsOfAMinuteOrMoreRunTheirWholeDuration() throws Exception {
        server.serve("/oad", vast(linear(1, 65, "/a1.mp4")));
        requestAds(params("url", u("/oad"))).start();
        playTo(5000);
        assertEquals("60秒", ((TextView) container.getChildAt(0)).getText().toString());
        assertFalse(player.content);
        playTo(65000);
        assertTrue(player.content);
    }

    @Test
    public void preRollMediaIsCachedAndTheNextRequestPlaysTheLocalFile() throws Exception {
        server.serve("/oad", vast(linear(1, 2, "/c1.mp4")));
        server.serve("/c1.mp4", new byte[] {1, 2, 3});
        requestAds(params("url", u("/oad")));
        // The first request starts a background download of the media; the helper's check waits
        // until it is recorded as done.
        Await.until(() -> OpenAdLoaderTest.downloaded(u("/c1.mp4")));

        requestAds(params("url", u("/oad"))).start();
        File local = new File(player.played.get(0));
        // The second request plays the 3-byte copy from the OAD cache directory instead of the
        // remote URL.
        assertEquals(AdUtils.getOadCacheDir(), local.getParentFile());
        assertEquals(3, local.length());
    }

    @Test
    public void loadErrorsAreReported() throws Exception {
        // A VAST document with no ads gives REQUESTADDS_ERROR and no wrapper.
        server.serve("/oad", vast());
        loader.requestAds(new RequestComponent(container, player), params("url", u("/oad")));
        Await.until(() -> error != null);
        assertEquals(ErrorType.REQUESTADDS_ERROR, error.getErrorType());
        assertNull(loaded);

        error = null;
        networkOff();
        loader.requestAds(new RequestComponent(container, player), params("url", u("/oad")));
        // With no network, the error is read right after the call without waiting, and the server
        // sees no new /oad request.
        assertEquals(ErrorType.NetError, error.getErrorType());
        assertEquals(1, server.requests("/oad").size());
    }

    @Test
    public void continuePlayReplaysTheCachedListFromThePlayingAd() throws Exception {
        server.serve("/oad", vast(linear(1, 4, "/a1.mp4"), linear(2, 2, "/a2.mp4")));
        requestAds(params("url", u("/oad"))).start();
        playTo(4000);
        assertEquals(2, Const.playingPosition);
        int served = server.requests("/oad").size();

        requestAds(params("isContinuePlay", "true", "url", u("/oad"))).start();
        assertEquals(u("/a2.mp4"), player.played.get(2));
        assertEquals(served, server.requests("/oad").size());
        // the replaced manager no longer follows the player: one overlay, one complete
        assertEquals(1, container.getChildCount());
        playTo(2000);
        assertTrue(player.content);
        awaitRequest("/complete2");
        assertEquals(1, server.requests("/complete2").size());
    }

    /**
     * Keeps the last successful ad and counts failures, so repeat requests can be told apart.
     */
    static class StartResult implements StartPageCallBack {
        AdCommon ok;
        int failed;

        @Override
        public void onSuccess(AdCommon ads) {
            ok = ads;
        }

        @Override
        public void onFail() {
            failed++;
        }
    }

    @Test
    public void startPageAdSucceedsWithAnImageAndReportsOneWithout() throws Exception {
        StartResult callBack = new StartResult();
        server.serve("/open", vast(nonLinear("/s.jpg")));
        loader.requestStartPageAd(params("url", u("/open")), callBack);
        Await.until(() -> callBack.ok != null);
        assertEquals(u("/s.jpg"), callBack.ok.getStaticResource());

        server.serve("/open", vast(nonLinear(null)));
        loader.requestStartPageAd(params("url", u("/open")), callBack);
        Await.until(() -> callBack.failed == 1);
        awaitRequest("/pimp");
        awaitRequest("/pshow");
        assertTrue(server.requests("/open").get(0).contains("pt=open"));
    }

    /**
     * opened stays null until onOpenResult runs, so requestPause can wait for either outcome.
     */
    static class PopResult implements PopWindowCallback {
        Boolean opened;
        boolean closed;

        @Override
        public void onOpenResult(boolean isOpened) {
            opened = isOpened;
        }

        @Override
        public void onClosed() {
            closed = true;
        }
    }

    private PopResult requestPause(FrameLayout group, HashMap<String, String> params) throws Exception {
        PopResult result = new PopResult();
        // The group's own context is passed, so the activity-backed group from activityGroup
        // supplies an Activity.
        loader.requestPauseAd(group.getContext(), group, params, result);
        Await.until(() -> result.opened != null);
        return result;
    }

    private FrameLayout activityGroup() {
        // A set-up activity whose content view is the group; pause popups in these tests are shown
        // over such a group.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout group = new FrameLayout(activity);
        activity.setContentView(group);
        return group;
    }

    @Test
    public void pauseAdShowsOverTheGroupClosesAndIsRemoved() throws Exception {
        FrameLayout group = activityGroup();
        server.serve("/pad", vast(nonLinear("/p.png")));
        server.serve("/p.png", png());
        PopResult result = requestPause(group, params("url", u("/pad")));
        assertTrue(result.opened);
        assertTrue(PopupManager.isShowing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.getContentView() instanceof PauseAdWindow);
        assertEquals(AdUtils.getAdSizes()[0], popup.getWidth());
        assertEquals(AdUtils.getAdSizes()[1], popup.getHeight());
        awaitRequest("/pimp");
        awaitRequest("/pshow");

        PauseAdWindow window = (PauseAdWindow) popup.getContentView();
        window.getChildAt(1).performClick();
        assertTrue(result.closed);
        assertFalse(PopupManager.isShowing());

        assertTrue(requestPause(group, params("url", u("/pad"))).opened);
        loader.removePauseAd();
        assertFalse(PopupManager.isShowing());

        assertFalse(requestPause(group, params("url", u("/missing"))).opened);
    }

    /** Serves one offline document: a pre-roll ad (media) and a pause ad (image). */
    private void serveOffline(String path, String media, String image) throws Exception {
        // One document holds both a 2-second pre-roll and a pause ad, with a 3-byte media file and
        // a PNG image.
        server.serve(path, vast(linear(1, 2, media), nonLinear(image)));
        server.serve(media, new byte[] {1, 2, 3});
        server.serve(image, png());
    }

    private void download(String vid, String path) throws Exception {
        loader.onDownloadTaskStarted(params("vid", vid, "url", u(path)));
        // Waits for exactly one media row, a pause row, and the pause image file on disk.
        Await.until(() -> new MediaDao(app).queryByVid(vid).size() == 1
                && new OfflinePauseAdLoader(app).queryByVid(vid) != null
                && new File(new OfflinePauseAdLoader(app).queryByVid(vid).getStaticResource()).exists());
    }

    @Test
    public void offlineAdsAreDownloadedPlayedWithoutNetworkAndDeleted() throws Exception {
        serveOffline("/off", "/m1.mp4", "/i1.png");
        download("1001", "/off");
        String media = new MediaDao(app).queryByVid("1001").get(0).getMediaFile();
        assertTrue(media.startsWith(app.getExternalFilesDir("LOCALCACHE").getPath()));
        assertEquals(3, new File(media).length());
        assertTrue(server.requests("/off").get(0).contains("offline=1"));
        assertEquals(2, server.requests("/off").size());

        networkOff();
        requestAds(params("islocaltv", "1", "vid", "1001")).start();
        assertEquals(media, player.played.get(0));
        PopResult result = requestPause(activityGroup(), params("vid", "1001"));
        assertTrue(result.opened);
        loader.removePauseAd();

        loader.onDownloadTaskDeleted("1001");
        assertFalse(new File(media).exists());
        assertTrue(new MediaDao(app).queryByVid("1001").isEmpty());
        assertNull(new OfflinePauseAdLoader(app).queryByVid("1001"));
    }

    @Test
    public void aFileAnotherVidStillUsesStays() throws Exception {
        serveOffline("/off", "/m1.mp4", "/i1.png");
        download("1001", "/off");
        download("1002", "/off");
        String media = new MediaDao(app).queryByVid("1001").get(0).getMediaFile();
        String image = new OfflinePauseAdLoader(app).queryByVid("1001").getStaticResource();

        loader.onDownloadTaskDeleted("1001");
        assertTrue(new File(media).exists());
        assertTrue(new File(image).exists());
        assertEquals(media, new MediaDao(app).queryByVid("1002").get(0).getMediaFile());

        loader.onDownloadTaskDeleted("1002");
        assertFalse(new File(media).exists());
        assertFalse(new File(image).exists());
    }

    @Test
    public void expiredOfflineAdsArePurgedByTheNextDownload() throws Exception {
        serveOffline("/off", "/m1.mp4", "/i1.png");
        serveOffline("/off2", "/m2.mp4", "/i2.png");
        download("1001", "/off");
        String media = new MediaDao(app).queryByVid("1001").get(0).getMediaFile();
        String image = new OfflinePauseAdLoader(app).queryByVid("1001").getStaticResource();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = app.openOrCreateDatabase("ad_offline_media.db", 0, null);
        db.execSQL("UPDATE media SET time=?", new Object[] {now - Const.OAD_TIMEOUT - 1000});
        db.close();
        db = app.openOrCreateDatabase("ad_offline_pause.db", 0, null);
        // not yet past the pause ad's own interval
        db.execSQL("UPDATE pause SET time=?", new Object[] {now - Const.PAUSE_INTERVAL + 60000});
        db.close();

        download("1002", "/off2");
        assertTrue(new MediaDao(app).queryByVid("1001").isEmpty());
        assertFalse(new File(media).exists());
        assertNotNull(new OfflinePauseAdLoader(app).queryByVid("1001"));
        assertTrue(new File(image).exists());
    }

    @Test
    public void missingArgumentsThrow() throws Exception {
        RequestComponent component = new RequestComponent(container, player);
        HashMap<String, String> p = params();
        FrameLayout group = container;
        StartResult start = new StartResult();
        assertThrows(SdkException.class, () -> loader.requestAds(component, null));
        assertThrows(SdkException.class, () -> loader.requestAds(null, p));
        assertThrows(SdkException.class, () -> loader.requestAds(new RequestComponent(null, player), p));
        assertThrows(SdkException.class, () -> loader.requestAds(new RequestComponent(container, null), p));
        assertThrows(SdkException.class, () -> loader.requestStartPageAd(null, start));
        assertThrows(SdkException.class, () -> loader.requestStartPageAd(p, null));
        assertThrows(SdkException.class, () -> loader.requestPauseAd(null, group, p, new PopResult()));
        assertThrows(SdkException.class, () -> loader.requestPauseAd(app, null, p, new PopResult()));
        assertThrows(SdkException.class, () -> loader.requestPauseAd(app, group, null, new PopResult()));
        assertThrows(SdkException.class, () -> loader.requestPauseAd(app, group, p, null));
        assertThrows(SdkException.class, () -> loader.onDownloadTaskStarted(null));
        ILoader bare = SdkFactory.getInstance().createAdsLoader(app);
        assertThrows(SdkException.class, () -> bare.requestAds(component, p));
        bare.addAdsLoadedListener(w -> { });
        assertThrows(SdkException.class, () -> bare.requestAds(component, p));
        assertThrows(SdkException.class, () -> SdkFactory.getInstance().createAdsLoader(null));
    }

    @Test
    public void countDownCanBeHiddenAndDestoryDropsALateResult() throws Exception {
        server.serve("/oad", vast(linear(1, 4, "/a1.mp4")));
        loader.setAdCountDown(false);
        requestAds(params("url", u("/oad"))).start();
        playTo(1000);
        assertEquals("", ((TextView) container.getChildAt(0)).getText().toString());

        loaded = null;
        loader.requestAds(new RequestComponent(container, player), params("url", u("/oad")));
        loader.destory();
        Await.until(() -> server.requests("/oad").size() == 2);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(loaded);
        assertNull(error);
    }
}
