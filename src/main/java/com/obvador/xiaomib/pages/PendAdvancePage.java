/*
 * Shows the user's pending advances as one flat list grouped under time headings. onBuild wires
 * the back button, row taps and the no-network retry panel, then calls isAdvanceDta, which posts
 * the user id and token to the pending-advance endpoint. Both the success and error callbacks go
 * to onAdvanceResult, which decrypts the reply, flattens it into datalist and installs a fresh
 * AdvanceAdapter. Tapping a row opens the details page for its loanid, and a login or details
 * result can start another load through onPagementResult.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendAdvancePage extends PageSingle {

    /**
     * Request codes given to startPagementForResult and matched in onPagementResult, to tell a
     * returning login page from a returning details page.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_DETAILS = 2;

    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout netLayout = null;
    LinearLayout nullLayout = null;
    AdvanceAdapter mAdapter = null;
    /**
     * Rows from the last response; the click handler indexes it by list position, so it must be
     * the same list the current adapter shows.
     */
    List<AdvanceObject> datalist = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.pend_advance_page);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);
        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes datalist directly because the adapter draws datalist in order,
                // with the time headings inside each row rather than as separate rows.
                AdvanceObject data = datalist.get(position);
                PageIntent intent = new PageIntent(PendAdvancePage.this, AdvanceDetailsPage.class);
                Bundle extras = new Bundle();
                extras.putInt("loanid", data.loanid);
                intent.setExtras(extras);
                startPagementForResult(intent, REQUEST_DETAILS);
            }
        });

        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAdvanceDta();
            }
        });

        // The first load runs at build time; later loads come only from the retry panel or from a
        // login or details result.
        isAdvanceDta();
    }

    // Loads the list of pending advances
    private void isAdvanceDta() {
        // The retry panel is shown exactly when there is no network, and in that case no request
        // is sent and the list is left as it was.
        netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (RegHelper.isNetwork(getActivity())) {
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();
            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            UserData user = app.getUserToken();
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An error passes null on, so parsing fails there and the load-failure string is
            // chosen instead of the parse-failure one.
            HttpRequest.getInstance().executePost(true, Constants.API_PEND_ADVANCE, json, new HttpRequest.ResultListener() {

                @Override
                public void onRightResult(String response) {
                    onAdvanceResult(response);
                }

                @Override
                public void onErrorResult(String error) {
                    onAdvanceResult(null);
                }
            });
        }
    }

    private void onAdvanceResult(String response) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        int error_code = -1;
        String message = null;
        // A new list is built for each response, so rows from an earlier load never mix in; if
        // parsing throws partway, the list keeps only the rows added before the exception.
        datalist = new ArrayList<>();
        try {
            // The reply carries the real payload as an encrypted string under safejson, which is
            // decrypted and parsed again before error_code is read.
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");
            // data is an array of groups, each with a title and its own datalist, and the group
            // title becomes each child's time. Example: a group titled T1 with two children and a
            // group titled T2 with one child give three rows with times T1, T1, T2.
            if (RegHelper.getJSONObjectText(json, "data")) {
                JSONArray datajson = json.getJSONArray("data");
                for (int cnt = 0, size = datajson.length(); cnt < size; cnt++) {
                    JSONObject jsondata = datajson.getJSONObject(cnt);
                    String time = RegHelper.getJSONString(jsondata, "title");
                    JSONArray childdata = jsondata.getJSONArray("datalist");
                    for (int coun = 0, length = childdata.length(); coun < length; coun++) {
                        JSONObject jsonchild = childdata.getJSONObject(coun);
                        datalist.add(new AdvanceObject(
                                RegHelper.getJSONInt(jsonchild, "loanid"),
                                RegHelper.getJSONString(jsonchild, "title"),
                                time
                        ));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null response means the request itself failed, anything else means the reply could
            // not be parsed; error_code stays -1, so this message is toasted below.
            message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
        }
        // The adapter is replaced even after a failure, so the list then shows only whatever rows
        // were parsed.
        mAdapter = new AdvanceAdapter(getLayoutInflater(), datalist);
        listView.setAdapter(mAdapter);
        // The empty panel is updated only on success; error code 2 means the stored session is no
        // longer accepted.
        if (error_code == 0) {
            nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
        } else if (error_code == 2) {
            App app = (App) getApplication();
            // The token is cleared before the login page opens, and a successful login comes back
            // through onPagementResult and reloads the list.
            app.setUserToken(null);
            PageIntent intent = new PageIntent(this, LoginPage.class);
            startPagementForResult(intent, REQUEST_LOGIN);
        } else {
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // The list reloads only when login succeeded or the details page set "advance".
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBoolean("login")) isAdvanceDta();
        }
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBoolean("advance")) isAdvanceDta();
        }
    }

    /**
     * One row: the loanid sent to the details page, the message text with optional span markup,
     * and the title of the group it came from.
     */
    class AdvanceObject {
        int loanid;
        String message;
        String time;

        public AdvanceObject(int loanid, String message, String time) {
            this.loanid = loanid;
            this.message = message;
            this.time = time;
        }
    }

    /**
     * Draws datalist rows; this page reads datalist itself on click, so getItem and getItemId are
     * not relied on here.
     */
    class AdvanceAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<AdvanceObject> datalist;

        public AdvanceAdapter(LayoutInflater inflater, List<AdvanceObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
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
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_pend_advance, null);

            TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
            TextView messageText = (TextView) convertView.findViewById(R.id.messageText);

            AdvanceObject data = datalist.get(position);

            // span tags in the message become font tags with a fixed colour before Html.fromHtml
            // renders the text.
            messageText.setText(Html.fromHtml(data.message.replace("<span>", "<font color=#0090f9>").replace("</span>", "</font>")));

            // The heading shows on the first row and wherever a row's time differs from the row
            // above, so each group gets one heading: times T1, T1, T2 give shown, hidden, shown.
            // Both branches set visibility because a recycled view keeps its old state.
            if (position == 0) {
                timeText.setVisibility(View.VISIBLE);
            } else {
                AdvanceObject dupdata = datalist.get(position - 1);
                timeText.setVisibility(data.time.equals(dupdata.time) ? View.GONE : View.VISIBLE);
            }
            timeText.setText(data.time);
            return convertView;
        }
    }

}
