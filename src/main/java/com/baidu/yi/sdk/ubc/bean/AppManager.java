package com.baidu.yi.sdk.ubc.bean;

import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The apps that submit data, each with its ProfileManager. An app is registered by its first
 * SUBMIT_DATA.
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    /**
     * Hours between two uploads of an app.
     */
    private static final int UPLOAD_CYCLE = 24;
    private static AppManager mInstance = null;
    private Context mContext;
    private HashMap<Integer, ProfileManager> mApps = new HashMap<Integer, ProfileManager>();

    private AppManager(Context context) {
        mContext = context;
    }

    public static synchronized AppManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppManager(context);
        }
        return mInstance;
    }

    /**
     * Per-app file name, e.g. appid 8192 and "u" give "8192_u".
     */
    public static String ConsistAppIDName(int appid, String name) {
        return appid + "_" + name;
    }

    /**
     * @return the app's ProfileManager, created on its first registration
     */
    public synchronized ProfileManager registerApp(int appid) {
        ProfileManager profileManager = mApps.get(appid);
        if (profileManager == null) {
            Logger.d(TAG, "register appid " + appid);
            profileManager = new ProfileManager(mContext, appid);
            mApps.put(appid, profileManager);
        }
        return profileManager;
    }

    public synchronized ArrayList<Integer> getAppIdList() {
        return new ArrayList<Integer>(mApps.keySet());
    }

    /**
     * @return null when the app is not registered
     */
    public synchronized ProfileManager getAppProfileManager(int appid) {
        return mApps.get(appid);
    }

    /**
     * No app gives its own uid: Transport falls back to the IMEI.
     */
    public String getAppUID(int appid) {
        return null;
    }

    public String getAppChannel(int appid) {
        return "1";
    }

    public String getAppVersion(int appid) {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "NameNotFoundException:" + e.getMessage());
            return null;
        }
    }

    public boolean getAppWifiOnly(int appid) {
        return false;
    }

    public int getAppUploadCycle(int appid) {
        return UPLOAD_CYCLE;
    }
}
