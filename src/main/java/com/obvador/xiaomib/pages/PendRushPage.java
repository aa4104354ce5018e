/*
 * Shows a paged, pull-to-refresh list of pending entries that the signed-in user can grab, loaded
 * from the gateway with the user id and token. isRushDta asks for page one on refresh or the page
 * after curr_page when loading more. It cancels any request still pending, under syncObject.
 * onRush decrypts the reply's "safejson" field, fills datalist and updates the FreshLayout, the
 * empty view and the adapter. A row's button goes through isClickRushDta to onClickRush, which
 * shows PendRushDialog with a button whose action depends on the returned error code. Error code 2
 * clears the stored token and opens LoginPage, and a successful login reloads page one.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.PendRushDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.CircleImage;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendRushPage extends PageSingle {

	/**
	 * Matched in onPagementResult to recognise the return from LoginPage.
	 */
	private static final int REQUEST_LOGIN=1;
	
	FreshLayout freshLayout=null;
	ListView listView=null;
	ImageView loadImage=null;
	LinearLayout netLayout=null;
	LinearLayout nullLayout=null;
	
	RushAdapter mAdapter=null;
	List<RushObject> datalist=null;
	
	PendRushDialog rushDialog=null;
	LoadingDialog loadDialog=null;
	
	HttpSubtask mRequest;
	/**
	 * Lock shared by isRushDta and both response callbacks, so replacing mRequest and setting
	 * load_page never interleave with a reply being applied.
	 */
	Object syncObject;
	
	/**
	 * Stays true until the first reply reaches onRush. Only loads made before then show the
	 * full-page loading animation.
	 */
	boolean isFirst=true;
	/**
	 * Pages count from PAGE_FROM. load_page is the page last requested and curr_page the last page
	 * applied. Both start at 0, so loading more before any success asks for page 1.
	 */
	int PAGE_FROM=1;
	int load_page=PAGE_FROM-1;
	int curr_page=PAGE_FROM-1;
	int PAGE_SIZE=10;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.pend_rush_page);
		
		rushDialog=new PendRushDialog(this);
		loadDialog=new LoadingDialog(this);
		
		datalist=new ArrayList<RushObject>();
		
		syncObject=new Object();
		
		//返回
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		freshLayout=(FreshLayout)findViewById(R.id.freshLayout);
		listView=(ListView)findViewById(R.id.listView);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		netLayout=(LinearLayout)findViewById(R.id.netLayout);
		nullLayout=(LinearLayout)findViewById(R.id.nullLayout);
		
		//刷新事件
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				isRushDta(true);
			}
			@Override
			public void onGetmore() {
				isRushDta(false);
			}
		});
		
		//对话框关闭时刷新列表
		rushDialog.setHideListener(new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				// Hiding the dialog reloads from page one, so the list reflects the result of the
				// grab.
				isRushDta(true);
				dialog.hide();
			}
		});

		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRushDta(true);
			}
		});
		
		//获取待抢列表数据
		isRushDta(true);
	}

	
	/**
	 * 是否有网络加载
	 */
	private void isRushDta(final boolean refresh){
		// The no-network panel stays visible until a later check finds a network. Tapping it calls
		// this method again.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
			
		if(RegHelper.isNetwork(getActivity())){
			if(isFirst){//加载动画
				AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(drawable);
				loadImage.setVisibility(View.VISIBLE);
				drawable.start();
			}
			
			// Cancelling the previous request keeps a slower, older reply from overwriting the
			// page being loaded now.
			synchronized (syncObject) {
				if(null!=mRequest){
					mRequest.cancle();
				}
				// For example, with curr_page 2, loading more requests page 3, while a refresh
				// always requests page 1.
				load_page=refresh?PAGE_FROM:curr_page+1;
				JSONObject json=new JSONObject();
				App app=(App)getApplication();
				UserData user=app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("p", load_page);
					json.put("list_row", PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Both callbacks funnel into onRush under the same lock. The error path passes
				// null, so parsing throws and the load_exception text is used.
				mRequest=HttpRequest.getInstance().executePost(true,Constants.API_PEND_RUSH ,json, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String content) {
						synchronized (syncObject) {
							onRush(content,refresh);
						}
					}
					@Override
					public void onErrorResult(String content) {
						synchronized (syncObject) {
							onRush(null,refresh);
						}
					}
				});
			}
		}else{
			// Without a network, both pull gestures are ended as failed so their indicators stop.
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}
	
	/**
	 * 处理抢单列表数据返回
	 * @param content
	 */
	private void onRush(String content,boolean refresh){
		if(isFirst){
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst=false;
		}
		
		int error_code=-1;
		String message="";
		int datalength=0;
		//只处理当前请求页的返回结果
		//如果不考虑上拉加载更多的拉动情况则可以不用判断load_page
		if(load_page==PAGE_FROM||load_page==curr_page+1){
			try {
				JSONObject json=new JSONObject(content);
				String safejson=json.getString("safejson");
				safejson=GatewayUtils.jsonDecrypt(safejson);
				JSONObject object=new JSONObject(safejson);
				error_code=object.getInt("error_code");
				message=RegHelper.getJSONString(object, "message");
				if(error_code==0){
					// A refresh clears the list before appending, so page one replaces everything,
					// while loading more appends to what is shown.
					if(refresh){
						datalist.clear();
					}
					if(RegHelper.getJSONObjectText(object,"data")){
						JSONArray data=object.getJSONArray("data");
						datalength=data.length();
						for(int i=0;i<datalength;i++){
							JSONObject obj=data.getJSONObject(i);
							datalist.add(new RushObject(
									RegHelper.getJSONInt(obj, "loanid"),
									RegHelper.getJSONString(obj, "name"), 
									RegHelper.getJSONString(obj, "applytime"), 
									RegHelper.getJSONString(obj, "school_name"),
									RegHelper.getJSONString(obj, "picurl"),
									RegHelper.getJSONString(obj, "status"),
									RegHelper.getJSONInt(obj, "choosetype")));
						}
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Null content means the request failed and gives load_exception. Otherwise the
				// reply could not be parsed or decrypted and gives json_exception. Either way
				// error_code is forced to -1.
				message=getResources().getString(null==content?R.string.load_exception:R.string.json_exception);
				error_code=-1;
			}
			
			//刷新与下拉加载
			freshLayout.noticeGetmoreDone(error_code==0);
			freshLayout.noticeRefreshDone(error_code==0);
			// Loading is marked complete when a page brings fewer than PAGE_SIZE rows. For
			// example, 7 rows stops further loading, while exactly 10 leaves it enabled.
			freshLayout.noticeDataAllLoad(error_code==0&&datalength<PAGE_SIZE);
			
			if(error_code==0){
				nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
				// The adapter is created on the first success. Later successes hand it the same
				// datalist instance and trigger a redraw.
				if(null==mAdapter){
					mAdapter=new RushAdapter(getLayoutInflater(), datalist);
					listView.setAdapter(mAdapter);
				}else{
					mAdapter.setDataList(datalist);
				}
				// curr_page advances only on success, so a failed load-more retries the same page
				// next time.
				curr_page=load_page;
			}else{
				// Every non-zero code shows the message as a toast. Code 2 also drops the token
				// and opens login for a result.
				if(error_code==2){
					((App)getApplication()).setUserToken(null);
					PageIntent loginIntent=new PageIntent(this, LoginPage.class);
					startPagementForResult(loginIntent, REQUEST_LOGIN);
				}
				doToast(message);	
			}
		}
	}
	
	/**
	 * 抢单操作
	 * @param data
	 */
	private void isClickRushDta(final RushObject data){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			// The loading dialog is hidden at the start of onClickRush, on both the success and
			// failure paths.
			loadDialog.show();
		
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserData user=app.getUserToken();
			
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// The grab request identifies the row by the loanid and choosetype it was listed
				// with.
				json.put("loanid", data.loanid);
				json.put("choosetype", data.choosetype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true,Constants.API_QUICK_RUSH, json,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String content) {
					onClickRush(content,data);
				}
				@Override
				public void onErrorResult(String content) {
					onClickRush(null,data);
				}
			});
		}
	}
	
	/**
	 * 抢单返回处理
	 * @param content
	 * @param data
	 */
	private void onClickRush(String content,final RushObject data){
		loadDialog.hide();
		
		int error_code=-1;
		String message="";
		try {
			JSONObject json=new JSONObject(content);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			JSONObject object=new JSONObject(safejson);
			error_code=object.getInt("error_code");
			// org.json's getString throws when "message" is absent, which sends even a well-formed
			// reply into the exception branch with error_code -1.
			message=object.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			message=getResources().getString(null==content?R.string.load_exception:R.string.json_exception);
			error_code=-1;
		}
		
		// Code 0 offers a button that opens PendInterviewPage and closes this page. Code 1 offers
		// a button that reloads page one.
		if(error_code==0){
			rushDialog.setMessage(data.picurl, message);
			rushDialog.setButtonListener("快去待审页面查看>>", R.color.color0090f9, new PageDialog.OnClickListener() {
				@Override
				public void onClick(PageDialog dialog) {
					dialog.hide();
					PageIntent interviewIntent=new PageIntent(PendRushPage.this, PendInterviewPage.class);
					startPagement(interviewIntent);
					close();
				}
			});
			rushDialog.show();
		}else if(error_code==1){
			rushDialog.setMessage(data.picurl, message);
			rushDialog.setButtonListener("已经有人抢走了", R.color.color1b1b1b, new PageDialog.OnClickListener() {
				@Override
				public void onClick(PageDialog dialog) {
					isRushDta(true);
					dialog.hide();
				}
			});
			rushDialog.show();
		}else{
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent loginIntent=new PageIntent(this, LoginPage.class);
				startPagementForResult(loginIntent, REQUEST_LOGIN);
			}
			doToast(message);	
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The list reloads only when LoginPage finished with RESULT_OK and a true "login" flag.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK){
			if(null!=data&&data.getBoolean("login")){
				isRushDta(true);
			}
		}
	}
	
	/**
	 * One row of the reply's "data" array. picurl feeds both the row avatar and the grab dialog,
	 * and loanid and choosetype are sent back when grabbing.
	 */
	class RushObject{
		int loanid;
		String name;
		String applytime;
		String school_name;
		String picurl;
		String status;
		int choosetype;
		public RushObject(int loanid, String name, String applytime,
				String school_name, String picurl, String status,int choosetype) {
			this.loanid = loanid;
			this.name = name;
			this.applytime = applytime;
			this.school_name = school_name;
			this.picurl = picurl;
			this.status = status;
			this.choosetype=choosetype;
		}
		
	}
	
	/**
	 * Keeps a reference to the list it is given. Since onRush mutates that same list, a redraw via
	 * setDataList is what makes changes visible.
	 */
	class RushAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<RushObject> datalist;
		
		public RushAdapter(LayoutInflater inflater,List<RushObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}

		public void setDataList(List<RushObject> datalist){
			this.datalist=datalist;
			notifyDataSetChanged();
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
			// Recycled rows are reused, so every text, image and listener is set again on each
			// call to avoid showing a previous row's content.
			if(null==convertView){
				convertView=inflater.inflate(R.layout.item_pend_rush, null);
			}
			
			CircleImage rushImage=(CircleImage)convertView.findViewById(R.id.rushImage);
			TextView rushTime=(TextView)convertView.findViewById(R.id.rushTime);
			TextView rushTitle=(TextView)convertView.findViewById(R.id.rushTitle);
			TextView rushName=(TextView)convertView.findViewById(R.id.rushName);
			TextView rushMessage=(TextView)convertView.findViewById(R.id.rushMessage);
			TextView rushBttn=(TextView)convertView.findViewById(R.id.rushBttn);
			
			final RushObject data=datalist.get(position);
			
			ImagePool.getInstance().displayCloudImage(rushImage, data.picurl, R.drawable.ic_photo_default);
			rushTitle.setText(data.school_name);
			rushTime.setText(data.applytime);
			rushName.setText(data.name);
			rushMessage.setText(data.status);
			
			// The listener captures this position's object, so a recycled view grabs whatever row
			// it currently shows.
			rushBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isClickRushDta(data);
				}
			});
			
			return convertView;
		}
	}
}
