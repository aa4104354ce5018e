/*
 * Covers a senior agent's audit of pending loans: approving with a typed amount and a chosen
 * product, rejecting with a reason, checks on the amount field, dialing contacts, and a failed
 * reload of the list. openLoan logs in, opens the pending-audit menu and the row at the given
 * position. It then waits until the applied amount shows, so the details have loaded before any
 * tap. Outcomes are checked against the backend's loans record through loan(id).
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obvador.xiaomib.pages.AdvanceDetailsPage;
import com.obvador.xiaomib.pages.PendAdvancePage;
import com.obvador.xiaomib.pages.ProductListPage;

import org.junit.Test;

import backend.ApiException;

public class LoanAuditTest extends LoanCase {
	/** 王磊's pending audits: 罗琳 (loan 32) of 05-13, then 何雪 (loan 30, 3000 yuan in 6 instalments) of 05-11. */
	void openLoan(int position, String applied) throws Exception {
		openHub("13800000001", "123456");
		openMenu(10014, PendAdvancePage.class);
		waitForRows(R.id.listView, 2);
		// Row 0 is the newest application, so position 0 opens 罗琳 and position 1 opens 何雪.
		assertEquals("2024-05-13", rowText(R.id.listView, 0, R.id.timeText));
		clickItem(R.id.listView, position);
		waitForPage(AdvanceDetailsPage.class);
		waitUntil("details", () -> text(R.id.appliedText).equals(applied));
	}

	@Test
	public void approvalUsesTheTypedAmountAndTheChosenProduct() throws Exception {
		openLoan(1, "3000");
		type(R.id.provisionEdit, "2500");
		click(R.id.advanceBttn);
		click(R.id.positiveBttn);
		waitForPage(ProductListPage.class);
		ListView products = waitForRows(R.id.listView, 3);
		// A short pause lets the product rows lay out so that getChildAt finds them.
		pass(100);
		// The instalment follows the typed amount: 2500 / 6 ≈ 416.7 is shown as 417, not the 500
		// that the applied 3000 would give.
		assertEquals("学生分期贷 6期，每期417元", text(products.getChildAt(1), R.id.itemText));
		products.getChildAt(1).findViewById(R.id.itemText).performClick();
		click(R.id.commitBttn);
		// The confirmation repeats the typed 2500, not the applied 3000.
		assertEquals("是否确定批款2500元？", text(R.id.messageText));
		click(R.id.positiveBttn);

		waitForPage(PendAdvancePage.class);
		// The approved loan leaves the pending list, so one row is left.
		waitForRows(R.id.listView, 1);
		assertEquals("approved", loan(30).getString("state"));
		assertEquals(2500, loan(30).getInt("amount"));
		assertEquals("6", loan(30).getString("fenqitimes"));
		// auditorid records the logged-in agent's id.
		assertEquals(1, loan(30).getInt("auditorid"));
	}

	@Test
	public void rejectionReloadsThePendingList() throws Exception {
		openLoan(0, "1200");
		click(R.id.rejectBttn);
		type(R.id.reasonEdit, "资料不全");
		click(R.id.positiveBttn);
		waitForPage(PendAdvancePage.class);
		waitForRows(R.id.listView, 1);
		// After the reload, only 何雪's loan remains.
		assertEquals("何雪申请借款3000元，分6期", rowText(R.id.listView, 0, R.id.messageText));
		assertEquals("rejected", loan(32).getString("state"));
		assertEquals("资料不全", loan(32).getString("reason"));
	}

	@Test
	public void amountStartingWithZeroOrAboveTheMaximumIsCleared() throws Exception {
		openLoan(1, "3000");
		assertEquals("最大金额3000", ((android.widget.EditText) view(R.id.provisionEdit)).getHint().toString());
		// A leading zero clears the field and shows a format toast.
		type(R.id.provisionEdit, "05");
		assertEquals("", text(R.id.provisionEdit));
		assertEquals("输入数字不符合要求", lastToast());
		// An amount over the 3000 maximum clears the field and shows the limit toast.
		type(R.id.provisionEdit, "3001");
		assertEquals("", text(R.id.provisionEdit));
		assertEquals("批款最大金额为3000元", lastToast());
	}

	@Test
	public void callButtonsDialTheContactsTheirRowsShow() throws Exception {
		openLoan(1, "3000");
		// Each call button dials the number shown in its own contact row.
		assertTrue(text(R.id.phone1Text).endsWith("13600000030"));
		click(R.id.call1Bttn);
		assertEquals("tel:13600000030", dialed());
		assertTrue(text(R.id.phone3Text).endsWith("13700000030"));
		click(R.id.call3Bttn);
		assertEquals("tel:13700000030", dialed());
	}

	@Test
	public void failedReloadAfterARejectionLeavesNoStaleRowsToTap() throws Exception {
		openLoan(0, "1200");
		// Answering notauditList with an error makes the reload that follows the rejection fail.
		backend.route("Pikuan", "notauditList", req -> {
			throw new ApiException(1, "服务器繁忙");
		});
		click(R.id.rejectBttn);
		type(R.id.reasonEdit, "资料不全");
		click(R.id.positiveBttn);
		waitForPage(PendAdvancePage.class);
		waitForToast("服务器繁忙");
		// The list is emptied rather than left showing the rejected loan.
		assertEquals(0, rowCount(view(R.id.listView)));
	}

	@Test
	public void photosAndProductsTappedBeforeTheyLoadAnswerWithNothingChosen() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10014, PendAdvancePage.class);
		waitForRows(R.id.listView, 2);
		// Backend answers are held, so the photo and product taps meet empty data and must answer
		// with toasts.
		synchronized (backend) { // the details and the products have not come back yet
			clickItem(R.id.listView, 1);
			waitForPage(AdvanceDetailsPage.class);
			click(R.id.idCardFrame);
			assertEquals("没有照片", lastToast());
			click(R.id.advanceBttn);
			click(R.id.positiveBttn);
			waitForPage(ProductListPage.class);
			click(R.id.commitBttn);
			assertEquals("请选择类型", lastToast());
		}
		// After the lock is released, the products answer and the loading image hides.
		waitUntil("products answered", () -> view(R.id.loadImage).getVisibility() == View.GONE);
	}
}
