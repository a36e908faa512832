package com.baidu.yi.sdk.ubc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.baidu.yi.sdk.ubc.util.UBCConstants.ExtraName;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** What the tests share: the SDK's intents, its stores, and waiting on its threads. */
final class Ubc {
    static final int APPID = StatisticsUtils.UBC_APPID;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Configuration conf() {
        return Configuration.getInstance(app());
    }

    static int count(int appid, long metricId) {
        return StorageManager.getInstance(app()).count(appid, metricId);
    }

    static void serverUrl(int port) {
        ShadowSystemProperties.override("com.baidu.yi.sdk.ubc.url", "http://127.0.0.1:" + port + "/UBC.php");
    }

    static Intent intent(UBCConstants.Event event, int appid, long metricId, byte[] data) {
        Intent intent = new Intent(app(), UBCReceiver.class);
        intent.putExtra(ExtraName.EVENT, event);
        intent.putExtra(ExtraName.APPID, appid);
        intent.putExtra(ExtraName.METRIC_ID, metricId);
        intent.putExtra(ExtraName.METRIC_DATA, data);
        return intent;
    }

    /** Delivers an intent to the SDK's receiver and returns the result code it set. */
    static int send(Intent intent) {
        final int[] code = {-1};
        app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                code[0] = getResultCode();
            }
        }, null, -1, null, null);
        shadowOf(getMainLooper()).idle();
        return code[0];
    }

    static void submit(int appid, long metricId, byte[] data) {
        send(intent(UBCConstants.Event.SUBMIT_DATA, appid, metricId, data));
    }

    /** NETWORK_CONNECTED: wakes the upload thread (again, should a notify have come too early). */
    static void wake(int appid) {
        send(intent(UBCConstants.Event.NETWORK_CONNECTED, appid, 0, null));
    }

    /** Polls done (every 100 ms, at most 20 s) while the SDK's threads work. */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
