/*
 * Loads the list of part-time job types from the server and lets the user pick one. onBuild reads
 * the isPart flag from the extras and calls getIssueData, which posts an empty request.
 * onIssueResult decodes the reply into a fresh list and a new IssueAdapter. Tapping a row goes
 * through setItemClick, which marks it selected and then either returns the choice to the caller
 * or opens IssuePartTimePage. onPagementResult reloads after a successful login and closes this
 * page when the publish page reports status 1.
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
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 发布页面
 */
public class IssuePage extends PageSingle {
	
	/**
	 * Request codes for LoginPage and IssuePartTimePage; onPagementResult tells the two replies
	 * apart by them.
	 */
	private static final int REQUEST_LOGIN	                   = 1;
	private static final int REQUEST_ISSUE	                   = 2;
	
	
	
	ListView listView									= null;
	ImageView loadImage									= null;
	LinearLayout netLayout							     	= null;
	LinearLayout nullLayout								= null;
	
	IssueAdapter mAdapter								= null;
	List<IssueObject> datalist                          = null;
	/**
	 * Set from the isPart extra; it decides whether a chosen type goes back to the caller or opens
	 * the publish page.
	 */
	boolean isPart                                      = false;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.issue_page);
		
		Bundle bundle = getExtras();
		if (bundle != null) {
			isPart   = bundle.getBoolean("isPart");
		}
		
		ImageView appBack								= (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		listView                                        = (ListView)findViewById(R.id.listView);
		loadImage                                       = (ImageView)findViewById(R.id.loadImage);
		netLayout                                       = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout                                      = (LinearLayout)findViewById(R.id.nullLayout);
		
		// Tapping the no-network view retries the load.
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIssueData();
			}
		});
		getIssueData();
	}
	
	/*
	 * 获取发布数据
	 */
	private void getIssueData() {
		// The loading animation shows on every attempt made with network. Without network only the
		// retry view appears and no request is sent.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			AnimationDrawable frameAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(frameAnim);
			loadImage.setVisibility(View.VISIBLE);
			frameAnim.start();
			
			JSONObject json = new JSONObject();
			// The request body is an empty JSON object, and the returned handle is not kept.
			HttpRequest.getInstance().executePost(true, Constants.API_JOB_TYPE, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onIssueResult(result);
				}
				@Override
				public void onErrorResult(String error) {
					// Passing null makes the parse in onIssueResult fail, which then shows
					// load_exception.
					onIssueResult(null);
				}
			});
		}
	}
	/*
	 * 接收发布数据返回值
	 */
	private void onIssueResult(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// Each reply replaces the list instead of appending to it, so any earlier selection is
		// dropped.
		datalist = new ArrayList<IssueObject>();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if (error_code == 0 && RegHelper.getJSONObjectText(json, "data")) {
				// Job types sit under data.jobType, each with an id and type_name. When data or
				// jobType is absent the list stays empty and nullLayout is shown.
				json = json.getJSONObject("data");
				if(RegHelper.getJSONObjectText(json, "jobType")){
					JSONArray jsonarray = json.getJSONArray("jobType");
					int count = jsonarray.length();
					for (int i = 0; i < count; i++) {
						json = jsonarray.getJSONObject(i);
						datalist.add(new IssueObject(RegHelper.getJSONInt(json, "id"), RegHelper.getJSONString(json, "type_name")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reset to -1 so that a reply whose error_code read as 0 but failed later is still
			// treated as an error.
			error_code = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			// A new adapter holding the new list is built for each reply.
			mAdapter = new IssueAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Error code 2 clears the stored user token and opens LoginPage for a result before
			// the message is toasted.
			if (error_code == 2) {
				final App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(IssuePage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/*
	 * 页面回调
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		/*
		 * 登录页面回调 
		 */
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				getIssueData();
			}
		}
		/*
		 * 兼职发布页面回调 
		 */
		if (requestCode == REQUEST_ISSUE && resultCode == Activity.RESULT_OK) {
			// Status 1 from the publish page closes this page as well.
			if (data != null && data.getInt("status") == 1) {
				close();
			}
		}
	}
	
	/*
	 * 选择item
	 */
	private void setItemClick(IssueObject data) {
		// Only the tapped object, compared by identity, ends up selected; the adapter then redraws
		// to show it.
		for (IssueObject object : datalist) {
			object.isSelect = data == object;
		}
		mAdapter.updateListData(datalist);
		
		// When opened with isPart, the chosen type is returned to the caller with RESULT_OK and
		// this page closes. Otherwise the part-time publish page opens with the same values.
		if(isPart){
			Bundle bundle = new Bundle();
			bundle.putInt("job_type", data.id);
			bundle.putString("statu", data.type_name);
			setResult(Activity.RESULT_OK,bundle); 
			close();
		}else{
			PageIntent intent = new PageIntent(IssuePage.this, IssuePartTimePage.class);
			Bundle bundle = new Bundle();
			bundle.putInt("job_type", data.id);
			bundle.putString("statu", data.type_name);
			intent.setExtras(bundle);
			startPagementForResult(intent, REQUEST_ISSUE);
		}
		
	}

	/*
	 * 兼职类型适配器
	 */
	class IssueAdapter extends BaseAdapter {
		
		LayoutInflater inflater    = null;
		List<IssueObject> datalist = null;
		
		public IssueAdapter(LayoutInflater inflater, List<IssueObject> list) {
			this.inflater 	   = inflater;
			this.datalist      = list;
		}
		public void updateListData(List<IssueObject> list) {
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
				convertView = inflater.inflate(R.layout.item_issue_page, null);
			}
			TextView itemText	= (TextView)convertView.findViewById(R.id.itemText);
			
			final IssueObject data = datalist.get(position);
			itemText.setText(data.type_name);
			itemText.setSelected(data.isSelect);
			// The click is set on the text view rather than through the list, and it calls
			// setItemClick with this row's object; a reused view gets a new listener on each bind.
			itemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setItemClick(data);
				}
			});
			return convertView;
		}
	}
	
	/*
	 * 兼职类型对象
	 */
	class IssueObject {
		
		int id                         = 0;
		String type_name               = null;
		/**
		 * Changed only by setItemClick; new objects start unselected.
		 */
		boolean isSelect               = false;
		
		public IssueObject(int id, String type_name) {
			this.id        = id;
			this.type_name = type_name;
			this.isSelect  = false;
		}
	}
}
