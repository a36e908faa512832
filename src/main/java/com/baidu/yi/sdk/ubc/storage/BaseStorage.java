/*
 * Holds the shared names for the metrics store: the database file and version, the single table
 * mt, its short column keys, and the CREATE statement used to build that table.
 */
package com.baidu.yi.sdk.ubc.storage;

public abstract class BaseStorage {
	protected static final String KEY_ID = "_id";
	protected static final String KEY_METRIC_ID = "m";
	protected static final String KEY_METRIC_DATA = "d";
	protected static final String KEY_METRIC_SUBMISSION_TIMESTAMP = "t";
	protected static final String KEY_APPID = "a";

	protected static final String DATABASE_NAME = "u.db"; // database name
	/**
	 * Raising this value makes the helper's onUpgrade drop and recreate the table, discarding
	 * every stored row.
	 */
	protected static final int DATABASE_VERSION = 3; // database version
	protected static final String DATABASE_METRIC_TABLE = "mt";
	
	protected static final String DATABASE_METRIC_CREATE = "CREATE TABLE mt   (                                                      _id INTEGER PRIMARY KEY AUTOINCREMENT,              m INTEGER NOT NULL,                   a INTEGER NOT NULL,        t INTEGER NOT NULL,       d BLOB                             );                                               ";

	/**
	 * These indexes follow a projection of _id, m, t, d, a in that order, not the CREATE order, so
	 * they fit only cursors that select columns that way.
	 */
	public static final int COLUMN_ID = 0;
	public static final int COLUMN_METRIC_ID = 1;
	public static final int COLUMN_METRIC_SUBMISSION_TIMESTAMP = 2;
	public static final int COLUMN_METRIC_DATA = 3;
	public static final int COLUMN_APP_ID = 4;
	
}
