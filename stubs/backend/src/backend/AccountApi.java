// Backend replacement: agents' login, menus, share, app version, bug reports, push tags; own centre,
// profile, phone, password, feedback, settings, QR code and messages; seed/accounts.json.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public class AccountApi {
	Backend backend;
	final Random random = new Random();

	void register(Backend backend) {
		this.backend = backend;
		backend.route("Bproxy", "login", this::login);
		backend.page("/invite", query -> "<h3>" + agent(Integer.parseInt(query.get("uid"))).getString("name") + "邀请你加入</h3>");
		backend.route("Bproxy", "proxyPurview", req -> {
			JSONObject agent = agent(req.userid());
			JSONObject user = new JSONObject().put("type", agent.getInt("type")).put("uid", agent.getInt("id"))
					.put("username", agent.getString("name")).put("portrait", req.fileUrl(agent.optString("portrait")))
					.put("proxy", agent.getString("typename"));
			return new JSONObject().put("menu", menus(agent, 0, req.userid(), false)).put("user", user);
		});
		backend.route("Bproxy", "childPurview", req -> menus(agent(req.userid()), req.params.optInt("menuid"), req.userid(), true));
		backend.route("Bproxy", "share", req -> {
			JSONObject agent = agent(req.userid());
			return new JSONObject().put("icon", req.fileUrl(agent.optString("portrait")))
					.put("title", agent.getString("name") + "邀请你加入校园代理")
					.put("description", agent.getString("typename") + agent.getString("name") + "：学生借款、校园兼职，一站办理")
					.put("weburl", inviteUrl(req, agent));
		});
		backend.routePlain("Bugorupdate", "versionUpdate", req -> {
			JSONObject version = backend.store.object("version");
			return new JSONObject().put("version", version.getString("version"))
					.put("downloadaddress", req.fileUrl(version.getString("file")));
		});
		backend.routePlain("Bugorupdate", "bugAdd", req -> {
			if (req.params.optString("exception").isEmpty())
				throw new ApiException(1, "缺少异常信息");
			JSONObject bug = new JSONObject();
			for (String key : new String[] { "fromtype", "date", "phonetype", "version", "exception" })
				bug.put(key, req.params.opt(key));
			backend.store.insert("bugs", bug);
			return Backend.reply("提交成功", null);
		});
		backend.route("User", "setPushTags", req -> new JSONObject().put("push_tags", agent(req.userid()).getString("push_tags")));

		backend.route("My", "index", req -> profile(req).put("school", agent(req.userid()).getJSONArray("school"))
				.put("msg_noreads", unread(req.userid(), -1)));
		backend.route("My", "MyCenterModify", this::profile);
		backend.route("My", "changePortrait", req -> {
			if (req.files.isEmpty())
				throw new ApiException(1, "请选择头像图片");
			agent(req.userid()).put("portrait", req.files.get(0));
			return Backend.reply("头像修改成功", new JSONObject().put("imgstr", req.fileUrl(req.files.get(0))));
		});
		backend.route("My", "phoneOne", this::phoneCode);
		backend.route("My", "phoneModify", this::phoneModify);
		backend.route("My", "changePassword", req -> {
			JSONObject agent = agent(req.userid());
			String password = req.params.optString("password");
			if (!agent.getString("password").equals(req.params.optString("oldpassword")))
				throw new ApiException(3, "原始密码错误");
			if (password.length() < 6)
				throw new ApiException(4, "新密码至少6位");
			if (!password.equals(req.params.optString("repassword")))
				throw new ApiException(4, "两次密码不一致");
			agent.put("password", password);
			return Backend.reply("密码修改成功", null);
		});
		backend.route("My", "feedBack", req -> {
			if (req.params.optString("content").trim().isEmpty())
				throw new ApiException(1, "反馈内容不能为空");
			backend.store.insert("feedbacks", new JSONObject().put("userid", req.userid())
					.put("content", req.params.optString("content")).put("phone", req.params.optString("phone"))
					.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
			return Backend.reply("感谢您的反馈", null);
		});
		backend.route("My", "setting", req -> {
			JSONObject agent = agent(req.userid());
			if (!"1".equals(req.params.optString("issubmit")))
				return new JSONObject().put("receive_message", agent.getInt("receive_message"));
			String value = req.params.optString("receive_message");
			if (!value.equals("0") && !value.equals("1"))
				throw new ApiException(1, "设置参数错误");
			agent.put("receive_message", Integer.parseInt(value));
			return Backend.reply("设置成功", new JSONObject().put("receive_message", agent.getInt("receive_message")));
		});
		backend.route("Qrcode", "getQrcode", req -> {
			JSONObject agent = agent(req.userid());
			String file = "qrcode" + agent.getInt("id") + ".png";
			writeQrcode(inviteUrl(req, agent), new File(backend.uploads, file));
			return new JSONObject().put("name", agent.getString("name"))
					.put("portrait", req.fileUrl(agent.optString("portrait"))).put("myqrcode_url", req.fileUrl(file));
		});

		backend.route("Message", "msgIndex", req -> new JSONObject().put("msg_noreads", unread(req.userid(), 0))
				.put("sys_nums", unread(req.userid(), 1)));
		backend.route("Message", "msgList", req -> {
			List<JSONObject> rows = messages(req.userid(), req.params.optInt("tag"));
			int size = Math.max(1, req.params.optInt("list_row", 10)), from = (Math.max(1, req.params.optInt("p", 1)) - 1) * size;
			JSONArray list = new JSONArray();
			for (int i = from; i < Math.min(rows.size(), from + size); i++) {
				JSONObject row = rows.get(i), item = new JSONObject();
				for (String key : new String[] { "id", "status", "topage", "guanlianid", "secondid", "isneedlogin" })
					item.put(key, row.optInt(key));
				for (String key : new String[] { "title", "content", "datetime", "pageurl" })
					item.put(key, row.optString(key));
				list.put(item);
			}
			return new JSONObject().put("datalist", list);
		});
		backend.route("Message", "changeStatus", this::changeStatus);
	}

	Object login(Backend.Request req) throws Exception {
		JSONObject agent = backend.store.find("agents", "phone", req.params.optString("username"));
		if (agent == null)
			throw new ApiException(1, "账号不存在");
		if (!agent.getString("password").equals(req.params.optString("password")))
			throw new ApiException(1, "密码错误");
		agent.put("devicetoken", req.params.optString("devicetoken"));
		return Backend.reply("登录成功", new JSONObject().put("userid", agent.getInt("id"))
				.put("username", agent.getString("name")).put("token", backend.issueToken(agent.getInt("id"))));
	}

	JSONObject agent(int userid) throws ApiException {
		JSONObject agent = backend.store.find("agents", "id", userid);
		if (agent == null)
			throw new ApiException(1, "用户不存在");
		return agent;
	}

	/** 代理可用的菜单中parent为给定值的，按sort排；子菜单带待办数num */
	JSONArray menus(JSONObject agent, int parent, int userid, boolean withCount) throws Exception {
		JSONArray allowed = agent.getJSONArray("menus");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject menu : backend.store.filter("menus", "parent", parent)) {
			for (int i = 0; i < allowed.length(); i++)
				if (allowed.getInt(i) == menu.getInt("id"))
					rows.add(menu);
		}
		rows.sort(Comparator.comparingInt(m -> m.optInt("sort")));
		JSONArray array = new JSONArray();
		for (JSONObject menu : rows) {
			JSONObject item = new JSONObject().put("id", menu.getInt("id")).put("title", menu.getString("title"))
					.put("sort", menu.getInt("sort"));
			if (withCount)
				item.put("num", backend.count(menu.getInt("sort"), userid));
			array.put(item);
		}
		return array;
	}

	/** 邀请链接，分享和二维码共用 */
	String inviteUrl(Backend.Request req, JSONObject agent) throws Exception {
		return req.base + "/invite?uid=" + agent.getInt("id");
	}

	JSONObject profile(Backend.Request req) throws Exception {
		JSONObject agent = agent(req.userid());
		return new JSONObject().put("uid", agent.getInt("id")).put("username", agent.getString("phone"))
				.put("nickname", agent.getString("name")).put("typename", agent.getString("typename"))
				.put("type", agent.getInt("type")).put("portrait", req.fileUrl(agent.optString("portrait")));
	}

	/** 换号第一步：新号未被占用时发验证码（短信不重建，验证码留在phone_codes里） */
	Object phoneCode(Backend.Request req) throws Exception {
		JSONObject agent = agent(req.userid());
		String phone = req.params.optString("phonenumber");
		JSONObject owner = backend.store.find("agents", "phone", phone);
		if (owner != null)
			throw new ApiException(1, owner == agent ? "新手机号与当前手机号相同" : "该手机号已注册");
		JSONObject pending = backend.store.find("phone_codes", "userid", agent.getInt("id"));
		if (pending != null)
			backend.store.remove("phone_codes", pending);
		backend.store.insert("phone_codes", new JSONObject().put("userid", agent.getInt("id")).put("phone", phone)
				.put("code", String.format("%06d", random.nextInt(1000000))));
		return Backend.reply("验证码已发送至" + phone, null);
	}

	Object phoneModify(Backend.Request req) throws Exception {
		JSONObject agent = agent(req.userid());
		JSONObject pending = backend.store.find("phone_codes", "userid", agent.getInt("id"));
		if (pending == null || !pending.getString("phone").equals(req.params.optString("phonenumber"))
				|| !pending.getString("code").equals(req.params.optString("messagecode")))
			throw new ApiException(1, "验证码错误");
		backend.store.remove("phone_codes", pending);
		agent.put("phone", pending.getString("phone"));
		return Backend.reply("手机号修改成功", null);
	}

	/** 测试钩子：给这个代理发出的换号验证码（没有时null） */
	public String phoneCode(int userid) {
		JSONObject pending = backend.store.find("phone_codes", "userid", userid);
		return pending == null ? null : pending.optString("code");
	}

	static void writeQrcode(String text, File file) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
		ImageIO.write(image, "png", file);
	}

	/** 代理的消息，tag 0 个人、1 系统，新的在前 */
	List<JSONObject> messages(int userid, int tag) {
		List<JSONObject> rows = backend.store.filter("messages", "userid", userid);
		rows.removeIf(m -> m.optInt("tag") != tag);
		rows.sort(Comparator.comparing((JSONObject m) -> m.optString("datetime")).thenComparingInt(m -> m.optInt("id")).reversed());
		return rows;
	}

	/** 未读数，tag为-1时不分类 */
	int unread(int userid, int tag) {
		int count = 0;
		for (JSONObject m : backend.store.filter("messages", "userid", userid))
			if ((tag < 0 || m.optInt("tag") == tag) && m.optInt("status") == 0)
				count++;
		return count;
	}

	/** msgid为一条消息的id或"all"；status 1已读，2删除 */
	Object changeStatus(Backend.Request req) throws Exception {
		int status = req.params.optInt("status");
		if (status != 1 && status != 2)
			throw new ApiException(1, "状态参数错误");
		List<JSONObject> rows = messages(req.userid(), req.params.optInt("tag"));
		if (!"all".equals(req.params.optString("msgid")))
			rows.removeIf(m -> m.optInt("id") != req.params.optInt("msgid", -1));
		if (rows.isEmpty() && !"all".equals(req.params.optString("msgid")))
			throw new ApiException(1, "消息不存在");
		for (JSONObject m : rows) {
			if (status == 1)
				m.put("status", 1);
			else
				backend.store.remove("messages", m);
		}
		return Backend.reply(status == 1 ? "已标记为已读" : "删除成功", null);
	}

	/** 测试钩子：发布新版本（file为files/下的文件） */
	public void publishVersion(String version, String file) throws Exception {
		backend.store.put("version", new JSONObject().put("version", version).put("file", file));
	}
}
