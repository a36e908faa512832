/*
 * Board tabs from the server's answer, each pairing a board id with its name.
 */
package com.calvilor.gamecenter.model;

import java.util.ArrayList;

public class BoardTabInfoList {
	public ArrayList<BoardTabInfo> mBoardTabInfos = new ArrayList<BoardTabInfo>();

	public static class BoardTabInfo {
		public int boardid;
		public String sname;
	}
}
