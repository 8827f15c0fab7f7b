/*
 * Checks DetailRequester and AdRequester against a local AdServer that is made new for each test.
 * Each request goes to a served path, and the callback adds the value it gets to the shared
 * results list. load waits until that list is non-empty, then returns the first entry. Type 5
 * turns a JSON app-info reply into a flat string map, type 7 turns a VAST reply into a list of
 * AdCommon, and AdRequester passes the feed list back together with its type. The network service
 * is set up in setUp, before any request is made.
 */
package com.sohu.news.ads.sdk.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sohu.adsdk.coreservice.networkservice.SohuADNetWorkService;
import com.sohu.news.ads.Await;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DetailRequesterTest {
    /**
     * Created before each test and stopped after it, so paths served in one test never carry over
     * into the next.
     */
    private AdServer server;
    /**
     * Shared by callback and the lambdas; load clears it first so each call reads only its own
     * answer.
     */
    private final ArrayList<Object> results = new ArrayList<Object>();
    private final DetailRequester.ObjectCallback callback = new DetailRequester.ObjectCallback() {
        public void onLoaded(Object value) {
            results.add(value);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        SohuADNetWorkService.intNetWorkService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object load(String path, int type) {
        results.clear();
        // The query "id=7" is passed on its own; the recorded request "/appinfo?id=7" shows it is
        // sent after a '?'.
        DetailRequester.load(server.url() + path, "id=7", callback, type);
        // The value may be delivered on another thread, so this polls until one arrives;
        // results.get(0) is then the first value delivered.
        Await.until(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void appInfoArrivesAsMapAndAnErrorAsNull() {
        // app_pics is a list, and only the entry of type icon is kept, under the single key icon;
        // fields outside the expected six, such as other, are dropped.
        server.serve("/appinfo", "{\"data\":{\"app_pics\":[{\"type\":\"shot\",\"url\":\"http://h/s.png\"},"
                + "{\"type\":\"icon\",\"url\":\"http://h/i.png\"}],\"app_name\":\"Game\",\"size\":\"12M\","
                + "\"desc\":\"fun\",\"download_url\":\"http://h/g.apk\",\"app_id\":\"42\",\"other\":\"x\"}}");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("icon", "http://h/i.png");
        expected.put("app_name", "Game");
        expected.put("size", "12M");
        expected.put("desc", "fun");
        expected.put("download_url", "http://h/g.apk");
        expected.put("app_id", "42");
        assertEquals(expected, load("/appinfo", 5));
        assertEquals(Arrays.asList("/appinfo?id=7"), server.requests("/appinfo"));

        // /missing is never served, so AdServer answers 404, and the callback still fires, with
        // null.
        assertNull(load("/missing", 5));
    }

    @Test
    public void bannerListKeepsStaticResourceOfOwnAdsOnlyAndEmptyIsNull() {
        // Two banner ads: an InLine one with a companion image and click-through, and a Wrapper
        // one that points to another VAST through VASTAdTagURI.
        server.serve("/banners", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST>"
                + "<Ad type=\"banner\"><InLine><Impression>http://h/imp</Impression>"
                + "<CompanionAds more=\"0\"><Companion width=\"640\" height=\"100\">"
                + "<StaticResource>http://h/banner.jpg</StaticResource>"
                + "<CompanionClickThrough>http://h/click</CompanionClickThrough></Companion></CompanionAds>"
                + "</InLine></Ad>"
                + "<Ad type=\"banner\"><Wrapper><VASTAdTagURI>http://h/vast</VASTAdTagURI>"
                + "<Companion width=\"640\" height=\"100\"><StaticResource>http://h/dsp.jpg</StaticResource>"
                + "<CompanionClickThrough>http://h/c2</CompanionClickThrough></Companion></Wrapper></Ad></VAST>");
        @SuppressWarnings("unchecked")
        ArrayList<AdCommon> ads = (ArrayList<AdCommon>) load("/banners", 7);
        assertEquals(2, ads.size());
        assertEquals("http://h/banner.jpg", ads.get(0).getStaticResource());
        assertEquals("http://h/click", ads.get(0).getClickThrough());
        // The width comes back as the attribute's text, "640", not as a number.
        assertEquals("640", ads.get(0).getWidth());
        // a third-party (VASTAdTagURI) ad keeps neither its image nor its click-through
        assertEquals("http://h/vast", ads.get(1).getVASTAdTagURI());
        assertEquals("", ads.get(1).getStaticResource());
        assertEquals("", ads.get(1).getClickThrough());

        // A VAST with no Ad elements yields null rather than an empty list.
        server.serve("/none", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST></VAST>");
        assertNull(load("/none", 7));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adRequesterDeliversTheFeedAdList() {
        server.serve("/feed", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST><Ad sequence=\"1\"><InLine>"
                + "<MediaFile>http://h/a.mp4</MediaFile></InLine></Ad></VAST>");
        // The callback gets the request type (1 here) and the parsed list; the lambda records
        // both, so the assertion checks that the type is passed through unchanged.
        new AdRequester().request(server.url() + "/feed", "id=7",
                (type, data) -> results.add(type + " " + ((ArrayList<AdsResponse>) data).get(0).getMediaFile()), 1);
        Await.until(() -> !results.isEmpty());
        assertEquals("1 http://h/a.mp4", results.get(0));
    }
}
