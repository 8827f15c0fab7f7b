/*
 * Drives the SDK's tracking against a local AdServer, waiting on its request log with Await.until.
 * setUp points Const.NEWS_TRACKING_URL at the server and rebuilds the ExposeTracker singleton so
 * the tracker picks that url up. A second server, probe, serves only /probe. A report aimed at it
 * is saved straight into the tracking store; once it arrives, the reports queued before it have
 * been tried, since reports go out one at a time in order. The tests cover normal delivery,
 * storing and resending failed reports, and the SDK's own Volley queue.
 */
package com.sohu.adsdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.toolbox.StringRequest;
import com.sohu.adsdk.coreservice.networkservice.SohuADQueryVolley;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.news.ads.Await;
import com.sohu.news.ads.display.ExposeTracker;
import com.sohu.news.ads.display.iterface.ITracking;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.res.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

	/**
	 * Report paths under the tracking url. The first test expects two hits on /v, from exposeLoad
	 * and exposeNoAd, and one on each other path.
	 */
	private static final String[] ENDPOINTS = { "/v", "/av", "/c", "/tel", "/close", "/vp", "/noi" };

	private final Application app = RuntimeEnvironment.getApplication();
	private AdServer server;
	private AdServer probe;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		probe = new AdServer();
		probe.serve("/probe", "");
		// The trailing slash matters because report paths are appended to this base, so the server
		// sees requests such as /v?... .
		Const.NEWS_TRACKING_URL = server.url() + "/";
		ExposeTracker.extraQuery = "";
		// ExposeTracker builds its endpoints from Const.NEWS_TRACKING_URL once, when it is created.
		Field instance = ExposeTracker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The target is null because the field is static; clearing it makes the tracker created
		// after this read the url set above.
		instance.set(null, null);
		SdkFactory.getInstance().prepare(app, "news", null);
	}

	@After
	public void tearDown() {
		server.stop();
		probe.stop();
	}

	/** Every expose call reaches its endpoint with the ad map and the common keys. */
	@Test
	public void exposeCallsReachTheirEndpoints() {
		for (String path : ENDPOINTS) {
			server.serve(path, "");
		}
		server.serve("/am", "");
		server.serve("/mz", "");
		server.serve("/tp", "");
		Map<String, String> map = new HashMap<String, String>();
		map.put("apid", "12");
		ITracking tracking = SdkFactory.getInstance().getTracking();

		// Two monitor urls carry a prefix before '|', and the first has a trailing space. The
		// server is expected to log plain /am, /mz and /tp as its first three requests, ahead of
		// every report.
		tracking.exposeLoad(map, new ArrayList<String>(Arrays.asList("ADMASTER_SDK_IMP|" + server.url() + "/am ",
				"MIAOZHEN_SDK_IMP|" + server.url() + "/mz", server.url() + "/tp")));
		tracking.exposeShow(map);
		tracking.exposeClick(map, null);
		tracking.exposeTelClick(map, null);
		tracking.exposeClose(map);
		tracking.exposeVideoPlay(map, null);
		tracking.exposeInterest(map);
		tracking.exposeNoAd(map);

		// 11 = eight expose calls plus three monitor urls.
		Await.until(() -> server.requests().size() == 11);
		for (String path : ENDPOINTS) {
			List<String> hits = server.requests(path + "?");
			assertEquals(path, path.equals("/v") ? 2 : 1, hits.size());
			for (String hit : hits) {
				// Every report carries the map's apid, the supply id and appv=1.0, since no app
				// version is set in this test.
				assertTrue(hit, hit.contains("apid=12") && hit.contains("&supplyid=" + Const.SUPPLIY_ID)
						&& hit.contains("&appv=1.0&timetag="));
			}
		}
		// The second /v hit is the no-ad report, told apart by its status=0 ending.
		assertTrue(server.requests("/v?").get(1).endsWith("&status=0"));
		assertEquals(Arrays.asList("/am", "/mz", "/tp"), server.requests().subList(0, 3));
	}

	/** Reports made while the server is down stay stored; uploadFailed sends them once. */
	@Test
	public void failedReportsAreSentAgain() throws Exception {
		// The url is kept so the new server can reopen on the same port, which the tracking url
		// still names.
		String url = server.url();
		server.stop();
		Map<String, String> map = new HashMap<String, String>();
		map.put("apid", "7");
		ITracking tracking = SdkFactory.getInstance().getTracking();
		tracking.exposeShow(map);
		tracking.exposeClick(map, null);
		// Reports go out one at a time, in order: once the probe arrives, both sends above failed.
		awaitProbe(1);

		// The port is read after the last ':', so "...:40123" gives 40123.
		server = new AdServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
		server.serve("/av", "");
		server.serve("/c", "");
		// The stored show and click reports are resent to the revived server.
		SdkFactory.getInstance().uploadFailed(app);
		Await.until(() -> server.requests().size() == 2);

		// The store is empty now: a second upload sends nothing.
		SdkFactory.getInstance().uploadFailed(app);
		// The second probe is counted cumulatively, so it is 2. Its arrival shows the second
		// upload has run, and the count check after it shows that upload sent nothing.
		awaitProbe(2);
		assertEquals(2, server.requests().size());
		assertTrue(server.requests().get(0).startsWith("/av?apid=7"));
		assertTrue(server.requests().get(1).startsWith("/c?apid=7"));
	}

	/** The SDK's own Volley queue sends what is added to it. */
	@Test
	public void volleyQueueSendsAddedRequests() {
		server.serve("/q", "ok");
		List<String> got = new ArrayList<>();
		// The error listener is null. The "ok" response reaches got only when the main looper
		// runs, hence Await.
		new SohuADQueryVolley(app).add(new StringRequest(server.url() + "/q", got::add, null));
		Await.until(() -> got.contains("ok"));
	}

	private void awaitProbe(int count) {
		// Saves a report for the probe url directly in the tracking store, then waits until the
		// probe has seen count requests in total.
		TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, probe.url() + "/probe",
				Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
		Await.until(() -> probe.requests().size() == count);
	}
}
