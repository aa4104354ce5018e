/*
 * Drives the settings pages from the user centre against the local backend, checking both the
 * screens and what the backend stored: the receive-messages switch, about and logout, feedback,
 * and password change. Each test starts with openSettings, which logs in, opens the page and waits
 * for the settings request and the hidden loading image, so later reads see loaded values.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.obvador.xiaomib.pages.AboutXiaoMi;
import com.obvador.xiaomib.pages.FeedBackPage;
import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.ModifyPasswordPage;
import com.obvador.xiaomib.pages.OwnCenterPage;
import com.obvador.xiaomib.pages.SettingPage;
import com.obvador.xiaomib.widget.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;

public class SettingTest extends AppTest {
	SettingPage openSettings(String phone, String password) throws Exception {
		launchLoggedIn(phone, password);
		click(R.id.userCenter);
		waitForPage(OwnCenterPage.class);
		click(R.id.settingFrame);
		SettingPage page = waitForPage(SettingPage.class);
		// View.VISIBLE is 0, so this waits until the loading view is hidden. Also requiring the
		// recorded My/setting call keeps the wait from passing before the request has been made.
		waitUntil("settings loaded", () -> backend.calls.contains("My/setting") && view(R.id.loadImage).getVisibility() != 0);
		return page;
	}

	/**
	 * Reads the switch state from its private mChecked field by reflection. If that field is
	 * renamed or removed, the lookup throws and the test fails with an AssertionError.
	 */
	static boolean checked(SwitchButton button) {
		try {
			java.lang.reflect.Field field = SwitchButton.class.getDeclaredField("mChecked");
			field.setAccessible(true);
			return field.getBoolean(button);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void receiveMessagesSwitchLoadsAndSaves() throws Exception {
		openSettings("13800000002", "abc12345");
		SwitchButton button = view(R.id.switchBttn);
		assertEquals(false, checked(button));
		button.performClick(); // a user toggle (no click listener of its own)
		// Saving happens in the background, so the test polls the stored agent until
		// receive_message becomes 1 instead of checking right after the click.
		waitUntil("saved", () -> backend.store.find("agents", "id", 2).optInt("receive_message") == 1);
		click(R.id.appBack);
		click(R.id.settingFrame);
		waitForPage(SettingPage.class);
		SwitchButton reloaded = view(R.id.switchBttn);
		// A fresh SwitchButton is looked up after reopening the page, so waiting on it shows the
		// value came back from the backend rather than surviving in the old view.
		waitUntil("reloaded", () -> checked(reloaded));
	}

	@Test
	public void aboutShowsVersionAndLogoutEndsSession() throws Exception {
		openSettings("13800000001", "123456");
		click(R.id.aboutXiaoMi);
		waitForPage(AboutXiaoMi.class);
		assertEquals("校米" + App.getVersionName(), text(R.id.appVersion));
		click(R.id.appBack);
		waitForPage(SettingPage.class);
		click(R.id.exitOut);
		assertEquals("是否退出当前账号？", text(R.id.messageText));
		click(R.id.positiveBttn);
		waitForPage(LoginPage.class);
		assertEquals("账号退出", lastToast());
		assertNull(app().getUserToken());
	}

	@Test
	public void feedbackNeedsTextAndIsStored() throws Exception {
		openSettings("13800000001", "123456");
		click(R.id.feedBack);
		waitForPage(FeedBackPage.class);
		click(R.id.updateText);
		assertEquals("请填写反馈内容", lastToast());
		type(R.id.messageEdit, "希望增加夜间模式");
		type(R.id.phonEdit, "qq 10001");
		click(R.id.updateText);
		waitForToast("感谢您的反馈");
		waitForPage(SettingPage.class);
		// Agent 1 is the account logged in with 13800000001 (see the userid check at the end of
		// the password test), so the feedback row is keyed by userid 1.
		JSONObject feedback = backend.store.find("feedbacks", "userid", 1);
		assertEquals("希望增加夜间模式", feedback.getString("content"));
		assertEquals("qq 10001", feedback.getString("phone"));
	}

	void submitPassword(String old, String password, String again) {
		type(R.id.oldPwd, old);
		type(R.id.newPwd, password);
		type(R.id.againPwd, again);
		click(R.id.commitBttn);
	}

	@Test
	public void passwordChecksShowOnTheirOwnLines() throws Exception {
		openSettings("13800000001", "123456");
		click(R.id.modifyPassWord);
		waitForPage(ModifyPasswordPage.class);
		submitPassword("12345", "", "");
		// The form's own checks split across two views: a short old password shows in errText,
		// while new or repeated password problems go to messageText and leave errText empty.
		assertEquals("请输入6位原始密码", text(R.id.errText));
		submitPassword("123456", "654", "");
		assertEquals("", text(R.id.errText));
		assertEquals("请输入6位新密码", text(R.id.messageText));
		submitPassword("123456", "654321", "654");
		assertEquals("", text(R.id.errText));
		assertEquals("请确认6位新密码", text(R.id.messageText));
		submitPassword("123456", "654321", "654322");
		assertEquals("两次密码不一致", text(R.id.messageText));
		assertTrue(!backend.calls.contains("My/changePassword"));
	}

	@Test
	public void passwordChangeLogsOutAndNewPasswordLogsIn() throws Exception {
		openSettings("13800000001", "123456");
		click(R.id.modifyPassWord);
		waitForPage(ModifyPasswordPage.class);
		submitPassword("111111", "654321", "654321");
		// A wrong old password passes the form's checks and reaches the backend, whose error
		// message must come back into errText.
		waitUntil("server message", () -> "原始密码错误".equals(text(R.id.errText)));
		submitPassword("123456", "654321", "654321");
		waitUntil("prompt", () -> "密码修改成功".equals(text(R.id.messageText)));
		assertEquals(Color.parseColor("#1b1b1b"), ((TextView) view(R.id.messageText)).getCurrentTextColor());
		pass(2000);
		waitForPage(LoginPage.class);
		assertNull(app().getUserToken());
		assertEquals("654321", backend.store.find("agents", "id", 1).getString("password"));
		// The old password must now be refused, showing that the change took effect on the backend
		// and not only in the app.
		submitLogin("13800000001", "123456");
		waitForToast("密码错误");
		login("13800000001", "654321");
		assertEquals(1, app().getUserToken().getUserid());
	}
}
