/*
 * Loads and edits an organization's name and introduction through one endpoint: posting empty
 * strings fetches the current values, and posting non-empty ones saves them. onBuild starts a
 * load, and the save button checks that both fields are filled before calling modifyInformation.
 * onModifyResult decrypts the reply, then fills the fields after a load or shows the message and
 * closes after a save. On error code 2 it clears the token and opens LoginPage, waiting for a
 * result only after a load, so that onPagementResult can load again.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ModifyOrganizationInformation extends PageSingle {

	private final static int REQUEST_LOGIN = 1;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	/**
	 * Records whether the latest modifyInformation call was a save; each request copies it so its
	 * reply is handled as the right kind.
	 */
	boolean isSave = false;
	EditText nameEdit = null;
	EditText messageEdit = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.modify_organization_information);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		messageEdit = (EditText)findViewById(R.id.messageEdit);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		TextView appSave = (TextView)findViewById(R.id.appSave);
		appSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values must be non-empty after trimming, which keeps a save from being sent
				// as the empty-string load request.
				String name = nameEdit.getText().toString().trim();
				String introduce = messageEdit.getText().toString().trim();
				if(TextUtils.isEmpty(name))
					doToast("请输入组织名称");
				else if(TextUtils.isEmpty(introduce)){
					doToast("请输入组织介绍");
				}else{
					modifyInformation(name, introduce);
				}
			}
		});
		
		modifyInformation("","");
	}

	// empty name and introduce only loads the current information; otherwise it saves
	private void modifyInformation(String name,String introduce){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			// The assignment sets isSave: any non-empty value makes this a save, shown with the
			// dialog, and a load shows the inline animation instead.
			if((isSave=name.length()>0||introduce.length()>0)){
				loadDialog.show();
			}else{
				AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(drawable);
				loadImage.setVisibility(View.VISIBLE);
				drawable.start();
			}
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("organization_name", name);
				json.put("organization_introduce", introduce);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// each reply is handled as the request it answers, save or load
			final boolean save = isSave;
			HttpRequest.getInstance().executePost(true, Constants.API_MODIFY_ORGANIZATION, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onModifyResult(response, save);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onModifyResult(null, save);
				}
			});
		}
	}
	private void onModifyResult(String response, boolean save){
		// Hides whichever indicator modifyInformation showed for this kind of request.
		if(save){
			loadDialog.hide();
		}else{
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
		}
		int error_code = -1;
		String message = "";
		String organization_name = "";
		String organization_introduce = "";
		try {
			// Same "safejson" wrapping as the other replies: the payload is decrypted and parsed
			// again, and a null response ends in the catch with the load_exception text.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if(error_code==0){
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					organization_name = RegHelper.getJSONString(json, "organization_name");
					organization_introduce = RegHelper.getJSONString(json, "organization_introduce");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		if(error_code==0){
			if(save){
				doToast(message);
				close();
			}else{
				nameEdit.setText(organization_name);
				messageEdit.setText(organization_introduce);
			}
		}else{
			if(error_code==2){
				App app = (App)getApplication();
				app.setUserToken(null);
				// Only a load waits for the login result to retry by itself; after a failed save,
				// the page stays open and the user has to save again.
				if(!save){
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}else{
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagement(intent);
				}
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK&&data!=null){
			boolean success = data.getBoolean("login");
			// A successful login loads the current values again.
			if(success) modifyInformation("","");
		}
	}
	
}
