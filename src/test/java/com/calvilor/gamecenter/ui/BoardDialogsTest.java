/*
 * Robolectric tests that drive MainActivity (the board) through its rating dialog, the nine cells
 * of its More grid and the cat view, checking which activities start, which toasts and dialogs
 * appear and what Store keeps. Store values persist across the boards started within one test, so
 * repeated calls to start() advance counters such as the start count. start() builds and resumes a
 * board, more() opens the grid and taps one cell, and next() takes the next started activity from
 * the application shadow. The Config line lets the looper's clock drive the board's time, so
 * idle() can move the cat's minute on.
 */
package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.ui.widget.FeedbackDialog;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The board's dialogs: rating on the 10th start (job 1), the More items (job 4), the cat (job 5). */
@RunWith(RobolectricTestRunner.class)
// the board's System.currentTimeMillis then follows the looper's clock (the cat's minute)
@Config(instrumentedPackages = "com.calvilor.gamecenter.ui")
public class BoardDialogsTest {
	/**
	 * Expected prefix of the data string of More item 4's intent; the stored value from
	 * Store.getQQUrl is appended to it.
	 */
	static final String QQ = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// The instance is not kept; only its construction matters to these tests.
		new TestServer();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() runs create, start and resume, and idle(0) then runs the tasks those steps posted
	 * before any assertion reads the board.
	 */
	private static MainActivity start() {
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return board;
	}

	/**
	 * Moves the main looper's clock forward and runs every task due by then; with 0 it runs only
	 * the tasks already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Each call consumes one started activity, so it returns null once none is left.
	 */
	private Intent next() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	/**
	 * Shown dialogs stay in this list after they are dismissed, so tests compare against a count
	 * taken earlier instead of checking for zero.
	 */
	private static int dialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	private static void more(MainActivity board, int item) {
		board.findViewById(R.id.board_more).performClick();
		idle(0);
		// The grid is the only child of the latest dialog's content frame; asserting nine cells
		// pins the positions that tests pass as item, which is used as both position and id.
		GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(9, grid.getChildCount());
		grid.performItemClick(grid.getChildAt(item), item, item);
		idle(0);
	}

	/**
	 * All clicks run without moving the looper's clock, so every tap falls in the same minute.
	 */
	private static void tap(View cat, int times) {
		for (int i = 0; i < times; i++) {
			cat.performClick();
		}
	}

	/**
	 * The enabled flag lets a test install a market that is present but disabled, which must be
	 * passed over.
	 */
	private void install(String pkg, boolean enabled) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.enabled = enabled;
		shadowOf(mApp.getPackageManager()).installPackage(info);
	}

	/**
	 * Passing null for pkg asserts that the intent is not pinned to any package.
	 */
	private static void assertView(Intent intent, String data, String pkg) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(data, intent.getDataString());
		assertEquals(pkg, intent.getPackage());
	}

	static void assertTieba(Intent intent) {
		assertEquals(new ComponentName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity"), intent.getComponent());
		assertEquals("字体控", intent.getStringExtra("name"));
	}

	/** Starting an activity nothing resolves throws, as on a device; a browser is installed, QQ and tieba not. */
	static void withoutQqNorTieba(Application app) {
		// Only an http VIEW intent resolves, and it resolves to this browser; an intent with any
		// other scheme or component finds nothing and makes startActivity throw.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
	}

	@Test
	public void tenthStartOffersRatingAndRateOpensTheRewardsUrl() {
		// The single listed market is not installed, so Rate has to fall back to rewards_url.
		Store.setServerConfigs(mApp, "{\"rewards_markets\":[\"com.absent.market\"],\"rewards_url\":\"http://rewards.example/\"}");
		// Nine starts show no dialog; only the tenth start of the persisted count does.
		for (int i = 1; i < 10; i++) {
			start();
		}
		assertEquals(0, dialogs());
		start();
		assertEquals(1, dialogs());
		ShadowDialog.getLatestDialog().findViewById(R.id.invate_comment_positive).performClick();
		assertView(next(), "http://rewards.example/", null);
		assertFalse(Store.donotRate(mApp));
	}

	@Test
	public void withoutTiebaOrQqTheirItemsFallBack() {
		withoutQqNorTieba(mApp);
		MainActivity board = null;
		for (int i = 0; i < 10; i++) {
			board = start();
		}
		// The negative button of the rating dialog opens a FeedbackDialog rather than only
		// closing, and it leaves donotRate false as well.
		ShadowDialog.getLatestDialog().findViewById(R.id.invate_comment_negative).performClick();
		idle(0);
		Dialog feedback = ShadowDialog.getLatestDialog();
		assertTrue(feedback instanceof FeedbackDialog && feedback.isShowing());
		assertFalse(Store.donotRate(mApp));

		// Item 3 falls back to a plain VIEW of MainActivity.TIEBA, which the browser takes; item 4
		// starts nothing and toasts qq_group_fail_tips instead.
		more(board, 3);
		assertView(next(), MainActivity.TIEBA, null);
		more(board, 4);
		assertNull(next());
		assertEquals(mApp.getString(R.string.qq_group_fail_tips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateOpensTheFirstEnabledRewardsMarket() {
		// Trace: the first market is absent, the second is installed but disabled, so the third,
		// the only enabled one, receives the mstore intent.
		Store.setServerConfigs(mApp, "{\"rewards_markets\":[\"com.absent.market\",\"com.off.market\",\"com.meizu.mstore\"],"
				+ "\"rewards_url\":\"http://rewards.example/\"}");
		install("com.off.market", false);
		install("com.meizu.mstore", true);
		more(start(), 2);
		assertView(next(), "mstore:http://app.meizu.com/phone/apps/com.brinonix.sjztk", "com.meizu.mstore");
	}

	@Test
	public void moreItemsOpenTheirTargets() {
		MainActivity board = start();
		more(board, 1);
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, next().getAction());
		more(board, 2);
		assertView(next(), "market://details?id=com.brinonix.sjztk", null);
		more(board, 3);
		assertTieba(next());
		more(board, 4);
		assertEquals(QQ + Store.getQQUrl(mApp), next().getDataString());
		more(board, 5);
		assertTieba(next());
		assertEquals(mApp.getString(R.string.tieba_feedback_tips), ShadowToast.getTextOfLatestToast());
		more(board, 6);
		BoardCellsTest.assertScreen(HelpActivity.class, next());
		// Indexed by install mode; modes 0 and 1 have no vendor message. Visiting 3, 2, 4, 1 in
		// turn means each pass opens the list with the previous pass's choice checked.
		int[] messages = { 0, 0, R.string.sansung_type_message, R.string.huawei_type_message, R.string.miui_type_message };
		for (int mode : new int[] { 3, 2, 4, 1 }) { // the choice is kept; only vendor modes are explained
			int shown = dialogs(), checked = Store.getInstallModel(mApp);
			more(board, 7);
			AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(checked, modes.getListView().getCheckedItemPosition());
			shadowOf(modes).clickOnItem(mode);
			idle(0);
			assertEquals(mode, Store.getInstallModel(mApp));
			// The More grid and the mode list add two dialogs, and a vendor message adds a third:
			// mode 3 has huawei_type_message, so shown + 3; mode 1 has 0, so shown + 2.
			assertEquals(shown + (messages[mode] == 0 ? 2 : 3), dialogs());
			if (messages[mode] != 0) {
				assertEquals(mApp.getString(messages[mode]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		}
		more(board, 8);
		BoardCellsTest.assertScreen(AboutActivity.class, next());
	}

	@Test
	public void catTapShowsATipAndOver80TapsInAMinuteHideItForGood() {
		MainActivity board = start();
		View cat = board.findViewById(R.id.board_cat);
		TextView tips = (TextView) board.findViewById(R.id.board_cat_tips);
		tap(cat, 1);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertTrue(Arrays.asList(mApp.getResources().getStringArray(R.array.board_cat_tips)).contains(tips.getText().toString()));
		// Seven seconds later the tip is hidden again.
		idle(7);
		assertEquals(View.INVISIBLE, tips.getVisibility());

		// Together with the first tap that makes 50 taps in this minute; after 61 s, 60 taps start
		// a new minute, and 21 more make 81 in it, one over the limit of 80.
		tap(cat, 49);
		idle(61);
		tap(cat, 60); // a new minute: 110 taps, never more than 80 in one
		assertEquals(View.VISIBLE, cat.getVisibility());
		tap(cat, 21);
		assertEquals(View.INVISIBLE, cat.getVisibility());
		assertEquals(View.INVISIBLE, tips.getVisibility());

		// A new board keeps the cat and its tip hidden, even 3 s after its start, when a tip would
		// otherwise have appeared.
		board = start();
		idle(3);
		assertEquals(View.INVISIBLE, board.findViewById(R.id.board_cat).getVisibility());
		assertEquals(View.INVISIBLE, board.findViewById(R.id.board_cat_tips).getVisibility());
	}

	@Test
	public void longPressAfter20TapsInAMinuteOffersTheDrawerView() {
		MainActivity board = start();
		View cat = board.findViewById(R.id.board_cat);
		// Twenty taps are not enough, and the 21st tap lands in a minute that idle(61) closes, so
		// neither long press offers anything.
		tap(cat, 20);
		cat.performLongClick();
		tap(cat, 1);
		idle(61);
		cat.performLongClick();
		assertEquals(0, dialogs());

		// Twenty-one taps in the new minute bring up the drawer dialog.
		tap(cat, 21);
		cat.performLongClick();
		AlertDialog drawer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.dialog_drawer_title), shadowOf(drawer).getTitle().toString());
		drawer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		// After Cancel, a long press with no new taps shows no further dialog; twenty more taps
		// bring the offer back.
		cat.performLongClick();
		assertEquals(1, dialogs());

		tap(cat, 20);
		cat.performLongClick();
		// Accepting starts OldMainActivity and finishes the board.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		BoardCellsTest.assertScreen(OldMainActivity.class, next());
		assertTrue(board.isFinishing());

		// a screen finished in onCreate goes no further (Robolectric's setup() would resume it)
		board = Robolectric.buildActivity(MainActivity.class).create().get();
		// The accepted choice is kept, so the next board's onCreate goes straight to
		// OldMainActivity.
		BoardCellsTest.assertScreen(OldMainActivity.class, next());
		assertTrue(board.isFinishing());
	}
}
