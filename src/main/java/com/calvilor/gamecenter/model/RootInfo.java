package com.calvilor.gamecenter.model;

/**
 * The tips shown before the root tools.
 */
public class RootInfo {
	public String title;
	public String rootUrl;
	public String adsText;
	public String adsNames;
	public String adsUrls;
	public int type;
}
