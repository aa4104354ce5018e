/*
 * Takes an amount to collect for a loan, asks for confirmation in a dialog, then opens PayPage
 * with the loan id, repay type, amount and remaining debt. A TextWatcher keeps the input to at
 * most two decimals, turns a lone "." into "0." and drops digits typed after a leading zero. A
 * successful PayPage result is passed back up and the page closes. setNewPhone and onPhoneResult
 * post to a gateway endpoint behind a loading dialog; error code 2 clears the token and opens
 * login.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.AdvanceIsDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;

public class ReceivablesMoneyPage extends PageSingle {
	
	/**
	 * Shown by setNewPhone and hidden at the start of onPhoneResult.
	 */
	LoadingDialog loadDialog=null;
	//同意对话框
	AdvanceIsDialog advanceDialog=null;
	//还款的实际金额
	String money;
	//欠款剩余金额
	String stillPay;
	private static final int REQUEST_SUBMIT=2;
	
	@Override
	public void onBuild(){
		super.onBuild();
		setContentView(R.layout.receivables_money_page);

		loadDialog = new LoadingDialog(this);
		advanceDialog=new AdvanceIsDialog(this);
		//借款人姓名
		final String realname=getExtras().getString("realname");
		//借款id
		final int loanid=getExtras().getInt("loanid");
		// The caller's repay type is forwarded unchanged to PayPage.
		final int repaytype=getExtras().getInt("repaytype");
		//欠款剩余金额
		stillPay=getExtras().getString("stillPay");
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				close();
			}
		});
		//输入框
		final EditText inputEdit=(EditText)findViewById(R.id.inputEdit);
		// Calling setText inside onTextChanged fires this watcher again, and the corrected text no
		// longer matches the same rule, so it settles after one extra pass.
		inputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//判断的是小数点数字小于3位数
			 if(s.toString().contains(".")){  
			       // Counts the digits after the point, e.g. "12.345": 6-1-2 = 3 > 2, so the text
			       // is cut to "12.34".
			       if(s.length()-1-s.toString().indexOf(".") > 2){
			         s = s.toString().subSequence(0,s.toString().indexOf(".")+3);
			         inputEdit.setText(s); 
			         inputEdit.setSelection(s.length());
			        }
			      }
				// 判断是否只输入了'.'号：
		          if(s.toString().trim().substring(0).equals(".")){
		        	  s= "0"+s;
		        	  inputEdit.setText(s); 
		        	  inputEdit.setSelection(2);
		        	     }
		            //如果第一位为零：
		            if(s.toString().startsWith("0") && s.toString().trim().length()>1 && !s.toString().substring(1, 2).equals(".")){
		            inputEdit.setText(s.subSequence(0, 1));
		            inputEdit.setSelection(1);
		            }
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		Button commitBttn=(Button)findViewById(R.id.commitBttn);
		commitBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				//隐藏输入法
				hideInputMethod();
				// 提交操作，判断输入的内容正确
				money = inputEdit.getText().toString().trim();
				// Only empty input is rejected here; any other text goes to the confirmation
				// dialog as typed.
				if(TextUtils.isEmpty(money)){
					doToast("请输入收款金额");
				}else {
					//对话框说明
					advanceDialog.setMessage(realname+"还款"+money+"元？");
					//对话框show
					advanceDialog.show();
				}
			}
		});
		
		//按钮操作，当点击确定时
		advanceDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			
			@Override
			public void onClick(PageDialog dialog) {
               
				// The dialog is hidden before PayPage opens, and money holds the amount confirmed
				// in it.
				dialog.hide();
				//跳转到支付页面
				PageIntent intent = new PageIntent(ReceivablesMoneyPage.this, PayPage.class);
				  Bundle b = new Bundle();
				  b.putInt("styeId",1);
				  b.putInt("loanid",loanid);
				  b.putInt("repaytype",repaytype);
				  b.putString("amount", money);
				  b.putString("stillPay",stillPay);
				  intent.setExtras(b);
				  // The PayPage result is handled in the REQUEST_SUBMIT branch of
				  // onPagementResult.
				  startPagementForResult(intent,REQUEST_SUBMIT);
			
			}
		});
		
	}
	//修改经手人手机号
	private void setNewPhone(String phone){
		// When offline it only shows a toast and sends no request.
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else {
			loadDialog.show();
			    JSONObject jobj = new JSONObject();
				App app = (App)getApplication();
			    UserData user = app.getUserToken();
			    try {
			    	jobj.put("userid",user.getUserid());
				    jobj.put("token",user.getToken());
				    jobj.put("money", phone);
			    }catch (Exception e) {
			    	e.printStackTrace();
			    }
			    // Both outcomes go to onPhoneResult, with null on error so that parsing fails into
			    // the catch.
			    HttpRequest.getInstance().executePost(true,Constants.API_MODIFY_PHONE_CODE,jobj,new HttpRequest.ResultListener() {
			    	
				    @Override
				    public void onRightResult(String response) {
					    onPhoneResult(response);
							
					}
					@Override
					public void onErrorResult(String errmsg) {
						onPhoneResult(null);
							
					}
				});
			
		}
	}
	//修改经手人结果
		private void onPhoneResult(String response) {
			// The loading dialog is hidden before parsing, so it closes on every outcome.
			loadDialog.hide();
			int error_code =-1;
			String message ="";	
			
			try {
				//解析json获取的结果数据
				JSONObject json1 = new JSONObject(response);
								
				String safejson = json1.getString("safejson");
				safejson=GatewayUtils.jsonDecrypt(safejson);
				
				json1=new JSONObject(safejson);
								
				error_code=json1.getInt("error_code");
								
				message=RegHelper.getJSONString(json1, "message");

			}catch (Exception e) {
				e.printStackTrace();
				error_code=-1;//设置错误信息
				// null means the request failed; any other text means the reply could not be
				// parsed.
				message=this.getResources().getString(response == null ? R.string.load_exception:R.string.json_exception);
			}
			
		    //如果返回失败
			if(error_code!=0){
				//如果token失效的话，需要重新登录
				if(error_code==2){
					//清除帐号数据
					App app = (App)getApplication();
					app.setUserToken(null);
					//转到登录页面
					PageIntent intent = new PageIntent(ReceivablesMoneyPage.this, LoginPage.class);
					// Login is opened without a result here, so this page does not retry after
					// logging in.
					startPagement(intent);
				}
				doToast(message);
			}
		}
    @Override
    public void onPagementResult(int requestCode,int resultCode,Bundle bundle){
		//付款成功，返回借款详情页面
		if(requestCode==REQUEST_SUBMIT){
			// A successful payment passes the bundle up and closes, and ReceivablesAdvanceDetails
			// then closes as well.
			if(resultCode==Activity.RESULT_OK && bundle!=null){
				//立即收款后返回到上两个界面
				setResult(Activity.RESULT_OK, bundle);
				close();
			}
		}
	}

}
