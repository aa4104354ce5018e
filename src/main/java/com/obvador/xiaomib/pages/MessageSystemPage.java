/*
 * Shows a paged list of system messages, lets the user mark one or all of them read or delete one,
 * and acts on a tapped item by opening a web page or closing with a result. onBuild wires the
 * views and starts the first load. getSyatemData posts a request for page load_page, and
 * onSystemResult decrypts the reply, fills the shared datalist and advances curr_page on success.
 * setMessageStatus posts a status change, and onStatusResult applies it to datalist and sets
 * isChanged so that onClose returns a "changed" result. On error code 2 both result handlers clear
 * the stored user token and open LoginPage, and only a successful login started from the list load
 * triggers a reload through onPagementResult.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.widget.SwipeListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSystemPage extends PageSingle {
	
	/**
	 * Request code for the LoginPage opened by onSystemResult; onPagementResult matches it to
	 * reload the list.
	 */
	private final static int REQUEST_LOGIN = 1;

	FreshLayout freshLayout = null;
	SwipeListView listView = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	SystemAdapter mAdapter = null;
	/**
	 * The adapter receives this same list instance, so clearing and appending here changes what
	 * the list view shows once the adapter is notified.
	 */
	List<SystemObject> datalist = null;
	LoadingDialog loadDialog = null;
	HttpSubtask mRequest;
	/**
	 * Lock held both while a list request is started and while its reply is handled, so a reply
	 * cannot be processed halfway through a new request being set up.
	 */
	Object syncObject;
	/**
	 * Set only after a successful status change; onClose turns it into a "changed" result for the
	 * caller.
	 */
	boolean isChanged = false;
	/**
	 * The full-page loading animation is shown only until the first list reply arrives, whether
	 * that reply succeeds or fails.
	 */
	boolean isFirst = true;
	/**
	 * Pages are numbered from 1, and both load_page and curr_page start at 0, meaning no page is
	 * loaded yet; for example, a refresh requests page 1, success sets curr_page to 1, and the
	 * next load-more requests page 2.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.message_system_page);
		datalist = new ArrayList<MessageSystemPage.SystemObject>();
		syncObject = new Object();
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		TextView hasRead = (TextView)findViewById(R.id.hasRead);
		hasRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No single message is passed because status 3 is sent with msgid "all".
				setMessageStatus(null,1,3);//1: 系统消息，3:全部已读
			}
		});
		
		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		listView = (SwipeListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getSyatemData(true);
			}
			@Override
			public void onGetmore() {
				getSyatemData(false);
			}
		});
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSyatemData(true);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				App app = (App)getApplication();
				UserData user = app.getUserToken();
				final SystemObject data = datalist.get(position);
				// topage 1 opens pageurl in a web page; when the message needs login and no token
				// is stored, LoginPage is opened instead and nothing is reopened afterwards.
				if(data.topage==1){
					if(data.isneedlogin==1&&user==null){
						startPagement(new PageIntent(MessageSystemPage.this, LoginPage.class));
						return;
					}
					PageIntent intent = new PageIntent(MessageSystemPage.this,WebViewPage.class);
					Bundle extras = new Bundle();
					extras.putString("title", data.title);
					// The credentials are appended with "&", so the link carries them as query
					// parameters only when pageurl already contains a query string.
					String url = data.isneedlogin==1?data.pageurl+"&userid="+user.getUserid()+"&token="+user.getToken():data.pageurl;
					extras.putString("url", url);
					intent.setExtras(extras);
					startPagement(intent);
				}else if(data.topage==13){
					Bundle extras = new Bundle();
					extras.putBoolean("rush", true);
					setResult(Activity.RESULT_OK, extras);
					isChanged = false; // 否则onClose会把结果换成changed
					close();
				}else if(data.topage==14){
					Bundle extras = new Bundle();
					extras.putBoolean("interview", true);
					setResult(Activity.RESULT_OK, extras);
					isChanged = false; // 否则onClose会把结果换成changed
					close();
				}
			}
		});
		
		getSyatemData(true);
	}

	@Override
	public void onClose() {
		super.onClose();
		if(isChanged){
			Bundle extras = new Bundle();
			extras.putBoolean("changed", true);
			setResult(Activity.RESULT_OK, extras);
		}
	}

	private void getSyatemData(final boolean refresh){
		// When offline, the retry layout is shown and both refresh and load-more are reported as
		// finished, so FreshLayout stops whichever indicator it was showing.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(!RegHelper.isNetwork(getActivity())){
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
			return;
		}
		if(isFirst){
			AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
		}
		synchronized (syncObject) {
			// Calls cancle on any earlier list request before starting this one.
			if(mRequest!=null) mRequest.cancle();
			// A refresh always asks for the first page, and load-more asks for the page after the
			// last applied one; for example, curr_page 2 gives load_page 3.
			load_page = refresh?PAGE_FROM:curr_page+1;
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// tag 1 selects system messages, matching the tag sent when changing message
				// status.
				json.put("tag", 1);
				json.put("p", load_page);
				json.put("list_row", PAGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRequest = HttpRequest.getInstance().executePost(true, Constants.API_MESSAGE_LIST, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					// Taking the lock here makes the reply wait while a newer request is being set
					// up in getSyatemData.
					synchronized (syncObject) {
						onSystemResult(response, refresh);
					}
				}
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized (syncObject) {
						onSystemResult(null, refresh);
					}
				}
			});
		}
	}
	private void onSystemResult(String response,final boolean refresh){
		if(isFirst){
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// ignore responses for pages that are no longer expected
		if(!(load_page==PAGE_FROM||load_page==curr_page+1)) return;
		// error_code starts at -1, so any reply that cannot be parsed counts as a failure.
		int error_code = -1;
		String message = "";
		int length = 0;
		try {
			// The reply wraps an encrypted payload under "safejson", which is decrypted and parsed
			// again; a null response from the error callback fails here and reaches the catch,
			// which then picks the load_exception message.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if(error_code==0){
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					// Old items are cleared only after a successful refresh reply that contains
					// data, so a failed refresh keeps the list as it was.
					if(refresh)	datalist.clear();
					if(RegHelper.getJSONObjectText(json, "datalist")){
						JSONArray array = json.getJSONArray("datalist");
						length = array.length();
						for(int i = 0 ;i<length;i++){
							json = array.getJSONObject(i);
							datalist.add(new SystemObject(
									RegHelper.getJSONInt(json, "id"), 
									RegHelper.getJSONString(json, "title"), 
									RegHelper.getJSONString(json, "content"), 
									RegHelper.getJSONString(json, "datetime"), 
									RegHelper.getJSONInt(json, "topage"), 
									RegHelper.getJSONString(json, "pageurl"), 
									RegHelper.getJSONInt(json, "status"), 
									RegHelper.getJSONInt(json, "guanlianid"), 
									RegHelper.getJSONInt(json, "secondid"), 
									RegHelper.getJSONInt(json, "isneedlogin")));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		freshLayout.noticeGetmoreDone(error_code==0?true:false);
		freshLayout.noticeRefreshDone(error_code==0?true:false);
		// A page shorter than PAGE_SIZE marks the end of the list; for example, 7 items with a
		// PAGE_SIZE of 10 stops further load-more, and so does an empty page.
		freshLayout.noticeDataAllLoad(error_code==0&&length<PAGE_SIZE);
		if(error_code==0){
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
			if(mAdapter==null){
				mAdapter = new SystemAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.setDataList(datalist);
			}
			// curr_page advances only on success, so a failed load-more asks for the same page
			// again next time.
			curr_page = load_page;
		}else{
			// Error code 2 is handled as an expired login: the token is cleared and LoginPage is
			// opened for a result, so a successful login reloads the list.
			if(error_code==2){
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	/**
	 * status 1 marks a message read and 2 deletes it; 3 means all read and is sent as msgid "all"
	 * with status 1, while onStatusResult uses it to mark every local item read.
	 */
	private void setMessageStatus(final SystemObject object,final int tag,final int status){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("msgid", status==3?"all":object.id);
				json.put("tag", tag);//1:系统消息
				json.put("status",status==3?1:status);//1:未读改成已读，2：删除
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_MESSAGE_STATUS, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onStatusResult(response,object,status);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onStatusResult(null,object,status);
				}
			});
		}
	}
	private void onStatusResult(String response,SystemObject object,int status){
		// The dialog is hidden first, whatever the outcome.
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		if(error_code==0){
			isChanged = true;
			// Items are matched by reference to the tapped object, so if a refresh has replaced
			// the list in the meantime, no local item changes.
			if(status==1)
				for(SystemObject data:datalist) 
					if(data==object) data.status = 1;
			if(status==2) datalist.remove(object);
			if(status==3)
				for(SystemObject data:datalist) data.status = 1;
			// mAdapter is still null when no list load has succeeded yet.
			if(mAdapter!=null) mAdapter.setDataList(datalist);
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
		}else{
			// Here LoginPage is opened without a request code, so logging in does not reload the
			// list or repeat the status change.
			if(error_code==2){
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * Row adapter over the page's message list, with a read button and a delete button on each
	 * row.
	 */
	class SystemAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<SystemObject> datalist;
		
		public SystemAdapter(LayoutInflater inflater,List<SystemObject> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void setDataList(List<SystemObject> datalist) {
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
			// Rows are recycled, so the click listeners are set again on every call to act on the
			// item now at this position.
			if(convertView==null) convertView = inflater.inflate(R.layout.item_message_system, null);
			TextView systemName = (TextView)convertView.findViewById(R.id.systemName);
			ImageView statuImage = (ImageView)convertView.findViewById(R.id.statuImage);
			Button readBtn = (Button)convertView.findViewById(R.id.readBtn);
			Button deleteBtn = (Button)convertView.findViewById(R.id.deleteBtn);
			
			final SystemObject data = datalist.get(position);
			// status 1 means read, which hides the read button; the unread marker is shown only
			// for status 0.
			readBtn.setVisibility(data.status==1?View.GONE:View.VISIBLE);
			systemName.setText(data.title);
			statuImage.setVisibility(data.status!=0?View.GONE:View.VISIBLE);
			
			readBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setMessageStatus(data, 1, 1);
				}
			});		
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setMessageStatus(data, 1, 2);
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * One message as parsed from a "datalist" entry in the list reply; status is changed in place
	 * after a successful mark-read.
	 */
	class SystemObject{
		int id;
		String title;
		String content;
		String datetime;
		int topage;
		String pageurl;
		int status;
		int guanlianid;
		int secondid;
		int isneedlogin;
		
		public SystemObject(int id, String title, String content,
				String datetime, int topage, String pageurl, int status,
				int guanlianid, int secondid, int isneedlogin) {
			super();
			this.id = id;
			this.title = title;
			this.content = content;
			this.datetime = datetime;
			this.topage = topage;
			this.pageurl = pageurl;
			this.status = status;
			this.guanlianid = guanlianid;
			this.secondid = secondid;
			this.isneedlogin = isneedlogin;
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The list reloads from the first page only when LoginPage returns OK with "login" set to
		// true.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK&&data!=null){
			boolean success = data.getBoolean("login");
			if(success) getSyatemData(true);
		}
	}
	
	
}
