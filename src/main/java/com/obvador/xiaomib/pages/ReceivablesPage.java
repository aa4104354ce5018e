/*
 * Shows the logged-in user's receivable loans in two tabs, chosen by the tag field, and opens a
 * detail page for the tapped loan. onBuild wires up the back button, both tab menus, the list, the
 * retry layout and the first load. getReceivableData checks the network, starts a loading
 * animation and posts userid, token and tag to the receivables endpoint. Both request callbacks
 * end in onReceivableResult. It decrypts the safejson payload and rebuilds datalist and the
 * adapter, then shows the empty layout, sends the user to login, or toasts the message.
 * onPagementResult reloads after a login and closes this page when a detail page reports isBack.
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

public class ReceivablesPage extends PageSingle {

	/**
	 * Request codes for startPagementForResult, matched again in onPagementResult: a login result
	 * can trigger a reload, and a detail-page result can close this page.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_RECEIVABLES = 2;

	ListView listView = null;

	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;

	ReceAdapter mAdapter = null;
	/**
	 * Rows of the last response, replaced by a new list on every result; the item click listener
	 * reads it by position, so it must stay in step with the adapter set on listView.
	 */
	List<ReceObject> datalist = null;

	/**
	 * Sent as the tag request field, and also decides which detail page an item click opens.
	 */
	int tag = 0; // 0表示提前 1表示逾期

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.receivales_page);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		final FrameLayout advanceMenu = (FrameLayout) findViewById(R.id.advanceMenu);
		final FrameLayout overdueMenu = (FrameLayout) findViewById(R.id.overdueMenu);

		listView = (ListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

		// The advance tab starts selected to match the initial tag of 0 used by the first load in
		// onBuild.
		advanceMenu.setSelected(true);
		advanceMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tag is set before reloading because getReceivableData reads it when it builds
				// the request body.
				tag = 0;
				advanceMenu.setSelected(true);
				overdueMenu.setSelected(false);
				getReceivableData();
			}
		});

		overdueMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tag = 1;
				overdueMenu.setSelected(true);
				advanceMenu.setSelected(false);
				getReceivableData();
			}
		});

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//根据此处跳转到某页面
				ReceObject data = datalist.get(position);

				// tag 0 opens the advance details page and tag 1 the overdue details page; both
				// pass only loanid and use the same request code, so their results are handled
				// alike.
				if(tag==0) {
					PageIntent intent = new PageIntent(ReceivablesPage.this, ReceivablesAdvanceDetails.class);
					Bundle extras = new Bundle();
					extras.putInt("loanid", data.loanid);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_RECEIVABLES);
				}
				if(tag==1) {
					PageIntent intent = new PageIntent(ReceivablesPage.this, ReceivablesOverdueDetails.class);
					Bundle extras = new Bundle();
					extras.putInt("loanid", data.loanid);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_RECEIVABLES);
				}
			}
		});

		// The no-network layout doubles as a retry button.
		netLayout.setOnClickListener(new LinearLayout.OnClickListener(){
			@Override
			public void onClick(View view){
				getReceivableData();
			}
		});

		getReceivableData();
	}

	private void getReceivableData() {
		// When offline, the no-network layout is shown and the request is skipped, so the list
		// keeps whatever it showed before.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);

		if (!RegHelper.isNetwork(getActivity()))
			return;

		//开启loading
		AnimationDrawable loadAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(loadAnimation);
		loadImage.setVisibility(View.VISIBLE);
		loadAnimation.start();

		// The body carries the stored user id and token plus the current tab; an exception from
		// put is only logged and the post still goes out.
		JSONObject json = new JSONObject();
		App app         = (App) getApplication();
		UserData user   = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("tag", tag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks lead to onReceivableResult; the error path passes null, so parsing fails
		// and the load_exception message is chosen.
		HttpRequest.getInstance().executePost(true, Constants.API_RECEIVABLES_LIST,
				json, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(final String json) {
						onReceivableResult(json);
					}

					@Override
					public void onErrorResult(final String errorString) {
						onReceivableResult(null);
					}
				});
	}

	private void onReceivableResult(final String result) {
		//停止loading
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		String  message = null;
		// error_code starts at -1 so any parse or decrypt failure falls through to the toast
		// branch.
		int     error_code = -1;
		datalist = new ArrayList<ReceObject>();
		try {
			JSONObject json = new JSONObject(result);
			// The real payload arrives as an encrypted string under safejson and is decrypted
			// before error_code, message and data are read.
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);

			JSONObject ejson = new JSONObject(safejson);
			error_code = ejson.getInt("error_code");
			message = RegHelper.getJSONString(ejson, "message");

			// Rows are read only when error_code is 0 and RegHelper reports a data field; each
			// entry becomes a ReceObject built from loanid, title and yuqi_desc.
			if (error_code == 0 && RegHelper.getJSONObjectText(ejson, "data")) {
				JSONArray arr = ejson.getJSONArray("data");
				int len = arr.length();
				for (int i = 0; i < len; i++) {
					JSONObject temp = arr.getJSONObject(i);
					datalist.add(new ReceObject(RegHelper.getJSONInt(temp,"loanid"),
							RegHelper.getJSONString(temp, "title"),
							RegHelper.getJSONString(temp, "yuqi_desc")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null result comes from the error callback and maps to load_exception; a non-null
			// result that fails to parse or decrypt maps to json_exception.
			message = getResources().getString(result==null ? R.string.load_exception : R.string.json_exception);
		}

		// A new adapter is set even after a failure, so the list is emptied rather than left
		// showing the previous tab's rows.
		mAdapter = new ReceAdapter(getLayoutInflater(),datalist);
		listView.setAdapter(mAdapter);
		if (error_code == 0) {
			// The empty layout appears only on a successful response with no rows; for example,
			// data of [] gives size 0 and VISIBLE.
			nullLayout.setVisibility(datalist.size()>0? View.GONE:View.VISIBLE);
		}
		else if (error_code == 2) {//未登录
			//清除TOKEN
			App app = (App) getApplication();
			app.setUserToken(null);

			//请登录后操作
			PageIntent intent = new PageIntent(this, LoginPage.class);
			// The login page answers through REQUEST_LOGIN, where a true login flag reloads this
			// list.
			startPagementForResult(intent, REQUEST_LOGIN);
		}
		else {
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data)
	{
		// Reload only when the login page returned RESULT_OK with a login flag of true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK)
		{
			if(data!=null)
			{
				if (data.getBoolean("login"))
					getReceivableData();
			}
		}

		// A detail page returning RESULT_OK with isBack true closes this list page as well.
		if (requestCode == REQUEST_RECEIVABLES && resultCode==Activity.RESULT_OK)
		{
			if(data!=null)
			{
				if(data.getBoolean("isBack"))
					close();
			}
		}
	}

	/**
	 * Adapter over the list it was given; getItem and getItemId carry no data, so the click
	 * listener looks rows up in the outer datalist by position.
	 */
	class ReceAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<ReceObject> datalist;

		public ReceAdapter(LayoutInflater inflater,List<ReceObject> datalist){
			this.inflater   = inflater;
			this.datalist   = datalist;
		}

		@Override
		public int getCount(){
			return datalist.size();
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// convertView is reused when given, and both text views are set on every call so a
			// reused row shows the current loan.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_receivables_page, null);
			}

			TextView messageText	= (TextView) convertView.findViewById(R.id.messageText);
			TextView statusText		= (TextView) convertView.findViewById(R.id.statusText);

			ReceObject 	data = datalist.get(position);

			messageText.setText(data.title);

			// span tags in yuqi_desc are rewritten to font tags coloured #0090f9 before
			// Html.fromHtml; for example a<span>3</span>b becomes a<font color=#0090f9>3</font>b.
			statusText.setText(Html.fromHtml(data.yuqi_desc.replace("<span>","<font color=#0090f9>").replace("</span>","</font>")));

			return convertView;
		}
	}

	/**
	 * One receivable row: the loan id passed to the detail pages, the title text, and a status
	 * description that may hold span markup.
	 */
	class ReceObject{

		int 	loanid;
		String	title;
		String	yuqi_desc;

		public ReceObject(int loanid, String title, String yuqi_desc){

			this.loanid   	= loanid;
			this.title   	= title;
			this.yuqi_desc	= yuqi_desc;

		}

	}

}
