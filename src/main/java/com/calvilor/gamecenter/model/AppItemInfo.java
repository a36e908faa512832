/*
 * An immutable record of one board app: its sname, download URL and size, all fixed at
 * construction.
 */
package com.calvilor.gamecenter.model;

/**
 * An app listed on a tools board.
 */
public class AppItemInfo {
	private final String mSname;
	private final String mDownloadurl;
	private final long mSize;

	public AppItemInfo(String sname, String downloadurl, long size) {
		mSname = sname;
		mDownloadurl = downloadurl;
		mSize = size;
	}

	public String getSname() {
		return mSname;
	}

	public String getDownloadurl() {
		return mDownloadurl;
	}

	/**
	 * BaseAppListAdapter formats this value with Formatter.formatFileSize.
	 */
	public long getSize() {
		return mSize;
	}
}
