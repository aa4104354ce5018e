/*
 * Handles the second step of changing the phone number. It takes the number passed in by
 * ModifyPhonePage, lets the user enter the verification code, and posts userid, token, number and
 * code to the submit endpoint. onModifyResult decrypts the safejson reply. On error_code 0 it
 * toasts, sets RESULT_OK and closes, which lets ModifyPhonePage close as well.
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

public class ModifyPhoneSubmitPage extends PageSingle {

	LoadingDialog loadDialog = null;
	/**
	 * Filled from the phonenumber extra in onBuild; the page expects the caller to supply that
	 * extra, as ModifyPhonePage does.
	 */
	String phonenumber = "";

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.modify_phone_submit_page);

		loadDialog = new LoadingDialog(this);
		Bundle extras = getExtras();
		phonenumber = extras.getString("phonenumber");

		// 顶部导航条
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				close();

			}
		});

		final EditText codeEdit = (EditText) findViewById(R.id.codeEdit);

		Button commitBttn = (Button) findViewById(R.id.commitBttn);
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod(); // 自动收起输入法

				// 判断验证码输入情况
				String code = codeEdit.getText().toString().trim();

				// Only emptiness is checked locally; the format and correctness of the code are
				// left to the server.
				if (TextUtils.isEmpty(code))
					doToast("请输入验证码");
				else {
					// 提交数据，服务器校验
					setModifyData(code);
				}
			}
		});

	}

	/**
	 * With no network only a toast is shown; otherwise the loading dialog is shown here and hidden
	 * by onModifyResult, which either callback reaches.
	 */
	private void setModifyData(final String code) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();

			final String modifyApi = Constants.API_MODIFY_PHONE_SUBMIT;

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();

			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// Sends the number received from the previous page, not anything typed here,
				// together with the typed code.
				json.put("phonenumber", phonenumber);
				json.put("messagecode", code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpRequest.getInstance().executePost(true, modifyApi, json, new HttpRequest.ResultListener() {

				@Override
				public void onRightResult(String response) {
					onModifyResult(response); // 解析返回的数据
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onModifyResult(null); // 服务器返回错误
				}
			});
		}

	}

	private void onModifyResult(String response) {
		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			// A null from the error callback or a reply that does not parse lands in the catch
			// with error_code -1, which picks load_exception or json_exception for the toast.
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
			doToast(message);
			// RESULT_OK is the result ModifyPhonePage's onPagementResult waits for before it
			// closes itself as well.
			setResult(Activity.RESULT_OK, null);
			close();
		} else {
			// Code 2 drops the token and opens LoginPage without closing this page, and no result
			// is set on this path.
			if (error_code == 2) { // 需要重新登录
				App app = (App) getApplication();
				app.setUserToken(null);

				PageIntent intent = new PageIntent(ModifyPhoneSubmitPage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

}
