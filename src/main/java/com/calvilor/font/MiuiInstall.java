package com.calvilor.font;

import android.app.Activity;

/**
 * MIUI picks fonts in its theme app.
 */
public class MiuiInstall implements InstallFont {

	@Override
	public void restore(Activity activity) {
		SamsungInstall.open(activity, activity.getPackageManager()
				.getLaunchIntentForPackage("com.android.thememanager"));
	}
}
