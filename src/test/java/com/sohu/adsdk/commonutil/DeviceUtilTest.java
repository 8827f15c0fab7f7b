/*
 * Robolectric test checking that DeviceUtil.getChannel returns an empty string when the app's
 * metadata lacks the key it reads.
 */
package com.sohu.adsdk.commonutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    @Test
    public void channelIsEmptyWhenTheMetaDataNamesNone() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("OTHER_KEY", "x");
        // Replaces the app's metadata bundle through the shadow package manager, so getChannel
        // sees a bundle that holds only OTHER_KEY.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("", DeviceUtil.getChannel(app));
    }
}
