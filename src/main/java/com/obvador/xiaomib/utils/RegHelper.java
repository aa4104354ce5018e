/*
 * Static helpers that read JSONObject fields through opt calls, so a missing or wrong value gives
 * "", 0, false or a fallback instead of an exception. They also test connectivity and an 11-digit
 * mobile number format, and delete a file by path.
 */
package com.obvador.xiaomib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/***
 * 取值与校验的工具，均不抛异常
 *
 */
public class RegHelper {
	// 字段文本，缺失或null时为""
	public static String getJSONString(JSONObject json, String key) {
		Object value = json.opt(key);
		// JSONObject.NULL is a separate sentinel object whose toString is "null", so it is mapped
		// to "" explicitly.
		return value == null || value == JSONObject.NULL ? "" : value.toString();
	}

	// 数字或数字串，缺失或错误时为0
	public static int getJSONInt(JSONObject json, String key) {
		// optInt gives 0 for a missing key or an unconvertible value; numeric strings such as "12"
		// are parsed.
		return json.optInt(key);
	}

	public static float getJSONFloat(JSONObject json, String key) {
		// optDouble falls back to 0, and the double is then narrowed to float.
		return (float) json.optDouble(key, 0);
	}

	// 是否为真正的对象或数组
	public static boolean getJSONObjectText(JSONObject json, String key) {
		Object value = json.opt(key);
		// Only parsed objects or arrays count; a string that merely holds JSON text gives false.
		return value instanceof JSONObject || value instanceof JSONArray;
	}

	// 数组时各项以逗号连接
	public static String getJSONArrayText(JSONObject json, String key) {
		Object value = json.opt(key);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				if (i > 0)
					text.append(',');
				// Each item is added through append(Object), so [1,"a",2] becomes "1,a,2".
				text.append(array.opt(i));
			}
			return text.toString();
		}
		// A value that is not an array is read as plain text, with "" for missing or null.
		return getJSONString(json, key);
	}

	public static boolean isNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which gives false.
		return info != null && info.isConnected();
	}

	// 大陆11位手机号
	public static boolean isMobileNO(String phone) {
		// Matches the whole string: 1, then 3–9, then nine digits, 11 in total; "13800000000"
		// passes and "12800000000" fails.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static void deleteImages(String path) {
		// A null or empty path is skipped; the result of delete is ignored.
		if (path != null && path.length() > 0)
			new File(path).delete();
	}
}
