/*
 * Checks through Store whether the app named by Utils.XPOSED_APP_NAME is installed, and tells the
 * user it is needed in a one-button dialog built on the Activity given to the constructor.
 */
package com.alrorio.font.x;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.Store;

/**
 * Per-app fonts need the Xposed framework.
 */
public class Installer {
	private final Activity mActivity;

	public Installer(Activity activity) {
		mActivity = activity;
	}

	public static boolean isXInstalled(Context ctx) {
		return Store.isAlreadyInstalled(ctx, Utils.XPOSED_APP_NAME);
	}

	public void showInstallerDialog() {
		CustomDialog dialog = new CustomDialog.Builder(mActivity).create();
		dialog.setTitle(R.string.xposed_title);
		dialog.setMessage(R.string.xposed_needed);
		dialog.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button only closes the dialog; nothing is installed or opened from here.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
