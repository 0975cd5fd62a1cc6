/*
 * The caller builds one instance with a dialog and a result callback, then calls execute. The
 * dialog's context also picks the cache folder, and the worker thread posts each progress change
 * and the final result through comm's main-thread handler, so the dialog is only touched on the UI
 * thread. The dialog is not shown here.
 */
package com.lanredex.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanredex.GMInterface;
import com.lanredex.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url off the main thread into the external cache folder, showing the progress
 * (0-100, from Content-Length) on the dialog. At the end, on the main thread, the dialog is
 * dismissed and onEnd gets the file, or null when the download failed.
 */
public class DownloadFile {
	public interface DownloadResult {
		void onEnd(File file);
	}

	private final ProgressDialog mProgressDialog;
	private final DownloadResult mResult;

	public DownloadFile(ProgressDialog progressDialog, DownloadResult result) {
		mProgressDialog = progressDialog;
		mResult = result;
	}

	public void execute(final String url) {
		// The dialog's context picks the folder; the internal cache is used when there is no
		// external one.
		Context context = mProgressDialog.getContext();
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// E.g. a path ending in "/files/game.apk" with a query gives "game.apk"; a missing or
		// dot-leading name becomes "download", and an existing file of that name is overwritten.
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || name.startsWith(".")) {
			name = "download";
		}
		final File target = new File(dir, name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// target on success, null on failure.
				final File file = download(url, target) ? target : null;
				comm.postMainThread(new GMInterface.MainTheardCallback() {
					@Override
					public void run() {
						// Dismissed before onEnd, so the callback sees the dialog already closed.
						mProgressDialog.dismiss();
						mResult.onEnd(file);
					}
				});
			}
		}).start();
	}

	private boolean download(String url, File target) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Any status but 200 fails before a file is created.
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}
			// -1 when the length is unknown, which keeps progress at 0.
			long total = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int shown = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// E.g. total 20000 and done 8192: 819200 / 20000 = 40.
					final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
					// Posts only when the percent changes; done only grows, so there are at most
					// 100 posts per download.
					if (percent != shown) {
						shown = percent;
						comm.postMainThread(new GMInterface.MainTheardCallback() {
							@Override
							public void run() {
								mProgressDialog.setProgress(percent);
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			return true;
		} catch (Exception e) {
			Log.e("DownloadFile", "GMLog: download " + url + " " + e);
			// Removes a partly written file so a failed download leaves no file behind.
			target.delete();
			return false;
		}
	}
}
