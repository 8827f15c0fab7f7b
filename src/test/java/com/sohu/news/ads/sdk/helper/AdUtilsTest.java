/*
 * Checks AdUtils helpers after init with the test application: hashed file names and cache
 * folders, query building and signing, input checks, the pre-download switch and the
 * repeated-click guard. init runs before each test, so every helper is called with the context
 * already set.
 */
package com.sohu.news.ads.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sohu.news.ads.sdk.res.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Before
    public void setUp() {
        AdUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fileNamesAndFolders() {
        // The digest is expected in upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AdUtils.md5("abc"));
        String url = "http://h/a/b.png";
        // The name is the md5 of the whole url plus the extension of its last path part, here
        // .png; null gives an empty string.
        assertEquals(AdUtils.md5(url) + ".png", AdUtils.getHashedFileName(url));
        assertEquals("", AdUtils.getHashedFileName(null));

        File open = AdUtils.getOpenCacheDir();
        // Five distinct File values, so no two of these folders are the same.
        assertEquals(5, new HashSet<>(Arrays.asList(open, AdUtils.getOadCacheDir(), AdUtils.getBadCacheDir(),
                AdUtils.getPadCacheDir(), AdUtils.getDownloadDirectory())).size());
    }

    @Test
    public void queryJoins() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", "1");
        // A pair with an empty key is skipped, and a null value is written as empty, which gives
        // "a=1&b=".
        m.put("", "x");
        m.put("b", null);
        assertEquals("a=1&b=", AdUtils.joinQueryParams(m));
        // An empty query leaves the url unchanged, with no trailing '?'.
        assertEquals("http://h/p", AdUtils.appendQuery("http://h/p", ""));
        assertEquals("http://h/p?a=1&b=", AdUtils.appendQuery("http://h/p", AdUtils.joinQueryParams(m)));
        // sign appends sign= followed by the md5 of the query string itself.
        assertEquals("a=1&sign=" + AdUtils.md5("a=1"), AdUtils.sign("a=1"));
        String withDevice = AdUtils.appendDeviceParams("http://h/p?a=1");
        // Device parameters follow the existing query and start with sdkv; appid appears with
        // other parameters after it.
        assertTrue(withDevice, withDevice.startsWith("http://h/p?a=1&sdkv=" + Const.SDK_VERSION + "&"));
        assertTrue(withDevice, withDevice.contains("&appid=" + Const.APPID + "&"));
    }

    @Test
    public void checksAndTheRepeatedClickGuard() throws Exception {
        assertTrue(AdUtils.isEmpty(null) && AdUtils.isEmpty("") && !AdUtils.isEmpty("a"));
        assertTrue(AdUtils.isValidVid("1001"));
        // The text "null" counts as an invalid vid, just like the empty string.
        assertFalse(AdUtils.isValidVid("") || AdUtils.isValidVid("null"));
        assertTrue(AdUtils.isValidAd("https://h/a.mp4"));
        assertFalse(AdUtils.isValidAd("not-a-url") || AdUtils.isValidAd(null));
        assertTrue(AdUtils.isValidHeaderKey("Range"));
        assertFalse(AdUtils.isValidHeaderKey(" ") || AdUtils.isValidHeaderKey(null));
        String pre = Const.preDownloadOpen;
        // preDownloadOpen is a static field, so its old value is saved and put back for later
        // tests.
        Const.preDownloadOpen = "";
        assertFalse(AdUtils.isPreDownloadEnabled());
        Const.preDownloadOpen = "http://h/pre";
        assertTrue(AdUtils.isPreDownloadEnabled());
        Const.preDownloadOpen = pre;

        // canClick allows one click and refuses a second made at once, then allows again after a
        // second; the first sleep clears any click made earlier.
        Thread.sleep(1000);
        assertTrue(AdUtils.canClick());
        assertFalse(AdUtils.canClick());
        Thread.sleep(1000);
        assertTrue(AdUtils.canClick());
    }
}
