package com.calvilor.gamecenter.network;

import android.content.Context;

/**
 * Sends requests to the content server, each on a worker thread.
 */
public class TransportOperator {
	private static TransportOperator sInstance;

	public static synchronized TransportOperator getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new TransportOperator();
		}
		return sInstance;
	}

	/**
	 * @param postData the body to POST, or null for a GET
	 * @param listener told on the main thread; may be null
	 */
	public HttpTask sendRequest(Context ctx, Request request, byte[] postData,
			TaskListener listener, int tag) {
		HttpTask task = new HttpTask(request, postData, listener, tag);
		new Thread(task, "HttpTask-" + request.getType()).start();
		return task;
	}
}
