/*
 * Parses one inline profile and checks how each number is read and what missing or zero fields
 * turn into.
 */
package com.baidu.yi.sdk.ubc;

import static org.junit.Assert.assertEquals;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a profile's numbers read: MetricId in hex (any 0x prefix), Weight and MaxItem in decimal. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void metricIdIsHexWeightAndMaxItemDecimalMaxItemZeroUnlimited() {
        // 0x0000001a reads as hex 26, and the uppercase 0X prefix also works. MaxItem 0 means
        // unlimited. The second metric has no Weight, and FlowThreshold is given in plain decimal.
        String xml = "<Profile><Settings><FlowThreshold>64</FlowThreshold></Settings>"
                + "<Metric><MetricId>0x0000001a</MetricId><Weight>10</Weight><MaxItem>0</MaxItem></Metric>"
                + "<Metric><MetricId>0X7FFFFFFF</MetricId><MaxItem>12</MaxItem></Metric>"
                + "<EnableFlag>false</EnableFlag></Profile>";
        UBCProfile profile = new ProfileManager(Ubc.app(), Ubc.APPID).parseProfile(new ByteArrayInputStream(xml.getBytes()));

        Metric metric = profile.getMetricsMap().get(26L);
        assertEquals(10, metric.weight);
        // MaxItem 0 is stored as Integer.MAX_VALUE, not 0.
        assertEquals(Integer.MAX_VALUE, metric.maxItem);
        metric = profile.getMetricsMap().get(0x7fffffffL);
        // A missing Weight reads as -1.
        assertEquals(-1, metric.weight);
        assertEquals(12, metric.maxItem);
        // The profile keeps the threshold as written, 64; the Configuration copy is scaled by
        // 1024, as ProfileUpdateTest shows.
        assertEquals(64, profile.getThroughputThreshold());
        assertEquals(false, profile.isEnabled());
    }
}
