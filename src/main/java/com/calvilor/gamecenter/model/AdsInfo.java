/*
 * A value object for an ad cell that compares every field, with two nulls counted as equal through
 * TextUtils.equals.
 */
package com.calvilor.gamecenter.model;

import android.text.TextUtils;

/**
 * The board's ad cell: what it opens (mType, mData) and how it looks.
 */
public class AdsInfo implements Cloneable {
	public String mType;
	public String mData;
	public String mIconUrl;
	public String mTitle;
	public String mSname;
	public String mDocId;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy; every field is a String, so the copy and the original share those
		// strings.
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdsInfo)) {
			return false;
		}
		AdsInfo other = (AdsInfo) o;
		return TextUtils.equals(mType, other.mType) && TextUtils.equals(mData, other.mData)
				&& TextUtils.equals(mIconUrl, other.mIconUrl) && TextUtils.equals(mTitle, other.mTitle)
				&& TextUtils.equals(mSname, other.mSname) && TextUtils.equals(mDocId, other.mDocId);
	}

	@Override
	public int hashCode() {
		// Hashes only mData, which equal objects share, so equal objects hash alike; objects that
		// differ only in other fields share a bucket.
		return mData == null ? 0 : mData.hashCode();
	}
}
