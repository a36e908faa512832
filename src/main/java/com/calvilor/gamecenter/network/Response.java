/*
 * Pairs a parsed answer with the type of the request it answers; get_data returns the list itself,
 * whose shape depends on that type.
 */
package com.calvilor.gamecenter.network;

import java.util.ArrayList;

public class Response {
	private final int mRequestType;
	private final ArrayList<Object> mData;

	public Response(int requestType, ArrayList<Object> data) {
		mRequestType = requestType;
		mData = data;
	}

	/**
	 * @return the type of the request this answers
	 */
	public int getRequestType() {
		return mRequestType;
	}

	public ArrayList<Object> get_data() {
		return mData;
	}
}
