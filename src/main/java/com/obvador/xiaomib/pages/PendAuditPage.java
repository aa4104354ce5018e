/*
 * Lists the user's jobs awaiting review in pages, with pull-to-refresh and load-more, and lets
 * each job's publication be cancelled. isAuditData posts the page number to the job-list endpoint
 * under syncObject, replacing any request still running. onAuditResult decrypts the reply, clears
 * or appends rows in the shared datalist, and advances curr_page only on success. A row's stop
 * button confirms through cancelDialog, then setJobCancel and onCancelResult remove that row;
 * tapping a row opens the job details page, whose cancel result also removes the tapped row. Error
 * code 2 clears the stored token and opens the login page.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.AssignDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendAuditPage extends PageSingle {

    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_DETAILS = 2;

    /**
     * The list request currently running, kept so that a newer load can call cancle on it before
     * starting its own.
     */
    HttpSubtask mRequest;
    FreshLayout freshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout netLayout = null;
    LinearLayout nullLayout = null;
    AuditAdapter mAdapter = null;
    List<AuditObject> datalist = null;
    LoadingDialog loadDialog = null;
    AssignDialog cancelDialog = null;

    /**
     * True until the first list response is handled; only that first load shows the full-page
     * spinner.
     */
    boolean isFirst = true;
    int PAGE_FROM = 1;
    /**
     * load_page is the page asked for by the latest load and curr_page the last page loaded
     * successfully; both start at 0, meaning no page yet, so a refresh asks for page 1 and a
     * load-more asks for curr_page + 1.
     */
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    /**
     * Used only to decide that everything is loaded: a successful page with fewer rows than this
     * ends load-more. The request does not send it.
     */
    int PAGE_SIZE = 10;

    /**
     * The row last tapped, kept so that a cancel reported by the details page removes exactly that
     * row.
     */
    AuditObject detailsData = null;
    /**
     * Lock shared by request setup and result handling, so cancelling, re-requesting and applying
     * a response never interleave.
     */
    Object syncObject;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.pend_audit_page);

        loadDialog = new LoadingDialog(this);
        cancelDialog = new AssignDialog(this);
        datalist = new ArrayList<>();
        syncObject = new Object();

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);
        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

        freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
            @Override
            public void onRefresh() {
                isAuditData(true);
            }

            @Override
            public void onGetmore() {
                isAuditData(false);
            }
        });

        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAuditData(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                detailsData = datalist.get(position);

                PageIntent intent = new PageIntent(PendAuditPage.this, JobsDetailsPage.class);
                Bundle bundle = new Bundle();
                bundle.putInt("classId", 1);
                bundle.putInt("id", detailsData.id);
                intent.setExtras(bundle);
                startPagementForResult(intent, REQUEST_DETAILS);
            }
        });

        // The first load is a refresh, asking for page PAGE_FROM.
        isAuditData(true);
    }

    private void isAuditData(boolean refresh) {
        // The retry panel is shown exactly when there is no network; its tap reloads from the
        // first page.
        netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (RegHelper.isNetwork(getActivity())) {
            if (isFirst) {
                AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
                loadImage.setImageDrawable(drawable);
                loadImage.setVisibility(View.VISIBLE);
                drawable.start();
            }
            synchronized (syncObject) {
                // The earlier list request is cancelled before load_page is overwritten, so its
                // reply is not applied to the new page. Example: after two successful pages
                // curr_page is 2, so load-more asks for 3 and refresh asks for 1.
                if (mRequest != null) mRequest.cancle();
                load_page = refresh ? PAGE_FROM : (curr_page + 1);
                JSONObject json = new JSONObject();
                App app = (App) getApplication();
                UserData user = app.getUserToken();
                try {
                    json.put("userid", user.getUserid());
                    json.put("token", user.getToken());
                    json.put("page", load_page);
                    json.put("start",0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mRequest = HttpRequest.getInstance().executePost(true, Constants.API_JOB_LIST, json, new HttpRequest.ResultListener() {

                    @Override
                    public void onRightResult(String response) {
                        synchronized (syncObject) {
                            // refresh is captured from the call that made this request, so the
                            // reply is applied as a refresh or as a load-more to match.
                            onAuditResult(response, refresh);
                        }
                    }

                    @Override
                    public void onErrorResult(String error) {
                        synchronized (syncObject) {
                            onAuditResult(null, refresh);
                        }
                    }
                });
            }
        } else {
            // Without network, both pull indicators are told the load did not succeed, and no
            // request is made.
            freshLayout.noticeRefreshDone(false);
            freshLayout.noticeGetmoreDone(false);
        }
    }

    private void onAuditResult(String response, boolean refresh) {
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // The reply is applied only while load_page is still the first page or the page right
        // after curr_page.
        if (load_page == PAGE_FROM || load_page == (curr_page + 1)) {
            int arraySize = 0;
            int error_code = -1;
            String message = null;
            try {
                JSONObject json = new JSONObject(response);
                String safejson = json.getString("safejson");
                safejson = GatewayUtils.jsonDecrypt(safejson);
                json = new JSONObject(safejson);
                error_code = json.getInt("error_code");
                message = RegHelper.getJSONString(json, "message");
                if (error_code == 0) {
                    // The list is cleared only on a successful refresh, so a failed refresh keeps
                    // the rows already shown.
                    if (refresh) datalist.clear();
                    if (RegHelper.getJSONObjectText(json, "data")) {
                        JSONArray datajson = json.getJSONArray("data");
                        // arraySize counts the rows of this page only, not the whole list, because
                        // it feeds the all-loaded check below.
                        arraySize = datajson.length();
                        for (int cnt = 0; cnt < arraySize; cnt++) {
                            JSONObject jsondata = datajson.getJSONObject(cnt);
                            datalist.add(new AuditObject(
                                    RegHelper.getJSONInt(jsondata, "id"),
                                    RegHelper.getJSONString(jsondata, "job_img"),
                                    RegHelper.getJSONString(jsondata, "job_title"),
                                    RegHelper.getJSONString(jsondata, "release_time"),
                                    RegHelper.getJSONString(jsondata, "need_people_number"),
                                    RegHelper.getJSONString(jsondata, "up_people_number"),
                                    RegHelper.getJSONInt(jsondata, "is_network"),
                                    RegHelper.getJSONInt(jsondata, "start")
                            ));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
            }
            // Both indicators are closed after every handled reply with the same success flag.
            // All-loaded is set when a successful page has fewer than PAGE_SIZE rows, for example
            // 7 rows against 10.
            freshLayout.noticeGetmoreDone(error_code == 0);
            freshLayout.noticeRefreshDone(error_code == 0);
            freshLayout.noticeDataAllLoad(error_code == 0 && arraySize < PAGE_SIZE);
            if (error_code == 0) {
                nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                // The adapter is created once and later handed the same list again, so
                // notifyDataSetChanged redraws the cleared or appended rows.
                if (mAdapter == null) {
                    mAdapter = new AuditAdapter(getLayoutInflater(), datalist);
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.setDataList(datalist);
                }
                // curr_page moves only on success, so a failed load-more asks for the same page
                // again next time.
                curr_page = load_page;
            } else {
                // Code 2 clears the token and opens login for a result, and the message is still
                // toasted for every failure.
                if (error_code == 2) {
                    App app = (App) getApplication();
                    app.setUserToken(null);
                    PageIntent intent = new PageIntent(this, LoginPage.class);
                    startPagementForResult(intent, REQUEST_LOGIN);
                }
                doToast(message);
            }
        }
    }

    /**
     * Asks the server to cancel the given job, and onCancelResult then removes that row. Without
     * network only a toast is shown and the loading dialog never opens.
     */
    private void setJobCancel(final AuditObject audit) {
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
                json.put("id", audit.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpRequest.getInstance().executePost(true, Constants.API_JOB_CANCEL, json, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    onCancelResult(response, audit);
                }

                @Override
                public void onErrorResult(String error) {
                    onCancelResult(null, audit);
                }
            });
        }
    }

    private void onCancelResult(String response, AuditObject audit) {
        // The loading dialog is hidden first, so it closes on every outcome, including a failed
        // request.
        loadDialog.hide();
        int error_code = -1;
        String message = null;
        try {
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
        }
        if (error_code == 0) {
            // remove matches the row object by reference, since AuditObject defines no equals, so
            // it drops the exact row the button was bound to. If a refresh has rebuilt the rows
            // since, nothing is removed.
            datalist.remove(audit);
            mAdapter.setDataList(datalist);
            nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
        } else {
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                // Login is opened with startPagement rather than for a result, so signing in from
                // here does not run the REQUEST_LOGIN reload.
                startPagement(intent);
            }
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            // A successful login reloads the list from the first page.
            if (data.getBoolean("login")) isAuditData(true);
        }
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK && data != null) {
            // A cancel reported by the details page removes detailsData, the row that opened it,
            // without a new request.
            if (data.getBoolean("cancel")) {
                datalist.remove(detailsData);
                mAdapter.setDataList(datalist);
                nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * One job row parsed from the list reply; id identifies it to the details page and to the
     * cancel request.
     */
    class AuditObject {
        int id;
        String job_img;
        String job_title;
        String release_time;
        String need_people_number;
        String up_people_number;
        int is_network;
        int start;

        public AuditObject(int id, String job_img, String job_title, String release_time, String need_people_number, String up_people_number, int is_network,int start) {
            this.id = id;
            this.job_img = job_img;
            this.job_title = job_title;
            this.release_time = release_time;
            this.need_people_number = need_people_number;
            this.up_people_number = up_people_number;
            this.start = start;
        }
    }

    class AuditAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<AuditObject> datalist;

        public AuditAdapter(LayoutInflater inflater, List<AuditObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Each caller here passes the page's own datalist, which the adapter keeps without
         * copying, so changes to that list show once this redraw runs.
         */
        public void setDataList(List<AuditObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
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
            // Recycled views are reused as they are, so every field below is set again on each
            // bind.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_pend_audit, null);
            ImageView imagePic = (ImageView) convertView.findViewById(R.id.imagePic);
            TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
            TextView statuText = (TextView) convertView.findViewById(R.id.statuText);
            TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
            Button stopBttn = (Button) convertView.findViewById(R.id.stopBttn);
            final AuditObject data = datalist.get(position);
            ImagePool.getInstance().displayCloudImage(imagePic, data.job_img);
            nameText.setText(data.job_title);
            // The status label is the same fixed string on every row.
            statuText.setText("待审核");
            timeText.setText(data.release_time);
            // A new listener is set on each bind and captures this row's data, so a recycled
            // button always acts on the row it now shows.
            stopBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancelDialog is one shared dialog, so its title, message and confirm action
                    // are set again on every click.
                    cancelDialog.setTitle("是否确定取消发布任务？");
                    cancelDialog.setMessage(R.color.colorf5998b, "当天取消三次以上将无法发布任务");
                    // Bind the confirm action to the item whose button was clicked
                    cancelDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
                        @Override
                        public void onClick(PageDialog pageDialog) {
                            // The confirm dialog closes before the request starts, and
                            // setJobCancel shows its own loading dialog while the request runs.
                            pageDialog.hide();
                            setJobCancel(data);
                        }
                    });
                    cancelDialog.show();
                }
            });
            return convertView;
        }
    }

}
