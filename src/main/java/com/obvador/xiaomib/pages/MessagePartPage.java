package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpRequest.ResultListener;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.widget.FreshLayout.RefreshOrLoadListener;
import com.obvador.xiaomib.widget.SwipeListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagePartPage extends PageSingle {
	private static final int REQUEST_LOGIN = 1;
	
	FreshLayout freshLayout = null;
	SwipeListView listView = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	PartAdapter mAdapter = null;
	List<PartObject> datalist = null;
	LoadingDialog loadDialog = null;
	HttpSubtask mRequest;
	Object syncObject;
	
	boolean isChanged = false;
	boolean isFirst = true;
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;

	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.message_part_page);
		
		datalist = new ArrayList<PartObject>();
		syncObject = new Object();
		loadDialog = new LoadingDialog(this);
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		TextView hasRead = (TextView)findViewById(R.id.hasRead);
		hasRead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMessageStatus(null, 0, 3);
			}
		});
		
		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		listView = (SwipeListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);
		
		freshLayout.setRefreshOrLoadListener(new RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getPartData(true);
			}
			@Override
			public void onGetmore() {
				getPartData(false);
			}
		});
		netLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPartData(true);
			}
		});

		getPartData(true);
	}
	
	@Override
	public void onClose() {
		super.onClose();
		if (isChanged) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("changed", true);
			setResult(Activity.RESULT_OK, bundle);
		}
	}
	
	private void getPartData(final boolean refresh) {
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			if (isFirst) {
				AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(anim);
				loadImage.setVisibility(View.VISIBLE);
				anim.start();
			}
			
			synchronized (syncObject) {
				if (mRequest != null) {
					mRequest.cancle();
				}
				
				load_page = refresh ? PAGE_FROM : curr_page+1;
				JSONObject jobject = new JSONObject();
				App app = (App)getApplication();
				UserData userData = app.getUserToken();
				try {
					jobject.put("userid", userData.getUserid());
					jobject.put("token", userData.getToken());
					jobject.put("tag", 0);
					jobject.put("p", load_page);
					jobject.put("list_row", PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mRequest = HttpRequest.getInstance().executePost(true,
					Constants.API_MESSAGE_LIST, 
					jobject, new ResultListener(){
					@Override
					public void onRightResult(String json) {
						synchronized (syncObject) {
							onPartResult(json, refresh);
						}
					}
					@Override
					public void onErrorResult(String json) {
						synchronized (syncObject) {
							onPartResult(null, refresh);
						}
					}
				});
			}
		} else {
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}

	private void onPartResult(String json, boolean refresh){
		if (isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		
		if (load_page == PAGE_FROM || load_page == curr_page+1) {
			int error_code = -1;
			String message = "";
			int hasLoadCount = 0;
			try{
				JSONObject object = new JSONObject(json);
				String safejson = object.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				object = new JSONObject(safejson);
				error_code = object.getInt("error_code");
				message = RegHelper.getJSONString(object, "message");
				
				if (error_code == 0 && RegHelper.getJSONObjectText(object, "data")){
					object = object.getJSONObject("data");
					if (refresh) 
						datalist.clear();
					if (RegHelper.getJSONObjectText(object, "datalist")){
						JSONArray array = object.getJSONArray("datalist");
						hasLoadCount = array.length();
						for (int i=0;i<hasLoadCount;i++){
							JSONObject obj = array.getJSONObject(i);
							PartObject stu = new PartObject(
									RegHelper.getJSONInt(obj, "id"),
									RegHelper.getJSONString(obj, "title"), 
									RegHelper.getJSONString(obj, "content"),
									RegHelper.getJSONString(obj, "datetime"), 
									RegHelper.getJSONInt(obj, "topage"),
									RegHelper.getJSONString(obj, "pageurl"),
									RegHelper.getJSONInt(obj, "status"),
									RegHelper.getJSONInt(obj, "guanlianid"),
									RegHelper.getJSONInt(obj, "secondid"),
									1);
							datalist.add(stu);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				error_code = -1;
				message = getResources().getString(json==null ? 
						R.string.load_exception : R.string.json_exception);
			}
			freshLayout.noticeGetmoreDone(error_code==0);
			freshLayout.noticeRefreshDone(error_code==0);
			freshLayout.noticeDataAllLoad(error_code==0 && hasLoadCount<PAGE_SIZE);
			
			if (error_code == 0) {
				nullLayout.setVisibility(datalist.size()>0 ? View.GONE:View.VISIBLE);
				if (mAdapter == null) {
					mAdapter = new PartAdapter(getLayoutInflater(), datalist);
					listView.setAdapter(mAdapter);
				} else {
					mAdapter.setDataList(datalist);
				}
				curr_page = load_page;
			} else {
				if (error_code == 2) {
					App app = (App) getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}

	// status 1 marks one message read, 2 deletes it, 3 marks every message read
	private void setMessageStatus(PartObject export, int tag, final int status) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject jobject = new JSONObject();
			App app = (App)getApplication();
			UserData userData = app.getUserToken();
			try {
				jobject.put("userid", userData.getUserid());
				jobject.put("token", userData.getToken());
				jobject.put("msgid", status==3?"all":export.id);
				jobject.put("tag", tag);
				jobject.put("status", status==3 ? 1:status);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			final PartObject object = export;
			HttpRequest.getInstance().executePost(true, 
					Constants.API_MESSAGE_STATUS, 
					jobject, new ResultListener(){
				@Override
				public void onRightResult(String json) {
					onStatusResult(json, object, status);
				}
				@Override
				public void onErrorResult(String json) {
					onStatusResult(null, object, status);
				}
			});
		}
	}

	private void onStatusResult(String json, final PartObject object, final int status){
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try{
			JSONObject jobject = new JSONObject(json);
			String safejson = jobject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			jobject = new JSONObject(safejson);
			error_code = jobject.getInt("error_code");
			message = RegHelper.getJSONString(jobject, "message");
		}catch(Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(json==null ? 
					R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			isChanged = true;
			if (status == 1) {
				for (PartObject obj : datalist) {
					if (obj == object) {
						obj.status = 1;
					}
				}
			}
			if (status == 2) {
				datalist.remove(object);
			}
			if (status == 3) {
				for (PartObject obj : datalist) {
					obj.status = 1;
				}
			}
			if (mAdapter != null) {
				mAdapter.setDataList(datalist);
			}
			nullLayout.setVisibility(datalist.size()>0 ? View.GONE:View.VISIBLE);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode==REQUEST_LOGIN && resultCode==Activity.RESULT_OK
				&& data!=null && data.getBoolean("login")) {
			getPartData(true);
		}
	}
	
	
	// Adapter
	class PartAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<PartObject> datalist;

		public PartAdapter(LayoutInflater inflater, List<PartObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void setDataList(List<PartObject> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_message_part, null);
			TextView partName = (TextView) convertView.findViewById(R.id.partName);
			TextView partTime = (TextView) convertView.findViewById(R.id.partTime);
			TextView partMessage = (TextView) convertView.findViewById(R.id.partMessage);
			
			ImageView statuImage = (ImageView) convertView.findViewById(R.id.statuImage);
			TextView hasRead = (TextView) convertView.findViewById(R.id.hasRead);
			TextView delete = (TextView) convertView.findViewById(R.id.delete);
			
			final PartObject data = datalist.get(position);
			hasRead.setVisibility(data.status==1 ? View.GONE : View.VISIBLE);
			statuImage.setVisibility(data.status==0 ? View.VISIBLE : View.GONE);
			partName.setText(data.title);
			partTime.setText(data.datetime);
			partMessage.setText(data.content);
			
			hasRead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMessageStatus(data, 0, 1);
				}
			});
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMessageStatus(data, 0, 2);
				}
			});
			return convertView;
		}

	}
	
	// Object
	class PartObject {
		int id;
		String title;
		String content;
		String datetime;
		int topage;
		String pageurl;
		int status;
		int guanlianid;
		int secondid;
		int itemType;
		
		public PartObject(int id, String title, String content, String datetime,
				int topage, String pageurl, int status, 
				int guanlianid, int secondid, int itemType){
			this.id = id;
			this.title = title;
			this.content = content;
			this.datetime = datetime;
			this.topage = topage;
			this.pageurl = pageurl;
			this.status = status;
			this.guanlianid = guanlianid;
			this.secondid = secondid;
			this.itemType = itemType;
		}
	}
	
}
