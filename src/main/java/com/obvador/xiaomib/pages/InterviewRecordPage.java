/*
 * Shows a paged list of interview records fetched from the server and opens a detail page for a
 * tapped row. onBuild wires the views and starts the first load; pull-to-refresh, load-more and
 * the network retry view all go through isRecordData, which posts the user id, token and page
 * number. Each reply is handled by onRecordResult under the shared syncObject lock. onRecordResult
 * decodes the reply, fills the shared datalist, updates the InterviewAdapter and the FreshLayout
 * state, and sends the user to LoginPage on error code 2. onPagementResult reloads page one after
 * a successful login.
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
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 面试记录
 */
public class InterviewRecordPage extends PageSingle {
	
	/**
	 * Request code for LoginPage; onPagementResult matches it to reload after sign-in.
	 */
	private static final int REQUEST_LOGIN	             = 1;
	
	FreshLayout freshLayout								= null;
	ListView listView									= null;
	ImageView loadImage									= null;
	LinearLayout netLayout							    = null;
	LinearLayout nullLayout								= null;
	
	InterviewAdapter mAdapter							= null;
	
	HttpSubtask mRequest                                = null;
	List<InterviewObject> datalist                      = null;
	
	/**
	 * Lock shared by isRecordData and both reply callbacks, so replacing mRequest and handling a
	 * reply do not interleave.
	 */
	Object syncObject                                   = null;
	/**
	 * True until the first reply is handled; the loading animation is shown only while it is true.
	 */
	boolean isFirst                                     = true;
	
	/**
	 * Paging starts at page 1. load_page is the page last requested and curr_page the last page
	 * shown successfully; both start at 0, so a first load-more would ask for page 1.
	 */
	int PAGE_FROM                                       = 1;
	int load_page                                       = PAGE_FROM-1;
	int curr_page                                       = PAGE_FROM-1;
	int PAGE_SIZE                                       = 10;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.interview_record_page);
		
		syncObject                                      = new Object();
		
		ImageView appBack								= (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		freshLayout                                     = (FreshLayout)findViewById(R.id.freshLayout);
		listView                                        = (ListView)findViewById(R.id.listView);
		loadImage                                       = (ImageView)findViewById(R.id.loadImage);
		netLayout                                       = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout                                      = (LinearLayout)findViewById(R.id.nullLayout);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes datalist directly, the same list the adapter draws. The
				// loan id, is_loan flag and color code are passed on to InterviewRecordDetails.
				InterviewObject data = datalist.get(position);
				PageIntent intent = new PageIntent(InterviewRecordPage.this, InterviewRecordDetails.class);
				Bundle bundle = new Bundle();
				bundle.putInt("loan_id", data.loan_id);
				bundle.putInt("is_loan", data.is_loan);
				bundle.putInt("color", data.color);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				isRecordData(true);
			}
			@Override
			public void onGetmore() {
				isRecordData(false);
			}
		});
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRecordData(true);
			}
		});
		// The initial load is a refresh, so it requests page PAGE_FROM.
		isRecordData(true);
	}
	
	/*
	 * 获取面试记录
	 */
	private void isRecordData(final boolean refresh) {
		// Without network the retry layout appears, FreshLayout is told that both refresh and
		// get-more ended unsuccessfully, and no request is sent.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			if (isFirst) {
				AnimationDrawable frameAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(frameAnim);
				loadImage.setVisibility(View.VISIBLE);
				frameAnim.start();
			}
			synchronized (syncObject) {
				// A request still held from an earlier call is cancelled before the new one
				// replaces it.
				if (mRequest != null) {
					mRequest.cancle();
				}
				// A refresh asks for page 1; a load-more asks for the page after the last one
				// shown, e.g. curr_page 2 gives load_page 3.
				load_page = refresh ? PAGE_FROM : curr_page+1;
				
				JSONObject json = new JSONObject();							
				final App app = (App)getApplication();
				final UserData user = app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("page", load_page);
					json.put("list_row", PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mRequest = HttpRequest.getInstance().executePost(true, Constants.API_INTERVIEW_RECORD, json, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(final String result) {
						synchronized (syncObject) {
							onRecordResult(result, refresh);
						}
					}
					@Override
					public void onErrorResult(String errer) {
						synchronized (syncObject) {
							// Passing null makes the JSON parse in onRecordResult fail, so the
							// load_exception message is shown.
							onRecordResult(null, refresh);
						}
					}
				});
			}
		} else {
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}

	/*
	 * 面试记录返回结果
	 */
	private void onRecordResult(String result, boolean refresh) {
		if (isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// The reply is handled only when load_page is the first page or directly follows
		// curr_page. Example: with curr_page 2 a load-more requests page 3 and its reply passes;
		// once curr_page becomes 3, another reply for page 3 no longer matches.
		if (load_page == PAGE_FROM || load_page == curr_page+1) {
			int error_code = -1;
			// 保留已加载的列表，加载更多时追加
			if (datalist == null) {
				datalist = new ArrayList<InterviewObject>();
			}
			int count = 0;
			String message = "";
			try {
				// The outer reply carries a safejson string; GatewayUtils.jsonDecrypt turns it
				// into the JSON that holds error_code, message and data.
				JSONObject json = new JSONObject(result);
				String safejson = json.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				json = new JSONObject(safejson);
				error_code = json.getInt("error_code");
				message = json.getString("message");
				// The list is cleared only after a successful reply. A failed refresh keeps the
				// rows already shown.
				if (error_code == 0 && refresh) {
					datalist.clear();
				}
				if (error_code == 0 && RegHelper.getJSONObjectText(json, "data")) {
					JSONArray jsonarray = json.getJSONArray("data");
					count = jsonarray.length();
					for (int index = 0; index < count; index++) {	
						json = jsonarray.getJSONObject(index);
						// is_loan 2 labels the row 白条认证 and any other value 贷款认证; that label is
						// stored as the row's status.
						int is_loan = json.getInt("is_loan");
						datalist.add(new InterviewObject(RegHelper.getJSONInt(json, "loan_id"), RegHelper.getJSONString(json, "realname"), RegHelper.getJSONString(json, "status_translate"), RegHelper.getJSONInt(json, "color"), is_loan, is_loan == 2 ?"白条认证":"贷款认证"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
			}
			// FreshLayout learns whether the load succeeded. It is told that all pages are loaded
			// when a successful page brought fewer than PAGE_SIZE rows, e.g. 7 of 10, or none at
			// all.
			freshLayout.noticeGetmoreDone(error_code == 0);
			freshLayout.noticeRefreshDone(error_code == 0);
			freshLayout.noticeDataAllLoad(error_code == 0 && count < PAGE_SIZE);
			
			if (error_code == 0) {
				nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
				// The adapter is created once; later replies hand it the same list again, which
				// triggers a redraw.
				if (mAdapter == null) {
					mAdapter = new InterviewAdapter(getLayoutInflater(), datalist);
					listView.setAdapter(mAdapter);
				} else {
					mAdapter.setDataList(datalist);
				}
				// curr_page advances only on success, so a failed load-more asks for the same page
				// next time.
				curr_page = load_page;
			} else {
				// Error code 2 clears the stored user token and opens LoginPage for a result; the
				// message is still toasted.
				if (error_code == 2) {
					final App app = (App)getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(InterviewRecordPage.this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		/*
		 * 登录页面回调 
		 */
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			// Only a RESULT_OK reply whose bundle has login set to true triggers a reload from
			// page one.
			if (data != null && data.getBoolean("login")) {
				isRecordData(true);
			}
		}
	}

	/*
	 * 记录
	 */
	class InterviewAdapter extends BaseAdapter {
		
		LayoutInflater inflater    = null;
		List<InterviewObject> datalist = null;
		
		public InterviewAdapter(LayoutInflater inflater, List<InterviewObject> list) {
			this.inflater 	   = inflater;
			this.datalist      = list;
		}

		/**
		 * Keeps the given list by reference and redraws. The page passes its own datalist, so
		 * later clears and appends appear at the next notify.
		 */
		public void setDataList(List<InterviewObject> list) {
			this.datalist = list;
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
				convertView = inflater.inflate(R.layout.item_interview_record, null);
			}
			TextView messageText	    = (TextView)convertView.findViewById(R.id.messageText);
			TextView statusText	        = (TextView)convertView.findViewById(R.id.statusText);
			
			InterviewObject data = datalist.get(position);
			// Color codes 1, 2 and 3 select a hex colour for the translated status; other codes
			// leave the string empty.
			String color = "";
			if(data.color==1){
				color = "47bb60";
			}else if(data.color==2){
				color = "0090f9";
			}else if(data.color==3){
				color = "f5998b";
			}
			// The name is shown in blue, followed in dark text by the status label chosen from
			// is_loan.
			messageText.setText(Html.fromHtml("<font color=#0090f9>"+data.realname+"</font>"+"<font color=#1b1b1b>"+data.status+"</font>"));
			statusText.setText(Html.fromHtml("<font color=#"+color+">"+data.status_translate+"</font>"));
			return convertView;
		}
	}
	
	/*
	 * 记录对象	
	 */
	class InterviewObject {
		
		int loan_id                      = 0;
		String  realname                 = null;
		String  status_translate         = null;
		/**
		 * Holds the label derived from is_loan, not a value read from the reply.
		 */
		String status                    = "";
		int color                        = 0;
		int is_loan                      = 0;

		public InterviewObject(int loan_id, String realname, String status_translate, int color, int is_loan, String status) {
			this.loan_id           = loan_id;
			this.realname          = realname;
			this.status_translate  = status_translate;
			this.color             = color;
			this.is_loan           = is_loan;
			this.status            = status;
		}
	}
}
