/*
 * Exercises the message centre. openList logs in, opens MessagePage from home, waits for the first
 * msgIndex answer to be drawn, then opens the system or personal list and waits for its adapter.
 * Tests read, delete, page, pull to refresh and mark all read, checking each step both in the list
 * rows and in the backend's messages table through status(). Going back to MessagePage must call
 * msgIndex again so its unread dots follow the changes. Failed loads and ended sessions must leave
 * the lists usable or route to login.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.MessagePage;
import com.obvador.xiaomib.pages.MessagePartPage;
import com.obvador.xiaomib.pages.MessageSystemPage;
import com.obvador.xiaomib.pages.PendRushPage;
import com.obvador.xiaomib.pages.WebViewPage;
import com.obvador.xiaomib.widget.FreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.ApiException;

public class MessageTest extends AppTest {
	/** From HomePage's message entry into the centre, then into one of its lists. */
	ListView openList(int frame, Class<? extends PageSingle> page) throws Exception {
		launchLoggedIn("13800000001", "123456");
		click(R.id.messageLayout);
		waitForPage(MessagePage.class);
		// Both conditions are needed: the recorded call alone does not mean its answer has been
		// drawn, while the hidden loading image shows that it has.
		waitUntil("dots", () -> backend.calls.contains("Message/msgIndex") && view(R.id.loadImage).getVisibility() == View.GONE);
		click(frame);
		waitForPage(page);
		ListView list = view(R.id.listView);
		waitUntil("list", () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Reads a message's read status from the backend store; the tests expect 1 once it is read and
	 * 0 while it is unread.
	 */
	int status(int id) {
		return backend.store.find("messages", "id", id).optInt("status");
	}

	@Test
	public void centreShowsDotsAndStaysOpenAfterAMessageIsRead() throws Exception {
		ListView list = openList(R.id.systemFrame, MessageSystemPage.class);
		for (PageSingle page : pages())
			if (page instanceof MessagePage) {
				assertEquals(View.VISIBLE, page.findViewById(R.id.systemImage).getVisibility());
				assertEquals(View.VISIBLE, page.findViewById(R.id.personalImage).getVisibility());
			}
		assertEquals("端午放假安排", rowText(R.id.listView, 0, R.id.systemName));
		clickRow(R.id.listView, 0, R.id.readBtn);
		waitUntil("read", () -> rowView(R.id.listView, 0, R.id.readBtn).getVisibility() == View.GONE);
		assertEquals(1, status(12));
		click(R.id.appBack);
		waitForPage(MessagePage.class);
		// A second msgIndex call shows that MessagePage reloaded its dots on return rather than
		// keeping the first answer.
		waitUntil("dots reloaded " + backend.calls, () -> Collections.frequency(backend.calls, "Message/msgIndex") == 2);
		// No LoanManagePage on the stack means that reading a plain message opened nothing else.
		assertTrue(pages().stream().noneMatch(p -> p instanceof LoanManagePage));
	}

	@Test
	public void systemListPagesRefreshesDeletesAndMarksAllRead() throws Exception {
		ListView list = openList(R.id.systemFrame, MessageSystemPage.class);
		assertEquals(10, rowCount(list));
		FreshLayout fresh = view(R.id.freshLayout);
		// Selecting the last of the first ten rows and then reporting an idle scroll makes
		// FreshLayout ask for the next page, so 10 + 2 rows gives 12.
		list.setSelection(9);
		pass(100);
		fresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil("second page", () -> rowCount(list) == 12);
		assertEquals("五一活动通知", rowText(R.id.listView, 11, R.id.systemName));

		clickRow(R.id.listView, 1, R.id.deleteBtn);
		waitUntil("deleted", () -> rowCount(list) == 11);
		assertEquals(null, backend.store.find("messages", "id", 11));
		list.setSelection(0);
		pass(100);
		// All four events share one timestamp and drag 300 pixels down, from y 60 to 360. That
		// pull-to-refresh reloads only the first page, so the 11 rows left after the delete become
		// 10.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 60 }, { MotionEvent.ACTION_MOVE, 160 },
				{ MotionEvent.ACTION_MOVE, 360 }, { MotionEvent.ACTION_UP, 360 } })
			touch(fresh, t, e[0], 100, e[1]);
		waitUntil("refreshed to the first page", () -> rowCount(list) == 10);
		assertEquals("代理培训报名", rowText(R.id.listView, 1, R.id.systemName));

		click(R.id.hasRead);
		waitUntil("all read", () -> rowView(R.id.listView, 0, R.id.statuImage).getVisibility() == View.GONE);
		// Mark all read must cover every tag 1 message of user 1; the messages of other users may
		// stay unread.
		assertTrue(backend.store.filter("messages", "tag", 1).stream().allMatch(m -> m.optInt("userid") != 1 || m.optInt("status") == 1));

		clickItem(R.id.listView, 1);
		waitForPage(WebViewPage.class);
		assertEquals("代理培训报名", text(R.id.titleText));
		// The web page loads the notice link with the user id and the current token appended.
		assertEquals("http://admin.loanapp.example/index.php?s=/Home/Notice/view&id=10&userid=1&token=" + app().getUserToken().getToken(),
				shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void rushMessageAfterAnotherIsReadOpensPendRush() throws Exception {
		ListView list = openList(R.id.systemFrame, MessageSystemPage.class);
		clickRow(R.id.listView, 0, R.id.readBtn);
		waitUntil("read", () -> rowView(R.id.listView, 0, R.id.readBtn).getVisibility() == View.GONE);
		// After row 0 is read, the message that leads to the rush list sits at position 4.
		assertEquals("有新的借款待抢单", rowText(R.id.listView, 4, R.id.systemName));
		clickItem(R.id.listView, 4);
		waitForPage(PendRushPage.class);
		// The rush page is opened on top of a LoanManagePage, so going back from it lands in loan
		// management.
		assertTrue(pages().stream().anyMatch(p -> p instanceof LoanManagePage));
	}

	@Test
	public void personalMessagesAreReadDeletedAndAllMarked() throws Exception {
		ListView list = openList(R.id.personalFrame, MessagePartPage.class);
		assertEquals(3, rowCount(list));
		assertEquals("佣金到账", rowText(R.id.listView, 0, R.id.partName));
		assertEquals("2024-05-21 10:30", rowText(R.id.listView, 0, R.id.partTime));
		assertEquals("四月佣金320元已到账", rowText(R.id.listView, 0, R.id.partMessage));
		// The third personal message starts out read, so its read button is already hidden.
		assertEquals(View.GONE, rowView(R.id.listView, 2, R.id.hasRead).getVisibility());
		clickRow(R.id.listView, 0, R.id.hasRead);
		waitUntil("read", () -> rowView(R.id.listView, 0, R.id.hasRead).getVisibility() == View.GONE);
		assertEquals(1, status(23));
		clickRow(R.id.listView, 2, R.id.delete);
		waitUntil("deleted", () -> rowCount(list) == 2);
		assertEquals(null, backend.store.find("messages", "id", 21));
		click(R.id.hasRead);
		waitUntil("all read", () -> rowView(R.id.listView, 1, R.id.statuImage).getVisibility() == View.GONE);
		assertEquals(1, status(22));
		assertEquals(0, status(12)); // system messages untouched
		click(R.id.appBack);
		waitForPage(MessagePage.class);
		waitUntil("personal dot gone", () -> view(R.id.personalImage).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, view(R.id.systemImage).getVisibility());
	}

	@Test
	public void allMarkedReadOnListsThatFailedToLoad() throws Exception {
		launchLoggedIn("13800000001", "123456");
		click(R.id.messageLayout);
		waitForPage(MessagePage.class);
		// From here on, every msgList call fails with a server error, so both lists open empty.
		backend.route("Message", "msgList", req -> {
			throw new ApiException(1, "服务器繁忙");
		});
		markAllReadOnAFailedList(R.id.systemFrame, MessageSystemPage.class);
		assertEquals(1, status(12));
		markAllReadOnAFailedList(R.id.personalFrame, MessagePartPage.class);
		assertEquals(1, status(22));
	}

	void markAllReadOnAFailedList(int frame, Class<? extends PageSingle> page) {
		ShadowToast.reset();
		click(frame);
		waitForPage(page);
		waitForToast("服务器繁忙");
		click(R.id.hasRead);
		// Even with its list failed, mark all read reaches the backend, and the empty-state layout
		// shows.
		waitUntil("all read", () -> view(R.id.nullLayout).getVisibility() == View.VISIBLE);
		click(R.id.appBack);
		waitForPage(MessagePage.class);
	}

	@Test
	public void messageNeedingLoginAfterTheSessionEndedOpensLogin() throws Exception {
		openList(R.id.systemFrame, MessageSystemPage.class);
		// After this, the next call is refused as if the session had ended.
		backend.expireTokens();
		clickRow(R.id.listView, 0, R.id.readBtn); // refused: the session is dropped and login opens
		// Closing login without signing in returns to the list, which must still hold its rows.
		waitForPage(LoginPage.class).close();
		pass(500);
		assertEquals("五月业绩排行", rowText(R.id.listView, 1, R.id.systemName));
		// This message needs a login, so opening it without a session leads to login again.
		clickItem(R.id.listView, 1);
		waitForPage(LoginPage.class);
	}
}
