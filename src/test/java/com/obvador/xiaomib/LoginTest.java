/*
 * Drives the login page through the AppTest helpers. Local checks must answer a blank phone, an
 * empty password, a ten-digit phone and a five-character password with one toast each, and with
 * the network off the login request must never reach the backend. A wrong password leaves the page
 * open with no token, while a good one lands on HomePage with user id, token and last phone kept.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.LoginPage;

import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void inputChecksToastAndSendNothing() throws Exception {
		launch();
		waitForPage(LoginPage.class);
		submitLogin(" ", "123456");
		assertEquals("请输入手机号", lastToast());
		submitLogin("13800000001", "");
		assertEquals("请输入登录密码", lastToast());
		// Ten digits instead of eleven is what triggers the real-number check.
		submitLogin("1380000000", "123456");
		assertEquals("请输入真实手机号", lastToast());
		submitLogin("13800000001", "12345");
		assertEquals("请输入6~16位登录密码", lastToast());
		offline(true);
		submitLogin("13800000001", "123456");
		assertEquals(app().getString(R.string.no_network), lastToast());
		// The pause gives any late request time to be recorded before backend.calls is checked.
		pass(500);
		assertTrue(backend.calls.toString(), !backend.calls.contains("Bproxy/login"));
		assertTrue(top() instanceof LoginPage);
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		launch();
		waitForPage(LoginPage.class);
		submitLogin("13800000001", "654321");
		waitForToast("密码错误");
		assertTrue(top() instanceof LoginPage);
		assertEquals(null, app().getUserToken());
	}

	@Test
	public void loginStoresSessionAndReturnsHome() throws Exception {
		launchLoggedIn("13800000001", "123456");
		assertTrue(top() instanceof HomePage);
		UserData user = app().getUserToken();
		assertEquals(1, user.getUserid());
		assertTrue(user.getToken().length() > 0);
		assertEquals("13800000001", app().getLastUserId());
	}
}
