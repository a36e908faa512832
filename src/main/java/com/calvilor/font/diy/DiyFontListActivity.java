/*
 * Shows the user's own fonts under the BaseActivity action bar; the static startActivity opens it
 * from any Context with no extras.
 */
package com.calvilor.font.diy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvilor.gamecenter.ui.BaseActivity;

/**
 * The user's own fonts.
 */
public class DiyFontListActivity extends BaseActivity {

	public static void startActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, DiyFontListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}
}
