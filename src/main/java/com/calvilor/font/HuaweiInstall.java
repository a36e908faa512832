package com.calvilor.font;

import android.app.Activity;

/**
 * Huawei picks fonts in its theme manager.
 */
public class HuaweiInstall implements InstallFont {

	@Override
	public void restore(Activity activity) {
		SamsungInstall.open(activity, activity.getPackageManager()
				.getLaunchIntentForPackage("com.huawei.android.thememanager"));
	}
}
