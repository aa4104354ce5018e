/*
 * Publishes a newer version on the local backend, launches the app and accepts the update dialog
 * on the home page, then expects the downloaded package to fail its check: a toast appears, the
 * .apk at the ImagePool save path is gone, the dialog closes and no activity is started to install
 * it.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.utils.ImagePool;

import org.junit.Test;

import java.io.File;

public class UpdateTest extends AppTest {
	@Test
	public void downloadedPackageFailingTheCheckIsRefusedAndDeleted() throws Exception {
		backend.account.publishVersion("1.1", "xiaomib-1.1.apk");
		launch();
		HomePage home = (HomePage) pages().get(0);
		waitUntil("update dialog", () -> dialogOf(home) != null);
		assertEquals("检测到新版本，是否更新?", text(R.id.message));
		click(R.id.positive);
		waitForToast("安装包校验失败");
		String apk = ImagePool.getInstance().getSavePath(backend.url() + "/files/xiaomib-1.1.apk") + ".apk";
		assertFalse(new File(apk).exists());
		assertNull(dialogOf(home));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
