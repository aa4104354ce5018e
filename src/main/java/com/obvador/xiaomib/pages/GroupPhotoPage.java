/*
 * Lets the user provide a photo of a student card and submit it for the interview step of a loan.
 * onBuild reads loanid, uid and choosetype from the extras and loads any photo already stored for
 * uid through getIDCardData. A new photo goes from the camera to a fixed file, then to the
 * ImageCroper page, and the cropped path replaces the contents of studentlist. The confirm button
 * uploads studentlist with the user's credentials; onSetResult closes the page and may open
 * AdvanceDetailsPage based on the returned type. onClose deletes the local image files linked to
 * studentlist.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.obvador.xiaomib.object.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupPhotoPage extends PageSingle {

	private static final int REQUEST_LOGIN = 1;
	/**
	 * Camera results come back through onActivityResult, while login and crop results come back
	 * through onPagementResult, so these codes are split across the two handlers.
	 */
	private static final int CODE_CAMERA = 2;
	private static final int REQUEST_COPRER = 3;
	/**
	 * Holds remote URLs from the server or a local cropped path; only index 0 is shown or checked,
	 * and the whole list is uploaded.
	 */
	ArrayList<String> studentlist = new ArrayList<String>();
	LinearLayout studentCamera = null;
	ImageView studentImage = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LoadingDialog loadDialog = null;
	/**
	 * loanid, choosetype and uid start at -1 but are overwritten in onBuild from the extras.
	 */
	int loanid = -1;
	int choosetype = -1;
	int uid = -1;

	// 加载框架
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.group_photo_page);
		loadDialog = new LoadingDialog(this);
		loanid = getExtras().getInt("loanid");
		uid = getExtras().getInt("uid");
		choosetype = getExtras().getInt("choosetype");
		// 顶部底部
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		// 内容部分
		FrameLayout studentCardFrame = (FrameLayout) findViewById(R.id.studentCardFrame);
		studentCamera = (LinearLayout) findViewById(R.id.studentCamera);
		studentImage = (ImageView) findViewById(R.id.studentImage);
		// 底部
		Button sureBttn = (Button) findViewById(R.id.sureBttn);

		// 网络监测
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);

		// 这是比例
		int studentWidth = getResources().getDisplayMetrics().widthPixels * 560 / 750;
		// The photo frame is a square 560/750 of the screen width; on a 1080-pixel-wide screen
		// this is 1080*560/750 = 806 pixels, after integer division.
		int studentHeight = studentWidth;
		LinearLayout.LayoutParams studentParams = new LinearLayout.LayoutParams(studentWidth, studentHeight);
		studentParams.gravity = Gravity.CENTER_HORIZONTAL;
		studentCardFrame.setLayoutParams(studentParams);

		// 监听
		studentCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCameraImage();
			}
		});
		studentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCameraImage();
			}
		});
		sureBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 有没有上传图片
				if (studentlist.size() > 0) {
					// 有没有有下载的图片
					if (studentlist.get(0).startsWith("http://")) {
						// A photo still pointing at a remote URL is swapped for ImagePool's local
						// save path, since the upload takes file paths.
						studentlist.set(0, ImagePool.getInstance().getSavePath(studentlist.get(0)));
					}
					setStudentsCardData();
				} else {
					doToast("请上传您的学生证正面原件");
				}
			}
		});
		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getIDCardData();
			}
		});
		
		// Runs once when the page is built; the network-error layout can trigger it again.
		getIDCardData();
	}

	// 自关闭
	@Override
	public void onClose() {
		// 关闭
		if (studentlist.size() > 0) {
			// Remote entries are mapped to their local save path before deletion, so images cached
			// by ImagePool are removed as well as cropped files.
			for (int i = 0; i < studentlist.size(); i++) {
				String image = studentlist.get(i);
				if (image.startsWith("http://")) {
					RegHelper.deleteImages(ImagePool.getInstance().getSavePath(image));
				} else {
					RegHelper.deleteImages(image);
				}
			}
		}
		super.onClose();
	}

	// 照相机拍照
	private void onCameraImage() {
		// 初始化本地路径
		String filepath = getImageSavePath();
		// 初始化相机程序
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight to the fixed path from getImageSavePath, so a new capture
		// overwrites the last one.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_CAMERA);
	}

	// 获取图片保存本地地址
	public String getImageSavePath() {
		// Falls back to this path if reading external storage throws; both paths end in the same
		// file name, so every call returns the same file.
		String imagepath = "/mnt/image.jpg";
		try {
			imagepath = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomiq/picture/image.jpg";
		} catch (Exception e) {
		}
		File file = new File(imagepath);
		File parentFile = file.getParentFile();
		// Creates the parent folders so the camera app and the cropper can write the file.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		return imagepath;
	}

	// 回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			String filepath = getImageSavePath();
			// The same fixed path is recomputed here rather than stored, which works only because
			// getImageSavePath always returns one value.
			openCroper(filepath);
		}

	}

	// 跳转软件截图
	public void openCroper(String filepath) {
		Bundle bundle = new Bundle();
		bundle.putString("filepath", filepath);
		PageIntent intent = new PageIntent(GroupPhotoPage.this, ImageCroper.class);
		intent.setExtras(bundle);
		// 开始跳转
		startPagementForResult(intent, REQUEST_COPRER);
	}

	// 跳转结果
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// 登陆
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && bundle != null) {
			// Reloads the stored photo after a successful login reported with the "login" flag.
			if (bundle.getBoolean("login")) {
				getIDCardData();
			}
		}
		// 裁剪
		if (requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK) {
			// 删除照相机保存图片
			RegHelper.deleteImages(getImageSavePath());
			// 创建添加图片
			String filepath = bundle.getString(ImageCroper.CROP_FILE_PATH);
			// By now the raw camera file has been deleted; only the cropped file from ImageCroper
			// is kept and shown.
			studentCamera.setVisibility(View.GONE);
			studentImage.setVisibility(View.VISIBLE);
			ImagePool.getInstance().displayLocalImage(studentImage, filepath);
			studentlist.clear();
			// Clearing first keeps studentlist at one entry, replacing any photo loaded from the
			// server.
			studentlist.add(filepath);
		}
	}

	// 获取证件
	private void getIDCardData() {
		// 網絡異常
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		// 獲取信息
		if (RegHelper.isNetwork(getActivity())) {
			// 加載框架
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();

			// 网络请求
			JSONObject json = new JSONObject();
			try {
				// This lookup sends only uid, with no token.
				json.put("uid", uid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, Constants.API_GROUP_PHOTO_DEFAULT, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onGetResult(result);
				}

				@Override
				public void onErrorResult(String error) {
					onGetResult(null);
				}
			});
		}
	}

	// 獲取证件結果
	private void onGetResult(String result) {
		// 停止加载
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		int count = 0;
		// Replaced before parsing, so a failed fetch leaves the list empty and any earlier photo
		// path is dropped.
		studentlist = new ArrayList<String>();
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
			if (status == 0) {
				if (RegHelper.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						studentlist.add(array.getString(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			// On a null result this page shows no_network, where the other handlers use
			// load_exception.
			message = getResources().getString(result == null ? R.string.no_network : R.string.json_exception);
		}
		// 列表渲染
		if (status == 0) {
			count = studentlist.size();
			// Shows the camera prompt when no stored photo exists, otherwise shows the first URL.
			studentCamera.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
			studentImage.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			if (count > 0) {
				ImagePool.getInstance().displayCloudImage(studentImage, studentlist.get(0));
			}
		} else {
			if (status == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(GroupPhotoPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	// 提交证件
	private void setStudentsCardData() {
		// 网络检测
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		// 網絡請求
		loadDialog.show();
		Map<String, String> map = new HashMap<String, String>();
		App app = (App) getApplication();
		UserData user = app.getUserToken();
		try {
			map.put("userid", String.valueOf(user.getUserid()));
			map.put("token", user.getToken());
			map.put("loanid", String.valueOf(loanid));
			map.put("choosetype", String.valueOf(choosetype));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sends the photo files with userid, token, loanid and choosetype as string fields; the
		// result goes to onSetResult, with null on error.
		HttpRequest.getInstance().uploadFiles(false, Constants.API_INTERVIEW_PASS, map, studentlist, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onSetResult(result);
			}

			@Override
			public void onErrorResult(String error) {
				onSetResult(null);
			}
		});
	}

	// 提交证件結果
	private void onSetResult(String result) {
		loadDialog.hide();
		// 解析数据
		int status = -1;
		String message = "";
		String type = "";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			status = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if (status == 0) {
				if (RegHelper.getJSONObjectText(json, "data")) {
					JSONObject jsonChild = json.getJSONObject("data");
					type = RegHelper.getJSONString(jsonChild, "type"); // 面审状态
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		// 操作判断
		if (status == 0) {
			// Only two type values lead anywhere; any other value on success hides the dialog and
			// leaves the page open with no message.
			if (type.equals("普通代理")) {
				// 代理状态
				doToast("已通过面审");
				setResult(Activity.RESULT_OK, null);
				close();
			} else if (type.equals("高级代理")) {
				// 跳转高级详情
				doToast("已通过面审");
				setResult(Activity.RESULT_OK, null);
				close();
				// The page closes before AdvanceDetailsPage is opened, and only when choosetype is
				// 0, carrying the same loanid.
				if (choosetype == 0) {
					PageIntent intent = new PageIntent(GroupPhotoPage.this, AdvanceDetailsPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("loanid", loanid);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			}
		} else {
			// 重新登陆
			if (status == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(GroupPhotoPage.this, LoginPage.class);
				// Login is started without a request code here, so no reload follows it.
				startPagement(intent);
			}
			doToast(message);
		}
	}
}
