package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpRequest.ResultListener;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class MessagePage extends PageSingle {
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SYSTEM = 2;
	private static final int REQUEST_PARTTIME = 3;
	
	ImageView systemImage = null;
	ImageView personalImage = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.message_page);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		FrameLayout systemFrame = (FrameLayout)findViewById(R.id.systemFrame);
		systemImage = (ImageView)findViewById(R.id.systemImage);
		FrameLayout personalFrame = (FrameLayout)findViewById(R.id.personalFrame);
		personalImage = (ImageView)findViewById(R.id.personalImage);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		
		systemFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(MessagePage.this, MessageSystemPage.class);
				startPagementForResult(intent, REQUEST_SYSTEM);
			}
		});
		personalFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(MessagePage.this, MessagePartPage.class);
				startPagementForResult(intent, REQUEST_PARTTIME);
			}
		});
		
		getMessageRead();
	}

	private void getMessageRead() {
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(anim);
			loadImage.setVisibility(View.VISIBLE);
			anim.start();
			
			JSONObject jobject = new JSONObject();
			App app = (App)getApplication();
			UserData userData = app.getUserToken();
			try {
				jobject.put("userid", userData.getUserid());
				jobject.put("token", userData.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true, 
					Constants.API_MESSAGE_INDEX, 
					jobject, new ResultListener(){
				@Override
				public void onRightResult(String json) {
					onMessageResult(json);
				}
				@Override
				public void onErrorResult(String json) {
					onMessageResult(null);
				}
			});
		}
	}
	
	private void onMessageResult(String json){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = "";
		int msg_noreads = -1;
		int sys_nums = -1;
		try{
			JSONObject object = new JSONObject(json);
			String safejson = object.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			object = new JSONObject(safejson);
			error_code = object.getInt("error_code");
			message = RegHelper.getJSONString(object, "message");
			if (error_code==0){
				if (RegHelper.getJSONObjectText(object, "data")){
					object = object.getJSONObject("data");
					msg_noreads = RegHelper.getJSONInt(object, "msg_noreads");
					sys_nums = RegHelper.getJSONInt(object, "sys_nums");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			message = getResources().getString(json==null ? 
					R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			systemImage.setVisibility(sys_nums > 0 ? View.VISIBLE : View.GONE);
			personalImage.setVisibility(msg_noreads > 0 ? View.VISIBLE : View.GONE);
		} else if (error_code == 2){
			App app = (App) getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		} else {
			doToast(message);
		}
	}
	

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode==REQUEST_LOGIN && resultCode==Activity.RESULT_OK
				&& data!=null && data.getBoolean("login")) {
			getMessageRead();
		}
		if (requestCode==REQUEST_SYSTEM && resultCode==Activity.RESULT_OK && data!=null
				&& (data.getBoolean("rush") || data.getBoolean("interview"))) {
			setResult(Activity.RESULT_OK, data);
			close();
		}
		if (requestCode==REQUEST_SYSTEM && resultCode==Activity.RESULT_OK && data!=null
				&& data.getBoolean("changed")) {
			getMessageRead();
		}
		if (requestCode==REQUEST_PARTTIME && resultCode==Activity.RESULT_OK && data!=null
				&& data.getBoolean("changed")) {
			getMessageRead();
		}
	}
	
}
