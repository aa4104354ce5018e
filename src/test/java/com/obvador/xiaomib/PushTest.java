/*
 * Checks the JPush wiring. On resume, the agent's push tag is set; an opened notification becomes
 * a PageAgent intent. notificationOpened broadcasts the opened-notification intent and asserts
 * that the receiver started PageAgent with exactly new-task and single-top. openNotification then
 * delivers that intent through the controller. The payload's topage picks the page: a notice page
 * gets the session appended, but a page on another host does not. Rush notifications open
 * PendRushPage over LoanManagePage, on a cold start too, and without a login they only toast.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.PendRushPage;
import com.obvador.xiaomib.pages.WebViewPage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

public class PushTest extends AppTest {
	@Test
	public void resumeSetsTheAgentsPushTag() throws Exception {
		// Clearing the tags first means the waits below see only the tags set during this test.
		JPushInterface.tags = Collections.emptySet();
		launchLoggedIn("13800000001", "123456");
		// the launch's own loading, still without a user, ends with the empty tag
		waitUntil("launch tag", () -> JPushInterface.tags.equals(Collections.singleton("")));
		// Pausing and resuming once a user is logged in sets the tag for agent 1.
		controller.pause().resume();
		waitUntil("tags", () -> JPushInterface.tags.equals(Collections.singleton("proxy_1")));
	}

	/** The receiver hands the opened notification to PageAgent, as the system would deliver its intent. */
	private void openNotification(String extra, String alert) {
		controller.newIntent(notificationOpened(extra, alert));
		idle();
	}

	/** JPush's opened-notification broadcast; returns the intent JPushReceiver starts PageAgent with. */
	private Intent notificationOpened(String extra, String alert) {
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
		opened.addCategory(app().getPackageName());
		opened.setPackage(app().getPackageName());
		opened.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		opened.putExtra(JPushInterface.EXTRA_ALERT, alert);
		app().sendBroadcast(opened);
		idle();
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertNotNull("PageAgent started", started);
		assertEquals(PageAgent.class.getName(), started.getComponent().getClassName());
		// The flags are compared for equality, so any extra flag fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
		return started;
	}

	private void loginAndWaitForMenu() throws Exception {
		launchLoggedIn("13800000001", "123456");
		GridView grid = view(R.id.homeGrid);
		// Waits until the home grid has its menu, so the notification arrives on a loaded
		// HomePage.
		waitUntil("menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
	}

	@Test
	public void notificationOpensWebPageWithLogin() throws Exception {
		loginAndWaitForMenu();
		String notice = "http://admin.loanapp.example/index.php?s=/Home/Notice/view&id=7";
		openNotification("{\"topage\":1,\"isneedlogin\":1,\"pageurl\":\"" + notice + "\"}", "新公告");
		WebViewPage page = waitForPage(WebViewPage.class);
		UserData user = app().getUserToken();
		assertEquals("新公告", page.getExtras().getString("title"));
		assertEquals(notice + "&userid=1&token=" + user.getToken(), page.getExtras().getString("url"));
		// a page on another host gets no session
		openNotification("{\"topage\":1,\"isneedlogin\":1,\"pageurl\":\"http://news.example/a?id=7\"}", "外部链接");
		// The second notification opens a new page on top, so the test waits for the top page to
		// change.
		waitUntil("second page", () -> top() != page);
		assertEquals("http://news.example/a?id=7", top().getExtras().getString("url"));
	}

	@Test
	public void rushNotificationOpensRushListOverLoanManagement() throws Exception {
		loginAndWaitForMenu();
		openNotification("{\"topage\":13}", "有新的借款申请");
		waitForPage(PendRushPage.class);
		assertTrue(pages().get(pages().size() - 2) instanceof LoanManagePage);
		// The loan-management page under the rush list is opened with menuid 1.
		assertEquals(1, pages().get(pages().size() - 2).getExtras().getInt("menuid"));
	}

	@Test
	public void rushNotificationOnColdStartOpensRushListBeforeTheMenuLoads() throws Exception {
		launchLoggedIn("13800000002", "abc12345");
		controller.pause().stop().destroy();
		pass(2500); // the closed agent's pages close, HomePage's receiver with them
		Intent started = notificationOpened("{\"topage\":13}", "有新的借款申请");
		synchronized (backend) { // the backend answers nothing, HomePage's menu included, until PageAgent is up
			// Because the activity is built inside the backend's lock, every answer waits, so the
			// rush route must be taken before the menu arrives.
			controller = Robolectric.buildActivity(PageAgent.class, started);
			agent = controller.setup().get();
		}
		waitForPage(PendRushPage.class);
		assertTrue(pages().get(pages().size() - 2) instanceof LoanManagePage);
		// Ten rows show that the rush list still loads its data after the cold start.
		waitForRows(R.id.listView, 10);
	}

	@Test
	public void rushNotificationWithoutLoginAsksToLogIn() throws Exception {
		launch();
		openNotification("{\"topage\":13}", "有新的借款申请");
		// Without a session the rush route only toasts; HomePage stays at the bottom and the stack
		// keeps two pages.
		assertEquals("请登录", lastToast());
		assertTrue(pages().get(0) instanceof HomePage);
		assertEquals(2, pages().size());
	}
}
