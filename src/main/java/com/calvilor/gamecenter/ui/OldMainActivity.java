/*
 * Screen with only an up-enabled action bar; the static starter opens it through an explicit
 * intent from the given context.
 */
package com.calvilor.gamecenter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The drawer-style font store.
 */
public class OldMainActivity extends BaseActivity {

	public static void startOldMainActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, OldMainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}
}
