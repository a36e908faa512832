/*
 * Queues APK downloads with the system DownloadManager and opens the package installer on the file
 * once a download finishes. downloadAndInstallApp builds a request with a destination file, a
 * title and a visible notification. onReceive handles the ACTION_DOWNLOAD_COMPLETE broadcast and
 * looks the finished id up in DownloadManager. For a successful download it records statistics
 * under the title given at enqueue time, read back through the cursor, then starts an ACTION_VIEW
 * intent for the APK.
 */
package com.brinonix.sjztk;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.utils.AdsStatisticUtil;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.io.File;
import java.util.UUID;

public class DownloadReceiver extends BroadcastReceiver {
	public static void downloadAndInstallApp(Activity activity, String url,
			String title) {
		downloadAndInstallApp(activity, url, title, null);
	}

	/**
	 * When fileName is null, the APK is saved under FontUtils.getAppPathDir with a random UUID
	 * name ending in ".apk". Otherwise fileName is used as the full path. If external media is not
	 * mounted, only a toast is shown and nothing is queued.
	 */
	public static void downloadAndInstallApp(Activity activity, String url,
			String title, String fileName) {
		if (!Helpers.isExternalMediaMounted()) {
			Toast.makeText(activity, R.string.sdcard_not_mounted,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, R.string.downloading_app_tips,
					Toast.LENGTH_LONG).show();
			File file = null;
			if (fileName != null) {
				file = new File(fileName);
			} else {
				File dir = FontUtils.getAppPathDir(activity);
				file = new File(dir, UUID.randomUUID() + ".apk");
			}
			DownloadManager downloadManager = (DownloadManager) activity
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription("\u4e0b\u8f7d\u4e2d...");
			Uri destUri = Uri.fromFile(file);
			request.setDestinationUri(destUri);
			// The notification visibility setting is only applied on Honeycomb and later, so older
			// versions skip this call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}
			request.setTitle(title);
			request.setVisibleInDownloadsUi(true);
			// enqueue can throw, for example when the system download manager is disabled. The
			// exception is caught and turned into a toast instead of a crash.
			try {
				downloadManager.enqueue(request);
			} catch (Exception e) {
				Toast.makeText(activity, R.string.download_manager_disabled,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// -1 is the default returned when the broadcast carries no download id.
			if (downloadId != -1) {
				DownloadManager downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				// Only a successful download reaches the installer. A failed download, or an id
				// with no row, just closes the cursor.
				if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
						== DownloadManager.STATUS_SUCCESSFUL) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String apkfileLocalUri = c.getString(columnIndex);
					if (!TextUtils.isEmpty(apkfileLocalUri)) {
						String title = c
								.getString(c
										.getColumnIndex(DownloadManager.COLUMN_TITLE));
						StatisticsUtils.installExitAds(context, title);
						AdsStatisticUtil.getInstance(context).submitAppDownloadSuccess(title);
						Intent install = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK is required because a receiver's context is not an Activity.
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setDataAndType(Uri.parse(apkfileLocalUri),
								"application/vnd.android.package-archive");
						context.startActivity(install);
					}
				}
				c.close();
			}
		}
	}

}
