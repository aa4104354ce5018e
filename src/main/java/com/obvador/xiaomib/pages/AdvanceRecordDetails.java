/*
 * Shows the details of one loan application chosen by the "loanid" extra. onBuild wires the views
 * and click handlers, then calls isDetailsData, which posts userid, token and loanid when a
 * network is available. Every reply, success or error, goes to onDetailsResult, which decrypts the
 * "safejson" payload, rebuilds phonelist, idcardlist and stuData, and fills the views. The click
 * handlers read those fields, so they act on whatever the last reply left there. Error code 2
 * clears the stored token and opens the login page; a successful login reloads the details through
 * onPagementResult.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.StudentObject;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* 贷款申请详情
* 
*/
public class AdvanceRecordDetails extends PageSingle{
	/**
	 * Request code for the login page opened on error code 2; onPagementResult matches it before
	 * reloading.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	TextView nameText = null;
	TextView schoolText = null;
	
	TextView phone1Text = null;
	ImageView call1Bttn = null;
	
	TextView phone3Text = null;
	ImageView call3Bttn = null;
	
	TextView orderName = null;
	TextView orderStatu = null;
	
	FrameLayout reasonFrame = null;
	TextView reasonText = null;
	View reasonLine = null;
	
	TextView applyMoney = null;
	
	FrameLayout provisionFrame = null;
	TextView provisionMoney = null;
	View provisionLine = null;
	
	TextView applyTime = null;
	TextView provisionTime = null;
	TextView provisionPeople = null;
	
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	
	/**
	 * Contacts in server order; onDetailsResult replaces it on every reply, and the dial buttons
	 * pick entries from it by index.
	 */
	List<ContactObject> phonelist = null;
	/**
	 * Holds photo1 then photo2 after a successful reply and is handed to IdCardPage; after a
	 * failed reply it is an empty, non-null list.
	 */
	ArrayList<String> idcardlist = null;
	
	/**
	 * Set in onBuild from the extras; Bundle.getInt yields 0 when the key is absent.
	 */
	int loanid = -1;
	/**
	 * Built only on a successful reply and passed as a Parcelable to LockMemberMessage when the
	 * school row is tapped.
	 */
	StudentObject stuData = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.advance_record_details);
		// Must be read before the isDetailsData call at the end of onBuild, since the request body
		// includes it.
		loanid = getExtras().getInt("loanid");
		
		// 返回
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout schoolFrame = (FrameLayout)findViewById(R.id.schoolFrame);
		nameText = (TextView)findViewById(R.id.nameText);
		schoolText = (TextView)findViewById(R.id.schoolText);
		
		FrameLayout idCardFrame = (FrameLayout)findViewById(R.id.idCardFrame);
		TextView view = (TextView)findViewById(R.id.idCardText);
		
		phone1Text = (TextView)findViewById(R.id.phone1Text);
		call1Bttn = (ImageView)findViewById(R.id.call1Bttn);
		
		phone3Text = (TextView)findViewById(R.id.phone3Text);
		call3Bttn = (ImageView)findViewById(R.id.call3Bttn);
		
		orderName = (TextView)findViewById(R.id.orderName);
		orderStatu = (TextView)findViewById(R.id.orderStatu);
		
		reasonFrame = (FrameLayout)findViewById(R.id.reasonFrame);
		reasonText = (TextView)findViewById(R.id.reasonText);
		reasonLine = findViewById(R.id.reasonLine);
		
		applyMoney = (TextView)findViewById(R.id.applyMoney);
		
		provisionFrame = (FrameLayout)findViewById(R.id.provisionFrame);
		provisionMoney = (TextView)findViewById(R.id.provisionMoney);
		provisionLine = findViewById(R.id.provisionLine);
		
		applyTime = (TextView)findViewById(R.id.applyTime);
		provisionTime = (TextView)findViewById(R.id.provisionTime);
		provisionPeople = (TextView)findViewById(R.id.provisionPeople);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		
		// Passes whatever stuData the last successful reply built.
		schoolFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(AdvanceRecordDetails.this, LockMemberMessage.class);
				Bundle data = new Bundle();
				data.putParcelable("studata", stuData);
				intent.setExtras(data);
				startPagement(intent);
			}
		});
		idCardFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// idcardlist is only assigned in onDetailsResult, so taps before the first reply
				// do nothing.
				if(idcardlist != null){
					PageIntent intent = new PageIntent(AdvanceRecordDetails.this, IdCardPage.class);
					Bundle data = new Bundle();
					data.putStringArrayList("idcardlist", idcardlist);
					intent.setExtras(data);
					startPagement(intent);
				}
				
			}
		});
		
		call1Bttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dials the second contact (index 1), the one the two-contact layout puts on the
				// parent line.
				if(phonelist.size() >= 2){
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phonelist.get(1).phone));
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);
				}
			}
		});
		
		call3Bttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dials the first contact (index 0) whenever there is at least one.
				int size = phonelist.size();
				if(size >= 1){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phonelist.get(0).phone));
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);
				}
			}
		});
		
		// The no-network panel also works as a retry button.
		netLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isDetailsData();
			}
		});
		
		//获取信息
		isDetailsData();
	}
	
	/**
	 * Checks connectivity once to toggle the retry panel and again to decide whether to send; with
	 * no network nothing is sent. Otherwise it starts the loading animation, builds the body and
	 * posts it. Both callbacks end in onDetailsResult; the error one passes null so parsing fails
	 * and the load-failure message is chosen.
	 */
	private void isDetailsData(){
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
				// Any exception here, including one from a null user token, is only logged, and
				// the request still goes out with whatever fields were put.
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("loanid", loanid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_PIKUAN_DETAILS, json, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String jsonStr) {
					onDetailsResult(jsonStr);
				}
				@Override
				public void onErrorResult(String jsonStr) {
					onDetailsResult(null);
				}
			});
		}
	}
	
	/**
	 * Stops the loading animation, then parses two layers: the outer object's "safejson" string is
	 * decrypted by GatewayUtils.jsonDecrypt into the real reply holding error_code, message and
	 * data. Fields default to empty strings and status to -1, so missing data leaves views blank.
	 * If an exception comes after error_code was read as 0, error stays 0 and the views get
	 * whatever was read before the failure. Otherwise error stays -1 and msg becomes the
	 * load-failure string for null input, or the parse-failure string.
	 */
	private void onDetailsResult(String jsonIn){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error = -1;
		String msg = "";
		// Replaced before parsing so a failed reply leaves them empty instead of keeping the
		// previous load.
		phonelist = new ArrayList<ContactObject>();
		idcardlist = new ArrayList<String>();
		
		String narealname ="", naphone = "";
		String naschoolname ="", naentryyear = "", nadormitory ="", naarea="", nastudentcard ="";
		String naidcardphoto1 ="", naidcardphoto2 = "";
		String ordername = "";
		int status = -1;
		String statusFormat ="";
		String applyReason="";
		String applymoney ="";
		String applytime="", auditortime="";
		String auditor="";
		String fenqitimes = "";
		
		try {
			JSONObject json = new JSONObject(jsonIn);
			String text = json.getString("safejson");
			text = GatewayUtils.jsonDecrypt(text);
			
			json = new JSONObject(text);
			error = json.getInt("error_code");
			msg = RegHelper.getJSONString(json, "message");
			if(error == 0){
				// The student, contact and order parts are read only when "data" passes
				// RegHelper.getJSONObjectText; otherwise error 0 still fills the views with the
				// empty defaults.
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					RegHelper.getJSONInt(json, "loanid");
					
					// 学生信息
					JSONObject child = json.getJSONObject("student");
					narealname = RegHelper.getJSONString(child, "realname");
					naphone = RegHelper.getJSONString(child, "phone");
					RegHelper.getJSONInt(child, "schoolid");
					naschoolname = RegHelper.getJSONString(child, "schoolname");
					naentryyear = RegHelper.getJSONString(child, "entryyear");
					nadormitory = RegHelper.getJSONString(child, "dormitory");
					naarea = RegHelper.getJSONString(child, "area");
					nastudentcard = RegHelper.getJSONString(child, "studentcard");
					
					naidcardphoto1 = RegHelper.getJSONString(child, "idcardphoto1");
					naidcardphoto2 = RegHelper.getJSONString(child, "idcardphoto2");
					
					// 联系人信息
					if(RegHelper.getJSONObjectText(json, "othercontact")){
						// Contacts keep server order; the layout below assigns labels by index, so
						// that order decides which line each one fills.
						JSONArray otherArr = json.getJSONArray("othercontact");
						for(int i = 0; i < otherArr.length(); i++){
							child = otherArr.getJSONObject(i);
							String relate = RegHelper.getJSONString(child, "relate");
							String name = RegHelper.getJSONString(child, "name");
							String phone = RegHelper.getJSONString(child, "phone");
							ContactObject emObj = new ContactObject(relate, name, phone);
							phonelist.add(emObj);
						}
					}
					
					//订单信息
					JSONObject orderinfo = json.getJSONObject("orderinfo");
					ordername = RegHelper.getJSONString(orderinfo, "ordername");
					status = RegHelper.getJSONInt(orderinfo, "status");
					statusFormat = RegHelper.getJSONString(orderinfo, "status_format");
					applyReason = RegHelper.getJSONString(orderinfo, "reason");
					applymoney = RegHelper.getJSONString(orderinfo, "applymoney");
					applytime = RegHelper.getJSONString(orderinfo, "applytime");
					RegHelper.getJSONString(orderinfo, "realmoney");
					auditortime = RegHelper.getJSONString(orderinfo, "auditortime");
					auditor = RegHelper.getJSONString(orderinfo, "auditor");
					fenqitimes = RegHelper.getJSONString(orderinfo, "fenqitimes");
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = getResources().getString(jsonIn == null ? R.string.load_exception : R.string.json_exception);
		}
		
		// 返回正确
		if(error == 0){
			// Built from the student fields even when some of them came back empty.
			stuData = new StudentObject(narealname, naphone, naschoolname, naentryyear, nadormitory, naarea, nastudentcard);
			// Both photo values are added in fixed order, even if empty, so IdCardPage always gets
			// two entries here.
			idcardlist.add(naidcardphoto1);
			idcardlist.add(naidcardphoto2);
			nameText.setText(narealname);
			schoolText.setText(naschoolname);
			// Layout by contact count. With one, it fills the emergency line. With two, index 1
			// goes to the parent line and index 0 to the emergency line. With three, index 0 fills
			// the parent line and phone3Text ends with index 2. Dial-button visibility changes
			// only in the one- and two-contact cases, and other counts leave both lines untouched.
			if(phonelist.size() == 1){
				ContactObject contObj = phonelist.get(0);
				// A number of one character or fewer hides the dial button.
				call3Bttn.setVisibility(contObj.phone.length() > 1 ? View.VISIBLE : View.GONE);
				phone3Text.setText(Html.fromHtml("紧急联系人：" + "<font color=#b8b8c0><font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
			}else if(phonelist.size() == 2){
				ContactObject contObj = phonelist.get(1);
				call1Bttn.setVisibility(contObj.phone.length() > 1 ? View.VISIBLE : View.GONE);
				phone1Text.setText(Html.fromHtml("父　　　母：" + "<font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
				
				contObj = phonelist.get(0);
				call3Bttn.setVisibility(contObj.phone.length() > 1 ? View.VISIBLE : View.GONE);
				phone3Text.setText(Html.fromHtml("紧急联系人：" + "<font color=#b8b8c0><font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
			}else if(phonelist.size() == 3){
				ContactObject contObj = phonelist.get(0);
				phone1Text.setText(Html.fromHtml("父　　　母：" + "<font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
				
				contObj = phonelist.get(1);
				phone3Text.setText(Html.fromHtml("辅　导　员：" + "<font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
				
				contObj = phonelist.get(2);
				phone3Text.setText(Html.fromHtml("紧急联系人：" + "<font color=#b8b8c0>" + contObj.name + "  " + contObj.phone + "</font>"));
			}
			
			// 状态：绿色的
			if(status == 2 || status == 3){
				// Statuses 1 to 9 each fall into exactly one colour group; any other value,
				// including -1 when none was read, matches none and keeps the view's current
				// colour.
				orderStatu.setTextColor(getResources().getColor(R.color.color47bb60));
			}
			// 状态：蓝
			if(status == 5 || status == 6 || status == 7 || status == 9){
				orderStatu.setTextColor(getResources().getColor(R.color.color0090f9));
			}
			// 状态：红色
			if(status == 1 || status == 4 || status == 8){
				orderStatu.setTextColor(getResources().getColor(R.color.colorf5998b));
			}
			// 理由
			reasonFrame.setVisibility(status == 1 || status == 4 ? View.VISIBLE : View.GONE);
			// The reason row and its divider appear only for statuses 1 and 4.
			reasonLine.setVisibility(status == 1 || status == 4 ? View.VISIBLE : View.GONE);
			
			orderName.setText(ordername);
			orderStatu.setText(statusFormat);
			reasonText.setText(applyReason);
			applyMoney.setText(applymoney);
			provisionMoney.setText(fenqitimes);
			applyTime.setText(applytime);
			provisionTime.setText(auditortime);
			// Span tags in the auditor text become font tags so Html.fromHtml renders that part in
			// colour.
			auditor = auditor.replace("<span>", "<font color=#0090f9>");
			auditor = auditor.replace("</span>", "</font>");
			provisionPeople.setText(Html.fromHtml(auditor));
		}else{
			// Error code 2 is treated as an expired login: the stored token is cleared and the
			// login page opened for a result. The message toast shows for every failure.
			if (error == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(AdvanceRecordDetails.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(msg);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when login returns RESULT_OK with a true "login" flag; any other result
		// leaves the page as it is.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				isDetailsData();
			}
		}
	}
	
	/**
	 * One "othercontact" entry; relate is stored, but the display code uses only name and phone.
	 */
	class ContactObject{
		String relate;
		String name;
		String phone;
		
		public ContactObject(String relate, String name, String phone){
			this.relate = relate;
			this.name = name;
			this.phone = phone;
		}
	}
}
