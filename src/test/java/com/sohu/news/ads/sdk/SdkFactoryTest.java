/*
 * Checks SdkFactory.prepare and its setters under Robolectric, with a local AdServer taking the
 * pre-download and tracking requests. setUp resets the SDK through OpenAdLoaderTest.resetSdk,
 * moves the default time zone so local time reads 05:xx, and serves /pre. prepared() reads the
 * factory's private flag by reflection so tests can wait for the background init. The tests cover
 * the full init, a single init on repeated prepare, settings reaching reports and logs, device
 * details read by helper classes, and receiver registration on the application.
 */
package com.sohu.news.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sohu.adsdk.commonutil.DeviceUtil;
import com.sohu.adsdk.commonutil.PermissionUtil;
import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.adsdk.upload.bean.AppProcessInfo;
import com.sohu.adsdk.upload.util.CountUtils;
import com.sohu.news.ads.Await;
import com.sohu.news.ads.display.DisplayAdsLoader;
import com.sohu.news.ads.display.ExposeTracker;
import com.sohu.news.ads.display.JsonAdsLoader;
import com.sohu.news.ads.display.utils.AdTrackingUtils;
import com.sohu.news.ads.sdk.core.AdsLoader;
import com.sohu.news.ads.sdk.core.BannerAdLoader;
import com.sohu.news.ads.sdk.core.OpenAdLoader;
import com.sohu.news.ads.sdk.core.OpenAdLoaderTest;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.Const;
import com.sohu.news.advertisement.AdvertApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The original zone is saved so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AdServer s;

    @Before
    public void setUp() throws Exception {
        s = new AdServer();
        OpenAdLoaderTest.resetSdk(s.url() + "/track/", "");
        AdUtils.init(app); // AdUtils keeps the first context of the run: device settings go there too
        // local time 05:xx, inside PreDownloader's 01:00-10:59 window
        int offset = Math.floorMod(5 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", offset)));
        s.serve("/pre", "{\"status\":0}");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        s.stop();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /**
     * Reflection errors are wrapped as AssertionError so this fits a BooleanSupplier.
     */
    private static boolean prepared() {
        try {
            return field(SdkFactory.class, "prepared").getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePlugInStartsAsTheHostsApplication() {
        assertTrue(app instanceof AdvertApplication); // a PluginApplication
        // The log shows the application's onCreate ran first.
        assertEquals("onCreate", ShadowLog.getLogsForTag("AdvertApplication").get(0).msg);
    }

    @Test
    public void prepareRunsEveryStepThenTheLoadersComeAtOnce() throws Exception {
        TrackingManager.getInstance().init(app); // a tracking that failed in an earlier run
        TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DISPLAY, s.url() + "/failed",
                Plugin_VastTag.DISPLAY, Plugin_ExposeAction.EXPOSE_SHOW);
        // The server is up, so this first send arrives. The wait after prepare expects a second
        // send of the same report.
        Await.until(() -> s.requests("/failed").size() == 1);
        File open = AdUtils.getOpenCacheDir();
        // The folder is emptied first so the file count below is exact.
        for (File f : open.listFiles()) f.delete();
        for (int i = 1; i <= 31; i++) { // the open-ad folder keeps fewer than its 30 newest files
            File f = new File(open, "f" + i);
            f.createNewFile();
            // Modified times rise with i, so f1 is oldest and f31 is newest.
            f.setLastModified(i * 100000L);
        }

        SdkFactory f = SdkFactory.getInstance();
        f.prepare(app, "news", s.url() + "/pre");
        Await.until(() -> prepared() && s.requests("/pre").size() == 1 && s.requests("/failed").size() == 2);

        assertEquals("news", Const.APPID);
        // 29 files remain: f1 and f2 are removed, and f3 to f31 are kept.
        assertEquals(29, open.listFiles().length);
        assertFalse(new File(open, "f2").exists());
        assertTrue(new File(open, "f3").exists());
        // The pre-download request names item space 12224.
        assertTrue(s.requests("/pre").get(0).contains("itemspaceid=12224"));
        long start = System.currentTimeMillis();
        assertTrue(f.getTracking() instanceof ExposeTracker);
        assertTrue(f.createDisplayLoader() instanceof DisplayAdsLoader);
        assertTrue(f.createJsonAdsLoader() instanceof JsonAdsLoader);
        assertTrue(f.createAdsLoader(app) instanceof AdsLoader);
        assertTrue(f.createOpenLoader(app) instanceof OpenAdLoader);
        assertTrue(f.createBannerAdLoader() instanceof BannerAdLoader);
        // Once prepared, all six factory calls together must return within 900 ms.
        assertTrue(System.currentTimeMillis() - start < 900);
    }

    @Test
    public void aSecondPrepareStartsNoSecondInit() throws Exception {
        SdkFactory.getInstance().prepare(app, "news", s.url() + "/pre");
        SdkFactory.getInstance().prepare(app, "news", s.url() + "/pre");
        Await.until(() -> prepared() && s.requests("/pre").size() > 0);
        // The sleep gives a late second /pre request time to show up before counting.
        Thread.sleep(500);
        assertEquals(1, s.requests("/pre").size());
    }

    @Test
    public void settings() throws Exception {
        SdkFactory f = SdkFactory.getInstance();
        // Const statics outlive the test, so the debug url, APPV and isPerformClick are restored
        // in finally.
        String debugBase = Const.NEWS_DEBUG_TRACKING_URL;
        try {
            Const.NEWS_DEBUG_TRACKING_URL = s.url() + "/debug/";
            f.setTrackingDebug(true);
            f.setAppVersion("7.1");
            f.setH("h1");
            f.setSDKPerformClick(false);
            f.prepare(app, "news", null);
            f.getTracking().exposeShow(Collections.singletonMap("apid", "1"));
            // With debug tracking on, show reports go to the debug base, here /debug/av.
            Await.until(() -> s.requests("/debug/av").size() == 1);
            assertTrue(s.requests("/debug/av").get(0).contains("&appv=7.1"));
            assertEquals("h1", Const.H);
            assertFalse(Const.isPerformClick);
            assertEquals(Const.SDK_VERSION, SdkFactory.getVersion());

            // Logger output follows the debug flag: "on" is logged and "off" is not.
            f.setDebugLogStatus(true);
            Logger.debug("on");
            f.setDebugLogStatus(false);
            Logger.debug("off");
            List<String> logged = new java.util.ArrayList<>();
            for (ShadowLog.LogItem i : ShadowLog.getLogs()) logged.add(i.msg);
            assertTrue(logged.contains("on"));
            assertFalse(logged.contains("off"));
        } finally {
            Const.NEWS_DEBUG_TRACKING_URL = debugBase;
            Const.APPV = "";
            Const.isPerformClick = true;
        }
    }

    @Test
    public void deviceDetailsAreWhatTheDeviceReports() throws Exception {
        set(DeviceUtil.class, "instance", null); // DeviceUtil keeps what it read first
        // Values are set on both contexts because AdUtils may hold a different context from app.
        for (Context c : new Context[] {app, AdUtils.getContext()}) {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setDeviceId("860000000000001");
            shadowOf(tm).setSubscriberId("460011234567890");
            shadowOf(tm).setSimOperatorName("Op1");
            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setMacAddress("11:22:33:44:55:66");
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
        }
        // Three processes: the app, a ':push' process of it, and a package flagged as system
        // below.
        ActivityManager.RunningAppProcessInfo[] procs = {
                new ActivityManager.RunningAppProcessInfo("com.a", 1, null),
                new ActivityManager.RunningAppProcessInfo("com.a:push", 2, null),
                new ActivityManager.RunningAppProcessInfo("com.sys", 3, null)};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(procs));
        for (String p : new String[] {"com.a", "com.sys"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = p;
            pi.applicationInfo.flags = p.equals("com.sys") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        // READ_PHONE_STATE is granted so the phone ids can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SdkFactory.getInstance().prepare(app, "news", null);
        Await.until(SdkFactoryTest::prepared);

        assertEquals("860000000000001", AdTrackingUtils.getDeviceIMEI());
        assertEquals("460011234567890", AdTrackingUtils.getDeviceIMSI());
        assertEquals("11:22:33:44:55:66", AdTrackingUtils.getDeviceMacAddress());
        assertEquals("a1b2c3", AdTrackingUtils.getAndroidId());
        assertEquals("wifi", AdTrackingUtils.getNetworkType());
        assertEquals("Op1", AdTrackingUtils.getOperatorName());
        DeviceUtil d = DeviceUtil.getInstance();
        assertEquals(Arrays.asList("860000000000001", "460011234567890", "11:22:33:44:55:66", "a1b2c3", "Op1"),
                Arrays.asList(d.getIMEI(), d.getImsi(), d.getMacAddress(), d.getAndroidId(), d.getSimOperatorName()));

        AppProcessInfo a = new AppProcessInfo();
        a.setProcessName("com.a");
        AppProcessInfo sys = new AppProcessInfo();
        sys.setProcessName("com.sys");
        // Of the three processes, only com.a is expected in the running list.
        assertEquals(Collections.singletonList(a), CountUtils.getRunningAppProcessInfo());
        assertTrue(CountUtils.getInstallAppProcessInfo().contains(a));
        // The system package is left out of the installed list.
        assertFalse(CountUtils.getInstallAppProcessInfo().contains(sys));
        assertEquals("Pz8_", CountUtils.encode("???").trim());
        assertEquals("???", CountUtils.decode("Pz8/"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A granted permission passes without a request; a missing one returns false and is
        // requested with code 7.
        assertTrue(PermissionUtil.checkPermission(app, Manifest.permission.READ_PHONE_STATE));
        assertTrue(PermissionUtil.checkAndRequestPermission(activity, Manifest.permission.READ_PHONE_STATE, 7));
        assertFalse(PermissionUtil.checkPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(PermissionUtil.checkAndRequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, 7));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void prepareFromAnActivityRegistersOnceOnTheApplication() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkFactory.getInstance().prepare(activity, "news", null);
        SdkFactory.getInstance().prepare(activity, "news", null);
        List<Context> on = new java.util.ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers whose class is nested in SdkFactory are counted.
            if (w.getBroadcastReceiver().getClass().getEnclosingClass() == SdkFactory.class) {
                on.add(w.getContext());
            }
        }
        // Exactly one registration is expected, on the application's base context and not on the
        // activity, despite two prepares.
        assertEquals(Collections.singletonList(app.getBaseContext()), on);
    }
}
