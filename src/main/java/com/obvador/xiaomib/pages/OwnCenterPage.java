/*
 * Shows the signed-in user's profile centre: avatar, nickname, username in userPhone, rank name
 * with a medal icon, an unread-message dot and a list of school strings, plus rows that open other
 * pages. onBuild wires the views and calls getOwnCenterData, which posts userid and token and
 * hands either callback's outcome to onCenterResult. onCenterResult decrypts the safejson payload
 * and, on error_code 0, fills the header and a new SchoolAdapter. On any other code it shows a
 * toast, and on code 2 it first clears the token and opens LoginPage. onMessage and
 * onPagementResult let outside events trigger a reload or an avatar refresh.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.CircleImage;
import com.obvador.xiaomib.widget.WrapListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnCenterPage extends PageSingle {

    /**
     * The only request code this page uses; onPagementResult reloads on it.
     */
    private static final int REQUEST_LOGIN = 0x01;

    CircleImage userimage = null;
    TextView userName = null;
    TextView userPhone = null;

    ImageView manageIcon = null;
    TextView manageName = null;
    ImageView messageStatu = null;

    WrapListView listView = null;

    ImageView loadImage = null;
    LinearLayout netLayout = null;

    /**
     * School strings from the last response. The field is replaced on every result but is handed
     * to a new SchoolAdapter only on success.
     */
    List<String> datalist = null;
    SchoolAdapter mAdapter = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.own_center_page);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        FrameLayout headFrame = (FrameLayout) findViewById(R.id.headFrame);

        userimage = (CircleImage) findViewById(R.id.userimage);
        userName = (TextView) findViewById(R.id.userName);
        userPhone = (TextView) findViewById(R.id.userPhone);
        manageIcon = (ImageView) findViewById(R.id.manageIcon);
        manageName = (TextView) findViewById(R.id.manageName);

        FrameLayout codeFrame = (FrameLayout) findViewById(R.id.codeFrame);
        FrameLayout messageFrame = (FrameLayout) findViewById(R.id.messageFrame);
        messageStatu = (ImageView) findViewById(R.id.messageStatu);
        FrameLayout agreeFrame = (FrameLayout) findViewById(R.id.agreeFrame);
        FrameLayout settingFrame = (FrameLayout) findViewById(R.id.settingFrame);
        FrameLayout contactFrame = (FrameLayout) findViewById(R.id.contactFrame);

        listView = (WrapListView) findViewById(R.id.listView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);

        // This row and the entry rows below open their pages with startPagement and expect no
        // result back.
        headFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, UserDataPage.class);
                startPagement(intent);
            }
        });
        codeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, QRCodePage.class);
                startPagement(intent);
            }
        });
        messageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, MessagePage.class);
                startPagement(intent);
            }
        });
        agreeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, WebViewPage.class);
                // WebViewPage gets its heading and address through the title and url extras.
                Bundle bundle = new Bundle();
                bundle.putString("title", "代理协议");
                bundle.putString("url", "http://admin.loanapp.example/index.php?s=/Home/Xieyi/reg_xieyi");
                intent.setExtras(bundle);
                startPagement(intent);
            }
        });
        settingFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, SettingPage.class);
                startPagement(intent);
            }
        });
        contactFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(OwnCenterPage.this, ContactUsPage.class);
                startPagement(intent);
            }
        });

        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnCenterData();
            }
        });

        getOwnCenterData();
    }

    /**
     * what 1 reloads the data, but only while a token is stored. what 2 redraws only the avatar
     * from the stored UserData's image and makes no network request.
     */
    @Override
    public void onMessage(int what) {
        if (1 == what) {
            App app = (App) this.getApplication();
            UserData user = app.getUserToken();
            if (user != null) {
                getOwnCenterData();
            }
        }
        if (2 == what) {
            App app = (App) this.getApplication();
            UserData user = app.getUserToken();
            ImagePool.getInstance().displayCloudImage(userimage, user.getUsrImage());
        }
    }

    /**
     * When RegHelper.isNetwork is false, shows netLayout and sends nothing. Otherwise starts the
     * loader and posts userid and token to API_OWEN_CENTER; the error callback passes null to
     * onCenterResult, which reports it with load_exception text.
     */
    private void getOwnCenterData() {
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
            // A failed put is only logged, and the request still goes out.
            try {
                jsonParams.put("userid", user.getUserid());
                jsonParams.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            HttpRequest.getInstance().executePost(true, Constants.API_OWEN_CENTER,
                    jsonParams, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    onCenterResult(response);
                }

                @Override
                public void onErrorResult(String response) {
                    onCenterResult(null);
                }
            });
        }
    }

    /**
     * Hides the loader and parses the decrypted safejson payload. The default empty strings and -1
     * values matter only if data is absent, since display happens only for error_code 0. Any
     * exception forces stateCode -1 and a fallback message: load_exception for a null response,
     * json_exception otherwise.
     */
    private void onCenterResult(String response) {
        // 关闭加载图
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        int stateCode = -1;
        String message = null;
        String username = "";
        String nickname = "";
        String typename = "";
        int type = -1;
        String portrait = "";
        int msg_noreads = -1;
        datalist = new ArrayList<String>();
        try {
            JSONObject jsonSuper = new JSONObject(response);

            String safeData = jsonSuper.getString("safejson");
            safeData = GatewayUtils.jsonDecrypt(safeData);
            JSONObject jsonData = new JSONObject(safeData);
            stateCode = jsonData.getInt("error_code");
            message = RegHelper.getJSONString(jsonData, "message");

            if (stateCode == 0 && RegHelper.getJSONObjectText(jsonData, "data")) {
                JSONObject jsonObject = jsonData.getJSONObject("data");

                RegHelper.getJSONInt(jsonObject, "uid");
                username = RegHelper.getJSONString(jsonObject, "username");
                nickname = RegHelper.getJSONString(jsonObject, "nickname");
                typename = RegHelper.getJSONString(jsonObject, "typename");
                type = RegHelper.getJSONInt(jsonObject, "type");
                portrait = RegHelper.getJSONString(jsonObject, "portrait");
                msg_noreads= RegHelper.getJSONInt(jsonObject, "msg_noreads");

                // school is required. When data lacks it, getJSONArray throws and the whole
                // response goes to the catch branch even though error_code was 0.
                JSONArray schoolArray = jsonObject.getJSONArray("school");
                for (int i = 0; i < schoolArray.length(); i++) {
                    String value = schoolArray.getString(i);
                    datalist.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stateCode = -1;
            message = getResources().getString((response == null) ? R.string.load_exception : R.string.json_exception);
        }

        if (stateCode == 0) {
            // Header views are written only on success, so a failed reload keeps showing the
            // previous profile.
            ImagePool.getInstance().displayCloudImage(userimage, portrait);
            userName.setText(nickname);
            userPhone.setText(username);
            manageName.setText(typename);
            // 2 金牌, 3 银牌, 其余铜牌
            manageIcon.setBackgroundResource((type == 2) ? R.drawable.ic_medal_gold
                    : ((type == 3) ? R.drawable.ic_medal_silver : R.drawable.ic_medal_copper));
            // The dot shows only for a positive count: 3 unread shows it, 0 hides it.
            messageStatu.setVisibility((msg_noreads > 0) ? View.VISIBLE : View.GONE);

            // A new adapter is made for each successful load. On failure the old adapter keeps its
            // own list reference, so the previous schools stay listed even though the field now
            // holds a new empty list.
            mAdapter = new SchoolAdapter(getLayoutInflater(), datalist);
            listView.setAdapter(mAdapter);
        } else {
            // Code 2 clears the token and opens LoginPage, and it still falls through to the toast
            // below like every other non-zero code.
            if (stateCode == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);

                PageIntent intent = new PageIntent(OwnCenterPage.this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int request, int result, Bundle bundle) {
        // Reloads only when LoginPage returns RESULT_OK with login set true.
        if (request == REQUEST_LOGIN && result == Activity.RESULT_OK && bundle != null && bundle.getBoolean("login")) {
            getOwnCenterData();
        }
    }

    /* **************************************************
     * 内部类
     ****************************************************/
    class SchoolAdapter extends BaseAdapter {
        /**
         * Shows one school string per item_own_center row and reuses convertView; getItem and
         * getItemId return null and 0, so no row object is exposed through the adapter.
         */
        LayoutInflater inflater = null;
        List<String> datalist = null;

        public SchoolAdapter(LayoutInflater inflater, List<String> datalist) {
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
                convertView = inflater.inflate(R.layout.item_own_center, null);
            }
            TextView valuesText = (TextView) convertView.findViewById(R.id.valuesText);
            // itemIndex stays below getCount, which reads the same list, so the lookup stays in
            // range.
            valuesText.setText(datalist.get(itemIndex));

            return convertView;
        }
    }

}
