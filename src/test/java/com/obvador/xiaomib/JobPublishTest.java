/*
 * Exercises publishing a part-time job end to end: filling the form through dialogs, the order of
 * the validation toasts, free versus paid promotion, and what the backend stores. openForm logs
 * in, picks a job type and waits until the options have loaded (widenedText shows 全网推广), which
 * later option picks depend on. fillForm then sets every field the checks require, using the date,
 * time, option, content and place helpers, each of which opens a dialog or page, picks rows and
 * confirms. lastJob reads back the saved job as the final element of backend.store's jobs list.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alipay.sdk.app.PayTask;
import com.obvador.xiaomib.pages.IssuePage;
import com.obvador.xiaomib.pages.IssuePartTimePage;
import com.obvador.xiaomib.pages.IssueSuccessPage;
import com.obvador.xiaomib.pages.MapLocationPage;
import com.obvador.xiaomib.pages.ParttimeManagePage;
import com.obvador.xiaomib.pages.PayPage;
import com.obvador.xiaomib.pages.SelectGroupMember;
import com.obvador.xiaomib.pages.WorkContentPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

public class JobPublishTest extends JobCase {
	/**
	 * Year wheels start at the current year, so wheel row n means year Y + n. Expected dates are
	 * built from Y so they stay valid in any year.
	 */
	static final int Y = Calendar.getInstance().get(Calendar.YEAR);

	void openForm(String phone, String password, int typeRow) throws Exception {
		openHub(phone, password);
		openMenu(10021, IssuePage.class);
		waitForRows(R.id.listView, 5);
		clickRow(R.id.listView, typeRow, R.id.itemText);
		waitForPage(IssuePartTimePage.class);
		waitUntil("options", () -> text(R.id.widenedText).equals("全网推广"));
	}

	/** Date dialog: tab 1 start, 2 end; wheel rows of year (from this year), month and day. */
	void date(int tab, int year, int month, int day) {
		click(R.id.dataText);
		// The end tab is chosen only for tab 2, so the dialog is taken to open on the start tab.
		if (tab == 2)
			click(R.id.endTime);
		// Month and day rows are zero-based. For example, date(1, 1, 2, 4) sets the start to
		// Y+1-03-05.
		pick(R.id.yListView, year);
		pick(R.id.mListView, month);
		pick(R.id.dListView, day);
		click(R.id.sureText);
	}

	/** Time dialog of a slot: tab 1 start, 2 end; row n is n half hours after 00:00. */
	void time(int slot, int tab, int row) {
		clickRow(R.id.timeList, slot, R.id.timeText);
		if (tab == 2)
			click(R.id.endTime);
		// By the half-hour rule, row 18 is 09:00 and row 36 is 18:00.
		pick(R.id.dialogTime, row);
		click(R.id.sureText);
	}

	/**
	 * Opens the list dialog behind a text field and confirms the given row. For example,
	 * moneyStatus row 1 gives 元/小时.
	 */
	void option(int textId, int row) {
		click(textId);
		pick(R.id.dialogList, row);
		click(R.id.sureText);
	}

	/**
	 * Work content is typed on its own page. Waiting for the form page again ensures the text has
	 * been carried back before the next step.
	 */
	void content(String text) {
		click(R.id.contextText);
		waitForPage(WorkContentPage.class);
		type(R.id.contentEdit, text);
		click(R.id.appSubmit);
		waitForPage(IssuePartTimePage.class);
	}

	/**
	 * Takes the first nearby building, whose address becomes addressText (北京市东城区东长安街1号 in the
	 * publish test).
	 */
	void place() {
		click(R.id.addressText);
		waitForPage(MapLocationPage.class);
		waitForRows(R.id.listView, 1); // the stand-in's position: one 大厦 within 1000 m
		clickItem(R.id.listView, 0);
		waitForPage(IssuePartTimePage.class);
	}

	/**
	 * Sets a start of Y+1-01-01 and an end of Y+2-01-01, one 09:00–18:00 slot, 2 needed, 6 allowed
	 * to enrol, a wage of 150 and the first nearby place, plus a detail address that is appended
	 * to the place when the job is saved.
	 */
	void fillForm() {
		type(R.id.titleEdit, "周末英语家教");
		content("辅导初中英语");
		date(1, 1, 0, 0);
		date(2, 2, 0, 0);
		time(0, 1, 18);
		time(0, 2, 36);
		type(R.id.numberEdit, "2");
		type(R.id.enrolEdit, "6");
		type(R.id.moneyEdit, "150");
		place();
		type(R.id.addressEdit, "3层301");
	}

	JSONObject lastJob() {
		JSONArray jobs = backend.store.list("jobs");
		// On an empty list the index is -1 and optJSONObject gives null, so callers need at least
		// one stored job.
		return jobs.optJSONObject(jobs.length() - 1);
	}

	@Test
	public void publishFreeJobWithPlaceAndMembers() throws Exception {
		openForm("13800000001", "123456", 1);
		assertEquals("家教", text(R.id.statusText));
		fillForm();
		date(1, 1, 2, 4); // start changed after the end was set
		// Full-width spaces and dashes join start and end. The end is kept because the new start
		// still precedes it.
		assertEquals((Y + 1) + "-03-05　--　" + (Y + 2) + "-01-01", text(R.id.dataText));
		click(R.id.dataText);
		// Cancelling the date dialog must leave both dates unchanged.
		click(R.id.cancelText);
		assertEquals((Y + 1) + "-03-05　--　" + (Y + 2) + "-01-01", text(R.id.dataText));
		clickRow(R.id.timeList, 0, R.id.timeImage); // a second slot, then cancelled picks leave it empty
		waitForRows(R.id.timeList, 2);
		clickRow(R.id.timeList, 1, R.id.timeText);
		// Row 38 would be 19:00, but cancel discards it.
		pick(R.id.dialogTime, 38);
		click(R.id.cancelText);
		assertEquals("开始时间　--　结束时间", rowText(R.id.timeList, 1, R.id.timeText));
		clickRow(R.id.timeList, 1, R.id.timeImage);
		waitForRows(R.id.timeList, 1);
		// Removing the second slot leaves the first slot's times untouched.
		assertEquals("09:00　--　18:00", rowText(R.id.timeList, 0, R.id.timeText));
		option(R.id.moneyStatus, 1);
		assertEquals("元/小时", text(R.id.moneyStatus));
		option(R.id.sexStatus, 2);
		assertEquals("北京市东城区东长安街1号", text(R.id.addressText));
		assertEquals("支付并发布", text(R.id.issueBttn));
		// Limiting the range to recommended members turns 支付并发布 into 发布, and the saved job ends up
		// paid without any payment.
		option(R.id.widenedText, 1);
		assertEquals("仅推荐成员", text(R.id.widenedText));
		assertEquals("发布", text(R.id.issueBttn));

		click(R.id.groupMember);
		waitForPage(SelectGroupMember.class);
		// The member list is checked for being a ListView with an adapter before its rows are
		// read, because its rows load after the page opens.
		waitUntil("members", () -> view(R.id.listview) instanceof android.widget.ListView
				&& ((android.widget.ListView) view(R.id.listview)).getAdapter() != null);
		String a = rowText(R.id.listview, 0, R.id.nameText), b = rowText(R.id.listview, 1, R.id.nameText);
		clickRow(R.id.listview, 0, R.id.selectImage);
		clickRow(R.id.listview, 1, R.id.selectImage);
		click(R.id.sureBttn);
		waitForPage(IssuePartTimePage.class);
		// The field summarises the picks as names joined by a comma plus a count.
		assertEquals(a + "," + b + "等2人", text(R.id.groupMember));

		click(R.id.issueBttn);
		waitForPage(IssueSuccessPage.class);
		click(R.id.backBttn);
		waitForPage(ParttimeManagePage.class);
		JSONObject job = lastJob();
		// The stored codes follow the picks: type row 1 gives job_type 2, moneyStatus row 1 gives
		// wages_reckon_type 2, sexStatus row 2 gives sex 2, and the members-only range gives
		// is_network 2.
		assertEquals("周末英语家教", job.getString("job_title"));
		assertEquals(1, job.getInt("agent"));
		assertEquals(2, job.getInt("job_type"));
		assertEquals("辅导初中英语", job.getString("job_content"));
		assertEquals((Y + 1) + "-03-05", job.getString("start_time"));
		assertEquals((Y + 2) + "-01-01", job.getString("end_time"));
		assertEquals("[{\"start\":\"09:00\",\"end\":\"18:00\"}]", job.getJSONArray("job_time").toString());
		assertEquals(2, job.getInt("wages_reckon_type"));
		assertEquals(1, job.getInt("wages_settlement_type"));
		assertEquals(2, job.getInt("sex"));
		assertEquals(2, job.getInt("is_network"));
		assertEquals("北京市东城区东长安街1号3层301", job.getString("address"));
		assertEquals("39.9105", job.getString("latitude"));
		// organization holds the chosen students' ids in pick order, joined by commas.
		String ids = backend.store.find("students", "realname", a).getInt("id") + ","
				+ backend.store.find("students", "realname", b).getInt("id");
		assertEquals(ids, job.getString("organization"));
		assertEquals(0, job.getInt("start"));
		// A publication with no promotion fee is stored already paid.
		assertEquals(true, job.getBoolean("paid"));
	}

	@Test
	public void publishChecksAndTheDailyCancelLimit() throws Exception {
		// Each tap on issueBttn reports only the first failing check, so fields are filled one at
		// a time in the order the checks run.
		openForm("13800000003", "888888", 0);
		click(R.id.issueBttn);
		assertEquals("请填写兼职标题", lastToast());
		type(R.id.titleEdit, "商场促销");
		click(R.id.issueBttn);
		assertEquals("请填写工作内容", lastToast());
		content("试吃推广");
		click(R.id.issueBttn);
		assertEquals("请选择开始工作日期", lastToast());
		date(1, 2, 0, 0);
		// An end before the start is refused and not kept, so the next check still finds no end
		// date.
		date(2, 1, 0, 0);
		assertEquals("结束日期必须大于开始日期", lastToast());
		click(R.id.issueBttn);
		assertEquals("请选择结束工作日期", lastToast());
		date(2, 2, 0, 0);
		date(1, 3, 0, 0); // a start after the end is refused like an end before the start
		assertEquals("结束日期必须大于开始日期", lastToast());
		// Equal start and end dates are accepted. The refused later start leaves the earlier
		// Y+2-01-01 in place.
		assertEquals((Y + 2) + "-01-01　--　" + (Y + 2) + "-01-01", text(R.id.dataText));
		click(R.id.issueBttn);
		assertEquals("请填写完整时间", lastToast());
		time(0, 2, 36); // an end before any start
		assertEquals("开始时间　--　18:00", rowText(R.id.timeList, 0, R.id.timeText));
		click(R.id.issueBttn);
		assertEquals("请填写完整时间", lastToast());
		time(0, 1, 18);
		// Row 10 is 05:00, which is before the 09:00 start, so this end time is refused.
		time(0, 2, 10);
		assertEquals("结束时间不小于开始时间", lastToast());
		click(R.id.issueBttn);
		assertEquals("请填写需要人数", lastToast());
		type(R.id.numberEdit, "3");
		click(R.id.issueBttn);
		assertEquals("请填写可报名人数", lastToast());
		type(R.id.enrolEdit, "8");
		click(R.id.issueBttn);
		assertEquals("请填写工资待遇", lastToast());
		type(R.id.moneyEdit, "100");
		click(R.id.issueBttn);
		assertEquals("请定位地址", lastToast());
		place();
		click(R.id.issueBttn);
		assertEquals("请填写详细地址", lastToast());
		type(R.id.addressEdit, "正门");
		// Offline, the check stops before any request, so addJob never reaches the backend.
		offline(true);
		click(R.id.issueBttn);
		assertEquals(app().getString(R.string.no_network), lastToast());
		assertFalse(backend.calls.contains("PartTimeJob/addJob"));

		offline(false);
		// Jobs 1, 2 and 4 get start 3 and today's cancel_time, which makes three cancellations
		// today and hits the daily limit.
		for (int id : new int[] { 1, 2, 4 })
			job(id).put("start", 3).put("cancel_time", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		click(R.id.issueBttn);
		waitForToast("今天已取消3次发布，无法再发布兼职");
		// The jobs count is unchanged at 6, so the refused publication stored nothing.
		assertEquals(6, backend.store.list("jobs").length());
	}

	@Test
	public void paidPromotionIsPaidThroughPayPage() throws Exception {
		openForm("13800000003", "888888", 0);
		fillForm();
		assertEquals("支付并发布", text(R.id.issueBttn)); // the default promotion costs 5 yuan
		click(R.id.issueBttn);
		waitForPage(PayPage.class);
		assertEquals("¥5.0", text(R.id.balanceText));
		// The job is already stored before payment, unpaid and with an empty organization, so
		// paying completes an existing job.
		JSONObject job = lastJob();
		assertEquals(false, job.getBoolean("paid"));
		assertEquals("", job.getString("organization")); // none recommended
		waitUntil("pay types", () -> ((android.widget.ListView) view(R.id.listView)).getAdapter() != null);
		clickRow(R.id.listView, 0, R.id.bankSelect);
		click(R.id.payBttn);
		waitForToast("支付已取消"); // the stand-in answers unpaid
		assertTop(PayPage.class);

		// 9000 as the next pay result is taken as success, which leads to the success page.
		PayTask.setNextResultStatus("9000");
		click(R.id.payBttn);
		waitForPage(IssueSuccessPage.class);
		JSONArray orders = backend.store.list("payorders");
		JSONObject order = orders.getJSONObject(orders.length() - 1);
		assertEquals(job.getInt("id"), order.getInt("jobid"));
		assertEquals(5.0, order.getDouble("amount"), 0);
		// The job reads paid after the collect notification for the order's pay_no arrives.
		backend.collect.notifyPaid(order.getString("pay_no"));
		assertEquals(true, job.getBoolean("paid"));
		click(R.id.backBttn);
		waitForPage(ParttimeManagePage.class);
	}

	@Test
	public void optionsTappedBeforeTheyLoadSayThereAreNone() throws Exception {
		openHub("13800000003", "888888");
		openMenu(10021, IssuePage.class);
		waitForRows(R.id.listView, 5);
		// Holding the backend's monitor keeps it from answering, so the form is shown before its
		// options arrive.
		synchronized (backend) { // the options have not come back yet
			clickRow(R.id.listView, 0, R.id.itemText);
			waitForPage(IssuePartTimePage.class);
			click(R.id.moneyStatus);
			assertEquals("暂无结算类型", lastToast());
			click(R.id.widenedText);
			assertEquals("暂无接收范围", lastToast());
		}
		// Once the lock is released, the options load and fill widenedText.
		waitUntil("options", () -> text(R.id.widenedText).equals("全网推广"));
	}
}
