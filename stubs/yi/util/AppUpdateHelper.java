/*
 * Stand-in for the Yi platform's yi.util.AppUpdateHelper (a platform library no registry here
 * serves): the update info that the content server sends, and the MD5 of an installed apk.
 */
package yi.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class AppUpdateHelper {
    private static AppUpdateHelper sInstance;
    private final Context mContext;

    private AppUpdateHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppUpdateHelper instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdateHelper(context);
        }
        return sInstance;
    }

    /**
     * @return the lowercase hex MD5 of the installed apk of pkg, "" when it cannot be read
     */
    public String getApkMD5(String pkg) {
        try {
            String path = mContext.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    md5.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static class AppUpdateInfoExtra {
        public int mVersionCode;
        public String mVersionName;
        /** The full apk, or a GDiff patch of the installed apk when mIsPatch is 1. */
        public String mUrl;
        public String mDesc;
        /** Update level; 2 is forced. */
        public int mIsForce;
        public int mIsPatch;
        /** MD5 of the apk the patch applies to. */
        public String mOldApkMd5;
        public ArrayList<GuideMarket> mGuidemarkets;

        public static class GuideMarket {
            public String pkgname;
        }
    }
}
