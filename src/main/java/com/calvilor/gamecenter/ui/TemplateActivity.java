/*
 * Screen with an up-enabled action bar; the static startActivity opens it through an explicit
 * intent from the given context.
 */
package com.calvilor.gamecenter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Font card templates.
 */
public class TemplateActivity extends BaseActivity {

	public static void startActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, TemplateActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}
}
