/*
 * Groups device and package helpers: storage sizes, network type, enabled state, a count of
 * downloaded apks that update installed apps, and this app's own update check.
 * checkGameCenterUpdate blocks on the network, so its caller chooses the thread. Its result feeds
 * UpdateDialog, which either hands off to a guide market or downloads the apk through DownloadMgr
 * and shows the percent progress in its message.
 */
package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.ui.MainActivity;

import java.io.File;

import yi.util.AppUpdateHelper;

public class AppUtils {
	private static final String TAG = "AppUtils";

	/**
	 * @return the cache file name of url (MD5 hex), null for an empty url
	 */
	public static String getKey(String url) {
		return TextUtils.isEmpty(url) ? null : BytesUtil.toMD5(url.getBytes());
	}

	public static void enableHdAcceIfCan(Activity activity) {
		// The window flag is set only from Honeycomb on; older releases are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	/**
	 * Counts the downloaded apks that are newer versions of installed packages.
	 */
	public static void checkPackageUpdate(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		int count = 0;
		File[] apks = FontUtils.getAppPathDir(ctx).listFiles();
		// A listing error gives null, which the loop treats as no files.
		for (int i = 0; apks != null && i < apks.length; i++) {
			PackageInfo archive = pm.getPackageArchiveInfo(apks[i].getPath(), 0);
			// Files the package manager cannot read as apks are skipped.
			if (archive == null) {
				continue;
			}
			try {
				// Only strictly newer versions count: an apk with versionCode 5 counts against an
				// installed 4 but not against a 5, and packages that are not installed fall into
				// the empty catch.
				if (archive.versionCode > pm.getPackageInfo(archive.packageName, 0).versionCode) {
					count++;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// The stored count is replaced on each run, so zero clears an earlier count.
		Store.setPackageUpdateCount(ctx, count);
	}

	/**
	 * @return the active network's type name, "none" without one
	 */
	public static String getNetworkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? "none" : info.getTypeName();
	}

	/**
	 * @return true when pkg is disabled or not installed
	 */
	public static boolean pkgDisabled(PackageManager pm, String pkg) {
		try {
			return !pm.getApplicationInfo(pkg, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Block count times block size, in long: 250000 free blocks of 4096 bytes gives 1024000000
		// bytes.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	/**
	 * Asks the content server for this app's update; blocks.
	 * 
	 * @param auto true for the check at start, false when the user asks
	 * @return the update when the server has a newer version, else null
	 */
	public static AppUpdateHelper.AppUpdateInfoExtra checkGameCenterUpdate(Context ctx, boolean auto) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			Request request = RequestFactory.build(RequestFactory.REQ_APP_UPDATE);
			request.addGetParameter("pkg", pi.packageName);
			request.addGetParameter("versioncode", String.valueOf(pi.versionCode));
			request.addGetParameter("auto", auto ? "1" : "0");
			// A null listener makes execute run right here with no main-thread posts, so this call
			// blocks until the answer arrives or a timeout hits.
			Response response = new HttpTask(request, null, null, 0).execute();
			// An empty list means the answer had no versioncode.
			if (!response.get_data().isEmpty()) {
				AppUpdateHelper.AppUpdateInfoExtra info = (AppUpdateHelper.AppUpdateInfoExtra) response
						.get_data().get(0);
				// An equal or older version gives null, even when the server sends update info.
				if (info.mVersionCode > pi.versionCode) {
					return info;
				}
			}
		} catch (Exception e) {
			// Every failure, from package lookup to network, parsing or a wrong element type, is
			// logged and reads as no update.
			Log.w(TAG, "checkGameCenterUpdate: " + e);
		}
		return null;
	}

	public static UpdateDialog getUpdateDlg(Activity activity, AppUpdateHelper.AppUpdateInfoExtra info,
			int level, DownloadMgr.OnStateChangeListener stateListener,
			DownloadMgr.OnProgressChangeListener progressListener) {
		return new UpdateDialog(activity, info, level, stateListener, progressListener);
	}

	/**
	 * Shows a new version; its update button opens a guide market when one is installed, else
	 * downloads the update and shows the progress. Level 2 (forced) cannot be cancelled.
	 */
	public static class UpdateDialog {
		public AlertDialog mDlg;
		/**
		 * -1 until update starts a download.
		 */
		public long mDownloadId = -1;
		/**
		 * Set once a download starts, so repeated taps do not start another.
		 */
		public boolean mDownloadInPrgress;

		private final Activity mActivity;
		private final AppUpdateHelper.AppUpdateInfoExtra mInfo;
		private final DownloadMgr.OnStateChangeListener mStateListener;
		private final DownloadMgr.OnProgressChangeListener mProgressListener;

		UpdateDialog(Activity activity, AppUpdateHelper.AppUpdateInfoExtra info, int level,
				DownloadMgr.OnStateChangeListener stateListener,
				DownloadMgr.OnProgressChangeListener progressListener) {
			mActivity = activity;
			mInfo = info;
			mStateListener = stateListener;
			mProgressListener = progressListener;
			// The positive button gets a null listener because show replaces it; the default one
			// would close the dialog on click.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.update_title, info.mVersionName))
					.setMessage(info.mDesc)
					.setPositiveButton(R.string.update_now, null);
			// Level 2 has no later button and ignores back, so the user cannot dismiss it.
			if (level == 2) {
				builder.setCancelable(false);
			} else {
				builder.setNegativeButton(R.string.update_later, null);
			}
			mDlg = builder.create();
		}

		public void show() {
			// getButton returns a button only once the dialog is shown, so the listener is swapped
			// after show.
			mDlg.show();
			// replaces the default listener so that the dialog stays to show the progress
			mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					update();
				}
			});
		}

		private void update() {
			AppUpdateHelper.AppUpdateInfoExtra.GuideMarket market = MainActivity.getUpdateGuideMarket(mActivity, mInfo);
			// A market is used only if one is found and opening it succeeds; otherwise the dialog
			// falls through to a direct download.
			if (market != null && MainActivity.updateFromMarket(mActivity, market.pkgname)) {
				dismiss();
				return;
			}
			if (mDownloadInPrgress) {
				return;
			}
			DownloadMgr mgr = DownloadMgrImpl.getInstance(mActivity);
			BaseAppListAdapter.RankAppInfo appInfo = new BaseAppListAdapter.RankAppInfo();
			appInfo.packageName = mActivity.getPackageName();
			// Both listeners are registered on the shared manager before the download starts, so
			// events from its start can reach them.
			mgr.registerOnStateChangeListener(mStateListener);
			mgr.registerOnProgressChangeListener(mProgressListener);
			mDownloadId = mgr.startDownload(mInfo.mUrl, appInfo);
			mDownloadInPrgress = true;
			// The message switches from the release notes to 0 percent at once.
			setProgress(0);
		}

		public boolean isShowing() {
			return mDlg.isShowing();
		}

		public void dismiss() {
			// Only the progress listener is removed from the manager before the dialog closes.
			DownloadMgrImpl.getInstance(mActivity).unRegisterOnProgressChangeListener(mProgressListener);
			mDlg.dismiss();
		}

		public void setProgress(int percent) {
			// Replaces the whole message; for example, 42 fills the update_downloading string with
			// 42.
			mDlg.setMessage(mActivity.getString(R.string.update_downloading, percent));
		}
	}
}
