package com.calvilor.gamecenter.network;

/**
 * A request to the content server; its type decides how the answer is parsed.
 */
public class Request {
	private final int mType;
	private final StringBuilder mUrl;

	public Request(int type, String url) {
		mType = type;
		mUrl = new StringBuilder(url);
	}

	public int getType() {
		return mType;
	}

	public String getUrl() {
		return mUrl.toString();
	}

	/**
	 * Appends name=value to the query; the value is expected URL-encoded.
	 */
	public void addGetParameter(String name, String value) {
		mUrl.append('&').append(name).append('=').append(value == null ? "" : value);
	}
}
