/*
 * Checks Store's preference-backed helpers against a Robolectric application. Results are read
 * back through Store's getters, through the shadow application's record of started services and
 * activities, or by writing the "setting_pref" file directly. Assertions on the first read in a
 * test assume that preferences start empty for each test.
 */
package com.calvilor.gamecenter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinonix.sjztk.Ads;
import com.brinonix.sjztk.DownloadImages;
import com.calvilor.gamecenter.ui.MainActivity;
import com.calvilor.gamecenter.ui.OldMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void exitAdsKeepTheUninstalledOnesRenumberedAndReplaceTheOldList() {
		Store.updateExitAds(mApp, list(ads("a"), ads("b"), ads("c")));
		// The second list holds a non-Ads entry and an ad for this app's own package, and the test
		// expects both to be dropped. Only x and y remain, at indices 0 and 1, and nothing from a,
		// b or c survives, so the new list replaces the old one instead of merging with it.
		Store.updateExitAds(mApp, list(ads("x"), ads(mApp.getPackageName()), "not an ad", ads("y")));

		assertEquals(2, Store.getExitAdsCount(mApp));
		assertEquals("x", Store.getExitAds(mApp, 0).packageName);
		assertEquals("http://img/y", Store.getExitAds(mApp, 1).image);
		// An index past the end gives null, not an exception.
		assertNull(Store.getExitAds(mApp, 2));
		// The test expects one started service ahead of the image download and discards it unread.
		shadowOf(mApp).getNextStartedService();
		Intent images = shadowOf(mApp).getNextStartedService();
		assertEquals(DownloadImages.class.getName(), images.getComponent().getClassName());
		String[] urls = images.getStringArrayExtra("images_key");
		// Only the first two URLs are compared, so the extra may carry more.
		assertEquals(Arrays.asList("http://img/x", "http://img/y"), Arrays.asList(urls).subList(0, 2));
	}

	@Test
	public void adWallYidIsKeptFromTheFirstWriteAndHandedOutOnce() {
		assertNull(Store.getAndRemoveAdWallYid(mApp, "p"));
		Store.setAdWallAdPackageName(mApp, "p", "1");
		// This second write is ignored, because the id from the first write wins.
		Store.setAdWallAdPackageName(mApp, "p", "2");
		assertTrue(Store.hasAdWallAdPackage(mApp, "p"));
		// Reading the id also removes it, so the package no longer counts as present and a second
		// read gives null.
		assertEquals("1", Store.getAndRemoveAdWallYid(mApp, "p"));
		assertFalse(Store.hasAdWallAdPackage(mApp, "p"));
		assertNull(Store.getAndRemoveAdWallYid(mApp, "p"));
	}

	@Test
	public void rateIsOfferedUntilRatedAndNotForThreeDaysAfterFeedback() {
		// True here means the rating prompt is offered, as the test's name puts it; a fresh state
		// offers it.
		assertTrue(Store.donotRate(mApp));
		Store.setFeedbackStatus(mApp);
		assertFalse(Store.donotRate(mApp));
		// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
		long threeDays = 3L * 24 * 60 * 60 * 1000;
		// Feedback one minute short of three days ago still blocks the prompt, while feedback
		// exactly three days ago allows it again.
		feedbackAt(System.currentTimeMillis() - threeDays + 60000);
		assertFalse(Store.donotRate(mApp));
		feedbackAt(System.currentTimeMillis() - threeDays);
		assertTrue(Store.donotRate(mApp));
		Store.setRateStatus(mApp);
		assertFalse(Store.donotRate(mApp));
	}

	@Test
	public void miuiThemeIndexCyclesOneToNineThenZero() {
		// Each call advances the stored index, so the tenth call wraps to 0 and the eleventh gives
		// 1 again.
		for (int i = 1; i <= 9; i++) {
			assertEquals(i, Store.getMiuiThemeIndex(mApp));
		}
		assertEquals(0, Store.getMiuiThemeIndex(mApp));
		assertEquals(1, Store.getMiuiThemeIndex(mApp));
	}

	@Test
	public void drawerFlagSendsTheStartToTheDrawerView() {
		assertFalse(Store.isUsingDrawer(mApp));
		Store.setUsingDrawer(mApp);
		// With the flag set, creating MainActivity makes it finish at once and start
		// OldMainActivity.
		Activity board = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(board.isFinishing());
		assertEquals(OldMainActivity.class.getName(),
				shadowOf(board).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadAndUpdateCountsAreKeptApart() {
		// The two counts use separate keys, so setting one leaves the other intact.
		Store.setPackageUpdateCount(mApp, 3);
		Store.setPackageDownloadCount(mApp, 5);
		assertEquals(3, Store.getPackageUpdateCount(mApp));
		assertEquals(5, Store.getPackageDownloadCount(mApp));
	}

	private void feedbackAt(long time) {
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the next donotRate call sees
		// this timestamp.
		mApp.getSharedPreferences("setting_pref", 0).edit().putLong("pref_fb_time", time).commit();
	}

	private static Ads ads(String pkg) {
		Ads ads = new Ads();
		ads.packageName = pkg;
		ads.image = "http://img/" + pkg;
		return ads;
	}

	/**
	 * A mutable list of Object, so non-Ads items can be mixed in.
	 */
	private static ArrayList<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}
}
