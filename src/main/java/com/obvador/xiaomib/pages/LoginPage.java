/*
 * Shows a phone-and-password login form, prefilled with the last user id kept by App, and posts it
 * to the login API through HttpRequest once local checks pass. The reply's "safejson" field is
 * decrypted with GatewayUtils and parsed. On error_code 0 the user data and phone are stored in
 * App and the page closes with a RESULT_OK bundle carrying login=true; any other outcome only
 * shows a toast. The back key is swallowed, and the soft input mode is set to pan on build, on
 * focus and around every edit.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends PageSingle {
	
	/**
	 * Assigned in onBuild and read by isLogonData, so they are null until onBuild has run.
	 */
	EditText loginId = null;
	EditText loginPwd = null;
	
	/**
	 * Shown just before the POST and hidden at the top of onLogin, which both reply callbacks
	 * reach.
	 */
	LoadingDialog loadDialog = null;

	
	@Override
	public void onBuild() {
		super.onBuild();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //软键盘弹出时平移窗口
		
		setContentView(R.layout.login_page);
		
		loadDialog = new LoadingDialog(this); //D:加载对话框
		
		loginId = (EditText)findViewById(R.id.loginId);
		loginPwd = (EditText)findViewById(R.id.loginPwd);
		
		Button loginBttn = (Button)findViewById(R.id.loginBttn);
		ImageView phoneCall = (ImageView)findViewById(R.id.phoneCall);
		
		// Both watchers re-apply pan mode before and during each edit of either field;
		// afterTextChanged does nothing.
		loginId.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		loginPwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		// The stored last user id fills the phone field, so a returning user only needs to type
		// the password.
		App app = (App)getApplication();

		String userId = app.getLastUserId();
		loginId.setText(userId);
		
		phoneCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideInputMethod();
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call itself.
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(i);
			}
		});
		
		loginBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isLogonData();
			}
		});
	}
	
	
	@Override
	public void onFocus() {
		super.onFocus();
		
		// Applied again whenever the page regains focus, not only when it is built.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	
	//检测登录数据
	private void isLogonData() {
		//隐藏输入面板
		hideInputMethod();
		
		//获取输入账号和密码
		final String phone = loginId.getText().toString().trim();
		// Both values are trimmed, so a password made only of spaces counts as empty. The checks
		// below stop at the first failure, in this order: empty phone, empty password, phone
		// format via RegHelper, password length, then network.
		final String pwd = loginPwd.getText().toString().trim();
		
		//输入验证
		if (TextUtils.isEmpty(phone)) {
			doToast("请输入手机号");
		}
		else if (TextUtils.isEmpty(pwd)) {
			doToast("请输入登录密码");
		}
		else if (!RegHelper.isMobileNO(phone)) {
			doToast("请输入真实手机号");
		}
		else if (pwd.length() < 6) {
			// Only the lower bound is tested here; for example "abc12" has 5 characters and is
			// rejected.
			doToast("请输入6~16位登录密码");
		}
		else if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		}
		
		else {
			loadDialog.show(); //D:显示加载对话框
			
			App app = (App)getApplication();
			
			//API接口 POST数据
			JSONObject params = new JSONObject(); //POST接口数据
			// A failed put is only printed, and the request is still sent with whatever fields
			// were added.
			try {
				params.put("username", phone); //用户名
				params.put("password", pwd); //登录密码
				params.put("devicetoken", app.getPushToken()); //推送码
				params.put("phonetype", 2); //手机类型(2:Android)
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			//API接口 发起POST请求
			HttpRequest.getInstance().executePost(true,
					Constants.API_LOGIN, params, new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							// The success and error paths share onLogin, so the dialog is hidden
							// and the reply is handled in one place.
							onLogin(result, phone); //登录
						}
						@Override
						public void onErrorResult(String errorMsg) {
							// Passing null makes onLogin fail at parsing and report the
							// load-failure message rather than the JSON one.
							onLogin(null, phone); //登录
						}
					});
				
		}
	} //D:检测登录数据(结束)


	
	
	/**
	 * Turns a raw reply into either a stored session or a toast. error_code and message come only
	 * from the decrypted payload. Any exception, including a missing "data" object, forces
	 * error_code to -1.
	 */
	private void onLogin(String result, String phone) {
		loadDialog.hide(); //D:隐藏加载对话框
		
		UserData userData = null; //用户配置

		//解析用户登录数据
		int error_code;
		String message;
		try {
			// When result is null this constructor throws, which lands in the catch below.
			JSONObject jsoResult = new JSONObject(result); //获取接口数据
			String safeJson = jsoResult.getString("safejson"); //这是加密串
			
			//解密后的字符串转成json数据
			safeJson = GatewayUtils.jsonDecrypt(safeJson); //json解密
			JSONObject jsoData = new JSONObject(safeJson); //转成json对象
			error_code = jsoData.getInt("error_code");
			message = jsoData.getString("message");
							
			// For a non-zero code userData stays null and the server's message is shown further
			// down.
			if (error_code == 0) { //error_code == 0表示成功
				// Without "data" there is no session, so the reply counts as unreadable.
				if (RegHelper.getJSONObjectText(jsoData, "data")) {
					jsoData = jsoData.getJSONObject("data");
					int userid = RegHelper.getJSONInt(jsoData, "userid"); //用户ID
					String username = RegHelper.getJSONString(jsoData, "username"); //用户名
					String token = RegHelper.getJSONString(jsoData, "token"); //通信token

					userData = new UserData(userid, username, token, ""); //用户数据模型
				} else {
					throw new JSONException("no data");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// For example, a null result gives load_exception, while a reply with no safejson, a
			// bad decrypt or no data gives json_exception.
			message = getResources().getString((result == null) ? R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) { //error_code == 0表示成功
			App app = (App)getApplication();
			// userData is non-null here, because error_code can only stay 0 after the "data"
			// object was parsed.
			app.setUserToken(userData); //通信token
            app.setUserId(phone); //登录账号

			Bundle data = new Bundle();
			data.putBoolean("login", true); //true表示登录成功
			// The caller learns of success through the "login" flag in this bundle.
			setResult(Activity.RESULT_OK, data);
			
			close(); //C:关闭页面
		}
		else {
			doToast(message); //D:显示错误消息
		}
	} //D:解析用户登录数据(结束)
	

	//监听手机的返回键按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) { //屏蔽手机返回键
    		// Returning false without calling super keeps PageSingle's back handling from running,
    		// so the login page cannot be left with the back key.
    		return false;
    	}
        return super.onKeyDown(keyCode, event);
    } //D:监听手机的返回键按钮(结束)
	
}
