/*
 * Loads the user's pending chase items with one POST request and shows them as a list, where
 * tapping a row opens ChaseDetailsPage with that row's loanid. isChaseDta checks the network,
 * starts the loading animation and posts the stored userid and token. onAdvanceResult handles both
 * callbacks: it decrypts the response's "safejson" field and acts on its error_code. Code 0 fills
 * the list, code 2 clears the token and opens the login page for a result, and any other code
 * shows a toast. A login that returns with its "login" flag set runs the query again.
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

public class PendChasePage extends PageSingle {

	/**
	 * One row of the list: loanid is passed to the details page, title is shown as plain text and
	 * yuqi_desc is shown as HTML.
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

	/* 适配器 */
	class ChaseAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<ChaseObject> datalist;

		public ChaseAdapter(LayoutInflater inflater, List<ChaseObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler looks rows up by position in datalist, not
			// by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_pend_chase, null);

			TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
			TextView statusText = (TextView) convertView.findViewById(R.id.statusText);

			ChaseObject data = datalist.get(position);
			messageText.setText(data.title);
			// Highlighted parts arrive wrapped in span tags; rewriting them to font tags with a
			// color gives them the highlight color when Html.fromHtml renders them.
			statusText.setText(Html.fromHtml(data.yuqi_desc.replace("<span>", "<font color=#0090f9>")
					.replace("</span>", "</font>")));

			return convertView;
		}

	}

	/* 变量 */
	private static final int REQUEST_LOGIN = 1;

	ListView listView = null;
	ImageView loadImage = null;

	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;

	ChaseAdapter mAdapter = null;
	/**
	 * Replaced by a new list on every result and handed to a new adapter at the same time, so the
	 * click handler's position lookup matches the rows on screen.
	 */
	List<ChaseObject> datalist = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.pend_chase_page);

		final ImageView appBack = (ImageView) findViewById(R.id.appBack);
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
				ChaseObject data = datalist.get(position);
				PageIntent intent = new PageIntent(PendChasePage.this, ChaseDetailsPage.class);
				Bundle extras = new Bundle();
				extras.putInt("loanid", data.loanid);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});

		// netLayout is visible only while offline, and tapping it retries the query.
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChaseDta();
			}
		});

		isChaseDta();
	}

	/* 查询追款数据 */
	private void isChaseDta() {

		// When offline, only the network panel is shown and no request is made.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			// 开始载入动画
			AnimationDrawable animationDrawable = (AnimationDrawable) getResources()
					.getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(animationDrawable);
			loadImage.setVisibility(View.VISIBLE);
			animationDrawable.start();

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Both callbacks end in onAdvanceResult; an error passes null, so parsing fails and
			// the load-exception message is chosen.
			HttpRequest.getInstance().executePost(true, Constants.API_PEND_CHASE,
					json, new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onAdvanceResult(result);
						}

						@Override
						public void onErrorResult(String error) {
							onAdvanceResult(null);
						}
					});
		}
	}

	/* 查询结果 */
	private void onAdvanceResult(String result) {

		// The animation is stopped before parsing, so it disappears on success and on failure
		// alike.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// code starts at -1, so a response that fails before error_code is read falls through to
		// the toast branch.
		int code = -1;
		String info = null;
		datalist = new ArrayList<ChaseObject>();

		try {
			// The outer JSON carries only an encrypted "safejson" string; the decrypted JSON holds
			// error_code, message and data.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			code = json.getInt("error_code");
			info = RegHelper.getJSONString(json, "message");

			if (code == 0) {
				if (RegHelper.getJSONObjectText(json, "data")) {
					JSONArray list = json.getJSONArray("data");
					int len = list.length();
					for (int i = 0; i < len; i++) {
						JSONObject sub = list.getJSONObject(i);
						datalist.add(new ChaseObject(RegHelper.getJSONInt(sub, "loanid"), RegHelper.getJSONString(sub,
								"title"), RegHelper.getJSONString(sub, "yuqi_desc")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null result means the request itself failed (load_exception); otherwise the body
			// could not be parsed (json_exception). If the failure comes after error_code was read
			// as 0, code stays 0 and the rows parsed so far are still shown.
			info = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}

		if (code == 0) {
			// Zero rows with code 0 shows the empty panel over the list.
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			mAdapter = new ChaseAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else if (code == 2) {
			// Code 2 drops the stored token and opens the login page; onPagementResult reloads
			// once login succeeds.
			App app = (App) getApplication();
			app.setUserToken(null);

			PageIntent intent = new PageIntent(PendChasePage.this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		} else {
			doToast(info);
		}

	}

	@Override
	public void onPagementResult(int request, int result, Bundle extras) {
		// Reloads only when the login page returns RESULT_OK with extras whose "login" flag is true.
		if (request == REQUEST_LOGIN && result == Activity.RESULT_OK && extras != null) {
			if (extras.getBoolean("login")) {
				isChaseDta();
			}
		}
	}
}
