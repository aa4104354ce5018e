// Backend replacement: PartTimeJob: agents' part-time jobs, their sign-ups and hires; seed/jobs.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 兼职状态start：0待审核，1招聘中，3已取消，4已结束；报名状态start：0已报名，1已录用，4已取消录用
 */
public class JobApi {
	static final int PAGE_SIZE = 10;
	/** 当天取消这么多次后不能再发布 */
	static final int CANCEL_LIMIT = 3;
	static final String[] REQUIRED = { "job_title", "job_content", "start_time", "end_time", "need_people_number",
			"allow_entered_people_number", "wages", "address", "longitude", "latitude" };
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
		backend.route("PartTimeJob", "partJobType", req -> new JSONObject().put("jobType", backend.store.list("jobTypes"))
				.put("wagesReckonType", backend.store.list("wagesReckonTypes"))
				.put("wagesSettlementType", backend.store.list("wagesSettlementTypes"))
				.put("networktype", backend.store.list("networkTypes")).put("sextype", backend.store.list("sexTypes")));
		backend.route("PartTimeJob", "addJob", this::addJob);
		backend.route("PartTimeJob", "jobInfo", req -> {
			int start = req.params.optInt("start");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject job : backend.store.filter("jobs", "agent", req.userid()))
				if (job.getInt("start") == start || start == 3 && job.getInt("start") == 4)
					rows.add(job);
			rows.sort((a, b) -> a.optString("release_time").equals(b.optString("release_time")) ? b.optInt("id") - a.optInt("id")
					: b.optString("release_time").compareTo(a.optString("release_time")));
			JSONArray array = new JSONArray();
			for (JSONObject job : page(rows, req.params.optInt("page", 1)))
				array.put(new JSONObject().put("id", job.getInt("id")).put("job_img", image(req, job))
						.put("job_title", job.getString("job_title")).put("release_time", job.getString("release_time"))
						.put("need_people_number", job.getString("need_people_number"))
						.put("up_people_number", String.valueOf(signups(job, 1).size()))
						.put("is_network", job.getInt("is_network")).put("start", job.getInt("start")));
			return array;
		});
		backend.route("PartTimeJob", "cancelJob", req -> {
			JSONObject job = job(req);
			if (job.getInt("start") != 0 && job.getInt("start") != 1)
				throw new ApiException(1, "该兼职已结束，不能取消");
			job.put("start", 3).put("cancel_time", now("yyyy-MM-dd"));
			return Backend.reply("取消成功", null);
		});
		backend.route("PartTimeJob", "jobDetails", req -> {
			JSONObject job = job(req);
			return new JSONObject(job.toString()).put("job_img", image(req, job)).put("hava_people_num", String.valueOf(signups(job, 1).size()))
					.put("sex", name("sexTypes", job.getInt("sex")))
					.put("wages_info", job.getString("wages") + "元/" + name("wagesReckonTypes", job.getInt("wages_reckon_type"))
							+ "，" + name("wagesSettlementTypes", job.getInt("wages_settlement_type")));
		});
		backend.route("PartTimeJob", "signUpInfo", req -> {
			JSONObject job = job(req);
			JSONArray array = new JSONArray();
			for (JSONObject signup : page(signups(job, req.params.optInt("start")), req.params.optInt("page", 1))) {
				JSONObject student = backend.store.find("students", "id", signup.getInt("student"));
				array.put(new JSONObject().put("id", student.getInt("id")).put("realname", student.getString("realname"))
						.put("username", student.getString("phone")).put("picurl", req.fileUrl(student.optString("portrait")))
						.put("school_name", student.getString("school_name")));
			}
			return new JSONObject().put("hava_people_num", signups(job, 1).size()).put("signUpInfo", array);
		});
		backend.route("PartTimeJob", "Employment", this::employment);
		backend.route("PartTimeJob", "jobOrder", this::jobOrder);
		backend.collect.onPaid("job", order -> backend.store.find("jobs", "id", order.getInt("jobid")).put("paid", true));
		backend.counter(10022, userid -> (int) backend.store.filter("jobs", "agent", userid).stream()
				.filter(job -> job.optInt("start") == 0).count());
		backend.counter(10023, userid -> backend.store.filter("jobs", "agent", userid).stream()
				.filter(job -> job.optInt("start") == 1).mapToInt(job -> signups(job, 0).size()).sum());
	}

	Object addJob(Backend.Request req) throws Exception {
		JSONObject p = req.params;
		int cancels = 0;
		for (JSONObject job : backend.store.filter("jobs", "agent", req.userid()))
			if (now("yyyy-MM-dd").equals(job.optString("cancel_time")))
				cancels++;
		if (cancels >= CANCEL_LIMIT)
			throw new ApiException(1, "今天已取消" + cancels + "次发布，无法再发布兼职");
		for (String key : REQUIRED)
			if (p.optString(key).trim().isEmpty())
				throw new ApiException(1, "请填写完整的兼职信息");
		JSONArray times = p.optJSONArray("job_time");
		if (times == null || times.length() == 0)
			throw new ApiException(1, "请填写完整的兼职信息");
		if (p.getString("start_time").compareTo(p.getString("end_time")) > 0)
			throw new ApiException(1, "结束日期必须大于开始日期");
		if (backend.store.find("jobTypes", "id", p.optInt("job_type")) == null)
			throw new ApiException(1, "请选择兼职类型");
		JSONObject network = backend.store.find("networkTypes", "id", p.optInt("is_network"));
		if (network == null)
			throw new ApiException(1, "请选择推广范围");
		JSONObject job = new JSONObject().put("agent", req.userid()).put("job_type", p.optInt("job_type")).put("job_time", times)
				.put("wages_reckon_type", p.optInt("wages_reckon_type")).put("wages_settlement_type", p.optInt("wages_settlement_type"))
				.put("sex", p.optInt("sex")).put("is_network", p.optInt("is_network")).put("organization", p.opt("organization"))
				.put("release_time", now("yyyy-MM-dd HH:mm")).put("start", 0).put("paid", network.getDouble("money") <= 0);
		for (String key : REQUIRED)
			job.put(key, p.getString(key).trim());
		backend.store.insert("jobs", job);
		return Backend.reply("发布成功，请等待审核", new JSONObject().put("no_free", job.getBoolean("paid") ? 0 : 1).put("jobid", job.getInt("id")));
	}

	/** 录用（start 1，报名→录用）或取消录用（start 4，录用→取消） */
	Object employment(Backend.Request req) throws Exception {
		JSONObject job = job(req);
		boolean hire = req.params.optInt("start") == 1;
		if (job.getInt("start") != 1)
			throw new ApiException(1, "该兼职不在招聘中");
		Set<JSONObject> chosen = new LinkedHashSet<JSONObject>();
		for (String id : req.params.optString("employment_user").split(",")) {
			JSONObject signup = null;
			for (JSONObject row : signups(job, hire ? 0 : 1))
				if (String.valueOf(row.getInt("student")).equals(id.trim()))
					signup = row;
			if (signup == null)
				throw new ApiException(1, hire ? "所选人员不在报名名单中" : "所选人员未被录用");
			chosen.add(signup);
		}
		if (hire && signups(job, 1).size() + chosen.size() > job.optInt("need_people_number"))
			throw new ApiException(1, "录用人数超过需要人数");
		for (JSONObject signup : chosen)
			signup.put("start", hire ? 1 : 4);
		return Backend.reply(hire ? "录用成功" : "已取消录用", null);
	}

	/** 付费推广的支付单 */
	Object jobOrder(Backend.Request req) throws Exception {
		JSONObject job = backend.store.find("jobs", "id", req.params.optInt("jobid"));
		if (job == null || job.getInt("agent") != req.userid())
			throw new ApiException(1, "兼职不存在");
		if (job.getBoolean("paid") || job.getInt("start") == 3)
			throw new ApiException(1, "该兼职无需支付");
		JSONObject network = backend.store.find("networkTypes", "id", job.getInt("is_network"));
		return backend.collect.order(req, "job", new JSONObject().put("jobid", job.getInt("id")), network.getDouble("money"),
				"兼职推广费", job.getString("job_title") + "：" + network.getString("type_name"));
	}

	/** 代理自己的兼职（id参数） */
	JSONObject job(Backend.Request req) throws ApiException {
		JSONObject job = backend.store.find("jobs", "id", req.params.optInt("id"));
		if (job == null || job.optInt("agent") != req.userid())
			throw new ApiException(1, "兼职不存在");
		return job;
	}

	List<JSONObject> signups(JSONObject job, int start) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject signup : backend.store.filter("signups", "job", job.optInt("id")))
			if (signup.optInt("start") == start)
				rows.add(signup);
		return rows;
	}

	static List<JSONObject> page(List<JSONObject> rows, int page) {
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		return from >= rows.size() ? new ArrayList<JSONObject>() : rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
	}

	String image(Backend.Request req, JSONObject job) {
		return req.fileUrl(backend.store.find("jobTypes", "id", job.optInt("job_type")).optString("img"));
	}

	String name(String list, int id) {
		JSONObject row = backend.store.find(list, "id", id);
		return row == null ? "" : row.optString("type_name");
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
