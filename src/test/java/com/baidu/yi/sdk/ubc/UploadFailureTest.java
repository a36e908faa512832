package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: a failed upload keeps the rows; a second failure within the cycle waits a whole cycle. */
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
    }
}
