/*
 * Wraps one process-wide SQLite connection to the metrics database. getInstance builds the single
 * instance from the first non-null context, and open lazily gets a writable database through the
 * nested helper, which creates the metric table or drops and rebuilds it on upgrade. The update,
 * delete, query, insert and rawQuery wrappers all use that shared connection, so open must be
 * called before them. If the connection is closed they log and return 0, null or -1. close does
 * nothing, so an opened connection stays open.
 */
package com.baidu.yi.sdk.ubc.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.yi.sdk.ubc.util.Logger;

public class DatabaseOperator extends BaseStorage {
	private static final String TAG = DatabaseOperator.class.getSimpleName();

	/**
	 * Null until the first open(), then reused by every wrapper for the life of the instance.
	 */
	private SQLiteDatabase mDB;
	private Context mContext;
	private DatabaseHelper mHelper;

	/**
	 * Reads and writes happen inside the synchronized getInstance.
	 */
	private static DatabaseOperator _INSTANCE = null;

	private DatabaseOperator(Context context) {
		mContext = context;
		mHelper = new DatabaseHelper(mContext, DATABASE_NAME);
		Logger.d(TAG, " created");
	}

	/**
	 * This is the singleton that returns a single instance of {@link DatabaseOperator}
	 * 
	 * @return {@link DatabaseOperator}
	 */
	public synchronized static DatabaseOperator getInstance(Context context) {
		if (_INSTANCE == null) {
			// With no instance yet, a null context returns null and leaves the singleton unset, so
			// a later call with a real context still creates it.
			if (context == null) {
				Logger.e(TAG, "context is null");
			} else {
				_INSTANCE = new DatabaseOperator(context);
			}
		}
		return _INSTANCE;
	}

	/**
	 * Open the connection to sql lite database
	 */
	public SQLiteDatabase open() {
		if (mDB == null) {
			// The first call runs the helper's onCreate or onUpgrade as the stored version
			// requires.
			mDB = mHelper.getWritableDatabase();
		}
		return mDB;
	}

	/**
	 * Does nothing; the database connection stays open
	 */
	public void close() {
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if (!mDB.isOpen()) {
			Logger.e(TAG, "Database is not opened");
			return 0;
		}
		return mDB.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		if (!mDB.isOpen()) {
			Logger.e(TAG, "Database is not opened");
			return 0;
		}
		return mDB.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		Cursor result = null;
		if (!mDB.isOpen()) {
			Logger.e(TAG, "Database is not opened");
		} else {
			result = mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
		return result;
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		// Kept at -1, the same failure value SQLiteDatabase.insert returns, so callers check one
		// sentinel.
		long result = -1;
		if (!mDB.isOpen()) {
			Logger.e(TAG, "Database is not opened");
		} else {
			result = mDB.insert(table, nullColumnHack, values);
		}
		return result;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String dataBaseName) {
			super(context, dataBaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.d(TAG, DATABASE_METRIC_TABLE + " table has been created.");
			db.execSQL(DATABASE_METRIC_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVer) {
			Logger.d(TAG, "upgrading database from version " + oldVersion + " to " + newVer);
			// Upgrading discards all data, e.g. going from version 2 to 3 leaves an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_METRIC_TABLE);
			Logger.d(TAG, "drop table " + DATABASE_METRIC_TABLE);
			onCreate(db);
		}
	}

	public Cursor rawQuery(String string) {
		Cursor result = null;
		if (!mDB.isOpen()) {
			Logger.e(TAG, "Database is not opened");
		} else {
			// No selection arguments are passed, so the caller's string must hold the full SQL
			// with its values.
			result = mDB.rawQuery(string, null);
		}
		return result;
	}
}
