/*
 * Exercises the display-ad loaders against a local AdServer that serves hand-built ad JSON. setUp
 * points the tracking base at base + "/t/" and rebuilds ExposeTracker; each test then calls
 * DisplayAdsLoader, JsonAdsLoader or AdDataLoader. Callbacks append to calls in arrival order, and
 * Await.until polls either calls or the server's request log. Every url in the JSON is named after
 * its material, so a request for /imp-video or /clk-pic shows which material's monitor list the
 * SDK used. Special and plain ads, the error=1 no-ad reply, empty bodies, no network and open-ad
 * fields are covered.
 */
package com.sohu.news.ads.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import adserver.AdServer;

import com.sohu.news.ads.Await;
import com.sohu.news.ads.display.iterface.IActionCallback;
import com.sohu.news.ads.display.iterface.IDisplayCallback;
import com.sohu.news.ads.display.iterface.IDisplayLoader;
import com.sohu.news.ads.display.iterface.IJsonAdsLoader;
import com.sohu.news.ads.display.model.AdExtInfo;
import com.sohu.news.ads.display.model.ResourceModel;
import com.sohu.news.ads.display.utils.AdDataLoader;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.res.Const;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayAdsLoaderTest {
    private AdServer s;
    private String base;
    /** What the callbacks received, in order. */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        base = s.url();
        Const.NEWS_TRACKING_URL = base + "/t/";
        // ExposeTracker reads the tracking url when it is created: build it again for this server.
        Field f = ExposeTracker.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SdkFactory.getInstance().prepare(RuntimeEnvironment.getApplication(), "news", null);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** A material whose urls name it: go-N (click), file-N, imp-N, clk-N, play-N, tel-N. */
    private String mat(String n, String type) {
        // For example, mat("pic", "image") gives click base/go-pic, file base/file-pic, text
        // "text-pic", imp [base/imp-pic], click_imp [base/clk-pic], tracking_imp [base/play-pic]
        // and tel_imp [base/tel-pic].
        return "{\"click\":\"" + base + "/go-" + n + "\",\"file\":\"" + base + "/file-" + n
                + "\",\"text\":\"text-" + n + "\",\"type\":\"" + type
                + "\",\"imp\":[\"" + base + "/imp-" + n + "\"],\"click_imp\":[\"" + base + "/clk-" + n
                + "\"],\"tracking_imp\":[\"" + base + "/play-" + n + "\"],\"tel_imp\":[\"" + base + "/tel-" + n + "\"]}";
    }

    private String ids(String impid) {
        // Only the impression id varies between tests. mk1, vm1, cm1 and item space 12233 stay
        // fixed so reports can be matched against them.
        return "\"impressionid\":\"" + impid + "\",\"itemspaceid\":\"12233\",\"monitorkey\":\"mk1\","
                + "\"viewmonitor\":\"vm1\",\"clickmonitor\":\"cm1\"";
    }

    /** A special ad: special.dict names the key of each material. */
    private String specialAd() {
        // dict maps each role to a key from k1 to k8, and that key holds the material. The
        // assertions show picture feeding ad_image and ad_click, android_link feeding download_url
        // from its text, and video feeding video_url from its file.
        return "{\"special\":{\"dict\":{\"picture\":\"k1\",\"share_txt\":\"k2\",\"txt\":\"k3\",\"title\":\"k4\","
                + "\"android_link\":\"k5\",\"video\":\"k6\",\"summary\":\"k7\",\"phone\":\"k8\"}},"
                + "\"k1\":" + mat("pic", "image") + ",\"k2\":" + mat("share", "text") + ",\"k3\":" + mat("txt", "text")
                + ",\"k4\":" + mat("title", "text") + ",\"k5\":" + mat("dl", "text") + ",\"k6\":" + mat("video", "video")
                + ",\"k7\":" + mat("sum", "text") + ",\"k8\":" + mat("phone", "text")
                + ",\"dsp_source\":\"dsp1\"," + ids("imp1") + "}";
    }

    /**
     * error "1" with ids but no materials and no monitorkey: this is the reply the no-ad paths are
     * tested with.
     */
    private static final String NO_AD = "{\"error\":\"1\",\"impressionid\":\"imp0\",\"itemspaceid\":\"12233\","
            + "\"viewmonitor\":\"vm0\",\"clickmonitor\":\"cm0\"}";

    private HashMap<String, String> params() {
        // itemspaceid matches the ads' own, and newschn and appchn are expected back in
        // trackingMap and in noImageTextAds.
        HashMap<String, String> p = new HashMap<>();
        p.put("itemspaceid", "12233");
        p.put("newschn", "chn1");
        p.put("appchn", "app1");
        return p;
    }

    private IDisplayCallback displayCallback() {
        // onSuccess records the model and onFail records the string "fail".
        return new IDisplayCallback() {
            @Override
            public void onSuccess(ResourceModel rm) {
                calls.add(rm);
            }

            @Override
            public void onFail() {
                calls.add("fail");
            }
        };
    }

    private IActionCallback actionCallback() {
        // CallBack records two entries, the item space and then the map. CallBackStatus records a
        // Boolean, and noImageTextAds records one four-element list.
        return new IActionCallback() {
            @Override
            public void CallBack(String itemspaceid, HashMap<String, Object> map) {
                calls.add(itemspaceid);
                calls.add(map);
            }

            @Override
            public void CallBackStatus(boolean status) {
                calls.add(status);
            }

            @Override
            public void noImageTextAds(String apid, String impid, String newschn, String appchn) {
                calls.add(Arrays.asList(apid, impid, newschn, appchn));
            }
        };
    }

    @Test
    public void adLoadGivesTrackingAndResourceMapsAndSendsLoadReport() throws Exception {
        // The ad reply is a JSON array holding one ad.
        s.serve("/ad", "[" + specialAd() + "]");
        SdkFactory.getInstance().createDisplayLoader().adLoad(base + "/ad", params(), displayCallback());
        Await.until(() -> !calls.isEmpty());
        ResourceModel rm = (ResourceModel) calls.get(0);
        // The params go out as query keys on the ad request.
        assertTrue(s.requests("/ad?").get(0).contains("itemspaceid=12233"));
        assertEquals("chn1", rm.trackingMap.get("newschn"));
        assertTrue(rm.trackingMap.containsKey("turn"));
        // trackingMap gains turn but no timetag.
        assertFalse(rm.trackingMap.containsKey("timetag"));
        // The raw ad JSON is kept under jsondata, which lets later events be rebuilt from
        // trackingMap alone.
        assertTrue(rm.trackingMap.get("jsondata").contains("imp1"));
        Map<String, String> r = rm.resourceMap;
        assertEquals(base + "/go-pic", r.get("ad_click"));
        assertEquals(base + "/file-pic", r.get("ad_image"));
        assertEquals("text-share", r.get("share_txt"));
        assertEquals("text-txt", r.get("ad_txt"));
        assertEquals("text-title", r.get("ad_title"));
        assertEquals("text-dl", r.get("download_url"));
        assertEquals(base + "/file-video", r.get("video_url"));
        assertEquals("text-sum", r.get("ad_summary"));
        assertEquals("dsp1", r.get("dsp_source"));
        assertEquals("12233", r.get("ad_itemspaceid"));
        // With a summary material the monitor lists are the video material's.
        Await.until(() -> s.requests("/t/v?").size() == 1 && s.requests("/imp-video").size() == 1);
        String load = s.requests("/t/v?").get(0);
        assertTrue(load, load.contains("impid=imp1") && load.contains("mkey=mk1") && load.contains("apid=12233"));
        // The load report leaves out the raw JSON and the no-ad status.
        assertFalse(load, load.contains("jsondata") || load.contains("status=0"));
        // Only one impression monitor fires: the video material's, and none from the other seven.
        assertEquals(1, s.requests("/imp-").size());
    }

    @Test
    public void eventsSendTheirReportsWithTheRightMaterialLists() throws Exception {
        // The model is built by hand with no network load, so every event below works from the
        // jsondata in trackingMap.
        ResourceModel rm = new ResourceModel();
        rm.trackingMap = params();
        rm.trackingMap.put("jsondata", specialAd());
        IDisplayLoader display = SdkFactory.getInstance().createDisplayLoader();
        display.adShow(rm);
        display.adClick(rm);
        display.phoneAdClick(rm);
        display.adClose(rm);
        IJsonAdsLoader json = SdkFactory.getInstance().createJsonAdsLoader();
        // A copy, so the JSON loader calls don't share rm's map.
        HashMap<String, String> map = new HashMap<>(rm.trackingMap);
        // json.adLoad returns the resource map at once and is the only call here that makes a /t/v
        // report.
        assertEquals(base + "/file-video", json.adLoad(map).get("video_url"));
        json.adShow(map);
        json.adClick(map);
        json.videoPlay(map);
        json.phoneAdClick(map);
        json.adClose(map);
        // Close is waited for last, with two of them, one per loader.
        Await.until(() -> s.requests("/t/close?").size() == 2);
        assertEquals(1, s.requests("/t/v?").size());
        // Show, click and tel run once on each loader, so there are two of each; video play runs
        // only on the JSON loader.
        assertEquals(2, s.requests("/t/av?").size());
        assertEquals(2, s.requests("/t/c?").size());
        assertEquals(1, s.requests("/t/vp?").size());
        assertEquals(2, s.requests("/t/tel?").size());
        // Only one impression monitor call is made although show runs twice. Clicks use the video
        // material's list, while tel uses the phone material's list.
        assertEquals(Arrays.asList("/imp-video"), s.requests("/imp-"));
        assertEquals(Arrays.asList("/clk-video", "/clk-video"), s.requests("/clk-"));
        assertEquals(Arrays.asList("/play-video"), s.requests("/play-"));
        assertEquals(Arrays.asList("/tel-phone", "/tel-phone"), s.requests("/tel-"));
        // The click report carries the ad's click monitor from ids.
        assertTrue(s.requests("/t/c?").get(0).contains("clickmonitor=cm1"));
    }

    @Test
    public void newsImageTextGivesMaterialsAndStatus() throws Exception {
        s.serve("/news", "[" + specialAd() + "]");
        SdkFactory.getInstance().createDisplayLoader().requestNewsMraidImageText(base + "/news", params(), actionCallback());
        // The map comes through CallBack, followed by a true status, so waiting on true covers
        // both.
        Await.until(() -> calls.contains(true));
        // 3 = item space, map, true.
        assertEquals(3, calls.size());
        assertEquals("12233", calls.get(0));
        Map<?, ?> map = (Map<?, ?>) calls.get(1);
        assertEquals(base + "/go-pic", map.get("ad_click"));
        assertEquals(base + "/file-pic", map.get("ad_image"));
        // nopic_txt is taken from the picture material's text.
        assertEquals("text-pic", map.get("nopic_txt"));
        assertEquals("text-share", map.get("share_txt"));
        assertEquals("text-txt", map.get("ad_txt"));
        assertEquals("text-title", map.get("ad_title"));
        assertEquals("mk1", map.get("monitorkey"));
        // click_imp is passed on as a list, the picture material's.
        assertEquals(Arrays.asList(base + "/clk-pic"), map.get("click_imp"));
        Await.until(() -> s.requests("/t/v?").size() == 1 && s.requests("/imp-pic").size() == 1);
        assertTrue(s.requests("/t/v?").get(0).contains("impid=imp1"));
    }

    @Test
    public void newsImageTextWithoutItsMainMaterialStillGivesAStatus() throws Exception {
        // A special ad without a picture: the other materials still come back.
        s.serve("/news", "[" + specialAd().replace("\"picture\":\"k1\",", "") + "]");
        IDisplayLoader display = SdkFactory.getInstance().createDisplayLoader();
        display.requestNewsMraidImageText(base + "/news", params(), actionCallback());
        Await.until(() -> calls.contains(true));
        // A true status still arrives, and the text material is still mapped.
        assertEquals("text-txt", ((Map<?, ?>) calls.get(1)).get("ad_txt"));

        // A plain ad without its resource has nothing to show.
        calls.clear();
        // The ad has ids only, with neither a resource nor a special block.
        s.serve("/news", "[{" + ids("imp3") + "}]");
        display.requestNewsMraidImageText(base + "/news", params(), actionCallback());
        Await.until(() -> !calls.isEmpty());
        // Only a false status arrives, with no CallBack and no noImageTextAds.
        assertEquals(Arrays.asList(false), calls);
    }

    @Test
    public void plainAdUsesItsResourceMaterialOnly() throws Exception {
        HashMap<String, String> map = params();
        // A plain ad with a stray k1 but no special dict; the assertions show k1 is never read.
        map.put("jsondata", "{\"resource\":" + mat("res", "image") + ",\"k1\":" + mat("pic", "image")
                + "," + ids("imp2") + "}");
        IJsonAdsLoader json = SdkFactory.getInstance().createJsonAdsLoader();
        Map<String, String> r = json.adLoad(map);
        assertEquals(base + "/go-res", r.get("ad_click"));
        assertEquals(base + "/file-res", r.get("ad_image"));
        assertEquals("12233", r.get("ad_itemspaceid"));
        // Exactly three keys: ad_click, ad_image and ad_itemspaceid.
        assertEquals(3, r.size());
        json.adClick(map);
        Await.until(() -> s.requests("/t/c?").size() == 1);
        // The only monitor calls come from the resource material.
        assertEquals(Arrays.asList("/imp-res"), s.requests("/imp-"));
        assertEquals(Arrays.asList("/clk-res"), s.requests("/clk-"));
    }

    @Test
    public void errorOneAdSendsTheNoAdReportOnly() throws Exception {
        s.serve("/ad", NO_AD);
        IDisplayLoader display = SdkFactory.getInstance().createDisplayLoader();
        display.adLoad(base + "/ad", params(), displayCallback());
        Await.until(() -> !calls.isEmpty());
        ResourceModel rm = (ResourceModel) calls.get(0);
        // error=1 still reaches onSuccess, but with no resource map.
        assertNull(rm.resourceMap);
        Await.until(() -> s.requests("/t/v?").size() == 1);
        // The load report for a no-ad reply ends with status=0.
        assertTrue(s.requests("/t/v?").get(0).endsWith("&status=0"));
        // Clicking a no-ad model sends nothing; the empty /t/c list at the end checks this.
        display.adClick(rm);

        calls.clear();
        s.serve("/news", NO_AD);
        display.requestNewsMraidImageText(base + "/news", params(), actionCallback());
        Await.until(() -> calls.contains(false));
        // noImageTextAds gets item space, impression id and both channels, and then the status is
        // false.
        assertEquals(Arrays.asList(Arrays.asList("12233", "imp0", "chn1", "app1"), false), calls);
        Await.until(() -> s.requests("/t/v?").size() == 2);
        String noAd = s.requests("/t/v?").get(1);
        // The second /t/v report is the news no-ad one, carrying imp0.
        assertTrue(noAd, noAd.contains("impid=imp0") && noAd.endsWith("&status=0"));
        assertTrue(s.requests("/t/c?").isEmpty());
    }

    @Test
    public void emptyBodyOrNoNetworkFails() throws Exception {
        s.serve("/ad", "");
        IDisplayLoader display = SdkFactory.getInstance().createDisplayLoader();
        display.adLoad(base + "/ad", params(), displayCallback());
        Await.until(() -> !calls.isEmpty());
        // An empty body goes to onFail.
        assertEquals(Arrays.asList("fail"), calls);

        calls.clear();
        display.requestNewsMraidImageText(base + "/ad", params(), actionCallback());
        Await.until(() -> !calls.isEmpty());
        // The same empty body on the news path gives a false status.
        assertEquals(Arrays.asList(false), calls);

        calls.clear();
        ConnectivityManager cm = (ConnectivityManager) AdUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network, adLoad fails at once: calls is checked without waiting. finally
        // restores the network for later tests.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            display.adLoad(base + "/ad", params(), displayCallback());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(active);
        }
        assertEquals(Arrays.asList("fail"), calls);
        // 2 = the two earlier loads; the offline call never reached the server.
        assertEquals(2, s.requests("/ad").size());
    }

    @Test
    public void openAdFillsTheFieldsOpenAdLoaderBranchesOn() throws Exception {
        s.serve("/open", "{\"resource\":" + mat("res", "video") + ",\"special\":{\"dict\":{\"picture\":\"k1\","
                + "\"txt\":\"k2\",\"loading_link\":\"k3\"}},\"k1\":" + mat("img", "image") + ",\"k2\":" + mat("txt", "text")
                + ",\"k3\":" + mat("zip", "text") + ",\"dsp_source\":\"dsp1\"," + ids("imp3") + "}");
        AdExtInfo info = AdDataLoader.getInstance().fetchOpenAd(base + "/open", null);
        // The resource's click url comes back from getCategory.
        assertEquals(base + "/go-res", info.getCategory());
        // The image material's file replaces the resource's.
        assertEquals(base + "/file-img", info.getSubtitle());
        // getSource holds the image material's click, getAuthor the txt text, and getBrand the
        // loading_link material's click.
        assertEquals(base + "/go-img", info.getSource());
        assertEquals("text-txt", info.getAuthor());
        assertEquals(base + "/go-zip", info.getBrand());
        assertEquals(Arrays.asList(base + "/imp-img"), info.getImpressionUrls());
        assertEquals(Arrays.asList(base + "/clk-img"), info.getClickUrls());
        // The id fields come from the ad's top level.
        assertEquals(Arrays.asList("mk1", "imp3", "vm1", "cm1", "dsp1"), Arrays.asList(info.getMkey(),
                info.getImpid(), info.getViewMonitor(), info.getClickMonitor(), info.getDspText()));

        s.serve("/open", NO_AD);
        info = AdDataLoader.getInstance().fetchOpenAd(base + "/open", null);
        // On a no-ad reply the material fields stay null, but the view monitor is still filled.
        assertNull(info.getCategory());
        assertNull(info.getSubtitle());
        assertNull(info.getBrand());
        assertEquals("vm0", info.getViewMonitor());
        // A path the server has no reply for still yields an AdExtInfo, with the view monitor
        // null.
        assertNull(AdDataLoader.getInstance().fetchOpenAd(base + "/none", null).getViewMonitor());
    }
}
