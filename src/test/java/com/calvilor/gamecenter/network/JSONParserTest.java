/*
 * Round-trips model objects through JSONParser's compose and parse methods, and checks that empty
 * text, text that is not JSON, and JSON of the wrong shape parse to null. Board ads are compared
 * with AdsInfo equality, both without and with a doc id, because the two compose methods write
 * different field sets. Server configs are compared field by field, and exit ads are compared
 * through a list of their five string fields.
 */
package com.calvilor.gamecenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinonix.sjztk.Ads;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.ServerConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	@Test
	public void boardAdRoundTripsAndEmptyOrBadReadsAsNone() {
		AdsInfo info = new AdsInfo();
		info.mType = "font";
		info.mData = "d";
		info.mIconUrl = "i";
		info.mTitle = "t";
		info.mSname = "s";
		// composeAds is checked before mDocId is set; composeJSONObject is checked once a doc id
		// exists, so each compose method must keep every field that is set.
		assertEquals(info, JSONParser.parseAdsInfoFromString(JSONParser.composeAds(info).toString()));
		info.mDocId = "7";
		assertEquals(info, JSONParser.parseAdsInfoFromString(JSONParser.composeJSONObject(info).toString()));
		assertNull(JSONParser.parseAdsInfoFromString(""));
		assertNull(JSONParser.parseAdsInfoFromString("not json"));
	}

	@Test
	public void serverConfigsRoundTripAndEmptyOrBadReadAsNull() {
		ServerConfigs configs = new ServerConfigs();
		configs.mRewardsMarkets.addAll(Arrays.asList("a.market", "b.market"));
		configs.mRewardsUrl = "http://rate";
		ServerConfigs back = JSONParser.parseServerConfigFromString(
				JSONParser.composeServerConfig(configs).toString());
		assertEquals(configs.mRewardsMarkets, back.mRewardsMarkets);
		assertEquals("http://rate", back.mRewardsUrl);
		assertNull(JSONParser.parseServerConfigFromString(""));
		// A JSON array is not an object, so it must parse as null rather than throw.
		assertNull(JSONParser.parseServerConfigFromString("[1]"));
	}

	@Test
	public void exitAdRoundTrips() {
		Ads ads = new Ads();
		ads.title = "t";
		ads.des = "d";
		ads.image = "i";
		ads.packageName = "p";
		ads.url = "u";
		// Ads is compared through its fields because the test does not rely on Ads equality.
		Ads back = JSONParser.parseAds(JSONParser.composeJSONObject(ads).toString());
		assertEquals(Arrays.asList("t", "d", "i", "p", "u"),
				Arrays.asList(back.title, back.des, back.image, back.packageName, back.url));
		assertNull(JSONParser.parseAds("not json"));
	}
}
