package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: a failed upload keeps the rows; a second failure within the cycle waits a whole cycle;
 * an upload that throws is a failure too.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {

    @Test
    public void failedUploadKeepsTheRowsAndASecondFailureClosesTheCycle() throws Exception {
        Ubc.serverUrl(1); // nothing listens there
        StatisticsUtils.rateMenuClick(Ubc.app());
        shadowOf(getMainLooper()).idle();
        final Configuration conf = Ubc.conf();
        Ubc.await(() -> conf.getLong(APPID, Configuration.KEY_LAST_UPLOAD_FAILED_TIME) != 0);
        assertEquals(0, conf.getLong(APPID, Configuration.KEY_LAST_UPLOAD_TIME));
        assertEquals(1, Ubc.count(APPID, -1));

        Ubc.await(() -> {
            Ubc.wake(APPID);
            return conf.getLong(APPID, Configuration.KEY_LAST_UPLOAD_TIME) != 0;
        });
        assertEquals(1, Ubc.count(APPID, -1));

        // an upload that throws (the device id is refused) fails like any other; the thread goes on
        final int appid = 0x3000;
        TelephonyManager tm = (TelephonyManager) Ubc.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setReadPhoneStatePermission(false);
        conf.setLong(appid, Configuration.KEY_LAST_CHECK_IN_TIME, System.currentTimeMillis());
        Ubc.submit(appid, 1, new byte[1]);
        Ubc.await(() -> {
            Ubc.wake(appid);
            return conf.getLong(appid, Configuration.KEY_LAST_UPLOAD_FAILED_TIME) != 0;
        });
        shadowOf(tm).setReadPhoneStatePermission(true);
        new TestServer();
        Ubc.await(() -> {
            // reopens the cycle, should a second failure have closed it
            conf.setLong(appid, Configuration.KEY_LAST_UPLOAD_TIME, 0);
            Ubc.wake(appid);
            return Ubc.count(appid, -1) == 0;
        });
    }
}
