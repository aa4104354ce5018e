// 支付宝SDK PayTask 的替身：不联系支付宝，答复未支付（resultStatus 6001 用户取消），只有测试自己调用setNextResultStatus才改变下一次的结果。
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String nextResultStatus = null;

	public PayTask(Activity activity) {
	}

	//仅供测试：设定下一次pay()返回的resultStatus
	public static synchronized void setNextResultStatus(String status) {
		nextResultStatus = status;
	}

	/**
	 * Ignores both arguments and opens no payment, unlike Alipay's real PayTask.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		String status;
		synchronized (PayTask.class) {
			status = nextResultStatus == null ? "6001" : nextResultStatus;
			nextResultStatus = null;
		}
		String memo = status.equals("6001") ? "用户中途取消" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}
}
