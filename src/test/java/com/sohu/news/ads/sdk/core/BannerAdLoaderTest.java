/*
 * Robolectric tests load banner ads from a local AdServer into an activity's FrameLayout through
 * IBannerAdLoader. They check the layout per ad type, night styling, tracking hits, error reports
 * and what each click-through scheme opens. setUp serves a 2x2 PNG at /img.png and points the
 * Const request and tracking URLs at the server. It also uses reflection to reset the SdkFactory,
 * AdUtils and TrackingManager statics, so that prepare binds to this test's Application. Listener
 * callbacks add "show" or "error:" plus the message to a list that the tests wait on.
 */
package com.sohu.news.ads.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.webview.SohuAdActivity;
import com.sohu.adsdk.webview.SohuCloseWebView;
import com.sohu.news.ads.Await;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.helper.HalfBrowseManager;
import com.sohu.news.ads.sdk.iterface.IBannerAdListener;
import com.sohu.news.ads.sdk.iterface.IBannerAdLoader;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.ads.sdk.view.ConfirmDialog;
import com.sohu.news.advertisement.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdLoaderTest {
    private AdServer s;
    private Activity activity;
    private FrameLayout parent;
    /**
     * Set only by the half-browse test; clickAndGetStarted counts a child added here as the
     * click's result.
     */
    private FrameLayout half;
    private IBannerAdLoader loader;
    // onError may arrive on the request thread
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        s.serve("/img.png", png.toByteArray());
        Const.NEWS_REQUEST_URL_APPSCREEN = s.url() + "/appscreen/";
        Const.NEWS_DEBUG_TRACKING_URL = s.url() + "/countout_test/";
        Const.NEWS_TRACKING_URL = s.url() + "/track/";
        // the SDK keeps the first test's Application: let prepare run again for this one
        reset(SdkFactory.class, "prepared", false);
        reset(AdUtils.class, "appContext", null);
        reset(TrackingManager.class, "instance", null);
        SdkFactory.getInstance().prepare(RuntimeEnvironment.getApplication(), "news", null);
        loader = SdkFactory.getInstance().createBannerAdLoader();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    private static void reset(Class<?> c, String name, Object value) throws Exception {
        // The field is static, so set takes a null instance; setAccessible is needed for private
        // fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private String vast(String type, boolean image, String click) {
        String u = s.url();
        return "<VAST version=\"3.0\"><Ad type=\"" + type + "\"><Impression>" + u + "/imp</Impression>"
                + "<Tracking event=\"pv\">" + u + "/pv</Tracking><Tracking event=\"av\">" + u + "/av</Tracking>"
                + "<AltText>alt</AltText><TitleText>title</TitleText><DspResource>dsp</DspResource>"
                + (image ? "<StaticResource>" + u + "/img.png</StaticResource>" : "")
                + "<CompanionClickThrough>" + click.replace("&", "&amp;") + "</CompanionClickThrough>"
                + "<CompanionClickTracking>" + u + "/click</CompanionClickTracking></Ad></VAST>";
    }

    private void load(String body, boolean night, String poscode) {
        s.serve("/m", body);
        HashMap<String, String> map = new HashMap<>();
        map.put("url", s.url() + "/m");
        // poscode is left out when null; the test using that case sees no ad request and no
        // callback.
        if (poscode != null) {
            map.put("poscode", poscode);
        }
        loader.loadBannerAd(parent, activity, map, night, new IBannerAdListener() {
            @Override
            public void onBannerAdShow() {
                events.add("show");
            }

            @Override
            public void onError(String msg) {
                events.add("error:" + msg);
            }
        });
    }

    /** Loads a day-mode banner and returns its view once shown. */
    private View show(String type, String click) {
        events.clear();
        load(vast(type, true, click), false, "1");
        Await.until(() -> !events.isEmpty());
        // Exactly one event, and it is a show, not an error.
        assertEquals("[show]", events.toString());
        return parent.getChildAt(0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Intent clickAndGetStarted(View banner) {
        Await.until(() -> { // the repeated-click guard lets one click through at a time
            banner.performClick();
            return (half != null && half.getChildCount() > 0) || ShadowDialog.getLatestDialog() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // Returns null when the click only filled the half-browse view or opened a dialog, without
        // starting an activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadShowsNightBannerAndReports() {
        load(vast("picturetxt", true, "http://x.example/"), true, "7");
        Await.until(() -> !events.isEmpty());
        assertEquals("[show]", events.toString());
        assertEquals(1, parent.getChildCount());
        View v = parent.getChildAt(0);
        assertEquals("alt", text(v, R.id.banner_ad_alttext));
        assertEquals("title", text(v, R.id.banner_ad_titletext));
        assertEquals("dsp广告", text(v, R.id.banner_ad_text));
        assertNotNull(((ImageView) v.findViewById(R.id.banner_iv)).getDrawable());
        assertEquals(activity.getResources().getColor(R.color.video_tab_banner_ad_alttext_night),
                ((TextView) v.findViewById(R.id.banner_ad_alttext)).getCurrentTextColor());
        assertEquals(View.VISIBLE, v.findViewById(R.id.banner_iv_night).getVisibility());
        assertTrue(s.requests("/m?").get(0).contains("poscode=7"));
        Await.until(() -> s.requests("/imp").size() == 1 && s.requests("/pv").size() == 1
                && s.requests("/av").size() == 1);
    }

    @Test
    public void layoutFollowsAdType() {
        View download = show("picturetxtdesc", "http://x.example/");
        assertNotNull(download.findViewById(R.id.banner_download_bt));
        View pic = show("other", "http://x.example/");
        assertNull(pic.findViewById(R.id.banner_ad_titletext));
        assertNull(pic.findViewById(R.id.banner_download_bt));
        assertEquals(View.GONE, pic.findViewById(R.id.banner_iv_night).getVisibility());
    }

    @Test
    public void noResourceOrNoAdEmptiesParentAndFails() throws Exception {
        parent.addView(new View(activity));
        load(vast("picturetxt", false, "http://x.example/"), false, "1");
        Await.until(() -> events.size() == 1 && parent.getChildCount() == 0);
        assertEquals("error:", events.get(0));
        Await.until(() -> s.requests("/imp").size() == 1);
        assertTrue(s.requests("/pv").isEmpty());

        parent.addView(new View(activity));
        load("<VAST version=\"3.0\"/>", false, "1");
        Await.until(() -> events.size() == 2 && parent.getChildCount() == 0);
        assertEquals("error:", events.get(1));

        load(vast("picturetxt", true, "http://x.example/"), false, null);
        Thread.sleep(300);
        assertEquals(2, s.requests("/m").size());
        assertEquals(2, events.size());
    }

    @Test
    public void imageThatFailsToLoadIsAnError() {
        load(vast("picturetxt", true, "http://x.example/").replace("/img.png", "/missing.png"), false, "1");
        Await.until(() -> !events.isEmpty());
        assertEquals("[error:]", events.toString());
    }

    @Test
    public void clickReportsAndOpensInAppBrowser() {
        String page = s.url() + "/page";
        Intent i = clickAndGetStarted(show("picturetxt", "sv://x?action=2&url=" + page));
        assertEquals(SohuAdActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(page, i.getStringExtra("url"));
        Await.until(() -> s.requests("/click").size() == 1);
    }

    @Test
    public void clickThroughSchemes() {
        String page = s.url() + "/page";
        Intent i = clickAndGetStarted(show("picturetxt", "sv://x?action=3&url=" + page));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(page, i.getDataString());
        for (String click : new String[] {"sv://x?action=4&url=" + page, page}) {
            i = clickAndGetStarted(show("picturetxt", click));
            assertEquals(SohuAdActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(page, i.getStringExtra("url"));
        }
        // Robolectric's default network is mobile data: the download waits for the confirm dialog
        String icon = s.url() + "/img.png";
        assertNull(clickAndGetStarted(show("picturetxtdesc", "shdownload://app?download_url=" + s.url() + "/a.apk&icon=" + icon)));
        // saved where DownloadManager records the notification's icon
        Await.until(() -> new File(AdUtils.getDownloadDirectory(), AdUtils.getHashedFileName(icon)).exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void halfBrowseOpensClosesAndIsDestroyed() {
        half = new FrameLayout(activity);
        activity.addContentView(half, new ViewGroup.LayoutParams(-1, -1));
        HalfBrowseManager hb = new HalfBrowseManager();
        hb.setHalfParentView(half);
        boolean[] closed = {false};
        hb.setCloseCallback(() -> closed[0] = true);
        loader.setIHalfBrowse(hb);
        String page = s.url() + "/page";
        assertNull(clickAndGetStarted(show("picturetxt", "sv://x?action=4&url=" + page)));
        SohuCloseWebView web = (SohuCloseWebView) half.getChildAt(0);
        assertEquals(page, shadowOf(web.getWebView()).getLastLoadedUrl());
        assertTrue(hb.hasHalfBrowse());

        hb.closeHalfBrowse();
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return closed[0];
        });
        assertEquals(0, half.getChildCount());
        assertEquals(View.GONE, half.getVisibility());
        assertFalse(hb.hasHalfBrowse());

        hb.forwardByHalfBrowse(activity);
        assertTrue(hb.hasHalfBrowse());
        hb.destoryHalfBrowse();
        assertEquals(0, half.getChildCount());
        assertFalse(hb.hasHalfBrowse());
    }
}
