/*
 * Lists the user's loan applications. isRecordData posts the user id and token when online, and
 * onRecordResult decrypts the "safejson" reply and flattens its grouped data into datalist, giving
 * each item its group's title as time. AdvanceAdapter draws that list and shows a group title only
 * on the first row of a run with the same time. Tapping a row opens AdvanceRecordDetails for its
 * loanid. A RESULT_OK from that page, or a successful login after error code 2, reloads the list.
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
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* 贷款申请记录列表
* 
*/
public class AdvanceRecordPage extends PageSingle{
	private static final int REQUEST_LOGIN = 1;
	/**
	 * Request code for the details page; any RESULT_OK from it triggers a reload.
	 */
	private static final int REQUEST_DETAILS = 2;
	
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	
	AdvanceAdapter mAdapter = null;
	/**
	 * Flat rows in server order, replaced on every reply; after a successful reply the adapter is
	 * built on this same list.
	 */
	List<AdvanceObject> datalist = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.advance_record_page);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes datalist directly, which matches the adapter because it has no
				// header rows.
				AdvanceObject order = datalist.get(position);
				
				PageIntent intent = new PageIntent(AdvanceRecordPage.this, AdvanceRecordDetails.class);
				Bundle data = new Bundle();
				data.putInt("loanid", order.loanid);
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_DETAILS);
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isRecordData();
			}
		});
		
		isRecordData();
	}
	
	/**
	 * With no network only the retry panel shows and nothing is sent. Otherwise the loading
	 * animation runs and both callbacks end in onRecordResult; the error callback passes null so
	 * parsing fails and the load-failure message is used.
	 */
	private void isRecordData(){
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(RegHelper.isNetwork(getActivity())){
			AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(anim);
			loadImage.setVisibility(View.VISIBLE);
			anim.start();
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserData user = app.getUserToken();
			
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_PIKUAN_LIST, json, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String jsonStr) {
					onRecordResult(jsonStr);
				}
				@Override
				public void onErrorResult(String jsonStr) {
					onRecordResult(null);
				}
			});
		}
	}
	
	/**
	 * Decrypts the "safejson" string into the real reply, then flattens it: "data" must be an
	 * array of groups, each with a "title" and a "datalist" array. Every inner item becomes one
	 * AdvanceObject tagged with its group title. For example, group A with two items and group B
	 * with one give three rows with times A, A, B. A missing key throws into the catch, which
	 * keeps any error code already read; if that was 0, the rows parsed before the failure are
	 * still shown.
	 */
	private void onRecordResult(String jsonIn){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error = -1;
		String msg = "";
		datalist = new ArrayList<AdvanceObject>();
		
		try {
			JSONObject json = new JSONObject(jsonIn);
			String text = json.getString("safejson");
			text = GatewayUtils.jsonDecrypt(text);
			
			json = new JSONObject(text);
			error = json.getInt("error_code");
			msg = RegHelper.getJSONString(json, "message");
			
			// Unlike the details page, "data" is read with no presence check, so a reply without
			// it goes straight to the catch.
			JSONArray jarray = json.getJSONArray("data");
			int count = jarray.length();
			for(int i = 0; i < count; i++){
				JSONObject child = jarray.getJSONObject(i);
				String time = child.getString("title");
				JSONArray childArr = child.getJSONArray("datalist");
				for(int j = 0; j < childArr.length(); j++){
					child = childArr.getJSONObject(j);
					int loanid = RegHelper.getJSONInt(child, "loanid");
					String title = RegHelper.getJSONString(child, "title");
					int status = RegHelper.getJSONInt(child, "status");
					String statusFormat = RegHelper.getJSONString(child, "status_format");
					AdvanceObject oObj = new AdvanceObject(loanid, title, status, statusFormat, time);
					datalist.add(oObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = getResources().getString(jsonIn == null ? R.string.load_exception : R.string.json_exception);
		}
		
		if(error == 0){
			// The empty-state panel shows only when a successful reply holds no rows.
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			mAdapter = new AdvanceAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else{
			// Error code 2 clears the stored token and opens login for a result; the toast shows
			// for every failure.
			if (error == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(AdvanceRecordPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(msg);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads after login only when the page returns RESULT_OK with a true "login" flag.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				isRecordData();
			}
		}
		// The details page result carries no data, so only the result code decides on a reload.
		if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) {
			isRecordData();
		}
	}
	
	class AdvanceObject{
		int loanid;
		String title;
		int status;
		String status_format;
		String time;
		
		public AdvanceObject(int loanid, String title, int status, String status_format, String time){
			this.loanid = loanid;
			this.title = title;
			this.status = status;
			this.status_format = status_format;
			this.time = time;
		}
	}
	/**
	 * getItem and getItemId return placeholders; the page reads datalist by position instead of
	 * asking the adapter.
	 */
	class AdvanceAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<AdvanceObject> datalist;
		
		public AdvanceAdapter(LayoutInflater inflater, List<AdvanceObject> data){
			this.inflater = inflater;
			this.datalist = data;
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
			// Recycled rows keep their old state, so every visibility and text below is set again
			// on each call.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_advance_record, null);
			}
			
			TextView timeText = (TextView)convertView.findViewById(R.id.timeText);
			TextView messageText = (TextView)convertView.findViewById(R.id.messageText);
			TextView statusText = (TextView)convertView.findViewById(R.id.statusText);
			
			AdvanceObject orObj = datalist.get(position);
			// 同一时间分组只显示一次标题
			if(position == 0){
				timeText.setVisibility(View.VISIBLE);
			}else{
				// Comparing with the previous row hides repeated group titles. For times A, A, B
				// the title shows on rows 0 and 2 only. This works because flattening keeps each
				// group's items next to each other.
				timeText.setVisibility(orObj.time.equals(datalist.get(position - 1).time) ? View.GONE : View.VISIBLE);
			}
			timeText.setText(orObj.time);
			
			// Span tags in the title become font tags so the highlighted part renders in colour.
			messageText.setText(Html.fromHtml(orObj.title.replace("<span>", "<font color=#0090f9>").replace("</span>", "</font>")));
			
			// Statuses 1 to 9 each match exactly one colour group; any other value leaves color
			// empty.
			String color = "";
			if(orObj.status == 2 || orObj.status == 3){
				color = "47bb60";
			}
			if(orObj.status == 5 || orObj.status == 6 || orObj.status == 7 || orObj.status == 9){
				color = "0090f9";
			}
			if(orObj.status == 1 || orObj.status == 4 || orObj.status == 8){
				color = "f5998b";
			}
			statusText.setText(Html.fromHtml("<font color=#" + color + ">" + orObj.status_format + "</font>"));
			return convertView;
		}
	}
}
