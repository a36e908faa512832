/*
 * Process-wide singleton that gives per-app access to SharedPreferences for upload bookkeeping,
 * such as timestamps, flow counters, thresholds and profile version. It also reads the server URL
 * and port from system properties, falling back to built-in defaults. getInstance must first be
 * called with a non-null Context. After that, every getter and setter resolves the preferences
 * file from the app id on each call. Writes use commit, so they finish before returning.
 */
package com.baidu.yi.sdk.ubc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.baidu.yi.sdk.ubc.bean.AppManager;

/**
 * 中控配置文件的访问
 */
public class Configuration {
    private static final String TAG = Configuration.class.getSimpleName();
    /**
     * Base preferences file name; AppManager.ConsistAppIDName combines it with the app id, and it
     * is used on its own when that result is empty.
     */
    private static final String UBC_PREF = "u";
    /**
     * 上次检查签到的时间
     */
    public static final String KEY_LAST_CHECK_IN_TIME = "lct";
    /**
     * 上次上传的时间
     */
    public static final String KEY_LAST_UPLOAD_TIME = "lut";
    /**
     * 上次上传失败的时间
     */
    public static final String KEY_LAST_UPLOAD_FAILED_TIME = "luft";
    /**
     * 已经使用的wifi流量
     */
    public static final String KEY_WIFI_FLOW_USED = "wfu";
    /**
     * 已经使用的手机流量
     */
    public static final String KEY_MOBILE_FLOW_USED = "mfu";
    /**
     * wifi流量阈值
     */
    public static final String KEY_WIFI_FLOW_THERSHOLD = "wft";
    /**
     * 手机流量阈值
     */
    public static final String KEY_MOBILE_FLOW_THERSHOLD = "mft";
    /**
     * profile版本号
     */
    public static final String KEY_PROFILE_VERSION = "pv";
    /**
     * Created once, inside the mSync lock, and shared by all callers.
     */
    private static Configuration mInstance = null;
    private static Object mSync = new Object();
    private Context mContext = null;

    /**
     * 构造函数
     */
    private Configuration(Context context) {
        // Keeping the application context means the singleton never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    private SharedPreferences getSP(int appid) {

        String prefsFileName = AppManager.ConsistAppIDName(appid, UBC_PREF);
        if (TextUtils.isEmpty(prefsFileName)) {
            prefsFileName = UBC_PREF;
        }

        return mContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    public static Configuration getInstance(Context context) {
        Configuration c;
        // A null context returns null without creating the instance; a later call that passes a
        // context still creates it.
        if (context == null) {
            Logger.d(TAG, "parameter is null");
            c = null;
        } else {
            synchronized (mSync) {
                // Later calls get the first instance back, even if they pass a different Context.
                if (mInstance == null) {
                    /**
                     * 中控不能为一直驻留在内存,使用getApplicationContext(),防止内存泄露
                     *
                     */
                    mInstance = new Configuration(context);
                }
            }
            c = mInstance;
        }
        return c;
    }

    /**
     * @return 中控心跳地址
     */
    public String getServerUrl() {
        // If the property is unset, the built-in default URL is returned.
        return SystemProperties.get("com.baidu.yi.sdk.ubc.url",
                "https://ubc.example:443/UBC.php");
    }

    public int getServerPort() {
        String port = SystemProperties.get("com.baidu.yi.sdk.ubc.port",
                "443");
        // parseInt throws NumberFormatException when the property holds a non-numeric value.
        return Integer.parseInt(port);
    }

    /**
     * 根据在SP中的采存索引获取为long型的值
     *
     * @param key SP中的索引
     * @return 返回索引对应的值, 如果没有, 那么返回默认值0
     */
    public long getLong(int appid, String key) {
        SharedPreferences registry = getSP(appid);
        // A missing key reads as 0, so a never-written timestamp looks like the epoch.
        return registry.getLong(key, 0);
    }

    /**
     * 根据索引将long型的值保存进SP
     *
     * @param key   SP中的索引
     * @param value long型保存的内容
     */
    public void setLong(int appid, String key, long value) {
        SharedPreferences registry = getSP(appid);
        // commit writes synchronously, and its boolean result is ignored here.
        registry.edit().putLong(key, value).commit();
    }


    /**
     * 根据在SP中的采存索引获取为int型的值
     *
     * @param key SP中的索引
     * @return 返回索引对应的值, 如果没有, 那么返回默认值0
     */
    public int getInt(int appid, String key) {
        SharedPreferences registry = getSP(appid);
        return registry.getInt(key, 0);
    }

    /**
     * 根据索引将int型的值保存进SP
     *
     * @param key   SP中的索引
     * @param value Int型保存的内容
     */
    public void setInt(int appid, String key, int value) {
        SharedPreferences registry = getSP(appid);
        registry.edit().putInt(key, value).commit();
    }

    /**
     * 根据在SP中的采存索引获取为String型的值
     *
     * @param key SP中的索引
     * @return 返回索引对应的值, 如果没有, 那么返回默认值null
     */
    public String getString(int appid, String key) {
        SharedPreferences registry = getSP(appid);
        // A missing key reads as null, which callers must handle.
        return registry.getString(key, null);
    }

    /**
     * 根据索引将String型的值保存进SP
     *
     * @param key   SP中的索引
     * @param value String型保存的内容
     */
    public void setString(int appid, String key, String value) {
        SharedPreferences registry = getSP(appid);
        registry.edit().putString(key, value).commit();
    }

    /**
     * 返回上传的最大容量当前设定为2.5M
     *
     * @return 最大容量 ,一级cache的单位是byte
     */
    public long getStorageMaxsize() {
        // 2.5M左右
        return (long) (2.5 * 1048576);
    }

}
