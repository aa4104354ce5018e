/*
 * Loads the child menu entries for the menu id passed in the page extras and shows them as a grid
 * of icons, titles and counts, opening a sub-page when an entry is tapped. onBuild wires the views
 * and calls isChildDta, which posts the user id and menu id to the server while a loading
 * animation runs. The reply arrives in onChild, which decrypts its safejson field, fills datalist
 * and binds a new PartAdapter over that same list. Error code 2 clears the stored user token and
 * opens the login page, and a successful login reported through onPagementResult reloads the list.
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
import android.widget.FrameLayout;
import android.widget.GridView;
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
import com.obvador.xiaomib.object.MenuObject;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParttimeManagePage extends PageSingle {
    
    /**
     * Request code that ties the login page's result back to this page in onPagementResult.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * Menu id read from the extras in onBuild and sent with every load; Bundle.getInt gives 0 when
     * the key is absent.
     */
    int menuid;
    GridView partGrid = null;
    ImageView loadImage = null;
    LinearLayout netLayout = null;
    LinearLayout nullLayout = null;
    PartAdapter mAdapter = null;
    
    List<MenuObject> datalist = null;
    
    /**
     * Screen width in pixels, read once in onBuild and used by the adapter to size each icon.
     */
    int mWindowWidth = 0;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.parttime_manage_page);
        
        menuid = getExtras().getInt("menuid");
        
        mWindowWidth = getResources().getDisplayMetrics().widthPixels;
        
        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        
        partGrid = (GridView)findViewById(R.id.gridView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);
        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
        
        partGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PageIntent intent;
                // Grid positions match datalist because the adapter wraps the same list object; a
                // style id other than the four handled below does nothing on tap.
                int index = datalist.get(position).styleId;
                switch(index) {
                case 10021:
                    intent = new PageIntent(ParttimeManagePage.this, IssuePage.class);
                    startPagement(intent);
                    break;
                case 10022:
                    intent = new PageIntent(ParttimeManagePage.this, PendAuditPage.class);
                    startPagement(intent);
                    break;
                case 10023:
                    intent = new PageIntent(ParttimeManagePage.this, RecruitInPage.class);
                    startPagement(intent);
                    break;
                case 10024:
                    intent = new PageIntent(ParttimeManagePage.this, CompleteListPage.class);
                    startPagement(intent);
                    break;
                }
            }
        });
        // Tapping the no-network banner retries the load.
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChildDta();
            }
        });
        
        // First load, done after every view and listener is set up.
        isChildDta();
    }
    
    
    
    private void isChildDta() {
        
        // The banner shows only when there is no network; in that case nothing is requested, the
        // loader stays hidden and the grid keeps what it last showed.
        netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
        if (RegHelper.isNetwork(getActivity())) {
            // The looping loading animation runs until onChild clears the image.
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        
            JSONObject json = new JSONObject();
            App appData = (App)getApplication();
            UserData userData = appData.getUserToken();
            // If a put fails, the exception is only printed and the request is still sent with
            // whatever fields were added.
            try {
                json.put("userid", userData.getUserid());
                json.put("menuid", menuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both outcomes go through onChild; the error path passes null, so the parse in
            // onChild fails and the load-failure message is shown.
            HttpRequest.getInstance().executePost(true,
                    Constants.API_CHILD, json, new HttpRequest.ResultListener() {
                        @Override
                        public void onRightResult(String result) {
                            onChild(result);
                        }
                        @Override
                        public void onErrorResult(String result) {
                            onChild(null);
                        }
            });
        }
    }
    
    private void onChild(String result) {
        
        // Stop the loader first, whatever the outcome of the parse.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        
        // A fresh list on each call, so a reload replaces the entries instead of appending to
        // them.
        datalist = new ArrayList<MenuObject>();
        int error_code = 0;
        String message = "";
        try {
            // The reply is a wrapper whose safejson string decrypts to the real payload holding
            // error_code, message and data.
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");
            if(error_code == 0) {
                // When RegHelper.getJSONObjectText reports no usable data field, the list stays
                // empty and the empty-state layout is shown below.
                if(RegHelper.getJSONObjectText(json, "data")) {
                    JSONArray array = json.getJSONArray("data");
                    int length = array.length();
                    for(int i = 0; i < length; i++) {
                        JSONObject object = array.getJSONObject(i);
                        datalist.add(new MenuObject(
                                RegHelper.getJSONInt(object, "id"),
                                RegHelper.getJSONString(object, "title"),
                                RegHelper.getJSONInt(object, "num"),
                                RegHelper.getJSONInt(object, "sort")
                                ));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure lands here, including new JSONObject(null) from the error path; a null
            // result picks the load-failure text, otherwise the JSON-failure text, and error_code
            // -1 sends the flow to the toast.
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(result==null
                    ? R.string.load_exception :  R.string.json_exception);
        }
        // For example, error code 0 with an empty data array shows nullLayout over an empty grid,
        // while three entries hide it and show three cells.
        if(error_code == 0) {
            nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            mAdapter = new PartAdapter(getLayoutInflater(), datalist);
            partGrid.setAdapter(mAdapter);
        } else {
            // Error code 2 drops the stored token and opens the login page for a result; the
            // server message is toasted in every non-zero case.
            if(error_code == 2) {
                App appData = (App)getApplication();
                appData.setUserToken(null);
                PageIntent intent = new PageIntent(ParttimeManagePage.this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Reload only when the login page returned RESULT_OK with a bundle whose login flag is
        // true; a cancelled or failed login leaves the page as it was.
        if (requestCode ==  REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            boolean login = data.getBoolean("login");
            if(login) {
                isChildDta();
            }
        }
    }



    /**
     * Binds each MenuObject to a cell holding an icon, a title and a count badge.
     */
    class PartAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<MenuObject> datalist;

        public PartAdapter(LayoutInflater inflater, List<MenuObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void setDataList(List<MenuObject> datalist) {
            this.datalist = datalist;
        }

        @Override
        public int getCount() {
            return this.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads datalist directly, so getItem and getItemId are not used for
            // lookups.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled cells are reused as-is, and every field below is set again so no stale data
            // remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_parttime_page, null);
            }
            ImageView partImage = (ImageView) convertView.findViewById(R.id.partImage);
            TextView partTitle = (TextView) convertView.findViewById(R.id.partTitle);
            TextView partStatu = (TextView) convertView.findViewById(R.id.partStatu);
            
            // square icon scaled to the screen width (226 of 750 design units)
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    mWindowWidth * 226 / 750,mWindowWidth * 226 / 750);
            // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives
            // 1080 * 226 / 750 = 325 pixels square.
            partImage.setLayoutParams(params);
            
            MenuObject object = datalist.get(position);
            // The icons follow the same four style ids that the click handler maps to pages.
            switch(object.styleId) {
            case 10021:
                partImage.setBackgroundResource(R.drawable.ic_part_issue);
                break;
            case 10022:
                partImage.setBackgroundResource(R.drawable.ic_part_audit);
                break;
            case 10023:
                partImage.setBackgroundResource(R.drawable.ic_part_recruit);
                break;
            case 10024:
                partImage.setBackgroundResource(R.drawable.ic_part_complete);
                break;
            }
            
            partTitle.setText(object.title);
            
            // The badge shows only for a positive count; the text is set either way, so a zero
            // count is hidden rather than shown as 0.
            partStatu.setVisibility(object.number > 0 ? View.VISIBLE : View.GONE);
            partStatu.setText(object.number + "");

            return convertView;
        }

    }

}
