/*
 * Loads the signed-in user's offline chase list from the server and shows it in a ListView, where
 * each row opens a detail page for its loan id. onBuild wires the views and calls isOfflineDta,
 * which posts userid and token and routes both callbacks into onOfflineResult. onOfflineResult
 * decrypts the safejson payload, rebuilds datalist with a fresh ChaseAdapter and branches on
 * error_code. Code 2 clears the stored token and opens LoginPage; onPagementResult then reloads
 * after a successful login, or closes this page when the detail page asks it to.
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
import android.widget.FrameLayout;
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

/*
 * 线下追款
 */
public class OfflineChasePage extends PageSingle {

    /**
     * Request codes for startPagementForResult, so onPagementResult can tell a login return from a
     * detail-page return; they must stay distinct.
     */
    private static final int REQUEST_LOGIN = 0x01;
    private static final int REQUEST_OFFLINE = 0x02;

    ListView listView = null;

    ImageView loadImage = null;
    LinearLayout netLayout = null;

    LinearLayout nullLayout = null;

    ChaseAdapter mAdapter = null;

    /**
     * Rows of the last response. The item click handler indexes into this list directly because
     * ChaseAdapter.getItem returns null, so it must be the same list the current adapter holds.
     */
    List<ChaseObject> datalist = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.offline_chase_page);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        final FrameLayout borrowMenu = (FrameLayout) findViewById(R.id.borrowMenu);
        final FrameLayout fenqiMenu = (FrameLayout) findViewById(R.id.fenqiMenu);

        listView = (ListView) findViewById(R.id.listView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);

        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

        // borrowMenu starts selected. The two tab handlers keep exactly one tab selected and
        // change nothing but selection state.
        borrowMenu.setSelected(true);
        borrowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrowMenu.setSelected(true);
                fenqiMenu.setSelected(false);
            }
        });
        fenqiMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fenqiMenu.setSelected(true);
                borrowMenu.setSelected(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The click position maps straight to datalist: tapping the second row passes
                // datalist.get(1).loanid as the "loanid" extra.
                ChaseObject data = datalist.get(index);

                PageIntent intent = new PageIntent(OfflineChasePage.this, OfflineChaseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putInt("loanid", data.loanid);
                intent.setExtras(bundle);
                startPagementForResult(intent, REQUEST_OFFLINE);
            }
        });

        // netLayout is visible only after RegHelper.isNetwork reported false, and tapping it
        // retries the whole load.
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOfflineDta();
            }
        });

        isOfflineDta();
    }

    /**
     * When RegHelper.isNetwork is false, shows netLayout and sends nothing. Otherwise starts the
     * loader and posts userid and token; the error callback passes null to onOfflineResult, which
     * reports it with load_exception text.
     */
    private void isOfflineDta() {
        netLayout.setVisibility(
                (RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE)
        );
        if (RegHelper.isNetwork(getActivity())) {
            // 设置加载图动画
            AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(animation);
            loadImage.setVisibility(View.VISIBLE);
            animation.start();

            JSONObject jsonParams = new JSONObject();

            App app = (App) getApplication();
            UserData user = app.getUserToken();
            // A failure putting either field is only logged, and the request is still sent with
            // whatever was added.
            try {
                jsonParams.put("userid", user.getUserid());
                jsonParams.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            HttpRequest.getInstance().executePost(true, Constants.API_OFFLINE_LIST,
                    jsonParams, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    onOfflineResult(response);
                }

                @Override
                public void onErrorResult(String response) {
                    onOfflineResult(null);
                }
            });
        }
    }

    /**
     * Hides the loader, then starts a new datalist so old rows never mix with new ones. The outer
     * object's safejson string is decrypted by GatewayUtils into JSON holding error_code, message
     * and an optional data array of loanid/title/yuqi_desc entries. Any exception resets stateCode
     * to -1 and picks load_exception for a null response, json_exception otherwise.
     */
    private void onOfflineResult(String response) {
        // 关闭加载图
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        int stateCode = -1;
        String message = null;
        datalist = new ArrayList<ChaseObject>();
        try {
            JSONObject jsonSuper = new JSONObject(response);

            String safeData = jsonSuper.getString("safejson");
            safeData = GatewayUtils.jsonDecrypt(safeData);

            JSONObject jsonData = new JSONObject(safeData);
            stateCode = jsonData.getInt("error_code");
            message = RegHelper.getJSONString(jsonData, "message");

            if (stateCode == 0 && RegHelper.getJSONObjectText(jsonData, "data")) {
                JSONArray cacheArray = jsonData.getJSONArray("data");

                for (int i = 0, mi = cacheArray.length(); i < mi; i++) {
                    JSONObject jsonChild = cacheArray.getJSONObject(i);

                    int loanid = RegHelper.getJSONInt(jsonChild, "loanid");
                    String title = RegHelper.getJSONString(jsonChild, "title");
                    String yuqi_desc = RegHelper.getJSONString(jsonChild, "yuqi_desc");

                    datalist.add(new ChaseObject(loanid, title, yuqi_desc));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            stateCode = -1;
            message = getResources().getString((response == null) ? R.string.load_exception : R.string.json_exception);
        }

        // The adapter is replaced on every result, so a failed load also clears earlier rows.
        // nullLayout is updated only for code 0 and otherwise keeps its previous visibility.
        mAdapter = new ChaseAdapter(getLayoutInflater(), datalist);
        listView.setAdapter(mAdapter);
        if (stateCode == 0) {
            nullLayout.setVisibility((datalist.size() > 0) ? View.GONE : View.VISIBLE);
        } else if (stateCode == 2) {
            App app = (App) getApplication();
            app.setUserToken(null);

            PageIntent intent = new PageIntent(OfflineChasePage.this, LoginPage.class);
            startPagementForResult(intent, REQUEST_LOGIN);
        } else {
            // Any other code, including -1 from a parse failure, shows the server message or the
            // fallback text.
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int request, int result, Bundle bundle) {
        // Reloads only when LoginPage returned RESULT_OK with login set true; a cancelled login
        // leaves the page as it is.
        if (request == REQUEST_LOGIN && result == Activity.RESULT_OK && bundle != null && bundle.getBoolean("login")) {
            isOfflineDta();
        }
        // A detail page returning RESULT_OK with isBack true closes this page as well.
        if (request == REQUEST_OFFLINE && result == Activity.RESULT_OK && bundle != null && bundle.getBoolean("isBack")) {
            close();
        }
    }

    /* **************************************************
     * 内部类
     ****************************************************/
    class ChaseAdapter extends BaseAdapter {
        /**
         * Binds ChaseObject rows to item_offline_chase views and reuses convertView when one is
         * given; getItem and getItemId return null and 0.
         */
        LayoutInflater inflater = null;
        List<ChaseObject> datalist = null;

        public ChaseAdapter(LayoutInflater inflater, List<ChaseObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int itemIndex, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_offline_chase, null);
            }
            TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
            TextView statusText = (TextView) convertView.findViewById(R.id.statusText);

            ChaseObject data = datalist.get(itemIndex);
            messageText.setText(data.title);
            // span tags in yuqi_desc become font color tags before Html.fromHtml, so "Overdue
            // <span>3</span> days" draws the 3 in #0090f9.
            statusText.setText(Html.fromHtml(data.yuqi_desc.replace("<span>", "<font color=#0090f9>").replace("</span>", "</font>")));

            return convertView;
        }
    }

    /**
     * Holder for one row; loanid is the value the detail page receives.
     */
    class ChaseObject {
        int loanid;
        String title;
        String yuqi_desc;

        public ChaseObject(int loanid, String title, String yuqi_desc) {
            this.loanid = loanid;
            this.title = title;
            this.yuqi_desc = yuqi_desc;
        }
    }

}
