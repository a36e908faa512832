package com.calvilor.gamecenter.downloads;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	public static boolean isExternalMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the folder, created, for the files of download id
	 */
	public static File getDownloadsDir(Context ctx, int id) {
		File dir = new File(ctx.getExternalFilesDir(null), "downloads" + File.separator + id);
		dir.mkdirs();
		return dir;
	}
}
