/*
 * Lists the signed-in user's organizations and opens one when it is tapped. onBuild wires the back
 * button, the list click and the offline retry layout, then getGroupData posts the user id and
 * token. onGroupResult decrypts the "safejson" reply, turns each entry of the data array into a
 * GroupObject and shows the entries through GroupAdapter. Tapping a row starts GroupChildPage with
 * that organization's id and name. Error code 2 clears the stored token and opens LoginPage for a
 * result, and onPagementResult reloads once that login reports success.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMyPage extends PageSingle {
	private static final int REQUEST_LOGIN = 1;
	
	ListView listview = null;
	GroupAdapter mAdapter = null;
	List<GroupObject> datalist = null;
	
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	
	LoadingDialog loadDialog = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.group_my_page);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				close();
			}
		});
		
		listview = (ListView) findViewById(R.id.listview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The extras keys "id" and "title" are the ones GroupChildPage reads in its
				// onBuild, and the name becomes that page's title.
				GroupObject data = datalist.get(position);
				
				PageIntent intent = new PageIntent(
						GroupMyPage.this, GroupChildPage.class);
				Bundle extras = new Bundle();
				extras.putInt("id", data.id);
				extras.putString("title", data.organization_name);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getGroupData();
			}
		});
		
		getGroupData();
	}

	private void getGroupData() {
		// Offline, the retry layout is shown and no request is sent; online, it is hidden before
		// loading starts.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())? View.GONE : View.VISIBLE);
		if (!RegHelper.isNetwork(getActivity())) return;
		
		AnimationDrawable imgDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(imgDraw);
		loadImage.setVisibility(View.VISIBLE);
		imgDraw.start();
		
		JSONObject jsonParm = new JSONObject();
		App app = (App)getApplication();
		UserData userData = app.getUserToken();
		try {
			jsonParm.put("userid", userData.getUserid());
			jsonParm.put("token", userData.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both outcomes reach onGroupResult; a failed request passes null, which the catch reports
		// as load_exception.
		HttpRequest.getInstance().executePost(true, 
				Constants.API_GROUP_LIST, jsonParm, 
				new HttpRequest.ResultListener() {
					public void onRightResult(String json) {
						onGroupResult(json);
					}
					public void onErrorResult(String err) {
						onGroupResult(null);
					}
				});
	}
	
	private void onGroupResult(String json) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String err_msg = "";
		// A new list per response; rows are collected here and handed to a new adapter only when
		// error_code is 0.
		datalist = new ArrayList<GroupObject>();
		try {
			JSONObject jsonUpper = new JSONObject(json);
			String safejson = jsonUpper.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			JSONObject jsonRoot = new JSONObject(safejson);
			error_code = jsonRoot.getInt("error_code");
			err_msg = RegHelper.getJSONString(jsonRoot, "message");
			
			// Here data is an array of organizations, unlike the object that GroupChildPage reads.
			if (error_code == 0 && RegHelper.getJSONObjectText(jsonRoot, "data")) {
				JSONArray jsonList = jsonRoot.getJSONArray("data");
				int size = jsonList.length();
				for (int i=0;i<size;i++) {
					JSONObject jsonChild = jsonList.getJSONObject(i);
					int id = RegHelper.getJSONInt(jsonChild, "id");
					String organization_name = RegHelper.getJSONString(jsonChild, "organization_name");
					int person = RegHelper.getJSONInt(jsonChild, "person");
					datalist.add(new GroupObject(id, organization_name, person));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			err_msg = getResources().getString(json == null? 
					R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			// An empty array still counts as success and shows nullLayout.
			nullLayout.setVisibility(datalist.size() > 0? View.GONE : View.VISIBLE);
			mAdapter = new GroupAdapter(getLayoutInflater(), datalist);
			listview.setAdapter(mAdapter);
		} else {
			// Error code 2 is handled as an expired token: the token is cleared and login is
			// opened for a result, so a successful sign-in reloads this list.
			if (error_code == 2) {
				// Token失效
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(err_msg);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// Reloads only when login returned RESULT_OK with a true "login" flag.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (bundle != null && bundle.getBoolean("login")) {
				getGroupData();
			}
		}
	}
	
	class GroupAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<GroupObject> datalist = null;
		
		public GroupAdapter(LayoutInflater inflater, List<GroupObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateListData(List<GroupObject> datalist) {
			this.datalist = datalist;
			this.notifyDataSetChanged();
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
			return position;
		}
		
		/**
		 * Each row shows only the organization name, and convertView is reused whenever the list
		 * supplies one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_group_my, null);
			}
			
			TextView groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
			
			GroupObject data = datalist.get(position);
			groupTitle.setText(data.organization_name);
			
			return convertView;
		}
	}
	
	/**
	 * One organization entry; id and organization_name feed the extras of the child page.
	 */
	class GroupObject {
		int id;
		String organization_name;
		int person;
		
		public GroupObject(int id, String organization_name, int person) {
			this.id = id;
			this.organization_name = organization_name;
			this.person = person;
		}
	}
}
