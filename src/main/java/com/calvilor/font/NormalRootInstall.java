/*
 * Restores the system Latin and Chinese fonts by copying their backups back through FontUtils,
 * then toasts the outcome.
 */
package com.calvilor.font;

import android.app.Activity;
import android.widget.Toast;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.utils.FontUtils;

/**
 * Replaces the system fonts through root.
 */
public class NormalRootInstall implements InstallFont {

	@Override
	public void restore(Activity activity) {
		boolean en = FontUtils.copyEnFontFile(FontUtils.EN_BAK_PATH);
		boolean zh = FontUtils.copyZhFontFile(FontUtils.FALLBACK_BAK_PATH);
		// Both copies run even if the first fails; only two successes count as restored.
		Toast.makeText(activity, en && zh ? R.string.restore_success : R.string.restore_fail,
				Toast.LENGTH_LONG).show();
	}
}
