/*
 * Walks the interview step of a loan: passing an applicant by taking ID and group photos,
 * rejecting with a reason, a region manager's read-only view, and a photo taken before saved
 * photos arrive. openApplicant logs in, opens the pending-interview menu, waits for the expected
 * row count and taps a row. It then waits for the applicant's name, so later assertions see loaded
 * details. Uploaded photos are checked as non-empty files under backend.uploads.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obvador.xiaomib.pages.AdvanceDetailsPage;
import com.obvador.xiaomib.pages.GroupPhotoPage;
import com.obvador.xiaomib.pages.IDPhotoPage;
import com.obvador.xiaomib.pages.ImageDeletePage;
import com.obvador.xiaomib.pages.InterviewDetailsPage;
import com.obvador.xiaomib.pages.InterviewRecordPage;
import com.obvador.xiaomib.pages.PendInterviewPage;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class LoanInterviewTest extends LoanCase {
	InterviewDetailsPage openApplicant(String phone, String password, int rows, int position, String name) throws Exception {
		openHub(phone, password);
		openMenu(10012, PendInterviewPage.class);
		waitForRows(R.id.listView, rows);
		clickItem(R.id.listView, position);
		InterviewDetailsPage page = waitForPage(InterviewDetailsPage.class);
		waitUntil("details", () -> text(R.id.nameText).equals("学生姓名：" + name));
		return page;
	}

	@Test
	public void passTakesIdAndGroupPhotosThenOpensTheAudit() throws Exception {
		openApplicant("13800000001", "123456", 2, 1, "宋佳");
		click(R.id.passBttn);
		waitForPage(IDPhotoPage.class);
		waitUntil("ID photos loaded", () -> view(R.id.loadImage).getVisibility() == View.GONE);
		// A visible camera button means no saved photo exists for that side yet.
		assertEquals(View.VISIBLE, view(R.id.idCardZheng).getVisibility()); // none yet
		click(R.id.sureBttn);
		// Confirming needs both sides of the ID card.
		assertEquals("请拍照二代身份证正反面", lastToast());
		click(R.id.idCardZheng);
		takePicture();
		assertEquals(View.VISIBLE, view(R.id.idZhengImage).getVisibility());
		click(R.id.idZhengImage);
		waitForPage(ImageDeletePage.class);
		// Deleting the photo brings the camera button back, so the side can be taken again.
		click(R.id.deleteImage);
		waitForPage(IDPhotoPage.class);
		assertEquals(View.VISIBLE, view(R.id.idCardZheng).getVisibility());
		click(R.id.idCardZheng);
		takePicture();
		click(R.id.idCardFan);
		takePicture();
		click(R.id.sureBttn);

		waitForPage(GroupPhotoPage.class);
		waitUntil("group photo loaded", () -> view(R.id.loadImage).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, view(R.id.studentCamera).getVisibility()); // none yet
		click(R.id.studentCamera);
		takePicture();
		click(R.id.sureBttn);
		waitForToast("已通过面审");
		waitForPage(AdvanceDetailsPage.class); // 王磊 is a senior agent and this is a loan
		waitUntil("amounts", () -> text(R.id.appliedText).equals("3000"));

		assertEquals("audit", loan(20).getString("state"));
		JSONObject student = backend.store.find("students", "id", 125);
		for (String photo : new String[] { "idcardphoto1", "idcardphoto2", "groupphoto" })
			assertTrue(photo, new File(backend.uploads, student.getString(photo)).length() > 0);
		// The back-side photo is also copied onto the loan record.
		assertEquals(student.getString("idcardphoto2"), loan(20).getString("idcardphoto2")); // kept with the loan for the audit
		// The page below the top is the interview list, which must reload down to one row after
		// the pass.
		PageSingle interviews = pages().get(pages().size() - 2);
		assertEquals(PendInterviewPage.class, interviews.getClass());
		ListView list = (ListView) interviews.findViewById(R.id.listView);
		waitUntil("interview list reloaded", () -> rowCount(list) == 1);
	}

	@Test
	public void rejectionNeedsAReasonAndMovesTheApplicantToTheRecords() throws Exception {
		openApplicant("13800000001", "123456", 2, 0, "韩冰");
		click(R.id.rejectBttn);
		click(R.id.positiveBttn);
		// An empty reason is refused with a toast, and the dialog stays open for the reason to be
		// typed.
		assertEquals("请输入驳回原因", lastToast());
		type(R.id.reasonEdit, "本人未到场");
		click(R.id.positiveBttn);
		waitForPage(PendInterviewPage.class);
		waitForRows(R.id.listView, 1);
		assertEquals("facerefused", loan(21).getString("state"));
		assertEquals("本人未到场", loan(21).getString("facereason"));

		// Closing the list and pausing goes back to the hub before opening the records menu.
		top().close();
		pass(500);
		openMenu(10013, InterviewRecordPage.class);
		// The fresh rejection is the newest record, so it is row 0.
		assertEquals(0, row(R.id.listView, R.id.messageText, "韩冰白条认证"));
		assertEquals("面审驳回", rowText(R.id.listView, 0, R.id.statusText));
	}

	@Test
	public void regionManagerSeesTheInterviewsAtHisSchoolsWithoutActing() throws Exception {
		// The region manager sees three rows at his schools, but both action buttons are hidden.
		openApplicant("13800000002", "abc12345", 3, 0, "唐宁");
		assertEquals(View.GONE, view(R.id.passBttn).getVisibility());
		assertEquals(View.GONE, view(R.id.rejectBttn).getVisibility());
	}

	@Test
	public void idPhotoTakenBeforeTheSavedOnesArriveIsShown() throws Exception {
		openApplicant("13800000001", "123456", 2, 1, "宋佳");
		// Backend answers are held so the picture is taken before the saved photos come back, and
		// it must still be shown.
		synchronized (backend) { // the saved ID photos have not come back yet
			click(R.id.passBttn);
			waitForPage(IDPhotoPage.class);
			click(R.id.idCardZheng);
			takePicture();
			assertEquals(View.VISIBLE, view(R.id.idZhengImage).getVisibility());
		}
	}
}
