/*
 * Applies an update-profile task to the profile seeded from assets and checks every effect. Stored
 * rows are trimmed to the new MaxItem, the threshold and version land in Configuration, and a
 * fresh ProfileManager reads the new profile back. Five rows of metric 1 are stored first so the
 * trim has something to remove.
 */
package com.baidu.yi.sdk.ubc;

import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.util.Configuration;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: an update-profile task replaces the profile seeded from assets, trims, and is saved. */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {
    /**
     * This is the task shared with CheckinTest: ResponseType 3, version 7, threshold 50, metric 1
     * limited to 2 rows with weight 0, and metric 2 with weight 1 and no MaxItem.
     */
    static final String TASK = "<Task><Header><ResponseType>3</ResponseType></Header><Body>"
            + "<ProfileVersion>7</ProfileVersion><Settings><FlowThreshold>50</FlowThreshold></Settings>"
            + "<Metric><MetricId>0x00000001</MetricId><Weight>0</Weight><MaxItem>2</MaxItem></Metric>"
            + "<Metric><MetricId>0x00000002</MetricId><Weight>1</Weight></Metric></Body></Task>";

    @Test
    public void updateTaskTrimsStoresThresholdAndVersionAndIsWrittenBack() throws Exception {
        Ubc.serverUrl(1); // no server: no upload deletes a row
        // Five rows of metric 1 are stored; the seeded limit of 500 keeps them all.
        for (int i = 0; i < 5; i++) {
            Ubc.submit(APPID, 1, ("e" + i).getBytes());
        }
        ProfileManager profileManager = AppManager.getInstance(Ubc.app()).getAppProfileManager(APPID);
        assertEquals(500, profileManager.getProfile().getMetricsMap().get(1L).maxItem);
        // Configuration holds the threshold in bytes: the seeded 100 becomes 100 * 1024 = 102400.
        assertEquals(100 * 1024, Ubc.conf().getInt(APPID, Configuration.KEY_MOBILE_FLOW_THERSHOLD));

        // parseResponse returns true when it applies the task.
        assertTrue(profileManager.parseResponse(new ByteArrayInputStream(TASK.getBytes())));

        // The five rows are cut to the task's MaxItem of 2.
        assertEquals(2, Ubc.count(APPID, 1));
        assertTrue(profileManager.isValidMetric(2));
        // The task's threshold of 50 is stored as 50 * 1024 = 51200.
        assertEquals(50 * 1024, Ubc.conf().getInt(APPID, Configuration.KEY_MOBILE_FLOW_THERSHOLD));
        assertEquals(7, Ubc.conf().getInt(APPID, Configuration.KEY_PROFILE_VERSION));
        // A new ProfileManager has no in-memory state, so these values must come from the saved
        // profile.
        UBCProfile saved = new ProfileManager(Ubc.app(), APPID).getProfile();
        assertEquals(2, saved.getMetricsMap().get(1L).maxItem);
        assertEquals(1, saved.getMetricsMap().get(2L).weight);
        assertEquals(50, saved.getThroughputThreshold());
    }
}
