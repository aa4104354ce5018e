/*
 * Tests hiring and un-hiring sign-ups on agent 3's recruiting job through JobCase's part-time hub.
 * openApplicants walks from the list to the job details to the applicant page. hired() and
 * openHired() use the view at adapter position 0 of that page's list, and signup reads a sign-up's
 * start value straight from the backend store, so each action is also checked on the server side.
 * The last test holds the backend's monitor while pressing select-all, so the button is used on
 * lists that are still empty.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.obvador.xiaomib.pages.AdoptDetailsPage;
import com.obvador.xiaomib.pages.CompleteListPage;
import com.obvador.xiaomib.pages.EnrolDetailsPage;
import com.obvador.xiaomib.pages.JobsDetailsPage;
import com.obvador.xiaomib.pages.RecruitInPage;

import org.junit.Test;

public class JobHireTest extends JobCase {
	/** Recruiting job 1 of agent 3: needs 3, has 1 hired (103) and 3 sign-ups (101, 102, 104). */
	void openApplicants(int sort, Class<? extends PageSingle> list, int row) throws Exception {
		openHub("13800000003", "888888");
		openMenu(sort, list);
		// The recruiting list (sort 10023) holds one job and the finished list two, so the row
		// count to wait for depends on the sort.
		waitForRows(R.id.listView, sort == 10023 ? 1 : 2);
		clickItem(R.id.listView, row);
		waitForPage(JobsDetailsPage.class);
		waitUntil("details", () -> !text(R.id.dataText).isEmpty());
		click(R.id.manageLayout);
		waitForPage(EnrolDetailsPage.class);
	}

	String hired() {
		ListView list = view(R.id.listView);
		// The view is built afresh from the adapter rather than taken from the screen, so it does
		// not depend on what is scrolled into view.
		return text(list.getAdapter().getView(0, null, list), R.id.enrolNumber);
	}

	void openHired() {
		ListView list = view(R.id.listView);
		list.getAdapter().getView(0, null, list).performClick();
		waitForPage(AdoptDetailsPage.class);
	}

	int signup(int student) {
		// get() throws if the student has no sign-up on job 1, which fails the test.
		return backend.store.filter("signups", "job", 1).stream().filter(s -> s.optInt("student") == student)
				.findFirst().get().optInt("start");
	}

	@Test
	public void hireTickedApplicantsThenCancelAHire() throws Exception {
		openApplicants(10023, RecruitInPage.class, 0);
		waitForRows(R.id.listView, 3);
		assertEquals("1人", hired());
		assertEquals("陈晓", rowText(R.id.listView, 0, R.id.nameText));
		click(R.id.enrolBttn); // nothing ticked
		assertEquals("请勾选录用人员", text(R.id.messageText));
		click(R.id.imageStatu);
		clickRow(R.id.listView, 0, R.id.imageSelected);
		clickRow(R.id.listView, 1, R.id.imageSelected);
		assertEquals("已选2人", text(R.id.selectNumber));
		click(R.id.enrolBttn);
		assertEquals("是否确定录用？", text(R.id.titleText));
		click(R.id.negativeBttn); // thought better of it, then hires after all
		click(R.id.enrolBttn);
		// One hired plus two ticked makes 3, the job's need, so the hire goes through and the two
		// hired leave the applicant list.
		click(R.id.positiveBttn);
		waitForRows(R.id.listView, 1);
		assertEquals("3人", hired());
		assertEquals("已选0人", text(R.id.selectNumber));
		assertEquals(1, signup(101));
		assertEquals(1, signup(102));
		assertEquals(0, signup(104));

		openHired();
		waitForRows(R.id.listView, 3);
		click(R.id.cancelBttn);
		assertEquals("请勾选取消录用人员", text(R.id.messageText));
		click(R.id.imageStatu);
		clickRow(R.id.listView, 0, R.id.imageSelected);
		click(R.id.cancelBttn);
		assertEquals("取消录用会降低信用等级", text(R.id.messageText));
		click(R.id.positiveBttn);
		waitForRows(R.id.listView, 2);
		assertEquals("已选0人", text(R.id.selectNumber));
		assertEquals(4, signup(101));
		click(R.id.appBack);
		waitForPage(EnrolDetailsPage.class);
		waitUntil("hired count reloaded", () -> hired().equals("2人"));
	}

	@Test
	public void refusedHireCanBeRetriedWithFewer() throws Exception {
		openApplicants(10023, RecruitInPage.class, 0);
		waitForRows(R.id.listView, 3);
		click(R.id.allSelect);
		assertEquals("已选3人", text(R.id.selectNumber));
		click(R.id.enrolBttn);
		// Ticking all three would make 4 hired against a need of 3, so the server refuses and the
		// list stays at 3.
		click(R.id.positiveBttn);
		waitForToast("录用人数超过需要人数");
		waitForRows(R.id.listView, 3);
		// Unticking the third row leaves two, which fits the need.
		clickRow(R.id.listView, 2, R.id.imageSelected);
		click(R.id.enrolBttn);
		click(R.id.positiveBttn);
		waitForRows(R.id.listView, 1);
		assertEquals("3人", hired());
		assertEquals(1, signup(102));
		assertEquals(0, signup(104));
	}

	@Test
	public void finishedJobShowsItsHiresReadOnly() throws Exception {
		openApplicants(10024, CompleteListPage.class, 1);
		waitForRows(R.id.listView, 0);
		assertEquals(View.GONE, view(R.id.bottomView).getVisibility());
		assertEquals("2人", hired());
		openHired();
		waitForRows(R.id.listView, 2);
		assertEquals(View.GONE, view(R.id.bottomView).getVisibility());
	}

	@Test
	public void selectAllTappedBeforeTheListsLoadSelectsNobody() throws Exception {
		openHub("13800000003", "888888");
		openMenu(10023, RecruitInPage.class);
		waitForRows(R.id.listView, 1);
		clickItem(R.id.listView, 0);
		waitForPage(JobsDetailsPage.class);
		waitUntil("details", () -> !text(R.id.dataText).isEmpty());
		for (int step = 0; step < 2; step++) {
			synchronized (backend) { // the applicants, then the hired, have not come back yet
				if (step == 0) {
					click(R.id.manageLayout);
					waitForPage(EnrolDetailsPage.class);
				} else
					openHired();
				click(R.id.allSelect);
				assertEquals("已选0人", text(R.id.selectNumber));
			}
			// Once the lock is released the lists fill: three applicants, then the one already
			// hired.
			waitForRows(R.id.listView, step == 0 ? 3 : 1);
		}
	}
}
