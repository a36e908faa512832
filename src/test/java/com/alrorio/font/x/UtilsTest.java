/*
 * Checks two behaviours of the font app under Robolectric. First, the board's app-fonts cell only
 * opens the apps list once the package named by Utils.XPOSED_APP_NAME is installed; before that it
 * shows a dialog instead. Second, the cache file path is derived from the cache dir, and XposedApp
 * exposes the running application.
 */
package com.alrorio.font.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.alrorio.font.x.utils.XposedApp;
import com.brinonix.sjztk.R;
import com.brinonix.sjztk.x.AppsListActivity;
import com.calvilor.gamecenter.TestServer;
import com.calvilor.gamecenter.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * This is the Robolectric application, used for string lookups and as the shadowed package
	 * manager's owner.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void appFontsCellOpensTheAppsListOnlyWithTheXposedInstaller() throws Exception {
		// A TestServer is started before the activity is built.
		new TestServer();
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		// getChildAt takes a visible-child index, which matches the adapter position here because
		// a freshly set-up grid shows its first item at child 0.
		grid.performItemClick(grid.getChildAt(MainActivity.INDEX_APP_FONT), MainActivity.INDEX_APP_FONT, 0);
		// Without the installer package nothing is started; a dialog is shown instead.
		assertNull(shadowOf(board).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.xposed_needed), shadowOf(dialog).getMessage().toString());
		PackageInfo xposed = new PackageInfo();
		xposed.packageName = Utils.XPOSED_APP_NAME;
		// The package is registered with the shadow package manager, so the app's next lookup of
		// that package name finds it.
		shadowOf(mApp.getPackageManager()).installPackage(xposed);
		grid.performItemClick(grid.getChildAt(MainActivity.INDEX_APP_FONT), MainActivity.INDEX_APP_FONT, 0);
		// The same click now launches AppsListActivity.
		assertEquals(AppsListActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cacheFileAndTheAppInstance() {
		// getCacheFile returns a path string, not a File, so it is compared with getPath().
		assertEquals(new File(mApp.getCacheDir(), "modules.list").getPath(), Utils.getCacheFile(mApp));
		assertSame(mApp, XposedApp.getInstance());
	}
}
