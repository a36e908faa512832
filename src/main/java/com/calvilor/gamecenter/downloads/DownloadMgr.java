package com.calvilor.gamecenter.downloads;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;

/**
 * Downloads files and tells its listeners, on the main thread, how they go.
 */
public interface DownloadMgr {

	interface OnStateChangeListener {
		void onStateChanged(long downloadId, Download download);
	}

	interface OnProgressChangeListener {
		void onProgressChanged(long downloadId, int percentage);
	}

	class Download {
		public enum DownloadState {
			DOWNLOADING, FINISH, FAILED
		}

		/** What is downloaded; packageName tells whose download it is. */
		public BaseAppListAdapter.RankAppInfo mRankAppInfo;
		DownloadState mState = DownloadState.DOWNLOADING;
		String mFileName;

		public DownloadState getState() {
			return mState;
		}

		public String getDownloadFileName() {
			return mFileName;
		}
	}

	void registerOnStateChangeListener(OnStateChangeListener listener);

	void unRegisterOnStateChangeListener(OnStateChangeListener listener);

	void registerOnProgressChangeListener(OnProgressChangeListener listener);

	void unRegisterOnProgressChangeListener(OnProgressChangeListener listener);

	/**
	 * Starts downloading url.
	 * 
	 * @return the download's id
	 */
	long startDownload(String url, BaseAppListAdapter.RankAppInfo info);
}
