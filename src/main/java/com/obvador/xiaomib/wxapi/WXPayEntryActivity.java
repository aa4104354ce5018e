/*
 * Activity opened by the WeChat SDK. It builds an IWXAPI, hands it the incoming intent, and
 * receives onResp, which broadcasts the response's errCode inside the app and then closes.
 */
package com.obvador.xiaomib.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvador.xiaomib.App;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：把微信返回的errCode（0成功，-1错误，-2取消）以应用内广播App.INDEX_WEIXIN_PAY交给支付页面，然后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent matches it, then handles the result delivered to the
		// running activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(App.INDEX_WEIXIN_PAY);
		intent.putExtra("errCode", resp.errCode);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		// Finishes as soon as the result is passed on, so the activity does not stay on screen.
		finish();
	}
}
