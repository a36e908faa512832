/*
 * Checks what each MainActivity board cell opens and what it shows as label, using the local test
 * server for the served 131.json ad and Store for a saved board ad. start builds a fresh
 * MainActivity, idles the main looper and keeps its grid, so clickAd saves the ad first and then
 * starts. click runs an item click on a cell, idles the looper and returns the next started
 * activity, or null when the cell showed a dialog or did nothing. Ad types font, url, board, app
 * and intent are each checked, as well as an ad without a type, and how the Xposed installer and a
 * hidden ads wall change cells 3 and 5.
 */
package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brinonix.sjztk.R;
import com.brinonix.sjztk.ToolsActivity;
import com.brinonix.sjztk.x.AppsListActivity;
import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.utils.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 3: each board cell opens what it should. */
@RunWith(RobolectricTestRunner.class)
public class BoardCellsTest {
	private TestServer mServer;
	private Application mApp;
	private GridView mGrid;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Can be called again to replace the board with a new one, which the label checks use.
	 */
	private void start() {
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		mGrid = (GridView) board.findViewById(R.id.board_grid);
	}

	/**
	 * The cell index serves as the clicked view's position and as its id.
	 */
	private Intent click(int cell) {
		mGrid.performItemClick(mGrid.getChildAt(cell), cell, cell);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private String label(int cell) {
		return ((TextView) mGrid.getChildAt(cell).findViewById(R.id.board_icon_label)).getText().toString();
	}

	static void assertScreen(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * The ad must be saved before start, because the board reads it when it is built.
	 */
	private Intent clickAd(String ad) {
		Store.setBoardAds(mApp, ad);
		start();
		return click(MainActivity.INDEX_AD);
	}

	@Test
	public void eachCellOpensItsScreenAndTheFirstTapSwapsItsLabel() throws Exception {
		// wall 1 with a category ad makes cell 1 show the ad; docid "7" must reach the category
		// screen as the int 7.
		mServer.put("131.json", "{\"wall\":1,\"ad\":{\"type\":\"category\",\"data\":\"Handwriting\",\"docid\":\"7\",\"title\":\"Hand fonts\"}}");
		start();
		TestServer.idleUntil(() -> mGrid.getChildAt(1).getVisibility() == View.VISIBLE);

		String[] labels = mApp.getResources().getStringArray(R.array.board_label);
		assertScreen(OldMainActivity.class, click(0));
		Intent category = click(1);
		assertScreen(CategoryAppListActivity.class, category);
		assertEquals("Handwriting", category.getStringExtra(CategoryAppListActivity.KEY_CATEGORY_NAME));
		assertEquals(7, category.getIntExtra(CategoryAppListActivity.KEY_CATEGORY_ID, 0));
		assertScreen(DiyFontListActivity.class, click(2));
		// Without the Xposed installer, cell 3 opens the Xposed dialog instead of a screen.
		assertNull(click(3));
		assertEquals(mApp.getString(R.string.xposed_title), title(ShadowAlertDialog.getLatestAlertDialog()));
		assertScreen(TemplateActivity.class, click(4));
		assertNull(click(5));
		AlertDialog root = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.root_tips_title), title(root));
		// Cell 5 first shows the root tips dialog; only its positive button starts ToolsActivity.
		root.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertScreen(ToolsActivity.class, shadowOf(mApp).getNextStartedActivity());

		// After a fresh start the tapped cells show their board_label entries, while cell 1 shows
		// the ad's title.
		start();
		for (int cell : new int[] { 0, 2, 3, 4, 5 }) {
			assertEquals(labels[cell], label(cell));
		}
		assertEquals("Hand fonts", label(1));
	}

	@Test
	public void theAdCellOpensByType() throws Exception {
		Intent font = clickAd("{\"type\":\"font\",\"data\":\"f\",\"docid\":\"42\"}");
		assertScreen(FontDetailActivity.class, font);
		assertEquals("42", font.getStringExtra(FontDetailActivity.EXTRA_DOCID));

		Intent url = clickAd("{\"type\":\"url\",\"data\":\"http://fonts.example/page\"}");
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://fonts.example/page", url.getDataString());
		// A Tieba link in a url ad is handled like the Tieba entry, not as a plain link.
		BoardDialogsTest.assertTieba(clickAd("{\"type\":\"url\",\"data\":\"http://tieba.baidu.com/f?kw=x\"}"));

		Intent board = clickAd("{\"type\":\"board\",\"data\":\"b\",\"docid\":\"9\",\"sname\":\"Cute\"}");
		assertScreen(RecommTopicAppListActivity.class, board);
		// The board ad is passed as a JSON topic whose boardid is the docid as an int (9) and
		// whose name is the sname.
		JSONObject topic = new JSONObject(board.getStringExtra(RecommTopicAppListActivity.EXTRA_TOPIC));
		assertEquals(9, topic.getInt("boardid"));
		assertEquals("Cute", topic.getString("name"));

		// An app ad downloads instead of opening a screen, which requires mounted storage; the
		// request is the first one queued, id 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNull(clickAd("{\"type\":\"app\",\"data\":\"" + mServer.url + "game.apk\"}"));
		DownloadManager.Request request = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(mServer.url + "game.apk", shadowOf(request).getUri().toString());

		// An intent ad parses its data as an intent URI and starts that intent, here with the
		// action com.example.OPEN.
		assertEquals("com.example.OPEN", clickAd("{\"type\":\"intent\",\"data\":\"intent:#Intent;action=com.example.OPEN;end\"}").getAction());
	}

	@Test
	public void aServedAdWithoutATypeShowsAndOpensNothing() throws Exception {
		// The served ad has a title but no type, so the cell shows the title and its click must
		// start nothing.
		mServer.put("131.json", "{\"wall\":1,\"ad\":{\"data\":\"{server}x.html\",\"title\":\"No type\",\"docid\":\"9\"}}");
		start();
		TestServer.idleUntil(() -> mGrid.getChildAt(MainActivity.INDEX_AD).getVisibility() == View.VISIBLE);
		assertEquals("No type", label(MainActivity.INDEX_AD));
		assertNull(click(MainActivity.INDEX_AD));
	}

	@Test
	public void appFontsNeedXposedAndToolsBecomeHelpWhenTheAdsWallIsOff() {
		// With the Xposed installer package present, cell 3 opens the app fonts list instead of
		// the dialog.
		shadowOf(mApp.getPackageManager()).addPackage("de.robv.android.xposed.installer");
		// With the ads wall hidden, cell 5 is labelled Help and opens HelpActivity, and its label
		// stays Help after the tap.
		Store.setShowAdsWall(mApp, MainActivity.HIDE_ADS_WALL);
		start();
		assertScreen(AppsListActivity.class, click(3));
		String help = mApp.getString(R.string.help);
		assertEquals(help, label(5));
		assertScreen(HelpActivity.class, click(5));
		assertEquals(help, label(5));
	}
}
