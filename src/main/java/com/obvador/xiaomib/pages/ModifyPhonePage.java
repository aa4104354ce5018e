/*
 * Handles the first step of changing the bound phone number. After a local format check,
 * setNewPhone posts the number with the stored userid and token to the code endpoint, and
 * onPhoneResult decrypts the safejson reply. A zero error_code opens ModifyPhoneSubmitPage with
 * the number for code entry. onPagementResult closes this page when that page reports RESULT_OK,
 * so a finished change returns past both pages.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class ModifyPhonePage extends PageSingle {

	/**
	 * Matched in onPagementResult to recognise the return from ModifyPhoneSubmitPage.
	 */
	private final static int REQUEST_SUBMIT = 2; // 修改手机号
	LoadingDialog loadDialog = null;

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.modify_phone_page);

		loadDialog = new LoadingDialog(this);

		// 顶部导航条
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				close();

			}
		});

		final EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);

		Button commitBttn = (Button) findViewById(R.id.commitBttn);
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod(); // 自动收起输入法

				// 判断手机号输入情况
				String phone = phoneEdit.getText().toString().trim();

				// An empty field and a number that RegHelper.isMobileNO rejects are both stopped
				// here, so the server only receives numbers that passed the local check.
				if (TextUtils.isEmpty(phone))
					doToast("请输入手机号");
				else if (!RegHelper.isMobileNO(phone))
					doToast("请填写正确手机号");
				else {
					// 提交数据，服务器校验
					setNewPhone(phone);
				}
			}
		});

	}

	/**
	 * Without a network only a no_network toast is shown and the loading dialog stays hidden;
	 * otherwise the dialog is shown here and hidden in onPhoneResult, which either callback
	 * reaches.
	 */
	private void setNewPhone(final String phone) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();

			final String codeApi = Constants.API_MODIFY_PHONE_CODE;

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();

			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("phonenumber", phone);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// phone is final so both callbacks can pass it on; onPhoneResult needs it to hand the
			// number to the next page.
			HttpRequest.getInstance().executePost(true, codeApi, json, new HttpRequest.ResultListener() {

				@Override
				public void onRightResult(String response) {
					onPhoneResult(response, phone); // 解析返回的数据
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onPhoneResult(null, phone); // 服务器返回错误
				}
			});
		}

	}

	private void onPhoneResult(String response, String phonenumber) {
		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			// Parsed the same way as the other modify pages: the safejson string is decrypted and
			// parsed again. Any failure leaves error_code at -1 and picks load_exception for a
			// null response and json_exception otherwise.
			JSONObject temp = new JSONObject(response);
			String safejson = temp.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);

			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
		}

		if (error_code == 0) {
			PageIntent intent = new PageIntent(this, ModifyPhoneSubmitPage.class);
			Bundle extras = new Bundle();
			// This key must match the one ModifyPhoneSubmitPage reads in onBuild.
			extras.putString("phonenumber", phonenumber);
			intent.setExtras(extras);
			startPagementForResult(intent, REQUEST_SUBMIT);
		} else {
			// Code 2 drops the token and opens LoginPage; every non-zero code, including -1, ends
			// in a toast.
			if (error_code == 2) { // 需要重新登录
				App app = (App) getApplication();
				app.setUserToken(null);

				PageIntent intent = new PageIntent(ModifyPhonePage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Any result other than RESULT_OK leaves this page open so another number can be tried.
		if (requestCode == REQUEST_SUBMIT) {
			if (resultCode == Activity.RESULT_OK) {
				close();
			}
		}
	}

}
