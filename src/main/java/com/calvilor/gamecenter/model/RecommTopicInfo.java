/*
 * A recommended topic, stored as JSON with its board id and name.
 */
package com.calvilor.gamecenter.model;

public class RecommTopicInfo {
	public int mBoardId;
	public String mName;
}
