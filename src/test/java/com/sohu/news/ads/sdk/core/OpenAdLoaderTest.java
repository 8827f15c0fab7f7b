/*
 * Runs the open-screen ad loader end to end under Robolectric against a local AdServer. Each test
 * serves a JSON ad at /open through request, then waits with Await.until and moves the main looper
 * clock with idle. It then checks four things: what the AdVideoView shows, which reports reach the
 * /track/ paths, which files land in the open cache folder, and how many times the callback's
 * onNext fired. setUp resets the SDK's static singletons through resetSdk before prepare, so each
 * test's factory, download manager and trackers are built on that test's application. It then
 * creates a loader for the activity and attaches its view to parent, where adView reads it back as
 * child 0.
 */
package com.sohu.news.ads.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.news.ads.Await;
import com.sohu.news.ads.display.ExposeTracker;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.iterface.IOpenLoader;
import com.sohu.news.ads.sdk.iterface.OpenAdCallBack;
import com.sohu.news.ads.sdk.model.AdRequestComponent;
import com.sohu.news.ads.sdk.model.ShareDataBean;
import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.ads.sdk.view.AdVideoView;
import com.sohu.news.ads.sdk.view.GifWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class OpenAdLoaderTest {
    /**
     * Image bytes served at /a.png; the image test compares the cached copy with these bytes byte
     * for byte.
     */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /**
     * Recreated in every setUp and stopped in tearDown; its url() prefixes every ad, file and
     * tracking URL the tests build.
     */
    private AdServer s;
    private Activity activity;
    private FrameLayout parent;
    private IOpenLoader loader;
    /**
     * Beans handed to onLoadComplete, in a concurrent list so the polling test thread can read
     * what the callbacks add.
     */
    private final List<ShareDataBean> loaded = new CopyOnWriteArrayList<>();
    /**
     * Counts onNext calls; the tests read it as how many times the loader handed control on: at
     * countdown end, on skip, on click and on fallback.
     */
    private final AtomicInteger next = new AtomicInteger();
    private final OpenAdCallBack cb = new OpenAdCallBack() {
        @Override
        public void onLoadComplete(ShareDataBean bean) {
            loaded.add(bean);
        }

        @Override
        public void onNext() {
            next.incrementAndGet();
        }
    };

    /** Drops the SDK singletons an earlier test bound to its own application, and points the urls at the stand-in. */
    public static void resetSdk(String trackingUrl, String preDownloadUrl) throws Exception {
        set(SdkFactory.class, "prepared", false);
        set(SdkFactory.class, "receiverRegistered", false);
        // Nulled so AdDownloadManager builds its database and threads again with the current
        // test's application.
        for (String f : new String[] {"downloadDb", "downloadThread", "openPreDataThread"}) {
            set(AdDownloadManager.class, f, null);
        }
        set(ExposeTracker.class, "instance", null);
        set(TrackingManager.class, "instance", null);
        // The tracking base ends in /track/, so reports arrive under prefixes such as /track/v?,
        // /track/av? and /track/c?, which reported matches.
        Const.NEWS_TRACKING_URL = trackingUrl;
        // Empty by default; the predownload tests set it to s.url() + "/pre", and tearDown puts
        // the empty value back because the field is static.
        Const.preDownloadOpen = preDownloadUrl;
    }

    /** Polls the row, not isFileComplete, which deletes a file that is still being written. */
    public static boolean downloaded(String url) {
        // getTask yields null for a URL with no row, which counts as not downloaded.
        UrlEntity task = AdDownloadManager.getInstance().getTask(url);
        return task != null && task.getDownloadEmue() == DownloadEmue.SUCESS;
    }

    /**
     * Writes a static field by reflection, so the target object is null; getDeclaredField throws
     * if the class does not declare that name itself.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        // Runs before prepare, so the prepared flag is false and prepare does its setup again for
        // this test.
        resetSdk(s.url() + "/track/", "");
        s.serve("/a.png", PNG);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        SdkFactory.getInstance().prepare(RuntimeEnvironment.getApplication(), "news", null);
        loader = SdkFactory.getInstance().createOpenLoader(activity);
        // Puts the ad view into parent as its first child, which adView and every lookup through
        // find depend on.
        loader.createView(parent);
    }

    @After
    public void tearDown() {
        s.stop();
        // Put back here because each test that sets preDownloadOpen would otherwise leak it into
        // the next test.
        Const.preDownloadOpen = "";
    }

    /**
     * Serves body at /open and points an AdRequestComponent at that path, so the loader fetches
     * exactly this JSON.
     */
    private void request(String body) {
        s.serve("/open", body);
        AdRequestComponent c = new AdRequestComponent();
        c.setHost(s.url() + "/open");
        loader.requestOpenAd(c, cb, true);
    }

    private String image() {
        // A "pic" entry that special.dict.picture refers to, ending in a comma so another key must
        // follow; its click value 7788 ends up as the path of the started activity's data in the
        // click check.
        return "\"pic\":{\"type\":\"image\",\"file\":\"" + s.url() + "/a.png\",\"click\":\"7788\"},";
    }

    private AdVideoView adView() {
        return (AdVideoView) parent.getChildAt(0);
    }

    /** The first view of that type in v's tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, parents before children: v itself wins when it matches, and null comes back
        // when nothing in the tree matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String shownImage() {
        // Null until the GifWebView receives HTML through loadDataWithBaseURL; after that it is
        // the HTML string, which the image test searches for the cached file's URI.
        return shadowOf(find(adView(), GifWebView.class)).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(find(adView(), GifWebView.class)).getLastLoadDataWithBaseURL().data;
    }

    private ShadowVideoView video() {
        return shadowOf(find(adView(), VideoView.class));
    }

    private void idle(long ms) {
        // Advances the main looper clock by ms and runs the posts that fall due, which is how
        // countdowns and fallbacks are timed here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True when any request recorded under prefix contains part, for example position=3 in a
     * /track/v? request.
     */
    private boolean reported(String prefix, String part) {
        for (String r : s.requests(prefix)) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imageAdIsShownReportedCountedDownSkippedAndClicked() throws Exception {
        request("{\"special\":{\"dict\":{\"picture\":\"pic\"}}," + image() + "\"viewmonitor\":\"vm\",\"position\":\"3\"}");

        // The image counts as shown only after the GifWebView got its HTML; by then the file is
        // cached under its hashed name.
        Await.until(() -> shownImage() != null);
        assertEquals(s.url() + "/a.png", loaded.get(0).getImageUrl());
        File cached = new File(AdUtils.getOpenCacheDir(), AdUtils.getHashedFileName(s.url() + "/a.png"));
        assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));
        assertTrue(shownImage().contains(Uri.fromFile(cached).toString()));
        // Both the /track/v? report and the /track/av? report must carry the viewmonitor value
        // from the ad JSON.
        Await.until(() -> reported("/track/v?", "viewmonitor=vm") && reported("/track/av?", "viewmonitor=vm"));
        assertTrue(reported("/track/v?", "position=3"));

        // 3500 ms ends the countdown once (next becomes 1); the skip click and the ad click each
        // add one more, and the ad click also starts an activity and sends a /track/c? report.
        idle(3500);
        assertEquals(1, next.get());
        adView().skipProgress.performClick();
        assertEquals(2, next.get());
        adView().performClick();
        assertEquals(3, next.get());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("sohunews://pr/7788", started.getDataString());
        Await.until(() -> !s.requests("/track/c?").isEmpty());
    }

    @Test
    public void videoAdIsQueuedWhileTheImageShowsAndPlayedOnceComplete() throws Exception {
        // With predownload on, the first response shows the image while the video downloads,
        // reported as shooting=0; the second response finds the video complete and plays it,
        // reported as shooting=1.
        Const.preDownloadOpen = s.url() + "/pre";
        String video = s.url() + "/v.mp4";
        // Eight bytes served as the video; only the path handed to the VideoView is checked, not
        // playback.
        s.serve("/v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String body = "{\"resource\":{\"click\":\"" + video + "\",\"file\":\"" + s.url() + "/a.png\"},\"viewmonitor\":\"vm\"}";
        request(body);
        Await.until(() -> shownImage() != null && reported("/track/av?", "shooting=0"));
        assertEquals(null, video().getVideoPath());
        // Waits on the row state first, then checks isFileComplete once the writer has finished.
        Await.until(() -> downloaded(video));
        assertTrue(AdDownloadManager.getInstance().isFileComplete(video));

        request(body);
        File file = new File(AdUtils.getOpenCacheDir(), AdUtils.getHashedFileName(video));
        Await.until(() -> file.getAbsolutePath().equals(video().getVideoPath()) && reported("/track/av?", "shooting=1"));
    }

    @Test
    public void h5AdIsDownloadedThenUnzippedAndShown() throws Exception {
        // The first request shows the picture and fetches the zip; the second loads the unzipped
        // index.html from disk.
        Const.preDownloadOpen = s.url() + "/pre";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>h5</html>".getBytes("UTF-8"));
        }
        s.serve("/h.zip", zip.toByteArray());
        String body = "{\"special\":{\"dict\":{\"picture\":\"pic\",\"loading_link\":\"h5\"}}," + image()
                + "\"h5\":{\"click\":\"" + s.url() + "/h.zip\"},\"viewmonitor\":\"vm\"}";
        request(body);
        Await.until(() -> shownImage() != null && downloaded(s.url() + "/h.zip"));

        request(body);
        GifWebView web = find(adView(), GifWebView.class);
        Await.until(() -> shadowOf(web).getLastLoadedUrl().endsWith("HTML/index.html"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://"));
        assertEquals("<html>h5</html>", new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8"));
    }

    @Test
    public void emptyAdOrNoCacheFolderFallsBackToOnNext() throws Exception {
        // An ad with no content is reported with status=0, and onNext fires between 1500 and 2500
        // ms later.
        request("{\"viewmonitor\":\"vm\"}");
        Await.until(() -> reported("/track/v?", "status=0"));
        idle(1500);
        assertEquals(0, next.get());
        idle(1000);
        assertEquals(1, next.get());

        // An unknown storage state leaves no cache folder, so the new loader falls back within
        // 2500 ms and never asks the server, which keeps /open at one request.
        ShadowEnvironment.setExternalStorageState("unknown");
        loader = SdkFactory.getInstance().createOpenLoader(activity);
        request("{}");
        idle(2500);
        assertEquals(2, next.get());
        assertEquals(1, s.requests("/open").size());
    }

    @Test
    public void pauseResumeAndDestroyStopAndRestartCountdownAndVideo() throws Exception {
        String video = s.url() + "/v.mp4";
        File dir = AdUtils.getOpenCacheDir();
        // Writes the file under its hashed name and marks the row SUCESS, so the video counts as
        // cached without being fetched.
        Files.write(new File(dir, AdUtils.getHashedFileName(video)).toPath(), new byte[8]);
        AdDownloadManager.getInstance().onDownloadStatus(DownloadEmue.SUCESS, video, 8, dir.getAbsolutePath());
        String body = "{\"resource\":{\"click\":\"" + video + "\"},\"viewmonitor\":\"vm\"}";
        request(body);
        Await.until(() -> video().getVideoPath() != null);

        // While paused, 6000 ms pass without onNext; after the resumes, the same wait ends the ad
        // once.
        loader.pauseAd();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        idle(6000);
        assertEquals(0, next.get());
        loader.resumeAd();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        loader.onPause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        loader.onResume();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        idle(6000);
        assertEquals(1, next.get());

        // Waits until the second ad reports shooting=1; onDestory then has to keep its countdown
        // from ever calling onNext, so the count stays at 1.
        request(body);
        Await.until(() -> s.requests("/open").size() == 2);
        Await.until(() -> reported("/track/av?", "shooting=1") && s.requests("/track/av?").size() == 2);
        loader.onDestory();
        idle(6000);
        assertEquals(1, next.get());
    }

    @Test
    public void aBrokenH5ArchiveFallsBackAndIsExtractedAgainOnceWhole() throws Exception {
        String url = s.url() + "/h.zip";
        // 3000 random bytes Base64-encode to 4000 characters that barely deflate, so this entry
        // fills most of the archive; the fixed seed gives the same archive on every run.
        byte[] script = new byte[3000];
        new Random(1).nextBytes(script);
        String js = Base64.getEncoder().encodeToString(script);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) { // js/ has no entry of its own
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>h5</html>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("js/a.js"));
            out.write(js.getBytes("UTF-8"));
        }
        File dir = AdUtils.getOpenCacheDir();
        File archive = new File(dir, AdUtils.getHashedFileName(url));
        byte[] whole = zip.toByteArray();
        byte[] cut = Arrays.copyOf(whole, whole.length / 2); // ends inside js/a.js
        Files.write(archive.toPath(), cut);
        // Registers the truncated archive as a finished download, so only the unzip step can
        // notice the damage.
        AdDownloadManager.getInstance().onDownloadStatus(DownloadEmue.SUCESS, url, cut.length, dir.getAbsolutePath());
        String body = "{\"special\":{\"dict\":{\"picture\":\"pic\",\"loading_link\":\"h5\"}}," + image()
                + "\"h5\":{\"click\":\"" + url + "\"},\"viewmonitor\":\"vm\"}";
        request(body);
        Await.until(() -> s.requests("/track/v?").size() == 1);
        GifWebView web = find(adView(), GifWebView.class);
        // String.valueOf covers a web view that has loaded no URL at all.
        assertFalse(String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("index.html"));
        idle(2500);
        assertEquals(1, next.get());

        // The whole archive replaces the broken one, and the row is marked complete again with the
        // new length.
        Files.write(archive.toPath(), whole);
        AdDownloadManager.getInstance().onDownloadStatus(DownloadEmue.SUCESS, url, whole.length, dir.getAbsolutePath());
        request(body);
        Await.until(() -> shadowOf(web).getLastLoadedUrl().endsWith("HTML/index.html") && reported("/track/av?", "shooting=1"));
        String page = shadowOf(web).getLastLoadedUrl().substring(7);
        // a.js is read from beside index.html, which shows the js folder was created even though
        // the zip has no entry for it.
        assertEquals(js, new String(Files.readAllBytes(new File(new File(page).getParentFile(), "js/a.js").toPath()), "UTF-8"));
        assertEquals(1, s.requests("/track/av?").size()); // the broken one was not reported as shown
    }
}
