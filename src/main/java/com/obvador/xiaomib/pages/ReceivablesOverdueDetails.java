/*
 * Loads one overdue loan order by the "loanid" extra, decrypts the server reply and fills the
 * borrower, contact, repayment, penalty and audit views from it. Control runs from onBuild to
 * getDetailsDta, which posts the request, and every reply or error ends in onDetailsResult.
 * onDetailsResult stores stuData, idCrdlist, contactlist, hetong_url, auditor_phone and stillPay,
 * and the click listeners read those fields later. Before the first successful load they still
 * hold their initial values. An error code of 2 sends the user to login, and onPagementResult
 * reloads after a good login or closes this page with the repayment page's result.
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

/**
 * 功能描述：催收逾期订单详情
 */
public class ReceivablesOverdueDetails extends PageSingle {
    /**
     * Request codes for the two pages started for a result; onPagementResult tells their replies
     * apart by these values.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_LOAN_DETAILS = 2;

    TextView nameText = null;
    TextView schoolText = null;
    TextView idCardText = null;
    TextView phone1Text = null;//父母手机
    ImageView call1Bttn = null;
    TextView phone3Text = null;//紧急联系人手机
    ImageView call3Bttn = null;
    TextView appliedMoney = null;//已还款总额：
    TextView appliedMessage = null;
    TextView applyMoney = null;//本期应还提示
    TextView applyMessage = null;//本期应还详细
    TextView applyTime = null;//上次还款时间
    TextView appliedTime = null;
    FrameLayout paymentFrame = null;
    TextView penaltyText = null;//罚款
    TextView penaltyMessage = null;//罚款说明：
    TextView totalMoney = null;//共还款金额：
    TextView applyOrderTime = null;
    TextView provisionTime = null;
    TextView provisionPeople = null;

    View bottomView = null;
    Button receBttn = null;//本期应还
    ImageView loadImage = null;
    LinearLayout netLayout = null;
    LinearLayout nullLayout = null;

    int loanid = 0;
    List<String> sCardlist = null;//学生证
    /**
     * Starts empty, so opening the ID photo page before a load passes an empty list.
     * onDetailsResult replaces it and adds the two photo entries on success.
     */
    ArrayList<String> idCrdlist = new ArrayList<String>();//身份证
    /**
     * Filled in the order of the response's "othercontact" array. The layout text treats entry 0
     * as the emergency contact and entry 1 as the parent.
     */
    List<ContactObject> contactlist = null;
    String hetong_url = "";
    StudentObject stuData = null;
    String auditor_phone = "";
    String facer_phone = "";
    /**
     * Replaced by nopayamount after a successful load and handed to the repayment page. It stays
     * "0" until then.
     */
    String stillPay = "0";//剩余还款

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.receivables_overdue_details);
        Bundle data = getExtras();
        // Bundle.getInt returns 0 when "loanid" is absent, and 0 is then sent to the server as the
        // order id.
        loanid = data.getInt("loanid");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        FrameLayout schoolFrame = (FrameLayout) findViewById(R.id.schoolFrame);
        nameText = (TextView) findViewById(R.id.nameText);//姓名
        schoolText = (TextView) findViewById(R.id.schoolText);

        FrameLayout idCardFrame = (FrameLayout) findViewById(R.id.idCardFrame);
        idCardText = (TextView) findViewById(R.id.idCardText);
        phone1Text = (TextView) findViewById(R.id.phone1Text);
        call1Bttn = (ImageView) findViewById(R.id.call1Bttn);
        phone3Text = (TextView) findViewById(R.id.phone3Text);
        call3Bttn = (ImageView) findViewById(R.id.call3Bttn);
        appliedMoney = (TextView) findViewById(R.id.appliedMoney);//已还款总额：
        appliedMessage = (TextView) findViewById(R.id.appliedMessage);
        applyMoney = (TextView) findViewById(R.id.applyMoney);//本期应还提示
        applyMessage = (TextView) findViewById(R.id.applyMessage);//本期应还详细
        applyTime = (TextView) findViewById(R.id.applyTime);//上次还款时间
        appliedTime = (TextView) findViewById(R.id.appliedTime);

        // The contract row opens the agreement web page at hetong_url. The listener is attached
        // through this local reference.
        FrameLayout paymentFrame = (FrameLayout) findViewById(R.id.paymentFrame);
        penaltyText = (TextView) findViewById(R.id.penaltyText);//罚款
        penaltyMessage = (TextView) findViewById(R.id.penaltyMessage);//罚款说明：
        totalMoney = (TextView) findViewById(R.id.totalMoney);//共还款金额：
        applyOrderTime = (TextView) findViewById(R.id.applyOrderTime);
        provisionTime = (TextView) findViewById(R.id.provisionTime);
        provisionPeople = (TextView) findViewById(R.id.provisionPeople);
        ImageView provisionCall = (ImageView) findViewById(R.id.provisionCall);

        bottomView = findViewById(R.id.bottomView);
        receBttn = (Button) findViewById(R.id.receBttn);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);
        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

        //个人信息
        schoolFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent pageIntent = new PageIntent(ReceivablesOverdueDetails.this, LockMemberMessage.class);
                Bundle data = new Bundle();
                data.putParcelable("studata", stuData);
                pageIntent.setExtras(data);
                startPagement(pageIntent);
            }
        });
        //身份证照片
        idCardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent pageIntent = new PageIntent(ReceivablesOverdueDetails.this, IdCardPage.class);
                Bundle data = new Bundle();
                data.putStringArrayList("idcardlist", idCrdlist);

                pageIntent.setExtras(data);
                startPagement(pageIntent);
            }
        });

        //打电话
        call1Bttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is the second contact, so at least two entries are needed.
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                if (contactlist.size() >= 2) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + contactlist.get(1).phone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        call3Bttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emergency contact is the first entry, so one contact is enough here.
                if (contactlist.size() >= 1) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + contactlist.get(0).phone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        paymentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent pageIntent = new PageIntent(ReceivablesOverdueDetails.this, WebViewPage.class);
                Bundle data = new Bundle();
                data.putString("title", "《信用借款服务协议》");
                // hetong_url is an empty string until a load succeeds.
                data.putString("url", hetong_url);
                pageIntent.setExtras(data);
                startPagement(pageIntent);
            }
        });
        //联系审核人
        provisionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // auditor_phone comes from orderinfo. Before a load the dialer opens with an empty
                // number.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + auditor_phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        //本期还款
        receBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that a finished repayment can close this page through
                // onPagementResult. stillPay carries the remaining amount, and repaytype is always
                // 0 from this page.
                PageIntent pageIntent = new PageIntent(ReceivablesOverdueDetails.this, ReceivablesMoneyPage.class);
                Bundle data = new Bundle();
                data.putString("realname", stuData.getRealname());
                data.putInt("loanid", loanid);
                data.putString("stillPay", stillPay);
                data.putInt("repaytype", 0);
                pageIntent.setExtras(data);
                startPagementForResult(pageIntent, REQUEST_LOAN_DETAILS);
            }
        });

        // netLayout is visible only when the last check found no network, and tapping it retries
        // the request.
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetailsDta();
            }
        });
        getDetailsDta();
    }

    /**
     * Checks the network and returns early when offline, leaving the retry layout shown and no
     * spinner. Otherwise it starts the loading animation and posts userid, token and loanid to
     * API_OFFLINE_DETAILS. Both listener callbacks call onDetailsResult, and the error path passes
     * null.
     */
    private void getDetailsDta() {
        netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(getActivity())) return;
        AnimationDrawable loadAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
        loadImage.setImageDrawable(loadAnimation);
        loadImage.setVisibility(View.VISIBLE);
        loadAnimation.start();

        JSONObject json = new JSONObject();
        App mApp = (App) getApplication();
        UserData user = mApp.getUserToken();
        // A failed put is only printed. The request is still sent with whatever fields were set.
        try {
            json.put("userid", user.getUserid());
            json.put("token", user.getToken());
            json.put("loanid", loanid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, Constants.API_OFFLINE_DETAILS, json, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String result) {
                onDetailsResult(result);
            }

            @Override
            public void onErrorResult(String errMsg) {
                // A null result makes onDetailsResult choose the load_exception message instead of
                // json_exception.
                onDetailsResult(null);
            }
        });
    }

    /**
     * Stops the spinner and rebuilds the lists, so a reload after login does not add contacts or
     * photos twice. The body is an envelope whose "safejson" string is decrypted into the real
     * payload. That payload carries error_code, message and an optional "data" object.
     */
    private void onDetailsResult(String result) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        sCardlist = new ArrayList<String>();
        idCrdlist = new ArrayList<String>();
        contactlist = new ArrayList<ContactObject>();

        // Every field defaults to an empty string, so a key missing from the payload shows as
        // blank text.
        String realname = "";//姓名
        String phone = "";//手机号
        String schoolname = "";//学校
        String entryyear = "";
        String dormitory = "";
        String area = "";
        String studentcard = "";
        String idcardphoto1 = "";
        String idcardphoto2 = "";
        String hadpayamount = "";//已还款总额
        String hadpayamount_txt = "";
        String nopayamount = "";//剩余还款
        String nopayamount_txt = "";
        String lately_paydate = "";//上次还款时间
        String final_paydate = "";
        String faxiamount = "";//罚款金额
        String faxiamount_txt = "";
        String havepay = "";//共还款金额：
        int status = -1;
        String applytime = "";
        String auditortime = "";
        String auditor = "";
        String message = "";
        int error_code = -1;
        try {
            // Parsing a null result throws, and the catch turns that into the load_exception
            // message.
            JSONObject json = new JSONObject(result);
            String safejson = GatewayUtils.jsonDecrypt(json.getString("safejson"));
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");
            // When "data" is absent and error_code is 0, the views get empty strings and status
            // stays -1. The bottom bar then shows, because -1 is not 0.
            if (RegHelper.getJSONObjectText(json, "data")) {
                json = json.getJSONObject("data");
                // The value is not kept, but a missing or non-integer "loanid" throws here and the
                // whole reply becomes a parse error.
                json.getInt("loanid");//loanid
                // "student", "loaninfo" and "orderinfo" are read with getJSONObject, so a missing
                // one throws. "othercontact" is optional.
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
                if (RegHelper.getJSONObjectText(json, "othercontact")) {//othercontact
                    JSONArray rows = json.getJSONArray("othercontact");
                    int rowLen = rows.length();
                    for (int j = 0; j < rowLen; j++) {
                        JSONObject row = rows.getJSONObject(j);

                        String relatetext = RegHelper.getJSONArrayText(row, "relate");//关系
                        String nametext = RegHelper.getJSONString(row, "name");//联系人
                        String phonetext = RegHelper.getJSONString(row, "phone");//手机号码

                        contactlist.add(new ContactObject(relatetext, nametext, phonetext));
                    }
                }
                jsonChild = json.getJSONObject("loaninfo");
                hadpayamount = RegHelper.getJSONString(jsonChild, "hadpayamount");//hadpayamount
                hadpayamount_txt = RegHelper.getJSONString(jsonChild, "hadpayamount_txt");//hadpayamount_txt
                nopayamount = RegHelper.getJSONString(jsonChild, "nopayamount");//nopayamount
                nopayamount_txt = RegHelper.getJSONString(jsonChild, "nopayamount_txt");//nopayamount_txt
                lately_paydate = RegHelper.getJSONString(jsonChild, "lately_paydate");//lately_paydate
                final_paydate = RegHelper.getJSONString(jsonChild, "final_paydate");//final_paydate
                faxiamount = RegHelper.getJSONString(jsonChild, "faxiamount");//faxiamount
                faxiamount_txt = RegHelper.getJSONString(jsonChild, "faxiamount_txt");//faxiamount_txt
                havepay = RegHelper.getJSONString(jsonChild, "havepay");//havepay
                hetong_url = RegHelper.getJSONString(jsonChild, "hetong_url");//合同

                jsonChild = json.getJSONObject("orderinfo");
                // A missing or non-integer status throws here, just like the required objects.
                status = jsonChild.getInt("status");
                RegHelper.getJSONString(jsonChild, "status_format");
                applytime = RegHelper.getJSONString(jsonChild, "applytime");//applytime
                auditortime = RegHelper.getJSONString(jsonChild, "auditortime");//auditortime

                auditor = RegHelper.getJSONString(jsonChild, "auditor");//auditor
                auditor_phone = RegHelper.getJSONString(jsonChild, "auditor_phone");//auditor_phone
                RegHelper.getJSONString(jsonChild, "facetime");//facetime
                RegHelper.getJSONString(jsonChild, "facer");//facer
                facer_phone = RegHelper.getJSONString(jsonChild, "facer_phone");//facer_phone
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception forces error_code to -1, so partly parsed values are never shown. The
            // message is load_exception for a null result (a request error) and json_exception for
            // a bad body.
            error_code = -1;
            message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
        }
        // Only error code 0 fills the views and the shared fields. Every other code only shows a
        // toast.
        if (error_code == 0) {
            stuData = new StudentObject(realname, phone, schoolname, entryyear, dormitory, area, studentcard);
            stillPay = nopayamount;
            idCrdlist.add(idcardphoto1);
            idCrdlist.add(idcardphoto2);

            // Status 0 hides both the bottom bar and the repay button, and any other value shows
            // them.
            bottomView.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
            receBttn.setVisibility(status == 0 ? View.GONE : View.VISIBLE);

            nameText.setText(realname);
            schoolText.setText(schoolname);
            // With one contact, only the emergency row is filled. With two, entry 1 fills the
            // parent row and entry 0 the emergency row. With zero or three or more, neither row is
            // filled. A call button shows only when the phone has more than one character, so an
            // 11-digit number shows it and an empty phone hides it.
            if (contactlist.size() == 1) {
                ContactObject data = contactlist.get(0);
                call3Bttn.setVisibility(data.phone.length() > 1 ? View.VISIBLE : View.GONE);
                phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>" + data.name + "  " + data.phone + "</font>"));
            } else if (contactlist.size() == 2) {
                ContactObject data = contactlist.get(1);
                call1Bttn.setVisibility(data.phone.length() > 1 ? View.VISIBLE : View.GONE);
                phone1Text.setText(Html.fromHtml("父　　　母：<font color=#b8b8c0>" + data.name + "  " + data.phone + "</font>"));
                data = contactlist.get(0);
                call3Bttn.setVisibility(data.phone.length() > 1 ? View.VISIBLE : View.GONE);
                phone3Text.setText(Html.fromHtml("紧急联系人：<font color=#b8b8c0>" + data.name + "  " + data.phone + "</font>"));
            }
            appliedMoney.setText(hadpayamount);
            appliedMessage.setText(hadpayamount_txt);
            // The remaining amount is set as the hint, not the text, so it shows in the hint style
            // while the view is empty.
            applyMoney.setHint(nopayamount);
            applyMessage.setText(nopayamount_txt);
            applyTime.setText(lately_paydate);
            appliedTime.setText(final_paydate);

            penaltyText.setText(faxiamount);
            // The server marks highlighted parts with span tags, which get no colour from
            // Html.fromHtml. They are rewritten as font tags, so "逾期<span>3</span>天" becomes
            // "逾期<font color=#0090f9>3</font>天" and the 3 shows in blue.
            faxiamount_txt = faxiamount_txt.replace("<span>", "<font color=#0090f9>");
            faxiamount_txt = faxiamount_txt.replace("</span>", "</font>");
            penaltyMessage.setText(Html.fromHtml(faxiamount_txt));

            totalMoney.setText(havepay);
            applyOrderTime.setText(applytime);
            provisionTime.setText(auditortime);
            // Shows the auditor's name in blue with the phone in dark text right after it, with no
            // separator between them.
            provisionPeople.setText(Html.fromHtml("<font color=#0090f9>" + auditor + "</font>"
                    + "<font color=#1b1b1b>" + auditor_phone + "</font>"));

        } else {
            // Code 2 clears the stored user token and opens the login page for a result. The toast
            // is shown for every non-zero code.
            if (error_code == 2) {
                App mApp = (App) getApplication();
                mApp.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Reloads only when login returns RESULT_OK with a true "login" flag. A cancelled login
        // leaves the page as it was.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            boolean success = data != null && data.getBoolean("login");
            if (success) {
                getDetailsDta();
            }
        }
        // When the repayment page returns data, this page passes the same bundle to its own caller
        // and closes.
        if (requestCode == REQUEST_LOAN_DETAILS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                setResult(Activity.RESULT_OK, data);
                close();
            }
        }
    }
}
