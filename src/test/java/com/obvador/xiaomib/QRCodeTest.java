/*
 * Follows the agent's QR code from own centre to QRCodePage. The image tag names a backend file,
 * which is fetched and decoded with ZXing to confirm that it encodes the invite link for user 1.
 * Each channel in the share sheet is clicked in turn, and the recorded ShareAction is checked for
 * platform, title, text, avatar image and that same link. A share result gives a toast, and the
 * save entry writes the image to external storage.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvador.xiaomib.pages.OwnCenterPage;
import com.obvador.xiaomib.pages.QRCodePage;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class QRCodeTest extends AppTest {
	@Test
	public void qrCodeOfTheAgentsLinkIsSharedAndSaved() throws Exception {
		launchLoggedIn("13800000001", "123456");
		click(R.id.userCenter);
		waitForPage(OwnCenterPage.class);
		click(R.id.codeFrame);
		waitForPage(QRCodePage.class);
		waitUntil("name", () -> "王磊".equals(text(R.id.userName)));
		ImageView qrImage = view(R.id.qrCodeImage);
		String qrUrl = (String) qrImage.getTag();
		assertEquals(backend.url() + "/files/qrcode1.png", qrUrl);
		waitUntil("QR image shown", () -> qrImage.getDrawable() != null);
		BufferedImage png = ImageIO.read(new URL(qrUrl));
		int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
		// Reads the PNG's ARGB pixels into a luminance source and binarizes them so that
		// QRCodeReader can locate the code.
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText();
		assertEquals(backend.url() + "/invite?uid=1", link);

		int[] channels = { R.id.wxLayout, R.id.sinaLayout, R.id.qqzLayout, R.id.wxcLayout, R.id.qqLayout };
		SHARE_MEDIA[] media = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ };
		for (int i = 0; i < channels.length; i++) {
			// Clearing last before each click makes a channel that shares nothing fail, instead of
			// checking the previous channel's action.
			ShareAction.last = null;
			click(R.id.shareImage);
			int channel = channels[i];
			// view() throws AssertionError while the sheet's view is absent, so that counts as not
			// shown yet.
			waitUntil("share sheet", () -> { try { return view(channel).isShown(); } catch (AssertionError e) { return false; } });
			click(channel);
			ShareAction share = ShareAction.last;
			assertEquals(media[i], share.platform);
			assertEquals("王磊邀请你加入校园代理", share.title);
			assertEquals("高级代理王磊：学生借款、校园兼职，一站办理", share.text);
			assertEquals(backend.url() + "/files/avatar1.png", share.media.imageUrl);
			assertEquals(link, share.targetUrl);
		}
		// Calls the last action's listener directly, as the share library would once sharing
		// succeeds.
		ShareAction.last.listener.onResult(SHARE_MEDIA.QQ);
		assertEquals(SHARE_MEDIA.QQ + " 分享成功啦", lastToast());

		click(R.id.shareImage);
		waitUntil("share sheet", () -> { try { return view(R.id.saveLayout).isShown(); } catch (AssertionError e) { return false; } });
		click(R.id.saveLayout);
		File saved = new File(Environment.getExternalStorageDirectory(), "xiaomi/xiaomi/二维码.jpg");
		assertEquals("图片已保存在：" + saved.getAbsolutePath(), lastToast());
		assertTrue(saved.length() > 0);
	}
}
