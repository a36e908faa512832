/*
 * Handles the app's packages and fonts. Static helpers turn a download URL into a local APK name,
 * probe numbered copies in the app directory to decide whether a download is done, start
 * downloads, and hand files to the system installer through a VIEW intent. A single shared
 * instance from instance() holds the application context, a static list of packages being
 * installed, and font state filled by setFontData. Font work runs in order: setFontData fills the
 * paths, unzipFontFile extracts the files and returns a code, and copyFontFiles uses that code to
 * pick what to copy. unzip extracts an archive and skips entries that resolve outside the target.
 */
package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.ui.DialogActivity;
import com.brinonix.sjztk.DownloadReceiver;
import com.brinonix.sjztk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class PackageUtils {

    private static final String TAG = "PackageUtils";
    /**
     * Marker for redirect links. When a URL has no .apk suffix, getFileName uses the text after
     * this marker as the file name.
     */
    public static final String DOURL = "rout.php?durl=";
    
    public static final String APK_EXT = ".apk";

    /**
     * 
     * @param context
     * @param packageName:应用程序的包名，比如笑话：cn.cy.jokes
     * @return 返回包名的启动类
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
      
        PackageManager manager=context.getPackageManager();
        
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity, so check the result before passing it to launchApp.
        return manager.getLaunchIntentForPackage(packageName);
    }
    

    public static void launchApp(Activity activity,Intent launchIntent){		
    	activity.startActivity(launchIntent);   
 }


	/**
	 * Walks name.apk, name-1.apk, name-2.apk and so on, and installs the first copy whose length
	 * reaches the expected size. The walk stops at the first index with no file, and nothing
	 * happens if no copy qualifies. Example: size 500, name.apk is 100 bytes and name-1.apk is 500
	 * bytes, so name-1.apk is installed.
	 */
	public static void installApp(Activity activity, AppItemInfo appItem) {
		String downloadUrl = appItem.getDownloadurl();
		if (!TextUtils.isEmpty(downloadUrl)) {
			long size = appItem.getSize();
			String name = getFileName(downloadUrl);
			File dir = FontUtils.getAppPathDir(activity);
			int index = 0;
			File file = new File(dir, name + APK_EXT);
			while(file.exists()){
				if(file.length() >= size) {
					installApp(activity, file);
					return;
				}
				index++;
				file = new File(dir, name + "-" + index + APK_EXT);
			}
		}
	}

    public static void installApp(Activity activity,File apkFile) {
    	Logger.d(TAG, "install with intent");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 与正常安装不同，使用此标记来运行该程序
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");

		Logger.d(TAG, "apk uri:" + Uri.fromFile(apkFile));

		activity.startActivity(intent);
    }

	/**
	 * Probes the same numbered copies as installApp but only reports the result. It returns false
	 * for an empty URL or when no existing copy reaches the size.
	 */
	public static boolean downloadFinised(Activity activity, AppItemInfo appItem) {
		String downloadUrl = appItem.getDownloadurl();
		if (!TextUtils.isEmpty(downloadUrl)) {
			long size = appItem.getSize();
			String name = getFileName(downloadUrl);
			File dir = FontUtils.getAppPathDir(activity);
			int index = 0;
			File file = new File(dir, name + APK_EXT);
			while(file.exists()){
				if(file.length() >= size) {
					return true;
				}
				index++;
				file = new File(dir, name + "-" + index + APK_EXT);
			}
		}
		return false;
	}

    /**
     * Takes the text after the last slash and before the last .apk. Example: "h/x/game.apk" gives
     * "game". Without .apk but with the marker, the name runs from the marker to the end:
     * "h/rout.php?durl=abc" gives "abc". If .apk comes before the last slash, or is absent without
     * the marker, the name runs to the end: "h/a.apk/v2" gives "v2".
     */
    private static String getFileName(String downloadUrl){
	    	int begin = downloadUrl.lastIndexOf("/") + 1;
			int end = downloadUrl.lastIndexOf(APK_EXT);
			if(end < 0 && downloadUrl.contains(DOURL)) {
				begin = downloadUrl.lastIndexOf(DOURL) + DOURL.length();
				end = downloadUrl.length();
			} else if(end < begin) {
				end = downloadUrl.length();
			}
			return downloadUrl.substring(begin, end);
    }

    /**
     * Picks the first name in the name.apk, name-1.apk sequence that does not exist yet, so an
     * existing copy is never overwritten. The absolute path then goes to the download receiver.
     */
    public static void downloadApp(Activity activity, AppItemInfo appItem) {
    	String url = appItem.getDownloadurl();
    	if (!TextUtils.isEmpty(url)) {
    		long size = appItem.getSize();
			String name = getFileName(url);
			File dir = FontUtils.getAppPathDir(activity);
			int index = 0;
			File file = new File(dir, name + APK_EXT);
			while(file.exists()){
				index++;
				file = new File(dir, name + "-" + index + APK_EXT);
			}
    		DownloadReceiver.downloadAndInstallApp(activity, url, appItem.getSname(), file.getAbsolutePath());
    	}
    }

    private static final String INSTALL_SOURCE = "GameCenter";

    private static final long TIMEOUT_INTERVAL = 3 * 60 * 1000; // 3 min
    
    /** 应用安装成功 */
    private static final int INSTALL_SUCCESS = 1;
    
    private static final int INSTALL_REPLACE_EXISTING = 2;
    
    private static final int INSTALL_ALLOW_DOWNGRADE = 128;

    private static final int DELETE_SUCCEEDED = 1;
    
    /**
     * installPackage and installFont return INSTALL_SUCCEED on success and -1 on every failure.
     * The other codes are not produced by these methods.
     */
    public static final int INSTALL_INSUFFICIENT_STORAGE = 1;
    public static final int INSTALL_INVALID_PACKAGE = 2;
    public static final int INSTALL_INTERNAL_ERROR = 3;
    public static final int INSTALL_SUCCEED = 0;

    // Private constructor to prevent instantiation
    private PackageUtils(Context context) {
        // Only instance() calls this, and it passes the application context.
        mContext = context;
    }
 
    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    /**
     * A system app that has been updated carries this flag instead of only FLAG_SYSTEM.
     */
    public static boolean isSystemUpdateApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
    
    /**
     * Returns true only if a fixed package is installed. A missing package throws
     * NameNotFoundException, which leaves info null.
     */
    public static boolean isYiPlatform(Context c) {
    	PackageManager pm = c.getPackageManager();
        ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo("com.baidu.bsf.system", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return (info != null);
    }
    
    public static boolean isSystemApp(Context c) {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        	Logger.d(TAG, "" + ex);
        }
        // Both flags are checked so that an updated system build still counts. A failed lookup of
        // this app's own package yields false.
        if ((info != null) && (isSystemApp(info) || isSystemUpdateApp(info))) {
            return true;
        } else {
            return false;
        }
    }


        public boolean unInstallPackage(String packageName, int flags) {
        	return true;
        }

/**
 * 内置存储空间是否充足
 */        
        private boolean storageSufficient() {
        	
        	long availSize = AppUtils.getAvailableInternalMemorySize();
        	long totalSize = AppUtils.getTotalInternalMemorySize();
        	Log.e(TAG, "storageInsufficient, availSize = " + availSize + ", totalSize = " + totalSize
        			+ ", 500MB = " + 500 * 1024 * 1024 + ", totalSize / 10 = " + totalSize / 10);
        	
        	// The threshold is the smaller of 60 MB and a tenth of total internal storage.
        	// Example: 32 GB total makes the tenth 3.2 GB, so the base is 60 MB. With 400 MB
        	// total, the base is 40 MB.
        	long base = Math.min(60 * 1024 * 1024, totalSize / 10);
        			
        	return availSize > base;
        }


/**
 * 安装apk
 * @param pkgPath
 * @param pkgName
 * @param versionCode
 * @return 返回状态码
 */
        public int installPackage(String pkgPath, String pkgName, int versionCode) {
        	// Returns -1 for a null path, a missing file or low storage. The last two also show a
        	// toast, and low storage also records a statistic and opens DialogActivity.
        	Logger.d(TAG, "installPackage, pkgPath = " + pkgPath);
        	int resultCode = -1;
        	if (pkgPath != null) {
        		File file = new File(pkgPath);
        		if (!file.exists()) {
        			Toast.makeText(mContext, R.string.apk_not_exist, Toast.LENGTH_SHORT).show();
        		} else {
        			if (!storageSufficient()) {
                  StatisticsUtils.passInstallAsStorageLess(mContext, pkgName, versionCode);
                  Toast.makeText(mContext, R.string.install_fail_as_storage, Toast.LENGTH_LONG).show();
    
                  Intent it = new Intent(mContext, DialogActivity.class);
                  it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mContext.startActivity(it);
    
                  
        			} else {
        				
        				   Logger.d(TAG, "install with intent");
        	               Intent intent = new Intent(Intent.ACTION_VIEW);
        	              
        	               // 与正常安装不同，使用此标记来运行该程序
        	               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	               intent.setDataAndType(Uri.fromFile(new File(pkgPath)), "application/vnd.android.package-archive");
        	       
        	               Logger.d(TAG, "apk uri:" + Uri.fromFile(new File(pkgPath)));
        	       
        	               mContext.startActivity(intent);
        	               // Success means only that the installer screen was started, not that
        	               // installation finished.
        	               resultCode = INSTALL_SUCCEED;
        			}
        		}
        	}
        	return resultCode;
        }



    private PackageInfo getPackageInfo(Uri packageURI) {
        final String archiveFilePath = packageURI.getPath();
        Logger.d(TAG, "package path: " + archiveFilePath);
        // Reads the package info of an archive on disk without installing it. The call returns
        // null if the archive cannot be parsed.
        PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(archiveFilePath,
                0);
        return packageInfo;
    }

    

        /**
         * Static, so it is shared by the whole process. It is changed only inside the synchronized
         * start and end methods of the single instance.
         */
        private static ArrayList<String> mInstallingPackages = new ArrayList<String>();

        public synchronized boolean startInstallGame(String packageName) {
            Log.d(TAG, "startInstallGame, packageName = " + packageName);
            // Works as a per-package guard: a second start for the same name returns false until
            // endInstallGame removes it.
            if (mInstallingPackages.contains(packageName)) {
                Logger.d(TAG, packageName + " is already in the installing list.");
                return false;
            } else {
                mInstallingPackages.add(packageName);
                return true;
            }
        }

        public synchronized void endInstallGame(String packageName) {
            if (mInstallingPackages.contains(packageName)) {
                mInstallingPackages.remove(packageName);
            } else {
                Logger.d(TAG, packageName + " is not in the installing list.");
            }
        }

    

        public void cleanCriticalAll() {
            // 清理后台程序
            try {
                // Looks up a system process-manager class and its no-argument cleanCriticalAll
                // method by reflection. If either lookup throws, the broadcast below is never
                // sent.
                Class<?> factoryclass = Class.forName("com.baidu.security.sysop.YiProcessManager");
                factoryclass.getMethod("cleanCriticalAll", (Class<?>[]) null);
            } catch (Throwable e) {
                System.err.println(e);
                return;
            }

            Intent intent = new Intent("com.baidu.sysutils.action.CLEANMEM");
            // 设置保护应用，填写包名，多个应用以;号分隔
            intent.putExtra("lockapp", mContext.getPackageName());
            mContext.sendBroadcast(intent);
            Logger.d(TAG, "cleanCriticalAll before start a game");
        }
        
        private BaseAppListAdapter.RankAppInfo mInfo;
        
        public BaseAppListAdapter.RankAppInfo getRankAppInfo(){
        	return mInfo;
        }
        
        private String mApkPath;
        
        private String mFontType;
        public String getFontType() {
        	return mFontType;
        }
        private int mFontSize;
        
        private String mEnFontPath;
        
        public String getZhFontPath() {
			return mZhFontPath;
		}
        
        private String mZhFontPath;
        
        /**
         * A .ttf path is used as-is for both languages. Any other path gets two target names in
         * the downloads directory for size, built from FontUtils.getFontFileName with -en.ttf and
         * -zh.ttf suffixes. Call this before unzipFontFile or copyFontFiles, because both read
         * these fields.
         */
        public void setFontData(BaseAppListAdapter.RankAppInfo info, String apkPath, int size, String fontType){
        	mInfo = info;
        	mApkPath = apkPath;
        	mFontSize = size;
        	mFontType = fontType;
        	if(apkPath.endsWith(".ttf")){
        		mZhFontPath = apkPath;
        		mEnFontPath = apkPath;
        	}else{
	        	File dir = Helpers.getDownloadsDir(mContext, size);
	        	String fileName = FontUtils.getFontFileName(apkPath);
	        	mEnFontPath = dir.getAbsolutePath() + File.separator + fileName + "-en.ttf";
	            mZhFontPath = dir.getAbsolutePath() + File.separator + fileName + "-zh.ttf";
        	}
        }
        
        public boolean isDefaultFont(){
        	return FontUtils.DEFAULT_BAK_FONT_PATH.equals(mApkPath);
        }
        
        /**
         * Return codes: -100 when the default font's backups are under 50 bytes. -1 when the path
         * is empty, a non-default archive is missing, or storage is low. -2 when extraction
         * throws. 0 otherwise, including a bare .ttf path, which needs no extraction. A null path
         * reaches the isEmpty branch and gives -1.
         */
        public int unzipFontFile() {
        	int resultCode = 0;
        	Logger.d(TAG, "installPackage, mApkPath = " + mApkPath);
        	if(isDefaultFont()) {
        		File fileEnBak = new File(FontUtils.EN_BAK_PATH);
        		File fileZhBak = new File(FontUtils.FALLBACK_BAK_PATH);
        		if(fileEnBak.length() < 50 || fileZhBak.length() < 50){
        			return -100;
        		}
        	}
        	if(TextUtils.isEmpty(mApkPath)){
        		resultCode = -1;
        	}else if(mApkPath.endsWith(".ttf")){
        		
        	}else{
	        	File file = new File(mApkPath);
	        	if (!file.exists()) {
	        		// A missing default archive is first recreated from the app's copy. Any other
	        		// missing archive ends with -1.
	        		if(isDefaultFont()){
	        			FontUtils.copyDefaultFontToSdcard(mContext);
	        		} else {
	        			return -1;
	        		}
	
	        	}
        		if (!storageSufficient()) {
	            	Intent it = new Intent(mContext, DialogActivity.class);
	                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                mContext.startActivity(it);
	                resultCode = -1;
        		} else if(!FontUtils.fileExist(mEnFontPath, mZhFontPath)){
        			if(isDefaultFont()){
        				FontUtils.unzipDefaultFontToSdcard(mContext);
        			}
            		try {
						FontUtils.unzip(mApkPath, mEnFontPath, mZhFontPath);
					} catch (IOException e) {
						e.printStackTrace();
						resultCode = -2;
					}
        		}

        	}
        	return resultCode;

        } 
      
        
        /**
         * Unlike unzipFontFile, this builds the target paths from downloadId rather than the
         * fields set by setFontData, and copies both files itself. Any exception during extraction
         * or copying leaves the result at -1.
         */
        public int installFont(String pkgPath, String pkgName, int downloadId) {
        	Logger.d(TAG, "installPackage, pkgPath = " + pkgPath);
        	int resultCode = -1;
        	File file = pkgPath != null ? new File(pkgPath) : null;
        	if (file != null && file.exists()) {
        		if (!storageSufficient()) {
        			StatisticsUtils.passInstallAsStorageLess(mContext, pkgName, 0);
                  Toast.makeText(mContext, R.string.install_fail_as_storage, Toast.LENGTH_LONG).show();
    
                  Intent it = new Intent(mContext, DialogActivity.class);
                  it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mContext.startActivity(it);
                  
        		} else {

        			File dir = Helpers.getDownloadsDir(mContext, downloadId);
        			String fileName = FontUtils.getFontFileName(pkgPath);
        			String enttf = dir.getAbsolutePath() + File.separator + fileName + "-en.ttf";
        			String zhttf = dir.getAbsolutePath() + File.separator + fileName + "-zh.ttf";
        			try {
        				if(!FontUtils.fileExist(enttf, zhttf)){
        					FontUtils.unzip(pkgPath, enttf, zhttf);
        				}	
            			// The non-short-circuit & runs both copies even if the English copy fails.
            			// Success still needs both to succeed.
            			if (FontUtils.copyEnFontFile(enttf) & FontUtils.copyZhFontFile(zhttf)) {
            				resultCode = INSTALL_SUCCEED;
            			}
					} catch (Exception e) {
						e.printStackTrace();
					}
        			}
        	}


        	return resultCode;

        } 
        
        /**
         * Backups are always made first. Code -100 restores from f.ttf in the app's files
         * directory and stores that path for getTempFontPath. Code 1 copies only the -en file and
         * code 2 only the -zh file. Code 0 and any other value copy both, and succeed only if both
         * copies do.
         */
        public boolean copyFontFiles(int resultCode){
        	boolean result = false;
        	FontUtils.backupFontFiles();
    		switch (resultCode) {
    		case -100:
    			mTempPath = mContext.getFilesDir().getAbsolutePath() + File.separator + "f.ttf";
    			result = FontUtils.restore(mTempPath);
    			break;
    		case 1:
    			result= FontUtils.copyEnFontFile(mEnFontPath);
    			break;
    		case 2:
    			result= FontUtils.copyZhFontFile(mZhFontPath);
    			break;
    		case 0:
			default:
				boolean resultEn = FontUtils.copyEnFontFile(mEnFontPath);
				boolean resultZh = FontUtils.copyZhFontFile(mZhFontPath);
				result = resultEn && resultZh;
				break;
			}
    		return result;
        }
        
        public String getTempFontPath(){
        	return mTempPath;
        }
        
        private String mTempPath;
    /**
     * An observer to get notified when installation is complete.
     */
        public interface PackageInstallListener {
            public void packageInstalled(long downloadId, String packageName, int returnCode);
        }

    // Our internal context
        private Context mContext;

        private PackageInstallListener mListener;

        private static PackageUtils mInstance = null;

        /**
         * Creates the instance once. Later calls ignore their context argument.
         */
        public static synchronized PackageUtils instance(Context context) {
            if (mInstance == null) {
                mInstance = new PackageUtils(context.getApplicationContext());
            }

            return mInstance;
        }
/**
 * 
 * @param src
 * @param location
 * @throws IOException
 * 把压缩包解压到本地
 */
        public static void unzip(String src, String location) throws IOException{
        	
            // Errors, including those from the path check, are logged and passed on to the caller.
            try {
                File f = new File(location);
                if(!f.isDirectory()) {
                    f.mkdirs();
                }
                ZipInputStream zin = new ZipInputStream(new FileInputStream(src));
                try {
                    ZipEntry ze = null;
                    while ((ze = zin.getNextEntry()) != null) {
                        // The path is plain concatenation, so location needs a trailing separator
                        // to land inside the directory. Example: "/d/out/" plus "a/b.txt" gives
                        // "/d/out/a/b.txt". Without the trailing slash, the entry name becomes a
                        // suffix of the last folder name.
                        String path = location + ze.getName();
                        if (!isInsideLocation(location, path)) {
                            Log.e(TAG, "Skip zip entry outside target: " + ze.getName());
                            continue;
                        }

                        if (ze.isDirectory()) {
                           File unzipFile = new File(path);
                           if(!unzipFile.isDirectory()) {
                               unzipFile.mkdirs();
                           }
                         }
                         else {
                            // Parent folders are created first, because zip files can list a file
                            // before, or without, its directory entry.
                            new File(path).getAbsoluteFile().getParentFile().mkdirs();
                            // Passing false truncates any existing file, so re-extraction
                            // overwrites it.
                            FileOutputStream fout = new FileOutputStream(path, false);
                             try {
                               // Copies one byte per call until read returns -1 at the end of the
                               // current entry.
                               for (int c = zin.read(); c != -1; c = zin.read()) {
                                  fout.write(c);
                               }
                               zin.closeEntry();
                             }
                               finally {
                                    fout.close();
                                }

                            }
                     }
                   }
               finally {
                   zin.close();
              }
            }
            catch (Exception e) {
                   Log.e(TAG, "Unzip exception", e);
                   throw e;
              }
           }

        private static boolean isInsideLocation(String location, String path) throws IOException {
            File baseDir = new File(location);
            // Without a trailing separator, the location acts as a prefix of file names, so the
            // base becomes its parent directory, matching how unzip concatenates. The method
            // returns false when there is no parent.
            if (!location.endsWith(File.separator) && !location.endsWith("/")) {
                baseDir = baseDir.getAbsoluteFile().getParentFile();
            }
            if (baseDir == null) {
                return false;
            }
            String basePath = baseDir.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. Example: base /d/out and entry
            // "../x" give /d/x, which is rejected.
            String target = new File(path).getCanonicalPath();
            if (target.equals(basePath)) {
                return true;
            }
            // Appending the separator keeps /d/outside from passing as a child of /d/out.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.startsWith(prefix);
        }
}
