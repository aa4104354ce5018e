/*
 * Runs one POST on its own thread: the body comes from getBody, which HttpRequest overrides, and
 * post sends it and reads the reply as text. Each run posts exactly one of onRightResult or
 * onErrorResult to the main thread, which is skipped if cancle was called before it runs.
 * executePost makes the same request synchronously for callers already off the main thread.
 */
package com.obvador.xiaomib.object;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 一次网络请求：在工作线程中执行POST，结果回调到主线程；cancle()之后不再回调。
 */
public class HttpSubtask extends Thread {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String url;
	private final String contentType;
	private final HttpRequest.ResultListener listener;
	private volatile boolean cancelled = false;

	HttpSubtask(String url, String contentType, HttpRequest.ResultListener listener) {
		this.url = url;
		this.contentType = contentType;
		this.listener = listener;
	}

	//请求体，在工作线程中生成（由HttpRequest重写）
	byte[] getBody() throws Exception {
		// The base version sends an empty body.
		return new byte[0];
	}

	@Override
	public void run() {
		String response = null, error = null;
		try {
			// Exceptions from building the body and from the network both end up as onErrorResult.
			response = post(url, contentType, getBody());
		} catch (Exception e) {
			e.printStackTrace();
			error = e.toString();
		}
		final String result = response, errorMsg = error;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread, so a cancle made after the request finished still
				// suppresses the callback if it comes first.
				if (cancelled) return;
				if (result != null) listener.onRightResult(result);
				else listener.onErrorResult(errorMsg);
			}
		});
	}

	/**
	 * Does not stop the request in flight; it only drops the callback.
	 */
	public void cancle() {
		cancelled = true;
	}

	//同步POST一段JSON，网络或HTTP错误时抛出异常
	public static String executePost(String url, JSONObject body) throws Exception {
		return post(url, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
	}

	static String post(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int code = conn.getResponseCode();
			// Any status outside 2xx, such as 404 or 500, becomes an IOException and so an error
			// result.
			if (code / 100 != 2) throw new IOException("HTTP " + code);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024 * 8];
			int len;
			while ((len = is.read(buff)) != -1) bos.write(buff, 0, len);
			is.close();
			// The reply is decoded as UTF-8 whatever charset the server declares.
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
