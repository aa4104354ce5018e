// Stand-in for the Baidu search SDK: sends place searches over HTTP to the backend replacement's place service.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlaceService {
	public interface Reply {
		/** json 为 null：请求失败 */
		void onReply(JSONObject json);
	}

	/** 在工作线程 POST body 到 place 服务的 path，回复在主线程交给 reply */
	public static void post(final String path, final JSONObject body, final Reply reply) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				try {
					URL url = new URL(System.getProperty("baidu.place.url", "http://127.0.0.1:8765/place") + path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					if (conn.getResponseCode() == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						for (int n; (n = in.read(b)) > 0;) {
							buf.write(b, 0, n);
						}
						in.close();
						json = new JSONObject(buf.toString("UTF-8"));
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = json;
				main.post(new Runnable() {
					public void run() {
						reply.onReply(result);
					}
				});
			}
		}).start();
	}
}
