package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.alrorio.font.x.utils.XposedApp;
import com.brinonix.sjztk.R;
import com.brinonix.sjztk.ToolsActivity;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.model.RootInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Font files: the system's Latin and Chinese fonts, their backups, and font archives.
 */
public class FontUtils {
	private static final String TAG = "FontUtils";
	/** The system's Latin font, in the system fonts folder. */
	public static final String EN_FONT_NAME = "DroidSans.ttf";
	/** The system's Chinese font, in the system fonts folder. */
	public static final String ZH_FONT_NAME = "DroidSansFallback.ttf";

	private static final String BAK_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "sjztk" + File.separator + "backup";
	public static final String EN_BAK_PATH = BAK_DIR + File.separator + EN_FONT_NAME;
	public static final String FALLBACK_BAK_PATH = BAK_DIR + File.separator + ZH_FONT_NAME;
	/** Archive of the backed-up default fonts. */
	public static final String DEFAULT_BAK_FONT_PATH = BAK_DIR + File.separator + "default.zip";

	/**
	 * @return the system fonts folder, a setting
	 */
	public static String getSystemFontDir() {
		return SystemProperties.get("com.calvilor.font.dir", "/system/fonts");
	}

	public static String getSystemEnFontPath() {
		return getSystemFontDir() + File.separator + EN_FONT_NAME;
	}

	public static String getSystemZhFontPath() {
		return getSystemFontDir() + File.separator + ZH_FONT_NAME;
	}

	/**
	 * @return the folder, created, for downloaded apks
	 */
	public static File getAppPathDir(Context ctx) {
		File dir = new File(ctx.getExternalFilesDir(null), "apps");
		dir.mkdirs();
		return dir;
	}

	/**
	 * @return the file name of path without its extension
	 */
	public static String getFontFileName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static boolean fileExist(String path1, String path2) {
		return new File(path1).exists() && new File(path2).exists();
	}

	/**
	 * Writes the archive's fonts: the entry named like the system's Chinese font to zhPath, any
	 * other .ttf to enPath. One .ttf serves both.
	 */
	public static void unzip(String archive, String enPath, String zhPath) throws IOException {
		boolean en = false;
		boolean zh = false;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
		try {
			for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || !name.toLowerCase().endsWith(".ttf")) {
					continue;
				}
				boolean isZh = name.equalsIgnoreCase(ZH_FONT_NAME);
				write(zin, isZh ? zhPath : enPath);
				en |= !isZh;
				zh |= isZh;
			}
		} finally {
			zin.close();
		}
		if (!en && !zh) {
			throw new IOException("no font in " + archive);
		}
		if (!zh) {
			copyFile(enPath, zhPath);
		} else if (!en) {
			copyFile(zhPath, enPath);
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}

	private static void write(InputStream in, String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	private static boolean copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				write(in, to);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "copy " + from + " failed: " + e);
			return false;
		}
	}

	public static boolean copyEnFontFile(String path) {
		return copyToSystem(path, getSystemEnFontPath());
	}

	public static boolean copyZhFontFile(String path) {
		return copyToSystem(path, getSystemZhFontPath());
	}

	/**
	 * Copies a font over a system font through a root shell.
	 */
	private static boolean copyToSystem(String path, String systemPath) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		String cmd = "cp '" + path + "' '" + systemPath + "' && chmod 644 '" + systemPath + "'";
		try {
			Process su = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
			return su.waitFor() == 0;
		} catch (Exception e) {
			Log.w(TAG, "root copy to " + systemPath + " failed: " + e);
			return false;
		}
	}

	/**
	 * Backs up the system fonts once, before any font replaces them.
	 */
	public static void backupFontFiles() {
		Context ctx = XposedApp.getInstance();
		if (!Store.isDefaultFontBackuped(ctx) && copyFile(getSystemEnFontPath(), EN_BAK_PATH)
				&& copyFile(getSystemZhFontPath(), FALLBACK_BAK_PATH)) {
			Store.setDefaultFontBackuped(ctx);
		}
	}

	/**
	 * Puts the font at path over both system fonts.
	 */
	public static boolean restore(String path) {
		boolean en = copyEnFontFile(path);
		boolean zh = copyZhFontFile(path);
		return en && zh;
	}

	/**
	 * Builds the archive of the backed-up default fonts.
	 */
	public static void copyDefaultFontToSdcard(Context ctx) {
		try {
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(DEFAULT_BAK_FONT_PATH));
			try {
				String[] names = { EN_FONT_NAME, ZH_FONT_NAME };
				String[] paths = { EN_BAK_PATH, FALLBACK_BAK_PATH };
				for (int i = 0; i < names.length; i++) {
					zout.putNextEntry(new ZipEntry(names[i]));
					InputStream in = new FileInputStream(paths[i]);
					try {
						copy(in, zout);
					} finally {
						in.close();
					}
					zout.closeEntry();
				}
			} finally {
				zout.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "copyDefaultFontToSdcard: " + e);
		}
	}

	/**
	 * Restores the backups from the archive of the default fonts.
	 */
	public static void unzipDefaultFontToSdcard(Context ctx) {
		try {
			unzip(DEFAULT_BAK_FONT_PATH, EN_BAK_PATH, FALLBACK_BAK_PATH);
		} catch (IOException e) {
			Log.w(TAG, "unzipDefaultFontToSdcard: " + e);
		}
	}

	/**
	 * Shows the stored root tips; going on opens the tools.
	 */
	public static void showInstallRootDialog(final Activity activity) {
		RootInfo info = Store.getRootTips(activity);
		CustomDialog dialog = new CustomDialog.Builder(activity).create();
		dialog.setTitle(TextUtils.isEmpty(info.title) ? activity.getString(R.string.root_tips_title) : info.title);
		dialog.setMessage(TextUtils.isEmpty(info.adsText) ? activity.getString(R.string.root_tips_message)
				: info.adsText);
		dialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.startActivity(new Intent(activity, ToolsActivity.class));
			}
		});
		dialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
