/*
 * Shows the details of one loan, chosen by the loanid extra: the student, their contacts,
 * repayment figures and order data. onBuild binds the views and click handlers, then calls
 * isDetailsDta, which posts userid, token and loanid and routes both success and failure to
 * onDetailsResult. onDetailsResult decrypts the safejson reply, fills the views, and stores
 * stuData, idCrdlist, contactlist, hetong_url and auditor_phone. The click handlers read those
 * fields later, when tapped. Error code 2 clears the saved token and opens the login page; a
 * successful login comes back through onPagementResult and reloads the details.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.ContactObject;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.StudentObject;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChaseDetailsPage extends PageSingle {
	
	TextView nameText=null;
	TextView schoolText=null;
	TextView idCardText=null;
	
	TextView phone1Text=null;
	ImageView call1Bttn=null;
	TextView phone3Text=null;
	ImageView call3Bttn=null;
	
	TextView appliedMoney=null;
	TextView appliedMessage=null;
	
	TextView applyMoney=null;
	TextView applyMessage=null;
	
	TextView applyTime=null;
	TextView appliedTime=null;
	TextView penaltyText=null;
	TextView penaltyMessage=null;
	TextView totalMoney=null;
	
	TextView orderNumber=null;
	TextView applyOrderTime=null;
	TextView provisionOrderTime=null;
	TextView provisionPeople=null;
	ImageView provisionCall=null;
	ImageView loadImage=null;
	
	LinearLayout netLayout=null;
	
	/**
	 * Replaced in onBuild by the "loanid" extra, which Bundle.getInt reads as 0 when the key is
	 * absent.
	 */
	int loanid=-1;
	
	List<String> sCardlist=null;
	/**
	 * Starts empty so the id card page can be opened before any load. onDetailsResult replaces it
	 * with a new list, and the click handler reads the field when tapped, so it always sends the
	 * latest list.
	 */
	ArrayList<String> idCrdlist=new ArrayList<String>();
	List<ContactObject> contactlist=null;
	
	/**
	 * Empty until a successful load sets it from loaninfo; the payment frame opens it in
	 * WebViewPage.
	 */
	String hetong_url="";
	
	LoadingDialog loadDialog=null;
	/**
	 * Null until a successful load, so the school frame passes null if it is tapped earlier.
	 */
	StudentObject stuData=null;
	
	/**
	 * Filled from orderinfo on success; the provision call button dials it, and before that it
	 * dials an empty number.
	 */
	String auditor_phone="";
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.chase_details_page);
		
		loadDialog=new LoadingDialog(this);
		loanid=getExtras().getInt("loanid");
		
		
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout schoolFrame=(FrameLayout)findViewById(R.id.schoolFrame);
		nameText=(TextView)findViewById(R.id.nameText);
		schoolText=(TextView)findViewById(R.id.schoolText);
		FrameLayout idCardFrame=(FrameLayout)findViewById(R.id.idCardFrame);
		idCardText=(TextView)findViewById(R.id.idCardText);
		phone1Text=(TextView)findViewById(R.id.phone1Text);
		call1Bttn=(ImageView)findViewById(R.id.call1Bttn);
		phone3Text=(TextView)findViewById(R.id.phone3Text);
		call3Bttn=(ImageView)findViewById(R.id.call3Bttn);
		appliedMoney=(TextView)findViewById(R.id.appliedMoney);
		appliedMessage=(TextView)findViewById(R.id.appliedMessage);
		applyMoney=(TextView)findViewById(R.id.applyMoney);
		applyMessage=(TextView)findViewById(R.id.applyMessage);
		applyTime=(TextView)findViewById(R.id.applyTime);
		appliedTime=(TextView)findViewById(R.id.appliedTime);
		FrameLayout paymentFrame=(FrameLayout)findViewById(R.id.paymentFrame);
		penaltyText=(TextView)findViewById(R.id.penaltyText);
		penaltyMessage=(TextView)findViewById(R.id.penaltyMessage);
		totalMoney=(TextView)findViewById(R.id.totalMoney);
		orderNumber=(TextView)findViewById(R.id.orderNumber);
		applyOrderTime=(TextView)findViewById(R.id.applyOrderTime);
		provisionOrderTime=(TextView)findViewById(R.id.provisionOrderTime);
		provisionPeople=(TextView)findViewById(R.id.provisionPeople);
		provisionCall=(ImageView)findViewById(R.id.provisionCall);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		netLayout=(LinearLayout)findViewById(R.id.netLayout);
		
		
		schoolFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent=new PageIntent(ChaseDetailsPage.this,LockMemberMessage.class);
				Bundle extras=new Bundle();
				extras.putParcelable("studata", stuData);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		idCardFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent=new PageIntent(ChaseDetailsPage.this,IdCardPage.class);
				Bundle extras=new Bundle();
				extras.putStringArrayList("idcardlist",idCrdlist);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		// the parent row shows the second contact
		call1Bttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check guarantees that index 1 exists; contactlist is rebuilt by each details
				// result.
				if(contactlist.size()>=2) {
					Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+contactlist.get(1).phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		// the emergency contact row shows the first contact
		call3Bttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(contactlist.size()>=1) {
					Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+contactlist.get(0).phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		
		paymentFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent=new PageIntent(ChaseDetailsPage.this,WebViewPage.class);
				Bundle extras=new Bundle();
				extras.putString("title", "还款规则");
				extras.putString("url", hetong_url);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		
		provisionCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Unlike the contact buttons, this one does no check and dials whatever
				// auditor_phone holds.
				Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+auditor_phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the no-network bar retries the whole load.
				isDetailsDta();
			}
		});
		
		// The first load runs when the page is built; later loads come from the retry bar or after
		// a login.
		isDetailsDta();
	}
	
	private void isDetailsDta() {
		// The bar is visible only while offline, and the request below is sent only while online,
		// so each call does exactly one of the two.
		if(!RegHelper.isNetwork(getActivity())) {
			netLayout.setVisibility(View.VISIBLE);
		}else {
			netLayout.setVisibility(View.GONE);
		}
		
		if(RegHelper.isNetwork(getActivity())) {
			// The spinner started here is cleared by onDetailsResult on both the success and the
			// error path.
			AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
			
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserData user=app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("loanid", loanid);
			}catch(Exception e) {
				// A failed put is only logged, and the request is still sent with whatever fields
				// were set.
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true
				, Constants.API_CHASE_DETAILS
				, json
				, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onDetailsResult(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onDetailsResult(null);
					}
				});
		}
	}
	
	/**
	 * Every field starts as an empty string, so a key missing from the reply shows as blank text
	 * rather than failing.
	 */
	private void onDetailsResult(String response) {// 结果
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// error_code starts at -1, so a reply that cannot be parsed goes to the toast branch,
		// never to the login branch.
		boolean isRight=false;
		int error_code=-1;
		String message="";
		
		// The lists are rebuilt on every result, so a retry does not append to the contacts or
		// photos of an earlier load.
		sCardlist=new ArrayList<String>();
		idCrdlist=new ArrayList<String>();
		contactlist=new ArrayList<ContactObject>();
		
		String realname="";
		String phone="";
		String schoolname="";
		String entryyear="";
		String dormitory="";
		String area="";
		String studentcard="";
		String idcardphoto1="";
		String idcardphoto2="";
		
		String hadpayamount="";
		String hadpayamount_txt="";
		String nopayamount="";
		String nopayamount_txt="";
		String lately_paydate="";
		String final_paydate="";
		String faxiamount="";
		String faxiamount_txt="";
		String havepay="";
		String applytime="";
		String auditortime="";
		String auditor="";
		
		try {
			// A null response, which is what the error callback passes, makes this constructor
			// throw, and the catch then picks load_exception instead of json_exception.
			JSONObject json=new JSONObject(response);
			String safejson=GatewayUtils.jsonDecrypt(json.getString("safejson"));
			JSONObject jsondata=new JSONObject(safejson);
			error_code=jsondata.getInt("error_code");
			message=RegHelper.getJSONString(jsondata, "message");
			
			if(error_code==0) {
				isRight=true;
				// The nested student, loaninfo and orderinfo objects are read only when
				// RegHelper.getJSONObjectText accepts the data key; otherwise the page is shown
				// with all fields empty.
				if(RegHelper.getJSONObjectText(jsondata, "data")) {
					jsondata=jsondata.getJSONObject("data");
					jsondata.getInt("loanid");
					JSONObject jsonChild=jsondata.getJSONObject("student");
					realname=RegHelper.getJSONString(jsonChild, "realname");
					phone=RegHelper.getJSONString(jsonChild, "phone");
					schoolname=RegHelper.getJSONString(jsonChild, "schoolname");
					entryyear=RegHelper.getJSONString(jsonChild, "entryyear");
					dormitory=RegHelper.getJSONString(jsonChild, "dormitory");
					area=RegHelper.getJSONString(jsonChild, "area");
					studentcard=RegHelper.getJSONString(jsonChild, "studentcard");
					idcardphoto1=RegHelper.getJSONString(jsonChild, "idcardphoto1");
					idcardphoto2=RegHelper.getJSONString(jsonChild, "idcardphoto2");
					// Contacts keep the server's order; the display code below gives index 0 to
					// the emergency row and index 1 to the parent row.
					if(RegHelper.getJSONObjectText(jsondata, "othercontact")) {
						JSONArray jsArray=jsondata.getJSONArray("othercontact");
						int lenr=jsArray.length();
						for(int i=0;i<lenr;i++) {
							JSONObject jsChild	=jsArray.getJSONObject(i);
							contactlist.add(new ContactObject(RegHelper.getJSONArrayText(jsChild, "relate")
									, RegHelper.getJSONString(jsChild, "name")
									, RegHelper.getJSONString(jsChild, "phone")));
						}
					}
					jsonChild=jsondata.getJSONObject("loaninfo");
					hadpayamount	=RegHelper.getJSONString(jsonChild, "hadpayamount");
					hadpayamount_txt=RegHelper.getJSONString(jsonChild, "hadpayamount_txt");
					nopayamount		=RegHelper.getJSONString(jsonChild, "nopayamount");
					nopayamount_txt	=RegHelper.getJSONString(jsonChild, "nopayamount_txt");
					lately_paydate	=RegHelper.getJSONString(jsonChild, "lately_paydate");
					final_paydate	=RegHelper.getJSONString(jsonChild, "final_paydate");
					faxiamount		=RegHelper.getJSONString(jsonChild, "faxiamount");
					faxiamount_txt	=RegHelper.getJSONString(jsonChild, "faxiamount_txt");
					havepay			=RegHelper.getJSONString(jsonChild, "havepay");
					hetong_url=RegHelper.getJSONString(jsonChild, "hetong_url");
					
					jsonChild=jsondata.getJSONObject("orderinfo");
					applytime	=RegHelper.getJSONString(jsonChild, "applytime");
					auditortime	=RegHelper.getJSONString(jsonChild, "auditortime");
					auditor		=RegHelper.getJSONString(jsonChild, "auditor");
					auditor_phone=RegHelper.getJSONString(jsonChild, "auditor_phone");
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			// The message picks which text the toast shows: load_exception for a network failure
			// (response is null) and json_exception for a reply that could not be read.
			message=getResources().getString(
					(response==null?R.string.load_exception:R.string.json_exception));
		}
		
		if(isRight) {
			
			stuData=new StudentObject(realname,phone,schoolname,entryyear,dormitory,area,studentcard);
			
			// Always two entries, front and back photo, even when the server leaves one empty.
			idCrdlist.add(idcardphoto1);
			idCrdlist.add(idcardphoto2);
			
			nameText.setText(realname);
			schoolText.setText(schoolname);
			// Only one or two contacts update the rows. With zero or with three or more, both rows
			// and both call buttons keep their layout defaults.
			if(contactlist.size()==1) {
				ContactObject data=contactlist.get(0);
				// A call button is shown only for a phone longer than one character; an empty
				// phone hides it.
				call3Bttn.setVisibility((data.phone.length()>1?View.VISIBLE:View.GONE));
				// Server text is HTML-escaped before it goes into the markup, so its own angle
				// brackets show as text instead of tags.
				phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+TextUtils.htmlEncode(data.name)+"  "+TextUtils.htmlEncode(data.phone)+"</font>"));
			}else if(contactlist.size()==2) {
				ContactObject data1=contactlist.get(1);
				call1Bttn.setVisibility((data1.phone.length()>1?View.VISIBLE:View.GONE));
				phone1Text.setText(Html.fromHtml("父　　　母："+"<font color=#b8b8c0>"+TextUtils.htmlEncode(data1.name)+"  "+TextUtils.htmlEncode(data1.phone)+"</font>"));
				ContactObject data=contactlist.get(0);
				call3Bttn.setVisibility((data.phone.length()>1?View.VISIBLE:View.GONE));
				phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+TextUtils.htmlEncode(data.name)+"  "+TextUtils.htmlEncode(data.phone)+"</font>"));
			}
			
			appliedMoney.setText(hadpayamount);
			appliedMessage.setText(hadpayamount_txt);
			applyMoney.setText(nopayamount);
			applyMessage.setText(nopayamount_txt);
			applyTime.setText(lately_paydate);
			appliedTime.setText(final_paydate);
			penaltyText.setText(faxiamount);
			// Html.fromHtml does not color span tags, so they are rewritten as font tags; for
			// example "<span>5</span>" becomes "<font color=#0090f9>5</font>" and renders in blue.
			faxiamount_txt=faxiamount_txt.replace("<span>", "<font color=#0090f9>");
			faxiamount_txt=faxiamount_txt.replace("</span>", "</font>");
			penaltyMessage.setText(Html.fromHtml(faxiamount_txt));
			totalMoney.setText(havepay);
			applyOrderTime.setText(applytime);
			provisionOrderTime.setText(auditortime);
			provisionPeople.setText(Html.fromHtml("<font color=#0090f9>"+TextUtils.htmlEncode(auditor)+"</font><font color=#1b1b1b>"+TextUtils.htmlEncode(auditor_phone)+"</font>"));
		}else if(error_code==2) {
			App app=(App)getApplication();
			// Error code 2 clears the stored token before login is requested; the REQUEST_LOGIN
			// result brings the flow back to onPagementResult.
			app.setUserToken(null);
			PageIntent intent=new PageIntent(ChaseDetailsPage.this,LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		}else {
			doToast(message);
		}
	}
	
	/**
	 * Posts the same userid, token and loanid to the report endpoint. Offline, it shows a toast
	 * and sends nothing; otherwise it shows a loading dialog until onReportResult runs.
	 */
	private void isReportDta() {
		if(!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		}else {
			loadDialog.show();
			
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserData user=app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("loanid", loanid);
			}catch(Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true
				,Constants.API_CHASE_DETAILS_REPORT
				, json
				, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onReportResult(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onReportResult(null);
					}
				});
		}
	}
	
	/**
	 * Success closes the page. Error code 2 clears the token and opens login without waiting for a
	 * result, and then the server message is still shown in a toast, as with any other failure.
	 */
	private void onReportResult(String response) {
		loadDialog.hide();
		
		boolean isRight=false;
		String message="";
		try {
			JSONObject json=new JSONObject(response);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			int error_code=json.getInt("error_code");
			message=RegHelper.getJSONString(json, "message");
			
			if(error_code==0) {
				isRight=true;
			}else if(error_code==2) {
				App app=(App)getApplication();
				app.setUserToken(null);
				PageIntent intent=new PageIntent(ChaseDetailsPage.this,LoginPage.class);
				startPagement(intent);
			}
		}catch(Exception e) {
			e.printStackTrace();
			message=getResources().getString(
					(response==null?R.string.load_exception:R.string.json_exception));
		}
		
		if(isRight) {
			close();
		}else {
			doToast(message);
		}
	}
	
	final static private int REQUEST_LOGIN=1;
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// A reload happens only when the login page returns RESULT_OK with a non-null bundle whose
		// "login" flag is true; a cancelled login leaves the page as it is.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK&&data!=null) {
			if(data.getBoolean("login")) isDetailsDta();
		}
	}
	
}
