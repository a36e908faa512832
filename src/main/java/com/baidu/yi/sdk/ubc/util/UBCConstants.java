/*
 * Result codes, event kinds and string keys shared by the upload code. SUCCESSFUL and
 * ERROR_REASON_NONE_BUNDLE are non-final static ints, so they can be reassigned. ExtraName
 * collects the keys for event, app id, metric id and metric data.
 */
package com.baidu.yi.sdk.ubc.util;

/**
 * UBC的返回码及常量
 */
public class UBCConstants {
    public static int SUCCESSFUL = 0;
    public static int ERROR_REASON_NONE_BUNDLE = 1;

    public enum Event {
        SUBMIT_DATA,
        NETWORK_CONNECTED;
    }

    public interface ExtraName {
        String EVENT = "EVENT";
        String APPID = "APPID";
        String METRIC_ID = "METRICID";
        String METRIC_DATA = "METRICDATA";
    }
}
