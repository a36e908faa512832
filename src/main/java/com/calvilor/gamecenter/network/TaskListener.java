package com.calvilor.gamecenter.network;

/**
 * Told, on the main thread, how an HttpTask goes.
 */
public interface TaskListener {
	void taskStarted(HttpTask task);

	void taskProgress(HttpTask task, Progress progress);

	void taskCompleted(HttpTask task, Response response);

	void taskFailed(HttpTask task, Throwable ex);

	void taskCancelled(HttpTask task);

	String getListenName();
}
