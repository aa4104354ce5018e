/*
 * Drives repayment from a receivables row through the amount page and PayPage to a pay provider.
 * payPageFor opens the list, switches to the overdue tab when tab is 1 and opens the row's
 * details. It then types and confirms the amount and waits until PayPage lists every pay type in
 * the store. Each test chooses a type by its row, pays, and checks the order written to payorders
 * together with what the app shows. An Alipay result status or a WeChat errCode decides whether
 * the app stays on PayPage or moves to the success page. The backend's paid notice sets the order
 * and the loan to paid.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.PayPage;
import com.obvador.xiaomib.pages.ReceivablesAdvanceDetails;
import com.obvador.xiaomib.pages.ReceivablesMoneyPage;
import com.obvador.xiaomib.pages.ReceivablesOverdueDetails;
import com.obvador.xiaomib.pages.ReceivablesPage;
import com.obvador.xiaomib.pages.ReceivablesSuccessPage;
import com.obvador.xiaomib.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RepaymentTest extends CollectionTest {
	/** From the receivables tab's row to PayPage with this amount typed and confirmed. */
	private void payPageFor(int tab, int row, Class<? extends PageSingle> details, String amount) throws Exception {
		openSort(10018, ReceivablesPage.class);
		waitForRows(R.id.listView, 2);
		if (tab == 1) {
			click(R.id.overdueMenu);
			waitUntil("overdue rows", () -> "赵敏 借款2000.00元".equals(rowText(R.id.listView, 0, R.id.messageText)));
		}
		clickItem(R.id.listView, row);
		waitForPage(details);
		waitUntil("details", () -> !text(R.id.nameText).isEmpty());
		click(R.id.receBttn);
		waitForPage(ReceivablesMoneyPage.class);
		type(R.id.inputEdit, amount);
		click(R.id.commitBttn);
		click(R.id.positiveBttn);
		waitForPage(PayPage.class);
		// The count comes from the store, so a pay type that a test inserted beforehand is waited
		// for too.
		waitForRows(R.id.listView, backend.store.list("paytypes").length());
	}

	private void choose(int position) {
		// performClick returns true only if a click listener handled it, so a row whose select
		// control is not wired fails here.
		assertTrue(rowView(R.id.listView, position, R.id.bankSelect).performClick());
	}

	private JSONObject lastOrder() {
		JSONArray orders = backend.store.list("payorders");
		// Orders are appended, so the last one belongs to the latest pay click; on an empty list
		// this returns null.
		return orders.optJSONObject(orders.length() - 1);
	}

	/** WeChat returns to the app with this errCode. */
	private void wechatAnswers(int errCode) {
		Intent intent = new Intent(app(), WXPayEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERRCODE, errCode);
		// The entry activity must finish right after handling the answer; idle lets the result
		// reach PayPage.
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
		idle();
	}

	@Test
	public void amountIsCheckedThenAlipayUnpaidStaysAndPaidShowsWhatIsLeft() throws Exception {
		openSort(10018, ReceivablesPage.class);
		waitForRows(R.id.listView, 2);
		clickItem(R.id.listView, 1);
		waitForPage(ReceivablesAdvanceDetails.class);
		waitForText(R.id.nameText, "刘洋");
		click(R.id.receBttn);
		waitForPage(ReceivablesMoneyPage.class);
		click(R.id.commitBttn);
		assertEquals("请输入收款金额", lastToast());
		type(R.id.inputEdit, "500.256");
		// Three decimals typed leave two, so the field cuts input to cents.
		assertEquals("500.25", text(R.id.inputEdit));
		type(R.id.inputEdit, "500");
		click(R.id.commitBttn);
		assertEquals("刘洋还款500元？", text(R.id.messageText));
		click(R.id.positiveBttn);
		waitForPage(PayPage.class);
		assertEquals("¥500", text(R.id.balanceText));
		waitForRows(R.id.listView, 2);
		assertEquals("支付宝", rowText(R.id.listView, 0, R.id.bankName));
		assertEquals("微信支付", rowText(R.id.listView, 1, R.id.bankName));
		click(R.id.payBttn);
		assertEquals("请选择支付方式", lastToast());

		choose(0);
		// A null result status counts as not paid, so the page stays with a cancel toast.
		PayTask.setNextResultStatus(null);
		click(R.id.payBttn);
		// the stand-in answers unpaid: the order was signed with the server's key (a signing failure says 支付失败)
		waitForToast("支付已取消");
		assertTrue(top() instanceof PayPage);
		JSONObject order = lastOrder();
		assertEquals("unpaid", order.getString("state"));
		assertEquals(202, order.getInt("loanid"));
		assertEquals(500.0, order.getDouble("amount"), 0);

		PayTask.setNextResultStatus("9000");
		click(R.id.payBttn);
		waitForPage(ReceivablesSuccessPage.class);
		backend.collect.notifyPaid(lastOrder().getString("pay_no"));
		// 500 collected against 1500 still owed before this payment leaves 1000.00.
		assertEquals("已成功收款500.00元\n待还金额1000.00元", text(R.id.message2Text));
		assertEquals("unpaid", order.getString("state"));
		assertEquals("paid", lastOrder().getString("state"));
		assertEquals(500.0, backend.store.find("loans", "id", 202).getDouble("paid"), 0);
		click(R.id.backBttn);
		waitForPage(LoanManagePage.class);
	}

	@Test
	public void wechatAnswerIsCheckedAgainstTheOrderState() throws Exception {
		payPageFor(1, 1, ReceivablesOverdueDetails.class, "1012");
		WXAPIFactory.lastReq = null;
		choose(1);
		click(R.id.payBttn);
		waitUntil("pay request", () -> WXAPIFactory.lastReq != null);
		JSONObject order = lastOrder();
		PayReq req = (PayReq) WXAPIFactory.lastReq;
		assertEquals(order.getString("prepayid"), req.prepayId);
		assertEquals("1230000001", req.partnerId);
		assertEquals(32, req.sign.length());

		// For errCode -2 the app toasts a cancel and never queries the order.
		wechatAnswers(-2);
		assertEquals("支付已取消", lastToast());
		assertFalse(backend.calls.contains("Weixinpay/orderQuery"));
		// errCode 0 makes the app query the order. The backend still has it unpaid, so PayPage
		// stays and shows a toast.
		wechatAnswers(0);
		waitForToast("订单未支付");
		assertTrue(top() instanceof PayPage);

		backend.collect.notifyPaid(order.getString("pay_no"));
		wechatAnswers(0);
		waitForPage(ReceivablesSuccessPage.class);
		assertEquals("支付成功", lastToast());
		// Paying 1012 against 1012 owed leaves 0.00, and the loan's state turns repaid.
		assertEquals("已成功收款1012.00元\n待还金额0.00元", text(R.id.message2Text));
		assertEquals("repaid", backend.store.find("loans", "id", 204).getString("state"));
		click(R.id.newBttn);
		waitForPage(ReceivablesPage.class);
	}

	@Test
	public void amountAboveTheDebtIsRefusedWithoutAnOrder() throws Exception {
		payPageFor(0, 0, ReceivablesAdvanceDetails.class, "2000.01");
		choose(1);
		click(R.id.payBttn);
		waitForToast("收款金额不能超过待还金额2000.00元");
		assertTrue(top() instanceof PayPage);
		// No order is written when the amount is over the 2000.00 still owed; the refusal comes on
		// the pay click.
		assertEquals(0, backend.store.list("payorders").length());
	}

	@Test
	public void unionPayOfferedByTheServerDoesNotLeaveThePageLoading() throws Exception {
		// Adds a third shown pay type, so PayPage lists three rows and row 2 picks it.
		backend.store.insert("paytypes", new JSONObject().put("paytype", 3).put("title", "银联支付").put("is_show", 1));
		payPageFor(0, 1, ReceivablesAdvanceDetails.class, "500");
		choose(2);
		click(R.id.payBttn);
		// The loading dialog must go away even for this type, and the order still records paytype
		// 3.
		waitUntil("loading hidden", () -> dialogOf(top()) == null);
		assertEquals(3, lastOrder().getInt("paytype"));
	}
}
