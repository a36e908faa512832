/*
 * Shows a disclaimer built from a string resource, with its placeholders filled from the app name
 * and email resources. It also reports resume and pause to StatisticsUtils.
 */
package com.brinonix.sjztk;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilor.gamecenter.ui.BaseActivity;
import com.calvilor.gamecenter.utils.StatisticsUtils;

public class NoticeActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_activity);
		setupActionBar();
		
		TextView textView = (TextView) findViewById(R.id.disclaim_content);
		String appname = getString(R.string.app_name);
		String email = getString(R.string.email);
		// replaceAll treats "appname" and "email" as regular expressions and replaces every
		// occurrence. A "$" or "\" in the replacement values would be read as replacement syntax.
		String content = getString(R.string.dialog_disclaimer_content)
				.replaceAll("appname", appname).replaceAll("email", email);
		textView.setText(content);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatisticsUtils.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatisticsUtils.onPause(this);
	}
}
