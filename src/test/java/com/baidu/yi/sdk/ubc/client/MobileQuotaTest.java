/*
 * Calls grantDataTransfer for app id 7 against a preset mobile quota, first on the default mobile
 * network and then on wifi. The test checks that only the sum of used bytes and request size
 * against the threshold decides, and that forced requests and wifi skip that check.
 */
package com.baidu.yi.sdk.ubc.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.yi.sdk.ubc.util.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Off wifi, an upload must fit the mobile quota (mfu + size within mft) unless forced (weight 0). */
@RunWith(RobolectricTestRunner.class)
public class MobileQuotaTest {

    @Test
    public void mobileQuotaBindsAllButForcedUploads() {
        Context app = RuntimeEnvironment.getApplication();
        UBCTransportThread uploader = UBCTransportThread.getInstance(app);
        Configuration conf = Configuration.getInstance(app);
        // 900000 bytes are already used of a 1000000 quota, which leaves 100000.
        conf.setInt(7, Configuration.KEY_MOBILE_FLOW_USED, 900000);
        conf.setInt(7, Configuration.KEY_MOBILE_FLOW_THERSHOLD, 1000000);

        // 900000 + 100000 = 1000000 is still within the quota, so the request is granted.
        assertTrue(uploader.grantDataTransfer(7, 100000, false));
        // 900000 + 150000 = 1050000 passes the quota, so the request is refused.
        assertFalse(uploader.grantDataTransfer(7, 150000, false));
        // The same size is granted when forced.
        assertTrue(uploader.grantDataTransfer(7, 150000, true));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On wifi the quota no longer applies, so the request refused above is now granted.
        assertTrue(uploader.grantDataTransfer(7, 150000, false));
    }
}
