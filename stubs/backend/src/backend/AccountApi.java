// Backend replacement: agents' login, menus, share, app version, bug reports, push tags (issue 3); seed/accounts.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AccountApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
		backend.route("Bproxy", "login", this::login);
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
					.put("weburl", req.base + "/invite?uid=" + agent.getInt("id"));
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

	/** 测试钩子：发布新版本（file为files/下的文件） */
	public void publishVersion(String version, String file) throws Exception {
		backend.store.put("version", new JSONObject().put("version", version).put("file", file));
	}
}
