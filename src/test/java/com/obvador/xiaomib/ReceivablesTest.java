/*
 * Uses CollectionTest's loan hub to check the receivables screen. The hub grid shows pending
 * counts, and the receivables page lists the agent's loans on the early and overdue tabs. Each row
 * opens a details page whose amounts, collect button and contact numbers come from that loan.
 * Another test ends the session while switching tabs and checks that the list is emptied rather
 * than left holding the old rows.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.ReceivablesAdvanceDetails;
import com.obvador.xiaomib.pages.ReceivablesOverdueDetails;
import com.obvador.xiaomib.pages.ReceivablesPage;
import com.obvador.xiaomib.pages.WebViewPage;

import org.junit.Test;

public class ReceivablesTest extends CollectionTest {
	@Test
	public void tabsListTheAgentsLoansAndOpenTheirDetails() throws Exception {
		openLoanHub();
		// pending counts: 2 overdue to chase, 1 offline, 4 to collect (2 early + 2 overdue)
		String[] counts = { "2", "1", "4" };
		// Grid cells 5 to 7 hold the counts; cell 7 is also the receivables entry opened next.
		for (int i = 0; i < 3; i++)
			assertEquals(counts[i], rowText(R.id.loanGrid, 5 + i, R.id.loanStatu));
		clickItem(R.id.loanGrid, 7);
		waitForPage(ReceivablesPage.class);
		waitForRows(R.id.listView, 2);
		assertEquals("陈晓 借款3000.00元", rowText(R.id.listView, 0, R.id.messageText));
		assertEquals("待还2000.00元，最近还款日2027-03-05", rowText(R.id.listView, 0, R.id.statusText));

		clickItem(R.id.listView, 0);
		waitForPage(ReceivablesAdvanceDetails.class);
		waitForText(R.id.nameText, "陈晓");
		// The amount field's hint holds what is still owed: a total of 3000.00 less 1000.00 paid
		// leaves 2000.00.
		assertEquals("2000.00", ((TextView) view(R.id.applyMoney)).getHint().toString());
		assertEquals("1000.00", text(R.id.appliedMoney));
		assertEquals("3000.00", text(R.id.totalMoney));
		assertEquals(View.VISIBLE, view(R.id.receBttn).getVisibility());
		assertEquals("13600000201", dial(R.id.call1Bttn));
		assertEquals("13700000201", dial(R.id.call3Bttn));
		click(R.id.paymentFrame);
		WebViewPage web = waitForPage(WebViewPage.class);
		assertEquals("《信用借款服务协议》", text(R.id.titleText));
		assertEquals(backend.url() + "/hetong?loanid=201", web.getExtras().getString("url"));
		// Closing the web page and then the details page returns to the list so the tab can be
		// switched.
		web.close();
		pass(500);
		top().close();
		pass(500);

		click(R.id.overdueMenu);
		// agent 2's overdue loan is not listed
		waitUntil("overdue rows", () -> "赵敏 借款2000.00元".equals(rowText(R.id.listView, 0, R.id.messageText)));
		waitForRows(R.id.listView, 2);
		// An overdue row's status ends with the amount due, here 1012.00.
		assertTrue(rowText(R.id.listView, 1, R.id.statusText).endsWith("天，待还1012.00元"));
		clickItem(R.id.listView, 1);
		waitForPage(ReceivablesOverdueDetails.class);
		waitForText(R.id.nameText, "孙悦");
		assertEquals("1012.00", ((TextView) view(R.id.applyMoney)).getHint().toString());
		assertEquals(View.VISIBLE, view(R.id.receBttn).getVisibility());
		// one contact: the emergency row only
		assertEquals("13700000204", dial(R.id.call3Bttn));
	}

	@Test
	public void tabRefusedForAnEndedSessionLeavesNoOldRowsToTap() throws Exception {
		openLoanHub();
		clickItem(R.id.loanGrid, 7);
		waitForPage(ReceivablesPage.class);
		waitForRows(R.id.listView, 2);
		backend.expireTokens();
		click(R.id.overdueMenu);
		waitForPage(LoginPage.class).close(); // the agent goes back without logging in
		pass(500);
		// With login closed unfinished, the refused tab shows zero rows, so no row from the
		// earlier tab can still be tapped.
		assertEquals(0, rowCount(view(R.id.listView)));
	}
}
