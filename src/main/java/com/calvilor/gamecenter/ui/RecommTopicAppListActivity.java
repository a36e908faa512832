/*
 * Screen titled with the name of a topic passed as JSON text, which JSONParser reads back into a
 * RecommTopicInfo.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;

import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.network.JSONParser;

/**
 * The fonts of one recommended topic.
 */
public class RecommTopicAppListActivity extends BaseActivity {
	public static final String EXTRA_TOPIC = "com.brinonix.sjztk.RECOMMTOPIC_INFO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		RecommTopicInfo topic = JSONParser.parseRecommTopicInfo(getIntent().getStringExtra(EXTRA_TOPIC));
		// Unreadable topic text gives null, so the default title stays.
		if (topic != null) {
			setTitle(topic.mName);
		}
	}
}
