/*
 * Reads an app id, a metric id and a byte payload from an Intent's extras, taking 0 for a missing
 * id and leaving a missing payload null.
 */
package com.baidu.yi.sdk.ubc.bean;

import android.content.Intent;

import com.baidu.yi.sdk.ubc.util.UBCConstants.ExtraName;

public class UBCData {
    public int mAppid;
    public long mMetricId;
    public byte[] mData;
    
    public UBCData(Intent intent) {
        mAppid = intent.getIntExtra(ExtraName.APPID, 0);
        mMetricId = intent.getLongExtra(ExtraName.METRIC_ID, 0);
        mData = intent.getByteArrayExtra(ExtraName.METRIC_DATA);
    }
}
