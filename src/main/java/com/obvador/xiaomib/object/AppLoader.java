/*
 * Downloads an APK on its own thread to the image cache path for the same URL plus ".apk",
 * retrying 3 seconds after each failure until it succeeds or is cancelled. Progress, failure and
 * completion are posted to the main thread, and each posted callback checks the cancelled flag
 * again before reaching the listener.
 */
package com.obvador.xiaomib.object;

import android.os.Handler;
import android.os.Looper;

import com.obvador.xiaomib.utils.ImagePool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包；出错时通知onBreakDown并重新下载。回调都在主线程，cancleTask()之后不再回调。
 */
public class AppLoader extends Thread {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String apkUrl;
	private final OnLoaderListener listener;
	private volatile boolean cancelled = false;

	public AppLoader(String apkUrl, OnLoaderListener listener) {
		this.apkUrl = apkUrl;
		this.listener = listener;
	}

	public void cancleTask() {
		cancelled = true;
		// interrupt wakes the retry sleep so the thread exits at once; a running download stops
		// only at the flag check before each read.
		interrupt();
	}

	@Override
	public void run() {
		//与网络图片同在应用的缓存目录
		String path = ImagePool.getInstance().getSavePath(apkUrl) + ".apk";
		while (!cancelled) {
			try {
				download(path);
				// download returns normally when cancelled mid-stream, so the flag is checked
				// again before a partial file could be reported as complete.
				if (!cancelled) report(2, 0, path);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				if (cancelled) return;
				report(1, 0, null);
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void download(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
			// getContentLength is -1 when the server sends no length; then no progress is reported
			// and completeness is not checked.
			long total = conn.getContentLength(), done = 0;
			int percent = -1;
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(path);
			try {
				byte[] buff = new byte[1024 * 20];
				int len;
				while (!cancelled && (len = is.read(buff)) != -1) {
					fos.write(buff, 0, len);
					done += len;
					//按百分比通知，避免频繁刷新
					if (total > 0 && done * 100 / total != percent) {
						percent = (int) (done * 100 / total);
						report(0, (float) done / total, null);
					}
				}
			} finally {
				fos.close();
				is.close();
			}
			// A stream that ends short of a known length counts as a failure, so onBreakDown fires
			// and the download restarts from the beginning.
			if (total > 0 && done < total && !cancelled) throw new IOException("download incomplete");
		} finally {
			conn.disconnect();
		}
	}

	//what: 0 进度, 1 中断重下, 2 完成
	private void report(final int what, final float progress, final String filePath) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) return;
				if (what == 0) listener.onProgress(progress);
				else if (what == 1) listener.onBreakDown();
				else listener.onComplete(filePath);
			}
		});
	}

	public interface OnLoaderListener {
		void onProgress(float progress);
		void onBreakDown();
		void onComplete(String filePath);
	}
}
