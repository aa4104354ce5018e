/*
 * Shows a paged, pull-to-refresh list of jobs from the job-list API and opens a job's details page
 * when a row is tapped. Each refresh, load-more, retry or post-login reload goes through
 * getCompleteDta. It cancels any running request, picks the page to load and posts the user's id
 * and token. The response comes back to onCompleteResult, which decrypts the payload and fills the
 * shared datalist. It then updates the list, the empty and no-network views, and the paging
 * counters. The request handle, the page counters and the list are guarded by syncObject across
 * the request and its callback.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteListPage extends PageSingle{

	/**
	 * Request code for the login page; onPagementResult reloads only for this code.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	FreshLayout freshLayout = null;
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	CompleteAdapter mAdapter = null;
	List<CompleteObject> datalist = null;
	/**
	 * True until the first response arrives, so the loading animation appears only on the first
	 * load and not on later pulls.
	 */
	boolean isFirst = true;
	
	/**
	 * load_page is the page being requested and curr_page is the last page loaded successfully;
	 * both start at 0, one before the first page.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM-1;
	int curr_page = PAGE_FROM-1;
	int PAGE_SIZE = 10;
	
	/**
	 * Handle of the request in flight, cancelled when a new one starts; syncObject is the lock
	 * shared by the request setup and its callbacks.
	 */
	HttpSubtask mRequest;
	Object syncObject;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.complete_list_page);
		datalist = new ArrayList<CompleteObject>();
		syncObject = new Object();
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);
		
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getCompleteDta(true);
			}
			@Override
			public void onGetmore() {
				getCompleteDta(false);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the row's job straight from datalist by position and passes its id to the
				// details page.
				CompleteObject data = datalist.get(position);
				
				PageIntent intent = new PageIntent(CompleteListPage.this, JobsDetailsPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("classId", 3);
				bundle.putInt("id", data.id);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCompleteDta(true);
			}
		});
		
		// Loads page 1 as soon as the page is built.
		getCompleteDta(true);
	}

	private void getCompleteDta(boolean refresh) {
		// The no-network view is shown only while there is no connection; tapping it retries a
		// full refresh.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		
		if(RegHelper.isNetwork(getActivity())){
			if(isFirst){
				AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(drawable);
				loadImage.setVisibility(View.VISIBLE);
				drawable.start();
			}
			
			// Taking the lock before cancelling keeps the previous request's callback from
			// updating the list while the page number is being replaced.
			synchronized (syncObject) {
				if(mRequest!=null){
					mRequest.cancle();
				}
				// A refresh always asks for page 1; load-more asks for the page after the last
				// successful one, e.g. curr_page 2 gives load_page 3.
				load_page = refresh? PAGE_FROM:curr_page+1 ;
				
				JSONObject json = new JSONObject();
				App app = (App) getApplication();
				UserData user = app.getUserToken();
				
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("page", load_page);
					json.put("start", 3);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Both callbacks handle the result under the same lock; the error callback passes
				// null so onCompleteResult reports a load error.
				mRequest = HttpRequest.getInstance().executePost(true,
						Constants.API_JOB_LIST, json,
						new HttpRequest.ResultListener() {
							@Override
							public void onRightResult(String result) {
								synchronized (syncObject) {
									onCompleteResult(result, refresh);
								}
							}
							@Override
							public void onErrorResult(String result) {
								synchronized (syncObject) {
									onCompleteResult(null, refresh);
								} 
							}
						});
			}
		}else{
			// Without a network no request is made, and the refresh and load-more indicators are
			// ended as failed.
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}
	
	/**
	 * Parses one response and updates the list and views; on failure the list and curr_page are
	 * left unchanged, so the next load-more asks for the same page again.
	 */
	private void onCompleteResult(String result, boolean refresh) {
		if (isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// ignore responses that belong to an outdated page request
		if (load_page != PAGE_FROM && load_page != curr_page + 1) {
			return;
		}

		int error_code = -1;
		String message = "";
		int j = 0;
		try {
			JSONObject json = new JSONObject(result);
			// The real payload is a string under "safejson" that is decrypted and then parsed
			// again as JSON.
			String safejson = GatewayUtils.jsonDecrypt(json.getString("safejson"));

			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			
			if (error_code == 0) {
				// Old rows are cleared only after a successful refresh, so a failed refresh keeps
				// the current list on screen.
				if (refresh) {
					datalist.clear();
				}
				if (RegHelper.getJSONObjectText(json, "data")) {
					
					JSONArray newsArray = json.getJSONArray("data");
					j = newsArray.length();
					for (int i = 0; i < j; i++) {
						JSONObject jo = newsArray.getJSONObject(i);
						datalist.add(new CompleteObject(
								RegHelper.getJSONInt(jo, "id"),
								RegHelper.getJSONString(jo, "job_img"),
								RegHelper.getJSONString(jo, "job_title"),
								RegHelper.getJSONString(jo, "release_time"),
								RegHelper.getJSONString(jo, "need_people_number"),
								RegHelper.getJSONString(jo, "up_people_number"),
								RegHelper.getJSONInt(jo, "is_network"),
								RegHelper.getJSONInt(jo, "start")
								));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null result, from the error callback, gives the load-error text; a non-null result
			// that could not be parsed gives the JSON-error text.
			message = getResources().getString(result!=null?R.string.json_exception: R.string.load_exception);
		}

		freshLayout.noticeGetmoreDone(error_code==0);
		freshLayout.noticeRefreshDone(error_code==0);
		// A page shorter than PAGE_SIZE marks the end of the data: 7 rows out of 10 stop further
		// load-more, while exactly 10 rows allow another request.
		freshLayout.noticeDataAllLoad( error_code==0 && j<PAGE_SIZE );
		
		if (error_code == 0) {
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
			
			// The adapter is created on the first success and holds the same list object
			// afterwards, so later updates only need a redraw.
			if(mAdapter == null){
				mAdapter = new CompleteAdapter(getLayoutInflater(),datalist);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.setDataList(datalist);
			}
			// The page counter advances only on success.
			curr_page = load_page;
		}else{
			// Error code 2 clears the stored token and opens the login page; a successful login
			// then triggers a fresh reload.
			if(error_code==2){
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(CompleteListPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads from page 1 only when login returns RESULT_OK and the result bundle has "login"
		// set to true.
		if(REQUEST_LOGIN==requestCode&& Activity.RESULT_OK==resultCode){
			if (data != null && data.getBoolean("login")) {
				getCompleteDta(true);
			}
		}
	}
	
	/**
	 * Adapter that reads rows from the list it is given and inflates a row view only when no view
	 * is passed in for reuse.
	 */
	class CompleteAdapter extends BaseAdapter {
		
		List<CompleteObject> datalist;
		LayoutInflater inflater;
		
		public CompleteAdapter(LayoutInflater inflater, List<CompleteObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void setDataList(List<CompleteObject> datalist){
			this.datalist = datalist;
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_complete_list, null);
			}
			
			ImageView imagePic = (ImageView)convertView.findViewById(R.id.imagePic);
			TextView nameText = (TextView)convertView.findViewById(R.id.nameText);
			TextView statuText = (TextView)convertView.findViewById(R.id.statuText);
			TextView timeText = (TextView)convertView.findViewById(R.id.timeText);
			TextView memberText = (TextView)convertView.findViewById(R.id.memberText);
			ImageView statuImage = (ImageView)convertView.findViewById(R.id.statuImage);
			
			CompleteObject data = datalist.get(position);
			
			ImagePool.getInstance().displayCloudImage(imagePic, data.job_img);
			nameText.setText(data.job_title);
			// Shows the joined count colored, then a slash and the needed count.
			memberText.setText(Html.fromHtml("<font color=#0090f9>"+data.up_people_number+"</font>/"+data.need_people_number));
			// The status icon is shown only when is_network is 1.
			statuImage.setVisibility( data.is_network==1?View.VISIBLE:View.GONE );
			if(data.start==4){
				statuText.setText("已结束");
			}
			if(data.start==3){
				statuText.setText("已取消");
			}
			timeText.setText(data.release_time);
			
			return convertView;
		}
	}
	
	
	
	/**
	 * One job row, built from the fields of one element of the response's "data" array.
	 */
	class CompleteObject {
		
		int id;
		String job_img;
		String job_title;
		String release_time;
		String need_people_number;
		String up_people_number;
		int is_network;
		int start;
		
		public CompleteObject(int id, String job_img, String job_title,
				String release_time, String need_people_number,
				String up_people_number, int is_network, int start) {
			super();
			this.id = id;
			this.job_img = job_img;
			this.job_title = job_title;
			this.release_time = release_time;
			this.need_people_number = need_people_number;
			this.up_people_number = up_people_number;
			this.is_network = is_network;
			this.start = start;
		}
	}
}
