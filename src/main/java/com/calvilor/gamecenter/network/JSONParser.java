/*
 * Does two jobs: parse maps a server answer to a list of objects whose shape depends on the
 * request type, and the compose and parse-from-string pairs write and read the same keys so that
 * ads, topics and configs can be saved as JSON text and restored. The private optString gives null
 * for a missing or JSON-null field, and most readers use it for their strings.
 */
package com.calvilor.gamecenter.network;

import android.text.TextUtils;

import com.brinonix.sjztk.Ads;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.BoardTabInfoList;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.model.ServerConfigs;
import com.calvilor.gamecenter.model.SplashInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import yi.util.AppUpdateHelper;

/**
 * Turns the content server's JSON answers into the objects each request's caller reads, and
 * stores those objects as JSON.
 */
public class JSONParser {

	/**
	 * @return the answer to a request of the given type, as its caller reads it
	 */
	public static ArrayList<Object> parse(int type, String json) throws JSONException {
		// The shape of this list differs per type, and an unknown type returns it empty.
		ArrayList<Object> data = new ArrayList<Object>();
		// Throws JSONException unless the whole answer is a single JSON object.
		JSONObject obj = new JSONObject(json);
		switch (type) {
		case 131: // ads wall flag, then the board ad if any
			// Element 0 is always an Integer, 1 when the server leaves out wall; the ad, when
			// present, becomes element 1.
			data.add(obj.optInt("wall", 1));
			if (obj.has("ad")) {
				data.add(parseAdsInfo(obj.getJSONObject("ad")));
			}
			break;
		case 101: // root tips, none when absent
			if (obj.has("root")) {
				// Missing fields read as empty strings, and a missing type as 0, because optString
				// and optInt fall back to those.
				JSONObject root = obj.getJSONObject("root");
				RootInfo info = new RootInfo();
				info.title = root.optString("title");
				info.rootUrl = root.optString("rooturl");
				info.adsText = root.optString("adstext");
				info.adsNames = root.optString("adsnames");
				info.adsUrls = root.optString("adsurls");
				info.type = root.optInt("type");
				data.add(info);
			}
			break;
		case 14:
			// A missing state reads as 1, which the SplashInfo doc calls unchanged; imgurl is null
			// rather than empty when absent.
			data.add(new SplashInfo(obj.optInt("state", 1), optString(obj, "imgurl")));
			break;
		case 16:
			// An absent url gives an empty string, not null.
			data.add(obj.optString("url"));
			break;
		case 130:
			data.add(obj.optString("qq"));
			break;
		case 132: { // one element: the list of exit ads
			ArrayList<Object> ads = new ArrayList<Object>();
			JSONArray array = obj.optJSONArray("ads");
			// A missing ads array still yields one element, an empty inner list.
			for (int i = 0; array != null && i < array.length(); i++) {
				ads.add(parseAds(array.getJSONObject(i)));
			}
			data.add(ads);
			break;
		}
		case 112:
			data.add(parseServerConfig(obj));
			break;
		case 200: {
			BoardTabInfoList list = new BoardTabInfoList();
			JSONArray array = obj.optJSONArray("boards");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject board = array.getJSONObject(i);
				BoardTabInfoList.BoardTabInfo info = new BoardTabInfoList.BoardTabInfo();
				// boardid and sname are required: a board lacking either throws and fails the
				// whole answer.
				info.boardid = board.getInt("boardid");
				info.sname = board.getString("sname");
				list.mBoardTabInfos.add(info);
			}
			data.add(list);
			break;
		}
		case RequestFactory.REQ_BOARD_ITEMS: {
			JSONArray array = obj.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Unlike the other types, each item is its own element, so the list holds the
				// items themselves; size reads 0 when absent.
				data.add(new AppItemInfo(item.getString("sname"), item.getString("downloadurl"),
						item.optLong("size")));
			}
			break;
		}
		case RequestFactory.REQ_APP_UPDATE:
			// Without versioncode the list stays empty, and checkGameCenterUpdate reads that as no
			// update.
			if (obj.has("versioncode")) {
				data.add(parseUpdateInfo(obj));
			}
			break;
		}
		return data;
	}

	private static AppUpdateHelper.AppUpdateInfoExtra parseUpdateInfo(JSONObject obj)
			throws JSONException {
		AppUpdateHelper.AppUpdateInfoExtra info = new AppUpdateHelper.AppUpdateInfoExtra();
		// versioncode and url are required; the other fields fall back to empty strings or 0.
		info.mVersionCode = obj.getInt("versioncode");
		info.mVersionName = obj.optString("versionname");
		info.mUrl = obj.getString("url");
		info.mDesc = obj.optString("desc");
		info.mIsForce = obj.optInt("force");
		info.mIsPatch = obj.optInt("patch");
		info.mOldApkMd5 = obj.optString("oldmd5");
		JSONArray markets = obj.optJSONArray("guidemarkets");
		// mGuidemarkets is assigned only when the array is present, each string becoming one
		// GuideMarket in the server's order.
		if (markets != null) {
			info.mGuidemarkets = new ArrayList<AppUpdateHelper.AppUpdateInfoExtra.GuideMarket>();
			for (int i = 0; i < markets.length(); i++) {
				AppUpdateHelper.AppUpdateInfoExtra.GuideMarket market = new AppUpdateHelper.AppUpdateInfoExtra.GuideMarket();
				market.pkgname = markets.getString(i);
				info.mGuidemarkets.add(market);
			}
		}
		return info;
	}

	private static String optString(JSONObject obj, String name) {
		// isNull is true for a missing key and for JSON null alike, so both give null, while an
		// empty string stays empty.
		return obj.isNull(name) ? null : obj.optString(name);
	}

	private static AdsInfo parseAdsInfo(JSONObject obj) {
		AdsInfo info = new AdsInfo();
		// type alone defaults to an empty string rather than null.
		info.mType = obj.isNull("type") ? "" : obj.optString("type");
		info.mData = optString(obj, "data");
		info.mIconUrl = optString(obj, "icon");
		info.mTitle = optString(obj, "title");
		info.mSname = optString(obj, "sname");
		info.mDocId = optString(obj, "docid");
		return info;
	}

	/**
	 * @return the stored board ad, or null when there is none
	 */
	public static AdsInfo parseAdsInfoFromString(String json) {
		// Null or empty text means nothing was stored.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return parseAdsInfo(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject composeJSONObject(AdsInfo info) {
		// Writes the keys parseAdsInfo reads; put with a null value leaves the key out, so a null
		// field reads back as null.
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", info.mType);
			obj.put("data", info.mData);
			obj.put("icon", info.mIconUrl);
			obj.put("title", info.mTitle);
			obj.put("sname", info.mSname);
			obj.put("docid", info.mDocId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject composeAds(AdsInfo info) {
		return composeJSONObject(info);
	}

	public static JSONObject composeJSONObject(RecommTopicInfo info) {
		// Pairs with parseRecommTopicInfo; a null name is left out and reads back as null.
		JSONObject obj = new JSONObject();
		try {
			obj.put("boardid", info.mBoardId);
			obj.put("name", info.mName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * @return the topic, or null when json is not one
	 */
	public static RecommTopicInfo parseRecommTopicInfo(String json) {
		// Any exception, such as a missing boardid or text that is not an object, gives null.
		try {
			JSONObject obj = new JSONObject(json);
			RecommTopicInfo info = new RecommTopicInfo();
			info.mBoardId = obj.getInt("boardid");
			info.mName = optString(obj, "name");
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject composeJSONObject(Ads ads) {
		// Writes the five keys that parseAds reads back.
		JSONObject obj = new JSONObject();
		try {
			obj.put("title", ads.title);
			obj.put("des", ads.des);
			obj.put("image", ads.image);
			obj.put("packageName", ads.packageName);
			obj.put("url", ads.url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static Ads parseAds(JSONObject obj) {
		Ads ads = new Ads();
		ads.title = optString(obj, "title");
		ads.des = optString(obj, "des");
		ads.image = optString(obj, "image");
		ads.packageName = optString(obj, "packageName");
		ads.url = optString(obj, "url");
		return ads;
	}

	/**
	 * @return the stored exit ad, or null when json is not one
	 */
	public static Ads parseAds(String json) {
		try {
			return parseAds(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	private static ServerConfigs parseServerConfig(JSONObject obj) throws JSONException {
		ServerConfigs configs = new ServerConfigs();
		JSONArray markets = obj.optJSONArray("rewards_markets");
		// Market names keep the server's order, and a missing array leaves the list empty.
		for (int i = 0; markets != null && i < markets.length(); i++) {
			configs.mRewardsMarkets.add(markets.getString(i));
		}
		configs.mRewardsUrl = optString(obj, "rewards_url");
		return configs;
	}

	/**
	 * @return the stored configs, or null when json is empty or not configs
	 */
	public static ServerConfigs parseServerConfigFromString(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return parseServerConfig(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject composeServerConfig(ServerConfigs configs) {
		// Writes the keys parseServerConfig reads, with the market list as a JSON array, so
		// parseServerConfigFromString restores the same configs.
		JSONObject obj = new JSONObject();
		try {
			obj.put("rewards_markets", new JSONArray(configs.mRewardsMarkets));
			obj.put("rewards_url", configs.mRewardsUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
