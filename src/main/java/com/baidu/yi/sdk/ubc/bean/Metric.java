package com.baidu.yi.sdk.ubc.bean;

/**
 * One metric of a profile.
 */
public class Metric {
    public long id;
    public int type;
    /**
     * 0 uploads on mobile too, past the mobile quota.
     */
    public int weight = -1;
    /**
     * Rows kept per metric.
     */
    public int maxItem = Integer.MAX_VALUE;
}
