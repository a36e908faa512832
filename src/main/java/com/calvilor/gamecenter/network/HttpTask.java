/*
 * Runs one request on whichever thread calls run or execute. download streams the answer into a
 * byte buffer, execute decodes it as UTF-8 and hands it to JSONParser by the request's type, and
 * run wraps that in listener callbacks. Each callback is posted through a handler on the main
 * looper, so started, then progress, then completed or failed arrive there in that order. With a
 * null listener nothing is posted.
 */
package com.calvilor.gamecenter.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the content server, run on a worker thread; its listener hears on the main
 * thread.
 */
public class HttpTask implements Runnable {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	private final Request mRequest;
	private final byte[] mPostData;
	private final TaskListener mListener;
	private final int mTag;
	/**
	 * Bound to the main looper explicitly, so a task built on any thread still delivers its
	 * callbacks on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public HttpTask(Request request, byte[] postData, TaskListener listener, int tag) {
		mRequest = request;
		mPostData = postData;
		mListener = listener;
		mTag = tag;
	}

	public Request getRequest() {
		return mRequest;
	}

	public int getTag() {
		return mTag;
	}

	@Override
	public void run() {
		post(new Runnable() {
			@Override
			public void run() {
				mListener.taskStarted(HttpTask.this);
			}
		});
		// Any exception from sending, reading or parsing, checked or runtime, becomes taskFailed
		// instead of escaping the worker thread.
		try {
			final Response response = execute();
			post(new Runnable() {
				@Override
				public void run() {
					mListener.taskCompleted(HttpTask.this, response);
				}
			});
		} catch (final Exception e) {
			post(new Runnable() {
				@Override
				public void run() {
					mListener.taskFailed(HttpTask.this, e);
				}
			});
		}
	}

	/**
	 * Sends the request and parses the answer, on the calling thread.
	 */
	public Response execute() throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		download(mRequest.getUrl(), mPostData, body, new ProgressListener() {
			@Override
			public void onProgress(long current, long total) {
				// A new Progress per chunk, since the posted runnable reads it later on the main
				// thread.
				final Progress progress = new Progress(current, total);
				post(new Runnable() {
					@Override
					public void run() {
						mListener.taskProgress(HttpTask.this, progress);
					}
				});
			}
		});
		// The parsed list keeps the request type, so a listener shared by several requests can
		// tell the answers apart.
		return new Response(mRequest.getType(),
				JSONParser.parse(mRequest.getType(), body.toString("UTF-8")));
	}

	public interface ProgressListener {
		/**
		 * @param total -1 when the server gives no length
		 */
		void onProgress(long current, long total);
	}

	/**
	 * Copies the answer to url (a POST of postData when not null) into out, on the calling thread.
	 */
	public static void download(String url, byte[] postData, OutputStream out,
			ProgressListener progress) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// Setting doOutput makes the connection a POST; null postData leaves it a GET.
			if (postData != null) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(postData);
			}
			// Any code but 200 fails as an IOException naming the code and URL, before any body is
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// -1 when the server sends no length; it reaches the listener unchanged.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			long current = 0;
			// Each chunk is written and counted before the listener hears of it; if every read
			// fills the buffer, a 20000-byte body reports 8192, 16384, then 20000.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				current += n;
				if (progress != null) {
					progress.onProgress(current, total);
				}
			}
			in.close();
		} finally {
			// The connection is released both on success and on every exception.
			conn.disconnect();
		}
	}

	/**
	 * Handing work to the handler only when someone listens keeps fire-and-forget tasks from
	 * queuing anything on the main thread.
	 */
	private void post(Runnable r) {
		if (mListener != null) {
			mHandler.post(r);
		}
	}
}
