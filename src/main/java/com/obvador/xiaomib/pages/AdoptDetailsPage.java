/*
 * Shows the people on an employment list for one posting, chosen by the "id" and "start" extras,
 * and lets the user cancel some of them. getAdoptData posts a paged list request and onAdoptResult
 * decrypts the "safejson" reply, fills datalist and binds AdoptAdapter; FreshLayout's refresh and
 * load-more drive these calls. Rows are ticked one at a time or all at once. The cancel button
 * joins the ticked ids into a comma list and asks for confirmation, then setAdoptData posts them
 * and onCancelResult removes those rows. An error_code of 2 clears the user token and opens
 * LoginPage, and a successful cancel makes onClose report RESULT_OK.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.obvador.xiaomib.dialog.PromptDialog;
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

public class AdoptDetailsPage extends PageSingle {

	/**
	 * Request code for the LoginPage opened from onAdoptResult; onPagementResult reloads the list
	 * when a reply with this code comes back.
	 */
	private static final int REQUEST_LOGIN = 1;

	FreshLayout freshLayout = null;
	ListView listView = null;
	List<AdoptObject> datalist = null;
	AdoptAdapter mAdapter = null;

	TextView selectNumber = null;
	ImageView allSelect = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;

	AssignDialog assDailog = null;
	PromptDialog proDialog = null;
	LoadingDialog loadDialog = null;

	/**
	 * Stays true until the first list result arrives, so the loading animation shows only for the
	 * initial load.
	 */
	boolean isFirst = true;
	int PAGE_FROM = 1;
	/**
	 * load_page is the page of the request in flight and curr_page is the last page applied. Both
	 * start at 0, so the first load-more asks for page 1.
	 */
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	/**
	 * Used only to detect the last page: a reply with fewer rows than this ends loading more.
	 */
	int PAGE_SIZE = 10;

	int id = -1;
	int start = -1;
	/**
	 * Lock held both while a request is issued and while its result is applied, so mRequest,
	 * load_page and datalist change under one lock.
	 */
	Object syncObject;
	HttpSubtask mRequest;
	/**
	 * Built by the cancel button as "id,id," with a trailing comma, which the confirm button
	 * strips before sending.
	 */
	String employment_user = "";
	/**
	 * Set once a cancel succeeds; onClose then returns RESULT_OK so the caller can react.
	 */
	boolean isCancel = false;

	/**
	 * 构造事件
	 */
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.adopt_details_page);
		assDailog = new AssignDialog(this);
		proDialog = new PromptDialog(this);
		loadDialog = new LoadingDialog(this);

		datalist = new ArrayList<AdoptObject>();
		syncObject = new Object();
		id = getExtras().getInt("id");
		start = getExtras().getInt("start");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		listView = (ListView) findViewById(R.id.listView);
		LinearLayout bottomView = (LinearLayout) findViewById(R.id.bottomView);
		allSelect = (ImageView) findViewById(R.id.allSelect);
		selectNumber = (TextView) findViewById(R.id.selectNumber);
		Button cancelBttn = (Button) findViewById(R.id.cancelBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

		// With start 4 the cancel bar is hidden, and rows show a fixed check icon instead of a
		// tappable tick.
		bottomView.setVisibility(start == 4 ? View.GONE : View.VISIBLE);
		allSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the all-select state and copies it onto every row. The count then becomes
				// either the full list size or zero.
				allSelect.setSelected(!allSelect.isSelected());
				for (AdoptObject obj : datalist) {
					obj.isSelect = allSelect.isSelected();
				}
				if (mAdapter != null) {
					mAdapter.updateListData(datalist);
				}
				setIsSelect(allSelect.isSelected() ? datalist.size() : 0);
			}
		});

		cancelBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Collects the ticked ids. For example, with ids 5 and 8 ticked, employment_user
				// becomes "5,8,".
				boolean isHas = false;
				employment_user = "";
				for (AdoptObject data : datalist) {
					if (data.isSelect) {
						isHas = true;
						employment_user += data.id + ",";
					}
				}
				if (isHas) {
					assDailog.setTitle("是否取消录用？");
					assDailog.setMessage(R.color.colorf5998b, "取消录用会降低信用等级");
					assDailog.show();
				} else {
					proDialog.setImagePic(true, R.drawable.ic_statu_cancel);
					proDialog.setMessage("请勾选取消录用人员", R.color.colorf5998b);
					proDialog.show();
				}
			}
		});

		assDailog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				dialog.hide();
				// Drops the trailing comma, turning "5,8," into "5,8". This step is reached only
				// after at least one row was ticked, so the string is never empty here.
				employment_user = employment_user.substring(0,
						employment_user.length() - 1);
				setAdoptData(id, employment_user);
			}
		});

		// A refresh restarts at PAGE_FROM, while load-more asks for curr_page + 1.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getAdoptData(true);
			}

			@Override
			public void onGetmore() {
				getAdoptData(false);
			}
		});

		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getAdoptData(true);
			}
		});

		// Shows a count of zero before any data has loaded.
		setIsSelect(0);
		getAdoptData(true);
	}

	private void setIsSelect(final int number) {
		selectNumber.setText(Html.fromHtml("已选<font color=#0090f9>" + number
				+ "</font>人"));
	}

	/**
	 * Toggles one row, then recounts the whole list. The all-select icon is lit only when no row
	 * is left unticked.
	 */
	private void setItemSelect(AdoptObject data) {
		data.isSelect = !data.isSelect;
		mAdapter.notifyDataSetChanged();

		boolean all_selected = true;
		int number = 0;
		for (AdoptObject object : datalist) {
			if (!object.isSelect) {
				all_selected = false;
			}
			if (object.isSelect) {
				number++;
			}
		}
		allSelect.setSelected(all_selected);
		setIsSelect(number);
	}

	@Override
	public void onClose() {
		super.onClose();
		// This runs after super.onClose(); the result is set only if a cancel has succeeded during
		// this visit.
		if (isCancel) {
			setResult(Activity.RESULT_OK, null);
		}
	}

	/**
	 * 录用人员列表适配器
	 */
	class AdoptAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		List<AdoptObject> datalist = null;

		/**
		 * The adapter holds the page's own datalist reference, so updates to the list appear once
		 * notifyDataSetChanged runs.
		 */
		public AdoptAdapter(LayoutInflater inflater, List<AdoptObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void updateListData(List<AdoptObject> datalist) {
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
			// Rows are recycled, so every view is bound again and every listener is set again on
			// each call. This keeps each click tied to the row's current item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_adopt_details,
						null);
			}
			ImageView imageSelected = (ImageView) convertView
					.findViewById(R.id.imageSelected);
			ImageView imagePic = (ImageView) convertView
					.findViewById(R.id.imagePic);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.nameText);
			TextView schoolText = (TextView) convertView
					.findViewById(R.id.schoolText);
			TextView phoneText = (TextView) convertView
					.findViewById(R.id.phoneText);
			ImageView imageCall = (ImageView) convertView
					.findViewById(R.id.imageCall);

			final AdoptObject data = datalist.get(position);
			ImagePool.getInstance().displayCloudImage(imagePic, data.picurl);
			nameText.setText(data.realname);
			schoolText.setText(data.school_name);
			phoneText.setText(data.username);
			if (start != 4) {
				imageSelected.setSelected(data.isSelect);
				imageSelected.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setItemSelect(data);
					}
				});
			} else {
				imageSelected.setBackgroundResource(R.drawable.ic_circle_sure);
			}
			imageCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the dialer prefilled with the row's username, which the row also shows
					// as its phone number.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + data.username));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * 录用人员对象
	 */
	class AdoptObject {

		int id;
		String realname;
		String username;
		String picurl;
		String school_name;
		boolean isSelect;

		public AdoptObject(int id, String realname, String username,
				String picurl, String school_name) {
			this.id = id;
			this.realname = realname;
			this.username = username;
			this.picurl = picurl;
			this.school_name = school_name;
			// New rows start unticked, so a refresh clears every earlier tick.
			this.isSelect = false;
		}
	}

	private void getAdoptData(final boolean refresh) {
		// When offline, the retry layout shows and both the refresh and the load-more indicators
		// end as failed, without any request.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE
				: View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {

			// The loading animation runs only before the first result; onAdoptResult stops and
			// hides it.
			if (isFirst) {
				AnimationDrawable drawable = (AnimationDrawable) getResources()
						.getDrawable(R.drawable.ui_loading);
				loadImage.setImageDrawable(drawable);
				loadImage.setVisibility(View.VISIBLE);
				drawable.start();
			}

			synchronized (syncObject) {
				// Any earlier request is cancelled before a new one starts, so a refresh and a
				// load-more don't both run.
				if (mRequest != null) {
					mRequest.cancle();
				}
				// Example: after page 2 has loaded (curr_page 2), load-more asks for page 3, while
				// a refresh asks for page 1 again.
				load_page = refresh ? PAGE_FROM : curr_page + 1;

				JSONObject json = new JSONObject();
				App app = (App) getApplication();
				UserData user = app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("id", id);
					json.put("page", load_page);
					// The list query always sends start 1, whatever the "start" extra holds; the
					// cancel request sends 4.
					json.put("start", 1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				String url = Constants.API_EMPLOY_LIST;
				mRequest = HttpRequest.getInstance().executePost(true, url,
						json, new HttpRequest.ResultListener() {
							@Override
							public void onRightResult(String response) {
								// Results are applied under the same lock used to issue requests,
								// so a new request can't change load_page while a reply is being
								// applied.
								synchronized (syncObject) {
									onAdoptResult(response, refresh);
								}
							}

							@Override
							public void onErrorResult(String errorMsg) {
								synchronized (syncObject) {
									onAdoptResult(null, refresh);
								}
							}
						});
			}
		} else {
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
		}
	}

	/**
	 * 报名人员列表返回结果
	 * 
	 * @param response
	 */
	private void onAdoptResult(String response, boolean refresh) {
		// The loader is cleared on the first result, whether it succeeded or failed.
		if (isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// This skips a reply that no longer matches. For example, once page 2 has been applied,
		// curr_page is 2; a second reply while load_page is still 2 fails both checks and is
		// ignored.
		if (load_page != PAGE_FROM && load_page != curr_page + 1) {
			return;
		}

		int error_code = -1;
		String message = null;
		int length = 0;
		try {
			// When parsing fails, the catch picks its message by whether any response arrived at
			// all: load_exception if none did, json_exception otherwise.
			JSONObject json1 = new JSONObject(response);
			String safejson = json1.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if (error_code == 0
					&& RegHelper.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				// The old rows are cleared only once a good reply with data has arrived, so a
				// failed refresh keeps what was already shown.
				if (refresh) {
					datalist.clear();
				}
				if (RegHelper.getJSONObjectText(json, "signUpInfo")) {
					JSONArray array = json.getJSONArray("signUpInfo");
					// The row count of this page decides the last page. For example, 7 rows is
					// fewer than PAGE_SIZE 10, so no more pages are loaded.
					length = array.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonChild = array.getJSONObject(i);
						AdoptObject data = new AdoptObject(
								RegHelper.getJSONInt(jsonChild, "id"),
								RegHelper.getJSONString(jsonChild, "realname"),
								RegHelper.getJSONString(jsonChild, "username"),
								RegHelper.getJSONString(jsonChild, "picurl"),
								RegHelper.getJSONString(jsonChild,
										"school_name"));
						datalist.add(data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.load_exception
							: R.string.json_exception);
		}

		// Both indicators are ended on every result, since this handler cannot tell whether a
		// refresh or a load-more triggered it.
		freshLayout.noticeGetmoreDone(error_code == 0);
		freshLayout.noticeRefreshDone(error_code == 0);
		freshLayout.noticeDataAllLoad(error_code == 0 && length < PAGE_SIZE);

		if (error_code == 0) {
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
			if (mAdapter == null) {
				mAdapter = new AdoptAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateListData(datalist);
			}
			// curr_page moves forward only on success, so a failed load-more asks for the same
			// page again.
			curr_page = load_page;
		} else {
			// Error code 2 clears the stored token and opens login for a result; after a
			// successful login the list reloads through onPagementResult.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * 取消录用
	 */
	private void setAdoptData(int id, String employment_user) {
		// Without a network, only a toast is shown; the ticked rows and employment_user stay as
		// they are.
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
				json.put("id", id);
				json.put("employment_user", employment_user);
				json.put("start", 4);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String url = Constants.API_EMPLOY_CANCEL;
			HttpRequest.getInstance().executePost(true, url, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String response) {
							onCancelResult(response);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							onCancelResult(null);
						}
					});
		}
	}

	/**
	 * 取消录用返回结果
	 * 
	 * @param response
	 */
	private void onCancelResult(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message = null;
		try {
			JSONObject json1 = new JSONObject(response);
			String safejson = json1.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.load_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			isCancel = true;
			// Rows are removed from the end backwards, so each removal doesn't shift the rows
			// still to be checked.
			for (int i = datalist.size() - 1; i >= 0; i--) {
				AdoptObject data = datalist.get(i);
				if (data.isSelect) {
					datalist.remove(data);
				}
			}
			// The tick count and the all-select icon are reset because every ticked row has just
			// been removed.
			mAdapter.updateListData(datalist);
			setIsSelect(0);
			allSelect.setSelected(false);
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				// Unlike the list handler, this opens login without asking for a result, so the
				// list doesn't reload after the user logs in.
				startPagement(intent);
			}
			doToast(message);
		}
	}

	/**
	 * 页面返回结果事件
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The list reloads only when LoginPage returns OK with a bundle whose "login" flag is
		// true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getAdoptData(true);
			}
		}
	}
}
