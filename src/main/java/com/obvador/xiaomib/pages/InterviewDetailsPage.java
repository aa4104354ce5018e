/*
 * Shows one pending interview-review record fetched from the server and lets the user approve it
 * through a photo page or reject it with a reason. onBuild binds the views and listeners, then
 * getDetailsData posts the request and onDetails unwraps the encrypted "safejson" envelope to fill
 * the views. The fields loanid, choosetype, uid, phone and studentcard are overwritten by the
 * reply and reused by later requests, the dial button and onClose. Error code 2 clears the stored
 * user token and opens the login page, and onPagementResult decides whether to reload or close
 * afterwards.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.ImageBigDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.RejectIsDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class InterviewDetailsPage extends PageSingle {

	/**
	 * Used only when the details request reports error code 2, so a successful login can trigger a
	 * reload in onPagementResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	/**
	 * Used by the pass button; a RESULT_OK from the photo page closes this page too.
	 */
	private static final int REQUEST_PHOTO = 2;

	TextView nameText=null;
	LinearLayout phoneLayout=null;
	TextView phoneText=null;
	ImageView callBttn=null;
	TextView schoolText=null;
	TextView comText=null;
	TextView addressText=null;
	TextView areaText=null;
	ImageView studentImage=null;
	View bottomView=null;
	Button passBttn=null;
	Button rejectBttn=null;
	ImageView loadImage=null;
	LinearLayout netLayout=null;
	LoadingDialog loadDialog=null;
	RejectIsDialog rejectDialog=null;
	ImageBigDialog imageDialog=null;
	int loanid;
	/**
	 * Both stay -1 until a details reply arrives, so a pass tap before loading sends uid -1 to the
	 * photo page.
	 */
	int choosetype=-1;
	int uid=-1;
	/**
	 * Start as empty strings so the equals checks in the click handler and onClose are safe before
	 * any reply.
	 */
	String phone="";
	String studentcard="";
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.interview_details_page);
		
		loadDialog=new LoadingDialog(this);
		rejectDialog=new RejectIsDialog(this);
		imageDialog=new ImageBigDialog(this);
		// Bundle.getInt yields 0 when the key is absent, so a missing loanid or choosetype is sent
		// to the server as 0.
		loanid=getExtras().getInt("loanid");
		choosetype=getExtras().getInt("choosetype");
		
		ImageView appBack=(ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		nameText=(TextView) findViewById(R.id.nameText);
		phoneLayout=(LinearLayout) findViewById(R.id.phoneLayout);
		phoneText=(TextView) findViewById(R.id.phoneText);
		callBttn=(ImageView) findViewById(R.id.callBttn);
		schoolText=(TextView) findViewById(R.id.schoolText);
		comText=(TextView) findViewById(R.id.comText);
		addressText=(TextView) findViewById(R.id.addressText);
		areaText=(TextView) findViewById(R.id.areaText);
		FrameLayout studentFrame=(FrameLayout) findViewById(R.id.studentFrame);
		studentImage=(ImageView) findViewById(R.id.studentImage);
		bottomView=findViewById(R.id.bottomView);
		passBttn=(Button) findViewById(R.id.passBttn);
		rejectBttn=(Button) findViewById(R.id.rejectBttn);
		loadImage=(ImageView) findViewById(R.id.loadImage);
		netLayout=(LinearLayout) findViewById(R.id.netLayout);
		
		// Makes the student-card frame square at full screen width, with margins of 30/750 of that
		// width; on a 1080px screen 1080*30/750 = 43 after integer division.
		int px=getResources().getDisplayMetrics().widthPixels;
		LinearLayout.LayoutParams para=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
		para.topMargin=(px*30)/750;
		para.leftMargin=(px*30)/750;
		para.rightMargin=(px*30)/750;
		para.bottomMargin=(px*30)/750;
		studentFrame.setLayoutParams(para);
		
		studentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips both an empty value and the literal text "null", so the enlarged-image
				// dialog opens only for a real address.
				if(!studentcard.equals("")&&!studentcard.equals("null")){
					imageDialog.setImageURL(studentcard);
					imageDialog.show();
				}
			}
		});
		callBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; it uses whatever
				// phone the last reply stored.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		passBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(InterviewDetailsPage.this, IDPhotoPage.class);
				Bundle bundle=new Bundle();
				bundle.putInt("loanid", loanid);
				bundle.putInt("uid", uid);
				bundle.putInt("choosetype", choosetype);
				intent.setExtras(bundle);
				// The result comes back in onPagementResult under REQUEST_PHOTO.
				startPagementForResult(intent,REQUEST_PHOTO);
			}
		});
		rejectBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rejectDialog.setTitle("是否确定驳回面审认证？");
				rejectDialog.show();
			}
		});
		// The dialog hands back the typed reason, which is posted at once by rejectInterViewDta.
		rejectDialog.setOnRejectReasonListener(new RejectIsDialog.OnRejectReasonListener() {
			@Override
			public void onReasonListener(String reason) {
				rejectInterViewDta(reason);
			}
		});
		
		// This layout is visible only while offline, so tapping it is the retry path.
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDetailsData();
			}
		});
		
		getDetailsData();
	}

	@Override
	public void onClose() {
		// Deletes the local file ImagePool saved for the student-card address, under the same
		// empty and "null" checks as the click handler.
		if(!studentcard.equals("")&&!studentcard.equals("null")){
			String fileName=ImagePool.getInstance().getSavePath(studentcard);
			RegHelper.deleteImages(fileName);
		}
		super.onClose();
	}

	private void getDetailsData(){
		// Shows the offline layout and sends nothing when there is no network; otherwise hides it
		// and starts loading.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(RegHelper.isNetwork(getActivity())){
			// The animation is started by hand here and removed by onDetails on either outcome.
			AnimationDrawable loading=(AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(loading);
			loadImage.setVisibility(View.VISIBLE);
			loading.start();
			
			JSONObject jsonObject=new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				jsonObject.put("userid", user.getUserid());
				jsonObject.put("token", user.getToken());
				jsonObject.put("loanid", loanid);
				jsonObject.put("choosetype", choosetype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both the success and error callbacks go to onDetails; the error path passes null so
			// the catch block picks the load-failure message.
			HttpRequest.getInstance().executePost(true, Constants.API_PEND_INTERVIEW_DETAILS,jsonObject,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String results) {
					onDetails(results);
				}
				@Override
				public void onErrorResult(String error) {
					onDetails(null);
				}
			});
		}
	}
	private void onDetails(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// Stays -1 if parsing fails before error_code is read, which sends the reply to the
		// failure branch with a toast.
		int error_code=-1;
		String message="";
		String realname="";
		String school_name="";
		String entryyear="";
		String dormitory="";
		String address="";
		String type="";
		try {
			// the actual payload is encrypted in the "safejson" field
			JSONObject json=new JSONObject(result);
			String safejson=GatewayUtils.jsonDecrypt(json.getString("safejson"));
			json=new JSONObject(safejson);
			
			error_code=json.getInt("error_code");
			message=json.getString("message");
			
			// The record fields are read only when RegHelper reports a data object; otherwise they
			// keep their empty defaults.
			if(RegHelper.getJSONObjectText(json, "data")){
				json=json.getJSONObject("data");
				loanid=RegHelper.getJSONInt(json, "loanid");
				realname=RegHelper.getJSONString(json, "realname");
				phone=RegHelper.getJSONString(json, "phone");
				school_name=RegHelper.getJSONString(json, "school_name");
				entryyear=RegHelper.getJSONString(json, "entryyear");
				dormitory=RegHelper.getJSONString(json, "dormitory");
				address=RegHelper.getJSONString(json, "address");
				studentcard=RegHelper.getJSONString(json, "studentcard");
				type=RegHelper.getJSONString(json, "type");
				choosetype=json.getInt("choosetype");
				uid=json.getInt("uid");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null result means the request itself failed, so load_exception is shown; any other
			// parse failure shows json_exception.
			message=getResources().getString((result==null ?R.string.load_exception:R.string.json_exception));
		}
		if(error_code==0){
			// The call button appears only when phone is longer than one character; an empty or
			// one-character value hides it.
			callBttn.setVisibility(phone.length()>1 ?View.VISIBLE:View.GONE);
			// Each line is a fixed label followed by the server value wrapped in a grey font tag
			// and rendered by Html.fromHtml.
			nameText.setText(Html.fromHtml("学生姓名："+"<font color=#b8b8c0>"+realname+"</font>"));
			phoneText.setText(Html.fromHtml("联系电话："+"<font color=#b8b8c0>"+phone+"</font>"));
			schoolText.setText(Html.fromHtml("学校名称："+"<font color=#b8b8c0>"+school_name+"</font>"));
			comText.setText(Html.fromHtml("入学时间："+"<font color=#b8b8c0>"+entryyear+"</font>"));
			addressText.setText(Html.fromHtml("宿舍地址："+"<font color=#b8b8c0>"+dormitory+"</font>"));
			areaText.setText(Html.fromHtml("所在地区："+"<font color=#b8b8c0>"+address+"</font>"));
			ImagePool.getInstance().displayCloudImage(studentImage, studentcard);
			
			// When type equals "区域经理" the phone row, bottom bar and both action buttons are
			// hidden, leaving the record view-only.
			phoneLayout.setVisibility((type.equals("区域经理"))?View.GONE:View.VISIBLE);
			bottomView.setVisibility((type.equals("区域经理"))?View.GONE:View.VISIBLE);
			passBttn.setVisibility((type.equals("区域经理"))?View.GONE:View.VISIBLE);
			rejectBttn.setVisibility((type.equals("区域经理"))?View.GONE:View.VISIBLE);
		}else{
			// Error code 2 drops the saved token and opens login for a result; the toast still
			// shows the server message.
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(InterviewDetailsPage.this,LoginPage.class);
				startPagementForResult(intent,REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * Builds the same credential and record payload as the details request, behind the loading
	 * dialog that onPassInterView hides.
	 */
	private void passInterViewDta(){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			
			JSONObject jsonObject=new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				jsonObject.put("userid", user.getUserid());
				jsonObject.put("token", user.getToken());
				jsonObject.put("loanid", loanid);
				jsonObject.put("choosetype", choosetype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_INTERVIEW_PASS,jsonObject,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String results) {
					onPassInterView(results);
				}
				@Override
				public void onErrorResult(String error) {
					onPassInterView(null);
				}
			});
		}
	}
	private void onPassInterView(String result) {
		loadDialog.hide();
		int error_code=-1;
		String message="";
		String type="";
		try {
			JSONObject json=new JSONObject(result);
			String safejson=GatewayUtils.jsonDecrypt(json.getString("safejson"));
			json=new JSONObject(safejson);
			
			error_code=json.getInt("error_code");
			message=json.getString("message");
			
			if(RegHelper.getJSONObjectText(json, "data")){
				json=json.getJSONObject("data");
				type=RegHelper.getJSONString(json, "type");
			}
		} catch (Exception e) {
			e.printStackTrace();
			message=getResources().getString((result==null ?R.string.load_exception:R.string.json_exception));
		}
		if(error_code==0){
			// Only the two listed type values act on success; any other type leaves the page open
			// without a toast.
			if(type.equals("普通代理")){
				doToast("已通过面审");
				setResult(Activity.RESULT_OK, null);
				close();
			}else if(type.equals("高级代理")){
				doToast("已通过面审");
				setResult(Activity.RESULT_OK, null);
				close();
				
				PageIntent intent = new PageIntent(InterviewDetailsPage.this,AdvanceDetailsPage.class);
				Bundle bundle=new Bundle();
				bundle.putInt("loanid", loanid);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		}else{
			// Login here is started without a request code, so onPagementResult does not reload
			// details afterwards.
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(InterviewDetailsPage.this,LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * Same payload as the pass request plus the reason text from the reject dialog.
	 */
	private void rejectInterViewDta(String reason){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			
			JSONObject jsonObject=new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				jsonObject.put("userid", user.getUserid());
				jsonObject.put("token", user.getToken());
				jsonObject.put("loanid", loanid);
				jsonObject.put("reason", reason);
				jsonObject.put("choosetype", choosetype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_INTERVIEW_REJECT,jsonObject,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String results) {
					onRejectInterView(results);
				}
				@Override
				public void onErrorResult(String error) {
					onRejectInterView(null);
				}
			});
		}
	}
	private void onRejectInterView(String result) {
		loadDialog.hide();
		int error_code=-1;
		String message="";
		try {
			JSONObject json=new JSONObject(result);
			String safejson=GatewayUtils.jsonDecrypt(json.getString("safejson"));
			json=new JSONObject(safejson);
			
			error_code=json.getInt("error_code");
			message=json.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			// Reset because error_code may already be 0 when reading message throws, and a failed
			// parse must not count as success.
			error_code=-1;
			message=getResources().getString((result==null ?R.string.load_exception:R.string.json_exception));
		}
		if(error_code==0){
			// Success returns RESULT_OK with no data and closes; no toast is shown.
			setResult(Activity.RESULT_OK, null);
			close();
		}else{
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(InterviewDetailsPage.this,LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when login returns RESULT_OK and its bundle has "login" set to true.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK){
			if(data!=null&&data.getBoolean("login")){
				getDetailsData();
			}
		}
		if(requestCode==REQUEST_PHOTO&&resultCode==Activity.RESULT_OK){
			// Passes the photo page's bundle on to this page's caller unchanged, then closes.
			setResult(Activity.RESULT_OK, data);
			close();
		}
	}
	
}
