package com.calvilor.gamecenter.ui;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;

public class BaseActivity extends FragmentActivity {

	/**
	 * Shows the action bar with home-as-up; home finishes the screen.
	 */
	protected void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Keeps the content below the action bar. Call before setContentView.
	 */
	protected void hideOverlay() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
