package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.TimeUtil;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** Job 17: the first event of the day checks in, and the answered task is applied. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dailyCheckinAppliesTheAnsweredTask() throws Exception {
        File dir = tmp.newFolder();
        FileOutputStream out = new FileOutputStream(new File(dir, "checkin.xml"));
        out.write(("<Response>" + ProfileUpdateTest.TASK + "</Response>").getBytes());
        out.close();
        HttpServer server = Server.start(dir, 0);
        try {
            Ubc.serverUrl(server.getAddress().getPort());
            StatisticsUtils.rateMenuClick(Ubc.app());
            shadowOf(getMainLooper()).idle();
            final Configuration conf = Ubc.conf();
            Ubc.await(() -> TimeUtil.sameDayWithNow(conf.getLong(APPID, Configuration.KEY_LAST_CHECK_IN_TIME)));

            assertEquals(7, conf.getInt(APPID, Configuration.KEY_PROFILE_VERSION));
            assertTrue(AppManager.getInstance(Ubc.app()).getAppProfileManager(APPID).isValidMetric(2));
        } finally {
            server.stop(0);
        }
    }
}
