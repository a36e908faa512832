/*
 * Runs one background worker that sends each registered app's stored metric rows to the server.
 * The run loop asks canUploadData which apps have rows, a usable network and a due upload cycle,
 * and otherwise waits on mObjLock until notifyUploadTask wakes it. For each app, loadFromDB fills
 * the shared cluster with a size-capped batch and generateUploadData serialises it. The gzipped
 * bytes are then posted by doUploadData, whose server reply decides the outcome. Success deletes
 * the sent rows and stamps the upload time; failure records failure times and sets a flag that
 * skips the next check.
 */
package com.baidu.yi.sdk.ubc.client;

import android.content.Context;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.bean.MessageFactory;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.parser.XmlParser;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.baidu.yi.sdk.ubc.util.Logger;
import com.baidu.yi.sdk.ubc.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UBCTransportThread implements Runnable {
    private static final String TAG = UBCTransportThread.class.getSimpleName();
    /**
     * Guards mDataCluster.mList, and is also the monitor the worker waits on in run and that
     * notifyUploadTask signals.
     */
    private Object mObjLock = new Object();
    
    /**
     * Bytes counted for each row on top of its blob when loadFromDB sizes a batch.
     */
    private static final int BINARY_HEAD_LEN = 8;
    /**
     * Batch caps in bytes: 102400 for any connection other than cellular-only, 20480 for
     * cellular-only, as chosen in loadFromDB.
     */
    private static final int CHUNCK_SIZE_WIFI = 100 * 1024;
    private static final int CHUNCK_SIZE_GPRS = 20 * 1024;
    private Context mContext = null;
    private Thread mThread = null;
    private ConnectionPolicyHelper mPolicy = null;
    private MetricUploadDataCluster mDataCluster = new MetricUploadDataCluster();
    /**
     * Set after a failed upload; canUploadData then returns null, so run waits for the next
     * notify, and the finally block in run clears the flag once that wait ends.
     */
    private boolean mForceWait = false;
    
    private static UBCTransportThread instance = null;
    /**
     * Used only to format times in log messages.
     */
    private SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
    private StorageManager mStorageManager;
    private Configuration mRegistry;
    /**
     * True while run works through a pass; notifyUploadTask reads it through the synchronized
     * getter so that wake-ups during a pass are dropped.
     */
    private boolean mIsUploading = false;
    
    /**
     * One stored row prepared for sending: mId is the database row id later used to delete it, and
     * mPriorityType is the weight taken from the profile, -1 when unset.
     */
    private static class MetricUploadData {
        public long mId = -1;
        public long mMetricId;
        public long mMetricSubmissionTime;
        public byte[] mMetricRawData;                                                                           
        public int mPriorityType = -1;
    }
    
    /**
     * Holds the current batch: mList is filled by loadFromDB and mUploadData by
     * generateUploadData, and run empties both after each app.
     */
    public static class MetricUploadDataCluster {
        public ArrayList<MetricUploadData> mList = new ArrayList<MetricUploadData>();
        ByteArrayOutputStream mUploadData = null;
        
        /**
         * Empties the list and closes and drops the output buffer, so the next batch starts
         * without the previous app's bytes.
         */
        public void clear() {
            Logger.d(TAG, "GOD! Enter mList clear!");
            mList.clear();
            if (mUploadData != null) {
                try {
                    mUploadData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                mUploadData = null;
            }
        }
    }
    
    /**
     * Get method of object instance
     * @param context Android context 
     * @return the shared UBCTransportThread
     */
    
    public static synchronized UBCTransportThread getInstance(Context context) {
        // The first call creates the instance with its context; later calls return that instance
        // and ignore their own context argument.
        if (instance == null) {
            Logger.d(TAG, "GOD! Enter Create UBCTransportThread!");
            instance = new UBCTransportThread(context);
        }
        return instance;
    }
    
    private UBCTransportThread(Context context) {
        mContext = context;
        mRegistry = Configuration.getInstance(context);
        mStorageManager = StorageManager.getInstance(context);
        mPolicy = ConnectionPolicyHelper.getInstance(mContext);
        Logger.d(TAG, "GOD! Enter UBCTransportThread!");
        clear();
    }
    
    /**
     * Clears any leftover batch on every call, but creates and starts the worker thread only on
     * the first call, since mThread is non-null afterwards.
     */
    public void start() {
        clear();
        Logger.d(TAG, "GOD! Enter start()!");
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }
    
    /**
     * Opens storage just for the row count and closes it again; the result decides whether
     * canUploadData considers the app at all.
     */
    private boolean isAvailableDataInDB(int appid) {
        mStorageManager.open();
        int count = mStorageManager.count(appid, -1);
        mStorageManager.close();
        return count > 0;
    }
    
    /**
     * Appends one batch for appid to mDataCluster.mList and returns true, or returns false when
     * the app has no profile or the query yields no rows. On cellular-only connections the query
     * is limited to metric ids of weight 0 and the cap drops to 20480 bytes; on any other type the
     * id list stays null and the cap is 102400.
     */
    private boolean loadFromDB(int appid) {
        int connectionType = mPolicy.connectionType();
        int chunckSize = 0;
        ArrayList<Long> arrayMetircIdlist = null;
        
        int maxChunkSize = CHUNCK_SIZE_WIFI;
        
        ProfileManager profileManager = AppManager.getInstance(mContext).getAppProfileManager(appid);
        if (profileManager == null) {
            return false;
        }    
        
        if (ConnectionPolicyHelper.CONNECTION_TYPE_CELLULAR_ONLY == connectionType) {
            Logger.d(TAG, "In loadFromDB(), GPRS NetWork. ");
            maxChunkSize = CHUNCK_SIZE_GPRS;
            
            arrayMetircIdlist = getMetricIdByPriority(profileManager, 0);
            Logger.d(TAG, "In loadFromDB(), High priority metric size is:" + arrayMetircIdlist.size());
        }        
        
        mStorageManager.open();
        Cursor cursor = mStorageManager.queryMetricList(appid, arrayMetircIdlist);
        
        if (cursor == null || cursor.getCount() <= 0) {
            Logger.d(TAG, "In loadFromDB(), no fit item in DB, return from loadFromDB()");
            if (cursor != null) {
                cursor.close();
            }
            mStorageManager.close();
            return false;
        }        
        
        // The weight is looked up once, from the first row's metric, and given to every row in the
        // batch, so run's use of the first item's priority stands for the whole batch.
        cursor.moveToFirst();
        long metricId = cursor.getLong(StorageManager.COLUMN_METRIC_ID);
        int weight = getMetricPriority(profileManager, metricId);
        
        Logger.d(TAG, "In loadFromDB(), Size of items is:" + cursor.getCount());        
        
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            MetricUploadData metric = new MetricUploadData();
            metric.mId = cursor.getLong(StorageManager.COLUMN_ID);
            metric.mMetricId = cursor.getLong(StorageManager.COLUMN_METRIC_ID);
            metric.mMetricRawData = cursor.getBlob(StorageManager.COLUMN_METRIC_DATA);
            Logger.d(TAG, "data len = " + (metric.mMetricRawData == null ? "NULL" : metric.mMetricRawData.length));
            metric.mMetricSubmissionTime = cursor.getLong(StorageManager.COLUMN_METRIC_SUBMISSION_TIMESTAMP);
            metric.mPriorityType = weight;
            
            Logger.d(TAG, "In loadFromDB(), items metric Id:" + metric.mMetricId);
            
            long dataLength = metric.mMetricRawData.length + BINARY_HEAD_LEN;
            Logger.d(TAG, "In loadFromDB(), dataLength == " + dataLength);
            
            // The batch stops at the first row whose size plus header would bring the total to
            // maxChunkSize or beyond. Later rows stay in the database for a later pass. For
            // example, on mobile with a 20480 byte limit, 10000 byte rows add 10008 each: the
            // second gives 20016 and is taken, the third would give 30024 and ends the batch. A
            // first row that is too large on its own makes a batch alone.
            if (chunckSize > 0 && (chunckSize + dataLength) >= maxChunkSize) {
                break;
            } else {
                chunckSize += dataLength;
                Logger.d(TAG, "In loadFromDB(), chunckSize == " + chunckSize);
            }

            // Each add holds mObjLock because run and clear read or empty the same list.
            synchronized (mObjLock) {
                Logger.d(TAG, "GOD! Enter mList add!");
                mDataCluster.mList.add(metric);
            }
        }
        
        Logger.d(TAG, String.format("In loadFromDB(), Finally upload metric count = %d, dataSize = %d", mDataCluster.mList.size(), chunckSize));
        
        cursor.close();
        mStorageManager.close();
        
        return true;        
    }
    
    /**
     * Returns the profile weight for metricId, or -1 when the profile has no such metric.
     */
    private int getMetricPriority(ProfileManager profileManager, long metricId) {
    	UBCProfile profile = profileManager.getProfile();
    	HashMap<Long, Metric> metrics = profile.getMetricsMap();
    	if (!metrics.containsKey(metricId)) {
    		return -1;	// default value
    	}
    	
    	Metric metric = metrics.get(metricId);
    	return metric.weight;
    }
    
    /**
     * With priority above 0, every metric id in the profile is returned; with 0 or below, only ids
     * whose weight is 0. loadFromDB passes 0, so on cellular-only links only weight-0 metrics are
     * queried.
     */
    private ArrayList<Long> getMetricIdByPriority(ProfileManager profileManager, int priority) {
        ArrayList<Long> arrayMetircIdlist = new ArrayList<Long>();        
        
        UBCProfile profile = profileManager.getProfile();
        HashMap<Long, Metric> metrics = profile.getMetricsMap();
        if (priority > 0) {
            for (Metric metric : metrics.values()) {
                arrayMetircIdlist.add(metric.id);
            }            
        } else {
	        for (Metric metric : metrics.values()) {
	            if (metric.weight == 0) {
	                arrayMetircIdlist.add(metric.id);
	            }
	        }	    
        }

        return arrayMetircIdlist;        
    }
    
    /**
     * Serialises each item into one ByteArrayOutputStream through
     * StorageManager.writeData2UploadData and stores it in mDataCluster.mUploadData; items whose
     * write reports false are logged and left out of the stream. On an empty profile or list it
     * returns early with mUploadData still null, so the toByteArray call in run throws and its
     * catch counts the app as a failed upload.
     */
    private void generateUploadData(int appid, ProfileManager profileManager, ArrayList<MetricUploadData> list) {
        Logger.d(TAG, "Enter generateUploadData()");
        
        UBCProfile profile = profileManager.getProfile();
        HashMap<Long, Metric> metrics = profile.getMetricsMap();
        if (metrics == null || metrics.isEmpty()) {
            Logger.d(TAG, "metric profile is null, return");
            return;
        }
        
        if (list == null || list.size() <= 0) {
            Logger.d(TAG, "metricDataList is null or empty, return");
            return;
        }
        
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (MetricUploadData metric : list) {
                if (!StorageManager.writeData2UploadData(appid, metric.mMetricId
                        , metric.mMetricSubmissionTime
                        , metric.mMetricRawData, out)) {
                    Logger.d(TAG, "Merge some metric item error, skip it; _id =  " + metric.mId);
                }
            }
            
            if (out == null) {
                return;
            }

            try {
                // Closing a ByteArrayOutputStream has no effect on its contents, so the buffer can
                // still be read afterwards.
                out.close();
                mDataCluster.mUploadData = out;
                Logger.d(TAG, "Generated upload OutStream Data!!!!!! Data size is: " + mDataCluster.mUploadData.size());
            } catch (IOException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Returns the app ids that may upload now, or null (never an empty list) when the failure flag
     * is set, there is no network, or no app qualifies. An app qualifies when it has stored rows,
     * is not wifi-only on a cellular-only link, and TimeUtil reports its upload cycle due since
     * its last upload time.
     */
    private ArrayList<Integer> canUploadData() {
        ArrayList<Integer> appids = null;
        
        if (mForceWait) {
            Logger.d(TAG, "Can't upload now, last upload is failed");
            return appids;
        }
        
        int connectionType = mPolicy.connectionType();
        
        if (connectionType == ConnectionPolicyHelper.CONNECTION_TYPE_NONE) {
            Logger.d(TAG, "Can't upload now, no network!!");
            return appids;
        }
            
        appids = new ArrayList<Integer>();
        AppManager appsManager = AppManager.getInstance(mContext);
        ArrayList<Integer> appIdList = appsManager.getAppIdList();
        
        for (int appid : appIdList) {
            
            if (!isAvailableDataInDB(appid)) {
                Logger.d(TAG, String.format("Has no data in DB, appid: %d.", appid));
                continue;
            }                        
            
            boolean wifiOnly = appsManager.getAppWifiOnly(appid);
            if (wifiOnly && (connectionType == ConnectionPolicyHelper.CONNECTION_TYPE_CELLULAR_ONLY)) {
                Logger.d(TAG, String.format("Can't upload now, WiFi Only. current is mobile network, appid: %d", appid));
                continue;
            }
        
            int uploadCycle = AppManager.getInstance(mContext).getAppUploadCycle(appid);
            long lastUploadTime = mRegistry.getLong(appid, Configuration.KEY_LAST_UPLOAD_TIME);
            boolean canUpload = TimeUtil.isNextUploadCycleComing(uploadCycle, lastUploadTime);
            
            if (canUpload) {
                appids.add(appid);            
                
                // Any connection type other than wifi-only is logged as MOBILE.
                String currentNetworkType = connectionType == ConnectionPolicyHelper.CONNECTION_TYPE_WIFI_ONLY ? "WIFI"
                        : "MOBILE";
                Logger.d(TAG, String.format("In canUploadData(), appid=%d, CurrentNetwork=%s, WifiOnly=%b, LastUploadTime=%s, currentTime=%s, UploadCycle=%dh, CanUpload=%b",
                        appid,
                        currentNetworkType,
                        wifiOnly,
                        TIME_FORMATTER.format(new Date(lastUploadTime)),
                        TIME_FORMATTER.format(new Date()),
                        uploadCycle, canUpload));
            }
        }
        
        return appids.size() > 0 ? appids : null;
    }
    
    /**
     * Wakes the waiting worker only when no pass is running. A call made during a pass is logged
     * and dropped; the worker still rechecks canUploadData after that pass, but if the check finds
     * nothing it waits for a later call.
     */
    public void notifyUploadTask() {
        try {
            synchronized (mObjLock) {
                if (!getUploadStatus()) {
                    Logger.d(TAG, "notify success");
                    mObjLock.notify();                    
                } else {
                    Logger.d(TAG, "handle last upload, wait for next notify");
                }
            }
        } catch (Exception e) {
            
        }        
    }
    
    @Override
	public void run() {
        ArrayList<Integer> appsList = null;
        
        while (true) {
            try {
                appsList = canUploadData();
                if (appsList == null) {
                    synchronized (mObjLock) {
                        Logger.d(TAG, "can not upload now, so enter wait()...");
                        // Waits with no timeout; only a notify ends it, after which continue sends
                        // the loop back to a fresh check.
                        mObjLock.wait();
                    }
                    
                    continue;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path through the try, including after the wait and its continue. A
                // failure flag from the previous pass therefore makes exactly one check return
                // null and wait, and the flag is cleared when that wait ends.
                mForceWait = false;
            }
                
            Logger.d(TAG, "Can upload data now...");
            setUploadStatus(true);
            
            for (int appid : appsList) {
                ProfileManager profileManager = AppManager.getInstance(mContext).getAppProfileManager(appid);
                if (profileManager == null) {
                    Logger.e(TAG, String.format("Error, appid: %s is not registed!", appid));
                    continue;
                }                                        
                
                if (loadFromDB(appid)) {
                    MetricUploadData uploadMetric = null;
                    synchronized (mObjLock) {
                        // An empty list is skipped; continue moves on to the next appid.
                        if (mDataCluster.mList.size() > 0) {
                            uploadMetric = mDataCluster.mList.get(0);
                        } else {
                            continue;
                        }
                    }
                    
                    generateUploadData(appid, profileManager, mDataCluster.mList);

                    boolean result;
                    try {
                        // The gzip of the serialised batch is what gets hashed, posted and later
                        // added to the usage counters.
                        byte[] raw =  mDataCluster.mUploadData.toByteArray();
                        byte[] gzip = BytesUtil.gzip(raw);
                        String md5 = BytesUtil.toMD5(gzip);
                        Logger.d(TAG, "UploadData....");
                        // The first item's weight decides forcing: 0 marks the post forced, which
                        // lets grantDataTransfer skip the mobile quota check.
                        result = doUploadData(appid, gzip, uploadMetric.mPriorityType, md5);
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                        // counts as a failed upload, so the thread goes on
                        result = false;
                    }

                    // Rows are deleted by their database ids only after the server accepted the
                    // batch; after a failure they stay stored for a later pass.
                    if (result) {
                        Logger.d(TAG, "UploadData successfully!!!!!!");
                        synchronized (mObjLock) {
                            handleDeleteRecord(mDataCluster.mList);
                        }

                        mRegistry.setLong(appid, Configuration.KEY_LAST_UPLOAD_TIME, System.currentTimeMillis());
                    } else {
                        // If TimeUtil reports the upload cycle not yet due since the previous
                        // failure, the last upload time is set to now, so canUploadData then
                        // judges the app as if it had just uploaded.
                        int uploadCycle = AppManager.getInstance(mContext).getAppUploadCycle(appid);
                        if (!TimeUtil.isNextUploadCycleComing(uploadCycle, mRegistry.getLong(appid, Configuration.KEY_LAST_UPLOAD_FAILED_TIME))) {
                            Logger.d(TAG, "UploadData failed 2 times!!! save upload time");
                            mRegistry.setLong(appid, Configuration.KEY_LAST_UPLOAD_TIME, System.currentTimeMillis());
                        }
                        
                        // The failure time is refreshed on every failure, and mForceWait makes the
                        // next check return null.
                        mRegistry.setLong(appid, Configuration.KEY_LAST_UPLOAD_FAILED_TIME, System.currentTimeMillis());
                        mForceWait = true;
                    }

                    // Emptied after each app so that loadFromDB for the next appid starts from an
                    // empty list.
                    synchronized (mObjLock) {
                        Logger.d(TAG, "GOD! Enter mList clear in run()!");
                        mDataCluster.clear();
                    }
                } else {
                    Logger.d(TAG, "loadFromDB failed, return beginning of loop");
                    synchronized (mObjLock) {
                        Logger.d(TAG, "GOD! Enter mList clear in run()!");
                        mDataCluster.clear();                        
                    }
                }
            }                
            
            setUploadStatus(false);                
        }
    }
    
    
    /**
     * Deletes each sent row by its database id; run calls this while holding mObjLock.
     */
    private void handleDeleteRecord(ArrayList<MetricUploadData> list) {
        for (MetricUploadData item : list) {
            mStorageManager.deleteOneMetricItem(item.mId, true);
        }
    }

    private void clear() {
        Logger.d(TAG, "GOD! Enter UBCTransportThread clear()!");
        synchronized (mObjLock) {
            if (mDataCluster != null) {
                mDataCluster.clear();
            }
        }
    }
    
    /**
     * Upload the metric data to server
     * @return true if success
     */
    private boolean doUploadData(int appid, byte[] data, int priority, String md5) {
        RawResponse response = null;
        boolean result = false;
        
        if (data == null) {
            Logger.e(TAG, "no data to be uploaded");
            return result;
        }
        
        Logger.d(TAG, "[UPLOAD DATA]: Start upload. md5 is: " + md5);
        // Priority 0 marks the data as forced; the permit from grantDataTransfer is passed on to
        // Transport.postData_sync.
        boolean forced = priority == 0;
        boolean permit = grantDataTransfer(appid, data.length, forced);
        Transport transport = Transport.getInstance(mContext);
        response = transport.postData_sync(appid, mRegistry.getServerUrl(), data, permit, md5);
        
        // Only codes 0 and -2 count as success; -1, and 1 (the server asks for more upload), both
        // leave result false.
        int ret = parseServerResponse(appid, response, data);
        
        if (ret == -2) {
            Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is successs, but response is not gzipped!!. ");
            result = true;
        } else if (ret == -1) {
            Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is failed. ");
            result = false;
        } else if (ret == 0) {
            Logger.d(TAG, "[UPLOAD CHUNK]: All chunk is finished. ");
            result = true;
        }

        return result;
    }
    
    private void updateDataUsage(int appid, int dataSize) {
        int networkType = mPolicy.connectionType();
        // Every type other than wifi is added to the mobile counter "mfu".
        if (ConnectionPolicyHelper.CONNECTION_TYPE_WIFI_ONLY == networkType) {
            // Counters are ints kept per app in Configuration and grow by the gzipped size of each
            // accepted batch.
            int newWifiUsage = mRegistry.getInt(appid, Configuration.KEY_WIFI_FLOW_USED) + dataSize;
            mRegistry.setInt(appid, Configuration.KEY_WIFI_FLOW_USED, newWifiUsage);
            Logger.d(TAG, "net throughput for wifi network type is " + newWifiUsage + " bytes");
        } else {
            int newMFUsage = mRegistry.getInt(appid, Configuration.KEY_MOBILE_FLOW_USED) + dataSize;
            mRegistry.setInt(appid, Configuration.KEY_MOBILE_FLOW_USED, newMFUsage);
            Logger.d(TAG, "net throughput for mobile network type is " + newMFUsage + " bytes");
        }
    }
    
    /**
     * decide whether up to date's data can be transferred
     * @param dataSize size in bytes of the data to be sent
     * @param forced  true whenever data's level is high
     * @return true if all preconditions are satisfied
     */
    boolean grantDataTransfer(int appid, int dataSize, boolean forced) {
        // in case of not forced transferring
        // and it's not wifi connectivity
        if (ConnectionPolicyHelper.CONNECTION_TYPE_WIFI_ONLY != mPolicy.connectionType() && forced == false) {
            int mobUsed = mRegistry.getInt(appid, Configuration.KEY_MOBILE_FLOW_USED);
            int mobThreshhold = mRegistry.getInt(appid, Configuration.KEY_MOBILE_FLOW_THERSHOLD);
            // Example: with 900 bytes used, a 1000 byte threshold and 150 bytes to send, the sum
            // of 1050 exceeds the threshold and the transfer is refused; a sum exactly equal to
            // the threshold is allowed.
            if (dataSize + mobUsed > mobThreshhold) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Parse the response from server and update the data usage
     * @return -1=Failed, 0=all uploaded, 1=need to upload, -2=succ, but response is not gziped
     */
    private int parseServerResponse(int appid, RawResponse resp, byte[] data) {
        /* communication fails, go on sending metric data at next trigger time */
        try {
            // A null response throws here and is caught below as -1. Status 0 means an XML reply.
            // In that reply, code 4 (metrics need to upload again) gives 1 and code 6 (all
            // uploaded) gives 0, both after counting data.length as used; any other code gives -1.
            // Status 261 also counts the bytes and gives -2, while any other status gives -1 with
            // no usage counted.
            int status = resp.getStatus();
            if (status == 0) {
                byte[] entity = resp.getRespXml();
                if (null == entity) {
                    Logger.e(TAG, "server's response is empty");
                    return -1;
                }
                XmlParser parser = new XmlParser(entity);
                int respose = MessageFactory.parseUploadDataResponse(parser);
                if (4 == respose) {
                    Logger.d(TAG, "Metrics need to upload again");
                    updateDataUsage(appid, data.length);
                    return 1;
                } else if (6 == respose) {
                    Logger.d(TAG, "All metrics have been uploaded completely");
                    updateDataUsage(appid, data.length);
                    return 0;
                } else {
                    Logger.e(TAG, "STAGE: UploadData processs aborted");
                    return -1;
                }
            } else if (status == 261) {
                Logger.d(TAG, "upload is succesfull, but response is not gziped!!");
                updateDataUsage(appid, data.length);
                return -2;
            } else {
                Logger.d(TAG, " cannot be sent to server.");
                return -1;
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception" + e.getMessage());
            return -1;
        }
    }

    /**
     * Synchronized on the instance, a different monitor from mObjLock, so notifyUploadTask can
     * read the flag while it holds mObjLock.
     */
    private synchronized void setUploadStatus(boolean isUploading) {
        mIsUploading = isUploading;
    }
    
    public synchronized boolean getUploadStatus() {
        return mIsUploading;
    }
}
