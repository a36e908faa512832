/*
 * Forwards debug messages to Android's Log.d under the caller's tag.
 */
package com.calvilor.gamecenter.utils;

import android.util.Log;

public class Logger {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
