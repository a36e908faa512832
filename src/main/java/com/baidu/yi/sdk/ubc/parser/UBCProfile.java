package com.baidu.yi.sdk.ubc.parser;

import com.baidu.yi.sdk.ubc.bean.Metric;

import java.util.HashMap;

/**
 * An app's profile: its metrics by id, the mobile flow threshold and the enable flag.
 */
public class UBCProfile {
	private HashMap<Long, Metric> mMetrics = new HashMap<Long, Metric>();
	/**
	 * In KB.
	 */
	private int mThroughputThreshold = 100;
	private boolean mEnabled = true;

	public HashMap<Long, Metric> getMetricsMap() {
		return mMetrics;
	}

	public int getThroughputThreshold() {
		return mThroughputThreshold;
	}

	public void setThroughputThreshold(int threshold) {
		mThroughputThreshold = threshold;
	}

	public void enable(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void addMetric(Metric metric) {
		mMetrics.put(metric.id, metric);
	}

	public void clear() {
		mMetrics.clear();
	}
}
