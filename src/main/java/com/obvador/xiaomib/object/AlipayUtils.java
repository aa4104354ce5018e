/*
 * Builds an Alipay order string, signs it with the merchant RSA key on a worker thread, runs the
 * SDK's PayTask there, and maps its resultStatus to one of four listener calls on the main thread.
 * newInstance ties payments to one activity and listener, and each pay call starts a thread of its
 * own.
 */
package com.obvador.xiaomib.object;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝支付：生成订单信息并用商户私钥RSA签名，在工作线程调用PayTask，按resultStatus在主线程回调。
 */
public class AlipayUtils {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final AlipayListener listener;

	private AlipayUtils(Activity activity, AlipayListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static AlipayUtils newInstance(Activity activity, AlipayListener listener) {
		return new AlipayUtils(activity, listener);
	}

	public void pay(String subject, String body, String price, String partner, String seller,
			String rsaPrivate, String outTradeNo, String notifyUrl) {
		// Every value is quoted and joined with &; the signature covers exactly this text, so the
		// string handed to PayTask must match it byte for byte before "&sign".
		final String orderInfo = "partner=\"" + partner + "\"&seller_id=\"" + seller + "\"&out_trade_no=\"" + outTradeNo
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + price + "\"&notify_url=\"" + notifyUrl
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		final String privateKey = rsaPrivate;
		new Thread() {
			@Override
			public void run() {
				String status = "";
				try {
					// The Base64 signature is URL-encoded because it can contain +, / and =.
					String sign = URLEncoder.encode(sign(orderInfo, privateKey), "UTF-8");
					String result = new PayTask(activity).pay(orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"", true);
					// The reply is split on semicolons; "resultStatus={9000}" yields 9000 by
					// taking the text from index 14, the length of "resultStatus={", up to the
					// last brace.
					for (String item : result.split(";")) {
						if (item.startsWith("resultStatus={")) status = item.substring(14, item.lastIndexOf('}'));
					}
				} catch (Exception e) {
					e.printStackTrace();   //签名失败（私钥有误）按支付失败处理
				}
				final String resultStatus = status;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty status, from a signing failure or a reply without a
						// resultStatus item, falls through to onFail.
						if (resultStatus.equals("9000")) listener.onSuccess("支付成功");
						else if (resultStatus.equals("8000")) listener.onVerification("支付结果确认中");
						else if (resultStatus.equals("6001")) listener.onCancel("支付已取消");
						else listener.onFail("支付失败");
					}
				});
			}
		}.start();
	}

	//SHA1withRSA签名，私钥为base64的PKCS8文本
	private static String sign(String content, String privateKey) throws Exception {
		// The key text is decoded with DEFAULT flags, which accept line breaks, while the
		// signature is encoded without wrapping.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey.getBytes("UTF-8")));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
		signature.update(content.getBytes("UTF-8"));
		return new String(Base64.encodebyte(signature.sign()), "UTF-8");
	}

	public interface AlipayListener {
		void onSuccess(String msg);
		void onVerification(String msg);
		void onFail(String msg);
		void onCancel(String msg);
	}
}
