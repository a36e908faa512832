/*
 * Sends the user either to the apps list or to the installer dialog, depending on
 * Installer.isXInstalled, and builds the path of a modules.list cache file.
 */
package com.alrorio.font.x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brinonix.sjztk.x.AppsListActivity;

import java.io.File;

public class Utils {
	public static final String XPOSED_APP_NAME = "de.robv.android.xposed.installer";

	public static void launchInstaller(Activity activity) {
		if (Installer.isXInstalled(activity)) {
			Intent i = new Intent(activity, AppsListActivity.class);
			activity.startActivity(i);
		} else {
			Installer installer = new Installer(activity);
			installer.showInstallerDialog();
		}
	}

	/**
	 * The path is the app cache directory plus "modules.list". The file itself is not created
	 * here.
	 */
	public static final String getCacheFile(Context context) {
		return context.getCacheDir().getAbsolutePath() + File.separator
				+ "modules.list";
	}
}
