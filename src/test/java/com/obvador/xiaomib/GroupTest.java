/*
 * Tests the team-management screens and the shared member picker. These cover organisation lists,
 * member lists grouped under pinyin initial headers with an A–Z plus # sidebar, swipe-to-remove,
 * join requests, editing organisation details across expired logins, ticking members for a
 * part-time post, and a student profile reached from loan details. Helpers at the bottom drive the
 * UI: openGroups and openOrganisation reach a member list and wait for its adapter, texts and
 * headers read every adapter row, and touch sends one motion event and then idles. Results are
 * checked on screen and in the backend store, where membership rows' start values are compared.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.dialog.ImageBigDialog;
import com.obvador.xiaomib.pages.AdvanceDetailsPage;
import com.obvador.xiaomib.pages.GroupChildPage;
import com.obvador.xiaomib.pages.GroupMyPage;
import com.obvador.xiaomib.pages.GroupNewMemberPage;
import com.obvador.xiaomib.pages.IssuePage;
import com.obvador.xiaomib.pages.IssuePartTimePage;
import com.obvador.xiaomib.pages.LoanManagePage;
import com.obvador.xiaomib.pages.LockMemberMessage;
import com.obvador.xiaomib.pages.LoginPage;
import com.obvador.xiaomib.pages.ModifyOrganizationInformation;
import com.obvador.xiaomib.pages.ParttimeManagePage;
import com.obvador.xiaomib.pages.PendAdvancePage;
import com.obvador.xiaomib.pages.SelectGroupMember;
import com.obvador.xiaomib.utils.ImagePool;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupTest extends AppTest {
	/**
	 * The names of organisation 1 in the order the member list shows them: pinyin order first,
	 * then the Korean and Cyrillic names, which fall under #.
	 */
	static final List<String> ORG1 = Arrays.asList("白雪", "陈晓", "邓超", "方圆", "黄磊", "刘洋", "林峰", "马丽", "宋佳", "王芳",
			"杨帆", "郑爽", "김민수", "Аня");
	/**
	 * Everyone the picker lists for agent 1, ordered the same way, which is four more names than
	 * ORG1.
	 */
	static final List<String> PICKER = Arrays.asList("白雪", "陈晓", "邓超", "方圆", "黄磊", "刘洋", "林峰", "马丽", "钱程", "宋佳",
			"孙悦", "唐宁", "王芳", "杨帆", "郑爽", "赵敏", "김민수", "Аня");

	@Test
	public void organisationMembersGroupedByPinyin() throws Exception {
		openGroups("13800000001", "123456", 2);
		assertEquals(Arrays.asList("北大兼职一队", "清华勤工俭学队"), texts(R.id.listview, R.id.groupTitle));
		ListView members = openOrganisation(0);
		assertEquals("北大兼职一队", text(R.id.appTitle));
		assertEquals("北大兼职一队", text(R.id.memberGroup));
		assertEquals("2", text(R.id.newNumber));
		assertEquals(ORG1, texts(R.id.listview, R.id.nameText));
		// There are twelve visible headers for fourteen rows, and the two non-Chinese names share
		// #.
		assertEquals(Arrays.asList("B", "C", "D", "F", "H", "L", "M", "S", "W", "Y", "Z", "#"), headers(members));
		// 侧边栏：点H跳到黄磊，点E（无人）不动
		View sidebar = view(R.id.sidebar);
		// The sidebar has 27 equal letter rows (A–Z then #). A y of 7.5/27 of its height is the
		// middle of row 7, which is H, and the first H member sits at list position 4.
		touch(sidebar, MotionEvent.ACTION_DOWN, sidebar.getWidth() / 2, sidebar.getHeight() * 7.5f / 27);
		touch(sidebar, MotionEvent.ACTION_UP, sidebar.getWidth() / 2, sidebar.getHeight() * 7.5f / 27);
		pass(100);
		assertEquals(4, members.getFirstVisiblePosition());
		// Row 4 of the sidebar is E. No member starts with E, so the list does not move.
		touch(sidebar, MotionEvent.ACTION_DOWN, sidebar.getWidth() / 2, sidebar.getHeight() * 4.5f / 27);
		pass(100);
		assertEquals(4, members.getFirstVisiblePosition());
	}

	@Test
	public void swipeRemovesMember() throws Exception {
		openGroups("13800000002", "abc12345", 1);
		ListView members = openOrganisation(0);
		assertEquals(Arrays.asList("蔡明", "吴倩", "周杰"), texts(R.id.listview, R.id.nameText));
		View row = members.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Six events 20 ms apart move the finger from 0.8 to 0.2 of the list's width, a leftward
		// swipe of 0.6 width that ends with ACTION_UP.
		for (int i = 0; i <= 5; i++)
			members.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, members.getWidth() * (0.8f - i * 0.12f), y, 0));
		idle();
		View remove = row.findViewById(R.id.removeBttn);
		// The row is expected to be scrolled exactly far enough to uncover the remove button.
		assertEquals(remove.getWidth(), row.getScrollX());
		remove.performClick();
		waitForToast("移除成功");
		assertEquals(Arrays.asList("蔡明", "周杰"), texts(R.id.listview, R.id.nameText));
		// Membership 22 must now have start 3 in the store.
		assertEquals(3, backend.store.find("org_members", "id", 22).getInt("start"));

		click(R.id.memberFrame);
		waitForPage(GroupNewMemberPage.class);
		ListView requests = view(R.id.listView);
		waitUntil("requests", () -> requests.getAdapter() != null);
		// The request list is searched by name rather than by position, and the removed member
		// shows as 已移除.
		assertEquals("已移除", rowText(R.id.listView, texts(R.id.listView, R.id.nameText).indexOf("吴倩"), R.id.statuText));
	}

	@Test
	public void joinRequestsAgreedAndRefused() throws Exception {
		openGroups("13800000001", "123456", 2);
		openOrganisation(0);
		click(R.id.memberFrame);
		waitForPage(GroupNewMemberPage.class);
		ListView requests = view(R.id.listView);
		waitUntil("requests", () -> requests.getAdapter() != null);
		List<String> names = texts(R.id.listView, R.id.nameText);
		assertEquals(Arrays.asList("金鑫", "高远", "孔亮", "潘婷"), names.subList(0, 4));
		// Four open requests come first, and the list has ORG1.size() more rows after them.
		assertEquals(ORG1.size() + 4, names.size());
		assertEquals(View.VISIBLE, rowView(R.id.listView, 1, R.id.statuLayout).getVisibility());
		clickRow(R.id.listView, 1, R.id.agreeBttn);
		waitForToast("已同意加入");
		clickRow(R.id.listView, 0, R.id.rejectBttn);
		waitForToast("已拒绝申请");
		// Rows 0 and 1 now show the refusal and the agreement, while rows 2 and 3 were already
		// decided.
		assertEquals(Arrays.asList("已拒绝", "已同意", "已拒绝", "已移除"), texts(R.id.listView, R.id.statuText).subList(0, 4));
		assertEquals(1, backend.store.find("org_members", "id", 24).getInt("start"));
		assertEquals(2, backend.store.find("org_members", "id", 25).getInt("start"));

		click(R.id.appBack);
		waitForPage(GroupChildPage.class);
		waitUntil("reload", () -> texts(R.id.listview, R.id.nameText).contains("高远"));
		List<String> now = texts(R.id.listview, R.id.nameText);
		// The newly agreed member is placed by pinyin, right after the F name, and the refused one
		// does not appear. The new-request count drops to 0.
		assertEquals("高远", now.get(now.indexOf("方圆") + 1));
		assertFalse(now.contains("金鑫"));
		assertEquals("0", text(R.id.newNumber));
	}

	@Test
	public void organisationDetailsEditedWithChecks() throws Exception {
		openGroups("13800000001", "123456", 2);
		openOrganisation(1);
		click(R.id.memberGroup);
		waitForPage(ModifyOrganizationInformation.class);
		waitUntil("loaded", () -> text(R.id.nameEdit).equals("清华勤工俭学队"));
		assertEquals("清华大学勤工俭学学生，周末可接兼职。", text(R.id.messageEdit));
		type(R.id.messageEdit, " ");
		click(R.id.appSave);
		// A message of one space is rejected, so blank text counts as empty.
		assertEquals("请输入组织介绍", lastToast());
		type(R.id.nameEdit, "");
		click(R.id.appSave);
		// With both fields bad, only the name error shows, so the name is checked before the
		// introduction.
		assertEquals("请输入组织名称", lastToast());
		type(R.id.nameEdit, "清华周末兼职队");
		type(R.id.messageEdit, "周末与假期兼职");
		click(R.id.appSave);
		waitForToast("修改成功");
		waitForPage(GroupChildPage.class);
		JSONObject org = backend.store.find("organizations", "id", 2);
		assertEquals("清华周末兼职队", org.getString("organization_name"));
		assertEquals("周末与假期兼职", org.getString("organization_introduce"));
		// Only organisation 2 changed, and organisation 1 keeps its name.
		assertEquals("北大兼职一队", backend.store.find("organizations", "id", 1).getString("organization_name"));
	}

	@Test
	public void organisationDetailsSurviveExpiredLogin() throws Exception {
		openGroups("13800000001", "123456", 2);
		openOrganisation(0);
		// 加载时过期：登录后重新加载
		backend.expireTokens();
		click(R.id.memberGroup);
		waitForPage(LoginPage.class);
		login("13800000001", "123456");
		waitForPage(ModifyOrganizationInformation.class);
		waitUntil("reloaded", () -> text(R.id.nameEdit).equals("北大兼职一队"));
		// 保存时过期：登录回来，输入的内容还在
		type(R.id.nameEdit, "北大兼职二队");
		backend.expireTokens();
		click(R.id.appSave);
		waitForPage(LoginPage.class);
		login("13800000001", "123456");
		waitForPage(ModifyOrganizationInformation.class);
		// The pause gives any pending work on the page time to run before the typed name is
		// checked.
		pass(500);
		assertEquals("北大兼职二队", text(R.id.nameEdit));
		click(R.id.appSave);
		waitForToast("修改成功");
		assertEquals("北大兼职二队", backend.store.find("organizations", "id", 1).getString("organization_name"));
	}

	@Test
	public void pickerReturnsTickedMembers() throws Exception {
		PageSingle picker = openPicker();
		ListView list = view(R.id.listview);
		assertEquals(PICKER, texts(R.id.listview, R.id.nameText));
		assertEquals(Arrays.asList("B", "C", "D", "F", "H", "L", "M", "Q", "S", "T", "W", "Y", "Z", "#"), headers(list));
		for (String name : new String[] { "宋佳", "王芳", "郑爽" })
			tapTick(list, PICKER.indexOf(name));
		assertEquals("已选3人", text(R.id.selectText));
		click(R.id.sureBttn);
		waitForPage(IssuePartTimePage.class);
		assertEquals("宋佳,王芳,郑爽等3人", text(R.id.groupMember));
		// The result carries the ticked members' ids in list order under sid.
		assertEquals(Arrays.asList(406, 407, 409), picker.resultData.getIntegerArrayList("sid"));
	}

	@Test
	public void pickerKeepsWorkingMembersUnticked() throws Exception {
		PageSingle picker = openPicker();
		ListView list = view(R.id.listview);
		int ma = PICKER.indexOf("马丽");
		// This tap does not tick the row. Select-all then counts 17 of 18, leaves that same row
		// unticked and keeps 405 out of the result.
		tapTick(list, ma);
		assertEquals("已选0人", text(R.id.selectText));
		click(R.id.allSelect);
		assertEquals("已选17人", text(R.id.selectText));
		assertFalse(rowView(R.id.listview, ma, R.id.selectImage).isSelected());
		click(R.id.sureBttn);
		waitForPage(IssuePartTimePage.class);
		// The summary shows the first three ticked names and the total.
		assertEquals("白雪,陈晓,邓超等17人", text(R.id.groupMember));
		assertFalse(picker.resultData.getIntegerArrayList("sid").contains(405));
	}

	@Test
	public void organisationTouchedBeforeItsMembersLoadThenListsANamelessOneUnderHash() throws Exception {
		// Blanking this member's real name removes the B header, since no other listed name starts
		// with B.
		backend.store.find("students", "realname", "白雪").put("realname", "");
		openGroups("13800000001", "123456", 2);
		// Inside this block the sidebar is touched while the member list still has no adapter, and
		// the test only needs that not to fail.
		synchronized (backend) { // the members have not come back yet
			clickItem(R.id.listview, 0);
			waitForPage(GroupChildPage.class);
			touchSidebarAt(7.5f);
		}
		ListView members = view(R.id.listview);
		waitUntil("members", () -> members.getAdapter() != null);
		assertEquals(ORG1.size(), members.getAdapter().getCount());
		assertTrue(texts(R.id.listview, R.id.nameText).contains(""));
		assertEquals(Arrays.asList("C", "D", "F", "H", "L", "M", "S", "W", "Y", "Z", "#"), headers(members));
	}

	@Test
	public void pickerUsedBeforeItsMembersLoadThenListsANamelessOne() throws Exception {
		backend.store.find("students", "realname", "白雪").put("realname", "");
		openPublishForm();
		synchronized (backend) { // the members have not come back yet
			click(R.id.groupMember);
			waitForPage(SelectGroupMember.class);
			touchSidebarAt(7.5f);
			click(R.id.sureBttn);
			waitForPage(IssuePartTimePage.class);
		}
		// Confirming with nothing loaded leaves the field at its prompt text.
		assertEquals("请选择推荐成员", text(R.id.groupMember));
		click(R.id.groupMember);
		waitForPage(SelectGroupMember.class);
		ListView list = view(R.id.listview);
		waitUntil("members", () -> list.getAdapter() != null);
		assertEquals(PICKER.size(), list.getAdapter().getCount());
		assertTrue(texts(R.id.listview, R.id.nameText).contains(""));
	}

	/** 按下又抬起侧边栏第row（0起，共27个）个字母处 */
	void touchSidebarAt(float row) {
		View sidebar = view(R.id.sidebar);
		// A y of row/27 of the height lands mid-row when row ends in .5, so 7.5 hits H.
		touch(sidebar, MotionEvent.ACTION_DOWN, sidebar.getWidth() / 2, sidebar.getHeight() * row / 27);
		touch(sidebar, MotionEvent.ACTION_UP, sidebar.getWidth() / 2, sidebar.getHeight() * row / 27);
	}

	@Test
	public void studentProfileFromLoanDetails() throws Exception {
		openHub("13800000001", "123456", 0, LoanManagePage.class, R.id.loanGrid);
		assertEquals(4, homeModules());
		GridView loans = view(R.id.loanGrid);
		waitUntil("loan menus", () -> loans.getAdapter().getCount() > 3);
		clickItem(R.id.loanGrid, 3);
		waitForPage(PendAdvancePage.class);
		ListView list = view(R.id.listView);
		waitUntil("loans", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		clickItem(R.id.listView, 0);
		PageSingle details = waitForPage(AdvanceDetailsPage.class);
		// The loan comes from the opened page's loanid extra and its student from the store, so
		// the expected profile text comes from the fixture rather than from fixed strings.
		JSONObject loan = backend.store.find("loans", "id", details.getExtras().getInt("loanid"));
		JSONObject student = backend.store.find("students", "id", loan.getInt("studentid"));
		String name = student.getString("realname");
		waitUntil("details", () -> text(R.id.nameText).equals(name));
		click(R.id.schoolFrame);
		PageSingle profile = waitForPage(LockMemberMessage.class);
		assertEquals("学生姓名：" + student.getString("realname"), text(R.id.nameText));
		assertEquals("联系电话：" + student.getString("phone"), text(R.id.phoneText));
		assertEquals(View.VISIBLE, view(R.id.phoneLayout).getVisibility());
		assertEquals("入学时间：" + student.getString("entryyear"), text(R.id.comText));
		assertEquals("宿舍地址：" + student.getString("dormitory"), text(R.id.addressText));
		ImageView card = view(R.id.studentImage);
		waitUntil("student card", () -> card.getDrawable() != null);
		// The card's tag is the key the image pool saves under, and the file must exist while the
		// profile is open.
		File saved = new File(ImagePool.getInstance().getSavePath((String) card.getTag()));
		assertTrue(saved.exists());
		click(R.id.studentImage);
		// Tapping the card opens the enlarged-image dialog, which is hidden before the call button
		// is tested.
		assertTrue(dialogOf(profile) instanceof ImageBigDialog);
		dialogOf(profile).hide();
		click(R.id.callBttn);
		// The call button dials the student's phone as a tel: URI.
		assertEquals("tel:" + student.getString("phone"), dialed());
		click(R.id.appBack);
		pass(500);
		// Leaving the profile removes the saved card file.
		assertFalse(saved.exists());
	}

	/** 兼职管理→发布兼职→选类型→推荐成员 */
	PageSingle openPicker() throws Exception {
		openPublishForm();
		click(R.id.groupMember);
		PageSingle picker = waitForPage(SelectGroupMember.class);
		ListView list = view(R.id.listview);
		waitUntil("members", () -> list.getAdapter() != null);
		return picker;
	}

	/** 兼职管理→发布兼职→选类型 */
	void openPublishForm() throws Exception {
		openHub("13800000001", "123456", 1, ParttimeManagePage.class, R.id.gridView);
		assertEquals(4, homeModules());
		GridView functions = view(R.id.gridView);
		waitUntil("functions", () -> functions.getAdapter().getCount() > 0);
		clickItem(R.id.gridView, 0);
		waitForPage(IssuePage.class);
		ListView types = view(R.id.listView);
		waitUntil("types", () -> types.getAdapter() != null && types.getAdapter().getCount() > 0);
		clickRow(R.id.listView, 0, R.id.itemText);
		waitForPage(IssuePartTimePage.class);
	}

	/** 像手指一样点某行的勾（不可点的视图不响应） */
	void tapTick(ListView list, int position) {
		// setSelection scrolls the row into view so that it has a child view. The child index is
		// the position minus the first visible position.
		list.setSelection(position);
		pass(100);
		View tick = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.selectImage);
		// Sending raw down and up events lets the view's own clickable state decide, whereas
		// performClick would act regardless.
		touch(tick, MotionEvent.ACTION_DOWN, 5, 5);
		touch(tick, MotionEvent.ACTION_UP, 5, 5);
	}

	/** 登录后从首页的团队管理（第index格）进我的团队，等列表出来 */
	void openGroups(String phone, String password, int index) throws Exception {
		openHub(phone, password, index, GroupMyPage.class, R.id.listview);
	}

	ListView openOrganisation(int position) {
		clickItem(R.id.listview, position);
		waitForPage(GroupChildPage.class);
		ListView members = view(R.id.listview);
		waitUntil("members", () -> members.getAdapter() != null);
		// The short pause after the adapter appears lets the rows be laid out before callers read
		// children or positions.
		pass(100);
		return members;
	}

	/** 列表每行中某个TextView的文字 */
	List<String> texts(int listId, int textId) {
		ListView list = view(listId);
		List<String> texts = new ArrayList<String>();
		// Goes through every adapter position, not only the rows on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(rowText(listId, i, textId));
		return texts;
	}

	/** 显示出来的字母头 */
	static List<String> headers(ListView list) {
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh with a null convertView, so rows scrolled off screen are
			// read too.
			TextView head = list.getAdapter().getView(i, null, list).findViewById(R.id.contChar);
			if (head.getVisibility() == View.VISIBLE)
				headers.add(head.getText().toString());
		}
		return headers;
	}

	void touch(View view, int action, float x, float y) {
		touch(view, SystemClock.uptimeMillis(), action, x, y);
		idle();
	}
}
