/*
 * Screen that only sets up an action bar whose home button finishes it.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;

/**
 * Frequently asked questions.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}
}
