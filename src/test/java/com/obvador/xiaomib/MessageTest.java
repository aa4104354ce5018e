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
import android.widget.TextView;

import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.MessagePage;
import com.obvador.xiaomib.pages.MessagePartPage;
import com.obvador.xiaomib.pages.MessageSystemPage;
import com.obvador.xiaomib.pages.PendRushPage;
import com.obvador.xiaomib.pages.WebViewPage;
import com.obvador.xiaomib.widget.FreshLayout;

import org.junit.Test;

import java.util.Collections;

public class MessageTest extends AppTest {
	/** From HomePage's message entry into the centre, then into one of its lists. */
	ListView openList(int frame, Class<? extends PageSingle> page) throws Exception {
		launchLoggedIn("13800000001", "123456");
		click(R.id.messageLayout);
		waitForPage(MessagePage.class);
		waitUntil("dots", () -> backend.calls.contains("Message/msgIndex") && view(R.id.loadImage).getVisibility() == View.GONE);
		click(frame);
		waitForPage(page);
		ListView list = view(R.id.listView);
		waitUntil("list", () -> list.getAdapter() != null);
		return list;
	}

	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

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
		assertEquals("端午放假安排", text(row(list, 0), R.id.systemName));
		row(list, 0).findViewById(R.id.readBtn).performClick();
		waitUntil("read", () -> row(list, 0).findViewById(R.id.readBtn).getVisibility() == View.GONE);
		assertEquals(1, status(12));
		click(R.id.appBack);
		waitForPage(MessagePage.class);
		waitUntil("dots reloaded " + backend.calls, () -> Collections.frequency(backend.calls, "Message/msgIndex") == 2);
		assertTrue(pages().stream().noneMatch(p -> p instanceof LoanManagePage));
	}

	@Test
	public void systemListPagesRefreshesDeletesAndMarksAllRead() throws Exception {
		ListView list = openList(R.id.systemFrame, MessageSystemPage.class);
		assertEquals(10, rows(list));
		FreshLayout fresh = view(R.id.freshLayout);
		list.setSelection(9);
		pass(100);
		fresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil("second page", () -> rows(list) == 12);
		assertEquals("五一活动通知", text(row(list, 11), R.id.systemName));

		row(list, 1).findViewById(R.id.deleteBtn).performClick();
		waitUntil("deleted", () -> rows(list) == 11);
		assertEquals(null, backend.store.find("messages", "id", 11));
		list.setSelection(0);
		pass(100);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 60 }, { MotionEvent.ACTION_MOVE, 160 },
				{ MotionEvent.ACTION_MOVE, 360 }, { MotionEvent.ACTION_UP, 360 } })
			fresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		waitUntil("refreshed to the first page", () -> rows(list) == 10);
		assertEquals("代理培训报名", text(row(list, 1), R.id.systemName));

		click(R.id.hasRead);
		waitUntil("all read", () -> row(list, 0).findViewById(R.id.statuImage).getVisibility() == View.GONE);
		assertTrue(backend.store.filter("messages", "tag", 1).stream().allMatch(m -> m.optInt("userid") != 1 || m.optInt("status") == 1));

		clickItem(R.id.listView, 1);
		waitForPage(WebViewPage.class);
		assertEquals("代理培训报名", ((TextView) view(R.id.titleText)).getText().toString());
		assertEquals("http://admin.loanapp.example/index.php?s=/Home/Notice/view&id=10&userid=1&token=" + app().getUserToken().getToken(),
				shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void rushMessageAfterAnotherIsReadOpensPendRush() throws Exception {
		ListView list = openList(R.id.systemFrame, MessageSystemPage.class);
		row(list, 0).findViewById(R.id.readBtn).performClick();
		waitUntil("read", () -> row(list, 0).findViewById(R.id.readBtn).getVisibility() == View.GONE);
		assertEquals("有新的借款待抢单", text(row(list, 4), R.id.systemName));
		clickItem(R.id.listView, 4);
		waitForPage(PendRushPage.class);
		assertTrue(pages().stream().anyMatch(p -> p instanceof LoanManagePage));
	}

	@Test
	public void personalMessagesAreReadDeletedAndAllMarked() throws Exception {
		ListView list = openList(R.id.personalFrame, MessagePartPage.class);
		assertEquals(3, rows(list));
		View first = row(list, 0);
		assertEquals("佣金到账", text(first, R.id.partName));
		assertEquals("2024-05-21 10:30", text(first, R.id.partTime));
		assertEquals("四月佣金320元已到账", text(first, R.id.partMessage));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.hasRead).getVisibility());
		first.findViewById(R.id.hasRead).performClick();
		waitUntil("read", () -> row(list, 0).findViewById(R.id.hasRead).getVisibility() == View.GONE);
		assertEquals(1, status(23));
		row(list, 2).findViewById(R.id.delete).performClick();
		waitUntil("deleted", () -> rows(list) == 2);
		assertEquals(null, backend.store.find("messages", "id", 21));
		click(R.id.hasRead);
		waitUntil("all read", () -> row(list, 1).findViewById(R.id.statuImage).getVisibility() == View.GONE);
		assertEquals(1, status(22));
		assertEquals(0, status(12)); // system messages untouched
		click(R.id.appBack);
		waitForPage(MessagePage.class);
		waitUntil("personal dot gone", () -> view(R.id.personalImage).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, view(R.id.systemImage).getVisibility());
	}
}
