package com.calvilor.gamecenter.network;

public class Progress {
	public final long mCurrent;
	/** -1 when the server gives no length. */
	public final long mTotal;

	public Progress(long current, long total) {
		mCurrent = current;
		mTotal = total;
	}
}
