/*
 * Shows a paged list of people signed up for the item whose id arrives in the page extras, and
 * lets the user tick some of them and confirm to submit their ids. getEnrolData posts a list
 * request, onEnrolResult(String, boolean) decrypts the "safejson" payload and fills datalist, and
 * EnrolAdapter renders it with a header showing hava_people_num. The enrol button collects ticked
 * ids into employment_user and opens a confirm dialog, whose positive button calls setEnrolData.
 * onEnrolResult(String) then drops the submitted rows and adds their count to the header. When
 * extra "start" is 4, the page hides row checkboxes and the bottom bar.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.obvador.xiaomib.dialog.AssignDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.PromptDialog;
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

public class EnrolDetailsPage extends PageSingle{

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_ADOPT = 2;
	/**
	 * The list request in flight; a new load cancels it so an older page cannot overwrite a newer
	 * one.
	 */
	HttpSubtask mRequest;
	/**
	 * Lock shared by the request setup and the result callbacks, guarding mRequest, load_page and
	 * curr_page.
	 */
	Object syncObject;
	FreshLayout freshLayout=null;
	ListView listView=null;
	List<EnrolObject> datalist=null;
	EnrolAdapter mAdapter=null;
	TextView selectNumber=null;
	ImageView allSelect=null;
	ImageView loadImage=null;
	LinearLayout netLayout=null;
	LinearLayout nullLayout=null;
	AssignDialog assDailog=null;
	PromptDialog proDialog=null;
	LoadingDialog loadDialog=null;
	boolean isFirst=true;
	int PAGE_FROM=1;
	/**
	 * load_page is the page last requested and curr_page the page last applied; both start at 0,
	 * so the first "get more" would ask for page 1.
	 */
	int load_page=PAGE_FROM-1;
	int curr_page=PAGE_FROM-1;
	int PAGE_SIZE=10;
	/**
	 * Filled by the enrol button click and read after the confirm dialog and the submit result, so
	 * they carry the selection across those steps.
	 */
	int adoptNumber=0;
	int hava_people_num=0;
	String employment_user="";
	int id=-1;
	int start=-1;
	
	
	/**
	 * One signed-up person; isSelect is only local tick state and starts false for each row built
	 * from the server.
	 */
	class EnrolObject{
		int id;
		String realname;
		String username;
		String picurl;
		String school_name;
		boolean isSelect;
		
		public EnrolObject(int id,String realname,String username,String picurl,String school_name) {
			this.id=id;
			this.realname=realname;
			this.username=username;
			this.picurl=picurl;
			this.school_name=school_name;
			this.isSelect=false;
		}
	}
	
	class EnrolAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<EnrolObject> datalist;
		
		public EnrolAdapter(LayoutInflater inflater,List<EnrolObject> datalist) {
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void updateListData(List<EnrolObject> datalist) {
			this.datalist=datalist;
			this.notifyDataSetChanged();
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
			View view=convertView;
			if(view==null) view=inflater.inflate(R.layout.item_adopt_details, null);
			View marginLeft=view.findViewById(R.id.marginLeft);
			ImageView imageSelected=(ImageView)view.findViewById(R.id.imageSelected);
			ImageView imagePic=(ImageView)view.findViewById(R.id.imagePic);
			TextView nameText=(TextView)view.findViewById(R.id.nameText);
			TextView schoolText=(TextView)view.findViewById(R.id.schoolText);
			TextView phoneText=(TextView)view.findViewById(R.id.phoneText);
			ImageView imageCall=(ImageView)view.findViewById(R.id.imageCall);
			
			final EnrolObject data=datalist.get(position);
			ImagePool.getInstance().displayCloudImage(imagePic, data.picurl);
			nameText.setText(data.realname);
			schoolText.setText(data.school_name);
			phoneText.setText(data.username);
			// With start 4 the tick box is replaced by a left spacer so rows stay aligned without
			// selection.
			imageSelected.setVisibility(start==4?View.GONE:View.VISIBLE);
			marginLeft.setVisibility(start==4?View.VISIBLE:View.GONE);
			imageSelected.setSelected(data.isSelect);
			imageSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setItemSelect(data);
				}
			});
			imageCall.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
	                // Opens the dialer prefilled with username, which the row also shows as the
	                // phone number.
	                Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+data.username));
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(intent);
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Flips one row, then recounts the whole list so the select-all icon is lit only when every
	 * row is ticked, and updates the counter.
	 */
	private void setItemSelect(EnrolObject data)
	{
		data.isSelect=!data.isSelect;
		mAdapter.notifyDataSetChanged();
		boolean all_selected=true;
		int number=0;
		for (EnrolObject object : datalist) {
			if(!object.isSelect) all_selected=false;
			if(object.isSelect) number++;
		}
		allSelect.setSelected(all_selected);
		this.setIsSelect(number);
	}
	
	TextView enrolNumber=null;
	View headerview=null;
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.enrol_details_page);
		
		assDailog=new AssignDialog(this);
		proDialog=new PromptDialog(this);
		loadDialog=new LoadingDialog(this);
		
		datalist=new ArrayList<EnrolObject>();
		syncObject=new Object();
		
		// Both values come from the launching page; id is sent as "id" in the list and submit
		// requests and passed on to AdoptDetailsPage.
		id=getExtras().getInt("id");
		start=getExtras().getInt("start");
		
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}});
		
		freshLayout=(FreshLayout)findViewById(R.id.freshLayout);
		listView=(ListView)findViewById(R.id.listView);
		LinearLayout bottomView=(LinearLayout)findViewById(R.id.bottomView);
		allSelect=(ImageView)findViewById(R.id.allSelect);
		selectNumber=(TextView)findViewById(R.id.selectNumber);
		Button enrolBttn=(Button)findViewById(R.id.enrolBttn);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		netLayout=(LinearLayout)findViewById(R.id.netLayout);
		nullLayout=(LinearLayout)findViewById(R.id.nullLayout);
		
		bottomView.setVisibility(start==4?View.GONE:View.VISIBLE);
		allSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the new select-all state to every row and sets the counter to the full
				// list size or to 0.
				allSelect.setSelected(!allSelect.isSelected());
				for (EnrolObject data : datalist) {
					data.isSelect=allSelect.isSelected();
				}
				if(mAdapter!=null) mAdapter.updateListData(datalist);
				setIsSelect(allSelect.isSelected()?datalist.size():0);
			}});
		enrolBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isHas=false;
				// Reset before each scan so counts and ids from an earlier click do not
				// accumulate; ids 5 and 9 give "5,9,".
				adoptNumber=0; employment_user="";
				for (EnrolObject data : datalist) {
					if(data.isSelect){
						isHas=true;
						adoptNumber++;
						employment_user+=data.id+",";
					}
				}
				if(isHas)
				{
					assDailog.setTitle("是否确定录用？");
					assDailog.show();
				}
				else
				{
					proDialog.setImagePic(true, R.drawable.ic_statu_cancel);
					proDialog.setMessage("请勾选录用人员", R.color.colorf5998b);
					proDialog.show();
				}
			}});
		
		assDailog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				dialog.hide();
				// Strips the trailing comma, so "5,9," becomes "5,9"; the dialog only opens when
				// at least one row was ticked, so the string is never empty here.
				employment_user=employment_user.substring(0, employment_user.length()-1);
				setEnrolData(id, employment_user);
			}});
		
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getEnrolData(true);
			}
			@Override
			public void onGetmore() {
				getEnrolData(false);
			}});
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getEnrolData(true);
			}});
		// Shows "0" selected before any data arrives, then starts the first load as a refresh.
		this.setIsSelect(0);
		this.getEnrolData(true);
	}
	
	/**
	 * Inflates and attaches the header only once; later calls just update the count text and the
	 * click target.
	 */
	private void addHeaderView(int number)
	{
		if(headerview==null){
			headerview=this.getLayoutInflater().inflate(R.layout.header_enrol_details, null);
			enrolNumber=(TextView)headerview.findViewById(R.id.enrolNumber);
			listView.addHeaderView(headerview);
		}
		enrolNumber.setText(number+"人");
		headerview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent=new PageIntent(EnrolDetailsPage.this, AdoptDetailsPage.class);
				Bundle bundle=new Bundle();
				bundle.putInt("id", id);
				bundle.putInt("start", start);
				intent.setExtras(bundle);
				// AdoptDetailsPage is opened for a result, and onPagementResult reloads the list
				// when it returns RESULT_OK.
				startPagementForResult(intent, REQUEST_ADOPT);
			}});
	}
	
	private void setIsSelect(int number)
	{
		// Html.fromHtml renders the count inside a coloured font span within the fixed text.
		selectNumber.setText(Html.fromHtml("已选<font color=#0090f9>"+number+"</font>人"));
	}
	
	private void getEnrolData(final boolean refresh) {
		// Without a network the retry panel shows and both pull indicators are closed as failed,
		// so the layout stops waiting.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(!RegHelper.isNetwork(getActivity())){
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
			return;
		}
		// The loading animation runs only before the first result; onEnrolResult hides it and
		// clears isFirst.
		if(isFirst){
			AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
		}
		synchronized (syncObject) {
			if(mRequest!=null){
				mRequest.cancle();
			}
			// A refresh restarts at page 1; "get more" asks for the page after the last applied
			// one, e.g. curr_page 2 gives 3.
			load_page=refresh?PAGE_FROM:curr_page+1;
			
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserData user=app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("id", id);
				json.put("page", load_page);
				json.put("start", 0);
			} catch (Exception e) { e.printStackTrace(); }
			mRequest=HttpRequest.getInstance().executePost(true, Constants.API_EMPLOY_LIST, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					synchronized (syncObject) {
						onEnrolResult(response,refresh);
					}
				}
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized (syncObject) {
						onEnrolResult(null,refresh);
					}
				}});
		}
	}
	
	/**
	 * Runs under syncObject, so load_page cannot change between the staleness check and the update
	 * of curr_page.
	 */
	private void onEnrolResult(String response,boolean refresh) {
		if(isFirst){
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst=false;
		}
		// Drops a response that matches neither a refresh nor the next page, for example one from
		// a load that was replaced.
		if(load_page!=PAGE_FROM && load_page!=curr_page+1) return;
		int error_code = -1;
		String message = null;
		int length=0;
		try {
			// The outer JSON only wraps a "safejson" string, which GatewayUtils decrypts into the
			// real reply with error_code, message and data.
			JSONObject json=new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json1=new JSONObject(safejson);
			error_code = json1.getInt("error_code");
			message = RegHelper.getJSONString(json1, "message");
			
			if(error_code==0 && RegHelper.getJSONObjectText(json1, "data")){
				json1 = json1.getJSONObject("data");
				
				hava_people_num=RegHelper.getJSONInt(json1, "hava_people_num");
				
				// Only a refresh clears the list, so "get more" appends after the rows already
				// shown.
				if(refresh) datalist.clear();
				
				if(RegHelper.getJSONObjectText(json1, "signUpInfo")){
					JSONArray array=json1.getJSONArray("signUpInfo");
					length=array.length();
					for (int i=0;i<length; i++) {
						json=array.getJSONObject(i);
						datalist.add(new EnrolObject(RegHelper.getJSONInt(json, "id"),
											RegHelper.getJSONString(json, "realname"),
											RegHelper.getJSONString(json, "username"),
											RegHelper.getJSONString(json, "picurl"),
											RegHelper.getJSONString(json, "school_name")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code=-1;
			// A null response comes from onErrorResult and gets the load-failure text; any parse
			// failure gets the JSON-error text.
			message=getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		freshLayout.noticeGetmoreDone(error_code==0);
		freshLayout.noticeRefreshDone(error_code==0);
		// A page with fewer than PAGE_SIZE rows marks the end, e.g. 7 rows stops further "get
		// more".
		freshLayout.noticeDataAllLoad(error_code==0 && length<PAGE_SIZE);
		if(error_code==0){
			allSelect.setSelected(false);
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
			addHeaderView(hava_people_num);
			if(mAdapter==null){
				mAdapter=new EnrolAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			}else mAdapter.updateListData(datalist);
			// curr_page advances only on success, so a failed "get more" asks for the same page
			// again.
			curr_page=load_page;
		}else{
			// Error code 2 clears the stored token and opens the login page for a result; a
			// successful login reloads via onPagementResult.
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent=new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * Posts the comma-joined ids with "start" 1; the loading dialog stays up until
	 * onEnrolResult(String) runs.
	 */
	private void setEnrolData(int id,String employment_user)
	{
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		JSONObject json=new JSONObject();
		App app=(App)getApplication();
		UserData user=app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("id", id);
			json.put("employment_user", employment_user);
			json.put("start", 1);
		} catch (Exception e) { e.printStackTrace(); }
		HttpRequest.getInstance().executePost(true, Constants.API_EMPLOY_CANCEL, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onEnrolResult(response);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onEnrolResult(null);
			}});
	}
	
	private void onEnrolResult(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message = null;
		try {
			JSONObject json=new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code=-1;
			message=getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
		}
		if(error_code==0){
			employment_user="";
			// Adds the submitted count to the header total in place, so hava_people_num stays
			// current without reloading.
			addHeaderView(hava_people_num+=adoptNumber);
			adoptNumber=0;
			setIsSelect(0);
			allSelect.setSelected(false);
			
			EnrolObject data;
			// Walks backwards so removing a row does not shift rows that are still to be visited.
			for(int i=datalist.size()-1;i>=0;i--)
			{
				data=datalist.get(i);
				if(data.isSelect) datalist.remove(data);
			}
			mAdapter.updateListData(datalist);
			
			nullLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
		}else{
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent=new PageIntent(this, LoginPage.class);
				// Unlike the list path, login is opened without a result request, so the list is
				// not reloaded after signing in.
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the login page returns RESULT_OK with "login" true; a missing bundle
		// is ignored.
		if(requestCode==REQUEST_LOGIN && resultCode==Activity.RESULT_OK && data!=null){
			boolean login=data.getBoolean("login");
			if(login) getEnrolData(true);
		}
		if(requestCode==REQUEST_ADOPT && resultCode==Activity.RESULT_OK){
			getEnrolData(true);
		}
	}
}
