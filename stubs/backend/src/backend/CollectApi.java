// Backend replacement: Zhuikuan, Repayment selectPaytype, Alipay getPaysetting, Weixinpay orderQuery; seed/collections.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 收款与追款。收款中的借款（共用的loans集合）按state分：repaying 可提前还款、overdue 逾期、offline 线下追款，
 * 还清后为repaid。待还 = amount + penalty - paid。收款先建支付订单（payorders，state unpaid）；
 * 订单只在支付平台通知（测试钩子notifyPaid）后为paid，这时按订单的kind处理（repayment：记入借款的paid）。
 */
public class CollectApi {
	static final String REPAYING = "repaying", OVERDUE = "overdue", OFFLINE = "offline", REPAID = "repaid";
	/** offlineView的orderinfo.status即此下标（0 已还清时不再收款） */
	static final List<String> STATES = Arrays.asList(REPAID, OVERDUE, OFFLINE, REPAYING);
	static final String[] STATUS_FORMAT = { "已还清", "逾期未还", "线下追款中", "还款中" };

	/** 订单付款后的处理 */
	public interface PaidListener {
		void paid(JSONObject order) throws Exception;
	}

	Backend backend;
	final Map<String, PaidListener> paidListeners = new HashMap<String, PaidListener>();

	void register(Backend backend) {
		this.backend = backend;
		backend.route("Zhuikuan", "shoukuanList", req -> rows(req.userid(), req.params.optInt("tag") == 1 ? OVERDUE : REPAYING));
		backend.route("Zhuikuan", "yuqiList", req -> rows(req.userid(), OVERDUE));
		backend.route("Zhuikuan", "offlineList", req -> rows(req.userid(), OFFLINE));
		backend.route("Zhuikuan", "yuqiView", this::details);
		backend.route("Zhuikuan", "offlineView", this::details);
		backend.route("Zhuikuan", "repaymentSubmit", this::repaymentSubmit);
		backend.route("Repayment", "selectPaytype", req -> backend.store.list("paytypes"));
		backend.route("Alipay", "getPaysetting", req -> new JSONObject().put("setting", backend.store.object("alipay_setting")));
		backend.route("Weixinpay", "orderQuery", this::orderQuery);
		backend.page("/hetong", query -> {
			JSONObject loan = backend.store.find("loans", "id", Integer.parseInt(query.get("loanid")));
			return "<h3>信用借款服务协议</h3><p>借款人：" + student(loan).getString("realname") + "</p><p>借款金额："
					+ money(loan.getDouble("amount")) + "元</p>";
		});
		backend.counter(10016, userid -> loans(userid, OVERDUE).size());
		backend.counter(10017, userid -> loans(userid, OFFLINE).size());
		backend.counter(10018, userid -> loans(userid, REPAYING).size() + loans(userid, OVERDUE).size());
		onPaid("repayment", order -> {
			JSONObject loan = backend.store.find("loans", "id", order.getInt("loanid"));
			loan.put("paid", round(loan.getDouble("paid") + order.getDouble("amount")));
			if (owed(loan) <= 0)
				loan.put("state", REPAID);
		});
	}

	List<JSONObject> loans(int userid, String state) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject loan : backend.store.filter("loans", "state", state))
			if (loan.optInt("agentid") == userid)
				rows.add(loan);
		return rows;
	}

	JSONArray rows(int userid, String state) throws Exception {
		JSONArray array = new JSONArray();
		for (JSONObject loan : loans(userid, state)) {
			String owed = money(owed(loan));
			String desc = state.equals(REPAYING) ? "待还<span>" + owed + "</span>元，最近还款日" + loan.getString("lately_paydate")
					: "逾期<span>" + overdueDays(loan) + "</span>天，待还<span>" + owed + "</span>元";
			array.put(new JSONObject().put("loanid", loan.getInt("id"))
					.put("title", student(loan).getString("realname") + " 借款" + money(loan.getDouble("amount")) + "元")
					.put("yuqi_desc", desc));
		}
		return array;
	}

	/** 代理自己的收款中（或已还清）的借款 */
	JSONObject loan(Backend.Request req) throws ApiException {
		JSONObject loan = backend.store.find("loans", "id", req.params.optInt("loanid"));
		if (loan == null || loan.optInt("agentid") != req.userid() || !STATES.contains(loan.optString("state")))
			throw new ApiException(1, "借款不存在");
		return loan;
	}

	Object details(Backend.Request req) throws Exception {
		JSONObject loan = loan(req);
		JSONObject student = student(loan);
		JSONObject stu = new JSONObject().put("realname", student.getString("realname")).put("phone", student.optString("phone"))
				.put("schoolname", student.optString("school_name")).put("entryyear", student.optString("entryyear"))
				.put("dormitory", student.optString("dormitory")).put("area", student.optString("school_address"))
				.put("studentcard", req.fileUrl(student.optString("studentcard")))
				.put("idcardphoto1", req.fileUrl(loan.optString("idcardphoto1")))
				.put("idcardphoto2", req.fileUrl(loan.optString("idcardphoto2")));
		double penalty = loan.optDouble("penalty", 0);
		int days = overdueDays(loan);
		JSONObject loaninfo = new JSONObject().put("hadpayamount", money(loan.getDouble("paid"))).put("hadpayamount_txt", "已还金额(元)")
				.put("nopayamount", money(owed(loan))).put("nopayamount_txt", "待还金额(元)")
				.put("lately_paydate", loan.optString("lately_paydate")).put("final_paydate", loan.optString("final_paydate"))
				.put("faxiamount", money(penalty))
				.put("faxiamount_txt", days > 0 ? "逾期<span>" + days + "</span>天，罚息<span>" + money(penalty) + "</span>元" : "未逾期，无罚息")
				.put("havepay", money(loan.getDouble("amount") + penalty))
				.put("hetong_url", req.base + "/hetong?loanid=" + loan.getInt("id"));
		JSONObject auditor = agent(loan.optInt("auditorid")), facer = agent(loan.optInt("facerid"));
		int status = STATES.indexOf(loan.getString("state"));
		JSONObject orderinfo = new JSONObject().put("is_button", owed(loan) > 0 ? 1 : 0)
				.put("status", status).put("status_format", STATUS_FORMAT[status])
				.put("applytime", loan.optString("applytime")).put("auditortime", loan.optString("auditortime"))
				.put("auditor", auditor.optString("name")).put("auditor_phone", auditor.optString("phone"))
				.put("facetime", loan.optString("facetime"))
				.put("facer", facer.optString("name")).put("facer_phone", facer.optString("phone"));
		return new JSONObject().put("loanid", loan.getInt("id")).put("student", stu)
				.put("othercontact", loan.optJSONArray("contacts")).put("loaninfo", loaninfo).put("orderinfo", orderinfo);
	}

	Object repaymentSubmit(Backend.Request req) throws Exception {
		JSONObject loan = loan(req);
		if (owed(loan) <= 0)
			throw new ApiException(1, "该借款已还清");
		double amount;
		try {
			amount = new BigDecimal(req.params.optString("amount").trim()).doubleValue();
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0)
			throw new ApiException(1, "请输入正确的收款金额");
		if (amount > owed(loan))
			throw new ApiException(1, "收款金额不能超过待还金额" + money(owed(loan)) + "元");
		String realname = student(loan).getString("realname");
		return order(req, "repayment", new JSONObject().put("loanid", loan.getInt("id")).put("repaytype", req.params.optInt("repaytype")),
				amount, "借款还款", realname + "还款" + money(amount) + "元");
	}

	/**
	 * 建一个未支付的订单（kind为付款后的处理，见onPaid；order带上各自的字段），按请求的paytype给出支付参数：
	 * 1 支付宝 {pay_id, pay_no, amount, title, description, notify_url}，2 微信 {pay_id, pay_no, noncestr, package,
	 * partnerid, prepayid, timestamp, sign}。
	 */
	public JSONObject order(Backend.Request req, String kind, JSONObject order, double amount, String title, String description)
			throws Exception {
		int paytype = req.params.optInt("paytype");
		if (backend.store.find("paytypes", "paytype", paytype) == null)
			throw new ApiException(1, "不支持的支付方式");
		int id = backend.store.nextId("payorders");
		String payNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + id;
		order.put("id", id).put("kind", kind).put("userid", req.userid()).put("pay_no", payNo).put("paytype", paytype)
				.put("amount", round(amount)).put("title", title).put("description", description).put("state", "unpaid");
		JSONObject data = new JSONObject().put("pay_id", id).put("pay_no", payNo);
		if (paytype == 1) {
			data.put("amount", round(amount)).put("title", title).put("description", description)
					.put("notify_url", req.base + "/api.php?c=Alipay&a=notify");
		} else {
			JSONObject wx = backend.store.object("weixin_setting");
			String prepayid = "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			data.put("noncestr", UUID.randomUUID().toString().replace("-", "")).put("package", "Sign=WXPay")
					.put("partnerid", wx.getString("partnerid")).put("prepayid", prepayid)
					.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// 微信的签名：参数按名排序拼接，加key取MD5大写
			String text = "appid=" + wx.getString("appid") + "&noncestr=" + data.getString("noncestr") + "&package=Sign=WXPay&partnerid="
					+ data.getString("partnerid") + "&prepayid=" + prepayid + "&timestamp=" + data.getString("timestamp") + "&key="
					+ wx.getString("key");
			StringBuilder sign = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sign.append(String.format("%02X", b));
			data.put("sign", sign.toString());
			order.put("prepayid", prepayid);
		}
		backend.store.insert("payorders", order);
		return data;
	}

	Object orderQuery(Backend.Request req) throws Exception {
		JSONObject order = backend.store.find("payorders", "pay_no", req.params.optString("out_trade_no"));
		if (order == null || order.getInt("userid") != req.userid())
			throw new ApiException(1, "订单不存在");
		if (!"paid".equals(order.getString("state")))
			throw new ApiException(1, "订单未支付");
		return Backend.reply("支付成功", null);
	}

	/** 订单kind付款后的处理 */
	public void onPaid(String kind, PaidListener listener) {
		paidListeners.put(kind, listener);
	}

	/** 测试钩子（支付平台的付款通知）：订单pay_no已付款；已付的不再处理 */
	public void notifyPaid(String payNo) throws Exception {
		synchronized (backend) {
			JSONObject order = backend.store.find("payorders", "pay_no", payNo);
			if (order == null)
				throw new IllegalArgumentException("no order " + payNo);
			if ("paid".equals(order.getString("state")))
				return;
			order.put("state", "paid");
			PaidListener listener = paidListeners.get(order.getString("kind"));
			if (listener != null)
				listener.paid(order);
		}
	}

	JSONObject student(JSONObject loan) {
		JSONObject student = backend.store.find("students", "id", loan.optInt("studentid"));
		return student == null ? new JSONObject() : student;
	}

	JSONObject agent(int id) {
		JSONObject agent = backend.store.find("agents", "id", id);
		return agent == null ? new JSONObject() : agent;
	}

	static double owed(JSONObject loan) {
		return Math.max(0, round(loan.optDouble("amount", 0) + loan.optDouble("penalty", 0) - loan.optDouble("paid", 0)));
	}

	/** 逾期和线下追款的借款自最近还款日起的天数 */
	static int overdueDays(JSONObject loan) {
		String state = loan.optString("state");
		if (!state.equals(OVERDUE) && !state.equals(OFFLINE))
			return 0;
		return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(loan.optString("lately_paydate")), LocalDate.now()));
	}

	static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}
}
