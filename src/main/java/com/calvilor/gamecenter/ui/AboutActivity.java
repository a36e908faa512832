/*
 * Shows the about screen, with the installed version label and links to a QQ group, a Tieba forum,
 * email and a notice page, and runs a manual self-update check. Tapping the version label starts a
 * background thread that fetches update info into mInfo, then sends a message to MyHandler on the
 * main thread, which either builds the update dialog or shows a "newest version" toast. The dialog
 * is given the two inner listeners. When a matching download finishes, updateSelf either hands the
 * downloaded APK to the package installer or first rebuilds a full APK from the installed one plus
 * a patch. mIsSelfInFront, kept by onResume and onPause, decides whether the dialog is actually
 * shown.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.brinonix.sjztk.NoticeActivity;
import com.brinonix.sjztk.R;

import java.io.File;
import java.io.IOException;

import yi.util.AppUpdateHelper;
import yi.util.gdiff.GDiffPatcher;

/**
 * The activity is the click listener for all five views wired up in onCreate, and onClick
 * dispatches on the view id.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "AboutActivity";
    /**
     * Replaced each time showUpdateWindow runs and null until then; both download listeners read
     * it to push progress.
     */
    private AppUtils.UpdateDialog mUpdateDialog;
    private DownladStateChangeListener mDowloadStateChangeListener;
    private DownloadProgressListener mDowloadProgressListener;
    /**
     * Written by the check thread and read later by updateSelf and showUpdateWindow; null before a
     * check or when the check found no update.
     */
    private AppUpdateHelper.AppUpdateInfoExtra mInfo;
    private PopupWindow mCheckingDialog;
    /**
     * Created in onCreate on the main thread, so messages and runnables posted from the check
     * thread run on the UI thread.
     */
    public MyHandler mHandler;
    private DownloadMgrImpl mDownloadMgr;
    /**
     * True only between onResume and onPause; showUpdateWindow uses it to skip showing the dialog
     * while the screen is in the background.
     */
    private boolean mIsSelfInFront = false;
    /**
     * Message codes handled in MyHandler.handleMessage; the value 1 is not used by this class.
     */
    public static final int MSG_CODE_APP_UPDATE_INF_GOT = 0;
    public static final int MSG_CODE_APP_NO_UPDATE_INF = 2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        // Must be created before any click can reach menuCheckUpdate, which posts through
        // mHandler.
        mHandler = new MyHandler(this);
        setupActionBar();

        TextView version = (TextView)findViewById(R.id.version);
        PackageManager pm = getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the label keeps its layout text but is still clickable
            // below.
            version.setText(getString(R.string.about_check_update,pkgInfo.versionName));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        version.setOnClickListener(this);
        findViewById(R.id.tieba).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
        findViewById(R.id.notice).setOnClickListener(this);
    }

    public void onResume() {
        super.onResume();
        mIsSelfInFront = true;
        StatisticsUtils.onResume(this);
    }

    public void onPause() {
        super.onPause();
        mIsSelfInFront = false;
        StatisticsUtils.onPause(this);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.version:
            menuCheckUpdate();
            break;
        case R.id.qq: {
            String qqGroupUrl = Store.getQQUrl(this);
            joinQQGroup(qqGroupUrl);
            break;
        }
        case R.id.tieba:
            openTieba();
            break;
        case R.id.email:
            openEmail();
            break;
        case R.id.notice:
        	// Last case in the switch, so it needs no break.
        	Intent intent = new Intent(this,NoticeActivity.class);
        	startActivity(intent);
        }
    }
    ////////////////////////////////////////////////////
    // join QQ group
    public boolean joinQQGroup(String key) {
        boolean flag = true;
        Intent intent = new Intent();
        // The key is appended as-is to the end of the fixed deep-link URL, after the already
        // percent-encoded query.
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.qq_group_fail_tips, Toast.LENGTH_LONG).show();
            flag = false;
        }
        return flag;
    }
    
    private void openEmail()
    {
        Intent intent = new Intent(Intent.ACTION_SEND); 
        intent.setType("text/plain"); 
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.email)});
        // Unlike the other link handlers, this start is not wrapped, so a device with no handler
        // for ACTION_SEND is not caught here.
        startActivity(intent);
    }

    private void openTieba() {
        try{
            Intent it = new Intent();
            // Targets the forum activity by explicit component and passes the forum name as the
            // "name" extra; if that component is missing, startActivity throws and the browser
            // fallback below runs.
            it.setPackage("com.baidu.tieba");
            it.setClassName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity");
            it.putExtra("name", "字体控");//the forum name
            startActivity(it);
        } catch (Exception e) {
            // Tieba app not available, open the forum in a browser
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse(MainActivity.TIEBA));
            startActivity(it);
        }
    }

    private AppUtils.UpdateDialog showUpdateWindow(int level) {
        // The level is mInfo.mIsForce, carried in msg.arg1 from menuCheckUpdate.
        Log.d(TAG, "showUpdateWindow, level = " + level + ", mIsSelfInFront = " + mIsSelfInFront);
        mDowloadStateChangeListener = new DownladStateChangeListener();
        mDowloadProgressListener = new DownloadProgressListener();
        // The dialog and new listener instances are built even when the screen is in the
        // background, so the listeners can still drive a later install.
        mUpdateDialog = AppUtils.getUpdateDlg(this, mInfo, level, mDowloadStateChangeListener,
                mDowloadProgressListener);
        if (mIsSelfInFront) {
            // The show time is recorded only when the dialog is really displayed.
            Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
            mUpdateDialog.show();
        }
        return mUpdateDialog;
    }

    
    public void menuCheckUpdate() 
    {
        // Runs on the main thread from onClick; the popup is on screen before the worker thread
        // starts.
        showCheckingWindow();
        new Thread(new Runnable() {
            public void run() {
                // The update check runs off the UI thread, and mInfo is assigned from this worker
                // thread.
                mInfo = AppUtils.checkGameCenterUpdate(AboutActivity.this, false);
                StatisticsUtils.settingsItemCheckUpate(AboutActivity.this, (mInfo != null));
                // Posted before the result message on the same handler, so the checking popup is
                // dismissed before the update dialog or toast appears.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCheckingDialog != null) {
                            Logger.d(TAG, "dismiss Check dlg");
                            mCheckingDialog.dismiss();
                        }
                    }
                });
                if (mInfo != null) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
                    // arg1 carries the force flag through to showUpdateWindow as its level.
                    msg.arg1 = mInfo.mIsForce;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MSG_CODE_APP_NO_UPDATE_INF);
                }
            }
        }).start();
    }
    
    
    
    /**
     * Called from the download state listener with the downloaded file's path. mIsPatch 0 means a
     * full APK and 1 means a patch; any other value, or a null mInfo, does nothing.
     */
    private void updateSelf(final String path) {
        if (mInfo != null) {
            Log.d(TAG, "updateSelf, mInfo.mIsPatch = " + mInfo.mIsPatch);
            if (mInfo.mIsPatch == 0) {
                Log.d(TAG, "update file is not a patch");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // NEW_TASK lets the installer run independently, since this activity finishes
                // right after.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(path)),
                        "application/vnd.android.package-archive");
                Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
                startActivity(intent);
                finish();
            } else if (mInfo.mIsPatch == 1) {
                Log.d(TAG, "get a update patch");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = AboutActivity.this;
                        String pkgName = ctx.getPackageName();
                        // The patch only fits the APK it was built against, so the installed APK's
                        // MD5 must equal mOldApkMd5; on a mismatch only a warning is logged and
                        // nothing is installed.
                        String md5 = AppUpdateHelper.instance(ctx).getApkMD5(pkgName);
                        if (!md5.equals(mInfo.mOldApkMd5)) {
                            Log.w(TAG, "apk md5 is not equal that in update info!");
                        } else {
                            File patch = new File(path);
                            GDiffPatcher patcher = new GDiffPatcher();
                            PackageManager pm = ctx.getPackageManager();
                            PackageInfo packageInfo = null;
                            try {
                                // The package info is needed only for the installed APK's path and
                                // the package name used for the output file.
                                packageInfo = pm.getPackageInfo(getPackageName(),
                                        PackageManager.GET_SIGNATURES);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (packageInfo != null) {
                                // apply the patch to the installed apk, writing the result next to the patch file
                                String srcPath = packageInfo.applicationInfo.publicSourceDir;
                                File src = new File(srcPath);
                                // Example: a patch at /d/u.patch for package p gives the target
                                // /d/p.apk, next to the patch.
                                String targetPath = new File(path).getParent() + File.separator + packageInfo.packageName + ".apk";
                                Log.d(TAG, "path merge target path:" + targetPath);
                                File dest = new File(targetPath);
                                // An existing target file counts as ready; otherwise it is
                                // created, and a failed creation leaves isCreate false.
                                boolean isCreate = dest.exists();
                                if (!isCreate) {
                                    try {
                                        isCreate = dest.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // If the target could not be created, or either input file is
                                // missing, nothing happens and no error is shown.
                                if (isCreate && src.exists() && patch.exists()) {
                                    try {
                                        patcher.patch(src, patch, dest);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A failed patch returns before the installer is launched,
                                        // leaving whatever was written to dest in place.
                                        return;
                                    }

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(dest),
                                            "application/vnd.android.package-archive");
                                    Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }
    

    @SuppressLint("InflateParams")
    private PopupWindow showCheckingWindow() {
        Logger.d(TAG, "showCheckingWindow");
        View contentView;

        LayoutInflater inflater = LayoutInflater.from(this);
        contentView = inflater.inflate(R.layout.pop_checking_dialog, null);
        mCheckingDialog = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Created focusable (the true argument) and not dismissed by outside touches, so it stays
        // up until the check finishes.
        mCheckingDialog.setOutsideTouchable(false);
        mCheckingDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return mCheckingDialog;
    }
    
    /**
     * Reacts only to the FINISH state of downloads whose package name equals this app's own or the
     * stored recommended-market package; other states and other packages are ignored. On a match
     * it fills the dialog's progress to 100 and starts updateSelf with the downloaded file.
     */
    public class DownladStateChangeListener implements DownloadMgr.OnStateChangeListener{
        @Override
        public void onStateChanged(long downloadId, DownloadMgr.Download download) {
            if (download != null)
            {
                DownloadMgr.Download.DownloadState state = download.getState();
                Log.d(TAG, "onStateChanged, downloadId = " + downloadId + ", state = " + state);
                boolean isSelfDownload = false;
                boolean isRecMarketDownload = false;
                if (download.mRankAppInfo != null && download.mRankAppInfo.packageName != null
                        && download.mRankAppInfo.packageName.equals(getPackageName())) {
                    isSelfDownload = true;
                }
                if (download.mRankAppInfo != null
                        && download.mRankAppInfo.packageName != null
                        && download.mRankAppInfo.packageName.equals(Store
                                .getRecMarketPkgName(getApplicationContext()))) {
                    isRecMarketDownload = true;
                }
                if (state == DownloadMgr.Download.DownloadState.FINISH
                        && (isSelfDownload || isRecMarketDownload)) {
                    if (mUpdateDialog != null) {
                        mUpdateDialog.setProgress(100);
                    }
                    String path = download.getDownloadFileName();
                    updateSelf(path);
                } 
            }                
        }
    }
    
    /**
     * Progress for other downloads is ignored: the dialog is updated only when the id matches the
     * download the dialog started.
     */
    public class DownloadProgressListener implements DownloadMgr.OnProgressChangeListener{
        @Override
        public void onProgressChanged(long downloadId, int percentage) {
            if (mUpdateDialog != null) {
                Log.d(TAG, "onProgressChanged, downloadId = " + downloadId
                        + ", percentage = " + percentage);
                if (downloadId == mUpdateDialog.mDownloadId) {
                    mUpdateDialog.setProgress(percentage);
                }
            }
            
        }
    }
    
    /**
     * A static nested class that keeps an explicit activity reference, set once in the
     * constructor, instead of an implicit outer one.
     */
    public static class MyHandler extends Handler 

    {
        
        private AboutActivity mActivity;

        public MyHandler(AboutActivity activity)

        {

            mActivity = activity;

        }

        

        @Override

        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch(msg.what){
            case MSG_CODE_APP_UPDATE_INF_GOT:
                // The force level from arg1 is passed straight through as the dialog level.
                int level = msg.arg1;
                mActivity.showUpdateWindow(level);
                break;
            case MSG_CODE_APP_NO_UPDATE_INF:
                // Reached when the check returned null, meaning no update is available.
                Toast.makeText(mActivity, R.string.update_loading_toast_newest, Toast.LENGTH_SHORT).show();
                break;
            }
            
        }

    }
}
