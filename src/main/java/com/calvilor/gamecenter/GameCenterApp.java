/*
 * At process start, registers the Application with XposedApp and starts the UBC upload thread. It
 * also keeps digests of the current system Latin and Chinese font files, computed on request on a
 * background thread, for other code to read.
 */
package com.calvilor.gamecenter;

import android.app.Application;

import com.alrorio.font.x.utils.XposedApp;
import com.baidu.yi.sdk.ubc.client.UBCTransportThread;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.calvilor.gamecenter.utils.FontUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameCenterApp extends Application {
	/**
	 * volatile because the background thread writes these fields while other threads read them;
	 * each stays null until that thread finishes, or when its file can't be read.
	 */
	private volatile String mEnFontMD5;
	private volatile String mZhFontMD5;

	@Override
	public void onCreate() {
		super.onCreate();
		XposedApp.setApp(this);
		UBCTransportThread.getInstance(this).start();
	}

	/**
	 * Computes, off the main thread, the MD5 of the current system Latin and Chinese fonts.
	 */
	public void updateCurrentFontFilesMD5() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mEnFontMD5 = fileMD5(FontUtils.getSystemEnFontPath());
				mZhFontMD5 = fileMD5(FontUtils.getSystemZhFontPath());
			}
		}).start();
	}

	private static String fileMD5(String path) {
		File file = new File(path);
		// A missing path or a directory gives null instead of an exception.
		if (!file.isFile()) {
			return null;
		}
		// The whole font file is read into memory before hashing.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			FontUtils.copy(in, out);
			return BytesUtil.toMD5(out.toByteArray());
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getCurrentEnFontMD5() {
		return mEnFontMD5;
	}

	public String getCurrentZhFontMD5() {
		return mZhFontMD5;
	}
}
