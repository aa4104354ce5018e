/*
 * Shows the user's offline interview items as a paged list with pull-to-refresh and load-more
 * driven by FreshLayout. isInterViewDta picks the page to ask for (page 1 on refresh, the page
 * after curr_page on load-more), asks any earlier request to cancel and posts a new one.
 * onInterView runs under the same lock as the request setup and keeps a response only if load_page
 * is page 1 or the page right after curr_page. On success it clears the list on refresh, appends
 * the page's rows and advances curr_page. A returning login with its flag set, or a details page
 * returning RESULT_OK, reloads from page 1.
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
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 线下面签 */
public class PendInterviewPage extends PageSingle {

	/**
	 * One row: loanid and choosetype go to the details page; name and message are shown.
	 */
	class InterviewObject {
		int loanid;
		String name;
		String message;
		int choosetype;

		public InterviewObject(int loanid, String name, String message, int choosetype) {
			this.loanid = loanid;
			this.name = name;
			this.message = message;
			this.choosetype = choosetype;
		}
	}

	/* 适配器 */
	class InterviewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<InterviewObject> datalist;

		public InterviewAdapter(LayoutInflater inflater, List<InterviewObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * onInterView passes the same datalist it already holds, so the call mainly triggers a
		 * redraw.
		 */
		public void setDataList(List<InterviewObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null; the click handler reads datalist by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_pend_interview, null);

			TextView messageText = (TextView) convertView.findViewById(R.id.messageText);

			InterviewObject data = datalist.get(position);
			// Renders the name in blue followed by the message in dark text inside a single
			// TextView.
			messageText.setText(Html.fromHtml("<font color=#0090f9>" + data.name + "</font><font color=#1b1b1b>"
					+ data.message + "</font>"));

			return convertView;
		}

	}

	/* 变量 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_DETAILS = 2;

	/**
	 * Lock shared by request setup and result handling, guarding mRequest, load_page, curr_page
	 * and datalist.
	 */
	Object syncObject;
	HttpSubtask mRequest;

	FreshLayout freshLayout = null;
	ListView listView = null;
	ImageView loadImage = null;

	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;

	InterviewAdapter mAdapter = null;
	List<InterviewObject> datalist = null;

	/**
	 * The loading animation is used only until the first response; later loads rely on
	 * FreshLayout's own indicators.
	 */
	boolean isFirst = true;
	int PAGE_FROM = 1;
	/**
	 * load_page is the page of the latest request and curr_page the last page shown successfully;
	 * both start at 0, one below the first page.
	 */
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	/**
	 * Rows asked for per page; a successful page with fewer rows marks the list as fully loaded.
	 */
	int PAGE_SIZE = 10;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.pend_interview_page);

		syncObject = new Object();
		// Created once and then cleared or appended in place, so the adapter and the click handler
		// always share this one list.
		datalist = new ArrayList<InterviewObject>();

		final ImageView appBack = (ImageView) findViewById(R.id.appBack);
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

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InterviewObject data = datalist.get(position);
				PageIntent intent = new PageIntent(PendInterviewPage.this, InterviewDetailsPage.class);
				Bundle extras = new Bundle();
				extras.putInt("loanid", data.loanid);
				extras.putInt("choosetype", data.choosetype);
				intent.setExtras(extras);
				// Opened for a result so a RESULT_OK from the details page reloads the list.
				startPagementForResult(intent, REQUEST_DETAILS);
			}
		});

		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				isInterViewDta(true);
			}

			@Override
			public void onGetmore() {
				isInterViewDta(false);
			}
		});

		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isInterViewDta(true);// 请求数据
			}
		});

		isInterViewDta(true);
	}

	/**
	 * 线下面签
	 * 
	 * @param refresh
	 */
	private void isInterViewDta(final boolean refresh) {

		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			if (isFirst) {
				AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(
						R.drawable.ui_loading);
				loadImage.setImageDrawable(animationDrawable);
				loadImage.setVisibility(View.VISIBLE);
				animationDrawable.start();
			}

			synchronized (syncObject) {
				// An earlier request is asked to cancel before a new one starts; stale responses
				// are also dropped by the page check in onInterView.
				if (mRequest != null) {
					mRequest.cancle();
				}
				// Example: a refresh asks for page 1; load-more with curr_page 3 asks for page 4.
				load_page = refresh ? PAGE_FROM : (curr_page + 1);

				JSONObject json = new JSONObject();
				App app = (App) getApplication();
				UserData user = app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("p", load_page);
					json.put("list_row", PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Callbacks take syncObject so handling a response never interleaves with starting
				// a new request; an error passes null.
				mRequest = HttpRequest.getInstance().executePost(true,
						Constants.API_PEND_INTERVIEW, json,
						new HttpRequest.ResultListener() {
							@Override
							public void onRightResult(String result) {
								synchronized (syncObject) {
									onInterView(result, refresh);
								}
							}

							@Override
							public void onErrorResult(String error) {
								synchronized (syncObject) {
									onInterView(null, refresh);
								}
							}
						});
			}
		} else {
			// Offline: both FreshLayout indicators are ended as failures.
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}

	/**
	 * 面签结果
	 * 
	 * @param result
	 * @param refresh
	 */
	private void onInterView(final String result, final boolean refresh) {

		if (isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// Example: curr_page 2 and load_page 3 is accepted and sets curr_page to 3; a second
		// callback while load_page is still 3 fails the check (3 ≠ 4) and is ignored.
		final int page = load_page;
		boolean success = page == PAGE_FROM || page == curr_page + 1;

		if (success) {
			int code = -1;
			String info = null;

			int size = 0;

			try {
				JSONObject json = new JSONObject(result);
				String safejson = json.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				json = new JSONObject(safejson);
				code = json.getInt("error_code");
				// A missing message field throws and turns the whole response into an error.
				info = json.getString("message");
				if (code == 0) {
					// The list is cleared only on a successful refresh, so a failed refresh keeps
					// the rows already shown.
					if (refresh)
						datalist.clear();
					if (RegHelper.getJSONObjectText(json, "data")) {
						JSONArray list = json.getJSONArray("data");
						size = list.length();
						for (int i = 0; i < size; i++) {
							JSONObject sub = list.getJSONObject(i);
							// Every row gets the same fixed message text; only name, loanid and
							// choosetype come from the server.
							datalist.add(new InterviewObject(RegHelper.getJSONInt(sub, "loanid"), RegHelper.getJSONString(sub,
									"name"), "申请认证", RegHelper.getJSONInt(sub, "choosetype")));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reset to -1 because the exception may come after error_code was read as 0, so a
				// partly parsed page counts as a failure.
				code = -1;
				info = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
			}

			// Both indicators are ended whichever gesture started the load, and they report
			// success only for code 0.
			freshLayout.noticeGetmoreDone(code == 0);
			freshLayout.noticeRefreshDone(code == 0);
			// Example: a successful page with 7 rows out of 10 marks everything as loaded.
			freshLayout.noticeDataAllLoad(code == 0 && size < PAGE_SIZE);

			if (code == 0) {
				nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
				if (mAdapter == null) {
					mAdapter = new InterviewAdapter(getLayoutInflater(), datalist);
					listView.setAdapter(mAdapter);
				} else {
					mAdapter.setDataList(datalist);
				}
				// curr_page advances only on success, so a failed load-more asks for the same page
				// next time.
				curr_page = page;
			} else {
				// Code 2 drops the stored token and opens login; the message toast is shown for
				// every failure code.
				if (code == 2) {
					App app = (App) getApplication();
					app.setUserToken(null);

					PageIntent intent = new PageIntent(PendInterviewPage.this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(info);
			}
		}

	}

	@Override
	public void onPagementResult(int request, int result, Bundle extras) {
		if (request == REQUEST_LOGIN && result == Activity.RESULT_OK && extras != null) {
			if (extras.getBoolean("login")) {
				isInterViewDta(true);
			}
		}
		// A RESULT_OK from the details page reloads from page 1, whatever extras it carries.
		if (request == REQUEST_DETAILS && result == Activity.RESULT_OK) {
			isInterViewDta(true);
		}
	}
}
