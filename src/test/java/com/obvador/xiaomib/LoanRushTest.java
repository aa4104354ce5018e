/*
 * Tests grabbing pending loan orders: loading more rows at the list footer, a successful grab that
 * moves on to the interviews, an order another agent took first, and reloading after an expired
 * session. The list first shows ten rows and loads the next when scrolled to its footer. A grab
 * sets the loan's state and agentid in the backend.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListView;

import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.PendInterviewPage;
import com.obvador.xiaomib.pages.PendRushPage;
import com.obvador.xiaomib.widget.FreshLayout;

import org.junit.Test;

public class LoanRushTest extends LoanCase {
	@Test
	public void grabbedOrderLeavesTheListForTheInterviews() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10011, PendRushPage.class);
		waitForRows(R.id.listView, 10);
		assertEquals("林峰", rowText(R.id.listView, 0, R.id.rushName)); // newest application first
		assertEquals("申请借款4000元，分6期", rowText(R.id.listView, 0, R.id.rushMessage));
		ListView list = view(R.id.listView);
		// Scrolls at most 20 list heights until position 10 is visible. The idle scroll state is
		// then handed to FreshLayout directly, which triggers loading the next page.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < 10; i++)
			list.scrollListBy(list.getHeight()); // the user scrolls down to the footer
		((FreshLayout) view(R.id.freshLayout)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(R.id.listView, 11);

		clickRow(R.id.listView, 0, R.id.rushBttn);
		waitUntil("grab dialog", () -> shows(R.id.messageBttn, "快去待审页面查看>>"));
		assertEquals("抢单成功，请尽快联系林峰面签", text(R.id.messageText));
		assertEquals("interview", loan(11).getString("state"));
		assertEquals(1, loan(11).getInt("agentid"));
		click(R.id.messageBttn);
		waitForPage(PendInterviewPage.class);
		waitForRows(R.id.listView, 3);
		// The rush list is removed when moving to the interviews, so going back does not return to
		// it.
		assertEquals(false, pages().stream().anyMatch(p -> p instanceof PendRushPage));
	}

	@Test
	public void orderTakenMeanwhileAnswersAlreadyTakenAndReloads() throws Exception {
		openHub("13800000001", "123456");
		openMenu(10011, PendRushPage.class);
		waitForRows(R.id.listView, 10);
		// Marking loan 11 as taken by agent 3 before the tap makes the grab fail.
		loan(11).put("state", "interview").put("agentid", 3);
		clickRow(R.id.listView, 0, R.id.rushBttn);
		waitUntil("taken dialog", () -> shows(R.id.messageBttn, "已经有人抢走了"));
		assertEquals("手慢了，该订单已被其他代理抢走", text(R.id.messageText));
		click(R.id.messageBttn);
		// The reload drops the taken order, so another applicant comes first.
		waitUntil("reloaded", () -> "郭佳".equals(rowText(R.id.listView, 0, R.id.rushName)));
		assertEquals(3, loan(11).getInt("agentid"));
	}

	@Test
	public void expiredSessionOnTheListReloadsItAfterLogin() throws Exception {
		openHub("13800000001", "123456");
		// With the tokens expired, opening the list leads to login. After logging in, the list
		// page is on top and loads its rows.
		backend.expireTokens();
		clickItem(R.id.loanGrid, 0);
		waitForPage(LoginPage.class);
		login("13800000001", "123456");
		assertEquals(PendRushPage.class, top().getClass());
		waitForRows(R.id.listView, 10);
	}
}
