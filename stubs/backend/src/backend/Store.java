// Backend replacement: in-memory state loaded from seed/*.json (arrays under the same key are concatenated).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Store {
	final File seedDir;
	final Map<String, Object> data = new HashMap<String, Object>();

	public Store(File seedDir) {
		this.seedDir = seedDir;
		load();
	}

	/** 丢弃全部状态，重新读入种子 */
	public synchronized void load() {
		data.clear();
		File[] files = seedDir.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null)
			throw new IllegalStateException("no seed dir " + seedDir);
		Arrays.sort(files);
		for (File file : files) {
			try {
				JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					Object value = json.get(key);
					if (value instanceof JSONArray && data.get(key) instanceof JSONArray) {
						JSONArray list = (JSONArray) data.get(key);
						for (int i = 0; i < ((JSONArray) value).length(); i++)
							list.put(((JSONArray) value).get(i));
					} else {
						data.put(key, value);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("bad seed " + file, e);
			}
		}
	}

	/** 集合（没有时建一个空的） */
	public synchronized JSONArray list(String name) {
		Object value = data.get(name);
		if (!(value instanceof JSONArray)) {
			value = new JSONArray();
			data.put(name, value);
		}
		return (JSONArray) value;
	}

	/** 单个对象值（如版本信息），没有时为null */
	public synchronized JSONObject object(String name) {
		Object value = data.get(name);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public synchronized void put(String name, Object value) {
		data.put(name, value);
	}

	/** key的值（按文本比较）等于value的行 */
	public synchronized List<JSONObject> filter(String name, String key, Object value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray list = list(name);
		for (int i = 0; i < list.length(); i++) {
			JSONObject row = list.optJSONObject(i);
			if (row != null && row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value)))
				rows.add(row);
		}
		return rows;
	}

	public synchronized JSONObject find(String name, String key, Object value) {
		List<JSONObject> rows = filter(name, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public synchronized int nextId(String name) {
		int max = 0;
		JSONArray list = list(name);
		for (int i = 0; i < list.length(); i++) {
			JSONObject row = list.optJSONObject(i);
			if (row != null)
				max = Math.max(max, row.optInt("id"));
		}
		return max + 1;
	}

	/** 加一行，没有id时给它下一个id */
	public synchronized JSONObject insert(String name, JSONObject row) {
		try {
			if (!row.has("id"))
				row.put("id", nextId(name));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		list(name).put(row);
		return row;
	}

	public synchronized boolean remove(String name, JSONObject row) {
		JSONArray list = list(name);
		for (int i = 0; i < list.length(); i++) {
			if (list.opt(i) == row) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}
}
