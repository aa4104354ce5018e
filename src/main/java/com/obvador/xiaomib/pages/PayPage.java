/*
 * Runs a payment page for one of two flows chosen by the "styeId" extra: flow 1 submits a loan
 * repayment and flow 2 submits payment for a job. onBuild reads the extras, stores the amounts on
 * App and loads the pay modes into a list. Tapping a row's selector sets payType, which decides
 * whether the submit reply is read as Alipay fields (1) or WeChat fields (2). Alipay needs a
 * second request for merchant settings; WeChat reports back by broadcast, after which the order is
 * queried by out_trade_no. Each reply's "safejson" string is decrypted through GatewayUtils, and
 * error_code 2 clears the token and opens LoginPage.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.AlipayUtils;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.WXPayUtils;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.WrapListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付页面
 */
public class PayPage extends PageSingle {
	/**
	 * Request code for LoginPage; when it returns RESULT_OK with "login" true, the pay modes are
	 * loaded again.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	/**
	 * Request code for IssueSuccessPage in flow 2; a RESULT_OK reply with data is passed back to
	 * the caller and this page closes.
	 */
	private static final int REQUEST_SUCCESS = 2;
	
	/**
	 * Request code for ReceivablesSuccessPage in flow 1, handled the same way as REQUEST_SUCCESS.
	 */
	private static final int REQUEST_LOAN_PAY = 3;

	WrapListView listView = null;

	ImageView loadImage = null;

	LinearLayout netLayout = null;

	/**
	 * Null until the first load finishes, then a new list on every load; it stays empty when the
	 * load fails, so the pay button only toasts.
	 */
	List<PayObject> datalist = null;

	PayAdapter mAdapter = null;

	LoadingDialog loadDialog = null;

	/**
	 * Read once in onBuild; with any other value the pay button does nothing even when a mode is
	 * selected, and no success page is opened.
	 */
	int styeId = -1; // 区别(1是收款2是我的工作单)

	/**
	 * Set only in setClickChanged, so it is -1 until a row is tapped; sent as "paytype" by both
	 * submit requests and read again when their replies arrive.
	 */
	int payType = -1;
	
	/**
	 * Filled from "pay_no" of a WeChat submit reply; setWeiXinListener sends it to the order
	 * query, so the submit reply must arrive before the WeChat broadcast is handled.
	 */
	String out_trade_no = "";

	// 广播
	WXBroadcastReceiver mReceiver = null;

	/**
	 * Loan id from the flow 1 extras, sent as "loanid".
	 */
	int loanid = 0;

	/**
	 * Repayment type from the flow 1 extras, sent unchanged as "repaytype".
	 */
	int repaytype = 0;

	/**
	 * Job id from the flow 2 extras, sent as "jobid".
	 */
	int jobid = 0;

	/**
	 * Comes from extra "amount" in flow 1 or "price" in flow 2; shown with "¥" and sent as
	 * "amount" in flow 1.
	 */
	String price = "0";

	/**
	 * Only read from the extras in flow 1, so flow 2 stores "0" on App.
	 */
	String stillPay = "0";
	

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.pay_page);

		// 广播
		mReceiver = new WXBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.INDEX_WEIXIN_PAY);
		// Catches the WeChat result broadcast; onClose unregisters it, so each build pairs with
		// one close.
		registerReceiver(mReceiver, filter);

		loadDialog = new LoadingDialog(this);

		// 页面跳转头部
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without setting a result.
				close();
			}
		});

		TextView balanceText = (TextView) findViewById(R.id.balanceText);

		// 获取跳转Bundle数据
		styeId = getExtras().getInt("styeId");
		if (styeId == 1) {
			// 获取跳转Bundle数据
			loanid = getExtras().getInt("loanid");
			repaytype = getExtras().getInt("repaytype");
			price = getExtras().getString("amount");
			stillPay = getExtras().getString("stillPay");
		} else if (styeId == 2) {
			// 获取跳转Bundle数据
			jobid = getExtras().getInt("jobid");
			price = getExtras().getString("price");
		}
		// For example, a price extra of "150.00" shows "¥150.00".
		balanceText.setText("¥" + price);
		
		App app = ((App) getApplication());
		// Kept on App because the Alipay and WeChat success handlers read the amounts from there
		// when they open ReceivablesSuccessPage.
		app.setPayMoney(price);
		app.setStillpayMoney(stillPay);

		listView = (WrapListView) findViewById(R.id.listView);
		Button payBttn = (Button) findViewById(R.id.payBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);

		payBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 是否选中
				boolean isselect = false;
				// Only checks that some row is selected; selection can only happen through
				// setClickChanged, so payType is then set as well.
				if (datalist != null) {
					for (PayObject data : datalist) {
						if (data.isSelect) {
							isselect = true;
						}
					}
				}

				if (isselect) {
					// The flow decides which submit endpoint and which fields are used.
					if (styeId == 1) {
						setLoanPayData(loanid, price, repaytype);
					} else if (styeId == 2) {
						setPartPayData(jobid);
					}
				} else {
					doToast("请选择支付方式");
				}
			}
		});

		// 获取在线数据
		getPayData();
	}

	@Override
	public void onClose() {
		// Pairs with the registerReceiver in onBuild.
		unregisterReceiver(mReceiver);
	}

	/*********************************** 获取在线数据 ********************************/

	private void getPayData() {
		// The offline notice and the request are both chosen by the same network check; when
		// offline, no request is made and the list stays empty.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE
				: View.VISIBLE);

		// 开始加载动画
		if (RegHelper.isNetwork(getActivity())) { // 网络是否可用
			AnimationDrawable anima = (AnimationDrawable) getResources()
					.getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(anima);
			loadImage.setVisibility(View.VISIBLE);
			anima.start();

			JSONObject json = new JSONObject();
			// The pay-mode request sends an empty body.
			HttpRequest.getInstance().executePost(true,
					Constants.API_SELECT_PAYMODE, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onPayResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							// Passing null makes the parse fail, and the catch then picks
							// load_exception instead of json_exception.
							onPayResult(null);
						}
					});
		}
	}

	private void onPayResult(String result) {
		// 停止动画
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// Replaced before parsing, so a failed load leaves an empty list rather than the previous
		// modes.
		datalist = new ArrayList<PayObject>();

		int error_code = -1;
		String message = "";
		try {
			// A null result fails here and ends in the catch below; error_code stays -1 unless the
			// decrypted reply supplies it.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			// 基础数据
			error_code = json.getInt("error_code");
			message = json.getString("message");

			if (error_code == 0) {
				// Rows are only added when RegHelper.getJSONObjectText accepts "data"; otherwise a
				// reply with error_code 0 shows an empty list.
				if (RegHelper.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonChild = array.getJSONObject(i);
						// Each entry becomes an unselected PayObject.
						datalist.add(new PayObject(jsonChild
								.getInt("paytype"), jsonChild
								.getInt("is_show"), RegHelper.getJSONString(
								jsonChild, "title")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// A new adapter is made on each successful load, so any earlier selection is dropped,
			// though payType keeps its last value.
			mAdapter = new PayAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Opened for a result, so a successful login reloads the pay modes through
			// onPagementResult.
			if (error_code == 2) { // 重新登录
				((App) getApplication()).setUserToken(null);

				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}

			doToast(message);
		}
	}

	/*********************************** 提交数据 *******************************/

	private void setLoanPayData(int loanid, String amount, int repaytype) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);

		} else {
			// Hidden by onLoanPaymentResult in every branch except Alipay, where onPay hides it
			// after the settings request.
			loadDialog.show();

			JSONObject json = new JSONObject();
			App app = ((App) getApplication());
			UserData userToken = app.getUserToken();
			try {
				json.put("userid", userToken.getUserid());
				json.put("token", userToken.getToken());
				json.put("loanid", loanid);
				json.put("amount", amount);
				json.put("repaytype", repaytype);
				// Sends the paytype of the row chosen when the button was tapped.
				json.put("paytype", payType);
				json.put("phonetype", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,
					Constants.API_REPAYMENT_SUBMIT, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onLoanPaymentResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							onLoanPaymentResult(null);
						}
					});

		}

	}

	/**
	 * Parses the repayment reply into either Alipay or WeChat fields, then starts that payment;
	 * the result toasts and login handling match the other reply parsers.
	 */
	private void onLoanPaymentResult(String result) {

		String pay_no = "";
		float amount = 0;
		String title = "";
		String description = "";
		String notify_url = "";

		String appid = "";
		String noncestr = "";
		String packageValue = "";
		String partnerid = "";
		String prepayid = "";
		String timestamp = "";
		String sign = "";

		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject record = new JSONObject(safejson);

			// 基础数据
			error_code = record.getInt("error_code");
			message = RegHelper.getJSONString(record, "message");

			if (error_code == 0) {

				if (RegHelper.getJSONObjectText(record, "data")) {
					record = record.getJSONObject("data");

					// Which fields are read depends on payType at reply time, not on anything in
					// the reply.
					if (payType == 1) {
						RegHelper.getJSONInt(record, "pay_id");
						pay_no = RegHelper.getJSONString(record, "pay_no");
						amount = RegHelper.getJSONFloat(record, "amount");
						title = RegHelper.getJSONString(record, "title");
						notify_url = RegHelper
								.getJSONString(record, "notify_url");
						description = RegHelper.getJSONString(record,
								"description");
					} else if (payType == 2) {

						// The WeChat app id is a fixed string; every other WeChat field comes from
						// the reply.
						appid = "YOUR_WECHAT_APP_ID";
						noncestr = RegHelper.getJSONString(record, "noncestr");
						packageValue = RegHelper
								.getJSONString(record, "package");
						partnerid = RegHelper
								.getJSONString(record, "partnerid");
						prepayid = RegHelper.getJSONString(record, "prepayid");
						timestamp = RegHelper
								.getJSONString(record, "timestamp");
						sign = RegHelper.getJSONString(record, "sign");

						RegHelper.getJSONInt(record, "pay_id");
						// Stored in the field rather than a local, because the order query after
						// the WeChat broadcast needs it.
						out_trade_no = RegHelper.getJSONString(record, "pay_no");

					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			if (payType == 1) { // 支付宝支付
				// The amount passes through a float, so "amount" 12.5 becomes "12.5"; the dialog
				// stays open for the settings request.
				getZhiFu(title, description, String.valueOf(amount), pay_no,
						notify_url);
			} else if (payType == 2) { // 微信支付
				loadDialog.hide();

				WXPayUtils mWXPayUtils = WXPayUtils.newInstance(getActivity());
				mWXPayUtils.pay(appid, partnerid, prepayid, packageValue,
						noncestr, timestamp, sign);
			} else { // 银联等：没有可调起的支付，不留加载框
				loadDialog.hide();
			}

		} else {
			loadDialog.hide();

			// Started without a result, so unlike the pay-mode load, nothing reloads when login
			// returns.
			if (error_code == 2) { // 重新登录
				App app = ((App) getApplication());
				app.setUserToken(null);

				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	/**
	 * Same as setLoanPayData, but sends "jobid" to URL_REPAYMENT_ENTER with no amount or repayment
	 * type.
	 */
	private void setPartPayData(int jobid) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);

		} else {
			loadDialog.show();

			JSONObject json = new JSONObject();
			App app = ((App) getApplication());
			UserData userToken = app.getUserToken();
			try {
				json.put("userid", userToken.getUserid());
				json.put("token", userToken.getToken());
				json.put("jobid", jobid);
				json.put("paytype", payType);
				json.put("phonetype", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,
					Constants.URL_REPAYMENT_ENTER, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onPartPaymentResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							onPartPaymentResult(null);
						}
					});

		}

	}

	/**
	 * Parses the job payment reply exactly as onLoanPaymentResult parses the repayment reply, with
	 * the same branches for payType and error_code.
	 */
	private void onPartPaymentResult(String result) {

		String pay_no = "";
		float amount = 0;
		String title = "";
		String description = "";
		String notify_url = "";

		String appid = "";
		String noncestr = "";
		String packageValue = "";
		String partnerid = "";
		String prepayid = "";
		String timestamp = "";
		String sign = "";

		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject record = new JSONObject(safejson);

			// 基础数据
			error_code = record.getInt("error_code");
			message = RegHelper.getJSONString(record, "message");

			if (error_code == 0) {

				if (RegHelper.getJSONObjectText(record, "data")) {
					record = record.getJSONObject("data");

					if (payType == 1) {
						RegHelper.getJSONInt(record, "pay_id");
						pay_no = RegHelper.getJSONString(record, "pay_no");
						amount = RegHelper.getJSONFloat(record, "amount");
						title = RegHelper.getJSONString(record, "title");
						notify_url = RegHelper
								.getJSONString(record, "notify_url");
						description = RegHelper.getJSONString(record,
								"description");
					} else if (payType == 2) {
						appid = "YOUR_WECHAT_APP_ID";
						noncestr = RegHelper.getJSONString(record, "noncestr");
						packageValue = RegHelper
								.getJSONString(record, "package");
						partnerid = RegHelper
								.getJSONString(record, "partnerid");
						prepayid = RegHelper.getJSONString(record, "prepayid");
						timestamp = RegHelper
								.getJSONString(record, "timestamp");
						sign = RegHelper.getJSONString(record, "sign");
						
						RegHelper.getJSONInt(record, "pay_id");
						out_trade_no = RegHelper.getJSONString(record, "pay_no");
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			if (payType == 1) { // 支付宝支付
				getZhiFu(title, description, String.valueOf(amount), pay_no,
						notify_url);
			} else if (payType == 2) { // 微信支付
				loadDialog.hide();

				WXPayUtils mWXPayUtils = WXPayUtils.newInstance(getActivity());
				mWXPayUtils.pay(appid, partnerid, prepayid, packageValue,
						noncestr, timestamp, sign);
			} else { // 银联等：没有可调起的支付，不留加载框
				loadDialog.hide();
			}

		} else {
			loadDialog.hide();

			if (error_code == 2) { // 重新登录
				App app = ((App) getApplication());
				app.setUserToken(null);

				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	/*********************************** 跳转页面 ********************************/
	AlipayUtils.AlipayListener mListener = new AlipayUtils.AlipayListener() {
		@Override
		public void onSuccess(String result) {
			doToast(result);

			if (styeId == 1) {
				App app = ((App) getApplication());
				// 我要还款跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						ReceivablesSuccessPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", app.getPayMoney());
				bundle.putString("stillPay", app.getStillpayMoney());

				intent.setExtras(bundle);
				// Opened for a result so a RESULT_OK reply can be forwarded and this page closed.
				startPagementForResult(intent, REQUEST_LOAN_PAY);
			}

			// 发布信息侧定单页面
			if (styeId == 2) {
				// 我要发布跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						IssueSuccessPage.class);
				startPagementForResult(intent, REQUEST_SUCCESS);
			}
		}

		@Override
		public void onVerification(String result) {
			doToast(result);

			if (styeId == 1) {
				App app = ((App) getApplication());
				// 我要还款跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						ReceivablesSuccessPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", app.getPayMoney());
				bundle.putString("stillPay", app.getStillpayMoney());

				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_LOAN_PAY);
			}

			// 发布信息侧定单页面
			if (styeId == 2) {
				// 我要发布跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						IssueSuccessPage.class);
				startPagementForResult(intent, REQUEST_SUCCESS);
			}
		}

		@Override
		public void onFail(String result) {
			doToast(result);
		}

		@Override
		public void onCancel(String result) {
			doToast(result);
		}
	};

	/*********************************** 第三方支付 ********************************/
	class WXBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// An errCode of -2 only shows the cancelled toast; every other code, failures
			// included, goes to the server order query, whose reply decides what happens next.
			if (intent.getAction().equals(App.INDEX_WEIXIN_PAY)) {
				int errCode = intent.getExtras().getInt("errCode");
				if (errCode == -2) {
					doToast("支付已取消");
				} else {
					setWeiXinListener(errCode);
				}
			}
		}
	}

	/**
	 * Fetches the Alipay merchant settings, then hands them with the order fields to onPay; the
	 * final arguments let the anonymous listener forward them.
	 */
	private void getZhiFu(final String subject, final String body,
			final String price, final String orderID, final String notify_url) {
		// Unlike the other requests, this one passes false and a null body.
		HttpRequest.getInstance().executePost(false,
				Constants.URL_PAYSETTING, null,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onPay(result, subject, body, price, orderID, notify_url);
					}

					@Override
					public void onErrorResult(String result) {
						onPay(null, subject, body, price, orderID, notify_url);
					}
				});

	}

	private void onPay(String result, String subject, String body,
			String price, String out_trade_no, String notify_url) {

		// Ends the loading dialog shown by the submit step, whatever the settings reply holds.
		loadDialog.hide();

		String PARTNER = "";
		String SELLER = "";
		String RSA_PRIVATE = "";

		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject record = new JSONObject(safejson);

			// 基础数据
			error_code = record.getInt("error_code");
			message = RegHelper.getJSONString(record, "message");

			if (error_code == 0) {

				if (RegHelper.getJSONObjectText(record, "data")) {
					record = record.getJSONObject("data");
					// The settings sit under "data" and then "setting"; a missing "setting" object
					// ends in the catch as json_exception.
					record = record.getJSONObject("setting");

					// 获取APPIDKEY
					PARTNER = RegHelper.getJSONString(record, "partner");
					SELLER = RegHelper.getJSONString(record, "seller");
					RegHelper.getJSONString(record, "seller_id");
					RSA_PRIVATE = RegHelper.getJSONString(record, "private_key");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {

			// The page listener receives the Alipay outcome, so success handling lives in
			// mListener.
			AlipayUtils mAlipayUtils = AlipayUtils.newInstance(getActivity(),
					mListener);
			mAlipayUtils.pay(subject, body, price, PARTNER, SELLER,
					RSA_PRIVATE, out_trade_no, notify_url);
		} else {

			if (error_code == 2) { // 重新登录
				App app = ((App) getApplication());
				app.setUserToken(null);

				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}


	/**
	 * Asks the server for the WeChat order state of out_trade_no; the broadcast errCode is passed
	 * along, though onWeiXinResult decides only from the server reply.
	 */
	private void setWeiXinListener(final int errCode) {
		loadDialog.show();

		JSONObject json = new JSONObject();
		App app = ((App) getApplication());
		UserData userToken = app.getUserToken();
		try {
			json.put("userid", userToken.getUserid());
			json.put("token", userToken.getToken());
			// Sent empty, so the lookup rests on out_trade_no alone.
			json.put("transaction_id", "");
			json.put("out_trade_no", out_trade_no);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,
				Constants.URL_WX_ORDER_QUERY, json,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onWeiXinResult(result, errCode);
					}

					@Override
					public void onErrorResult(String result) {
						onWeiXinResult(null, errCode);
					}
				});

	}

	/**
	 * Only error_code and message are read; error_code 0 opens the same success page as the Alipay
	 * success callback, and anything else only toasts.
	 */
	private void onWeiXinResult(String result, final int errCode) {

		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			// The cast needs a string value; any other type throws and is caught as
			// json_exception.
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject record = new JSONObject(safejson);

			// 基础数据
			error_code = record.getInt("error_code");
			message = RegHelper.getJSONString(record, "message");

		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			doToast(message);

			if (styeId == 1) {
				App app = ((App) getApplication());
				// 我要还款跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						ReceivablesSuccessPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", app.getPayMoney());
				bundle.putString("stillPay", app.getStillpayMoney());

				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_LOAN_PAY);
			}

			// 发布信息侧定单页面
			if (styeId == 2) {
				// 我要发布跳转综合处理信息页面
				PageIntent intent = new PageIntent(PayPage.this,
						IssueSuccessPage.class);
				startPagementForResult(intent, REQUEST_SUCCESS);
			}

		} else {
			doToast(message);
		}

	}

	/*********************************** 接收数据 ********************************/
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// 重新登录返回
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getPayData();
			}
		}
		
		// 发布信息侧定单页面
		if(requestCode == REQUEST_SUCCESS && resultCode == Activity.RESULT_OK
				&& data != null){
			// Forwards the success page's data to this page's caller before closing.
			setResult(Activity.RESULT_OK, data);
			close();
		}
		
		// 我要还款跳转综合处理信息页面 
		if(requestCode == REQUEST_LOAN_PAY && resultCode == Activity.RESULT_OK
				&& data != null){		
			setResult(Activity.RESULT_OK, data);
			close();
		}

	}

	/*********************************** 数据处理 ********************************/
	class PayAdapter extends BaseAdapter {
		LayoutInflater inflater = null;

		List<PayObject> datalist = null;

		public PayAdapter(LayoutInflater inflater, List<PayObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Called after a selection change so every row redraws its selected state.
		 */
		public void updateDataList(List<PayObject> datalist) {
			this.datalist = datalist;

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views are rebound in full below, including a new click listener for the
			// current row.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.item_pay_page,
						null);
			}

			ImageView bankLogo = (ImageView) convertView
					.findViewById(R.id.bankLogo);
			TextView bankName = (TextView) convertView
					.findViewById(R.id.bankName);
			TextView bankMessage = (TextView) convertView
					.findViewById(R.id.bankMessage);
			ImageView bankSelect = (ImageView) convertView
					.findViewById(R.id.bankSelect);
			View lineView = convertView.findViewById(R.id.lineView);

			// Hides the divider on the last row; with 3 modes, only position 2 hides it.
			lineView.setVisibility(position == datalist.size() - 1 ? View.GONE
					: View.VISIBLE);

			final PayObject data = datalist.get(position);

			// Paytype 1, 2 and 3 pick the Alipay, WeChat and UnionPay icons; other values set no
			// icon.
			if (data.paytype == 1) {
				bankLogo.setBackgroundResource(R.drawable.ic_pay_alipay);

			} else if (data.paytype == 2) {
				bankLogo.setBackgroundResource(R.drawable.ic_pay_weixin);

			} else if (data.paytype == 3) {
				bankLogo.setBackgroundResource(R.drawable.ic_pay_unionpay);
			}
			bankName.setText(data.title);
			// The quick-pay hint shows only for paytype 3.
			bankMessage.setVisibility(data.paytype == 3 ? View.VISIBLE
					: View.GONE);
			bankMessage.setText("开通快捷支付更便捷");
			bankSelect.setSelected(data.isSelect);
			// Only the selector image reacts to taps, not the whole row.
			bankSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setClickChanged(data);
				}
			});

			return convertView;
		}

	}

	/**
	 * One pay mode from the server; isSelect starts false and is changed only by setClickChanged.
	 */
	class PayObject {
		int paytype = 0;

		int is_show = 0;

		String title = "";

		boolean isSelect = false;

		public PayObject(int paytype, int is_show, String title) {
			super();
			this.paytype = paytype;
			this.is_show = is_show;
			this.title = title;
			isSelect = false;
		}
	}

	/**
	 * Leaves exactly the tapped object selected by identity; tapping the second of three rows
	 * gives false, true, false and sets payType to that row's paytype. mAdapter exists here
	 * because rows are shown only after it is set.
	 */
	private void setClickChanged(PayObject data) {
		for (PayObject object : datalist) {
			object.isSelect = data == object ? true : false;
		}

		mAdapter.updateDataList(datalist);

		payType = data.paytype;
	}

}
