/*
 * Screen whose whole content is one text view showing the low-storage install message, built in
 * code without a layout file.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.brinonix.sjztk.R;

/**
 * Tells that storage is too low to install.
 */
public class DialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setText(R.string.install_fail_as_storage);
		setContentView(message);
	}
}
