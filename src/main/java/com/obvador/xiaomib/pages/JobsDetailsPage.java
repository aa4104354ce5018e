/*
 * Shows one job's details and lets the user cancel it. onBuild wires the views and click handlers,
 * then calls getDetailsData, which posts the user id, token and job id and sends the reply to
 * onDetailsResult. onDetailsResult unwraps and decrypts the "safejson" payload, fills the screen
 * and stores the coordinates and the start code that later taps reuse. Cancelling goes from a
 * confirm dialog through setJobCancel to onCancelResult, which returns a "cancel" flag to the
 * opener. An error code of 2 on either request clears the saved token and opens the login page.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class JobsDetailsPage extends PageSingle {

	/**
	 * Request code for the login page opened after a details error; onPagementResult matches it to
	 * reload the details.
	 */
	private static final int REQUEST_LOGIN = 1;
	ImageView imagePic = null;
	TextView nameText = null;
	ImageView statuImage = null;
	TextView timeText = null;
	TextView numberText = null;
	TextView dataText = null;
	TextView workTime = null;
	TextView peopleNumber = null;
	TextView enrolNumber = null;
	TextView accountLaborage = null;
	TextView sexText = null;
	TextView workContent = null;
	LinearLayout addressLayout = null;
	TextView workAddress = null;
	LinearLayout manageLayout = null;
	TextView workManage = null;
	View bottomView = null;
	FrameLayout bottomFrame = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;

	/**
	 * Rebuilt on every details response, so entries never carry over between reloads.
	 */
	List<TimeObject> timelist = null;
	AssignDialog cancelDialog = null;
	LoadingDialog loadDialog = null;

	/**
	 * Replaced in onBuild by the "id" extra; the same id is posted to both the details and the
	 * cancel endpoints and passed on to EnrolDetailsPage.
	 */
	int id = -1;
	/**
	 * Longitude and latitude stay as empty strings until a successful details response fills them;
	 * the address tap forwards them unchanged to MapGeoCoderPage.
	 */
	String longitude = "";
	String latitude = "";
	/**
	 * Status code from the details response; it decides which sections are shown and is passed on
	 * to EnrolDetailsPage. It stays -1 until a response sets it.
	 */
	int start = -1;

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.jobs_details_page);
		cancelDialog = new AssignDialog(this);
		loadDialog = new LoadingDialog(this);

		Bundle extras = getExtras();
		// Bundle.getInt returns 0 when the "id" key is absent, so a page opened without it
		// requests job 0.
		id = extras.getInt("id");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		imagePic = (ImageView) findViewById(R.id.imagePic);
		nameText = (TextView) findViewById(R.id.nameText);
		statuImage = (ImageView) findViewById(R.id.statuImage);
		timeText = (TextView) findViewById(R.id.timeText);
		numberText = (TextView) findViewById(R.id.numberText);
		dataText = (TextView) findViewById(R.id.dataText);
		workTime = (TextView) findViewById(R.id.workTime);
		peopleNumber = (TextView) findViewById(R.id.peopleNumber);
		enrolNumber = (TextView) findViewById(R.id.enrolNumber);
		accountLaborage = (TextView) findViewById(R.id.accountLaborage);
		sexText = (TextView) findViewById(R.id.sexText);
		workContent = (TextView) findViewById(R.id.workContent);
		addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
		workAddress = (TextView) findViewById(R.id.workAddress);
		manageLayout = (LinearLayout) findViewById(R.id.manageLayout);
		workManage = (TextView) findViewById(R.id.workManage);
		bottomView = findViewById(R.id.bottomView);
		bottomFrame = (FrameLayout) findViewById(R.id.bottomFrame);
		Button bottomBttn = (Button) findViewById(R.id.bottomBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);

		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PageIntent intent = new PageIntent(JobsDetailsPage.this, MapGeoCoderPage.class);
				Bundle extras = new Bundle();
				extras.putString("latitude", latitude);
				extras.putString("longitude", longitude);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		manageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PageIntent intent = new PageIntent(JobsDetailsPage.this, EnrolDetailsPage.class);
				Bundle extras = new Bundle();
				extras.putInt("id", id);
				extras.putInt("start", start);
				intent.setExtras(extras);
				startPagement(intent);
			}
		});
		// The cancel button only opens the confirm dialog, whose message warns that cancelling
		// more than three times in one day blocks publishing; the request itself runs from the
		// positive button below.
		bottomBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelDialog.setTitle("是否确定取消发布任务？");
				cancelDialog.setMessage(R.color.colorf5998b, "当天取消三次以上将无法发布任务");
				cancelDialog.show();
			}
		});

		cancelDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				// Hiding the dialog first keeps it from sitting over the loading dialog that
				// setJobCancel shows.
				dialog.hide();
				setJobCancel();
			}
		});
		// The network notice works as a retry button: tapping it runs the same load as onBuild.
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getDetailsData();
			}
		});
		getDetailsData();
	}

	private void getDetailsData() {
		// The notice is visible only when offline, and in that case no request is sent, so the
		// notice is the only feedback.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (RegHelper.isNetwork(getActivity())) {
			// The loading animation has to be started by hand after it is set; onDetailsResult
			// clears it on success and on failure.
			AnimationDrawable loading = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(loading);
			loadImage.setVisibility(View.VISIBLE);
			loading.start();

			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserData user = app.getUserToken();
			// If put fails, the exception is only printed and the request still goes out with
			// whatever fields were added.
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("id", id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_JOB_DETAILS, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onDetailsResult(result);
						}

						@Override
						public void onErrorResult(String message) {
							// The error path passes null on purpose so onDetailsResult can tell a
							// network failure apart from a bad reply.
							onDetailsResult(null);
						}
					});
		}
	}

	/**
	 * Parses a details reply or null. Parse failures set error_code to -1: a null result cannot be
	 * parsed and gets load_exception, while a malformed reply gets json_exception.
	 */
	private void onDetailsResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		timelist = new ArrayList<TimeObject>();
		String job_title = "";
		String start_time = "";
		String end_time = "";
		String need_people_number = "";
		String allow_entered_people_number = "";
		String release_time = "";
		String sex = "";
		String job_content = "";
		String address = "";
		String wages_info = "";
		String job_img = "";
		int is_network = -1;
		String hava_people_num = "";
		int error_code = 0;
		String message = null;
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			// The useful reply is nested: the outer JSON holds an encoded "safejson" string, which
			// is decrypted and parsed again before error_code is read.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject gson = new JSONObject(safejson);
			error_code = gson.getInt("error_code");
			message = RegHelper.getJSONString(gson, "message");
			// Fields are read only when error_code is 0 and the "data" check passes; otherwise the
			// empty defaults above are what gets displayed.
			if (error_code == 0 && RegHelper.getJSONObjectText(gson, "data")) {
				JSONObject jobj = gson.getJSONObject("data");
				start_time = RegHelper.getJSONString(jobj, "start_time");
				end_time = RegHelper.getJSONString(jobj, "end_time");
				need_people_number = RegHelper.getJSONString(jobj, "need_people_number");
				allow_entered_people_number = RegHelper.getJSONString(jobj, "allow_entered_people_number");
				RegHelper.getJSONString(jobj, "wages_reckon_type");
				RegHelper.getJSONString(jobj, "wages");
				release_time = RegHelper.getJSONString(jobj, "release_time");
				RegHelper.getJSONString(jobj, "wages_settlement_type");
				sex = RegHelper.getJSONString(jobj, "sex");
				job_content = RegHelper.getJSONString(jobj, "job_content");
				address = RegHelper.getJSONString(jobj, "address");
				longitude = RegHelper.getJSONString(jobj, "longitude");
				latitude = RegHelper.getJSONString(jobj, "latitude");
				start = RegHelper.getJSONInt(jobj, "start");
				wages_info = RegHelper.getJSONString(jobj, "wages_info");
				job_title = RegHelper.getJSONString(jobj, "job_title");
				job_img = RegHelper.getJSONString(jobj, "job_img");
				is_network = RegHelper.getJSONInt(jobj, "is_network");
				hava_people_num = RegHelper.getJSONString(jobj, "hava_people_num");

				// Each job_time entry becomes one TimeObject; a missing array leaves timelist
				// empty and workTime blank.
				if (RegHelper.getJSONObjectText(jobj, "job_time")) {
					JSONArray jay = jobj.getJSONArray("job_time");
					for (int i = 0; i < jay.length(); i++) {
						JSONObject jobject = jay.getJSONObject(i);
						timelist.add(new TimeObject(RegHelper.getJSONString(jobject, "start"), RegHelper
								.getJSONString(jobject, "end")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}

		if (error_code == 0) {
			// Visibility rules: is_network 2 shows the status badge, start 0 hides the address and
			// manage rows, and start 4 hides the bottom cancel bar. For example, start 4 keeps the
			// address row visible but removes the cancel button.
			statuImage.setVisibility(is_network == 2 ? View.VISIBLE : View.GONE);
			addressLayout.setVisibility(start == 0 ? View.GONE : View.VISIBLE);
			manageLayout.setVisibility(start == 0 ? View.GONE : View.VISIBLE);
			bottomView.setVisibility(start == 4 ? View.GONE : View.VISIBLE);
			bottomFrame.setVisibility(start == 4 ? View.GONE : View.VISIBLE);

			ImagePool.getInstance().displayCloudImage(imagePic, job_img);
			nameText.setText(job_title);
			timeText.setText(release_time);
			// Shows joined and needed counts with the joined count in blue. For example,
			// hava_people_num 3 and need_people_number 10 read "3/10人" with the 3 highlighted.
			numberText.setText(Html.fromHtml("<font color=#0090f9>" + hava_people_num + "</font>/" + need_people_number
					+ "人"));
			dataText.setText(start_time + "　--　" + end_time);
			peopleNumber.setText(need_people_number + "人");
			enrolNumber.setText(allow_entered_people_number + "人");
			accountLaborage.setText(wages_info);
			sexText.setText(sex);
			workContent.setText(job_content);
			workAddress.setText(address);
			workManage.setText(Html.fromHtml("<font color=#0090f9>15</font>/60"));

			String timeStr = "";
			for (int i = 0; i < timelist.size(); i++) {
				timeStr += (timelist.get(i).start + "　--　" + timelist.get(i).end + (i == timelist.size() - 1 ? "" : "\n"));
			}
			workTime.setText(timeStr);

		} else {
			// Error code 2 clears the stored token and opens login for a result, so a successful
			// login reloads this page through onPagementResult. The message is still toasted.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	private void setJobCancel() {
		// Unlike the details load, an offline cancel only toasts and leaves the page as it is.
		if (RegHelper.isNetwork(getActivity()) == false) {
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
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_JOB_CANCEL, json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onCancelResult(result);
						}

						@Override
						public void onErrorResult(String message) {
							onCancelResult(null);
						}
					});
		}
	}

	/**
	 * Uses the same unwrapping and error mapping as onDetailsResult but reads only error_code and
	 * message.
	 */
	private void onCancelResult(String result) {
		loadDialog.hide();
		int error_code = 0;
		String message = null;
		try {
			JSONObject jobject = new JSONObject(result);
			String safejson = jobject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		if (error_code == 0) {
			// On success the page closes itself, so any later view updates are unnecessary.
			Bundle extras = new Bundle();
			extras.putBoolean("cancel", true);
			// The "cancel" flag tells the opener that this job was cancelled.
			setResult(Activity.RESULT_OK, extras);
			close();
		} else {
			// Here login is opened with startPagement, not for a result, so logging in does not
			// retry the cancel; the user must tap cancel again.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when login returns RESULT_OK with a bundle whose "login" flag is true; a
		// null bundle or a false flag leaves the page unchanged.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			if (data.getBoolean("login")) {
				getDetailsData();
			}
		}
	}

	/**
	 * One working-time range as text, straight from a job_time entry and used only to build the
	 * workTime text.
	 */
	class TimeObject {
		String start = "";
		String end = "";

		public TimeObject(String start, String end) {
			this.start = start;
			this.end = end;
		}
	}

}
