/*
 * Lets a logged-in user change their password. The commit button checks three fields locally, then
 * setModifyData posts the old and new values with the stored userid and token. onModifyResult
 * decrypts the reply's safejson field and routes the outcome. Errors about the old password go to
 * errText and errors about the new pair go to messageText, and each text watcher clears only its
 * own label. On success a timed prompt is shown, and its done listener drops the token and opens
 * LoginPage.
 */
package com.obvador.xiaomib.pages;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.PromptDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class ModifyPasswordPage extends PageSingle {


	/**
	 * Shows errors about the old password, both from the local checks and from server code 3.
	 */
	TextView errText = null;
	/**
	 * Shows errors about the new and confirmed password, both from the local checks and from
	 * server code 4.
	 */
	TextView messageText = null;
	LoadingDialog loadDialog = null;
	PromptDialog promDialog = null;

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.modify_password_page);

		// Both dialogs exist before any listener can use them; onModifyResult hides loadDialog and
		// shows promDialog.
		promDialog = new PromptDialog(this);
		loadDialog = new LoadingDialog(this);

		// 顶部导航条
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				close();

			}
		});

		final EditText oldPwd = (EditText) findViewById(R.id.oldPwd);
		errText = (TextView) findViewById(R.id.errText);
		final EditText newPwd = (EditText) findViewById(R.id.newPwd);
		final EditText againPwd = (EditText) findViewById(R.id.againPwd);
		messageText = (TextView) findViewById(R.id.messageText);
		// Editing the old password clears only errText, so a message about the new password stays
		// until one of those two fields changes.
		oldPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				errText.setText("");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		newPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				messageText.setText("");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		againPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				messageText.setText("");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 提交按钮
		Button commitBttn = (Button) findViewById(R.id.commitBttn);
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod(); // 自动收起输入法

				// 判断密码输入情况
				String oldpassword = oldPwd.getText().toString().trim();
				String password = newPwd.getText().toString().trim();
				String repassword = againPwd.getText().toString().trim();

				// Checks run top to bottom and only the first failure is shown. For example, an
				// old password of "abc" (3 characters) is reported in errText even if the new
				// fields are empty. The length checks only require at least 6 characters after
				// trimming, so longer values pass. The server is contacted only when all seven
				// checks pass.
				if (TextUtils.isEmpty(oldpassword))
					errText.setText("请输入原始密码");
				else if (oldpassword.length() < 6)
					errText.setText("请输入6位原始密码");

				else if (TextUtils.isEmpty(password))
					messageText.setText("请输入新密码");
				else if (password.length() < 6)
					messageText.setText("请输入6位新密码");

				else if (TextUtils.isEmpty(repassword))
					messageText.setText("请确认新密码");
				else if (repassword.length() < 6)
					messageText.setText("请确认6位新密码");

				else if (!(password.equals(repassword)))
					messageText.setText("两次密码不一致");

				else {
					// 提交数据，服务器校验
					setModifyData(oldpassword, password, repassword);
				}

			}
		});

		// Registered once here, before any request is sent, so it is in place when the success
		// branch of onModifyResult shows the dialog; it drops the stored token before opening
		// LoginPage and closing this page.
		promDialog.setOnTimeDoneListener(new PromptDialog.OnTimeDoneListener() {

			@Override
			public void onTimeListener() {
				// 清除本地数据
				App app = (App) getApplication();
				app.setUserToken(null);

				// 打开登录页面，关闭当前页面
				PageIntent intent = new PageIntent(ModifyPasswordPage.this, LoginPage.class);
				startPagement(intent);
				close();

			}
		});

	}

	/**
	 * Posts the change request, or only toasts no_network when RegHelper reports no connection, in
	 * which case the loading dialog is never shown. repassword is sent as well, although the click
	 * handler has already checked that it equals password.
	 */
	private void setModifyData(final String oldpassword, final String password, String repassword) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			// Shown here and hidden at the start of onModifyResult, which both callbacks reach.
			loadDialog.show();

			final String modifyApi = Constants.API_MODIFY_PASSWORD;

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();

			// A failing put is only logged; the request is still sent with whatever fields were
			// added.
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("oldpassword", oldpassword);
				json.put("password", password);
				json.put("repassword", repassword);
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
					// Passing null makes the parse in onModifyResult fail, so the user sees
					// load_exception rather than json_exception.
					onModifyResult(null); // 服务器返回错误
				}
			});
		}
	}

	// 解析数据，执行页面跳转, 密码修改成功之后，直接跳转到登录页面
	private void onModifyResult(String response) {
		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			// The reply is an outer object whose safejson string is decrypted by GatewayUtils and
			// then parsed again to get error_code and message.
			JSONObject temp = new JSONObject(response);
			String safejson = temp.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);

			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a null response, a missing key or text that does not parse,
			// leaves error_code at -1, so control falls to the final toast branch.
			error_code = -1;
			message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
		}

		// Only codes 0, 2, 3 and 4 get special handling; any other code, including -1, just toasts
		// the message.
		if (error_code == 0) {
			// Only this branch shows promDialog, so the done listener registered in onBuild runs
			// only after a successful change.
			promDialog.setImagePic(false, R.drawable.ic_statu_sure);
			promDialog.setMessage("密码修改成功", R.color.color1b1b1b);
			promDialog.setTime(2);
			promDialog.show();

		} else if (error_code == 3) { // 原始密码错误

			errText.setText(message);

		} else if (error_code == 4) { // 新密码格式不正确

			messageText.setText(message);
		} else {
			// Code 2 drops the stored token and opens LoginPage but, unlike the success path, does
			// not close this page, and it still toasts the message.
			if (error_code == 2) { // 需要重新登录
				App app = (App) getApplication();
				app.setUserToken(null);

				PageIntent intent = new PageIntent(ModifyPasswordPage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}

	}

}
