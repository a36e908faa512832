/*
 * Posts one real event to the local TestServer and checks that the upload deletes the stored row,
 * stamps the upload time and charges the mobile quota. The server's printed view of the record is
 * captured from System.out and inspected.
 */
package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: stored rows are gzipped, posted with their MD5, and deleted once the server has them all. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void uploadedRowsAreDeletedAndTheUploadTimeStamped() throws Exception {
        // The record is checked in the TestServer's output on System.out, so stdout is redirected
        // into a buffer first.
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(serverLog, true));
        try {
            new TestServer();
            StatisticsUtils.rateMenuClick(Ubc.app());
            shadowOf(getMainLooper()).idle();
            final Configuration conf = Ubc.conf();
            // The upload thread is woken on each poll, since a wake sent before it waits could be
            // missed.
            Ubc.await(() -> {
                Ubc.wake(APPID);
                return conf.getLong(APPID, Configuration.KEY_LAST_UPLOAD_TIME) != 0;
            });

            // A count of 0 means the server accepted the row and it was deleted.
            assertEquals(0, Ubc.count(APPID, -1));
            // the record as the server read it: upload id (appid | 0x40000000 | metric), length, data
            assertTrue(serverLog.toString(), serverLog.toString().contains("record 40002001 9 rate_menu"));
            // Robolectric's default network is mobile, so the upload's bytes count against the
            // mobile quota.
            assertTrue(conf.getInt(APPID, Configuration.KEY_MOBILE_FLOW_USED) > 0);
        } finally {
            // stdout is restored in finally, even when an assertion fails, so later tests print
            // normally.
            System.setOut(out);
        }
    }
}
