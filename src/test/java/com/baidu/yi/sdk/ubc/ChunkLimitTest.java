package com.baidu.yi.sdk.ubc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.gamecenter.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 18 through the SDK's start: the connection type picks the chunk limit of a batch (20 KB on
 * mobile, 100 KB on wifi, 8 header bytes per row), and each app keeps its own upload time.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkLimitTest {
    @Test
    public void oneBatchStopsAtTheChunkLimitOfTheConnection() throws Exception {
        new TestServer();
        // mobile (Robolectric's default): 2 x 10008 bytes fit, a third would pass 20480
        assertEquals(1, rowsLeftAfterOneUpload(0x2000, 3, 10000));
        // a first row above the limit goes alone
        assertEquals(0, rowsLeftAfterOneUpload(0x4000, 1, 30000));
        ConnectivityManager cm = (ConnectivityManager) Ubc.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // wifi: 10 x 10008 bytes fit, an eleventh would pass 102400
        assertEquals(1, rowsLeftAfterOneUpload(0x3000, 11, 10000));
    }

    /** Stores n rows of the given size while the app's upload cycle is closed, then opens it. */
    private static int rowsLeftAfterOneUpload(final int appid, int n, int size) throws Exception {
        final Configuration conf = Ubc.conf();
        conf.setLong(appid, Configuration.KEY_LAST_UPLOAD_TIME, System.currentTimeMillis());
        for (int i = 0; i < n; i++) {
            Ubc.submit(appid, 1, new byte[size]);
        }
        conf.setLong(appid, Configuration.KEY_LAST_UPLOAD_TIME, 0);
        Ubc.await(() -> {
            Ubc.wake(appid);
            return conf.getLong(appid, Configuration.KEY_LAST_UPLOAD_TIME) != 0;
        });
        return Ubc.count(appid, 1);
    }
}
