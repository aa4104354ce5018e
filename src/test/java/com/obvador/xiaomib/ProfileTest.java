/*
 * Covers the profile page reached from home through own centre; openProfile waits until the user
 * name is drawn. Camera and album pictures are cropped and uploaded. The new portrait URL from the
 * backend must reach the stored user token, HomePage and OwnCenterPage, while the profile page
 * keeps showing the local crop. A phone change is refused for an already registered number and for
 * a wrong code, and the stored phone changes only with the code the backend issued.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.ImageCroper;
import com.obvador.xiaomib.pages.ModifyPhonePage;
import com.obvador.xiaomib.pages.ModifyPhoneSubmitPage;
import com.obvador.xiaomib.pages.OwnCenterPage;
import com.obvador.xiaomib.pages.UserDataPage;

import org.junit.Test;

import java.io.File;

public class ProfileTest extends AppTest {
	UserDataPage openProfile() throws Exception {
		launchLoggedIn("13800000001", "123456");
		click(R.id.userCenter);
		waitForPage(OwnCenterPage.class);
		click(R.id.headFrame);
		UserDataPage page = waitForPage(UserDataPage.class);
		waitUntil("profile", () -> "王磊".equals(text(R.id.userName)));
		return page;
	}

	@Test
	public void cameraPictureIsCroppedUploadedAndShownEverywhere() throws Exception {
		UserDataPage profile = openProfile();
		assertEquals("13800000001", text(R.id.userPhone));
		assertEquals("高级代理", text(R.id.manageName));
		click(R.id.photoFrame);
		click(R.id.cameraText);
		takePicture();
		waitForToast("头像修改成功");

		// The backend gives the upload a new file name, so the portrait differs from the first
		// avatar and its file exists in backend.uploads with some content.
		String portrait = backend.store.find("agents", "id", 1).getString("portrait");
		assertNotEquals("avatar1.png", portrait);
		assertTrue(new File(backend.uploads, portrait).length() > 0);
		String url = backend.url() + "/files/" + portrait;
		assertEquals(url, app().getUserToken().getUsrImage());
		assertTrue(((String) profile.findViewById(R.id.userimage).getTag()).endsWith(".jpg")); // the local crop
		for (PageSingle page : pages()) {
			if (page instanceof HomePage)
				assertEquals(url, page.findViewById(R.id.photoImage).getTag());
			if (page instanceof OwnCenterPage)
				assertEquals(url, page.findViewById(R.id.userimage).getTag());
		}
	}

	@Test
	public void albumPictureIsCopiedBeforeCropping() throws Exception {
		openProfile();
		click(R.id.photoFrame);
		click(R.id.albumText);
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(app().getCacheDir(), "album.jpg");
		writePicture(picked);
		// Hands the pick result to the agent as the system would when the gallery returns the
		// chosen file's Uri.
		shadowOf(agent).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageCroper croper = waitForPage(ImageCroper.class);
		String copy = croper.getExtras().getString("filepath");
		// The picked file is copied to a fixed path before ImageCroper gets it; equal lengths show
		// that the whole file was copied.
		assertTrue(copy.endsWith("/xiaomi/xiaomiq/picture/image.jpg"));
		assertEquals(picked.length(), new File(copy).length());
		click(R.id.cropSure);
		waitForToast("头像修改成功");
	}

	@Test
	public void phoneChangesOnlyWithTheIssuedCode() throws Exception {
		openProfile();
		click(R.id.phoneFrame);
		waitForPage(ModifyPhonePage.class);
		type(R.id.phoneEdit, "13800000002");
		click(R.id.commitBttn);
		waitForToast("该手机号已注册");
		type(R.id.phoneEdit, "13911112222");
		click(R.id.commitBttn);
		waitForPage(ModifyPhoneSubmitPage.class);
		String code = backend.account.phoneCode(1);
		// Picks whichever of two six-digit codes differs from the issued one, so this attempt is
		// always wrong.
		type(R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
		click(R.id.commitBttn);
		waitForToast("验证码错误");
		// The refused code leaves the stored phone unchanged.
		assertEquals("13800000001", backend.store.find("agents", "id", 1).getString("phone"));
		type(R.id.codeEdit, code);
		click(R.id.commitBttn);
		waitForToast("手机号修改成功");
		waitForPage(UserDataPage.class);
		assertEquals("13911112222", backend.store.find("agents", "id", 1).getString("phone"));
	}
}
