/*
 * Singleton that sorts the device's data connectivity into one of the CONNECTION_TYPE constants,
 * preferring Wi-Fi over mobile when both are connected. Each connectionType call queries
 * ConnectivityManager again while holding a lock on the instance, then logs and returns the
 * result, so mConnectionType only reflects the most recent call. getCurrentNetworkInfo stands
 * apart and uses the Context passed to it.
 */
package com.baidu.yi.sdk.ubc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionPolicyHelper {

    private static final String TAG = ConnectionPolicyHelper.class.getSimpleName();

    /**
     * 无网络
     */
    public static final int CONNECTION_TYPE_NONE = 0;
    /**
     * 仅wifi
     */
    public static final int CONNECTION_TYPE_WIFI_ONLY = 1;
    /**
     * 仅移动网络
     */
    public static final int CONNECTION_TYPE_CELLULAR_ONLY = 2;
    /**
     * 移动网络及wifi
     */
    public static final int CONNECTION_TYPE_CELLULAR_AND_WIFI = 3;

    /**
     * 当前连接状态
     */
    private int mConnectionType;

    /**
     * context
     */
    private Context mContext;

    /**
     * Instance
     */
    private static ConnectionPolicyHelper _INSTANCE;

    /**
     * 构造函数
     */
    private ConnectionPolicyHelper(Context context) {

        Logger.d(TAG, "ConnectionPolicy created");
        // The Context is stored as given, not converted to the application context.
        mContext = context;
        setupConnectionInfo();
    }

    /**
     * 对外获取实例的函数
     */
    public static synchronized ConnectionPolicyHelper getInstance(Context context) {
        if (_INSTANCE == null) {
            // The first caller's Context is kept; Context arguments on later calls are ignored.
            _INSTANCE = new ConnectionPolicyHelper(context);
        }
        return _INSTANCE;
    }

    /**
     * @return the data connection type.
     */
    public int connectionType() {
        // Locking on the singleton stops concurrent callers from interleaving the refresh of
        // mConnectionType with its read.
        synchronized (_INSTANCE) {
            setupConnectionInfo();
            switch (mConnectionType) {
                case CONNECTION_TYPE_NONE:
                    Logger.d(TAG, "Connection Type: CONNECTION_TYPE_NONE");
                    break;

                case CONNECTION_TYPE_WIFI_ONLY:
                    Logger.d(TAG, "Connection Type: CONNECTION_TYPE_WIFI_ONLY");
                    break;

                case CONNECTION_TYPE_CELLULAR_ONLY:
                    Logger.d(TAG, "Connection Type: CONNECTION_TYPE_CELLULAR_ONLY");
                    break;

                // Any value without its own case lands here, CONNECTION_TYPE_CELLULAR_AND_WIFI
                // included.
                default:
                    Logger.d(TAG, "Connection Type: unknown " + mConnectionType);
                    break;
            }
            return mConnectionType;
        }
    }

    /**
     * 判断网络类型
     */
    private void setupConnectionInfo() {

        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on a device lacking that network type, and the null checks
        // below treat that as not connected.
        NetworkInfo cell = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean bWifiAvailable = false;
        boolean bCellAvailable = false;
        if (wifi != null) {
            bWifiAvailable = wifi.isConnected();
        }
        if (cell != null) {
            bCellAvailable = cell.isConnected();
        }
        mConnectionType = CONNECTION_TYPE_NONE;
        // Wi-Fi wins when both are connected, so this method yields WIFI_ONLY, CELLULAR_ONLY or
        // NONE.
        if (bWifiAvailable) {
            Logger.d(TAG, "wifi only");
            mConnectionType = CONNECTION_TYPE_WIFI_ONLY;
        } else if (bCellAvailable) {
            Logger.d(TAG, "cellular only");
            mConnectionType = CONNECTION_TYPE_CELLULAR_ONLY;
        } else {
            Logger.d(TAG, "no data connection");
            mConnectionType = CONNECTION_TYPE_NONE;
        }
    }

    /**
     * 获取当前网络信息
     */
    public NetworkInfo getCurrentNetworkInfo(Context context) {
        NetworkInfo info = null;
        ConnectivityManager connMgr;
        if (context != null) {
            // A null context or a missing service gives null; the active network can itself be
            // null when the device is offline.
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                info = connMgr.getActiveNetworkInfo();
            }
        }
        return info;
    }
}
