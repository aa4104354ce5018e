/*
 * Tests agent 3's part-time job lists. It covers the hub's pending counts, cancelling a job from
 * the audit list and from a recruiting job's details, the details fields and map page, and paging
 * plus pull-to-refresh on the finished list. Outcomes are checked in the backend store through a
 * job's start value and in backend.calls, which holds the endpoint paths requested.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.baidu.mapapi.map.MapView;

import com.obvador.xiaomib.pages.CompleteListPage;
import com.obvador.xiaomib.pages.JobsDetailsPage;
import com.obvador.xiaomib.pages.MapGeoCoderPage;
import com.obvador.xiaomib.pages.PendAuditPage;
import com.obvador.xiaomib.pages.RecruitInPage;

import org.json.JSONObject;
import org.junit.Test;

public class JobListsTest extends JobCase {
	@Test
	public void hubCountsAndPendingJobCancelledFromItsList() throws Exception {
		openHub("13800000003", "888888");
		assertEquals("发布兼职", rowText(R.id.gridView, 0, R.id.partTitle));
		assertEquals(View.GONE, rowView(R.id.gridView, 0, R.id.partStatu).getVisibility());
		assertEquals("1", rowText(R.id.gridView, 1, R.id.partStatu)); // one job awaiting audit
		assertEquals("3", rowText(R.id.gridView, 2, R.id.partStatu)); // three sign-ups awaiting a decision
		openMenu(10022, PendAuditPage.class);
		waitForRows(R.id.listView, 1);
		assertEquals("初二数学家教", rowText(R.id.listView, 0, R.id.nameText));
		assertEquals("2025-05-28 09:00", rowText(R.id.listView, 0, R.id.timeText));

		clickRow(R.id.listView, 0, R.id.stopBttn);
		assertEquals("是否确定取消发布任务？", text(R.id.titleText));
		// Declining the dialog must not cancel, since the single cancelJob call checked at the end
		// comes only from the second, confirmed tap.
		click(R.id.negativeBttn);
		clickRow(R.id.listView, 0, R.id.stopBttn);
		click(R.id.positiveBttn);
		waitForRows(R.id.listView, 0);
		assertEquals(View.VISIBLE, view(R.id.nullLayout).getVisibility());
		// A cancelled job's start becomes 3 in the store.
		assertEquals(3, job(2).getInt("start"));
		assertEquals(1, backend.calls.stream().filter("PartTimeJob/cancelJob"::equals).count());
	}

	@Test
	public void recruitingJobDetailsAndCancelFromThere() throws Exception {
		openHub("13800000003", "888888");
		openMenu(10023, RecruitInPage.class);
		waitForRows(R.id.listView, 1);
		assertEquals("1/3", rowText(R.id.listView, 0, R.id.memberText)); // hired / needed
		assertEquals(View.VISIBLE, rowView(R.id.listView, 0, R.id.statuImage).getVisibility()); // promoted
		clickItem(R.id.listView, 0);
		waitForPage(JobsDetailsPage.class);
		waitUntil("details", () -> text(R.id.nameText).equals("万达广场周末促销"));
		assertEquals("1/3人", text(R.id.numberText));
		assertEquals("2025-06-01　--　2025-06-30", text(R.id.dataText));
		assertEquals("09:00　--　12:00\n14:00　--　18:00", text(R.id.workTime));
		assertEquals("120元/天，日结", text(R.id.accountLaborage));
		assertEquals("不限", text(R.id.sexText));
		assertEquals("北京市海淀区中关村大街59号人大东门", text(R.id.workAddress));
		click(R.id.addressLayout);
		waitForPage(MapGeoCoderPage.class);
		waitForToast("北京市海淀区中关村大街59号"); // the place's address at the job's point
		assertEquals(1, ((MapView) view(R.id.mapView)).getMap().overlays.size());
		click(R.id.appBack);
		waitForPage(JobsDetailsPage.class);
		click(R.id.bottomBttn);
		click(R.id.positiveBttn);
		waitForPage(RecruitInPage.class);
		waitForRows(R.id.listView, 0);
		assertEquals(3, job(1).getInt("start"));
	}

	@Test
	public void finishedListPagesAndRefreshes() throws Exception {
		JSONObject seed = job(4);
		for (int i = 0; i < 10; i++)
			backend.store.insert("jobs", new JSONObject(seed.toString()).put("id", 100 + i).put("job_title", "旧兼职" + i));
		openHub("13800000003", "888888");
		openMenu(10024, CompleteListPage.class);
		waitForRows(R.id.listView, 10);
		assertEquals("旧兼职9", rowText(R.id.listView, 0, R.id.nameText)); // newest first
		assertEquals("已取消", rowText(R.id.listView, 0, R.id.statuText));
		drag(R.id.freshLayout, -2000); // to the bottom: the next page
		waitForRows(R.id.listView, 12);
		assertEquals("咖啡店兼职服务员", rowText(R.id.listView, 11, R.id.nameText));
		assertEquals("已结束", rowText(R.id.listView, 11, R.id.statuText));

		// Giving job 5 to agent 3 with start 4 makes it one of this agent's finished jobs, so the
		// refresh must show it on top.
		backend.store.find("jobs", "id", 5).put("agent", 3).put("start", 4); // finished meanwhile
		drag(R.id.freshLayout, 3000); // back to the top
		drag(R.id.freshLayout, 600); // and pull: page 1 again
		waitUntil("refreshed", () -> rowText(R.id.listView, 0, R.id.nameText).equals("车展礼仪"));
		// Pull-to-refresh replaces the list with page 1 only, so the count goes back from 12 to
		// 10.
		waitForRows(R.id.listView, 10);
		clickItem(R.id.listView, 0);
		waitForPage(JobsDetailsPage.class);
		waitUntil("details", () -> text(R.id.nameText).equals("车展礼仪"));
		assertEquals(View.GONE, view(R.id.bottomFrame).getVisibility()); // finished: nothing to cancel
		// Only the details were fetched for this finished job, and no cancel call was made during
		// the whole test.
		assertFalse(backend.calls.contains("PartTimeJob/cancelJob"));
		assertTrue(backend.calls.contains("PartTimeJob/jobDetails"));
	}
}
