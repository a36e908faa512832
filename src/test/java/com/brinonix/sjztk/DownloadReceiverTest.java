/*
 * Checks, under Robolectric, that an app download queues a DownloadManager request with the
 * expected URL, title and .apk destination, and that a completion broadcast for that request opens
 * the package installer and sends a metric broadcast. setUp gives each test a fresh TestServer, a
 * set-up Activity and that activity's DownloadManager. The tests rely on the first queued request
 * having id 0, which the request(id) helper and the completion broadcasts use. External storage is
 * marked mounted in every test except the one that checks the no-SD-card path. The numbering tests
 * also show how PackageUtils derives a file name from the link and avoids files already in the app
 * folder.
 */
package com.brinonix.sjztk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
	private TestServer mServer;
	private Activity mActivity;
	private DownloadManager mDm;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mDm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Test
	public void downloadIsRequestedAndItsCompletionIsCountedAndOpensTheInstaller() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = mServer.url + "apps/fontpack.apk";
		DownloadReceiver.downloadAndInstallApp(mActivity, url, "Font Pack");
		assertEquals(mActivity.getString(R.string.downloading_app_tips), ShadowToast.getTextOfLatestToast());
		// Id 0 is the first request the shadow download manager queued in this test.
		ShadowDownloadManager.ShadowRequest request = request(0);
		assertEquals(url, request.getUri().toString());
		assertEquals("Font Pack", request.getTitle());
		File apk = new File(request.getDestination().getPath());
		// The APK must land directly in the app download folder that FontUtils reports, not in a
		// subfolder.
		assertEquals(FontUtils.getAppPathDir(mActivity), apk.getParentFile());
		assertTrue(apk.getName().endsWith(".apk"));

		Application app = mActivity.getApplication();
		// The shadow request reports success only after this call, so the receiver sees a finished
		// download when the broadcast arrives.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Id 7 belongs to no request made here, so this broadcast must start nothing; the check
		// below that only one activity started confirms it was ignored.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// Broadcasts are delivered on the main looper, so nothing reaches the receiver until it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(request.getDestination(), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A second started activity would mean the foreign id 7 or a repeated broadcast also
		// triggered an install.
		assertNull(shadowOf(app).getNextStartedActivity());
		boolean counted = false;
		// The metric can be in any sent broadcast, so every one is scanned; it counts when its
		// byte extra reads the event name and the app title separated by a tab.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			byte[] data = sent.getByteArrayExtra(UBCConstants.ExtraName.METRIC_DATA);
			counted |= data != null && new String(data).equals("exit_ads_install\tFont Pack");
		}
		assertTrue(counted);
	}

	@Test
	public void aFailedDownloadIsNotInstalled() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadReceiver.downloadAndInstallApp(mActivity, mServer.url + "apps/fontpack.apk", "Font Pack");
		// With a failed status the same completion broadcast for id 0 must not lead to an install.
		request(0).setStatus(DownloadManager.STATUS_FAILED);
		mActivity.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mActivity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void withoutSdCardNothingIsRequested() {
		// Storage state is left at Robolectric's default, which the receiver must treat as not
		// mounted, so it only shows a toast and queues no request.
		DownloadReceiver.downloadAndInstallApp(mActivity, mServer.url + "apps/fontpack.apk", "Font Pack");
		assertEquals(mActivity.getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(mDm).getRequestCount());
	}

	@Test
	public void itemFilesAreNumberedAndTheFirstCompleteOneIsInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = FontUtils.getAppPathDir(mActivity);
		AppItemInfo item = new AppItemInfo("Viewer", mServer.url + "apps/viewer.apk", 10);
		// A 5-byte viewer.apk already exists while the item expects 10 bytes, so the download is
		// not finished and the name viewer.apk is taken.
		write(new File(dir, "viewer.apk"), 5);
		assertFalse(PackageUtils.downloadFinised(mActivity, item));
		PackageUtils.downloadApp(mActivity, item);
		// Because viewer.apk is taken, the next name gets the suffix -1 before the extension.
		File second = new File(dir, "viewer-1.apk");
		assertEquals(second.getPath(), request(0).getDestination().getPath());
		assertEquals("Viewer", request(0).getTitle());

		// Writing the full 10 bytes makes the numbered file count as complete, and installApp then
		// opens that file rather than the short viewer.apk.
		write(second, 10);
		assertTrue(PackageUtils.downloadFinised(mActivity, item));
		PackageUtils.installApp(mActivity, item);
		assertEquals(Uri.fromFile(second), shadowOf(mActivity).getNextStartedActivity().getData());

		// When the link carries its file in the durl query value, that value (r42) becomes the
		// name, with .apk appended.
		PackageUtils.downloadApp(mActivity, new AppItemInfo("R", mServer.url + "rout.php?durl=r42", 1));
		assertEquals(new File(dir, "r42.apk").getPath(), request(1).getDestination().getPath());
	}

	@Test
	public void aLinkWithoutTheExtensionNamesTheFileAfterItsLastPart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageUtils.downloadApp(mActivity, new AppItemInfo("P", mServer.url + "apps/pack", 1));
		assertEquals(new File(FontUtils.getAppPathDir(mActivity), "pack.apk").getPath(), request(0).getDestination().getPath());
	}

	/**
	 * Looks up a queued request by its download id and returns its shadow, whose URI, title,
	 * destination and status the tests read and set.
	 */
	private ShadowDownloadManager.ShadowRequest request(long id) {
		return shadowOf(shadowOf(mDm).getRequest(id));
	}

	/**
	 * Only the file length matters to the completeness check, so the content is all zero bytes.
	 */
	private static void write(File file, int length) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[length]);
		out.close();
	}
}
