/*
 * Shows one interview record: the student's details, the face review and, for some states, loan
 * approval or payout data. onBuild reads the loan id, loan flag and a color code from the page
 * extras, binds the views and calls getRecordDetailsData. getRecordDetailsData posts the request
 * and sends both success and failure into onDetailsResult, which decrypts the payload, fills the
 * text rows and uses the statu value to pick which loan rows to show. The phone and studentcard
 * fields carry response values to the call button, the image dialog and onClose. A timed-out
 * session opens the login page, and onPagementResult reloads once login succeeds.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class InterviewRecordDetails extends PageSingle {
	
	/**
	 * Request code for the login page, matched again in onPagementResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	TextView nameText = null;
	TextView phoneText = null;
	ImageView callBttn = null;
	TextView schoolText = null;
	TextView comText = null;
	TextView addressText = null;
	TextView areaText = null;
	
	ImageView studentImage= null;
	
	TextView auditStatu = null;
	TextView auditTime = null;
	TextView auditPeople = null;
	TextView auditReason = null;
	
	LinearLayout lendLayout = null;
	TextView lendTitle = null;
	TextView lendStatu = null;
	TextView lendReason = null;
	TextView lendMoney = null;
	TextView fenqiTimes = null;
	TextView lendTime = null;
	TextView lendOutTime = null;
	TextView lendPeople = null;
	
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	
	ImageBigDialog imageDialog = null; //查看大图的dialog
	
	/**
	 * Sent unchanged in the request body. Bundle.getInt returns 0 when the extra is missing, so
	 * the -1 default only holds until onBuild runs.
	 */
	int loan_id = -1; //借款ID
	int is_loan = -1; //借款标志
	/**
	 * Color choice from the extras. Only 1, 2 and 3 override the loan status color in
	 * onDetailsResult; any other value keeps the face review color.
	 */
	int colors = -1; 
	
	/**
	 * Both start empty so the emptiness checks in the click handlers and onClose work before any
	 * response arrives. onDetailsResult overwrites them from the response.
	 */
	String phone="";
	String studentcard="";

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.interview_record_details);
		
		imageDialog = new ImageBigDialog(this);
		
		// Read before getRecordDetailsData runs at the end of onBuild, because the request body
		// needs them.
		loan_id = getExtras().getInt("loan_id");
		is_loan = getExtras().getInt("is_loan");
		
		colors = getExtras().getInt("color");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		nameText = (TextView) findViewById(R.id.nameText);
		phoneText = (TextView) findViewById(R.id.phoneText);
		callBttn = (ImageView) findViewById(R.id.callBttn);
		schoolText = (TextView) findViewById(R.id.schoolText);
		comText = (TextView) findViewById(R.id.comText);
		addressText = (TextView) findViewById(R.id.addressText);
		areaText = (TextView) findViewById(R.id.areaText);
		
		FrameLayout studentFrame = (FrameLayout) findViewById(R.id.studentFrame);
		studentImage = (ImageView) findViewById(R.id.studentImage);
		
		auditStatu = (TextView) findViewById(R.id.auditStatu);
		auditTime = (TextView) findViewById(R.id.auditTime);
		auditPeople = (TextView) findViewById(R.id.auditPeople);
		auditReason = (TextView) findViewById(R.id.auditReason);
		
		lendLayout = (LinearLayout) findViewById(R.id.lendLayout);
		lendTitle = (TextView) findViewById(R.id.lendTitle);
		lendStatu = (TextView) findViewById(R.id.lendStatu);
		lendReason = (TextView) findViewById(R.id.lendReason);
		lendMoney = (TextView) findViewById(R.id.lendMoney);
		fenqiTimes = (TextView) findViewById(R.id.fenqiTimes);
		lendTime = (TextView) findViewById(R.id.lendTime);
		lendOutTime = (TextView) findViewById(R.id.lendOutTime);
		lendPeople = (TextView) findViewById(R.id.lendPeople);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		
		DisplayMetrics resMet = getResources().getDisplayMetrics();
		int width = resMet.widthPixels;
		// Height equals the screen width, so the student card frame is square.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
		// Margins scale with screen width at 30/750 of it, using integer division: a 1080 px
		// screen gives 32400 / 750 = 43 px.
		params.topMargin = (width * 30) / 750;
		params.leftMargin = (width * 30) / 750;
		params.rightMargin = (width * 30) / 750;
		params.bottomMargin = (width * 30) / 750;
		studentFrame.setLayoutParams(params);
		
		studentImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server can send the literal text "null", so both that and the empty string
				// mean there is no image to enlarge.
				if(!studentcard.equals("") && !studentcard.equals("null")){
					imageDialog.setImageURL(studentcard);
					imageDialog.show();
				}
				
			}
		});
		 
		 
		callBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// phone is only filled by onDetailsResult, and the button stays visible only when
				// phone has more than one character.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		// netLayout is shown only when there is no network, so tapping it retries the whole
		// request.
		netLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getRecordDetailsData();
			}
		});
		getRecordDetailsData();
	}
	
	@Override
	public void onClose() {
		// The same check as the image click. It removes the image file that ImagePool saved for
		// this URL when the page closes.
		if(!studentcard.equals("") && !studentcard.equals("null")){
			RegHelper.deleteImages(ImagePool.getInstance().getSavePath(studentcard));
		}
		super.onClose();
	}
	
	/** 请求借款详情数据   **/
	private void getRecordDetailsData(){
		//检查网络
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		// The network is checked twice. The first check sets the offline banner and the second
		// stops the request, so no loading animation starts while offline.
		if(!RegHelper.isNetwork(getActivity()))
			return;
		// The animation keeps running until onDetailsResult clears the drawable. Every request
		// path reaches that method, including failures.
		AnimationDrawable loadedDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(loadedDrawable);
		loadImage.setVisibility(View.VISIBLE);
		loadedDrawable.start();
		
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserData user = app.getUserToken();
		// A failed put is only printed. The request is still sent with whatever fields were added.
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("loan_id", loan_id); //借款ID
			json.put("is_loan", is_loan); //借款标志
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, Constants.API_INTERVIEW_GROUP_PHOTO, json, 
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String resultJson) {
						onDetailsResult(resultJson);
					}

					@Override
					public void onErrorResult(String error) {
						// Passing null lets onDetailsResult pick the load_exception message
						// instead of json_exception.
						onDetailsResult(null);
					}
				});
	}
	
	/**
	 * A null response means the request failed. Parsing it throws, so the catch picks
	 * load_exception instead of json_exception. After any exception error_code stays -1, so the
	 * else branch shows a toast.
	 */
	private void onDetailsResult(String response){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		int error_code = -1;
		String message = "";

		int statu=-1; //判断状态码
		String  school_name="",        //学校名称
				realname="", 		   //姓名
				entryyear="",          //入学时间
				dormitory="",          //宿舍
				school_address="",     //学校地址
				is_file="", 		   //面审状态
				facetime="", 		   //面审时间
				facertype="", 		   //面审类型
				facer_name="", 		   //面审姓名
				facereason="",         //驳回原因
				is_loan="",            //借款状态
				reason="",  		   //驳回原因
				applymoney="",  	   //申请金额
				fenqitimes="",   	   //分期期数
				applytime="",          //申请日期
				transfertime="",       //放款时间
				auditorname="", 	   //批款姓名
				signaturertype="",     //批款人类型
				auditortime=""; 	   //批款时间
		
		try{
			// The outer object only wraps a "safejson" string. The real error_code, message and
			// data come from decrypting that string and parsing it again.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = json.getString("message");
			if(error_code == 0){
				// When data is missing, error_code can still be 0. The rows are then filled with
				// empty strings.
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					
					// statu controls everything below: 1 marks a rejected face review, and 2, 3
					// and 4 decide which loan rows appear and what they say.
					statu = RegHelper.getJSONInt(json, "statu"); //判断状态码
					school_name = RegHelper.getJSONString(json, "school_name"); //学校名称
					realname = RegHelper.getJSONString(json, "realname"); //姓名
					// phone and studentcard are fields, not locals, because the call button, image
					// dialog and onClose read them later.
					phone = RegHelper.getJSONString(json, "phone"); //电话
					entryyear = RegHelper.getJSONString(json, "entryyear"); //入学时间
					 dormitory= RegHelper.getJSONString(json, "dormitory");   //宿舍
					 studentcard= RegHelper.getJSONString(json, "studentcard");   //学生证
					school_address = RegHelper.getJSONString(json, "school_address"); //学校地址
					is_file = RegHelper.getJSONString(json, "is_file"); //面审状态
					facetime = RegHelper.getJSONString(json, "facetime"); //面审时间
					 facertype= RegHelper.getJSONString(json, "facertype");	//面审类型
					 facer_name= RegHelper.getJSONString(json, "facer_name"); //面审姓名
					 facereason= RegHelper.getJSONString(json, "facereason"); //来自面审 面审驳回原因
					// This is the local String declared above, which hides the int field of the
					// same name. The field sent in the request keeps its value.
					is_loan = RegHelper.getJSONString(json, "is_loan"); //借款状态
					reason = RegHelper.getJSONString(json, "reason"); //来自放款 放款驳回原因
					applymoney = RegHelper.getJSONString(json, "applymoney"); //申请金额
					RegHelper.getJSONString(json, "realmoney"); //放款金额
					fenqitimes = RegHelper.getJSONString(json, "fenqitimes"); //分期期数
					applytime = RegHelper.getJSONString(json, "applytime"); //申请日期
					transfertime = RegHelper.getJSONString(json, "transfertime"); //放款时间
					auditorname = RegHelper.getJSONString(json, "auditorname"); //批款名字
					signaturertype = RegHelper.getJSONString(json, "signaturertype"); //批款类型
					auditortime = RegHelper.getJSONString(json, "auditortime"); //批款时间
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
		}
		
		if(error_code == 0){
			callBttn.setVisibility(phone.length() > 1 ? View.VISIBLE : View.GONE);
			
			ImagePool.getInstance().displayCloudImage(studentImage, studentcard);
			
			nameText.setText(Html.fromHtml("学生姓名："+"<font color=#b8b8c0>"+realname+"</font>"));//借款人信息
			phoneText.setText(Html.fromHtml("联系电话："+"<font color=#b8b8c0>"+phone+"</font>"));
			schoolText.setText(Html.fromHtml("学校名称："+"<font color=#b8b8c0>"+school_name+"</font>"));
			comText.setText(Html.fromHtml("入学时间："+"<font color=#b8b8c0>"+entryyear+"</font>"));
			addressText.setText(Html.fromHtml("宿舍地址："+"<font color=#b8b8c0>"+dormitory+"</font>"));
			areaText.setText(Html.fromHtml("所在地区："+"<font color=#b8b8c0>"+school_address+"</font>"));
			
			// The rejection reason row and the red status color appear only when statu is 1.
			auditReason.setVisibility(statu == 1 ?View.VISIBLE:View.GONE);//面审信息
			auditStatu.setText(Html.fromHtml("面审状态："+"<font color="+(statu == 1 ?"#f5998b":"#0090f9")+">"+is_file+"</font>"));
			auditTime.setText(Html.fromHtml("面审时间："+"<font color=#b8b8c0>"+facetime+"</font>"));
			auditPeople.setText(Html.fromHtml("面 审 人："+"<font color=#0090f9>"+facertype+facer_name+"</font>"));
			auditReason.setText(Html.fromHtml("驳回原因："+"<font color=#b8b8c0>"+facereason+"</font>"));
			
			// Visible rows by statu. For 2, the title, status, reason, money and fenqiTimes rows
			// show, and lendTime, lendOutTime and lendPeople are hidden. For 3, every row shows.
			// For 4, every row but fenqiTimes shows. Any other value hides the whole loan block.
			lendLayout.setVisibility(statu==2 || statu==3 || statu==4 ? View.VISIBLE : View.GONE);//借款信息
			
			fenqiTimes.setVisibility(statu==2 || statu==3 ? View.VISIBLE : View.GONE);
			lendTime.setVisibility(statu==2?View.GONE:View.VISIBLE);
			lendOutTime.setVisibility(statu==2?View.GONE:View.VISIBLE);
			lendPeople.setVisibility(statu==2?View.GONE:View.VISIBLE);
			
			//借款状态颜色设置，未指定时沿用面审状态颜色
			String colorCode = statu == 1 ? "#f5998b" : "#0090f9";
			if(colors == 1){
				colorCode = "#47bb60";
			}else if(colors == 2){
				colorCode = "#0090f9";
			}else if(colors == 3){
				colorCode = "#f5998b";
			}
			// Rows are reused by position, so the label text differs from the view names. For
			// statu 2, lendReason shows the applied amount and fenqiTimes shows the application
			// date.
			if(statu == 2){
				lendTitle.setText("批款信息");
				lendStatu.setText(Html.fromHtml("借款状态："+"<font color="+colorCode+">"+is_loan+"</font>"));
				lendReason.setText(Html.fromHtml("申请金额："+"<font color=#0090f9>"+applymoney+"</font>"));
				lendMoney.setText(Html.fromHtml("分期期数："+"<font color=#b8b8c0>"+fenqitimes+"期</font>"));
				fenqiTimes.setText(Html.fromHtml("申请日期："+"<font color=#b8b8c0>"+applytime+"</font>"));
			}else if(statu == 3){
				lendTitle.setText("放款信息");
				lendStatu.setText(Html.fromHtml("借款状态："+"<font color="+colorCode+">"+is_loan+"</font>"));
				lendReason.setText(Html.fromHtml("驳回原因："+"<font color=#b8b8c0>"+reason+"</font>"));
				lendMoney.setText(Html.fromHtml("申请金额："+"<font color=#0090f9>"+applymoney+"</font>"));
				fenqiTimes.setText(Html.fromHtml("分期期数："+"<font color=#b8b8c0>"+fenqitimes+"期</font>"));
				lendTime.setText(Html.fromHtml("申请日期："+"<font color=#b8b8c0>"+applytime+"</font>"));
				lendOutTime.setText(Html.fromHtml("驳回时间："+"<font color=#b8b8c0>"+auditortime+"</font>"));
				lendPeople.setText(Html.fromHtml("操 作 人："+"<font color=#b8b8c0>"+signaturertype+"</font>"+
						"  <font color=#0090f9>"+auditorname+"</font>"));//裁决人
			}else if(statu == 4){
				lendTitle.setText("批款信息");
				lendStatu.setText(Html.fromHtml("借款状态："+"<font color="+colorCode+">"+is_loan+"</font>"));
				lendReason.setText(Html.fromHtml("申请金额："+"<font color=#0090f9>"+applymoney+"</font>"));
				lendMoney.setText(Html.fromHtml("分期期数："+"<font color=#b8b8c0>"+fenqitimes+"期</font>"));
				lendTime.setText(Html.fromHtml("申请日期："+"<font color=#b8b8c0>"+applytime+"</font>"));
				lendOutTime.setText(Html.fromHtml("批款时间："+"<font color=#b8b8c0>"+transfertime+"</font>"));
				lendPeople.setText(Html.fromHtml("批 款 人："+"<font color=#b8b8c0>"+signaturertype+"</font>"+
						"  <font color=#0090f9>"+auditorname+"</font>"));//裁决人
			}
		}else{
			// The message toast appears for every failure. Error code 2 also clears the stored
			// token and opens the login page first.
			if(error_code == 2){
				//登录超时
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The page reloads only if the login page returns RESULT_OK with a "login" flag set to
		// true. Any other result leaves the page as it is.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null && data.getBoolean("login")){
			getRecordDetailsData();
		}
	}

}
