/*
 * Sends one app event through StatisticsUtils and one direct submit for an unlisted metric, then
 * reads the store. The test checks that only the listed metric was kept, with the event text as
 * its blob. It then checks the result codes the receiver sets for an intent without extras and for
 * a NETWORK_CONNECTED event.
 */
package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static com.baidu.yi.sdk.ubc.Ubc.APPID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.storage.BaseStorage;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: an app event reaches the receiver, is checked against the profile and stored. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void appEventIsCheckedAgainstTheProfileAndStored() {
        Ubc.serverUrl(1); // nothing listens there: the rows stay
        StatisticsUtils.rateMenuClick(Ubc.app());
        // This delivers the broadcast, so the row is stored before the query below.
        shadowOf(getMainLooper()).idle();
        // Ubc.submit sends an ordered broadcast and idles the looper itself.
        Ubc.submit(APPID, 2, "unlisted".getBytes()); // metric 2 is not in ubcprofile.xml

        Cursor c = StorageManager.getInstance(Ubc.app()).open().getAll(APPID);
        // There is one row, not two: the metric-2 submit was dropped.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(StatisticsUtils.UBC_METRIC_ID, c.getLong(BaseStorage.COLUMN_METRIC_ID));
        // The blob is the bare event name, since rateMenuClick passes no values.
        assertEquals("rate_menu", new String(c.getBlob(BaseStorage.COLUMN_METRIC_DATA)));
        c.close();

        // With no extras at all, the receiver answers ERROR_REASON_NONE_BUNDLE.
        assertEquals(UBCConstants.ERROR_REASON_NONE_BUNDLE, Ubc.send(new Intent(Ubc.app(), UBCReceiver.class)));
        // NETWORK_CONNECTED needs no data; null data still gives SUCCESSFUL.
        assertEquals(UBCConstants.SUCCESSFUL, Ubc.send(Ubc.intent(UBCConstants.Event.NETWORK_CONNECTED, APPID, 0, null)));
    }
}
