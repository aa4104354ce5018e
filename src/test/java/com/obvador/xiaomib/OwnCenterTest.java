/*
 * Checks the own-centre page. openOwnCenter logs in with the given account, opens the page from
 * home and waits until the profile list has an adapter. The first test compares name, phone,
 * level, medal, avatar tag and schools with the account's data, then opens each entry frame and
 * comes back with appBack. Another test shows that the unread dot depends on the account.
 * ContactUsPage must dial, start a mail intent, show a dialog when a chat app is missing and open
 * a chat once that app's package is installed.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.pages.ContactUsPage;
import com.obvador.xiaomib.pages.MessagePage;
import com.obvador.xiaomib.pages.OwnCenterPage;
import com.obvador.xiaomib.pages.QRCodePage;
import com.obvador.xiaomib.pages.SettingPage;
import com.obvador.xiaomib.pages.UserDataPage;
import com.obvador.xiaomib.pages.WebViewPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OwnCenterTest extends AppTest {
	OwnCenterPage openOwnCenter(String phone, String password) throws Exception {
		launchLoggedIn(phone, password);
		click(R.id.userCenter);
		OwnCenterPage page = waitForPage(OwnCenterPage.class);
		// Waiting on the adapter, not just the page, means the profile answer has been drawn
		// before any text is read.
		waitUntil("profile", () -> ((ListView) view(R.id.listView)).getAdapter() != null);
		return page;
	}

	@Test
	public void ownCenterShowsProfileAndOpensItsLinks() throws Exception {
		openOwnCenter("13800000002", "abc12345");
		assertEquals("李娜", text(R.id.userName));
		assertEquals("13800000002", text(R.id.userPhone));
		assertEquals("区域经理", text(R.id.manageName));
		// The medal is checked through the resource id that the background drawable was created
		// from.
		assertEquals(R.drawable.ic_medal_gold, shadowOf(((ImageView) view(R.id.manageIcon)).getBackground()).getCreatedFromResId());
		assertEquals(backend.url() + "/files/avatar2.png", view(R.id.userimage).getTag());
		ListView schools = view(R.id.listView);
		assertEquals(3, schools.getAdapter().getCount());
		assertEquals("中国人民大学", rowText(R.id.listView, 2, R.id.valuesText));
		assertEquals(View.VISIBLE, view(R.id.messageStatu).getVisibility()); // one unread system message

		int[] frames = { R.id.headFrame, R.id.codeFrame, R.id.messageFrame, R.id.settingFrame, R.id.contactFrame };
		Class<?>[] pages = { UserDataPage.class, QRCodePage.class, MessagePage.class, SettingPage.class, ContactUsPage.class };
		// Each frame is clicked and then backed out of, so every entry must return to
		// OwnCenterPage before the next click.
		for (int i = 0; i < frames.length; i++) {
			click(frames[i]);
			waitForPage(pages[i].asSubclass(PageSingle.class));
			click(R.id.appBack);
			waitForPage(OwnCenterPage.class);
		}

		click(R.id.agreeFrame);
		waitForPage(WebViewPage.class);
		assertEquals("代理协议", text(R.id.titleText));
		assertEquals("http://admin.loanapp.example/index.php?s=/Home/Xieyi/reg_xieyi",
				shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
		click(R.id.appBack);
		waitForPage(OwnCenterPage.class);
	}

	@Test
	public void noUnreadMessagesNoDot() throws Exception {
		openOwnCenter("13800000003", "888888");
		assertEquals(View.GONE, view(R.id.messageStatu).getVisibility());
	}

	@Test
	public void contactUsDialsMailsAndNoticesMissingApps() throws Exception {
		openOwnCenter("13800000001", "123456");
		click(R.id.contactFrame);
		waitForPage(ContactUsPage.class);
		click(R.id.phoneFrame);
		assertEquals("tel:400-000-0000", dialed());
		click(R.id.emalFrame);
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:contact@mail.example", mail.getDataString());

		click(R.id.sinaFrame);
		// No activity starts while the matching client is absent; a dialog explains instead, and
		// its sure button dismisses it.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals("您的手机暂未安装新浪客户端", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogSure).performClick();
		// Registering a package with this name on the shadow package manager makes qqFrame start a
		// chat intent instead of showing the missing-app dialog.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(app().getPackageManager()).installPackage(qq);
		click(R.id.qqFrame);
		assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat?chat_type=crm&uin=0000000000"));
	}
}
