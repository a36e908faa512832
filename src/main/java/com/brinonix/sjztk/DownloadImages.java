/*
 * Runs on the IntentService worker thread, one intent at a time, so the downloads never block the
 * main thread.
 */
package com.brinonix.sjztk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the exit ads' images as cacheDir/ads/<AppUtils.getKey(url)>, where ExitAds reads them.
 */
public class DownloadImages extends IntentService {
	private static final String TAG = "DownloadImages";

	public DownloadImages() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String[] images = intent.getStringArrayExtra("images_key");
		File dir = new File(getCacheDir(), "ads");
		dir.mkdirs();
		// A missing extra makes the loop run zero times.
		for (int i = 0; images != null && i < images.length; i++) {
			String key = AppUtils.getKey(images[i]);
			// A URL with no key is skipped, as there is no file name to store it under.
			if (key == null) {
				continue;
			}
			File target = new File(dir, key);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					HttpTask.download(images[i], null, out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "image " + images[i] + ": " + e);
				// A failed transfer leaves no partial file, so a reader never finds a truncated
				// image under that key.
				target.delete();
			}
		}
	}
}
