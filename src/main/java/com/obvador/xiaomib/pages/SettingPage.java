/*
 * Shows the settings screen, loads and saves one receive_message switch, and links to password
 * change, feedback, the about page and logout. onBuild loads the current value with
 * getUserData(true, ...), later switch changes save it with getUserData(false, ...), and both
 * replies go through onUserResult. isSwitch stays false until the first successful reply, so the
 * switch listener sends nothing before then. Logout asks for confirmation, clears the stored
 * token, opens LoginPage and closes this page.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.AdvanceIsDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.SwitchButton;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class SettingPage extends PageSingle 
{
	/**
	 * Request code for the login page opened on error_code 2.
	 */
	private static final int REQUEST_LOGIN = 1;
	AdvanceIsDialog advanceDialog = null;
	LoadingDialog loadDialog = null;
	SwitchButton switchBttn = null;
	ImageView loadImage = null;
	
	/**
	 * Becomes true after the first successful reply and is never reset. Until then the switch
	 * listener sends nothing.
	 */
	boolean isSwitch = false;
	
	@Override
	public void onBuild()
	{
		super.onBuild();
		setContentView(R.layout.setting_page);
		advanceDialog = new AdvanceIsDialog(this);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		switchBttn = (SwitchButton)findViewById(R.id.switchBttn);
		switchBttn.onStateChangeListener(new SwitchButton.onStateChangeListener()
		{
			@Override
			public void onStateChanged(boolean state)
			{
				if(isSwitch)
				{
					// A save sends the new value as 1 or 0 with issubmit 1, while the initial load
					// sends empty strings for both.
					getUserData(false, state ? "1" : "0", "1");
				}
			}
		});
		FrameLayout modifyPassWord = (FrameLayout)findViewById(R.id.modifyPassWord);
		modifyPassWord.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PageIntent pageIntent = new PageIntent(SettingPage.this, ModifyPasswordPage.class);
				startPagement(pageIntent);
			}
		});
		FrameLayout feedBack = (FrameLayout)findViewById(R.id.feedBack);
		feedBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PageIntent pageIntent = new PageIntent(SettingPage.this, FeedBackPage.class);
				startPagement(pageIntent);
			}
		});
		FrameLayout aboutXiaoMi = (FrameLayout)findViewById(R.id.aboutXiaoMi);
		aboutXiaoMi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PageIntent pageIntent = new PageIntent(SettingPage.this, AboutXiaoMi.class);
				startPagement(pageIntent);
			}
		});
		Button exitOut = (Button)findViewById(R.id.exitOut);
		exitOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				advanceDialog.setMessage("是否退出当前账号？");
				advanceDialog.show();
			}
		});
		// The positive button is set once here, so every show of the confirmation dialog uses this
		// handler.
		advanceDialog.setPositiveButton("确定", new PageDialog.OnClickListener()
		{
			@Override
			public void onClick(PageDialog pageDialog)
			{
				pageDialog.hide();
				App application = (App)getApplication();
				application.setUserToken(null);
				doToast("账号退出");
				PageIntent pageIntent = new PageIntent(SettingPage.this, LoginPage.class);
				startPagement(pageIntent);
				close();
			}
		});	
		// Initial load with empty receive_message and issubmit.
		getUserData(true, "", "");
	}

	/**
	 * isLoad true means the initial load, which shows the inline animation and reads
	 * receive_message. False means a save, which shows the blocking loading dialog instead.
	 */
	private void getUserData(final boolean isLoad, String receive_message, String issubmit)
	{
		if(!RegHelper.isNetwork(getActivity()))
		{
			doToast(R.string.no_network);
			// a save that is not sent leaves the switch where the server has it
			if(!isLoad)
				switchBttn.setChecked(!switchBttn.isChecked());
		}
		else
		{
			if(isLoad)
			{
				AnimationDrawable mAnime = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(mAnime);
				loadImage.setVisibility(View.VISIBLE);
				mAnime.start();
			}
			else
				loadDialog.show();
			JSONObject json = new JSONObject();
			App application = (App)getApplication();
			UserData userToken = application.getUserToken();
			try
			{
				json.put("userid", userToken.getUserid());
				json.put("token", userToken.getToken());
				json.put("receive_message", receive_message);
				json.put("issubmit", issubmit);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Both outcomes go to onUserResult with the same isLoad, so it hides the matching
			// indicator; an error passes null, which lands in the catch block.
			HttpRequest.getInstance().executePost(true, Constants.API_SETTING, json, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String result)
				{
					onUserResult(result, isLoad);
				}
				@Override
				public void onErrorResult(String erraResult)
				{
					onUserResult(null, isLoad);
				}
			});		
		}
	}
	
	private void onUserResult(String result, boolean isLoad)
	{
		if(isLoad)
		{
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
		}
		else
			loadDialog.hide();
		int error_code = -1;
		String message = null;
		// Starts at -1, so the switch ends up off on load unless the server sends 1.
		int receive_message = -1;
		try
		{
			JSONObject firstObject = new JSONObject(result);
			String safejson = firstObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject mObject = new JSONObject(safejson);
			error_code = mObject.getInt("error_code");
			message = RegHelper.getJSONString(mObject, "message");
			if(error_code == 0)
			{
				if(RegHelper.getJSONObjectText(mObject, "data"))
				{
					// Save replies are checked only for error_code; data is read only on load.
					if(isLoad)
					{
						JSONObject dataObject = mObject.getJSONObject("data");
						receive_message = RegHelper.getJSONInt(dataObject, "receive_message");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		if(error_code == 0)
		{
			if(isLoad)
				switchBttn.setChecked(receive_message == 1 ? true : false);
			// Set after setChecked, so any state change reported for the load's own setChecked is
			// still ignored by the listener.
			isSwitch = true;
		}
		else
		{
			// A failed save puts the switch back.
			if(!isLoad)
				switchBttn.setChecked(!switchBttn.isChecked());
			// error_code 2 clears the token and opens login. If login succeeds, the settings are
			// reloaded with isLoad true.
			if(error_code == 2)
			{
				App application = (App)getApplication();
				application.setUserToken(null);
				PageIntent pageIntent = new PageIntent(this, LoginPage.class);
				startPagementForResult(pageIntent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data)
	{
		// Other results leave the page as it was. A successful login reloads with isLoad true, so
		// the switch is read again from the server.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null)
		{
			boolean isGo = data.getBoolean("login");
			if(isGo)
				getUserData(true, "", "");
		}
	}
}
