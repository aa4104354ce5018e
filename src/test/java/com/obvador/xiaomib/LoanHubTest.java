/*
 * Checks the loan hub for 王磊: the count badge on each of the five grid entries, opening and
 * closing each tool page in menu order, and sharing an invite to WeChat. The share is checked
 * through ShareAction.last, whose listener the test fires itself to get the success toast.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.obvador.xiaomib.dialog.UMShareDialog;
import com.obvador.xiaomib.pages.AdvanceRecordPage;
import com.obvador.xiaomib.pages.InterviewRecordPage;
import com.obvador.xiaomib.pages.PendAdvancePage;
import com.obvador.xiaomib.pages.PendInterviewPage;
import com.obvador.xiaomib.pages.PendRushPage;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;

public class LoanHubTest extends LoanCase {
	@Test
	public void hubCountsPendingWorkOpensEachToolAndShares() throws Exception {
		openHub("13800000001", "123456");
		// 11 new applications at 王磊's schools, his 2 grabbed loans, 2 pending audits there; records have no count
		String[] badges = { "11", "2", null, "2", null };
		for (int i = 0; i < badges.length; i++) {
			View item = ((GridView) view(R.id.loanGrid)).getChildAt(i);
			// A null badge means the count view must be hidden.
			assertEquals(badges[i] == null ? View.GONE : View.VISIBLE, item.findViewById(R.id.loanStatu).getVisibility());
			if (badges[i] != null)
				assertEquals(badges[i], text(item, R.id.loanStatu));
		}
		Class<?>[] tools = { PendRushPage.class, PendInterviewPage.class, InterviewRecordPage.class, PendAdvancePage.class, AdvanceRecordPage.class };
		for (int i = 0; i < tools.length; i++) {
			// openMenu(10011 + i) taps grid item i. Closing the page and pausing returns to the
			// hub before the next tap.
			openMenu(10011 + i, tools[i].asSubclass(PageSingle.class)).close();
			pass(500);
		}

		click(R.id.loanText);
		waitUntil("share sheet", () -> dialogOf(top()) instanceof UMShareDialog);
		click(R.id.wxLayout);
		ShareAction share = ShareAction.last;
		assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
		assertEquals("王磊邀请你加入校园代理", share.title);
		// The invite link carries the agent's uid.
		assertEquals(backend.url() + "/invite?uid=1", share.targetUrl);
		share.listener.onResult(SHARE_MEDIA.WEIXIN);
		assertEquals(SHARE_MEDIA.WEIXIN + " 分享成功啦", lastToast());
	}
}
