/*
 * Robolectric tests of MainActivity's start: the six-cell grid with the cat, More and a shortcut
 * broadcast; the server checks that run after about four seconds and store their results in Store;
 * and the exit ad shown on Back. setUp serves a PNG and the exit-ad list 132.json from a
 * TestServer, and each test puts in the other numbered JSON files it needs. TestServer.idleUntil
 * waits for work done off the main thread, while the looper's idleFor advances delayed tasks. The
 * last three tests share startWithCachedExitAd, which runs the image service the board starts so
 * that the exit ad has its picture.
 */
package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brinonix.sjztk.Ads;
import com.brinonix.sjztk.DownloadImages;
import com.brinonix.sjztk.ExitAds;
import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The {server} placeholders are replaced with the server's URL; the test that serves this ad
	 * expects url + "featured.html" back.
	 */
	private static final String AD = "{\"type\": \"url\", \"data\": \"{server}featured.html\","
			+ " \"icon\": \"{server}ads/featured.png\", \"title\": \"Featured fonts\"}";
	private TestServer mServer;
	private byte[] mPng;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		// Read from a path relative to the working directory; the same bytes are served and later
		// compared by length with the cached copy.
		mPng = Files.readAllBytes(Paths.get("stubs/data/ads/fontpack.png"));
		mServer.put("ads/fontpack.png", mPng);
		// The packageName of this ad is installed later in
		// exitAdCloseOnlyClosesAndAnAdInstalledSinceIsNotShown to hide the ad.
		mServer.put("132.json", "{\"ads\": [{\"title\": \"Font Pack\", \"image\": \"{server}ads/fontpack.png\","
				+ " \"packageName\": \"com.example.fontpack\", \"url\": \"{server}apps/fontpack.apk\"}]}");
	}

	@Test
	public void boardShowsSixLabelledCellsTheCatAndMore() {
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs only the tasks already due, without moving the clock, so the 2-second tip is still
		// pending here.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		assertEquals(6, grid.getChildCount());
		String[] first = board.getResources().getStringArray(R.array.board_label_first);
		for (int i = 0; i < 6; i++) {
			TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.board_icon_label);
			assertEquals(first[i], label.getText().toString());
		}
		assertEquals(View.VISIBLE, board.findViewById(R.id.board_cat).getVisibility());
		assertEquals(View.VISIBLE, board.findViewById(R.id.board_more).getVisibility());
		// The board asks the launcher to add a shortcut by broadcasting the INSTALL_SHORTCUT
		// action.
		assertTrue(shadowOf(board.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		// the cat's first tip comes 2 s after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView tips = (TextView) board.findViewById(R.id.board_cat_tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(board.getResources().getStringArray(R.array.board_cat_tips)[0], tips.getText().toString());
	}

	@Test
	public void checksAfterFourSecondsAreStoredAndTheAdCellShowsTheAd() throws Exception {
		// The server's URL, which replaces {server} in the served JSON before values are stored.
		String url = mServer.url;
		// Each file below feeds one value in Store that is read back further down; 10.json's
		// version code of 99 leads to an update dialog time being stored.
		mServer.put("131.json", "{\"wall\": 0, \"ad\": " + AD + "}");
		mServer.put("130.json", "{\"qq\": \"fontgroup\"}");
		mServer.put("14.json", "{\"state\": 2, \"imgurl\": \"{server}ads/fontpack.png\"}");
		mServer.put("101.json", "{\"root\": {\"title\": \"Root needed\", \"type\": 2}}");
		mServer.put("16.json", "{\"url\": \"{server}sjztk.apk\"}");
		mServer.put("112.json", "{\"rewards_markets\": [\"m\"], \"rewards_url\": \"{server}rate\"}");
		mServer.put("10.json", "{\"versioncode\": 99, \"url\": \"{server}new.apk\"}");
		final MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The checks start 4 s after the board does, so 5 s lets them all be sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The responses arrive on other threads in no set order, so the wait lasts until every
		// stored value is present.
		TestServer.idleUntil(() -> !Store.getCachedSplashImgPath(board).isEmpty()
				&& Store.getUpdateDlgShowTime(board) != 0 && !Store.getServerConfigs(board).isEmpty()
				&& !Store.getGameCenterPackageUrl(board).isEmpty() && Store.getRootTips(board).type == 2
				&& Store.getExitAdsCount(board) == 1 && !Store.getBoardAds(board).isEmpty());
		// One more second lets the main thread put the stored ad into its grid cell.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("fontgroup", Store.getQQUrl(board));
		assertEquals(0, Store.getShowAdsWall(board));
		assertEquals(url + "featured.html", JSONParser.parseAdsInfoFromString(Store.getBoardAds(board)).mData);
		assertEquals("Font Pack", Store.getExitAds(board, 0).title);
		assertEquals(url + "ads/fontpack.png", Store.getCachedSplashUrl(board));
		assertEquals(mPng.length, new File(Store.getCachedSplashImgPath(board)).length());
		assertEquals("Root needed", Store.getRootTips(board).title);
		assertEquals(url + "sjztk.apk", Store.getGameCenterPackageUrl(board));
		assertEquals(url + "rate", JSONParser.parseServerConfigFromString(Store.getServerConfigs(board)).mRewardsUrl);
		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		View ad = grid.getChildAt(MainActivity.INDEX_AD);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Featured fonts", label(grid, MainActivity.INDEX_AD));
		// The tools cell is labelled with the help string.
		assertEquals(board.getString(R.string.help), label(grid, MainActivity.INDEX_TOOLS));
	}

	@Test
	public void serverConfigsAreAskedForOnceADay() {
		Application app = RuntimeEnvironment.getApplication();
		// Check times are kept in seconds, so this is one hour before now.
		long hourAgo = System.currentTimeMillis() / 1000 - 3600;
		Store.setServerConfigs(app, "{}");
		Store.setServerConfigsCheckTime(app, hourAgo);
		// Checked an hour ago: no new request, so the stored time stays unchanged.
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(hourAgo, Store.getServerConfigsCheckTime(app));
		// Now 25 hours old, more than a day, so the board asks again and stores a later time.
		Store.setServerConfigsCheckTime(app, hourAgo - 24 * 3600);
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Store.getServerConfigsCheckTime(app) > hourAgo);
	}

	@Test
	public void splashStateZeroForgetsTheCachedPicture() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Store.setCachedSplashUrl(app, "http://old/splash.png");
		Store.setCachedSplashImgPath(app, "/old/splash.png");
		// State 0 clears both the cached URL and the cached image path.
		mServer.put("14.json", "{\"state\": 0}");
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestServer.idleUntil(() -> Store.getCachedSplashUrl(app).isEmpty());
		assertEquals("", Store.getCachedSplashImgPath(app));
	}

	@Test
	public void anAdWhoseIntentResolvesToNothingIsDroppedAndItsCellHidden() throws Exception {
		// A stored ad is set first, so the test sees it removed, not merely never stored.
		Store.setBoardAds(RuntimeEnvironment.getApplication(),
				"{\"type\": \"url\", \"data\": \"old\", \"title\": \"Old\"}");
		// The intent action names no activity, so the ad is dropped, which empties the stored ads
		// and hides its cell.
		mServer.put("131.json", "{\"wall\": 1, \"ad\": {\"type\": \"intent\", \"title\": \"New\","
				+ " \"data\": \"intent:#Intent;action=com.example.NOTHING;end\"}}");
		final MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.idleUntil(() -> Store.getBoardAds(board).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		assertEquals(View.INVISIBLE, grid.getChildAt(MainActivity.INDEX_AD).getVisibility());
	}

	@Test
	public void backToastsShowsTheCachedExitAdWhoseTapDownloadsThenASecondBackLeaves() throws Exception {
		// The first Back shows the exit_tips toast and the exit ad; tapping its image closes it
		// and queues one download of the ad's url, and only a second Back finishes the board.
		MainActivity board = startWithCachedExitAd();
		board.onBackPressed();
		assertEquals(board.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.imageView).performClick();
		assertFalse(dialog.isShowing());
		DownloadManager dm = (DownloadManager) board.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(mServer.url + "apps/fontpack.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		assertFalse(board.isFinishing());
		board.onBackPressed();
		assertTrue(board.isFinishing());
	}

	@Test
	public void exitAdCloseOnlyClosesAndAnAdInstalledSinceIsNotShown() throws Exception {
		MainActivity board = startWithCachedExitAd();
		board.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// The close text is tapped with a real down and up touch at its centre, so the tap goes
		// through the dialog's touch handling.
		View decor = dialog.getWindow().getDecorView();
		ArrayList<View> words = new ArrayList<View>();
		decor.findViewsWithText(words, board.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
		View word = words.get(0);
		assertTrue(word.isShown());
		int[] at = new int[2];
		word.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + word.getWidth() / 2, at[1] + word.getHeight() / 2, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		DownloadManager dm = (DownloadManager) board.getSystemService(Context.DOWNLOAD_SERVICE);
		// Closing queues no download.
		assertEquals(0, shadowOf(dm).getRequestCount());

		// The ad's package is installed now, and the new board's Back still toasts but shows no
		// new dialog, since the latest dialog is still the closed one.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.fontpack";
		shadowOf(board.getPackageManager()).installPackage(installed);
		new File(mServer.data, "132.json").delete(); // the stored list stays as it was
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.onBackPressed();
		assertEquals(again.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anExitAdWithoutAnImageIsNotShown() {
		// The ad has a packageName but no image, so showExitAds returns false.
		Ads ads = new Ads();
		ads.packageName = "com.example.fontpack";
		Store.updateExitAds(RuntimeEnvironment.getApplication(), new ArrayList<Object>(Arrays.asList(ads)));
		assertFalse(ExitAds.showExitAds(Robolectric.buildActivity(Activity.class).setup().get()));
	}

	/** Starts the board, lets it store the served exit ad and runs the image service it starts. */
	private MainActivity startWithCachedExitAd() throws Exception {
		// External storage is reported as mounted before the board starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Application app = board.getApplication();
		// Robolectric does not run a started service, so the test waits for the start request and
		// then builds DownloadImages with that intent and calls its onStartCommand.
		TestServer.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(DownloadImages.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// The cached file is named by AppUtils.getKey of the image URL under ads/; the wait lasts
		// until its length equals the served PNG's.
		final File image = new File(board.getCacheDir(),
				"ads/" + AppUtils.getKey(mServer.url + "ads/fontpack.png"));
		TestServer.idleUntil(() -> image.length() == mPng.length);
		return board;
	}

	private static String label(GridView grid, int index) {
		return ((TextView) grid.getChildAt(index).findViewById(R.id.board_icon_label)).getText().toString();
	}
}
