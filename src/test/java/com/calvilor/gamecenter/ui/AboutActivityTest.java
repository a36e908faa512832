/*
 * Checks the About screen: the version line shows version 1.0 and, when clicked, requests type 10
 * from the local test server to look for an update, and the QQ, Tieba, email and notice entries
 * start the expected intents. The click helper idles the main looper and returns the next started
 * activity, or null when none started. A served version code higher than the app's opens an update
 * dialog with the served name and description, while an equal code only shows the newest-version
 * toast. Shared link checks come from BoardDialogsTest and BoardCellsTest.
 */
package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinonix.sjztk.NoticeActivity;
import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the About screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private TestServer mServer;
	private Application mApp;
	private AboutActivity mAbout;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		mApp = RuntimeEnvironment.getApplication();
		mAbout = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	/**
	 * Returns null when the click started no activity, which the fallback test uses for the QQ
	 * entry.
	 */
	private Intent click(int id) {
		mAbout.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void theVersionLineChecksForAnUpdate() throws Exception {
		// versioncode 2 is above the app's own code, so an update dialog must appear.
		mServer.put("10.json", "{\"versioncode\":2,\"versionname\":\"2.0\",\"url\":\"{server}update.apk\",\"desc\":\"Faster\"}");
		TextView version = (TextView) mAbout.findViewById(R.id.version);
		assertEquals(mApp.getString(R.string.about_check_update, "1.0"), version.getText().toString());
		version.performClick();
		// A popup stays shown while the check runs and must close once the dialog appears.
		PopupWindow checking = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(checking.isShowing());
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(checking.isShowing());
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals(mApp.getString(R.string.update_title, "2.0"), shadowOf(update).getTitle().toString());
		assertEquals("Faster", shadowOf(update).getMessage().toString());

		// An equal versioncode 1 means no update: only a toast appears and the latest dialog stays
		// the earlier one.
		mServer.put("10.json", "{\"versioncode\":1,\"versionname\":\"1.0\",\"url\":\"{server}update.apk\"}");
		version.performClick();
		TestServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mApp.getString(R.string.update_loading_toast_newest), ShadowToast.getTextOfLatestToast());
		assertEquals(update, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void qqTiebaEmailAndTheNoticeWithTheAppNameAndEmail() {
		// The QQ intent's data is the QQ prefix followed by the QQ URL saved in Store.
		assertEquals(BoardDialogsTest.QQ + Store.getQQUrl(mApp), click(R.id.qq).getDataString());
		BoardDialogsTest.assertTieba(click(R.id.tieba));
		Intent email = click(R.id.email);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { mApp.getString(R.string.email) }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent notice = click(R.id.notice);
		BoardCellsTest.assertScreen(NoticeActivity.class, notice);
		NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
		String text = ((TextView) screen.findViewById(R.id.disclaim_content)).getText().toString();
		// The notice text must have its app-name placeholder filled with the app name and contain
		// the contact email; the literal "appname" must not remain.
		assertTrue(text, text.contains(mApp.getString(R.string.app_name)) && text.contains(mApp.getString(R.string.email))
				&& !text.contains("appname"));
	}

	@Test
	public void withoutQqOrTiebaTheLinksFallBack() {
		// After this setup, QQ starts nothing and shows the failure toast, and Tieba opens
		// MainActivity.TIEBA as a plain view intent.
		BoardDialogsTest.withoutQqNorTieba(mApp);
		assertNull(click(R.id.qq));
		assertEquals(mApp.getString(R.string.qq_group_fail_tips), ShadowToast.getTextOfLatestToast());
		Intent tieba = click(R.id.tieba);
		assertEquals(Intent.ACTION_VIEW, tieba.getAction());
		assertEquals(MainActivity.TIEBA, tieba.getDataString());
	}
}
