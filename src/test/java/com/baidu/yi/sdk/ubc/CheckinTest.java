/*
 * Drives a daily check-in end to end. The test server answers the check-in with the update-profile
 * task shared with ProfileUpdateTest, and the first event of the day starts the check-in. The test
 * then waits on the SDK's threads until the check-in time falls on today, and checks that the
 * task's profile was applied.
 */
package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.TimeUtil;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the first event of the day checks in, and the answered task is applied. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    @Test
    public void dailyCheckinAppliesTheAnsweredTask() throws Exception {
        // checkin.xml is answered with a Response that wraps TASK, which sets profile version 7
        // and adds metric 2.
        new TestServer().put("checkin.xml", "<Response>" + ProfileUpdateTest.TASK + "</Response>");
        StatisticsUtils.rateMenuClick(Ubc.app());
        // This runs the broadcast's receiver, which starts the SDK's work off the test thread.
        shadowOf(getMainLooper()).idle();
        final Configuration conf = Ubc.conf();
        // The stored time is polled, because the check-in finishes on another thread.
        Ubc.await(() -> TimeUtil.sameDayWithNow(conf.getLong(APPID, Configuration.KEY_LAST_CHECK_IN_TIME)));

        assertEquals(7, conf.getInt(APPID, Configuration.KEY_PROFILE_VERSION));
        // Metric 2 only becomes valid through the task, so this proves the answer was applied, not
        // only received.
        assertTrue(AppManager.getInstance(Ubc.app()).getAppProfileManager(APPID).isValidMetric(2));
    }
}
