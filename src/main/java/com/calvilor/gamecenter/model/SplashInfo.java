package com.calvilor.gamecenter.model;

public class SplashInfo {
	private final int mState;
	private final String mImgUrl;

	/**
	 * @param state 0 back to the default picture, 1 unchanged, 2 a new picture at imgUrl
	 */
	public SplashInfo(int state, String imgUrl) {
		mState = state;
		mImgUrl = imgUrl;
	}

	public int getState() {
		return mState;
	}

	public String getImgUrl() {
		return mImgUrl;
	}
}
