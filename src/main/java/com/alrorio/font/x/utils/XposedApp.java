/*
 * Holds one static GameCenterApp reference, stored by setApp and read by getInstance, plus fixed
 * data directory paths.
 */
package com.alrorio.font.x.utils;

import android.annotation.SuppressLint;

import com.calvilor.gamecenter.GameCenterApp;

public class XposedApp {
	public static final String TAG = "XposedApp";
	static GameCenterApp sApp;
	public static final String BASE_DIR = "/data/data/com.brinonix.sjztk/";
	@SuppressLint("SdCardPath")
	public static final String XPOSED_BASE_DIR = "/data/data/de.robv.android.xposed.installer/";

	public static void setApp(GameCenterApp app) {
		sApp = app;
	}

	/**
	 * Returns null until setApp has been called.
	 */
	public static GameCenterApp getInstance() {
		return sApp;
	}
}
