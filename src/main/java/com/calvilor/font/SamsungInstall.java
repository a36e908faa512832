package com.calvilor.font;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.brinonix.sjztk.R;

/**
 * Samsung picks fonts in its display settings.
 */
public class SamsungInstall implements InstallFont {

	@Override
	public void restore(Activity activity) {
		open(activity, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
	}

	/**
	 * Opens a vendor's font screen, or says it is missing.
	 */
	static void open(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, R.string.vendor_screen_missing, Toast.LENGTH_LONG).show();
		}
	}
}
