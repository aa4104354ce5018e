/*
 * Shows one loan's collection details for the loanid passed in the page extras, and lets the user
 * open related pages or dial contacts. onBuild binds the views and listeners, then isDetailsDta
 * posts the user's id, token and loanid. The reply, or null on a request error, reaches
 * onDetailsResult, which unwraps an encrypted "safejson" payload and fills the views. Fields such
 * as stuData, stillPay, contactlist, idCrdlist, hetong_url and the two staff phones are written
 * there and read later by the click handlers, so those handlers see whatever the latest load
 * stored. An error_code of 2 clears the stored token and opens the login page; a successful login
 * reloads, and a successful result from the repayment page is passed back up before this page
 * closes.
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
import com.obvador.xiaomib.dialog.ChequesDialog;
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

public class OfflineChaseDetails extends PageSingle {
	/**
	 * Request code for the login page opened when the details reply has error_code 2;
	 * onPagementResult reloads the details only when that page returns login true.
	 */
	private static final int REQUEST_LOGIN = 1;
	/**
	 * Request code shared by both repayment buttons; a RESULT_OK from either closes this page and
	 * forwards the returned bundle.
	 */
	private static final int REQUEST_LOAN_DETAILS = 2;
	
	TextView nameText = null;
	TextView schoolText = null;
	TextView idCardText = null;
	TextView phone1Text = null;
	ImageView call1Bttn = null;
	TextView phone3Text = null;
	ImageView call3Bttn = null;
	TextView appliedMoney = null;
	TextView appliedMessage = null;
	TextView applyMoney = null;
	TextView applyMessage = null;
	TextView applyTime = null;
	TextView appliedTime = null;
	
	FrameLayout paymentFrame = null;
	TextView penaltyText = null;
	TextView penaltyMessage = null;
	TextView totalMoney = null;
	
	TextView orderNumber = null;
	TextView OrderStatu = null;
	TextView applyOrderTime = null;
	TextView provisionTime = null;
	TextView provisionPeople = null;
	TextView interviewTime = null;
	TextView interviewPeople = null;
	
	View bottomView = null;
	LinearLayout bttnFrame = null;

	ImageView loadImage = null;
	LinearLayout netLayout = null;
	
	/**
	 * Read once from the extras in onBuild and sent with every details and repayment request;
	 * Bundle.getInt yields 0 when the extra is absent.
	 */
	int loanid = 0;
	List<String> sCardlist = null;
	/**
	 * Holds the two ID photo values from the last successful load, in the order idcardphoto1,
	 * idcardphoto2.
	 */
	ArrayList<String> idCrdlist = new ArrayList<String>();
	/**
	 * Contacts in the order of the server's othercontact array; index 0 is shown as the emergency
	 * contact and index 1, when present, in the parent row.
	 */
	List<ContactObject> contactlist = new ArrayList<ContactObject>();
	LoadingDialog loadDialog = null;
	ChequesDialog chequesDialog = null;
	
	/**
	 * Filled from loaninfo on each load and opened in a web page when the payment frame is tapped.
	 */
	String hetong_url = "";
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		// The layout must be set before the findViewById calls below, or every lookup returns
		// null.
		setContentView(R.layout.offline_chase_details);
		
		chequesDialog = new ChequesDialog(this);
		loadDialog = new LoadingDialog(this);
		loanid = getExtras().getInt("loanid");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		FrameLayout schoolFrame = (FrameLayout) findViewById(R.id.schoolFrame);
		nameText = (TextView) findViewById(R.id.nameText);
		schoolText = (TextView) findViewById(R.id.schoolText);
		FrameLayout idCardFrame = (FrameLayout) findViewById(R.id.idCardFrame);
		idCardText = (TextView) findViewById(R.id.idCardText);
		phone1Text = (TextView) findViewById(R.id.phone1Text);
		call1Bttn = (ImageView) findViewById(R.id.call1Bttn);
		phone3Text = (TextView) findViewById(R.id.phone3Text);
		call3Bttn = (ImageView) findViewById(R.id.call3Bttn);
		appliedMoney = (TextView) findViewById(R.id.appliedMoney);
		appliedMessage = (TextView) findViewById(R.id.appliedMessage);
		applyMoney = (TextView) findViewById(R.id.applyMoney);
		applyMessage = (TextView) findViewById(R.id.applyMessage);
		applyTime = (TextView) findViewById(R.id.applyTime);
		appliedTime = (TextView) findViewById(R.id.appliedTime);
		FrameLayout paymentFrame = (FrameLayout) findViewById(R.id.paymentFrame);
		penaltyText = (TextView) findViewById(R.id.penaltyText);
		penaltyMessage = (TextView) findViewById(R.id.penaltyMessage);
		totalMoney = (TextView) findViewById(R.id.totalMoney);
		orderNumber = (TextView) findViewById(R.id.orderNumber);
		OrderStatu = (TextView) findViewById(R.id.OrderStatu);
		applyOrderTime = (TextView) findViewById(R.id.applyOrderTime);
		provisionTime = (TextView) findViewById(R.id.provisionTime);
		provisionPeople = (TextView) findViewById(R.id.provisionPeople);
		ImageView provisionCall = (ImageView) findViewById(R.id.provisionCall);
		interviewTime = (TextView) findViewById(R.id.interviewTime);
		interviewPeople = (TextView) findViewById(R.id.interviewPeople);
		ImageView interviewCall = (ImageView) findViewById(R.id.interviewCall);
		
		bottomView = findViewById(R.id.bottomView);
		bttnFrame = (LinearLayout) findViewById(R.id.bttnFrame);
		Button hasBttn = (Button) findViewById(R.id.hasBttn);
		Button paymentBttn = (Button) findViewById(R.id.paymentBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		
		schoolFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes stuData as it is at click time, which is only built after a load with
				// error_code 0.
				PageIntent intent = new PageIntent(OfflineChaseDetails.this, LockMemberMessage.class);
				Bundle extras = new Bundle();
				extras.putParcelable("studata", stuData);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		idCardFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OfflineChaseDetails.this, IdCardPage.class);
				Bundle extras = new Bundle();
				// The listener reads the field on each click, so it hands over the list from the
				// most recent load, not the one present when the listener was made.
				extras.putStringArrayList("idcardlist", idCrdlist);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		
		call1Bttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The parent (index 1) is only read when two contacts came back.
				if (contactlist.size() >= 2) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactlist.get(1).phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		call3Bttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 0 is the emergency contact shown on the phone3 row, so one returned
				// contact is enough here.
				if (contactlist.size() >= 1) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactlist.get(0).phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		paymentFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OfflineChaseDetails.this, WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "还款规则");
				extras.putString("url", hetong_url);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		
		provisionCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// auditor_phone stays empty until orderinfo has been read; ACTION_DIAL only opens
				// the dialer with the number filled in, it does not place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + auditor_phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		interviewCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + facer_phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// hasBttn and paymentBttn open the same page with the same name, loan id and outstanding
		// amount, differing only in repaytype 0 versus 1; stillPay is "0" until a load succeeds.
		hasBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OfflineChaseDetails.this, ReceivablesMoneyPage.class);
				Bundle extras = new Bundle();
				extras.putString("realname", stuData.getRealname());
				extras.putInt("loanid", loanid);
				extras.putString("stillPay", stillPay);
				extras.putInt("repaytype", 0);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_LOAN_DETAILS);
			}
		});
		chequesDialog.setOnChequesListener(new ChequesDialog.OnChequesListener() {
			public void onChequesListener(String cheques) {
				doToast("还款");
				float money = Float.valueOf(cheques);
			}
		});
		paymentBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(OfflineChaseDetails.this, ReceivablesMoneyPage.class);
				Bundle extras = new Bundle();
				extras.putString("realname", stuData.getRealname());
				extras.putInt("loanid", loanid);
				extras.putString("stillPay", stillPay);
				extras.putInt("repaytype", 1);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_LOAN_DETAILS);
			}
		});
		// This layout is visible only when no network was found, so tapping it retries the whole
		// load.
		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isDetailsDta();
			}
		});
		
		// Starts the first load once every view and listener is in place, since the result handler
		// writes to those views.
		isDetailsDta();
	}
	
	/**加载追款详情*/
	private void isDetailsDta() {
		// The network check runs twice, once to toggle the retry layout and once to decide whether
		// to send, so with no network nothing is sent and only the retry layout shows.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			// The animation started here is cleared at the top of onDetailsResult, which both
			// request callbacks reach.
			AnimationDrawable loadAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(loadAnim);
			loadImage.setVisibility(View.VISIBLE);
			loadAnim.start();
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("loanid", loanid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks funnel into onDetailsResult; passing null on error lets it pick the
			// load-failure message instead of the parse-failure one.
			HttpRequest.getInstance().executePost(true, Constants.API_OFFLINE_DETAILS, json, new HttpRequest.ResultListener() {
				public void onRightResult(String result) {
					onDetailsResult(result);
				}
				public void onErrorResult(String errMsg) {
					onDetailsResult(null);
				}
			});
		}
	}
	/**
	 * Set only when error_code is 0; the school frame and both repayment buttons read it.
	 */
	StudentObject stuData = null;
	String auditor_phone = "";
	String facer_phone = "";
	/**
	 * Outstanding amount forwarded to the repayment page; it takes nopayamount from loaninfo on
	 * success.
	 */
	String stillPay = "0";
	private void onDetailsResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// Starts at -1 so that any failure before error_code is read falls through to the toast
		// branch.
		int error_code = -1;
		String message = "";
		
		// The three lists are rebuilt on every result, failures included, so a retry never stacks
		// entries from an earlier load.
		sCardlist = new ArrayList<String>();
		idCrdlist = new ArrayList<String>();
		contactlist = new ArrayList<ContactObject>();
		String realname = "";
		String phone = "";
		String schoolname = "";
		String entryyear = "";
		String dormitory = "";
		String area = "";
		String studentcard = "";
		String idcardphoto1 = "";
		String idcardphoto2 = "";
		
		String hadpayamount = "";
		String hadpayamount_txt = "";
		String nopayamount = "";
		String nopayamount_txt = "";
		String lately_paydate = "";
		String final_paydate = "";
		String faxiamount = "";
		String faxiamount_txt = "";
		String havepay = "";
		
		int status = -1;
		String status_format = "";
		String applytime = "";
		String auditortime = "";
		String auditor = "";
		
		String facetime = "";
		String facer = "";
		try {
			// The real payload is wrapped: the outer object's "safejson" string is decrypted by
			// GatewayUtils.jsonDecrypt and parsed again, and only that inner object carries
			// error_code, message and data.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if (RegHelper.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				json.getInt("loanid");
				
				// student, loaninfo and orderinfo are read with getJSONObject, so a missing one
				// throws and ends parsing in the catch block.
				JSONObject jsonChild = json.getJSONObject("student");
				realname = RegHelper.getJSONString(jsonChild, "realname");
				phone = RegHelper.getJSONString(jsonChild, "phone");
				schoolname = RegHelper.getJSONString(jsonChild, "schoolname");
				entryyear = RegHelper.getJSONString(jsonChild, "entryyear");
				dormitory = RegHelper.getJSONString(jsonChild, "dormitory");
				area = RegHelper.getJSONString(jsonChild, "area");
				studentcard = RegHelper.getJSONString(jsonChild, "studentcard");
				idcardphoto1 = RegHelper.getJSONString(jsonChild, "idcardphoto1");
				idcardphoto2 = RegHelper.getJSONString(jsonChild, "idcardphoto2");

				// When othercontact is absent the list stays empty and neither contact row is
				// filled below.
				if (RegHelper.getJSONObjectText(json, "othercontact")) {
					JSONArray array = json.getJSONArray("othercontact");
					int l = array.length();
					for (int i=0; i<l; i++) {
						JSONObject jsonChild1 = array.getJSONObject(i);
						// ContactObject takes relate, name and phone in that order.
						ContactObject contactObj = new ContactObject(
							RegHelper.getJSONArrayText(jsonChild1, "relate"),
							RegHelper.getJSONString(jsonChild1, "name"),
							RegHelper.getJSONString(jsonChild1, "phone")
						);
						contactlist.add(contactObj);
					}
				}
				
				jsonChild = json.getJSONObject("loaninfo");
				hadpayamount = RegHelper.getJSONString(jsonChild, "hadpayamount");
				hadpayamount_txt = RegHelper.getJSONString(jsonChild, "hadpayamount_txt");
				nopayamount = RegHelper.getJSONString(jsonChild, "nopayamount");
				nopayamount_txt = RegHelper.getJSONString(jsonChild, "nopayamount_txt");
				lately_paydate = RegHelper.getJSONString(jsonChild, "lately_paydate");
				final_paydate = RegHelper.getJSONString(jsonChild, "final_paydate");
				faxiamount = RegHelper.getJSONString(jsonChild, "faxiamount");
				faxiamount_txt = RegHelper.getJSONString(jsonChild, "faxiamount_txt");
				havepay = RegHelper.getJSONString(jsonChild, "havepay");
				hetong_url = RegHelper.getJSONString(jsonChild, "hetong_url");
				
				jsonChild = json.getJSONObject("orderinfo");
				// Read with getInt, so a missing or non-numeric status throws; the value decides
				// below whether the bottom bar and buttons show.
				status = jsonChild.getInt("status");
				status_format = RegHelper.getJSONString(jsonChild, "status_format");
				applytime = RegHelper.getJSONString(jsonChild, "applytime");
				auditortime = RegHelper.getJSONString(jsonChild, "auditortime");
				auditor = RegHelper.getJSONString(jsonChild, "auditor");
				auditor_phone = RegHelper.getJSONString(jsonChild, "auditor_phone");
				facetime = RegHelper.getJSONString(jsonChild, "facetime");
				facer = RegHelper.getJSONString(jsonChild, "facer");
				facer_phone = RegHelper.getJSONString(jsonChild, "facer_phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null result means the request itself failed and selects load_exception; a reply
			// that could not be decrypted or parsed selects json_exception.
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		if (error_code == 0) {
			stuData = new StudentObject(realname, phone, schoolname, entryyear, dormitory, area, studentcard);
			stillPay = nopayamount;
			idCrdlist.add(idcardphoto1);
			idCrdlist.add(idcardphoto2);
			// Status 0 hides both the bottom view and the repayment buttons; any other status
			// shows them.
			bottomView.setVisibility((status == 0) ? View.GONE : View.VISIBLE);
			bttnFrame.setVisibility((status == 0) ? View.GONE : View.VISIBLE);
			
			nameText.setText(realname);
			schoolText.setText(schoolname);
			// Only list sizes 1 and 2 update the contact rows; with none or three or more, the
			// rows keep what they held. Each dial button shows only when the phone is longer than
			// one character, so "" or "1" hides it.
			if (contactlist.size() == 1) {
				ContactObject data2 = contactlist.get(0);
				call3Bttn.setVisibility((data2.phone.length() > 1) ? View.VISIBLE : View.GONE);
				phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+data2.name+"  "+data2.phone+"</font>"));
			} else if (contactlist.size() == 2) {
				ContactObject data1 = contactlist.get(1);
				call1Bttn.setVisibility((data1.phone.length() > 1) ? View.VISIBLE : View.GONE);
				phone1Text.setText(Html.fromHtml("父　　　母：<font color=#b8b8c0>"+data1.name+"  "+data1.phone+"</font>"));
				ContactObject data2 = contactlist.get(0);
				call3Bttn.setVisibility((data2.phone.length() > 1) ? View.VISIBLE : View.GONE);
				phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>"+data2.name+"  "+data2.phone+"</font>"));
			}
			appliedMoney.setText(hadpayamount);
			appliedMessage.setText(hadpayamount_txt);
			// The outstanding amount is set as a hint, not as text.
			applyMoney.setHint(nopayamount);
			applyMessage.setText(nopayamount_txt);
			applyTime.setText(lately_paydate);
			appliedTime.setText(final_paydate);
			penaltyText.setText(faxiamount);
			// Html.fromHtml does not color span tags, so the server's span markers become blue
			// font tags; for example "a <span>12.00</span> b" becomes "a <font
			// color=#0090f9>12.00</font> b".
			faxiamount_txt = faxiamount_txt.replace("<span>", "<font color=#0090f9>");
			faxiamount_txt = faxiamount_txt.replace("</span>", "</font>");
			penaltyMessage.setText(Html.fromHtml(faxiamount_txt));
			totalMoney.setText(havepay);
			
			OrderStatu.setText(status_format);
			applyOrderTime.setText(applytime);
			provisionTime.setText(auditortime);
			// Name in blue is followed directly by the phone in dark text, with no separator
			// between them.
			provisionPeople.setText(Html.fromHtml("<font color=#0090f9>"+auditor+"</font><font color=#1b1b1b>"+auditor_phone+"</font>"));
			interviewTime.setText(facetime);
			interviewPeople.setText(Html.fromHtml("<font color=#0090f9>"+facer+"</font><font color=#1b1b1b>"+facer_phone+"</font>"));
		} else if (error_code == 2) {
			// The stored token is dropped before login, and REQUEST_LOGIN makes a successful login
			// reload these details.
			App app = ((App) getApplication());
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		} else {
			doToast(message);
		}
	}

	/**提交线下还款*/
	private void isRepaymentDta(int paytype, float money) {
		// Unlike the details load, a missing network here only gives a toast, with no retry
		// layout.
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("loanid", loanid);
				// paytype and money go to the server as given; money is put as a float.
				json.put("paytype", paytype);
				json.put("money", money);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks funnel into onRepaymentResult, with null marking a request failure.
			HttpRequest.getInstance().executePost(true, Constants.API_OFFLINE_REPAYMENT, json, new HttpRequest.ResultListener() {
				public void onRightResult(String result) {
					onRepaymentResult(result);
				}
				public void onErrorResult(String errMsg) {
					onRepaymentResult(null);
				}
			});
		}
	}
	/**
	 * Parses the reply the same way as onDetailsResult, decrypting safejson first, but only reads
	 * error_code and message.
	 */
	private void onRepaymentResult(String result) {
		// The dialog is hidden first so it closes on every path, including parse failures.
		loadDialog.hide();
		
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		// Success closes the page without setting a result.
		if (error_code == 0) {
			close();
		} else {
			// Here the login page is started without a request code, so this page does not reload
			// after login, and the message toast still shows.
			if (error_code == 2) {
				App app = ((App) getApplication());
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// A login result reloads only when RESULT_OK comes with a non-null bundle whose login flag
		// is true; otherwise nothing happens.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean login = data.getBoolean("login");
			if (login) {
				isDetailsDta();
			}
		}
		// The repayment page's bundle is passed on unchanged as this page's own result, then the
		// page closes so the caller receives it.
		if (requestCode == REQUEST_LOAN_DETAILS && resultCode == Activity.RESULT_OK && data != null) {
			setResult(Activity.RESULT_OK, data);
			close();
		}
	}
}
