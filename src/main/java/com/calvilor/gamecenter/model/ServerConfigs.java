package com.calvilor.gamecenter.model;

import java.util.ArrayList;

public class ServerConfigs {
	/** Package names of the markets to rate in, first installed wins. */
	public ArrayList<String> mRewardsMarkets = new ArrayList<String>();
	public String mRewardsUrl;
}
