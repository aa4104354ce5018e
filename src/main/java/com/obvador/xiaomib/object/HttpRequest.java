/*
 * Shared entry point that starts one HttpSubtask thread per request and returns it so the caller
 * can cancel its callback. Each method only describes the body; getBody builds it on the worker
 * thread, so encryption, JSON building and file reads stay off the main thread. JSON posts send
 * the parameter text as a string value, while uploads send multipart form fields followed by the
 * files.
 */
package com.obvador.xiaomib.object;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求入口：请求体为 {"safejson": 参数JSON}，safe为true时参数JSON经GatewayUtils加密；
 * 响应原样交给回调（主线程）。
 */
public class HttpRequest {
	private static HttpRequest instance = null;

	/**
	 * Created lazily under the class lock so concurrent first calls share one instance.
	 */
	public static synchronized HttpRequest getInstance() {
		if (instance == null) {
			instance = new HttpRequest();
		}
		return instance;
	}

	public HttpSubtask executePost(final boolean safe, String url, JSONObject params, ResultListener l) {
		//params为null时按空参数对象发送：{"safejson":"{}"}
		final String text = params == null ? "{}" : params.toString();
		HttpSubtask task = new HttpSubtask(url, "application/json; charset=utf-8", l) {
			@Override
			byte[] getBody() throws Exception {
				JSONObject json = new JSONObject();
				// The parameters go in as a JSON string, not a nested object; with safe false,
				// {"a":1} is sent as {"safejson":"{\"a\":1}"}.
				json.put("safejson", safe ? GatewayUtils.jsonEncryption(text) : text);
				return json.toString().getBytes("UTF-8");
			}
		};
		task.start();
		return task;
	}

	//multipart/form-data上传：文本字段（safe时只有一个加密的safejson字段），文件依次为file0、file1…
	public HttpSubtask uploadFiles(final boolean safe, String url, final Map<String, String> params, final List<String> filePaths, ResultListener l) {
		// The boundary is fixed before the task starts so the Content-Type header and the body use
		// the same text.
		final String boundary = "----xiaomib" + System.currentTimeMillis();
		HttpSubtask task = new HttpSubtask(url, "multipart/form-data; boundary=" + boundary, l) {
			@Override
			byte[] getBody() throws Exception {
				// Without safe the caller's map is sent as is, one part per entry; with safe every
				// entry is folded into one encrypted JSON field.
				Map<String, String> fields = params;
				if (safe) {
					fields = new HashMap<String, String>();
					fields.put("safejson", GatewayUtils.jsonEncryption(new JSONObject(params).toString()));
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				for (Map.Entry<String, String> field : fields.entrySet()) {
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
							+ "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
				}
				byte[] buff = new byte[1024 * 8];
				// Each file is read completely into memory before sending, and its list position
				// gives the field name, file0, file1 and so on.
				for (int i = 0; i < filePaths.size(); i++) {
					File file = new File(filePaths.get(i));
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream is = new FileInputStream(file);
					int len;
					while ((len = is.read(buff)) != -1) os.write(buff, 0, len);
					is.close();
					os.write("\r\n".getBytes("UTF-8"));
				}
				// The closing boundary carries a trailing "--" to end the multipart body.
				os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
				return os.toByteArray();
			}
		};
		task.start();
		return task;
	}

	public static interface ResultListener {
		void onRightResult(String body);
		void onErrorResult(String error);
	}
}
