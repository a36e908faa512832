/*
 * Uses StorageManager directly, with app ids 7 and 8, to check three rules. insert drops the
 * oldest rows of a metric once its limit is passed, getPurgetCount frees space per metric, and
 * clear empties every app and returns how many rows it removed.
 */
package com.baidu.yi.sdk.ubc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.storage.BaseStorage;
import com.baidu.yi.sdk.ubc.storage.StorageManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How StorageManager keeps, purges and clears rows. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void insertKeepsTheNewestRowsPurgeFreesTheOldestClearEmpties() {
        StorageManager storage = StorageManager.getInstance(Ubc.app());
        for (int i = 0; i < 5; i++) {
            // The last argument is the row limit for the metric: five inserts with limit 3 leave
            // three rows.
            storage.insert(7, 1, i, new byte[] {(byte) i}, 3);
        }
        Cursor c = storage.query(7, 1);
        assertEquals(3, c.getCount());
        // The survivors are rows 2, 3 and 4, returned oldest first.
        for (int i = 2; c.moveToNext(); i++) {
            assertArrayEquals(new byte[] {(byte) i}, c.getBlob(BaseStorage.COLUMN_METRIC_DATA));
        }
        c.close();
        // With limit 1, the second insert evicts the first.
        storage.insert(7, 3, 0, new byte[1], 1);
        storage.insert(7, 3, 1, new byte[1], 1);
        assertEquals(1, storage.count(7, 3));

        // purge 150 bytes: metric 1 loses its two oldest 100-byte rows, metric 2 keeps its rows
        storage.clear();
        // Both metrics get a Metric and three 100-byte rows, so 600 bytes are stored in all.
        HashMap<Long, Metric> metrics = new HashMap<Long, Metric>();
        for (long metricId = 1; metricId <= 2; metricId++) {
            metrics.put(metricId, new Metric());
            for (int i = 0; i < 3; i++) {
                storage.insert(7, metricId, i, new byte[100], 10);
            }
        }
        // The call returns 1 here, and metric 1 drops from three rows to one.
        assertEquals(1, storage.getPurgetCount(7, metrics, 150));
        assertEquals(1, storage.count(7, 1));
        assertEquals(3, storage.count(7, 2));

        // This row sits under a second app, so clear must reach beyond app 7.
        storage.insert(8, 1, 0, new byte[1], 10);
        // 1 + 3 rows left in app 7 plus 1 in app 8 gives 5.
        assertEquals(5, storage.clear());
        // A metric of -1 is passed here for each app, and the summed count must be 0.
        assertEquals(0, storage.count(7, -1) + storage.count(8, -1));
    }
}
