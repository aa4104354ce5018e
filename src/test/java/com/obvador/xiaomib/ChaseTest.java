/*
 * Drives the collection module end to end: each test opens a loan sub-menu through
 * CollectionTest.openSort, picks a row, and checks the details page's figures, the numbers each
 * call button hands to the dialer and where the payment buttons lead. The third test taps the
 * ID-card frame while holding the backend's monitor, so the details page is used before its data
 * arrives.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obvador.xiaomib.pages.ChaseDetailsPage;
import com.obvador.xiaomib.pages.IdCardPage;
import com.obvador.xiaomib.pages.OfflineChaseDetails;
import com.obvador.xiaomib.pages.OfflineChasePage;
import com.obvador.xiaomib.pages.PendChasePage;
import com.obvador.xiaomib.pages.ReceivablesMoneyPage;
import com.obvador.xiaomib.pages.WebViewPage;

import org.junit.Test;

public class ChaseTest extends CollectionTest {
	@Test
	public void overdueChaseShowsDebtContactsAndApprover() throws Exception {
		// Sort 10016 means grid position 5 of the loan hub, because openSort subtracts 10011.
		openSort(10016, PendChasePage.class);
		waitForRows(R.id.listView, 2);
		assertEquals("赵敏 借款2000.00元", rowText(R.id.listView, 0, R.id.messageText));
		clickItem(R.id.listView, 0);
		waitForPage(ChaseDetailsPage.class);
		waitForText(R.id.nameText, "赵敏");
		assertEquals("1536.50", text(R.id.applyMoney));
		// The expected total equals the listed 2000.00 plus the 36.50 penalty checked next.
		assertEquals("2036.50", text(R.id.totalMoney));
		// Passing the text as the message shows the actual string if the suffix check fails.
		assertTrue(text(R.id.penaltyMessage), text(R.id.penaltyMessage).endsWith("天，罚息36.50元"));
		assertEquals("13600000203", dial(R.id.call1Bttn));
		assertEquals("13700000203", dial(R.id.call3Bttn));
		assertEquals("李娜13800000002", text(R.id.provisionPeople));
		assertEquals("13800000002", dial(R.id.provisionCall));
		click(R.id.paymentFrame);
		waitForPage(WebViewPage.class);
		assertEquals("还款规则", text(R.id.titleText));
	}

	@Test
	public void offlineChaseDialsEachRowsContactAndStartsARepayment() throws Exception {
		openSort(10017, OfflineChasePage.class);
		waitForRows(R.id.listView, 1);
		clickItem(R.id.listView, 0);
		waitForPage(OfflineChaseDetails.class);
		waitForText(R.id.nameText, "周杰");
		assertEquals("线下追款中", text(R.id.OrderStatu));
		assertTrue(text(R.id.phone1Text).endsWith("李秀英 13600000205"));
		assertEquals("13600000205", dial(R.id.call1Bttn));
		assertTrue(text(R.id.phone3Text).endsWith("黄磊 13700000205"));
		assertEquals("13700000205", dial(R.id.call3Bttn));
		assertEquals("13800000001", dial(R.id.interviewCall));
		assertEquals(View.VISIBLE, view(R.id.bttnFrame).getVisibility());

		click(R.id.paymentBttn);
		ReceivablesMoneyPage money = waitForPage(ReceivablesMoneyPage.class);
		// The payment button opens the money page with repaytype 1, and the other button below
		// opens it with repaytype 0.
		assertEquals(1, money.getExtras().getInt("repaytype"));
		assertEquals("1788.00", money.getExtras().getString("stillPay"));
		money.close();
		// Gives the closed page time to finish before the second button is tapped on the details
		// page.
		pass(500);
		click(R.id.hasBttn);
		assertEquals(0, waitForPage(ReceivablesMoneyPage.class).getExtras().getInt("repaytype"));
	}

	@Test
	public void idCardsTappedBeforeTheDetailsLoadOpenWithoutPhotos() throws Exception {
		openSort(10017, OfflineChasePage.class);
		waitForRows(R.id.listView, 1);
		// Only the opening of the ID-card page is checked, so the test fails only if tapping the
		// frame with no details loaded breaks it.
		synchronized (backend) { // the details have not come back yet
			clickItem(R.id.listView, 0);
			waitForPage(OfflineChaseDetails.class);
			click(R.id.idCardFrame);
			waitForPage(IdCardPage.class);
		}
	}
}
