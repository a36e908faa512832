/*
 * Picks one random exit ad from Store and shows it in a dialog, but only if its cached image
 * decodes. Tapping the image records a click and starts a download through DownloadReceiver. The
 * close button only records the close. checkAds just sends request type 132 to the given listener.
 */
package com.brinonix.sjztk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.util.Random;

public class ExitAds {
	public static final void checkAds(Context context,TaskListener listener) {
		Request request = RequestFactory.build(132);
		TransportOperator.getInstance(context).sendRequest(context, request,
				null, listener, 132);
	}
	/**
	 * Returns true only when a dialog was shown. It returns false when there are no stored ads,
	 * the ad is null, its package is already installed, or its image is missing. Only one random
	 * pick is tried, with no retry on another ad.
	 */
	public static boolean showExitAds(Activity activity){
		int size=Store.getExitAdsCount(activity);
		Random random = new Random();
		if(size>0){
			int seed = random.nextInt(size);
			Ads ads=Store.getExitAds(activity, seed);
			if(ads==null)
				return false;
			//check if already installed
			if(Store.isAlreadyInstalled(activity, ads.packageName)){
				return false;
			}
			return showExitAds(activity,ads);
		}
		// Reached only when size is zero or less, so this always returns false.
		return size>0;
	}
	
	private static boolean showExitAds(final Activity activity, final Ads ads) {
		final Dialog dialog = new Dialog(activity, R.style.MyDialog);
		View view = LayoutInflater.from(activity).inflate(
				R.layout.exit_ads_layout, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		ImageView btnClose= (ImageView) view.findViewById(R.id.cancel);
		// The image is read from cache/ads/<key>, where the key comes from AppUtils.getKey on the
		// image value. If that file is absent, decodeFile yields null and nothing is shown.
		String key=AppUtils.getKey(ads.image);
		if(key!=null){
			File webcache = new File(activity.getCacheDir(), "ads");
			File target = new File(webcache, key);
			Bitmap bm=null;
			try {
				bm = BitmapFactory
						.decodeFile(target.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(bm!=null){
				StatisticsUtils.showExitAds(activity, ads.title);
				imageView.setImageBitmap(bm);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed for either view first; the switch then picks the
						// statistic to record and whether to download.
						dialog.dismiss();
						switch (v.getId()) {
						case R.id.imageView:
							StatisticsUtils.clickExitAds(activity, ads.title);
							DownloadReceiver.downloadAndInstallApp(activity, ads.url, ads.title);
							break;
						case R.id.cancel:
							StatisticsUtils.closeExitAds(activity, ads.title);
							break;
						}
					}
				};
				imageView.setOnClickListener(listener);
				btnClose.setOnClickListener(listener);
				dialog.setContentView(view);
				// Touches outside the dialog do not close it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return true;
			}
		}
		return false;
	}
}
