/*
 * Shows the details of one loan, named by the "loanid" extra. onBuild wires the click handlers and
 * then fetches the loan; onDetailsResult decrypts and parses the reply and fills the views. It
 * also stores stuData, idCrdlist, contactlist, hetong_url, auditor_phone and stillPay, which the
 * click handlers read later. The collect button opens ReceivablesMoneyPage for a result, and an OK
 * result with a bundle is passed back up before this page closes. Error code 2 clears the user
 * token and opens the login page for a result, and a successful login reloads the details.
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

public class ReceivablesAdvanceDetails extends PageSingle{
	
	/**
	 * Request codes given to startPagementForResult and matched again in onPagementResult to tell
	 * the login return from the collect return.
	 */
	private static final int REQUEST_LOGIN=1;
	private static final int REQUEST_LOAN_DETAILS=2;
	
	/************************ 组件定义 ************************/
	//姓名
	TextView nameText=null;
	//学校
	TextView schoolText=null;
	//身份证
	TextView idCardText=null;
	//父母电话
	TextView phone1Text=null;
	//父母电话
	ImageView call1Bttn=null;
	//紧急联系人
	TextView phone3Text=null;
	//紧急联系人
	ImageView call3Bttn=null;
	//已还金额
	TextView appliedMoney=null;
	//说明
	TextView appliedMessage=null;
	//未还金额
	TextView applyMoney=null;
	//说明
	TextView applyMessage=null;
	//最近还款日期
	TextView applyTime=null;
	//最后还款日期
	TextView appliedTime=null;
	//借款协议
	FrameLayout paymentFrame=null;
	//罚息
	TextView penaltyText=null;
	//说明
	TextView penaltyMessage=null;
	//总额
	TextView totalMoney=null;
	//申请时间
	TextView applyOrderTime=null;
	//放款时间
	TextView provisionTime=null;
	//审批人
	TextView provisionPeople=null;
	//申请还款界面
	View bottomView=null;
	//立即收款
	Button receBttn=null;
	/**
	 * 加载中图片
	 */
	ImageView loadImage=null;
	/**
	 * netLayout is made visible only while there is no network, and tapping it retries
	 * getDetailsData.
	 */
	LinearLayout netLayout=null;
	LinearLayout nullLayout=null;
	/**
	 * Sent with the details request and passed on to ReceivablesMoneyPage; Bundle.getInt gives 0
	 * when the extra is absent.
	 */
	int loanid=0;
	List<String> sCardlist=null;
	/**
	 *存储身份证信息 
	 */
	ArrayList<String> idCrdlist=new ArrayList<String>();
	/**
	 *存储联系人信息 
	 */
	List<ContactObject> contactlist=null;
	//借款协议的url
	String hetong_url="";
	//存储申请借款人信息
	StudentObject stuData=null;
    //客服
	String auditor_phone="";
	/**
	 * Remaining debt, replaced by nopayamount after each successful load and handed to the collect
	 * page; it stays "0" until then.
	 */
	String stillPay="0";
	
	@Override
	public void onBuild(){
		super.onBuild();
		setContentView(R.layout.receivables_advance_details);
		// Read before any request, because getDetailsData puts this id into the request body.
		loanid = getExtras().getInt("loanid");
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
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
		applyOrderTime=(TextView)findViewById(R.id.applyOrderTime);
		provisionTime=(TextView)findViewById(R.id.provisionTime);
		provisionPeople=(TextView)findViewById(R.id.provisionPeople);
		//客服
	    ImageView provisionCall=(ImageView)findViewById(R.id.provisionCall);
		bottomView=findViewById(R.id.bottomView);
		receBttn=(Button)findViewById(R.id.receBttn);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		netLayout=(LinearLayout)findViewById(R.id.netLayout);
		nullLayout=(LinearLayout)findViewById(R.id.nullLayout);
		schoolFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(ReceivablesAdvanceDetails.this, LockMemberMessage.class);
			    Bundle b = new Bundle();
			    // Sends the borrower built by the last successful onDetailsResult as a parcelable
			    // under "studata".
			    b.putParcelable("studata",stuData);
			    intent.setExtras(b);
				startPagement(intent);
				
			}
		});
		idCardFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(ReceivablesAdvanceDetails.this, IdCardPage.class);
				Bundle b = new Bundle();
				  // The list always holds the two ID photo values, in order, once a load succeeds.
				  b.putStringArrayList("idcardlist",idCrdlist);
				  intent.setExtras(b);
				startPagement(intent);
				
			}
		});
		
		//父母打电话
		call1Bttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index 1 is the parent contact, as onDetailsResult shows it, so a second entry
				// must exist before dialing.
				if(contactlist.size()>=2){
				  Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+contactlist.get(1).phone));
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
				}
			}
		});
		//紧急联系人打电话
		call3Bttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index 0 is the emergency contact, so a single entry is enough.
				if(contactlist.size()>=1){
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+contactlist.get(0).phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				
			}
		});
		
		//借款协议
		paymentFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//借款协议
				  PageIntent intent = new PageIntent(ReceivablesAdvanceDetails.this, WebViewPage.class);
				  Bundle b = new Bundle();
				  b.putString("title","《信用借款服务协议》");
				  // hetong_url comes from loaninfo and stays "" until a load succeeds.
				  b.putString("url",hetong_url);
				  intent.setExtras(b);
				  startPagement(intent);
			
			}
		});
		//客服，点击，客服审批手机号，客服审批电话
		provisionCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					//客服审批手机号
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+auditor_phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				
			}
		});
		
		receBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				PageIntent intent = new PageIntent(ReceivablesAdvanceDetails.this, ReceivablesMoneyPage.class);
				  Bundle b = new Bundle();
				  b.putString("realname",stuData.getRealname());
				  b.putInt("loanid",loanid);
				  b.putString("stillPay",stillPay);
				  // repaytype 0 is forwarded unchanged through ReceivablesMoneyPage to PayPage.
				  b.putInt("repaytype", 0);
				  intent.setExtras(b);
				  // The result comes back through the REQUEST_LOAN_DETAILS branch of
				  // onPagementResult.
				  startPagementForResult(intent,REQUEST_LOAN_DETAILS);
			
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDetailsData();
				
			}
		});
		
		// Runs only after every listener is set, so the views exist before the result handler
		// touches them.
		getDetailsData();
	}
	
	/**获取借款详情信息 **/
	private void getDetailsData(){
		//网络加载失败显示
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		//当网络连接时
		if(RegHelper.isNetwork(getActivity())){
			// The loading animation is stopped and hidden at the top of onDetailsResult, whichever
			// way the request ends.
			AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);  
			   loadImage.setImageDrawable(anim);
			   loadImage.setVisibility(View.VISIBLE);
			   anim.start();
		    JSONObject jobj = new JSONObject();
			App app = (App)getApplication();
		    UserData user = app.getUserToken();
		    // A failed put is only logged, and the request is still sent with whatever fields were
		    // added.
		    try {
		    	jobj.put("userid",user.getUserid());
			    jobj.put("token",user.getToken());
			    jobj.put("loanid", loanid);
		    }catch (Exception e) {
		    	e.printStackTrace();
		    }
		    // Both outcomes go to onDetailsResult, and an error passes null so that parsing fails
		    // and the catch picks the load-error message.
		    HttpRequest.getInstance().executePost(true,Constants.API_CHASE_DETAILS,jobj,new HttpRequest.ResultListener() {
		    	
			    @Override
			    public void onRightResult(String response) {
				    onDetailsResult(response);
						
				}
				@Override
				public void onErrorResult(String errmsg) {
					onDetailsResult(null);
						
				}
			});
			
		}
	}
	/**借款详情结果 **/
	  private void onDetailsResult(String response) {
		// The spinner is cleared first so that it goes away on success, on server error and on
		// parse failure alike.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
	    int error_code =-1;
		String message ="";	
		String realname= "";
		String phone= "";
		String schoolname= "";
		String entryyear= "";
		String dormitory= "";
        String area= "";
		String studentcard= "";
		String idcardphoto1= "";
		String idcardphoto2= "";
		String hadpayamount= "";
		String hadpayamount_txt= "";
		String nopayamount= "";
		String nopayamount_txt= "";
		String lately_paydate= "";
		String final_paydate= "";
		String faxiamount= "";
		String faxiamount_txt= "";
		String havepay= "";
		int is_button =-1;
		String applytime= "";
		String auditortime= "";
		String auditor= "";
	    // The lists are replaced on every result, so a retry never appends a second set of
	    // contacts or ID photos; after a failure they stay empty.
	    sCardlist=new ArrayList<String>();
	    idCrdlist=new ArrayList<String>();
	    contactlist=new ArrayList<ContactObject>();
		try {
			//解析json获取的结果数据
			JSONObject json1 = new JSONObject(response);
							
			// The outer reply wraps encrypted JSON under "safejson", and the decrypted object
			// holds error_code, message and data.
			String safejson = json1.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			
			json1=new JSONObject(safejson);
							
			// getInt requires error_code, so a reply without it falls into the catch with -1.
			error_code=json1.getInt("error_code");
							
			message=RegHelper.getJSONString(json1, "message");
			
			
			//如果访问成功
			if(RegHelper.getJSONObjectText(json1, "data")){
				json1=json1.getJSONObject("data");
				//借款id
				json1.getInt("loanid");
				//借款人信息
				JSONObject studentJson=json1.getJSONObject("student");
				 realname= RegHelper.getJSONString(studentJson, "realname");
				 phone= RegHelper.getJSONString(studentJson, "phone");
				 schoolname= RegHelper.getJSONString(studentJson, "schoolname");
                 entryyear= RegHelper.getJSONString(studentJson, "entryyear");
				 dormitory= RegHelper.getJSONString(studentJson, "dormitory");
				 area= RegHelper.getJSONString(studentJson, "area");
				 studentcard= RegHelper.getJSONString(studentJson, "studentcard");
				 idcardphoto1= RegHelper.getJSONString(studentJson, "idcardphoto1");
				 idcardphoto2= RegHelper.getJSONString(studentJson, "idcardphoto2");
				//获取其他联系人信息
				if(RegHelper.getJSONObjectText(json1, "othercontact")){
					JSONArray contactArr=json1.getJSONArray("othercontact");
		    		int contlen = contactArr.length();
		    		
		    			for(int j=0;j<contlen;j++){
		    				JSONObject conJson = contactArr.getJSONObject(j);
		    				ContactObject conObj=new ContactObject(RegHelper.getJSONArrayText(conJson, "relate"),
		    						                               RegHelper.getJSONString(conJson, "name"),
		    						                               RegHelper.getJSONString(conJson, "phone"));
		    				contactlist.add(conObj);
		    			}
		    		}
				
		    	
		    	//借款内容（还款计划）
		    	JSONObject loaninfoJson=json1.getJSONObject("loaninfo");
				 hadpayamount= RegHelper.getJSONString(loaninfoJson, "hadpayamount");
				 hadpayamount_txt= RegHelper.getJSONString(loaninfoJson, "hadpayamount_txt");
				 nopayamount= RegHelper.getJSONString(loaninfoJson, "nopayamount");
				 nopayamount_txt= RegHelper.getJSONString(loaninfoJson, "nopayamount_txt");
				 lately_paydate= RegHelper.getJSONString(loaninfoJson, "lately_paydate");
			     final_paydate= RegHelper.getJSONString(loaninfoJson, "final_paydate");
			     faxiamount= RegHelper.getJSONString(loaninfoJson, "faxiamount");
			     faxiamount_txt= RegHelper.getJSONString(loaninfoJson, "faxiamount_txt");
			     havepay= RegHelper.getJSONString(loaninfoJson, "havepay");
			     hetong_url=RegHelper.getJSONString(loaninfoJson, "hetong_url");
				//是否能够，扣款
				JSONObject orderinfoJson=json1.getJSONObject("orderinfo");
            		// is_button is required as an int, and its value later decides whether the
            		// collect controls show.
            		is_button = orderinfoJson.getInt("is_button");
            		 applytime= RegHelper.getJSONString(orderinfoJson, "applytime");
	                 auditortime= RegHelper.getJSONString(orderinfoJson, "auditortime");
	                 auditor= RegHelper.getJSONString(orderinfoJson, "auditor");
	                 auditor_phone= RegHelper.getJSONString(orderinfoJson, "auditor_phone");
					
			}
			

		}catch (Exception e) {
			e.printStackTrace();
			// Any parse failure forces -1, so the views are never filled from a half-parsed reply.
			error_code=-1;//设置错误信息
			// A null response means the request failed (load_exception); a non-null one that did
			// not parse gives json_exception.
			message=this.getResources().getString(response == null ? R.string.load_exception:R.string.json_exception);
		}
		
	    //如果返回成功
		if(error_code==0){
			//存储借款人信息
			stuData=new StudentObject(realname, phone, schoolname, entryyear, dormitory, area, studentcard);
			//欠款剩余额(收款)
			stillPay = nopayamount;
			//存储身份证信息
			idCrdlist.add(idcardphoto1);
			// Both photo values are added even when empty, so IdCardPage always gets exactly two
			// entries.
			idCrdlist.add(idcardphoto2);
			//立即收款操作
			bottomView.setVisibility(is_button== 0 ? View.GONE : View.VISIBLE);
			receBttn.setVisibility(is_button== 0 ? View.GONE : View.VISIBLE);
			//姓名
			nameText.setText(realname);
			//学校
			schoolText.setText(schoolname);
			// One contact fills only the emergency row, and two fill both rows. With none or more
			// than two, no contact row is updated. A call button shows only when its phone is
			// longer than one character.
			if(contactlist.size()==1){
				ContactObject parentCon=contactlist.get(0);
				//紧急联系人
				call3Bttn.setVisibility(parentCon.phone.length()>1?View.VISIBLE:View.GONE);
		    	phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+parentCon.name+"  "+parentCon.phone+"</font>"));
			}else if(contactlist.size()==2){
				ContactObject parentCon=contactlist.get(1);
				//父母电话
				call1Bttn.setVisibility(parentCon.phone.length()>1?View.VISIBLE:View.GONE);
				
		    	// The full-width spaces pad the label to the width of the emergency-contact label.
		    	phone1Text.setText(Html.fromHtml("父　　　母："+"<font color=#b8b8c0>"+parentCon.name+"  "+parentCon.phone+"</font>"));
		    	
		    	//紧急联系人
		    	ContactObject priparyeCon=contactlist.get(0);
		    	call3Bttn.setVisibility(priparyeCon.phone.length()>1?View.VISIBLE:View.GONE);
				
		    	phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+priparyeCon.name+"  "+priparyeCon.phone+"</font>"));
			}
			//已还金额
			appliedMoney.setText(hadpayamount);
			//已还金额后面的文字
			appliedMessage.setText(hadpayamount_txt);
	        //未还金额
			applyMoney.setHint(nopayamount);
			//未还金额后面的文字
			applyMessage.setText(nopayamount_txt);
			//最近还款日期
			applyTime.setText(lately_paydate);
		    //最后还款日期
			appliedTime.setText(final_paydate);
			//罚息
			penaltyText.setText(faxiamount);
			//罚息费用说明，一个span标签里面的文字蓝色
			
			faxiamount_txt=faxiamount_txt.replace("<span>", "<font color=#0090f9>");
			faxiamount_txt=faxiamount_txt.replace("</span>", "</font>");
			
			penaltyMessage.setText(Html.fromHtml(faxiamount_txt));
			//还款总计
			totalMoney.setText(havepay);
	        //申请时间
			applyOrderTime.setText(applytime);
		    //放款时间
			provisionTime.setText(auditortime);
			//审批人,客服电话
			provisionPeople.setText(Html.fromHtml("<font color=#0090f9>"+auditor+"</font><font color=#1b1b1b>"+auditor_phone+"</font>"));
			
	
		}else {
			// Code 2 is treated as an expired login: the token is cleared and login opens for a
			// result. The message is toasted for every non-zero code.
			if(error_code==2){
				//清除帐号数据
				App app = (App)getApplication();
				app.setUserToken(null);
				//转到登录页面
				PageIntent intent = new PageIntent(ReceivablesAdvanceDetails.this, LoginPage.class);
				startPagementForResult(intent,REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	  @Override
		public void onPagementResult(int requestCode,int resultCode,Bundle bundle){
			// A reload happens only when login returns OK with a bundle whose "login" flag is
			// true.
			if(requestCode==REQUEST_LOGIN){
				if(resultCode==Activity.RESULT_OK && bundle!=null){
					//登陆成功后重新获取页面数据
					if(bundle.getBoolean("login")){
						getDetailsData();
					}
				}
			}
			// After a successful collection the bundle is passed back unchanged and this page
			// closes, so the user returns past both pages.
			if(requestCode==REQUEST_LOAN_DETAILS){
				if(resultCode==Activity.RESULT_OK && bundle!=null){
					//立即收款后返回到上两个界面
					setResult(Activity.RESULT_OK, bundle);
					close();
				}
			}
		}
	

}
