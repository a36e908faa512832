/*
 * Sends one GET per finished ad download, carrying the ad's title, and ignores the answer.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.net.Uri;

import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.TransportOperator;

/**
 * Reports ad downloads to the content server.
 */
public class AdsStatisticUtil {
	private static AdsStatisticUtil sInstance;
	private final Context mContext;

	private AdsStatisticUtil(Context context) {
		// Keeps the application context, since the singleton lives as long as the process.
		mContext = context.getApplicationContext();
	}

	public static synchronized AdsStatisticUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdsStatisticUtil(context);
		}
		return sInstance;
	}

	public void submitAppDownloadSuccess(String title) {
		Request request = RequestFactory.build(RequestFactory.REQ_ADS_DOWNLOADED);
		// Encoded here because addGetParameter appends the value as given.
		request.addGetParameter("title", Uri.encode(title));
		// A null listener means no callbacks, and the request type doubles as the tag.
		TransportOperator.getInstance(mContext).sendRequest(mContext, request, null, null,
				RequestFactory.REQ_ADS_DOWNLOADED);
	}
}
