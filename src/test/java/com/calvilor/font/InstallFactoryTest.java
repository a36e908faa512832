/*
 * Checks three things about font installing: restoring the default fonts from the more dialog of
 * MainActivity, the choice of installer that InstallFactory.getInstaller makes, and what the
 * vendor installers open on restore. The installer choice is driven by the install mode saved in
 * Store, the Build manufacturer, brand and model, and which packages the shadow package manager
 * reports, so the test changes these step by step and checks the class after each change. Saved
 * modes are reset to TYPE_AUTO after each check so later steps see the automatic choice. The
 * restore test points the font folder system property at a temporary folder so the backups are
 * copied there.
 */
package com.calvilor.font;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.ui.MainActivity;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallFactoryTest {
	/**
	 * Application and its shadow package manager are shared by every helper, so packages added in
	 * a test stay visible to later steps of that test.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager mPm = shadowOf(mApp.getPackageManager());

	@Test
	public void restoreDefaultFontPutsTheBackupsBackOverTheSystemFonts() throws Exception {
		// The server object is not kept; creating it points the app's server system properties at
		// a fresh local server before MainActivity starts.
		new TestServer();
		File fonts = Files.createTempDirectory("fonts").toFile();
		write(new File(fonts, "DroidSans.ttf"), "hei");
		write(new File(fonts, "DroidSansFallback.ttf"), "hei zh");
		// The restore reads this property as the system font folder, so the copied backups land in
		// the temporary folder.
		ShadowSystemProperties.override("com.calvilor.font.dir", fonts.getPath());
		// Without the English backup the first restore must fail and show restore_fail.
		new File(FontUtils.EN_BAK_PATH).delete();
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickRestore(board);
		assertEquals(mApp.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		write(new File(FontUtils.EN_BAK_PATH), "en");
		write(new File(FontUtils.FALLBACK_BAK_PATH), "zh");
		// With both backups present, restore copies the English backup over DroidSans.ttf and the
		// fallback backup over DroidSansFallback.ttf.
		clickRestore(board);
		assertEquals(mApp.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		assertEquals("en", new String(Files.readAllBytes(new File(fonts, "DroidSans.ttf").toPath())));
		assertEquals("zh", new String(Files.readAllBytes(new File(fonts, "DroidSansFallback.ttf").toPath())));
	}

	@Test
	public void storedModeFirstThenYiHuaweiMiuiSamsungRoot() {
		// With Robolectric's default build values and no saved mode, the root installer is chosen.
		assertInstaller(NormalRootInstall.class);
		assertStored(InstallFactory.TYPE_SANSUNG, SamsungInstall.class);
		assertStored(InstallFactory.TYPE_HUAWEI, HuaweiInstall.class);
		assertStored(InstallFactory.TYPE_XIAOMI, MiuiInstall.class);
		ShadowBuild.setManufacturer("samsung");
		assertInstaller(SamsungInstall.class);
		// A Samsung manufacturer alone is not enough: with this model the choice goes back to the
		// root installer.
		ShadowBuild.setModel("Nexus S");
		assertInstaller(NormalRootInstall.class);
		ShadowBuild.setBrand("Xiaomi");
		ShadowBuild.setModel("MI 3");
		assertInstaller(MiuiInstall.class);
		// Huawei only with its theme manager, then before MIUI
		ShadowBuild.setManufacturer("HUAWEI");
		assertInstaller(MiuiInstall.class);
		launchable("com.huawei.android.thememanager");
		assertInstaller(HuaweiInstall.class);
		// A saved mode overrides the detected Huawei device.
		assertStored(InstallFactory.TYPE_ROOT, NormalRootInstall.class);
		PackageInfo yi = new PackageInfo();
		yi.packageName = "com.baidu.bsf.system";
		mPm.installPackage(yi);
		// With this package installed, the choice falls back to the root installer even though the
		// Huawei theme manager is still launchable.
		assertInstaller(NormalRootInstall.class);
	}

	@Test
	public void vendorInstallersOpenTheirFontScreens() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new SamsungInstall().restore(activity);
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		launchable("com.huawei.android.thememanager");
		new HuaweiInstall().restore(activity);
		assertEquals("com.huawei.android.thememanager", shadowOf(activity).getNextStartedActivity().getPackage());
		new MiuiInstall().restore(activity);
		// No MIUI font screen is registered, so MiuiInstall reports the missing screen by toast
		// instead of starting an activity.
		assertEquals(mApp.getString(R.string.vendor_screen_missing), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the more dialog and clicks the first grid item, which is the restore action; the grid
	 * is the first child of the dialog's content view.
	 */
	private static void clickRestore(MainActivity board) {
		board.findViewById(R.id.board_more).performClick();
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((GridView) content.getChildAt(0)).performItemClick(null, 0, 0);
	}

	private void assertInstaller(Class<?> expected) {
		assertEquals(expected, InstallFactory.getInstaller(mApp).getClass());
	}

	/**
	 * Saves a mode, checks the chosen class, then saves TYPE_AUTO so the mode does not leak into
	 * later checks.
	 */
	private void assertStored(int mode, Class<?> expected) {
		Store.setInstallModel(mApp, mode);
		assertInstaller(expected);
		Store.setInstallModel(mApp, InstallFactory.TYPE_AUTO);
	}

	/**
	 * Registers a main activity with a MAIN and LAUNCHER filter, so the package resolves as
	 * launchable, which is what the Huawei checks need.
	 */
	private void launchable(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		mPm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		mPm.addIntentFilterForActivity(main, filter);
	}

	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}
}
