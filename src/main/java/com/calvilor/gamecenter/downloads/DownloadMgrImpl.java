/*
 * A process-wide DownloadMgr: startDownload hands out increasing ids, picks a path in that id's
 * own folder, and streams the URL there on a new thread per download. Progress and the final
 * FINISH or FAILED state are posted to a main-thread Handler, so listeners always run on the UI
 * thread. The listener lists are copy-on-write, so registering or removing a listener during a
 * notification loop does not disturb that loop.
 */
package com.calvilor.gamecenter.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.network.HttpTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads each file on its own worker thread into Helpers.getDownloadsDir.
 */
public class DownloadMgrImpl implements DownloadMgr {
	private static final String TAG = "DownloadMgrImpl";
	private static DownloadMgrImpl sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<OnStateChangeListener> mStateListeners = new CopyOnWriteArrayList<OnStateChangeListener>();
	private final CopyOnWriteArrayList<OnProgressChangeListener> mProgressListeners = new CopyOnWriteArrayList<OnProgressChangeListener>();
	/**
	 * Only read and bumped inside the synchronized startDownload; ids start at 1 and are not
	 * reused within a process.
	 */
	private long mNextId = 1;

	private DownloadMgrImpl(Context context) {
		// The application context is kept so that the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized DownloadMgrImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadMgrImpl(context);
		}
		return sInstance;
	}

	@Override
	public void registerOnStateChangeListener(OnStateChangeListener listener) {
		// addIfAbsent keeps a listener from being called twice for one event.
		mStateListeners.addIfAbsent(listener);
	}

	@Override
	public void unRegisterOnStateChangeListener(OnStateChangeListener listener) {
		mStateListeners.remove(listener);
	}

	@Override
	public void registerOnProgressChangeListener(OnProgressChangeListener listener) {
		mProgressListeners.addIfAbsent(listener);
	}

	@Override
	public void unRegisterOnProgressChangeListener(OnProgressChangeListener listener) {
		mProgressListeners.remove(listener);
	}

	@Override
	public synchronized long startDownload(final String url, BaseAppListAdapter.RankAppInfo info) {
		final long id = mNextId++;
		final Download download = new Download();
		download.mRankAppInfo = info;
		// The URL's last path segment names the file, e.g. .../files/app.apk with id 7 gives
		// downloads/7/app.apk; a URL with no path falls back to the id as the name.
		String name = Uri.parse(url).getLastPathSegment();
		download.mFileName = new File(Helpers.getDownloadsDir(mContext, (int) id),
				name == null ? String.valueOf(id) : name).getAbsolutePath();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					OutputStream out = new FileOutputStream(download.mFileName);
					try {
						HttpTask.download(url, null, out, new HttpTask.ProgressListener() {
							private int mPercent = -1;

							@Override
							public void onProgress(long current, long total) {
								// A whole percent, e.g. 3,500 of 10,000 bytes gives 35; an unknown
								// total of 0 or less reports 0. mPercent starts at -1, so the
								// first call always posts, and later calls post only when the
								// percent changes, which keeps the main thread from a flood of
								// messages.
								final int percent = total > 0 ? (int) (current * 100 / total) : 0;
								if (percent != mPercent) {
									mPercent = percent;
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											for (OnProgressChangeListener listener : mProgressListeners) {
												listener.onProgressChanged(id, percent);
											}
										}
									});
								}
							}
						});
					} finally {
						out.close();
					}
					// Set only after the stream closes, so FINISH means the file is complete; an
					// exception from close counts as FAILED.
					download.mState = Download.DownloadState.FINISH;
				} catch (IOException e) {
					Log.w(TAG, "download " + url + " failed: " + e);
					download.mState = Download.DownloadState.FAILED;
				}
				// Posted in both outcomes and after any progress posts from this thread, so the
				// Handler delivers the final state last.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (OnStateChangeListener listener : mStateListeners) {
							listener.onStateChanged(id, download);
						}
					}
				});
			}
		}, TAG).start();
		return id;
	}
}
