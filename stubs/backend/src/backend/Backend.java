// Backend replacement: the app's server on 127.0.0.1 (JDK HTTP server), routing by c/a, safejson protocol, tokens, files.
package backend;

import com.obvador.xiaomib.object.GatewayUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {
	public static final String EXPIRED = "登录已过期，请重新登录";

	/** 一个接口：返回data（或reply(...)），出错抛ApiException */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	/** 地点服务：明文JSON进出 */
	public interface PlainHandler {
		JSONObject handle(JSONObject body) throws Exception;
	}

	/** 接口答案里给出的网页（协议、邀请），按查询参数生成HTML */
	public interface PageHandler {
		String html(Map<String, String> query) throws Exception;
	}

	/** 子菜单的待办数，按菜单sort登记 */
	public interface Counter {
		int count(int userid);
	}

	public static class Request {
		public final String c, a;
		public final JSONObject params;
		/** 上传的文件（file0、file1…的顺序），存成的文件名，经fileUrl可访问 */
		public final List<String> files;
		public final String base;

		Request(String c, String a, JSONObject params, List<String> files, String base) {
			this.c = c;
			this.a = a;
			this.params = params;
			this.files = files;
			this.base = base;
		}

		public int userid() {
			return Backend.userid(params);
		}

		public String fileUrl(String name) {
			return name == null || name.isEmpty() || name.startsWith("http") ? name : base + "/files/" + name;
		}
	}

	/** 带自定义message的回答 */
	public static class Reply {
		final String message;
		final Object data;

		Reply(String message, Object data) {
			this.message = message;
			this.data = data;
		}
	}

	static int userid(JSONObject params) {
		try {
			return Integer.parseInt(params.optString("userid", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Reply reply(String message, Object data) {
		return new Reply(message, data);
	}

	public final File root;
	public final Store store;
	public final File uploads;
	final Map<String, Handler> routes = new HashMap<String, Handler>();
	/** 登记完的接口，reset时复原（测试可用route换掉一个接口） */
	final Map<String, Handler> seedRoutes;
	final Set<String> plainAnswers = new HashSet<String>();
	final Map<String, PlainHandler> plainRoutes = new HashMap<String, PlainHandler>();
	final Map<String, PageHandler> pages = new HashMap<String, PageHandler>();
	final Map<Integer, Counter> counters = new HashMap<Integer, Counter>();
	final Map<Integer, String> tokens = new HashMap<Integer, String>();
	/** 收到的接口调用 "c/a"，按先后（测试可读） */
	public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<String>());
	HttpServer server;

	public final AccountApi account = new AccountApi();
	public final LoanApi loan = new LoanApi();
	public final CollectApi collect = new CollectApi();
	public final JobApi job = new JobApi();
	public final GroupApi group = new GroupApi();
	public final PlaceApi place = new PlaceApi();

	public Backend() {
		this(new File(System.getProperty("backend.root", "stubs/backend")));
	}

	public Backend(File root) {
		this.root = root;
		store = new Store(new File(root, "seed"));
		try {
			uploads = Files.createTempDirectory("backend-uploads").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		account.register(this);
		loan.register(this);
		collect.register(this);
		job.register(this);
		group.register(this);
		place.register(this);
		seedRoutes = new HashMap<String, Handler>(routes);
	}

	public void route(String c, String a, Handler handler) {
		routes.put(c + "/" + a, handler);
	}

	/** 调用方读明文 {error_code,message,data} 的接口（versionUpdate、bugAdd） */
	public void routePlain(String c, String a, Handler handler) {
		route(c, a, handler);
		plainAnswers.add(c + "/" + a);
	}

	public void path(String path, PlainHandler handler) {
		plainRoutes.put(path, handler);
	}

	public void page(String path, PageHandler handler) {
		pages.put(path, handler);
	}

	public void counter(int sort, Counter counter) {
		counters.put(sort, counter);
	}

	public int count(int sort, int userid) {
		Counter counter = counters.get(sort);
		return counter == null ? 0 : counter.count(userid);
	}

	public synchronized String issueToken(int userid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(userid, token);
		return token;
	}

	/** 测试钩子：当前所有token失效 */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	/** 测试钩子：回到种子状态 */
	public synchronized void reset() {
		routes.clear();
		routes.putAll(seedRoutes);
		tokens.clear();
		calls.clear();
		store.load();
	}

	public Backend start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
			} else if (plainRoutes.containsKey(path)) {
				JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				JSONObject answer;
				synchronized (this) {
					answer = plainRoutes.get(path).handle(body);
				}
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (pages.containsKey(path)) {
				String html;
				synchronized (this) {
					html = "<html><head><meta charset=\"utf-8\"></head><body>" + pages.get(path).html(query(ex)) + "</body></html>";
				}
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("api.php")) {
				serveApi(ex);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	void serveApi(HttpExchange ex) throws Exception {
		Map<String, String> query = query(ex);
		String key = query.get("c") + "/" + query.get("a");
		calls.add(key);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		JSONObject params;
		List<String> files = new ArrayList<String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			params = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), files);
		} else {
			JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
			params = json.has("safejson") ? openSafejson(json.getString("safejson")) : new JSONObject();
		}
		Handler handler = routes.get(key);
		JSONObject answer = new JSONObject();
		synchronized (this) {
			try {
				if (params.has("userid") && params.has("token")
						&& !params.optString("token").equals(tokens.get(userid(params))))
					throw new ApiException(2, EXPIRED);
				if (handler == null) {
					send(ex, 404, "text/plain", ("no route " + key).getBytes(StandardCharsets.UTF_8));
					return;
				}
				Object result = handler.handle(new Request(query.get("c"), query.get("a"), params, files, url()));
				answer.put("error_code", 0);
				if (result instanceof Reply) {
					answer.put("message", ((Reply) result).message);
					result = ((Reply) result).data;
				} else {
					answer.put("message", "成功");
				}
				if (result != null)
					answer.put("data", result);
			} catch (ApiException e) {
				answer.put("error_code", e.code);
				answer.put("message", e.getMessage());
			}
		}
		String text = answer.toString();
		if (!plainAnswers.contains(key))
			text = new JSONObject().put("safejson", GatewayUtils.jsonEncryption(text)).toString();
		send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** safejson：先按GatewayUtils解密，得不到JSON时当明文JSON */
	static JSONObject openSafejson(String text) throws Exception {
		try {
			return new JSONObject(GatewayUtils.jsonDecrypt(text));
		} catch (Exception e) {
			return new JSONObject(text);
		}
	}

	JSONObject parseMultipart(byte[] body, String boundary, List<String> files) throws Exception {
		JSONObject params = new JSONObject();
		byte[] mark = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(body, mark, 0);
		while (pos >= 0) {
			int start = pos + mark.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // \r\n
			int next = indexOf(body, mark, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			String filename = attribute(head, "filename");
			if (filename != null) {
				String ext = filename.lastIndexOf('.') >= 0 ? filename.substring(filename.lastIndexOf('.')) : "";
				String stored = UUID.randomUUID().toString().replace("-", "") + ext;
				Files.write(new File(uploads, stored).toPath(), content);
				files.add(stored);
			} else if ("safejson".equals(name)) {
				JSONObject json = openSafejson(new String(content, StandardCharsets.UTF_8));
				for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
					String k = keys.next();
					params.put(k, json.get(k));
				}
			} else {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return params;
	}

	static String attribute(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	void serveFile(HttpExchange ex, String name) throws IOException {
		File file = new File(uploads, name);
		if (!file.isFile())
			file = new File(root, "files/" + name);
		if (name.contains("/") || name.contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int len;
		while ((len = is.read(buff)) != -1)
			os.write(buff, 0, len);
		return os.toByteArray();
	}

	/** 启动：java backend.Backend [端口]，打印地址 */
	public static void main(String[] args) throws Exception {
		Backend backend = new Backend().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(backend.url());
	}
}
