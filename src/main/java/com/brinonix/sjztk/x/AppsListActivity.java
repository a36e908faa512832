package com.brinonix.sjztk.x;

import android.os.Bundle;

import com.calvilor.gamecenter.ui.BaseActivity;

/**
 * The apps whose fonts the Xposed module can set.
 */
public class AppsListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}
}
