package com.baidu.yi.sdk.ubc.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.UBCData;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StorageManager extends BaseStorage {
	private static StorageManager instance = null;
	private DatabaseOperator mDBOperator;
	private Context mContext;
	private static final String TAG = StorageManager.class.getSimpleName();
	public static final int READ_BLOCK_SIZE = 100 * 1024;

	/**
	 * Later calls return the first instance whatever context they pass.
	 */
	public static StorageManager getInstance(Context context) {
		if (instance == null) {
			instance = new StorageManager(context);
		}
		return instance;
	}

	private StorageManager(Context context) {
		mDBOperator = DatabaseOperator.getInstance(context);
		mContext = context;
		Logger.d(TAG, " created");
	}

	/**
	 * E.g. appid 7 gives "a = 7"; the value is inlined into the SQL, not bound.
	 */
	private String consistOfAppIdStr(int appid) {
		return KEY_APPID + " = " + appid;
	}

	/**
	 * Open StorageManager
	 */
	public StorageManager open() {
		mDBOperator.open();
		return this;
	}

	/** Delegates to {@link DatabaseOperator#close()} */
	public void close() {
		mDBOperator.close();
	}

	/**
	 * Insert the upload data to SQL database
	 * 
	 * @param metricId
	 * @param timestamp
	 * @param iData
	 * @param capacity
	 */
	public long insert(int appid, long metricId, long timestamp, byte[] iData, int capacity) {
		long result = -1;

		// count() closes the operator in its finally; that does not affect the steps below because
		// DatabaseOperator.close() does nothing.
		int num = count(appid, metricId);
		if (num != 0) {
			Logger.d(TAG, "appid: " + appid + " metric: " + String.format("0x%08x", metricId)
					+ " num: " + num);
		}

		Logger.d(TAG, "destination capacity is " + capacity);

		mDBOperator.open();
		/*
		 * delete the oldest items of this metric when the capacity is reached
		 */
		if (num >= capacity) {
			// Keeps the newest capacity - 1 rows so the insert below brings the count back to
			// capacity. E.g. capacity 5, ids 10..16: limit 5 returns 16..12, ids up to 12 are
			// deleted, 4 remain, the insert makes 5. Capacity 1 deletes every row.
			Logger.d(TAG, "start to delete old items...");
			Cursor cCount = null;
			Cursor cursor = null;
			try {
				cCount = query(appid, metricId, "DESC");
				if (cCount != null) {
					// cCount only shows that at least one row exists; its contents are not read.
					if (cCount.moveToLast()) {
						// query the newest #(capacity) ids
						String sql = "select " + KEY_ID + " from " + DATABASE_METRIC_TABLE
								+ " where " + KEY_APPID + " = " + appid + " AND " + KEY_METRIC_ID
								+ " = " + metricId + " order by " + KEY_ID + " desc limit "
								+ capacity;
						cursor = mDBOperator.rawQuery(sql);
						if (cursor != null && cursor.moveToLast()) {

							// The last row of the descending list is the newest id dropped; this
							// relies on AUTOINCREMENT ids growing in insert order.
							int id = cursor.getInt(COLUMN_ID);
							mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "<=" + id + " AND "
									+ KEY_METRIC_ID + " = " + metricId + " AND " + KEY_APPID + " = "
									+ appid, null);
						}
					}
				}
			} catch (Exception e) {
				Logger.d(TAG, e.getMessage());
			} finally {
				if (cCount != null && !cCount.isClosed()) {
					cCount.close();
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		// insert new data into db
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_METRIC_ID, metricId);
		initialValues.put(KEY_METRIC_SUBMISSION_TIMESTAMP, timestamp);
		initialValues.put(KEY_METRIC_DATA, iData);
		initialValues.put(KEY_APPID, appid);

		result = mDBOperator.insert(DATABASE_METRIC_TABLE, null, initialValues);
		// Does nothing; the cached connection stays open.
		mDBOperator.close();
		return result;
	}

	/**
	 * Query data from DatabaseOperator according to {@code metricId}
	 * 
	 * @param metricId
	 * @return Cursor
	 */
	public Cursor query(int appid, long metricId) {
		return query(appid, metricId, "ASC");
	}

	/**
	 * Query data from DatabaseOperator according to list of metricId {@code metricIdList}
	 * 
	 * @param metricIdList
	 * @return Cursor
	 */
	public Cursor queryMetricList(int appid, ArrayList<Long> metricIdList) {
		Cursor c = null;
		// A null or empty list, or no matching rows, falls back to every row of the app.
		if (metricIdList != null && metricIdList.size() != 0) {
			Logger.d(TAG, "In queryMetricList(), metricId list is not null.");
			StringBuilder str = new StringBuilder(" IN ( ");
			for (int index = 0; index < metricIdList.size(); index++) {
				long metricId = metricIdList.get(index);
				str.append(metricId);
				// confirm there is no extra ","
				if (index < (metricIdList.size() - 1)) {
					str.append(", ");
				}
			}
			str.append(" ) ");
			// E.g. ids [1, 2] and appid 7 give "where m IN ( 1, 2 ) AND a = 7 order by _id ASC".
			String sql = "select " + KEY_ID + ", " + KEY_METRIC_ID + ", " + KEY_METRIC_SUBMISSION_TIMESTAMP
					+ ", " + KEY_METRIC_DATA + ", " + KEY_APPID + " from " + DATABASE_METRIC_TABLE + " where " + KEY_METRIC_ID + str
					+ " AND " + consistOfAppIdStr(appid) + " order by " + KEY_ID + " ASC ";
			c = mDBOperator.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
				Logger.d(
						TAG,
						"In queryMetricList(), No this particular metric items, so query all items in DB.");
				if (c != null) {
					c.close();
					c = null;
				}
				c = getAll(appid);
			}
		} else {
			Logger.d(TAG, "In queryMetricList(), query all items in DB.");
			c = getAll(appid);
		}
		return c;
	}

	/**
	 * If the metric item exists in data base, return count; otherwise, return 0
	 * 
	 */
	public int count(int appid, long metricId) {
		int result = 0;
		Cursor c = null;
		try {
			mDBOperator.open();
			// A negative metricId counts every row of the app.
			if (metricId < 0) {
				c = mDBOperator.rawQuery("select count(*) from " + DATABASE_METRIC_TABLE
						+ " where " + consistOfAppIdStr(appid));
			} else {
				c = mDBOperator.rawQuery("select count(*) from " + DATABASE_METRIC_TABLE
						+ " where " + KEY_METRIC_ID + " = " + metricId + " AND "
						+ consistOfAppIdStr(appid));
			}

			if (c != null) {
				// count(*) always yields exactly one row; any exception leaves the result at 0.
				c.moveToFirst();
				result = c.getInt(0);
			}
		} catch (Exception e) {
			Logger.d(TAG, e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			mDBOperator.close();
		}
		Logger.d(TAG,
				String.format("metric 0x%08x has %d, appid: %d items in database", metricId,
						appid, result));
		return result;
	}

	/**
	 * change metric storage capacity size
	 * 
	 * @param appid
	 * @param oldProfile
	 * @param newProfile
	 */
	public void setCapacitys(int appid, UBCProfile oldProfile, UBCProfile newProfile) {
		if (oldProfile == null || newProfile == null) {
			Logger.d(TAG, "setCapacitys parameter is null");
			return;
		}
		ArrayList<Metric> sameMetricList = new ArrayList<Metric>();
		ArrayList<Long> diffMetricIdList = new ArrayList<Long>();

		// take apart old profile metrics if metrics exists in new profile or not
		Iterator<Long> iter = oldProfile.getMetricsMap().keySet().iterator();
		while (iter.hasNext()) {
			long metricId = iter.next();
			// Metrics missing from the new profile lose all their rows below; the others are
			// trimmed to their maxItem.
			if (newProfile.getMetricsMap().containsKey(metricId)) {
				sameMetricList.add(newProfile.getMetricsMap().get(metricId));
			} else {
				diffMetricIdList.add(metricId);
			}
		}

		mDBOperator.open();
		for (Metric sameMetric : sameMetricList) {
			long metricId = sameMetric.id;
			int newMaxItem = sameMetric.maxItem;
			int num = count(appid, metricId);
			// shrink the capacity
			if (num > newMaxItem) {
				Cursor cCount = null;
				Cursor cursor = null;
				try {
					cCount = query(appid, metricId, "DESC");
					if (cCount != null && cCount.moveToLast()) {
						// Keeps the newest newMaxItem rows; e.g. 8 rows with newMaxItem 5 deletes
						// the 3 oldest.
						Logger.d(TAG, "try to shrink the capacity");
						// query the newest #(newMaxItem) ids
						String sql = "select " + KEY_ID + " from " + DATABASE_METRIC_TABLE
								+ " where " + KEY_METRIC_ID + " = " + metricId + " AND "
								+ consistOfAppIdStr(appid) + " order by " + KEY_ID + " desc limit "
								+ newMaxItem;
						cursor = mDBOperator.rawQuery(sql);
						if (cursor != null && cursor.moveToLast()) {
							int id = cursor.getInt(COLUMN_ID);
							mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "<" + id + " AND "
									+ KEY_METRIC_ID + " = " + metricId + " AND "
									+ consistOfAppIdStr(appid), null);
						}
						Logger.d(TAG,
								"change capacity:" + String.format("0x%08x", sameMetric.id));
					}
				} catch (Exception e) {
					Logger.d(TAG, e.getMessage());
				}

				finally {
					if (cCount != null) {
						cCount.close();
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		for (int i = 0; i < diffMetricIdList.size(); i++) {
			long metricId = diffMetricIdList.get(i);
			Logger.d(TAG, "remove metric data for (" + String.format("0x%08x", metricId) + ")");
			delete(appid, metricId);
		}
		mDBOperator.close();
	}

	/**
	 * Pass false when the caller already holds the open connection, e.g. while walking a cursor.
	 */
	public boolean deleteOneMetricItem(long nId, boolean isNeedOpenDb) {
		boolean result = false;
		if (isNeedOpenDb) {
			mDBOperator.open();
		}

		result = mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "=" + nId, null) > 0;

		if (isNeedOpenDb) {
			mDBOperator.close();
		}
		return result;
	}

	/**
	 * Delete metric data according to metricId {@code metricId}
	 * 
	 * @param appid
	 * @param metricId
	 * @return boolean
	 */
	public boolean delete(int appid, long metricId) {
		boolean result = false;
		Cursor c = null;
		try {
			c = query(appid, metricId);
			result = mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_METRIC_ID + "=" + metricId
					+ " AND " + consistOfAppIdStr(appid), null) > 0;
		} catch (Exception e) {
			Logger.d(TAG, e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Return size of database file
	 * 
	 * @return size of underlying DB
	 */
	public long getSize() {
		long result = 0;
		// Returns 0 while the file does not exist.
		File database = mContext.getDatabasePath(DATABASE_NAME);
		if (database.exists()) {
			result = database.length();
		}
		return result;
	}

	/**
	 * Query particular metric data from DB {@code metricId}
	 * 
	 * @param appid
	 * @param metricId
	 * @param order
	 */
	private Cursor query(int appid, long metricId, String order) {
		// order is uppercased and appended to ORDER BY, so only "ASC" or "DESC" are expected. The
		// projection matches COLUMN_ID through COLUMN_METRIC_DATA.
		return mDBOperator.query(DATABASE_METRIC_TABLE, new String[] { KEY_ID, KEY_METRIC_ID,
				KEY_METRIC_SUBMISSION_TIMESTAMP, KEY_METRIC_DATA }, KEY_METRIC_ID + "=" + metricId
				+ " AND " + consistOfAppIdStr(appid), null, null, null, KEY_ID + " "
				+ order.toUpperCase());
	}

	/**
	 * Query all metric data of an app from DB
	 * 
	 * @param appid
	 * @return Cursor
	 */
	public Cursor getAll(int appid) {
		// No ORDER BY, so row order is left to SQLite. Only this projection includes a, at
		// COLUMN_APP_ID.
		return mDBOperator.query(DATABASE_METRIC_TABLE, new String[] { KEY_ID, KEY_METRIC_ID,
				KEY_METRIC_SUBMISSION_TIMESTAMP, KEY_METRIC_DATA, KEY_APPID },
				consistOfAppIdStr(appid), null, null, null, null);
	}

	/*
	 * if length of rawData is 0, return false; otherwise, return true
	 */
	public static boolean writeData2UploadData(int appid, long metricid, long submitTime,
			byte[] rawData, ByteArrayOutputStream out) throws IOException {
		// The meta header is written even for empty data, so a false result still means bytes were
		// appended.
		out.write(BytesUtil.getUploadMetaInfo(appid, metricid, rawData.length));
		out.write(rawData);
		int rawDataLength = rawData.length;
		Logger.d(TAG, "write " + rawDataLength + " bytes");

		return rawDataLength != 0;
	}

	/**
	 * Insert the data into database
	 * 
	 * @param appid
	 * @param ubcData
	 * @param nTimestamp
	 * @param nMaxItem
	 */
	public synchronized void insertMetricData(int appid, UBCData ubcData, long nTimestamp,
			int nMaxItem) {
		if (ubcData == null) {
			Logger.e(TAG, "data is empty");
			return;
		} else {
			if (insert(appid, ubcData.mMetricId, nTimestamp, ubcData.mData, nMaxItem) == -1) {
				Logger.e(TAG, "insert data to db failed!!!!");
			} else {
				// Decodes the blob with the platform default charset, for the log only.
				Logger.d(TAG, "inserted " + new String(ubcData.mData));
			}
		}
	}

	/**
	 * Delete data from data base
	 * 
	 * @param appid
	 * @param map
	 * @param dataSize
	 * @return int
	 */
	public int getPurgetCount(int appid, HashMap<Long, Metric> map, long dataSize) {
		// Deletes each metric's rows oldest first until the bytes freed reach dataSize. lFreeSize
		// is shared across metrics, and no further metric is touched once the target is met. E.g.
		// dataSize 300 with 120-byte rows frees 360 bytes over 3 rows. The result counts metrics
		// touched, not rows.
		int result = 0;
		long lFreeSize = 0;
		if (map != null) {
			Iterator<Long> iter = map.keySet().iterator();
			while (iter.hasNext() && lFreeSize < dataSize) {
				Long nKey = iter.next();
				if (count(appid, nKey) != 0) {
					Cursor cursor = null;
					try {
						cursor = query(appid, nKey);
						if (cursor != null && cursor.moveToFirst()) {
							do {
								int id = cursor.getInt(COLUMN_ID);
								byte[] data = cursor.getBlob(COLUMN_METRIC_DATA);
								if (data != null) {
									lFreeSize += data.length;
									Logger.d(TAG, data.length + " bytes freed");
								}
								// false: the connection is already open and this cursor is still
								// being read.
								deleteOneMetricItem(id, false);
							} while (lFreeSize < dataSize && cursor.moveToNext());
							Logger.d(TAG,
									"purge for " + String.format("0x%08x", nKey));
							result++;
						}
					} catch (Exception e) {
						Logger.d(TAG, e.getMessage());
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			Logger.d(TAG, lFreeSize + " bytes freed on server side");
		}
		return result;
	}

	/**
	 * Clear all data in database and return amount of affected rows
	 */
	public int clear() {
		mDBOperator.open();
		// "1" as the where clause deletes every row and makes delete() return the number removed.
		int affect = mDBOperator.delete(DATABASE_METRIC_TABLE, "1", null);
		mDBOperator.close();
		return affect;
	}
}
