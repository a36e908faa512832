package com.calvilor.font;

import android.app.Activity;

/**
 * A way to put fonts on the device; InstallFactory picks one.
 */
public interface InstallFont {
	/**
	 * Puts the default fonts back.
	 */
	void restore(Activity activity);
}
