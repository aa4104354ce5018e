// Backend replacement: Loanhandle, Pikuan, Face; seed/loans.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 借款（共用的loans集合，字段与收款一方相同：agentid、studentid、state、facerid、auditorid、contacts、amount、idcardphoto1/2）
 * 的状态：new 待抢单 → interview 已抢、待面审 → facerefused 面审驳回 | audit 面审通过、待批款（白条为credit 已开通）
 * → approved 已批款（amount为批款金额）| rejected 批款驳回；之后的收款状态见CollectApi。抢单与批款按代理所管学校
 * （agents.school）；区域经理（type 2）查看所管学校的面审，与高级代理（type 3）可批款。批款金额先由auditProduct记下
 * （auditmoney），再按所选产品批出。
 */
public class LoanApi {
	Backend backend;

	/** 状态 → 批款记录的status与文字、面审记录的颜色与文字、面审详情的statu、借款状态文字 */
	static final Map<String, Object[]> STATES = new LinkedHashMap<String, Object[]>();
	static {
		STATES.put("facerefused", new Object[] { 1, "面审驳回", 3, "面审驳回", 1, "" });
		STATES.put("audit", new Object[] { 2, "待批款", 2, "待批款", 2, "待批款" });
		STATES.put("credit", new Object[] { 2, "已开通", 1, "白条已开通", 0, "" });
		STATES.put("approved", new Object[] { 3, "已批款", 1, "已批款", 4, "已批款" });
		STATES.put("rejected", new Object[] { 4, "已驳回", 3, "批款驳回", 3, "已驳回" });
		// 放款后收款一方（CollectApi）的状态
		STATES.put("repaying", new Object[] { 5, "还款中", 1, "还款中", 4, "还款中" });
		STATES.put("repaid", new Object[] { 6, "已还清", 1, "已还清", 4, "已还清" });
		STATES.put("overdue", new Object[] { 8, "逾期未还", 3, "逾期未还", 4, "逾期未还" });
		STATES.put("offline", new Object[] { 9, "线下追款中", 3, "线下追款中", 4, "线下追款中" });
	}

	void register(Backend backend) {
		this.backend = backend;
		backend.route("Loanhandle", "graborderlists", req -> {
			JSONObject agent = backend.account.agent(req.userid());
			JSONArray rows = new JSONArray();
			for (JSONObject loan : page(loans(l -> is(l, "new") && atSchool(agent, l), "applytime"), req.params.optInt("p", 1), req)) {
				JSONObject student = student(loan);
				rows.put(new JSONObject().put("loanid", loan.getInt("id")).put("name", student.getString("realname"))
						.put("applytime", loan.getString("applytime")).put("school_name", student.getString("school_name"))
						.put("picurl", req.fileUrl(student.optString("portrait"))).put("status", apply(loan))
						.put("choosetype", loan.getInt("choosetype")));
			}
			return rows;
		});
		backend.route("Loanhandle", "quickgrab", req -> {
			JSONObject loan = loan(req.params.optInt("loanid"));
			if (!is(loan, "new"))
				throw new ApiException(1, "手慢了，该订单已被其他代理抢走");
			loan.put("agentid", req.userid()).put("state", "interview").put("grabtime", now());
			return Backend.reply("抢单成功，请尽快联系" + student(loan).getString("realname") + "面签", null);
		});
		backend.route("Loanhandle", "facelists", req -> {
			JSONArray rows = new JSONArray();
			for (JSONObject loan : page(interviews(req.userid()), req.params.optInt("p", 1), req))
				rows.put(new JSONObject().put("loanid", loan.getInt("id")).put("name", student(loan).getString("realname"))
						.put("choosetype", loan.getInt("choosetype")));
			return rows;
		});
		backend.route("Loanhandle", "facedetail", req -> {
			JSONObject loan = interview(req);
			JSONObject student = student(loan);
			return new JSONObject().put("loanid", loan.getInt("id")).put("realname", student.getString("realname"))
					.put("phone", student.getString("phone")).put("school_name", student.getString("school_name"))
					.put("entryyear", student.getString("entryyear")).put("dormitory", student.getString("dormitory"))
					.put("address", student.getString("school_address")).put("studentcard", req.fileUrl(student.optString("studentcard")))
					.put("type", backend.account.agent(req.userid()).getString("typename"))
					.put("choosetype", loan.getInt("choosetype")).put("uid", student.getInt("id"));
		});
		backend.route("Loanhandle", "facerefuse", req -> {
			JSONObject loan = interview(req);
			if (req.params.optString("reason").trim().isEmpty())
				throw new ApiException(1, "请输入驳回原因");
			loan.put("state", "facerefused").put("facerid", req.userid()).put("facetime", now())
					.put("facereason", req.params.getString("reason").trim());
			return Backend.reply("已驳回", null);
		});
		backend.route("Loanhandle", "idcard", req -> {
			JSONObject student = studentById(req.params.optInt("uid"));
			return new JSONArray().put(req.fileUrl(student.optString("idcardphoto1"))).put(req.fileUrl(student.optString("idcardphoto2")));
		});
		backend.route("Loanhandle", "idcardsubmit", req -> {
			JSONObject student = studentById(req.params.optInt("uid"));
			if (req.files.size() != 2)
				throw new ApiException(1, "请上传身份证正反面");
			student.put("idcardphoto1", req.files.get(0)).put("idcardphoto2", req.files.get(1));
			return Backend.reply("上传成功", null);
		});
		backend.route("Loanhandle", "groupphoto", req -> {
			String photo = studentById(req.params.optInt("uid")).optString("groupphoto");
			return photo.isEmpty() ? new JSONArray() : new JSONArray().put(req.fileUrl(photo));
		});
		backend.route("Loanhandle", "facepass", req -> {
			JSONObject loan = interview(req);
			if (req.files.isEmpty())
				throw new ApiException(1, "请上传合影");
			JSONObject student = student(loan).put("groupphoto", req.files.get(0));
			loan.put("state", loan.getInt("choosetype") == 0 ? "audit" : "credit").put("facerid", req.userid()).put("facetime", now())
					.put("idcardphoto1", student.optString("idcardphoto1")).put("idcardphoto2", student.optString("idcardphoto2"));
			String type = backend.account.agent(req.userid()).getInt("type") == 3 ? "高级代理" : "普通代理";
			return Backend.reply("面审通过", new JSONObject().put("type", type));
		});

		backend.route("Pikuan", "notauditList", req -> {
			JSONObject agent = backend.account.agent(req.userid());
			return groups(loans(l -> is(l, "audit") && mayAudit(agent, l), "facetime"), "facetime", loan -> new JSONObject()
					.put("loanid", loan.getInt("id")).put("title", "<span>" + student(loan).getString("realname") + "</span>" + apply(loan)));
		});
		backend.route("Pikuan", "notauditView", req -> {
			JSONObject loan = loan(req.params.optInt("loanid"));
			JSONObject agent = backend.account.agent(req.userid());
			if (!atSchool(agent, loan))
				throw new ApiException(1, "借款不存在");
			return details(loan, req).put("button_display", is(loan, "audit") && mayAudit(agent, loan) ? 1 : 0)
					.put("applymoney", applymoney(loan)).put("maxmoney", maxmoney(loan)).put("fenqitimes", loan.optString("fenqitimes"));
		});
		backend.route("Pikuan", "auditProduct", req -> {
			JSONObject loan = loan(req.params.optInt("loanid"));
			int money = money(req.params.optString("money"));
			if (money < 1 || money > maxmoney(loan))
				throw new ApiException(1, "批款金额须为1到" + maxmoney(loan) + "元");
			loan.put("auditmoney", money);
			JSONArray rows = new JSONArray();
			JSONArray products = backend.store.list("products");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				int times = product.getInt("fenqitimes");
				rows.put(new JSONObject().put("productid", product.getInt("id")).put("amount", money)
						.put("title", product.getString("title") + " " + times + "期，每期" + (money + times - 1) / times + "元"));
			}
			return rows;
		});
		backend.route("Pikuan", "auditAction", req -> {
			JSONObject loan = loan(req.params.optInt("loanid"));
			if (!is(loan, "audit") || !mayAudit(backend.account.agent(req.userid()), loan))
				throw new ApiException(1, "该借款已审核或无权审核");
			if (req.params.optInt("audittype") == 1) {
				JSONObject product = backend.store.find("products", "id", req.params.optInt("productid"));
				if (product == null || !loan.has("auditmoney"))
					throw new ApiException(1, "请选择类型");
				loan.put("state", "approved").put("auditorid", req.userid()).put("auditortime", now()).put("productid", product.getInt("id"))
						.put("amount", loan.remove("auditmoney")).put("fenqitimes", String.valueOf(product.getInt("fenqitimes")));
				return Backend.reply("批款成功", null);
			}
			if (req.params.optString("reason").trim().isEmpty())
				throw new ApiException(1, "请输入驳回原因");
			loan.put("state", "rejected").put("auditorid", req.userid()).put("auditortime", now()).put("reason", req.params.getString("reason").trim());
			return Backend.reply("已驳回", null);
		});
		backend.route("Pikuan", "pikuanList", req -> groups(loans(l -> l.optInt("auditorid") == req.userid(), "auditortime"), "auditortime",
				loan -> new JSONObject().put("loanid", loan.getInt("id")).put("status", state(loan)[0]).put("status_format", state(loan)[1])
						.put("title", "<span>" + student(loan).getString("realname") + "</span>" + apply(loan))));
		backend.route("Pikuan", "pikuanView", req -> {
			JSONObject loan = loan(req.params.optInt("loanid"));
			if (loan.optInt("auditorid") != req.userid())
				throw new ApiException(1, "记录不存在");
			JSONObject product = backend.store.find("products", "id", loan.optInt("productid"));
			JSONObject auditor = backend.account.agent(loan.getInt("auditorid"));
			return details(loan, req).put("orderinfo", new JSONObject().put("ordername", product == null ? "学生借款" : product.getString("title"))
					.put("status", state(loan)[0]).put("status_format", state(loan)[1]).put("reason", loan.optString("reason"))
					.put("applymoney", applymoney(loan)).put("applytime", loan.getString("applytime"))
					.put("realmoney", loan.optString("amount")).put("auditortime", loan.getString("auditortime"))
					.put("auditor", auditor.getString("typename") + " <span>" + auditor.getString("name") + "</span>")
					.put("fenqitimes", loan.optString("fenqitimes")));
		});

		backend.route("Face", "index", req -> {
			JSONArray rows = new JSONArray();
			for (JSONObject loan : page(loans(l -> l.optInt("facerid") == req.userid(), "facetime"), req.params.optInt("page", 1), req))
				rows.put(new JSONObject().put("loan_id", loan.getInt("id")).put("realname", student(loan).getString("realname"))
						.put("status_translate", state(loan)[3]).put("color", state(loan)[2]).put("is_loan", loan.optInt("choosetype") + 1));
			return rows;
		});
		backend.route("Face", "FaceTrialDetails", req -> {
			JSONObject loan = loan(req.params.optInt("loan_id"));
			if (loan.optInt("facerid") != req.userid())
				throw new ApiException(1, "记录不存在");
			JSONObject student = student(loan);
			JSONObject facer = backend.account.agent(loan.getInt("facerid"));
			JSONObject auditor = loan.has("auditorid") ? backend.account.agent(loan.getInt("auditorid")) : new JSONObject();
			boolean lent = state(loan)[4].equals(4);
			return new JSONObject().put("statu", state(loan)[4]).put("school_name", student.getString("school_name"))
					.put("realname", student.getString("realname")).put("phone", student.getString("phone"))
					.put("entryyear", student.getString("entryyear")).put("dormitory", student.getString("dormitory"))
					.put("studentcard", req.fileUrl(student.optString("studentcard"))).put("school_address", student.getString("school_address"))
					.put("is_file", is(loan, "facerefused") ? "面审驳回" : "面审通过").put("facetime", loan.getString("facetime"))
					.put("facertype", facer.getString("typename")).put("facer_name", facer.getString("name"))
					.put("facereason", loan.optString("facereason")).put("is_loan", state(loan)[5]).put("reason", loan.optString("reason"))
					.put("applymoney", applymoney(loan)).put("realmoney", loan.optString("amount"))
					.put("fenqitimes", loan.optString("fenqitimes")).put("applytime", loan.getString("applytime"))
					.put("transfertime", lent ? loan.getString("auditortime") : "").put("auditorname", auditor.optString("name"))
					.put("signaturertype", auditor.optString("typename")).put("auditortime", loan.optString("auditortime"));
		});

		backend.counter(10011, userid -> loans(l -> is(l, "new") && atSchool(backend.account.agent(userid), l), "id").size());
		backend.counter(10012, userid -> interviews(userid).size());
		backend.counter(10014, userid -> loans(l -> is(l, "audit") && mayAudit(backend.account.agent(userid), l), "id").size());
	}

	interface Rows {
		boolean test(JSONObject loan) throws Exception;
	}

	interface Row {
		JSONObject make(JSONObject loan) throws Exception;
	}

	/** 符合条件的借款，按key（时间）从新到旧 */
	List<JSONObject> loans(Rows rows, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = backend.store.list("loans");
		for (int i = 0; i < all.length(); i++) {
			try {
				if (rows.test(all.getJSONObject(i)))
					list.add(all.getJSONObject(i));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		list.sort(Comparator.comparing((JSONObject l) -> l.optString(key)).reversed());
		return list;
	}

	List<JSONObject> page(List<JSONObject> list, int p, Backend.Request req) {
		int size = req.params.optInt("list_row", 10);
		int from = Math.max(0, (p - 1) * size);
		return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
	}

	/** 按日期分组：[{title:日期, datalist:[...]}] */
	JSONArray groups(List<JSONObject> list, String key, Row row) throws Exception {
		JSONArray groups = new JSONArray();
		JSONObject group = null;
		for (JSONObject loan : list) {
			String day = loan.getString(key).substring(0, 10);
			if (group == null || !group.getString("title").equals(day))
				groups.put(group = new JSONObject().put("title", day).put("datalist", new JSONArray()));
			group.getJSONArray("datalist").put(row.make(loan));
		}
		return groups;
	}

	/** 代理的待面审：自己抢的；区域经理看所管学校全部 */
	List<JSONObject> interviews(int userid) {
		return loans(l -> is(l, "interview") && (l.getInt("agentid") == userid
				|| backend.account.agent(userid).getInt("type") == 2 && atSchool(backend.account.agent(userid), l)), "grabtime");
	}

	JSONObject interview(Backend.Request req) throws ApiException {
		JSONObject loan = loan(req.params.optInt("loanid"));
		for (JSONObject row : interviews(req.userid()))
			if (row == loan)
				return loan;
		throw new ApiException(1, "该申请已处理");
	}

	JSONObject details(JSONObject loan, Backend.Request req) throws Exception {
		JSONObject s = student(loan);
		JSONObject student = new JSONObject().put("realname", s.getString("realname")).put("phone", s.getString("phone"))
				.put("schoolname", s.getString("school_name")).put("entryyear", s.getString("entryyear"))
				.put("dormitory", s.getString("dormitory")).put("area", s.getString("school_address"))
				.put("studentcard", req.fileUrl(s.optString("studentcard")))
				.put("idcardphoto1", req.fileUrl(loan.optString("idcardphoto1"))).put("idcardphoto2", req.fileUrl(loan.optString("idcardphoto2")));
		return new JSONObject().put("loanid", loan.getInt("id")).put("student", student)
				.put("othercontact", loan.optJSONArray("contacts") == null ? new JSONArray() : loan.getJSONArray("contacts"));
	}

	JSONObject loan(int id) throws ApiException {
		JSONObject loan = backend.store.find("loans", "id", id);
		if (loan == null)
			throw new ApiException(1, "借款不存在");
		return loan;
	}

	JSONObject student(JSONObject loan) throws ApiException {
		return studentById(loan.optInt("studentid"));
	}

	JSONObject studentById(int id) throws ApiException {
		JSONObject student = backend.store.find("students", "id", id);
		if (student == null)
			throw new ApiException(1, "学生不存在");
		return student;
	}

	static boolean is(JSONObject loan, String state) {
		return state.equals(loan.optString("state"));
	}

	Object[] state(JSONObject loan) {
		Object[] row = STATES.get(loan.optString("state"));
		return row != null ? row : STATES.get("approved");
	}

	boolean atSchool(JSONObject agent, JSONObject loan) throws ApiException {
		String school = student(loan).optString("school_name");
		JSONArray schools = agent.optJSONArray("school");
		for (int i = 0; schools != null && i < schools.length(); i++)
			if (school.equals(schools.optString(i)))
				return true;
		return false;
	}

	boolean mayAudit(JSONObject agent, JSONObject loan) throws Exception {
		return (agent.getInt("type") == 2 || agent.getInt("type") == 3) && atSchool(agent, loan);
	}

	static int maxmoney(JSONObject loan) {
		return money(applymoney(loan));
	}

	static int money(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 收款一方的借款只有放款金额amount */
	static String applymoney(JSONObject loan) {
		return loan.optString("applymoney", loan.optString("amount"));
	}

	static String apply(JSONObject loan) {
		String times = loan.optString("fenqitimes");
		return loan.optInt("choosetype") == 0 ? "申请借款" + applymoney(loan) + "元" + (times.isEmpty() ? "" : "，分" + times + "期")
				: "申请白条额度" + applymoney(loan) + "元";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
