/*
 * Sends user feedback: the submit button requires non-empty trimmed text, then setFeedData posts
 * it with the optional contact phone, the user id and the token. onFeedResult decrypts the
 * "safejson" reply, toasts the server message and closes the page only on error code 0.
 */
package com.obvador.xiaomib.pages;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class FeedBackPage extends PageSingle{

	LoadingDialog loadDialog=null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.feed_back_page);
		
		loadDialog=new LoadingDialog(this);
		
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}});
		
		final TextView updateText=(TextView)findViewById(R.id.updateText);
		final EditText messageEdit=(EditText)findViewById(R.id.messageEdit);
		final TextView numberText=(TextView)findViewById(R.id.numberText);
		final EditText phonEdit=(EditText)findViewById(R.id.phonEdit);
		
		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}});
		updateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				String content=messageEdit.getText().toString().trim();//反馈信息
				String phone=phonEdit.getText().toString().trim();//联系方式
				// Whitespace-only text counts as empty and sends nothing; the phone may be empty
				// and is sent as "".
				if(TextUtils.isEmpty(content)) doToast("请填写反馈内容");
				else{
					setFeedData(content, phone);
				}
			}});
	}
	
	private void setFeedData(String content,String phone)
	{
		// Without a network only a toast is shown and the loading dialog is never opened.
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		JSONObject json=new JSONObject();
		App app=(App)getApplication();
		UserData user=app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("content", content);
			json.put("phone", phone);
		} catch (Exception e) { e.printStackTrace(); }
		HttpRequest.getInstance().executePost(true, Constants.API_FEED_BACK, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onFeedResult(response);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onFeedResult(null);
			}});
	}
	
	private void onFeedResult(String response) {
		// Hidden first so the dialog closes on every path, including network errors and parse
		// failures.
		loadDialog.hide();
		int error_code = -1;
		String message = null;
		try {
			// A null response comes from onErrorResult, makes the parse throw, and ends in the
			// load-failure message.
			JSONObject json=new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code=-1;
			message=getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		// On success the server message is shown and the page closes; on failure it stays open
		// with the text kept for a retry.
		if(error_code==0){
			doToast(message);
			close();
		}else doToast(message);
	}
}
