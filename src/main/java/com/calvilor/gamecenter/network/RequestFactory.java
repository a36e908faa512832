package com.calvilor.gamecenter.network;

import android.os.SystemProperties;

public class RequestFactory {
	/** This app's update info. */
	public static final int REQ_APP_UPDATE = 10;
	/** The items of one tools board. */
	public static final int REQ_BOARD_ITEMS = 201;
	/** Report of a finished ad download. */
	public static final int REQ_ADS_DOWNLOADED = 202;

	/**
	 * @return the content server's base URL, a setting
	 */
	public static String getServerUrl() {
		return SystemProperties.get("com.calvilor.gamecenter.url", "http://gamecenter.example/");
	}

	public static Request build(int type) {
		return new Request(type, getServerUrl() + "?type=" + type);
	}
}
