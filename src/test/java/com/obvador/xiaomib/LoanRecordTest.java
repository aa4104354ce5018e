/*
 * Checks the audit and interview record pages and their details for 王磊: row order and status text,
 * the auditor shown, which number each call button dials, and pull-to-refresh while offline. Rows
 * are located by message prefix with row(), because loans from other domains share these lists.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.obvador.xiaomib.pages.AdvanceRecordDetails;
import com.obvador.xiaomib.pages.AdvanceRecordPage;
import com.obvador.xiaomib.pages.InterviewRecordDetails;
import com.obvador.xiaomib.pages.InterviewRecordPage;

import org.junit.Test;

public class LoanRecordTest extends LoanCase {
	@Test
	public void auditRecordsShowTheLoansTheAgentAuditedAndDialTheRightContacts() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10015, AdvanceRecordPage.class);
		// row() waits until a matching row has loaded and returns its index.
		int rejected = row(R.id.listView, R.id.messageText, "刘洋");
		assertEquals("2024-04-10", rowText(R.id.listView, rejected, R.id.timeText));
		assertEquals("已驳回", rowText(R.id.listView, rejected, R.id.statusText));
		int approved = row(R.id.listView, R.id.messageText, "梁宇");
		// The approved loan sits just below the rejected one, which places it one position further
		// down.
		assertEquals(rejected + 1, approved); // newest audit first
		assertEquals("梁宇申请借款2000元，分6期", rowText(R.id.listView, approved, R.id.messageText));
		assertEquals("已批款", rowText(R.id.listView, approved, R.id.statusText));
		clickItem(R.id.listView, approved);
		waitForPage(AdvanceRecordDetails.class);
		waitUntil("details", () -> text(R.id.nameText).equals("梁宇"));
		assertEquals("学生分期贷", text(R.id.orderName));
		assertEquals("已批款", text(R.id.orderStatu));
		assertEquals("高级代理 王磊", text(R.id.provisionPeople));
		// An approved loan has no rejection reason, so its frame stays hidden.
		assertEquals(View.GONE, view(R.id.reasonFrame).getVisibility());
		click(R.id.call1Bttn); // the parent row
		assertEquals("tel:13600000041", dialed());
		click(R.id.call3Bttn); // the emergency contact row
		assertEquals("tel:13700000041", dialed());
	}

	@Test
	public void auditRecordWithOneContactDialsItFromItsRow() throws Exception {
		// Removing index 1 of contacts before the page loads checks that the remaining number
		// still lands on its own row and button.
		loan(41).getJSONArray("contacts").remove(1); // the emergency contact alone
		openHub("13800000001", "123456");
		openMenu(10015, AdvanceRecordPage.class);
		clickItem(R.id.listView, row(R.id.listView, R.id.messageText, "梁宇"));
		waitForPage(AdvanceRecordDetails.class);
		waitUntil("details", () -> text(R.id.nameText).equals("梁宇"));
		assertEquals(View.GONE, view(R.id.call1Bttn).getVisibility());
		click(R.id.call3Bttn);
		assertEquals("tel:13700000041", dialed());
	}

	@Test
	public void interviewRecordsShowEachInterviewAndItsLoan() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10013, InterviewRecordPage.class);
		// A loan still awaiting approval shows 待批款 in the interview records.
		assertEquals("待批款", rowText(R.id.listView, row(R.id.listView, R.id.messageText, "罗琳贷款认证"), R.id.statusText));
		int approved = row(R.id.listView, R.id.messageText, "梁宇");
		assertEquals("已批款", rowText(R.id.listView, approved, R.id.statusText));
		clickItem(R.id.listView, approved);
		waitForPage(InterviewRecordDetails.class);
		waitUntil("details", () -> text(R.id.nameText).equals("学生姓名：梁宇"));
		assertEquals("面审状态：面审通过", text(R.id.auditStatu));
		// A passed interview hides the reason and shows the loan section with its status and
		// approver.
		assertEquals(View.GONE, view(R.id.auditReason).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.lendLayout).getVisibility());
		assertEquals("借款状态：已批款", text(R.id.lendStatu));
		assertEquals("批 款 人：高级代理 王磊", text(R.id.lendPeople));
	}

	@Test
	public void pullWithoutNetworkLetsTheListGoAndShowsTheRetryPanel() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10013, InterviewRecordPage.class);
		row(R.id.listView, R.id.messageText, "梁宇");
		offline(true);
		// A pull of 600 while offline shows the retry panel, and the list must spring back rather
		// than stay in the refreshing position.
		drag(R.id.freshLayout, 600);
		assertEquals(View.VISIBLE, view(R.id.netLayout).getVisibility());
		assertEquals(0, view(R.id.listView).getTranslationY(), 0); // not held as refreshing
	}
}
