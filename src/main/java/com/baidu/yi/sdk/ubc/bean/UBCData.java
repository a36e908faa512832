package com.baidu.yi.sdk.ubc.bean;

import android.content.Intent;

public class UBCData {
    public int mAppid;
    public long mMetricId;
    public byte[] mData;
    
    /**
     * Missing extras default to 0, and METRICDATA is null when the intent lacks it.
     */
    public UBCData(Intent intent) {
        mAppid = intent.getIntExtra("APPID", 0);
        mMetricId = intent.getLongExtra("METRICID", 0);
        mData = intent.getByteArrayExtra("METRICDATA");
    }
}
