/*
 * Shows one pending loan application's applicant details and lets the reviewer approve or reject
 * it. onBuild binds the views and listeners, then isDetailsDta posts userid, token and loanid to
 * the details endpoint. onDetailsResult decrypts the safejson payload, then fills the shared
 * fields stuData, idCrdlist, contactlist, maxmoney and applymoney and the views. Approval confirms
 * through advanceDialog and hands the typed amount to ProductListPage. Rejection posts audittype 2
 * through setRejectData and onRejectResult. Success on either path returns RESULT_OK with advance
 * true and closes the page, and error_code 2 clears the stored token and opens LoginPage.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.AdvanceIsDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.RejectIsDialog;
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

public class AdvanceDetailsPage extends PageSingle{
    /**
     * Request codes told apart in onPagementResult: REQUEST_LOGIN reloads the details after a
     * successful login, and REQUEST_ADVANCE forwards ProductListPage's result to this page's
     * caller.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ADVANCE = 2;
    TextView nameText = null;
    TextView schoolText = null;
    TextView idCardText = null;

    TextView phone1Text = null;
    ImageView call1Bttn = null;

    TextView phone3Text = null;
    ImageView call3Bttn = null;

    TextView appliedText = null;
    EditText provisionEdit = null;
    TextView provisionText = null;

    FrameLayout bttnFrame = null;
    ImageView loadImage = null;
    LinearLayout netLayout = null;
    RejectIsDialog rejectDialog = null;
    LoadingDialog loadDialog = null;
    AdvanceIsDialog advanceDialog = null;

    /**
     * Loan id read from the page extras in onBuild, before any request is built. It is sent with
     * the details and audit requests and passed on to ProductListPage.
     */
    int loanid = -1;
    /**
     * These lists are replaced with new ones at the start of every onDetailsResult, so a reload
     * never appends to old data. Because idCrdlist starts empty, the ID-card click shows the
     * no-photo toast until a load succeeds.
     */
    List<String> sCardlist = null;
    ArrayList<String> idCrdlist = new ArrayList<>();
    List<ContactObject> contactlist = null;


    /**
     * Upper bound for the typed approval amount, taken from the response's maxmoney. While it is
     * still 0, afterTextChanged clears any positive entry.
     */
    int maxmoney = 0;

    /**
     * Built only when the details response has error_code 0. Before that, the school row click
     * passes null as the studata parcelable to LockMemberMessage.
     */
    StudentObject stuData = null;
    /**
     * Requested amount kept as text and shown in appliedText. It is not parsed as a number here.
     */
    String applymoney = "0";

    @Override
    public void onBuild() {
        super.onBuild();
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens over the
        // amount field. onFocus sets the mode again each time the page regains focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.advance_details_page);

        rejectDialog = new RejectIsDialog(this);
        loadDialog = new LoadingDialog(this);
        advanceDialog = new AdvanceIsDialog(this);
        loanid = this.getExtras().getInt("loanid");

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout scrollLayout = (LinearLayout)findViewById(R.id.scrollLayout);
        // The scroll area's height is the screen height minus 40dp minus the status bar. For
        // example, a 1920px screen at density 3 with a 72px status bar gives 1920 - 120 - 72 =
        // 1728px. If getStatusHeight returns -1, the area comes out one pixel taller than the
        // screen minus 40dp.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int mLayoutHeight = dm.heightPixels - dip2px(40) - getStatusHeight();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mLayoutHeight);
        scrollLayout.setLayoutParams(linearParams);



        FrameLayout schoolFrame = (FrameLayout)findViewById(R.id.schoolFrame);
        nameText = (TextView)findViewById(R.id.nameText);
        schoolText = (TextView)findViewById(R.id.schoolText);

        FrameLayout idCardFrame = (FrameLayout)findViewById(R.id.idCardFrame);
        idCardText = (TextView)findViewById(R.id.idCardText);

        phone1Text = (TextView)findViewById(R.id.phone1Text);
        call1Bttn = (ImageView)findViewById(R.id.call1Bttn);

        phone3Text = (TextView)findViewById(R.id.phone3Text);
        call3Bttn = (ImageView)findViewById(R.id.call3Bttn);

        appliedText = (TextView)findViewById(R.id.appliedText);
        provisionEdit = (EditText)findViewById(R.id.provisionEdit);
        provisionText = (TextView)findViewById(R.id.provisionText);

        bttnFrame = (FrameLayout)findViewById(R.id.bttnFrame);
        Button advanceBttn = (Button)findViewById(R.id.advanceBttn);
        Button rejectBttn = (Button)findViewById(R.id.rejectBttn);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);

        schoolFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(AdvanceDetailsPage.this, LockMemberMessage.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("studata", stuData);
                intent.setExtras(bundle);
                startPagement(intent);
            }
        });

        idCardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful load both photo entries are always added, even when they are
                // empty strings. This check therefore only separates a loaded page from one that
                // is not yet loaded.
                if(idCrdlist.size() > 0){
                    PageIntent intent = new PageIntent(AdvanceDetailsPage.this, IdCardPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("idcardlist",idCrdlist);
                    intent.setExtras(bundle);
                    startPagement(intent);
                }else  {
                    doToast("没有照片");
                }
            }
        });

        call1Bttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the second contact, shown in the parent row.
                if(contactlist.size() >= 2){
                    ContactObject data = contactlist.get(1);
                    Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.phone));//调动电话本界面
                    telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(telIntent);
                }
            }
        });

        call3Bttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the first contact, shown in the emergency row.
                if(contactlist.size() >= 1){
                    ContactObject data = contactlist.get(0);
                    Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.phone));//调动电话本界面
                    telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(telIntent);
                }
            }
        });

        provisionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any value with a leading zero is cleared, so "0" or "05" is wiped. Clearing
                // fires the watcher again with an empty string, which this branch skips.
                String values = provisionEdit.getText().toString().trim();
                if(!values.equals("")){
                    if(values.startsWith("0")){
                        provisionEdit.setText("");
                        doToast("输入数字不符合要求");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as 0, so Double.valueOf gets a number string after the
                // field is cleared. Example: with maxmoney 3000, typing 3500 compares 3500.0 >
                // 3000, shows the cap in a toast and clears the field, while exactly 3000 passes.
                String money = s.toString().trim();
                if(money.equals("")){
                    money = "0";
                }
                Double amount = Double.valueOf(money);
                if(amount>maxmoney){
                    doToast("批款最大金额为"+maxmoney+"元");
                    provisionEdit.setText("");
                }
            }
        });

        advanceBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceDialog.setMessage("是否确定批款？");
                advanceDialog.show();
            }
        });
        // Approval goes on to ProductListPage with the typed amount. Its "advance" result comes back
        // under REQUEST_ADVANCE.
        advanceDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
            @Override
            public void onClick(PageDialog dialog) {
                // The amount is sent as the trimmed field text, not as a number. By this point the
                // watcher has kept it at or below maxmoney and free of a leading zero, and it may
                // be empty.
                dialog.hide();
                PageIntent intent = new PageIntent(AdvanceDetailsPage.this, ProductListPage.class);
                Bundle bundle = new Bundle();
                bundle.putInt("loanid", loanid);
                bundle.putString("money", provisionEdit.getText().toString().trim());
                intent.setExtras(bundle);
                startPagementForResult(intent, REQUEST_ADVANCE);
            }
        });
        rejectBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectDialog.setTitle("是否确定驳回借款申请?");
                rejectDialog.show();
            }
        });
        rejectDialog.setOnRejectReasonListener(new RejectIsDialog.OnRejectReasonListener() {
            @Override
            public void onReasonListener(String reason) {
                // Rejection is sent as audittype 2 with an empty amount, using the reason entered
                // in the dialog.
                setRejectData(2,"",reason);
            }
        });

        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-network banner retries the load, and isDetailsDta checks
                // connectivity again first.
                isDetailsDta();
            }
        });

        // The first load starts last, so every view field and listener above is set before the
        // response handler uses them.
        isDetailsDta();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 13dp at density 1.5 gives 19.5 + 0.5 =
     * 20.0, cast to 20.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }

    /**
     * Looks up the framework's internal status_bar_height dimension id by reflection, then
     * resolves it to pixels. Any failure is printed, and the method returns -1.
     */
    public int getStatusHeight() {
        /**
         * 获取状态栏高度
         * */
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
    @Override
    public void onFocus() {
        super.onFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    private void isDetailsDta(){
        // The banner is visible exactly when there is no network. In that case nothing else
        // happens, so tapping the banner is the way to retry.
        netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
        if (RegHelper.isNetwork(getActivity())) {
            // The loading animation keeps running until onDetailsResult clears the image, which
            // both the success and the error callback reach.
            AnimationDrawable loadAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(loadAnim);
            loadImage.setVisibility(View.VISIBLE);
            loadAnim.start();

            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            UserData user = app.getUserToken();

            // Failures while building the JSON are only printed, so the request still goes out
            // with whatever fields were set.
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
                json.put("loanid", loanid);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks end in onDetailsResult. The error path passes null, so parsing fails
            // and the load_exception message is chosen.
            HttpRequest.getInstance().executePost(true, Constants.API_PEND_ADVANCE_DETAILS, json, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String result) {
                    onDetailsResult(result);
                }

                @Override
                public void onErrorResult(String errorDesc) {
                    onDetailsResult(null);
                }
            });
        }
    }

    private void onDetailsResult(String result) {
        // The spinner is cleared before parsing, so it stops on every outcome.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        int error_code = -1;
        String message = "";

        sCardlist = new ArrayList<>();
        idCrdlist = new ArrayList<>();
        contactlist = new ArrayList<>();

        // These defaults stay in effect for any key the response lacks, or when parsing stops
        // partway. A button_display of -1 hides the action buttons.
        int button_display = -1;
        String realname = "";
        String phone2 = "";
        String schoolname = "";
        String entryyear = "";
        String dormitory = "";
        String area = "";
        String studentcard = "";
        String idcardphoto1 = "";
        String idcardphoto2 = "";
        String fenqitimes = "";
        try {
            // The outer response carries only safejson, an encrypted string.
            // GatewayUtils.jsonDecrypt turns it into the JSON that holds error_code, message and
            // data.
            JSONObject json = new JSONObject(result);

            JSONObject json1 = null;
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            // org.json getInt throws when error_code is missing. Control then goes to the catch
            // with error_code still -1, so the toast branch runs.
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json,"message");
            if(RegHelper.getJSONObjectText(json,"data")){
                json1 = json.getJSONObject("data");
                button_display = json1.getInt("button_display");
                // The returned value is discarded, but org.json getInt still throws if loanid is
                // absent, which sends control to the catch.
                json1.getInt("loanid");
                JSONObject student = json1.getJSONObject("student");
                realname =  RegHelper.getJSONString(student,"realname");
                phone2 =  RegHelper.getJSONString(student,"phone");
                RegHelper.getJSONInt(student,"schoolid");
                schoolname =  RegHelper.getJSONString(student,"schoolname");
                entryyear =  RegHelper.getJSONString(student,"entryyear");
                dormitory =  RegHelper.getJSONString(student,"dormitory");
                area =  RegHelper.getJSONString(student,"area");
                studentcard =  RegHelper.getJSONString(student,"studentcard");
                idcardphoto1 =  RegHelper.getJSONString(student,"idcardphoto1");
                idcardphoto2 =  RegHelper.getJSONString(student,"idcardphoto2");

                if(RegHelper.getJSONObjectText(json1,"othercontact")){
                    JSONArray array = json1.getJSONArray("othercontact");
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject contact = array.getJSONObject(i);
                        // Contacts keep the server's order, and the display below assigns rows by
                        // how many there are. With one contact it goes to the emergency row. With
                        // two, index 1 goes to the parent row and index 0 to the emergency row.
                        contactlist.add(new ContactObject(RegHelper.getJSONArrayText(contact,"relate"),RegHelper.getJSONString(contact,"name"),RegHelper.getJSONString(contact,"phone")));
                    }
                }
                applymoney = RegHelper.getJSONString(json1,"applymoney");
                maxmoney = RegHelper.getJSONInt(json1,"maxmoney");
                fenqitimes = RegHelper.getJSONString(json1,"fenqitimes");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null result from the error callback picks load_exception, and any other failure
            // picks json_exception. If the exception comes after error_code was read as 0, the
            // success branch below still runs with whatever was parsed.
            message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
        }

        if (error_code == 0) {
            // stuData and idCrdlist are filled only on this success path.
            stuData = new StudentObject(realname,phone2,schoolname,entryyear,dormitory,area,studentcard);
            idCrdlist.add(idcardphoto1);
            idCrdlist.add(idcardphoto2);
            // A button_display of 1 shows the approve and reject buttons. Any other value,
            // including the -1 default, hides them.
            bttnFrame.setVisibility(button_display == 1?View.VISIBLE:View.GONE);
            nameText.setText(realname);
            schoolText.setText(schoolname);
            if(contactlist.size() == 1){
                ContactObject data2 = contactlist.get(0);
                // A call button is shown only when the phone has more than one character, so a
                // missing phone read as "" hides it.
                call3Bttn.setVisibility(data2.phone.length()>1?View.VISIBLE:View.GONE);
                phone3Text.setText(Html.fromHtml("紧急联系人："+"<font color=#b8b8c0>"+data2.name+"  "+data2.phone+"</font>"));
            }else if(contactlist.size() == 2){
                ContactObject data = contactlist.get(1);
                call1Bttn.setVisibility(data.phone.length()>1?View.VISIBLE:View.GONE);
                phone1Text.setText(Html.fromHtml("父　　　母："+"<font color=#b8b8c0>"+data.name+"  "+data.phone+"</font>"));
                ContactObject data2 = contactlist.get(0);
                call3Bttn.setVisibility(data2.phone.length()>1?View.VISIBLE:View.GONE);
                phone3Text.setText(Html.fromHtml("紧急联系人："+"<font color=#b8b8c0>"+data2.name+"  "+data2.phone+"</font>"));
            }else if(contactlist.size() == 3){
                ContactObject data = contactlist.get(0);
                phone1Text.setText(Html.fromHtml("父　　　母："+"<font color=#b8b8c0>"+data.name+"  "+data.phone+"</font>"));
                ContactObject data1 = contactlist.get(1);
                phone3Text.setText(Html.fromHtml("辅　导　员："+"<font color=#b8b8c0>"+data1.name+"  "+data1.phone+"</font>"));
                ContactObject data2 = contactlist.get(2);
                phone3Text.setText(Html.fromHtml("紧急联系人："+"<font color=#b8b8c0>"+data2.name+"  "+data2.phone+"</font>"));
            }
            appliedText.setText(applymoney);
            provisionText.setText(fenqitimes);
            // The hint shows the same cap that the text watcher enforces.
            provisionEdit.setHint("最大金额"+maxmoney);
        }
        else if (error_code == 2) {
            // error_code 2 is handled as a rejected session. The stored token is cleared and login
            // is started under REQUEST_LOGIN, so onPagementResult can reload the details once
            // login succeeds.
            App app = (App) getApplication();
            app.setUserToken(null);
            PageIntent intent = new PageIntent(AdvanceDetailsPage.this, LoginPage.class);
            startPagementForResult(intent, REQUEST_LOGIN);
        }
        else {
            doToast(message);
        }
    }

    /**
     * Posts an audit action for this loan; the only caller here is rejection, with audittype 2 and
     * an empty amount. Without a network it shows a toast and sends nothing.
     */
    private void setRejectData(int audittype,String amount,String reason) {
        if(!RegHelper.isNetwork(getActivity())){
            doToast(R.string.no_network);
        }else {
            // loadDialog stays up until onRejectResult hides it, which both callbacks reach.
            loadDialog.show();
            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            UserData user = app.getUserToken();
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
                json.put("audittype", audittype);
                json.put("loanid", loanid);
                json.put("amount", amount);
                json.put("reason", reason);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpRequest.getInstance().executePost(true, Constants.API_AUDIT_ACTION, json, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String result) {
                    onRejectResult(result);
                }

                @Override
                public void onErrorResult(String errorDesc) {
                    onRejectResult(null);
                }
            });
        }
    }
    /**
     * Decodes safejson the same way as onDetailsResult. Here message is read with getString, so a
     * missing message makes the parse fail and the json_exception text is used.
     */
    private void onRejectResult(String result) {
        loadDialog.hide();

        int error_code = -1;
        String message="";
        try {
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = json.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
            message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
        }

        if (error_code == 0) {
            Bundle data = new Bundle();
            // Success returns advance true, the same key ProductListPage returns after approval.
            // The caller therefore gets one signal for both approve and reject.
            data.putBoolean("advance", true);
            setResult(Activity.RESULT_OK,data);
            close();
        }
        else if (error_code == 2) {
            App app = (App) getApplication();
            app.setUserToken(null);
            PageIntent intent = new PageIntent(AdvanceDetailsPage.this, LoginPage.class);
            // Unlike the details load, login is started here without a request code, so
            // onPagementResult does not repeat the reject after login.
            startPagement(intent);
        }
        else {
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle result) {
        // result is checked for null before getBoolean is called on it, and a missing login key
        // reads as false.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && result != null) {
            boolean islogin = result.getBoolean("login");
            if (islogin) {
                isDetailsDta();
            }
        }
        if (requestCode == REQUEST_ADVANCE && resultCode == Activity.RESULT_OK && result != null) {
            boolean isadvance = result.getBoolean("advance");
            if (isadvance) {
                // ProductListPage's bundle is passed back unchanged, so its advance true reaches
                // this page's caller.
                setResult(Activity.RESULT_OK,result);
                close();
            }
        }
    }
}
