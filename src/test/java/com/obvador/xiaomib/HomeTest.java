/*
 * Logs in as agent 1 and checks the home page: agent name, rank, medal drawable and avatar. It
 * then checks that the four grid cells open their module pages with menuid 1 to 4 in order, and
 * that the message and user-centre shortcuts open their pages.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;

import com.obvador.xiaomib.pages.GroupMyPage;
import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.MessagePage;
import com.obvador.xiaomib.pages.OwnCenterPage;
import com.obvador.xiaomib.pages.ParttimeManagePage;

import org.junit.Test;

public class HomeTest extends AppTest {
	@Test
	public void homeShowsAgentAndOpensModulesByStyle() throws Exception {
		launchLoggedIn("13800000001", "123456");
		GridView grid = view(R.id.homeGrid);
		waitUntil("menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		assertEquals("王磊", text(R.id.nameText));
		assertEquals("高级代理", text(R.id.jobsText));
		// type 3: silver (the last of three setBackgroundResource calls used to make it copper)
		assertEquals(R.drawable.ic_medal_silver, shadowOf(((ImageView) view(R.id.medalImage)).getBackground()).getCreatedFromResId());
		ImageView photo = view(R.id.photoImage);
		assertEquals(backend.url() + "/files/avatar1.png", photo.getTag());
		waitUntil("avatar", () -> photo.getDrawable() != null);

		Class<?>[] modules = { LoanManagePage.class, ParttimeManagePage.class, GroupMyPage.class, OwnCenterPage.class };
		// Position i of the home grid is expected to pass menu id i + 1 in the opened page's
		// extras.
		int[] menuIds = { 1, 2, 3, 4 };
		for (int i = 0; i < modules.length; i++) {
			clickItem(R.id.homeGrid, i);
			PageSingle page = waitForPage(modules[i].asSubclass(PageSingle.class));
			assertEquals(menuIds[i], page.getExtras().getInt("menuid"));
			page.close();
			// Each module page is closed and given half a second before the next grid cell is
			// clicked.
			pass(500);
		}
		click(R.id.messageLayout);
		waitForPage(MessagePage.class).close();
		pass(500);
		click(R.id.userCenter);
		assertNotNull(waitForPage(OwnCenterPage.class));
	}
}
