/*
 * Wraps Android SharedPreferences so the rest of the app reads and writes its settings, cached
 * server data, counters and one-time flags through static methods keyed by the constants below.
 * Most values live in the private file named by PREF_NAME, reached through getPreferences for
 * reads and getPreferencesEditor for writes. Ad-wall package records live in a second file reached
 * through getAdPref. Setters commit synchronously, and those returning boolean pass on commit's
 * success flag. A few methods combine a read and a write: the cycling theme index, the start
 * counter, and the exit-ads list, which skips installed packages and starts the DownloadImages
 * service for their images.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.brinonix.sjztk.Ads;
import com.brinonix.sjztk.DownloadImages;

import java.util.ArrayList;

/**
 * 保存配置到本地文件中
 */
public class Store {
    /**
     * Used only as the tag of the Log.d calls in the setters below.
     */
    private static final String TAG = "Store";
    /**
     * Name of the private preferences file that holds every key in this class except the ad-wall
     * entries kept under ADS_PREF_NAME.
     */
    private static final String PREF_NAME = "setting_pref";
    private static final String PREF_CACHED_SPLASH_IMG_PATH = "splash_img_path";
    private static final String PREF_CACHED_SPLASH_URL = "splash_img_url";
    private static final String PREF_GAMECENTER_PACKAGE_URL = "package_url";
    private static final String PREF_IGNORE_UPDATE_VERSION = "ignore_update_version";
    private static final String PREF_POP_ADS_CONTENT = "pop_ads_content";
    private static final String PREF_POP_ADS_LAST_CHECK_TIME = "pop_ads_last_check_time";
    private static final String PREF_WIFI_ONLY = "wifi_only";
    private static final String PREF_NETWORK_SAVING_MODEL = "saving_model";
    private static final String PREF_NOTIFICATION_REMIND = "notification_remind";
    private static final String PREF_ROCKET_STATE = "rocket_state";
    private static final String PREF_AUTO_DELETE_PACKAGE = "auto_delete_package";
    private static final String PREF_PUSH_REMIND = "push_remind";
    private static final String PREF_AUTO_INSTALL_REMIND = "auto_install_remind";
    private static final String PREF_PACKAGE_UPDATE_COUNT = "package_update_count";
    private static final String PREF_PACKAGE_DOWNLOAD_COUNT = "package_download_count";
    /**
     * Holds the wall-clock milliseconds written by setFeedbackStatus and compared against
     * THREE_DAYS in donotRate.
     */
    private static final String PREF_FEEDBACK_TIME = "pref_fb_time";

    //record if has rated
    private static final String PREF_RATE_STATUS = "pref_rate_sta";
    private static final String PREF_BOARD_ADS_CONTENT = "pref_board_ads_info";
    private static final String PREF_QQ_URL = "qq_url";
    private static final String PREF_APP_PROCESS_MD5 = "pref_app_process_md5";
    private static final String PREF_FONT_BACKUP_STATE = "font_backup_state";

    // Root Tips
    private static final String PREF_ROOT_TITLE = "root_title";
    /**
     * The root-tip keys from PREF_ROOT_TITLE down to PREF_ROOT_TYPE are written together by
     * setRootInfo and read back together by getRootTips.
     */
    private static final String PREF_ROOT_URL = "root_url";
    private static final String PREF_ROOT_ADS_TEXT = "root_ads_title";
    private static final String PREF_ROOT_ADS_NAME = "root_ads_name";
    private static final String PREF_ROOT_ADS_URLS = "root_ads_urls";
    private static final String PREF_ROOT_TYPE = "root_type";

    private static final String PREF_UPDATE_CHECK_TIME = "update_check_time";
    private static final String PREF_SHARE_LAUNCHER_APP = "launch_apps";
    private static final String PREF_SHARE_HAS_WIDGET = "has_widget";
    private static final String PREF_SHARE_SELF_UPDATE_DL_ID = "self_update_dl_id";
    private static final String PREF_SHARE_LAST_UPDATE_LEVEL = "last_update_level";
    private static final String PREF_UPDATE_DL_SHOW_TIME = "update_dlg_show_time";
    private static final String PREF_MANAGER_COORDINATE = "manager_coordinate";
    private static final String PREF_FAVOR_LIST = "favor_list";
    private static final String PREF_SHORTCUT_CREATED = "shortcut_created";
    private static final String PREF_APP_CHANNEL = "app_channelqq";
    private static final String PREF_SELF_INFO_SUBMIT_TIME = "info_submit_time";
    private static final String PREF_FONT_PKG_NAME = "font_pkg_name";
    private static final String PREF_HW_SHOWING_DIALOG = "hw_dialog_show";
    private static final String PREF_MIUI_SHOWING_DIALOG = "miui_dialog_show";
    private static final String PREF_MIUI_THEME_INDEX = "miui_theme_index";
    private static final String PREF_MARKET_PKGNAME = "rec_market_pkgname";
    private static final String PREF_SERVERCONFIGS_CHECK_TIME = "server_configs_checktime";
    private static final String PREF_START_TIME = "pref_start_time";
    private static final String PREF_SERVER_CONFIGS = "server_configs";
    private static final String PREF_GUIDE_EDIT_TEMP = "pref_guide_edit_temp";
    /**
     * Only a prefix: isFirstBoardItem and setFirstBoardItem append a position to it, so each board
     * position gets its own flag key.
     */
    private static final String PREF_BOARD_TIEMS = "pref_board_tiems";
    private static final String PREF_XPOSED_APP_TIPS = "pref_xposed_app_tips";
    private static final String PREF_XPOSED_LIST_TIPS = "pref_xposed_list_tips";
    private static final String PREF_CAT_HIDEN = "pref_cat_HIDEN";
    private static final String PREF_FIRST_TIPS = "pref_first_tips";
    private static final String PREF_USING_DRAWER = "pref_use_drawer";
    public static final int WX_POPUP = 1;
    public static final int WX_TOP = 2;

    /**
     * Number of exit-ad entries saved by updateExitAds; the entries themselves sit under
     * PREF_ADS_ITEM followed by an index from 0 to count-1.
     */
    private static final String PREF_ADS_COUNT = "pref_ads_count";
    /**
     * Prefix for the exit-ad entries; index 2 is stored under this value with "2" appended.
     */
    private static final String PREF_ADS_ITEM = "pref_ads_item";

    /**
     * MODE_PRIVATE keeps the file readable only by this app; every getter in the class reads
     * through here except the ad-wall ones.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new Editor on each call, so values put on one editor are written only by that
     * editor's own commit; setters that change several keys keep one editor, as setRootInfo does.
     */
    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    // for setting
    public static boolean getWifiOnly(Context ctx) {
        // An unset key reads as false, so this mode is off until setWifiOnly stores true.
        return getPreferences(ctx).getBoolean(PREF_WIFI_ONLY, false);
    }

    public static boolean setWifiOnly(Context ctx, boolean yes) {
        // commit writes synchronously and returns whether the write reached storage; the boolean
        // setters in this class return that same flag.
        return getPreferencesEditor(ctx).putBoolean(PREF_WIFI_ONLY, yes).commit();
    }

    public static boolean setSavingModel(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_NETWORK_SAVING_MODEL, yes).commit();
    }

    public static boolean getSavingModel(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_NETWORK_SAVING_MODEL, false);
    }

    public static boolean getNotificationRemind(Context ctx) {
        // Defaults to true, so reminders are on until switched off; the rocket, auto-delete and
        // push flags below use the same default.
        return getPreferences(ctx).getBoolean(PREF_NOTIFICATION_REMIND, true);
    }

    public static boolean setNotificationRemind(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_NOTIFICATION_REMIND, yes).commit();
    }

    public static boolean getAutoInstallRemind(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_AUTO_INSTALL_REMIND, false);
    }

    public static boolean setAutoInstallRemind(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_AUTO_INSTALL_REMIND, yes).commit();
    }

    public static boolean getRocketEnableState(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_ROCKET_STATE, true);
    }

    public static boolean setRocketEnableState(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_ROCKET_STATE, yes).commit();
    }

    public static boolean getAutoDeletePackage(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_AUTO_DELETE_PACKAGE, true);
    }

    public static boolean setAutoDeletePackage(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_AUTO_DELETE_PACKAGE, yes).commit();
    }

    public static boolean getPushRemind(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_PUSH_REMIND, true);
    }

    public static boolean setPushRemind(Context ctx, boolean yes) {
        return getPreferencesEditor(ctx).putBoolean(PREF_PUSH_REMIND, yes).commit();
    }

    public static int getPackageUpdateCount(Context ctx) {
        // Counts read as 0 when never stored, and the setter overwrites the value rather than
        // adding to it.
        return getPreferences(ctx).getInt(PREF_PACKAGE_UPDATE_COUNT, 0);
    }

    public static boolean setPackageUpdateCount(Context ctx, int count) {
        return getPreferencesEditor(ctx).putInt(PREF_PACKAGE_UPDATE_COUNT, count).commit();
    }

    public static int getPackageDownloadCount(Context ctx) {
        return getPreferences(ctx).getInt(PREF_PACKAGE_DOWNLOAD_COUNT, 0);
    }

    public static boolean setPackageDownloadCount(Context ctx, int count) {
        return getPreferencesEditor(ctx).putInt(PREF_PACKAGE_DOWNLOAD_COUNT, count).commit();
    }

    public static boolean getShortcutCreated(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_SHORTCUT_CREATED, false);
    }

    public static boolean setShortcutCreated(Context ctx, boolean result) {
        return getPreferencesEditor(ctx).putBoolean(PREF_SHORTCUT_CREATED, result).commit();
    }

    public static long getSubmitedTime(Context ctx) {
        // A value of 0 means no submission time has been saved yet; the caller chooses the time
        // units.
        return getPreferences(ctx).getLong(PREF_SELF_INFO_SUBMIT_TIME, 0);
    }

    public static boolean setSubmitedTime(Context ctx, long time) {
        return getPreferencesEditor(ctx).putLong(PREF_SELF_INFO_SUBMIT_TIME, time).commit();
    }

    public static boolean setCachedSplashImgPath(Context context, String path) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_IMG_PATH, path).commit();
    }

    public static String getCachedSplashImgPath(Context context) {
        // Returns an empty string when no path is cached; clearCachedSplashImgPath stores that
        // same empty string instead of removing the key.
        return getPreferences(context).getString(PREF_CACHED_SPLASH_IMG_PATH, "");
    }

    public static boolean setQQUrl(Context context, String packageurl) {
        return getPreferencesEditor(context).putString(PREF_QQ_URL, packageurl).commit();
    }

    public static String getQQUrl(Context context) {
        // Falls back to the built-in string until setQQUrl stores a value.
        return getPreferences(context).getString(PREF_QQ_URL, "uuOKCkZmuhFXfntiDiCEkmztLLaLz2IB");
    }

    public static boolean setGameCenterPackageUrl(Context context, String packageurl) {
        return getPreferencesEditor(context).putString(PREF_GAMECENTER_PACKAGE_URL, packageurl).commit();
    }

    public static String getGameCenterPackageUrl(Context context) {
        return getPreferences(context).getString(PREF_GAMECENTER_PACKAGE_URL, "");
    }

    public static boolean clearCachedSplashImgPath(Context context) {
        // Clearing writes an empty string, which getCachedSplashImgPath cannot tell apart from a
        // never-set key.
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_IMG_PATH, "").commit();
    }

    public static boolean setCachedSplashUrl(Context context, String url) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_URL, url).commit();
    }

    public static String getCachedSplashUrl(Context context) {
        return getPreferences(context).getString(PREF_CACHED_SPLASH_URL, "");
    }

    public static boolean clearCachedSplashUrl(Context context) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_URL, "").commit();
    }

    public static String getIgnoreUpdateVersion(Context context) {
        // An empty string means no version is currently ignored.
        return getPreferences(context).getString(PREF_IGNORE_UPDATE_VERSION, "");
    }

    public static boolean setIgnoreUpdateVersion(Context context, String version) {
        return getPreferencesEditor(context).putString(PREF_IGNORE_UPDATE_VERSION, version).commit();
    }

    public static long getPopAdsLastCheckTime(Context context) {
        // Reads 0 until setPopAdsLastCheckTime is first called.
        return getPreferences(context).getLong(PREF_POP_ADS_LAST_CHECK_TIME, 0);
    }

    public static boolean setPopAdsLastCheckTime(Context context, long checkTime) {
        Log.d(TAG, "setPopAdsLastCheckTime, checkTime:" + checkTime);
        return getPreferencesEditor(context).putLong(PREF_POP_ADS_LAST_CHECK_TIME, checkTime).commit();
    }

    public static String getPopAds(Context context) {
        return getPreferences(context).getString(PREF_POP_ADS_CONTENT, "");
    }

    public static boolean setPopAds(Context context, String ads) {
        return getPreferencesEditor(context).putString(PREF_POP_ADS_CONTENT, ads).commit();
    }

    public static String getBoardAds(Context context) {
        return getPreferences(context).getString(PREF_BOARD_ADS_CONTENT, "");
    }

    public static boolean setBoardAds(Context context, String ads) {
        return getPreferencesEditor(context).putString(PREF_BOARD_ADS_CONTENT, ads).commit();
    }

    /**
     * Puts all six root-tip fields on one editor so they are committed together; info must be
     * non-null, since its fields are read directly.
     */
    public static boolean setRootInfo(Context context, RootInfo info) {
        Editor editor = getPreferencesEditor(context);
        editor.putString(PREF_ROOT_TITLE, info.title);
        editor.putString(PREF_ROOT_URL, info.rootUrl);
        editor.putString(PREF_ROOT_ADS_TEXT, info.adsText);
        editor.putString(PREF_ROOT_ADS_NAME, info.adsNames);
        editor.putString(PREF_ROOT_ADS_URLS, info.adsUrls);
        editor.putInt(PREF_ROOT_TYPE, info.type);
        return editor.commit();
    }

    /**
     * Blanks the five string fields in one commit and leaves PREF_ROOT_TYPE unchanged, so
     * getRootTips afterwards returns empty strings with the last stored type.
     */
    public static boolean clearRootTips(Context context) {
        Editor editor = getPreferencesEditor(context);
        editor.putString(PREF_ROOT_TITLE, "");
        editor.putString(PREF_ROOT_URL, "");
        editor.putString(PREF_ROOT_ADS_TEXT, "");
        editor.putString(PREF_ROOT_ADS_NAME, "");
        editor.putString(PREF_ROOT_ADS_URLS, "");
        return editor.commit();
    }

    /**
     * Builds a new RootInfo from the stored fields; missing strings come back empty and a missing
     * type as 0, so a never-set store yields an empty object rather than null.
     */
    public static RootInfo getRootTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        RootInfo info = new RootInfo();
        info.adsNames = pref.getString(PREF_ROOT_ADS_NAME, "");
        info.adsText = pref.getString(PREF_ROOT_ADS_TEXT, "");
        info.adsUrls = pref.getString(PREF_ROOT_ADS_URLS, "");
        info.rootUrl = pref.getString(PREF_ROOT_URL, "");
        info.type = pref.getInt(PREF_ROOT_TYPE, 0);
        info.title = pref.getString(PREF_ROOT_TITLE, "");
        return info;
    }

    public static boolean setUpdateCheckTime(Context ctx, long time) {
        return getPreferencesEditor(ctx).putLong(PREF_UPDATE_CHECK_TIME, time).commit();
    }

    public static long getUpdateCheckTime(Context ctx) {
        return getPreferences(ctx).getLong(PREF_UPDATE_CHECK_TIME, 0);
    }

    /**
     * Returns the raw string saved by setLauchApps, or an empty string; its format is set by the
     * callers.
     */
    public static String getLaunchApps(Context ctx) {
        return getPreferences(ctx).getString(PREF_SHARE_LAUNCHER_APP, "");
    }

    public static boolean setLauchApps(Context ctx, String apps) {
        Log.d(TAG, "setLauchApps:" + apps);
        return getPreferencesEditor(ctx).putString(PREF_SHARE_LAUNCHER_APP, apps).commit();
    }

    public static boolean hasWidget(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_SHARE_HAS_WIDGET, false);
    }

    public static boolean setHasWidget(Context ctx, boolean has) {
        return getPreferencesEditor(ctx).putBoolean(PREF_SHARE_HAS_WIDGET, has).commit();
    }

    public static boolean setSelfUpdateDlId(Context ctx, long id) {
        return getPreferencesEditor(ctx).putLong(PREF_SHARE_SELF_UPDATE_DL_ID, id).commit();
    }

    public static long getSelfUpdateDlId(Context ctx) {
        return getPreferences(ctx).getLong(PREF_SHARE_SELF_UPDATE_DL_ID, 0);
    }

    public static boolean setLastUpdateLevel(Context ctx, int level) {
        return getPreferencesEditor(ctx).putInt(PREF_SHARE_LAST_UPDATE_LEVEL, level).commit();
    }

    public static int getLastUpdateLevel(Context ctx) {
        // Returns -1 until a level is first stored, which lets callers tell an unset value from
        // level 0.
        return getPreferences(ctx).getInt(PREF_SHARE_LAST_UPDATE_LEVEL, -1);
    }

    /**
     * Stores the first two elements as one string "x:y"; for {120, 340} the saved value is
     * "120:340".
     */
    public static boolean setManagerCoordinate(Context ctx, int[] coordinate) {
        Editor editor = getPreferencesEditor(ctx);
        return editor
                .putString(PREF_MANAGER_COORDINATE, coordinate[0] + ":" + coordinate[1]).commit();
    }

    public static int[] getManagerCoordinate(Context ctx) {
        // Splits the "x:y" string written by setManagerCoordinate at the colon and parses both
        // halves, so "120:340" comes back as {120, 340}.
        String[] splitCoordinate = getPreferences(ctx).getString(PREF_MANAGER_COORDINATE, "")
                .split(":");
        int location[] = { Integer.parseInt(splitCoordinate[0]), Integer.parseInt(splitCoordinate[1]) };
        return location;
    }

    public static boolean setUpdateDlgShowTime(Context ctx, long time) {
        return getPreferencesEditor(ctx).putLong(PREF_UPDATE_DL_SHOW_TIME, time).commit();
    }

    public static long getUpdateDlgShowTime(Context ctx) {
        return getPreferences(ctx).getLong(PREF_UPDATE_DL_SHOW_TIME, 0);
    }

    public static String getFavorIdList(Context ctx) {
        return getPreferences(ctx).getString(PREF_FAVOR_LIST, "");
    }

    public static boolean setFavorIdList(Context ctx, String ids) {
        Log.d(TAG, "setFavorIdList:" + ids);
        return getPreferencesEditor(ctx).putString(PREF_FAVOR_LIST, ids).commit();
    }

    public static boolean isDefaultFontBackuped(Context ctx) {
        // A one-way flag: the only writer here, setDefaultFontBackuped, always stores true.
        return getPreferences(ctx).getBoolean(PREF_FONT_BACKUP_STATE, false);
    }

    public static void setDefaultFontBackuped(Context ctx) {
        getPreferencesEditor(ctx).putBoolean(PREF_FONT_BACKUP_STATE, true).commit();
    }

    public static String getAppChannel(Context ctx) {
        return getPreferences(ctx).getString(PREF_APP_CHANNEL, "");
    }

    public static boolean setAppChannel(Context ctx, String id) {
        Log.d(TAG, "setAppChannel:" + id);
        return getPreferencesEditor(ctx).putString(PREF_APP_CHANNEL, id).commit();
    }

    public static void saveInstallFontPackageName(Context ctx, String fontPkgName) {
        getPreferencesEditor(ctx).putString(PREF_FONT_PKG_NAME, fontPkgName).commit();
    }

    public static String getInstallFontPackageName(Context ctx) {
        // Returns null, not an empty string, when no font package name has been saved.
        return getPreferences(ctx).getString(PREF_FONT_PKG_NAME, null);
    }

    public static boolean isShowingHuaweiConfirmDialog(Context ctx) {
        // Defaults to true, so the dialog is shown until its status is updated.
        return getPreferences(ctx).getBoolean(PREF_HW_SHOWING_DIALOG, true);
    }

    public static void updateHuaweiConfirmDialogStatus(Context context, boolean isChecked) {
        Editor editor = getPreferencesEditor(context);
        // Stores the inverse of the checkbox: isChecked true saves false, and
        // isShowingHuaweiConfirmDialog then returns false.
        editor.putBoolean(PREF_HW_SHOWING_DIALOG, !isChecked).commit();
    }

    public static boolean isShowingMiuiConfirmDialog(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_MIUI_SHOWING_DIALOG, true);
    }

    public static void updateMiuiConfirmDialogStatus(Context context, boolean isChecked) {
        Editor editor = getPreferencesEditor(context);
        // Same inversion as the Huawei variant, applied to the MIUI dialog flag.
        editor.putBoolean(PREF_MIUI_SHOWING_DIALOG, !isChecked).commit();
    }

    /**
     * Advances and saves a rotating index in the range 0..9, then returns the new value. With
     * nothing stored (0), the first call returns 1. A stored 9 becomes 10, which is over 9, so it
     * wraps to 0. Every call therefore changes the stored value, even when the caller only wants
     * to read it.
     */
    public static int getMiuiThemeIndex(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        int i = pref.getInt(PREF_MIUI_THEME_INDEX, 0);
        if (++i > 9) {
            i = 0;
        }
        // Saved before returning so the next call continues the rotation, including after a
        // restart.
        pref.edit().putInt(PREF_MIUI_THEME_INDEX, i).commit();
        return i;
    }

    public static String getRecMarketPkgName(Context ctx) {
        return getPreferences(ctx).getString(PREF_MARKET_PKGNAME, "");
    }

    public static boolean setRecMarketPkgName(Context ctx, String pkgname) {
        Log.d(TAG, "setAppChannel:" + pkgname);
        return getPreferencesEditor(ctx).putString(PREF_MARKET_PKGNAME, pkgname).commit();
    }

    public static String getServerConfigs(Context ctx) {
        // Returns an empty string when no server configuration has been stored.
        return getPreferences(ctx).getString(PREF_SERVER_CONFIGS, "");
    }

    public static boolean setServerConfigs(Context ctx, String serverconfig) {
        Log.d(TAG, "setserverConfigs:" + serverconfig);
        return getPreferencesEditor(ctx).putString(PREF_SERVER_CONFIGS, serverconfig).commit();
    }

    public static long getServerConfigsCheckTime(Context context) {
        return getPreferences(context).getLong(PREF_SERVERCONFIGS_CHECK_TIME, 0);
    }

    public static boolean setServerConfigsCheckTime(Context context, long checkTime) {
        Log.d(TAG, "setPopAdsLastCheckTime, checkTime:" + checkTime);
        return getPreferencesEditor(context).putLong(PREF_SERVERCONFIGS_CHECK_TIME, checkTime).commit();
    }

    /**
     * Reads the counter, stores it plus one, and returns the new value; with nothing stored, the
     * first call returns 1 and leaves 1 saved. The read and the write are separate steps, not one
     * atomic operation.
     */
    public static int getAndIncreaseStartTimes(Context context) {
        SharedPreferences pref = getPreferences(context);
        int time = pref.getInt(PREF_START_TIME, 0);
        Editor editor = pref.edit();
        editor.putInt(PREF_START_TIME, ++time).commit();
        return time;
    }

    /**
     * After a reset, the next getAndIncreaseStartTimes call returns 1 again.
     */
    public static void resetStartTimes(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putInt(PREF_START_TIME, 0).commit();
    }

    /**
     * Returns true only when the user has not rated and either no feedback time is stored or at
     * least THREE_DAYS have passed since it. Example: feedback saved at t, checked at t +
     * 259,200,000 ms, gives true; one millisecond earlier gives false. Once setRateStatus has run,
     * the result is false on every call.
     */
    public static boolean donotRate(Context context) {
        boolean result = false;
        SharedPreferences pref = getPreferences(context);
        boolean rateSta = pref.getBoolean(PREF_RATE_STATUS, false);
        if (!rateSta) {
            long time = pref.getLong(PREF_FEEDBACK_TIME, 0);
            // time == 0 is the default for a feedback time that was never recorded, so that case
            // passes without the subtraction.
            if (time == 0 || (System.currentTimeMillis() - time) >= THREE_DAYS) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; this fits in an int, so the int multiplication
     * does not overflow before the value is widened to long.
     */
    private static final long THREE_DAYS = 3 * 24 * 60 * 60 * 1000;

    /**
     * Stores true permanently; nothing in this class sets the rate status back to false.
     */
    public static void setRateStatus(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_RATE_STATUS, true).commit();
    }

    /**
     * Saves the current wall-clock time, which restarts the three-day wait checked by donotRate.
     */
    public static void setFeedbackStatus(Context context) {
        SharedPreferences pref = getPreferences(context);
        long time = System.currentTimeMillis();
        pref.edit().putLong(PREF_FEEDBACK_TIME, time).commit();
    }

    public static void saveAppProcessMd5(Context context, String md5) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putString(PREF_APP_PROCESS_MD5, md5).commit();
    }

    public static String getAppProcessMd5(Context context) {
        // Returns null when no value has been saved.
        return getPreferences(context).getString(PREF_APP_PROCESS_MD5, null);
    }

    public static boolean needShowEditTemplateGuide(Context context) {
        // True until setNeedShowEditTemplateGuide runs, which writes false.
        return getPreferences(context).getBoolean(PREF_GUIDE_EDIT_TEMP, true);
    }

    public static void setNeedShowEditTemplateGuide(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_GUIDE_EDIT_TEMP, false).commit();
    }

    /**
     * Looks up a per-position flag, so position 3 reads the key made of PREF_BOARD_TIEMS followed
     * by "3"; positions never marked count as first (true).
     */
    public static boolean isFirstBoardItem(Context context, int position) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(PREF_BOARD_TIEMS + position, true);
    }

    public static void setFirstBoardItem(Context context, int pos) {
        SharedPreferences pref = getPreferences(context);
        // Marks only this position as seen; other positions keep their own flags.
        pref.edit().putBoolean(PREF_BOARD_TIEMS + pos, false).commit();
    }

    public static boolean showXposedListTips(Context context) {
        // True until setXposedListTips writes false.
        return getPreferences(context).getBoolean(PREF_XPOSED_LIST_TIPS, true);
    }

    public static void setXposedListTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_XPOSED_LIST_TIPS, false).commit();
    }

    public static boolean showXposedAppTips(Context context) {
        // True until setXposedAppTips writes false.
        return getPreferences(context).getBoolean(PREF_XPOSED_APP_TIPS, true);
    }

    public static void setXposedAppTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_XPOSED_APP_TIPS, false).commit();
    }

    public static boolean isHideCatForever(Context context) {
        // False until hideCatForever writes true; no method here clears it.
        return getPreferences(context).getBoolean(PREF_CAT_HIDEN, false);
    }

    public static void hideCatForever(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_CAT_HIDEN, true).commit();
    }

    public static boolean isFirestShowTips(Context context) {
        // True until setFirestShowTips writes false.
        return getPreferences(context).getBoolean(PREF_FIRST_TIPS, true);
    }

    public static void setFirestShowTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_FIRST_TIPS, false).commit();
    }

    public static boolean isUsingDrawer(Context context) {
        // False until setUsingDrawer writes true; no method here resets it.
        return getPreferences(context).getBoolean(PREF_USING_DRAWER, false);
    }

    public static void setUsingDrawer(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_USING_DRAWER, true).commit();
    }

    public static int getExitAdsCount(Context context) {
        // Returns 0 when updateExitAds has never stored any entries.
        return getPreferences(context).getInt(PREF_ADS_COUNT, 0);
    }

    /**
     * Reads the JSON stored under PREF_ADS_ITEM plus the index and parses it with
     * JSONParser.parseAds; an index with no entry gives null without calling the parser.
     */
    public static Ads getExitAds(Context context, int index) {
        SharedPreferences pref = getPreferences(context);
        String value = pref.getString(PREF_ADS_ITEM + index, null);
        return value != null ? JSONParser.parseAds(value) : null;
    }

    /**
     * Replaces the stored exit-ads list. It first removes entries 0..count-1 of the previous list,
     * then stores each Ads element whose package is not installed at consecutive indices from 0.
     * It saves how many were stored and starts DownloadImages with their image values. Non-Ads
     * objects are skipped. Example: [adA (installed), adB, "x"] stores adB at index 0 and saves
     * count 1.
     */
    public static void updateExitAds(Context context, ArrayList<Object> list) {
        SharedPreferences pref = getPreferences(context);
        int count = pref.getInt(PREF_ADS_COUNT, 0);
        // Removal is committed on its own before the new entries are written, so entries from a
        // longer earlier list do not remain at higher indices.
        if (count > 0) {
            Editor editor = pref.edit();
            for (int i = 0; i < count; i++) {
                editor.remove(PREF_ADS_ITEM + i);
            }
            editor.commit();
        }
        if (!list.isEmpty()) {
            int index = 0;
            // Sized to the whole list, so slots beyond the number stored stay null; in the example
            // above the array is [adB.image, null, null].
            String[] images = new String[list.size()];
            String value;
            Editor editor = pref.edit();
            for (Object object : list) {
                if (object instanceof Ads) {
                    Ads ads = (Ads) object;
                    // Installed packages are left out, and index advances only for stored entries,
                    // so the saved indices stay contiguous from 0.
                    if (!isAlreadyInstalled(context, ads.packageName)) {
                        value = JSONParser.composeJSONObject(ads).toString();
                        editor.putString(PREF_ADS_ITEM + index, value);
                        images[index] = ads.image;
                        index++;
                    }
                }
            }
            // index is the number actually stored, which is 0 when every ad is installed or no
            // element is an Ads.
            editor.putInt(PREF_ADS_COUNT, index);
            editor.commit();
            // The service is started for every non-empty list, even when nothing was stored; it
            // receives the images array, nulls included, under the extra key "images_key".
            Intent download = new Intent(context, DownloadImages.class);
            download.putExtra("images_key", images);
            context.startService(download);
        }
    }

    /**
     * Asks PackageManager for the package; a NameNotFoundException means it is not installed, so
     * installed stays false. The returned info is discarded, and only whether the call throws
     * matters.
     */
    public static boolean isAlreadyInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Public key, stored in the main preferences file like the private keys above.
     */
    public static final String KEY_INSTALL_MODEL = "key_install_model";

    public static void setInstallModel(Context context, int which) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putInt(KEY_INSTALL_MODEL, which).commit();
    }

    public static int getInstallModel(Context context) {
        // Returns 0 when no install mode has been chosen.
        return getPreferences(context).getInt(KEY_INSTALL_MODEL, 0);
    }

    public static final String KEY_AD_WALL = "key_show_adwall";

    public static void setShowAdsWall(Context context, int which) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putInt(KEY_AD_WALL, which).commit();
    }

    public static int getShowAdsWall(Context context) {
        // Returns 1 when nothing has been stored.
        return getPreferences(context).getInt(KEY_AD_WALL, 1);
    }

    public static final String KEY_WX_THEME = "key_wx_theme";

    public static void setWxThemeInstallType(Context context, int which) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putInt(KEY_WX_THEME, which).commit();
    }

    public static int getWxThemeInstallType(Context context) {
        // Returns -1 until an install type is stored, so callers can detect the unset state.
        return getPreferences(context).getInt(KEY_WX_THEME, -1);
    }

    public static final String KEY_PRE_AD_DATA = "key_pre_ad_data";

    public static String getPreAdsData(Context context) {
        // Returns null when no data has been saved.
        return getPreferences(context).getString(KEY_PRE_AD_DATA, null);
    }

    public static void setPreAdsData(Context context, String data) {
        // Null or empty data is ignored, so the previously saved value stays instead of being
        // cleared.
        if (!TextUtils.isEmpty(data)) {
            SharedPreferences pref = getPreferences(context);
            pref.edit().putString(KEY_PRE_AD_DATA, data).commit();
        }
    }

    /**
     * A separate preferences file whose keys are package names and whose values are the yid
     * strings passed to setAdWallAdPackageName.
     */
    private static final String ADS_PREF_NAME = "ad_pref";

    /**
     * Public, so other code can open the ad-wall file directly.
     */
    public static SharedPreferences getAdPref(Context context) {
        return context.getSharedPreferences(ADS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores yid under the package name only if the package has no entry yet, so the first yid
     * recorded for a package stays until getAndRemoveAdWallYid removes it.
     */
    public static void setAdWallAdPackageName(Context context, String pkgName, String yid) {
        SharedPreferences preferences = getAdPref(context);
        if (!preferences.contains(pkgName)) {
            preferences.edit().putString(pkgName, yid).commit();
        }
    }

    public static boolean hasAdWallAdPackage(Context context, String pkgName) {
        SharedPreferences preferences = getAdPref(context);
        return preferences.contains(pkgName);
    }

    /**
     * Returns the stored yid and deletes the entry in the same call, so a second call for the same
     * package returns null; a package never stored returns null without any write.
     */
    public static String getAndRemoveAdWallYid(Context context, String pkg) {
        SharedPreferences preferences = getAdPref(context);
        String yid = null;
        if (preferences.contains(pkg)) {
            yid = preferences.getString(pkg, null);
            preferences.edit().remove(pkg).commit();
        }
        return yid;
    }

}
