/*
 * Shows the pending requests to join a group and lets the user approve or reject each one. onBuild
 * lays out the page and calls getNewMember, which posts the user's id and token. onMemberResult
 * decrypts the reply, turns each row into a NewObject and gives the list to NewAdapter. Each row's
 * buttons call setAgreeRefuse, and onAgreeRefuse then changes the matching entry in the same
 * shared datalist and redraws it. An error_code of 2 clears the stored token and opens LoginPage;
 * a successful login reported back through onPagementResult reloads the list.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.WrapListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNewMemberPage extends PageSingle {

	/**
	 * Request code for the LoginPage started from onMemberResult; onPagementResult reloads only
	 * when this code comes back with a successful login.
	 */
	private static final int REQUEST_LOGIN = 1;
	WrapListView listView = null;
	NewAdapter mAdapter = null;
	/**
	 * Rebuilt as a new list on every fetch and handed to the adapter; onAgreeRefuse edits its
	 * entries in place, so the page and the adapter must share the same list.
	 */
	List<NewObject> datalist = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	/**
	 * Shown by setAgreeRefuse and hidden in onAgreeRefuse on both success and failure, so one
	 * approve or reject request is in flight at a time from the user's view.
	 */
	LoadingDialog loadDialog = null;

	// 加载框架
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.group_newmember_page);
		loadDialog = new LoadingDialog(this);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		listView = (WrapListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		// Tapping the network-error layout retries the same fetch, which shows or hides this
		// layout again based on the current connection.
		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNewMember();
			}
		});
		getNewMember();
	}

	// 关闭
	@Override
	public void onClose() {
		super.onClose();
		// Called after the parent close logic, so the calling page always receives RESULT_OK with
		// no data, whether or not any request was handled.
		setResult(Activity.RESULT_OK, null);
	}

	// 获取申请记录
	private void getNewMember() {
		// 網絡異常
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		// 獲取信息
		if (RegHelper.isNetwork(getActivity())) {
			// 加載框架
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			// The loading animation stays visible until onMemberResult clears it, which happens on
			// both the success and the error callback.
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();

			// 网络请求
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			try {
				// Both request fields come from the UserData stored on App; a missing userid or
				// token shows up later as a non-zero error_code rather than here.
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks funnel into onMemberResult; the error path passes null so the parser
			// fails and picks the load-failure message.
			HttpRequest.getInstance().executePost(true, Constants.API_NEW_MEMBER, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onMemberResult(result);
				}

				@Override
				public void onErrorResult(String error) {
					onMemberResult(null);
				}
			});
		}
	}

	// 獲取审批结果
	private void onMemberResult(String result) {
		// 停止加载
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// 数据初始化
		datalist = new ArrayList<NewObject>();
		// 解析数据
		int status = -1;
		// Starts at -1 so any parse failure lands in the generic error branch; 0 means success and
		// 2 means the session must be renewed.
		String message = "";
		try {
			// The reply is an envelope whose "safejson" field holds the real JSON, so it is parsed
			// twice: once for the envelope and once after decryption. A null result cannot be
			// parsed and ends in the catch.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			status = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			// Rows are read only when error_code is 0 and a "data" value is present; otherwise
			// datalist stays empty.
			if (status == 0) {
				if (RegHelper.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject jsonChild = array.getJSONObject(i);
						// The "start" value is the request state the adapter uses: 0 shows the
						// buttons, 1, 2 and 3 show a fixed label.
						datalist.add(new NewObject(
							RegHelper.getJSONInt(jsonChild, "id"),
							RegHelper.getJSONInt(jsonChild, "u_id"),
							RegHelper.getJSONInt(jsonChild, "o_id"),
							RegHelper.getJSONInt(jsonChild, "start"),
							RegHelper.getJSONString(jsonChild, "apply_time"),
							RegHelper.getJSONString(jsonChild, "handle_time"),
							RegHelper.getJSONString(jsonChild, "realname"),
							RegHelper.getJSONString(jsonChild, "username"),
							RegHelper.getJSONString(jsonChild, "school_name"),
							RegHelper.getJSONString(jsonChild, "picurl")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			// Chooses between two messages: null result (request failed) gives load_exception, a
			// non-null result that failed to parse gives json_exception.
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		// 列表渲染
		if (status == 0) {
			// 列表渲染
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			// A new adapter is built on every successful fetch, so mAdapter is null until the
			// first success; onAgreeRefuse relies on it already existing.
			mAdapter = new NewAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Status 2 drops the stored token and opens login for a result; the server message is
			// still toasted in the same pass.
			if (status == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(GroupNewMemberPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	// 同意/拒绝
	private void setAgreeRefuse(int handle, NewObject data) {
		// 网络检测
		if (!RegHelper.isNetwork(getActivity())) {
			// Without a connection the request is skipped before the loading dialog is shown, so
			// there is nothing to hide.
			doToast(R.string.no_network);
			return;
		}
		// 網絡請求
		loadDialog.show();
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserData user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			// handle is 1 from the agree button and 2 from the reject button; the same value is
			// passed on to onAgreeRefuse to set the row's state.
			json.put("handle", handle);
			// The row's own id is sent under the key "organization_id".
			json.put("organization_id", data.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, Constants.API_AGREE_REFUSE, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onAgreeRefuse(result, handle, data);
			}

			@Override
			public void onErrorResult(String error) {
				onAgreeRefuse(null, handle, data);
			}
		});
	}

	// 同意/拒絕結果
	private void onAgreeRefuse(String result, int handle, NewObject data) {
		// Hidden first so the dialog clears on every outcome, including parse failures.
		loadDialog.hide();
		// 解析数据
		int status = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			status = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		// 操作判断
		if (status == 0) {
			// 列表渲染
			for (NewObject object : datalist) {
				// Matches by id; for example, agreeing to the row with id 7 sets start to 1 on
				// that entry, and the row then hides its buttons and shows its label.
				if (object.id == data.id) {
					if (handle == 1) {
						object.start = 1;
					} else if (handle == 2) {
						object.start = 2;
					}
				}
			}
			// The same list object is passed back, so this mainly triggers notifyDataSetChanged to
			// redraw the changed row.
			mAdapter.updateListData(datalist);
			doToast(message);
		} else {
			if (status == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(GroupNewMemberPage.this, LoginPage.class);
				// Here login is started without a request code, so returning from it does not
				// reload the list, unlike the path in onMemberResult.
				startPagement(intent);
			}
			doToast(message);
		}
	}

	// 跳转结果
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// Reloads only for the login request, with RESULT_OK, a non-null bundle and its "login"
		// flag set to true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && bundle != null) {
			if (bundle.getBoolean("login")) {
				getNewMember();
			}
		}
	}

	/**
	 * 申请对象内部类
	 */
	class NewObject {

		int id;
		int u_id;
		int o_id;
		/**
		 * Request state read by the adapter: 0 means undecided, 1 and 2 match the handle values
		 * sent by setAgreeRefuse, and 3 only appears from the server.
		 */
		int start;
		String apply_time;
		String handle_time;
		String realname;
		String username;
		String school_name;
		String picurl;

		public NewObject(int id, int u_id, int o_id, int start, String apply_time, String handle_time, String realname, String username, String school_name, String picurl) {
			this.id = id;
			this.u_id = u_id;
			this.o_id = o_id;
			this.start = start;
			this.apply_time = apply_time;
			this.handle_time = handle_time;
			this.realname = realname;
			this.username = username;
			this.school_name = school_name;
			this.picurl = picurl;
		}
	}

	/**
	 * 列表内部类
	 */
	class NewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		/**
		 * Points to the page's datalist, so edits made in onAgreeRefuse show up here without
		 * copying.
		 */
		List<NewObject> datalist;

		public NewAdapter(LayoutInflater inflater, List<NewObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void updateListData(List<NewObject> datalist) {
			this.datalist = datalist;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			// The list rows are built from datalist inside getView, so getItem and getItemId
			// return fixed placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates only when no recycled view is given; a recycled view is reused, so
				// every visibility and listener below is set again for each row.
				view = inflater.inflate(R.layout.item_new_member, null);
			}
			// 获取控件
			ImageView imagePic = (ImageView) view.findViewById(R.id.imagePic);
			TextView nameText = (TextView) view.findViewById(R.id.nameText);
			TextView schoolText = (TextView) view.findViewById(R.id.schoolText);

			LinearLayout statuLayout = (LinearLayout) view.findViewById(R.id.statuLayout);
			Button rejectBttn = (Button) view.findViewById(R.id.rejectBttn);
			Button agreeBttn = (Button) view.findViewById(R.id.agreeBttn);
			TextView statuText = (TextView) view.findViewById(R.id.statuText);

			// 渲染数据
			final NewObject data = datalist.get(position);
			// The avatar is loaded by ImagePool from the row's picurl.
			ImagePool.getInstance().displayCloudImage(imagePic, data.picurl);
			nameText.setText(data.realname);
			schoolText.setText(data.school_name);
			// 操作
			statuLayout.setVisibility(data.start == 0 ? View.VISIBLE : View.GONE);
			statuText.setVisibility(data.start == 0 ? View.GONE : View.VISIBLE);
			if (data.start == 1) {
				statuText.setText("已同意");
			} else if (data.start == 2) {
				statuText.setText("已拒绝");
			} else if (data.start == 3) {
				statuText.setText("已移除");
			}
			// 拒绝/同意
			rejectBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Listeners are rebound on each call so a recycled view acts on the row now
					// shown; reject sends handle 2 and agree sends handle 1.
					setAgreeRefuse(2, data);
				}
			});
			agreeBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setAgreeRefuse(1, data);
				}
			});
			return view;
		}
	}
}
