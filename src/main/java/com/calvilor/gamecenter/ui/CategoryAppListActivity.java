/*
 * Screen with an up-enabled action bar, titled with the string the starting intent carries under
 * KEY_CATEGORY_NAME.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;

/**
 * The fonts of one category.
 */
public class CategoryAppListActivity extends BaseActivity {
	public static final String KEY_CATEGORY_NAME = "category_name";
	public static final String KEY_CATEGORY_ID = "category_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setTitle(getIntent().getStringExtra(KEY_CATEGORY_NAME));
	}
}
