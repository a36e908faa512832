/*
 * Screen with an up-enabled action bar whose title is the string the starting intent carries under
 * EXTRA_DOCID; its home button finishes it.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;

/**
 * One font of the store, by its doc id.
 */
public class FontDetailActivity extends BaseActivity {
	public static final String EXTRA_DOCID = "com.calvilor.gamecenter.DETAIL_DOCID";
	public static final String EXTRA_DOWNLOAD_ID = "com.calvilor.gamecenter.DOWNLOAD_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setTitle(getIntent().getStringExtra(EXTRA_DOCID));
	}
}
