/*
 * Each test sends back presses to the PageAgent activity and then inspects pages(), the decor
 * views' visibility and parents, and the last toast.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.OwnCenterPage;

import org.junit.Test;

/** The page stack's rules: back closes the top page, the root asks before exit, a dialog takes back first. */
public class PageStackTest extends AppTest {
	/**
	 * Sends the down and the up of one press, then passes 500 ms so that any close has finished
	 * before the caller asserts.
	 */
	private void back() {
		agent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		agent.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(500);
	}

	@Test
	public void backClosesTopPageAndRootAsksBeforeExit() throws Exception {
		launchLoggedIn("13800000001", "123456");
		PageSingle home = top();
		assertTrue(home instanceof HomePage);
		click(R.id.userCenter);
		PageSingle center = waitForPage(OwnCenterPage.class);
		// A page under the top one is hidden rather than removed; its decor view turns VISIBLE
		// again once the top page closes.
		assertEquals(View.GONE, home.decorView.getVisibility());
		back();
		assertEquals(1, pages().size());
		assertTrue(top() == home);
		assertEquals(View.VISIBLE, home.decorView.getVisibility());
		assertNull("closed page's views removed", center.decorView.getParent());
		// The first back only closed a page, so there is no exit prompt yet. The next back on the
		// root shows the prompt without finishing the activity.
		assertNotEquals("再按一次退出程序", lastToast());
		back();
		assertEquals("再按一次退出程序", lastToast());
		assertTrue(top() == home);
		assertFalse(agent.isFinishing());
	}

	@Test
	public void loginPageLeavesBackToTheExitPrompt() throws Exception {
		launch();
		waitForPage(LoginPage.class);
		back();
		assertEquals("再按一次退出程序", lastToast());
		assertTrue(top() instanceof LoginPage);
	}

	@Test
	public void backHidesShownDialogBeforeThePage() throws Exception {
		// Publishing a newer version makes the launch show the update dialog on HomePage, attached
		// to the agent's container.
		backend.account.publishVersion("1.1", "xiaomib-1.1.apk");
		launchLoggedIn("13800000001", "123456");
		PageSingle home = top();
		waitUntil("update dialog", () -> dialogOf(home) != null);
		View dialog = dialogOf(home).container;
		assertTrue(dialog.getParent() == agent.container);
		back();
		assertNull("back hid the dialog", dialog.getParent());
		assertNull(dialogOf(home));
		assertTrue(top() == home);
		assertNotEquals("再按一次退出程序", lastToast());
	}
}
