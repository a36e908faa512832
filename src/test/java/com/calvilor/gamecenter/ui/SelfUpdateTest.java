/*
 * Tests that the update dialog, reached from MainActivity's check 4 s after start or from a tap on
 * AboutActivity's version, downloads the served apk or patch and starts an install VIEW of the
 * result. serve() writes 10.json with version code 2. updateDialog() resets the DownloadMgrImpl
 * singleton, opens a screen and waits for a new dialog. update() taps Update, runs main-looper
 * tasks one at a time while recording the dialog's message, and joins the download and patch
 * threads. mInstalled holds this app's own installed apk, from which patches are computed and md5
 * is taken.
 */
package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.nothome.delta.Delta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Job 8: the update dialog downloads a full apk or a patch from the server and installs it. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
	/**
	 * Both screens offer the same dialog, so each test loops over them.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(MainActivity.class, AboutActivity.class);
	private TestServer mServer;
	private Application mApp;
	private byte[] mInstalled;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		mApp = RuntimeEnvironment.getApplication();
		// The installed apk's bytes, the base that a patch must match.
		mInstalled = Files.readAllBytes(new File(mApp.getApplicationInfo().publicSourceDir).toPath());
	}

	private void serve(String file, String extra) throws Exception {
		mServer.put("10.json", "{\"versioncode\":2,\"versionname\":\"2.0\",\"url\":\"{server}" + file + "\"" + extra + "}");
	}

	/** The update dialog: the board checks 4 s after its start, About when its version is tapped. */
	private static AlertDialog updateDialog(Class<? extends Activity> screen) throws Exception {
		// a fresh process: no download listeners of earlier screens (About never drops its own)
		Field instance = DownloadMgrImpl.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Kept to tell a newly shown dialog from an earlier one, by identity.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		if (activity instanceof AboutActivity) {
			activity.findViewById(R.id.version).performClick();
		} else {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		}
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps Update and lets the download and the install step end; returns the dialog's messages. */
	private static List<String> update(AlertDialog dialog) throws Exception {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With an empty old set, every DownloadMgrImpl thread is joined; the snapshot returned
		// lets the next call join only threads started after it.
		Set<Thread> before = join(new HashSet<>(), "DownloadMgrImpl");
		List<String> messages = new ArrayList<>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Running one task at a time records each intermediate message, where idle() would leave
		// only the last one to read.
		while (!main.isIdle()) {
			main.runOneTask();
			messages.add(shadowOf(dialog).getMessage().toString());
		}
		join(before, "Thread-"); // the patch is applied on a thread of its own
		main.idle();
		return messages;
	}

	private static Set<Thread> join(Set<Thread> old, String name) throws InterruptedException {
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		for (Thread thread : threads) {
			if (!old.contains(thread) && thread.getName().startsWith(name)) {
				// Each join waits at most 10 s, so a stuck thread cannot hang the test.
				thread.join(10000);
			}
		}
		return threads;
	}

	private Intent installed() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static byte[] file(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete(); // none left for the next update
		return bytes;
	}

	private byte[] target() {
		// Worked: for an installed apk of L bytes the result is L + 5000 seeded random bytes, with
		// bytes 3000 to 3000 + L/2 copied from the installed apk, so a delta has shared content to
		// use and the output is the same on every run.
		byte[] target = Arrays.copyOf(mInstalled, mInstalled.length + 5000);
		new Random(7).nextBytes(target);
		System.arraycopy(mInstalled, 0, target, 3000, mInstalled.length / 2);
		return target;
	}

	private String md5() throws Exception {
		// Lowercase hex of the MD5, left-padded with zeros to 32 digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(mInstalled)));
	}

	@Test
	public void theFullApkIsDownloadedWithProgressThenInstalled() throws Exception {
		byte[] apk = target();
		mServer.put("update.apk", apk);
		serve("update.apk", ",\"guidemarkets\":[\"com.absent.market\"]");
		for (Class<? extends Activity> screen : SCREENS) {
			List<String> messages = update(updateDialog(screen));
			// The last message is 100 %, and once the 0 % and 100 % messages are removed, at least
			// one other percentage must remain.
			assertEquals(mApp.getString(R.string.update_downloading, 100), messages.get(messages.size() - 1));
			messages.removeAll(Arrays.asList(mApp.getString(R.string.update_downloading, 0), mApp.getString(R.string.update_downloading, 100)));
			assertFalse(messages.isEmpty()); // some progress between 0 % and 100 %
			assertArrayEquals(apk, file(installed()));
		}
	}

	@Test
	public void aPatchIsMergedWithTheInstalledApkItWasMadeFor() throws Exception {
		byte[] target = target();
		mServer.put("update.patch", new Delta().compute(mInstalled, target));
		for (Class<? extends Activity> screen : SCREENS) {
			// The oldmd5 matches the installed apk, so the patch is applied and its output
			// installed.
			serve("update.patch", ",\"patch\":1,\"oldmd5\":\"" + md5() + "\"");
			update(updateDialog(screen));
			assertArrayEquals(target, file(installed()));
		}
	}

	@Test
	public void noInstallForABrokenPatchOrAnotherApk() throws Exception {
		mServer.put("broken.patch", "not a patch");
		serve("broken.patch", ",\"patch\":1,\"oldmd5\":\"" + md5() + "\"");
		for (Class<? extends Activity> screen : SCREENS) {
			update(updateDialog(screen));
			assertNull(installed());
		}

		mServer.put("update.patch", new Delta().compute(mInstalled, target()));
		// This oldmd5 is not the installed apk's, so even a valid patch installs nothing.
		serve("update.patch", ",\"patch\":1,\"oldmd5\":\"0123456789abcdef0123456789abcdef\"");
		update(updateDialog(AboutActivity.class));
		assertNull(installed());
	}

	@Test
	public void anInstalledGuideMarketIsOpenedInstead() throws Exception {
		// With a listed market installed, Update opens that market's page for this app, closes the
		// dialog and starts no install.
		shadowOf(mApp.getPackageManager()).addPackage("com.guide.market");
		serve("update.apk", ",\"guidemarkets\":[\"com.absent.market\",\"com.guide.market\"]");
		AlertDialog dialog = updateDialog(MainActivity.class);
		update(dialog);
		Intent open = installed();
		assertEquals("market://details?id=" + mApp.getPackageName(), open.getDataString());
		assertEquals("com.guide.market", open.getPackage());
		assertFalse(dialog.isShowing());
		assertNull(installed());
	}
}
