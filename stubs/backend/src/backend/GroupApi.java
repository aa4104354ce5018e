// Backend replacement: Organization; seed/groups.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 代理的组织（organizations，agent为代理id）和成员记录（org_members：一条入团申请，
 * start 0待处理 1已同意(成员) 2已拒绝 3已移除）。handleList、updateOrganization不带组织id，
 * 指代理最近用userlist打开的组织（记在store的group_open里，默认第一个）。
 */
public class GroupApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
		backend.route("Organization", "OrganizationList", req -> {
			JSONArray array = new JSONArray();
			for (JSONObject org : backend.store.filter("organizations", "agent", req.userid()))
				array.put(new JSONObject().put("id", org.getInt("id")).put("organization_name", org.getString("organization_name"))
						.put("person", rows(org, 1).size()));
			return array;
		});
		backend.route("Organization", "userlist", req -> {
			JSONArray array = new JSONArray();
			if (!req.params.has("o_id")) {
				// 推荐成员：代理所有组织的成员，每个学生一次
				Map<Integer, JSONObject> members = new LinkedHashMap<Integer, JSONObject>();
				for (JSONObject org : backend.store.filter("organizations", "agent", req.userid()))
					for (JSONObject row : rows(org, 1))
						if (!members.containsKey(row.getInt("u_id")))
							members.put(row.getInt("u_id"), row);
				for (JSONObject row : members.values())
					array.put(item(req, row).put("is_job", student(row).optInt("is_job")));
				return new JSONObject().put("userInfo", array);
			}
			JSONObject org = own(req.userid(), req.params.optInt("o_id"));
			opened().put(String.valueOf(req.userid()), org.getInt("id"));
			for (JSONObject row : rows(org, 1))
				array.put(item(req, row));
			return new JSONObject().put("organization_name", org.getString("organization_name"))
					.put("no_handle_center", rows(org, 0).size()).put("userInfo", array);
		});
		backend.route("Organization", "removeOrganization", req -> {
			JSONObject row = record(req.userid(), req.params.optInt("organization_id"));
			if (row.getInt("start") != 1)
				throw new ApiException(1, "该学生不是组织成员");
			row.put("start", 3).put("handle_time", now());
			return Backend.reply("移除成功", null);
		});
		backend.route("Organization", "handleList", req -> {
			JSONObject org = current(req.userid());
			List<JSONObject> list = org == null ? new ArrayList<JSONObject>() : rows(org, -1);
			list.sort((a, b) -> b.optString("apply_time").compareTo(a.optString("apply_time")));
			JSONArray array = new JSONArray();
			for (JSONObject row : list)
				array.put(item(req, row));
			return array;
		});
		backend.route("Organization", "handleApply", req -> {
			int handle = req.params.optInt("handle");
			JSONObject row = record(req.userid(), req.params.optInt("organization_id"));
			if (handle != 1 && handle != 2)
				throw new ApiException(1, "处理方式有误");
			if (row.getInt("start") != 0)
				throw new ApiException(1, "该申请已处理");
			row.put("start", handle).put("handle_time", now());
			return Backend.reply(handle == 1 ? "已同意加入" : "已拒绝申请", null);
		});
		backend.route("Organization", "updateOrganization", req -> {
			JSONObject org = current(req.userid());
			if (org == null)
				throw new ApiException(1, "暂无组织");
			String name = req.params.optString("organization_name").trim();
			String introduce = req.params.optString("organization_introduce").trim();
			if (name.isEmpty() && introduce.isEmpty())
				return new JSONObject().put("organization_name", org.getString("organization_name"))
						.put("organization_introduce", org.getString("organization_introduce"));
			if (name.isEmpty() || introduce.isEmpty())
				throw new ApiException(1, name.isEmpty() ? "请输入组织名称" : "请输入组织介绍");
			org.put("organization_name", name).put("organization_introduce", introduce);
			return Backend.reply("修改成功", null);
		});
	}

	/** 组织的记录，start为-1时全部 */
	List<JSONObject> rows(JSONObject org, int start) {
		List<JSONObject> rows = backend.store.filter("org_members", "o_id", org.optInt("id"));
		if (start >= 0)
			rows.removeIf(row -> row.optInt("start") != start);
		return rows;
	}

	JSONObject student(JSONObject row) {
		JSONObject student = backend.store.find("students", "id", row.optInt("u_id"));
		return student == null ? new JSONObject() : student;
	}

	JSONObject item(Backend.Request req, JSONObject row) throws Exception {
		JSONObject student = student(row);
		JSONObject item = new JSONObject();
		for (String key : new String[] { "id", "u_id", "o_id", "start", "apply_time", "handle_time" })
			item.put(key, row.get(key));
		return item.put("realname", student.optString("realname")).put("username", student.optString("phone"))
				.put("school_name", student.optString("school_name")).put("picurl", req.fileUrl(student.optString("portrait")));
	}

	JSONObject own(int userid, int oid) throws ApiException {
		JSONObject org = backend.store.find("organizations", "id", oid);
		if (org == null || org.optInt("agent") != userid)
			throw new ApiException(1, "组织不存在");
		return org;
	}

	/** 代理最近打开的组织，没打开过时第一个，没有组织时null */
	JSONObject current(int userid) throws ApiException {
		JSONObject open = opened();
		if (open.has(String.valueOf(userid)))
			return own(userid, open.optInt(String.valueOf(userid)));
		List<JSONObject> orgs = backend.store.filter("organizations", "agent", userid);
		return orgs.isEmpty() ? null : orgs.get(0);
	}

	/** 各代理最近打开的组织id */
	JSONObject opened() {
		JSONObject open = backend.store.object("group_open");
		if (open == null)
			backend.store.put("group_open", open = new JSONObject());
		return open;
	}

	/** 代理自己组织里的一条记录 */
	JSONObject record(int userid, int id) throws ApiException {
		JSONObject row = backend.store.find("org_members", "id", id);
		if (row == null)
			throw new ApiException(1, "记录不存在");
		own(userid, row.optInt("o_id"));
		return row;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
