/*
 * Turns UI and lifecycle actions into statistics events and broadcasts each one to the SDK's
 * UBCReceiver. Every public method picks an event name and its values and calls onEvent. onEvent
 * joins them into one tab-separated text payload and sends it under the fixed app id and metric
 * id, so the event name at the head of the payload is what tells events apart on the receiving
 * side. Delivery is by broadcast, so the receiver runs later on the main thread, not inside the
 * call.
 */
package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.yi.sdk.ubc.UBCReceiver;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

/**
 * Records the app's events through its statistics SDK (com.baidu.yi.sdk.ubc).
 */
public class StatisticsUtils {
	/** This app's id with the statistics SDK. */
	public static final int UBC_APPID = 0x2000;
	/** The metric listed in assets/ubcprofile.xml. */
	public static final long UBC_METRIC_ID = 0x1;

	/**
	 * The value is the activity's simple class name, so the resume and pause events of one screen
	 * carry the same value, e.g. "resume\tMainActivity" and "pause\tMainActivity".
	 */
	public static void onResume(Activity activity) {
		onEvent(activity, "resume", activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		onEvent(activity, "pause", activity.getClass().getSimpleName());
	}

	public static void launchNetworkType(Context ctx, String type) {
		onEvent(ctx, "launch_network", type);
	}

	public static void boardFontStoreClick(Context ctx, String label) {
		onEvent(ctx, "board_store", label);
	}

	public static void boardAdsClick(Context ctx, String label) {
		onEvent(ctx, "board_ads", label);
	}

	public static void boardMyFontClick(Context ctx, String label) {
		onEvent(ctx, "board_my_fonts", label);
	}

	public static void boardXposedClick(Context ctx, String label) {
		onEvent(ctx, "board_app_fonts", label);
	}

	public static void boardCardClick(Context ctx, String label) {
		onEvent(ctx, "board_card", label);
	}

	public static void boardToolClick(Context ctx, String label) {
		onEvent(ctx, "board_tools", label);
	}

	public static void boardMoreClick(Context ctx, String label) {
		onEvent(ctx, "board_more", label);
	}

	public static void boardTouchCatClick(Context ctx, String label) {
		onEvent(ctx, "board_cat", label);
	}

	/**
	 * The values keep this order in the payload, e.g. banner "s", doc "d", position 3 gives
	 * "banner_click\ts\td\t3".
	 */
	public static void recommTopBannerClick(Context ctx, String sname, String docId, int pos) {
		onEvent(ctx, "banner_click", sname, docId, pos);
	}

	public static void categoryClick(Context ctx, int pos, String name) {
		onEvent(ctx, "category_click", pos, name);
	}

	public static void rateMenuClick(Context ctx) {
		onEvent(ctx, "rate_menu");
	}

	public static void rateMenuAutoShow(Context ctx) {
		onEvent(ctx, "rate_auto_show");
	}

	public static void rateMenuButton(Context ctx) {
		onEvent(ctx, "rate_button");
	}

	public static void feedbackMenuButton(Context ctx) {
		onEvent(ctx, "feedback_button");
	}

	public static void restoreFontClick(Context ctx, int pos) {
		onEvent(ctx, "restore_font", pos);
	}

	public static void tiebaClick(Context ctx, int pos) {
		onEvent(ctx, "tieba", pos);
	}

	public static void menuHelpClick(Context ctx) {
		onEvent(ctx, "menu_help");
	}

	public static void clickInstallModel(Context ctx) {
		onEvent(ctx, "install_model");
	}

	/**
	 * The boolean is appended as text, giving "check_update\ttrue" or "check_update\tfalse".
	 */
	public static void settingsItemCheckUpate(Context ctx, boolean hasUpdate) {
		onEvent(ctx, "check_update", hasUpdate);
	}

	public static void showExitAds(Context ctx, String title) {
		onEvent(ctx, "exit_ads_show", title);
	}

	public static void clickExitAds(Context ctx, String title) {
		onEvent(ctx, "exit_ads_click", title);
	}

	public static void closeExitAds(Context ctx, String title) {
		onEvent(ctx, "exit_ads_close", title);
	}

	public static void installExitAds(Context ctx, String title) {
		onEvent(ctx, "exit_ads_install", title);
	}

	public static void passInstallAsStorageLess(Context ctx, String pkg, int versionCode) {
		onEvent(ctx, "install_storage_less", pkg, versionCode);
	}

	/**
	 * Hands one event to the SDK's receiver: the event name and its values, tab separated.
	 */
	private static void onEvent(Context ctx, String event, Object... values) {
		// The payload starts with the bare event name, so calls with no values, such as
		// rateMenuClick, send just "rate_menu", the text RecordTest finds stored.
		StringBuilder data = new StringBuilder(event);
		for (Object value : values) {
			// Each value goes through StringBuilder.append(Object), so numbers print in decimal
			// and a null value becomes the text "null".
			data.append('\t').append(value);
		}
		Intent intent = new Intent(ctx, UBCReceiver.class);
		// This EVENT value marks the intent as data to store, unlike other events the receiver
		// takes, such as NETWORK_CONNECTED.
		intent.putExtra(UBCConstants.ExtraName.EVENT, UBCConstants.Event.SUBMIT_DATA);
		intent.putExtra(UBCConstants.ExtraName.APPID, UBC_APPID);
		intent.putExtra(UBCConstants.ExtraName.METRIC_ID, UBC_METRIC_ID);
		// getBytes() encodes with the platform default charset, which on Android is UTF-8.
		intent.putExtra(UBCConstants.ExtraName.METRIC_DATA, data.toString().getBytes());
		// This is asynchronous: the call returns before the receiver sees the intent, which is why
		// the tests idle the main looper after an event.
		ctx.sendBroadcast(intent);
	}
}
