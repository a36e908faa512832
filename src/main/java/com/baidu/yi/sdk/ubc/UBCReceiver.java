/*
 * Handles each broadcast to the SDK. A SUBMIT_DATA event registers the sender in AppManager and,
 * when its profile lists the metric, stores the row through StorageManager with the current time
 * and the metric's maxItem cap. Whatever the event, the receiver then queues on one shared worker
 * thread a check-in for that app followed by a wake-up of UBCTransportThread, and reports success
 * at once through the result code. A check-in posts the stored profile version and, on status 0,
 * hands the reply to the app's ProfileManager and stamps the time, so later check-ins that day
 * return early.
 */
package com.baidu.yi.sdk.ubc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.bean.MessageFactory;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.baidu.yi.sdk.ubc.bean.UBCData;
import com.baidu.yi.sdk.ubc.client.Transport;
import com.baidu.yi.sdk.ubc.client.UBCTransportThread;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.Logger;
import com.baidu.yi.sdk.ubc.util.TimeUtil;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's start: stores the submitted data, checks in once a day and wakes the upload thread.
 */
public class UBCReceiver extends BroadcastReceiver {
    private static final String TAG = UBCReceiver.class.getSimpleName();
    /**
     * Check-ins run one after another, off the main thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without extras there is no appid or event to read, so the receiver stops with the
        // no-bundle code and neither stores data nor checks in.
        if (intent.getExtras() == null) {
            Logger.e(TAG, "intent has no bundle");
            setResultCode(UBCConstants.ERROR_REASON_NONE_BUNDLE);
            return;
        }
        // The singletons and the queued task keep the application context, which outlives this
        // receiver.
        final Context ctx = context.getApplicationContext();
        final UBCData data = new UBCData(intent);
        // Other events skip storage but still reach the check-in and upload below.
        if (UBCConstants.Event.SUBMIT_DATA.equals(intent.getSerializableExtra(UBCConstants.ExtraName.EVENT))) {
            ProfileManager profileManager = AppManager.getInstance(ctx).registerApp(data.mAppid);
            // A metric the profile does not list is dropped without a log; this check also keeps
            // the map lookup below from returning null.
            if (profileManager.isValidMetric(data.mMetricId)) {
                Metric metric = profileManager.getProfile().getMetricsMap().get(data.mMetricId);
                StorageManager.getInstance(ctx).insertMetricData(data.mAppid, data,
                        System.currentTimeMillis(), metric.maxItem);
            }
        }
        // The single shared thread keeps two broadcasts from checking in the same app at once and
        // keeps network work off the main thread; onReceive returns before either step runs.
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                checkIn(ctx, data.mAppid);
                UBCTransportThread.getInstance(ctx).notifyUploadTask();
            }
        });
        setResultCode(UBCConstants.SUCCESSFUL);
    }

    /**
     * Posts the check-in of a registered app unless it checked in today, and applies the answered
     * tasks.
     */
    private static void checkIn(Context ctx, int appid) {
        ProfileManager profileManager = AppManager.getInstance(ctx).getAppProfileManager(appid);
        Configuration registry = Configuration.getInstance(ctx);
        // An app with no SUBMIT_DATA seen in this process has no ProfileManager and is skipped, as
        // is one whose last successful check-in was today.
        if (profileManager == null
                || TimeUtil.sameDayWithNow(registry.getLong(appid, Configuration.KEY_LAST_CHECK_IN_TIME))) {
            return;
        }
        byte[] request = MessageFactory.createCheckinRequest(registry.getInt(appid, Configuration.KEY_PROFILE_VERSION));
        RawResponse resp = Transport.getInstance(ctx).postRequest_sync(appid, registry.getServerUrl(), request);
        Logger.d(TAG, "check-in status " + resp.getStatus());
        // Any status other than 0 leaves the stored time unchanged, so the next broadcast tries
        // again.
        if (resp.getStatus() == 0) {
            profileManager.parseResponse(new ByteArrayInputStream(resp.getRespXml()));
            registry.setLong(appid, Configuration.KEY_LAST_CHECK_IN_TIME, System.currentTimeMillis());
        }
    }
}
