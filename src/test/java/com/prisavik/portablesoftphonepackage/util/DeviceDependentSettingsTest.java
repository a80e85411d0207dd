package com.prisavik.portablesoftphonepackage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDependentSettingsTest {

    @Before
    public void setUp() {
        // an instance left by another test was parsed with that test's context
        DeviceDependentSettings.release();
    }

    @After
    public void tearDown() {
        DeviceDependentSettings.release();
    }

    @Test
    public void loadsTheProductSettingsFromTheRawResource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDependentSettings settings = DeviceDependentSettings.getInstance(context);
        long end = System.currentTimeMillis() + 5000;
        // the video element is the last one the parse thread applies
        while (settings.getVideoMinBitrate() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(settings.isNetworkModeSpecified());
        // XML mode 0 is internal mode 1
        assertEquals(1, settings.getNetworkMode());
        assertEquals(320, settings.getVideoMinWidth());
        assertEquals(240, settings.getVideoMinHeight());
        assertEquals(128, settings.getVideoMinBitrate());
    }
}
