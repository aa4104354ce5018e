/*
 * Shows a grid of loan-management menu entries for the menu ID passed in the page extras, and
 * opens a sub-page when an entry is tapped. isChildDta checks the network, starts a loading
 * animation and posts the user ID and menu ID to Constants.API_CHILD. onChild decrypts the reply,
 * rebuilds datalist and binds it to the grid through LoanAdapter; on failure it shows a toast, and
 * on error code 2 it clears the token and opens LoginPage, whose result re-runs the load. Tapping
 * loanText fetches share content from another endpoint and lets the user pick a channel in
 * UMShareDialog, which hands it to the Umeng share library.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.UMShareDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.MenuObject;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//贷款管理
public class LoanManagePage extends PageSingle {

	int menuid;//菜单ID
	GridView loanGrid = null;	//贷款列表
	
	ImageView loadImage = null;	//加载条图片
	LinearLayout netLayout = null; //无网络时显示视图
	LinearLayout nullLayout = null; //空数据时显示视图
	
	LoanAdapter mAdapter = null;  //列表适配器
	/**
	 * Replaced by each onChild call; the click listener and the adapter it builds both read this
	 * same list.
	 */
	List<MenuObject> datalist = null;//菜单数据
	int mWindowWidth = 0; //窗口宽度
	LoadingDialog loadDialog= null;
	UMShareDialog umDialog = null;

	
	/**
	 * Kept as fields, not locals, because the channel listener set in onSharedResult reads them
	 * later when the user picks a channel.
	 */
	String title = "";
	String description = "";
	String weburl = "";
	
	/**
	 * Request code for LoginPage, matched in onPagementResult to reload the menu after a fresh
	 * login.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.loan_manage_page);
		// Screen width in pixels, read by LoanAdapter to size each grid icon.
		mWindowWidth = getResources().getDisplayMetrics().widthPixels;

		loadDialog = new LoadingDialog(this);
		umDialog = new UMShareDialog(this);
		
		// Sent to the server with every load, so it must be in the extras before onBuild runs.
		menuid = getExtras().getInt("menuid");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		TextView loanText = (TextView) findViewById(R.id.loanText);
		loanText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSharedData();
			}
		});
		
		
		loanGrid = (GridView) findViewById(R.id.loanGrid);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		loanGrid.setOnItemClickListener(new GridView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Guards taps while the list is empty, which happens after a failed or empty load.
				if(datalist.size() == 0)
					return;
				
				// Only styleId values 10011 to 10018 open a page; any other value does nothing.
				switch (datalist.get(position).styleId) 
				{

				case 10011: { //学校审核
					PageIntent intent = new PageIntent(LoanManagePage.this,PendRushPage.class);
					startPagement(intent);
				}
				break;
				
				case 10012: { //面签审核
					PageIntent intent = new PageIntent(LoanManagePage.this,PendInterviewPage.class);
					startPagement(intent);
				}
				break;
				
				case 10013: { //面签审核记录
					PageIntent intent = new PageIntent(LoanManagePage.this,InterviewRecordPage.class);
					startPagement(intent);
				}
				break;
				
				case 10014: { //垫资审核
					PageIntent intent = new PageIntent(LoanManagePage.this,PendAdvancePage.class);
					startPagement(intent);
				}
				break;
				
				case 10015: { //垫资审核记录
					PageIntent intent = new PageIntent(LoanManagePage.this,AdvanceRecordPage.class);
					startPagement(intent);
				}
				break;
				
				case 10016: { //待追回款
					PageIntent intent = new PageIntent(LoanManagePage.this,PendChasePage.class);
					startPagement(intent);
				}
				break;

				case 10017: { //线下追回
					PageIntent intent = new PageIntent(LoanManagePage.this,OfflineChasePage.class);
					startPagement(intent);
				}
				break;
				
				case 10018: { //应收账款
					PageIntent intent = new PageIntent(LoanManagePage.this,ReceivablesPage.class);
					startPagement(intent);
				}
				break;
				}
			}
			
		});
		
		// Tapping the no-network view retries the load.
		netLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isChildDta();
			}
		});
		isChildDta();
	}
	
	/**
	 * Starts the menu load; it does nothing except show netLayout when there is no network, and it
	 * is called again by netLayout taps and after login.
	 */
	private void isChildDta() 
	{
		boolean isnetwork = RegHelper.isNetwork(getActivity());
		netLayout.setVisibility(isnetwork?View.GONE:View.VISIBLE);
		if(isnetwork) 
		{
			// The loading animation stays on until onChild clears it, on both the success and
			// error paths.
			AnimationDrawable animationDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(animationDrawable);
			loadImage.setVisibility(View.VISIBLE);
			animationDrawable.start();
			
			JSONObject json = new JSONObject();  
			App app = (App) getApplication();
			UserData userData = app.getUserToken();
			// A JSON put failure is only logged, so the request still goes out with whatever
			// fields were set.
			try {
				json.put("userid", userData.getUserid());
				json.put("menuid", menuid);
				json.put("asd", app.getPushToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks end in onChild; the error path passes null so onChild can tell a
			// network failure from bad JSON.
			HttpRequest.getInstance().executePost(true, Constants.API_CHILD, json, new HttpRequest.ResultListener() {
				
				@Override
				public void onRightResult(String result) {
					onChild(result);
				}
				
				@Override
				public void onErrorResult(String error) {
					onChild(null);
				}
			});
		}
	}
	
	/**
	 * Parses the menu reply, refreshes the grid or reports the error; result may be null when the
	 * request failed.
	 */
	private void onChild(String result) 
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// Starts at -1 so any parse failure lands in the error branch below.
		int error_code = -1;
		String message = "";
		// A new list on every call, so a failed load leaves the grid's next adapter empty rather
		// than stale.
		datalist = new ArrayList<MenuObject>();
		
		try 
		{
			// The outer reply carries a "safejson" string that GatewayUtils.jsonDecrypt turns into
			// the JSON holding error_code, message and data.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if(error_code == 0)
			{
				// A success reply without a usable "data" entry leaves the list empty, which shows
				// nullLayout.
				if(RegHelper.getJSONObjectText(json, "data"))
				{
					JSONArray arrays = json.getJSONArray("data");

					int size = arrays.length();
					for(int i=0; i<size; i++)
					{
						JSONObject ch = arrays.getJSONObject(i);
						MenuObject menuObj = new MenuObject(
								RegHelper.getJSONInt(ch, "id"),
								RegHelper.getJSONString(ch, "title"),
								RegHelper.getJSONInt(ch, "num"),
								RegHelper.getJSONInt(ch, "sort"));
						datalist.add(menuObj);
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			// new JSONObject(null) throws, so a null result gives the load_exception text and a
			// present but unparsable result gives json_exception.
			message = getResources().getString(result==null?R.string.load_exception:R.string.json_exception);
		}
		
		if(error_code == 0)
		{
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
			// A new adapter is bound on each successful load instead of updating the old one.
			mAdapter = new LoanAdapter(getLayoutInflater(), datalist);
			loanGrid.setAdapter(mAdapter);
		}
		else
		{
			// Code 2 clears the stored token and opens LoginPage for a result; the toast still
			// shows the server message.
			if(error_code == 2) //token 丢失
			{
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent lognIntent = new PageIntent(LoanManagePage.this, LoginPage.class);
				startPagementForResult(lognIntent, REQUEST_LOGIN);
			}
			doToast(message);
		}
		
	}

	/**
	 * Runs on loanText taps; the loading dialog shown here is hidden in onSharedResult on every
	 * path.
	 */
	public void getSharedData() {
		loadDialog.show();
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserData userData = app.getUserToken();
		try {
			obj.put("userid", userData.getUserid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,
				Constants.API_UMENG_SHARED_CODE, obj,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String result) {
						onSharedResult(result);
					}
					
					@Override
					public void onErrorResult(String error) {
						onSharedResult(null);
					}
				});
	}

	/**
	 * Reads icon, title, description and weburl from the decrypted reply, then opens the channel
	 * dialog; any missing field throws and is reported as a JSON error.
	 */
	public void onSharedResult(String result) {
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		String icon = "";

		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);

			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if (error_code == 0) {
				if (RegHelper.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					icon = json.getString("icon");
					title = json.getString("title");
					description = json.getString("description");
					weburl = json.getString("weburl");
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reset because an exception after error_code was read as 0 would otherwise still open
			// the share dialog.
			error_code = -1;
			message = getResources().getString(
					result == null ? R.string.load_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// Final so the channel listener below can use the image built from the icon URL.
			final UMImage urlimage = new UMImage(getActivity(), icon);
			umDialog.setSaveShow(false);
			umDialog.show();
			// The listener is attached after show(); each pick builds a ShareAction with the same
			// content.
			umDialog.setOnChannelIdListener(new UMShareDialog.OnChannelIdListener() {
				
				@Override
				public void onChannelId(int id) 
				{
					// Channel IDs 1 to 5 map to WEIXIN, SINA, QZONE, WEIXIN_CIRCLE and QQ; any
					// other ID shares nothing.
					if (id == 1) {
						new ShareAction(getActivity())
						.setPlatform(SHARE_MEDIA.WEIXIN)
						.withTitle(title)
						.withText(description)
						.withMedia(urlimage)
						.withTargetUrl(weburl)
						.setCallback(umShareListener)
						.share();
					} else if (id == 2) {
						new ShareAction(getActivity())
						.setPlatform(SHARE_MEDIA.SINA)
						.withTitle(title)
						.withText(description)
						.withMedia(urlimage)
						.withTargetUrl(weburl)
						.setCallback(umShareListener)
						.share();
					} else if (id == 3) {
						new ShareAction(getActivity())
						.setPlatform(SHARE_MEDIA.QZONE)
						.withTitle(title)
						.withText(description)
						.withMedia(urlimage)
						.withTargetUrl(weburl)
						.setCallback(umShareListener)
						.share();
					} else if (id == 4) {
						new ShareAction(getActivity())
						.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
						.withTitle(title)
						.withText(description)
						.withMedia(urlimage)
						.withTargetUrl(weburl)
						.setCallback(umShareListener)
						.share();
					} else if (id == 5) {
						new ShareAction(getActivity())
						.setPlatform(SHARE_MEDIA.QQ)
						.withTitle(title)
						.withText(description)
						.withMedia(urlimage)
						.withTargetUrl(weburl)
						.setCallback(umShareListener)
						.share();
					}
				}
			});

		} 
		else 
		{
			// Unlike the menu load, code 2 here clears the token but does not open LoginPage.
			if (error_code == 2) // token 丢失
			{
				App app = (App) getApplication();
				app.setUserToken(null);
			}
			doToast(message);
		}

	}
	
	/**
	 * Receives the outcome of every ShareAction above and reports it as a toast naming the
	 * platform.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);
			doToast(platform + " 分享成功啦");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			doToast(platform + " 分享失败啦");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			doToast(platform + " 分享取消了");
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to UMShareAPI so the share library can finish its flow and
		// call umShareListener.
		UMShareAPI.get( getApplicationContext() ).onActivityResult( requestCode, resultCode, data);
	}
	
	/**
	 * Reloads the menu only when LoginPage returns RESULT_OK with a bundle whose "login" flag is
	 * true.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) 
	{
		switch (requestCode) 
		{
		case REQUEST_LOGIN: 
			if(resultCode == Activity.RESULT_OK)
			{
				if(data != null)
				{
					boolean login = data.getBoolean("login");
					if(login)
					{
						isChildDta();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Adapter for the menu grid; it reads mWindowWidth from the enclosing page to size icons.
	 */
	class LoanAdapter extends BaseAdapter
	{

		LayoutInflater inflater;
		List<MenuObject> datalist;
		
		public LoanAdapter(LayoutInflater inflater, List<MenuObject> datalist) 
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void setDataList(List<MenuObject> datalist) 
		{
			this.datalist = datalist;
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			// Reuses the recycled item view when the grid supplies one and inflates a new one only
			// otherwise.
			if(view == null)
			{
				view = inflater.inflate(R.layout.item_loan_page, null);
			}
			
			ImageView loanImage = (ImageView) view.findViewById(R.id.loanImage);
			TextView loanTitle = (TextView) view.findViewById(R.id.loanTitle);
			TextView loanStatu = (TextView) view.findViewById(R.id.loanStatu);
			
			// Icons are square at 226/750 of the screen width, for example 1080 * 226 / 750 = 325
			// px after integer division.
			FrameLayout.LayoutParams framep = new FrameLayout.LayoutParams(mWindowWidth*226/750, mWindowWidth*226/750);
			loanImage.setLayoutParams(framep);
			
			MenuObject item = datalist.get(pos);
			// The icon follows the same styleId values as the click handler; other values keep
			// whatever background the view had.
			switch (item.styleId) 
			{
			case 10011: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_rush);
			}
			break;
			
			case 10012: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_interview);
			}
			break;
			
			case 10013: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_interviewrecord);
			}
			break;
			
			case 10014: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_provision);
			}
			break;
			
			case 10015: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_provisionrecord);
			}
			break;
			
			case 10016: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_overdueloan);
			}
			break;

			case 10017: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_offlinechase);
			}
			break; 
			
			case 10018: {
				loanImage.setBackgroundResource(R.drawable.ic_loan_receivales);
			}
			break;
			}
			
			loanTitle.setText(item.title);
			
			// The count badge is hidden at zero or below.
			loanStatu.setVisibility(item.number>0?View.VISIBLE:View.GONE);
			loanStatu.setText(""+item.number);
			
			return view;
		}
	}
}
