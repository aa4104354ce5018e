/*
 * Lets the user supply two ID card photos, one per slot of idCardlist, and then passes control on
 * to GroupPhotoPage. On build it fetches any images already saved on the server for uid and shows
 * them. Tapping an empty slot runs the system camera, then ImageCroper, and the cropped path fills
 * that slot; tapping a filled slot opens ImageDeletePage to clear it. The confirm button uploads
 * the slots when any holds a local file, or moves on directly when both are server URLs. styeId
 * records which slot an action targets, and onClose removes the local image files.
 */
package com.obvador.xiaomib.pages;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDPhotoPage extends PageSingle{
	
	/**
	 * Request codes tell apart the results that arrive in onPagementResult; CODE_CAMERA alone
	 * comes back through onActivityResult, since the camera is a system activity.
	 */
	private static final int REQUEST_LOGIN 		= 0x01;
	private static final int CODE_CAMERA 		= 0x02;
	private static final int REQUEST_COPRER 	= 0x03;
	private static final int REQUEST_DELETE 	= 0x04;
	private static final int REQUEST_IDPHOTO 	= 0x05;
	
	ArrayList<String> idCardlist 			= new ArrayList<String>(Arrays.asList("", ""));
	
	/**
	 * Slot index, 0 or 1, that the current camera or delete flow targets; the click handlers set
	 * it and the returning result reads it.
	 */
	int				  styeId				= 0;
	
	LinearLayout 	  idCardZheng			= null;
	ImageView		  idZhengImage			= null;
	
	LinearLayout	  idCardFan				= null;
	ImageView		  idFanImage			= null;
	
	ImageView	 	  loadImage				= null;
	LinearLayout      netLayout				= null;
	
	LoadingDialog 	  loadDialog			= null;
	
	/**
	 * Copied from the extras and forwarded unchanged to GroupPhotoPage; getInt yields 0 for a
	 * missing key, so -1 lasts only until onBuild reads them.
	 */
	int				  loanid				= -1;
	int				  uid					= -1;
	int				  choosetype			= -1;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.id_photo_page);
		
		loadDialog = new LoadingDialog(this);
		
		loanid = getExtras().getInt("loanid");
		uid = getExtras().getInt("uid");
		choosetype = getExtras().getInt("choosetype");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout zhengFrame = (FrameLayout) findViewById(R.id.zhengFrame);
		idCardZheng = (LinearLayout) findViewById(R.id.idCardZheng);
		idZhengImage = (ImageView) findViewById(R.id.idZhengImage);
		
		FrameLayout fanFrame = (FrameLayout) findViewById(R.id.fanFrame);
		idCardFan = (LinearLayout) findViewById(R.id.idCardFan);
		idFanImage = (ImageView) findViewById(R.id.idFanImage);
		
		Button sureBttn = (Button) findViewById(R.id.sureBttn);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		
		// Both frames are square at 560/750 of the screen width, e.g. a 1080 px screen gives
		// 1080*560/750 = 806 px per side; one params object serves both frames.
		int width = getResources().getDisplayMetrics().widthPixels;
		int childWidth = width*560/750;
		int childHeight = childWidth;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childWidth, childHeight);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		zhengFrame.setLayoutParams(params);
		fanFrame.setLayoutParams(params);
		
		idCardZheng.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The slot must be set before the camera starts, because the crop result writes
				// into idCardlist at styeId.
				styeId = 0;
				onCameraImage();
			}
		});
		idZhengImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				styeId = 0;
				// Only a filled slot opens the delete page, which receives the stored URL or local
				// path as it is.
				if(!idCardlist.get(0).equals("") && !idCardlist.get(0).equals("null")){
					PageIntent intent = new PageIntent(IDPhotoPage.this,ImageDeletePage.class);
					Bundle extras = new Bundle();
					extras.putString("image",idCardlist.get(0));
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_DELETE);
				}
			}
		});
		
		idCardFan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				styeId = 1;
				onCameraImage();
			}
		});
		idFanImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				styeId = 1;
				if(!idCardlist.get(1).equals("") && !idCardlist.get(1).equals("null")){
					PageIntent intent = new PageIntent(IDPhotoPage.this,ImageDeletePage.class);
					Bundle extras = new Bundle();
					extras.putString("image",idCardlist.get(1));
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_DELETE);
				}
			}
		});
		
		sureBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(idCardlist==null || idCardlist.size()==0){
					return;
				}
				boolean isURL = false;
				boolean isAll = false;
				for(int i = 0; i < idCardlist.size(); i++){
					if(!idCardlist.get(i).startsWith("http://"))
						isURL = true;
					if(idCardlist.get(i).equals("") || idCardlist.get(i).equals("null"))
						isAll = true;
				}
				// The empty check comes first, so an empty slot, which also sets isURL, never
				// reaches the upload.
				if(isAll){
					doToast("请拍照二代身份证正反面");
					return;
				}
				// Both entries are server URLs here, so nothing new is uploaded.
				if(!isURL){
					PageIntent intent = new PageIntent(IDPhotoPage.this,GroupPhotoPage.class);
					Bundle extras = new Bundle();
					extras.putInt("loanid",loanid);
					extras.putInt("uid",uid);
					extras.putInt("choosetype",choosetype);
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_IDPHOTO);
				}else{
					for(int i = 0; i < idCardlist.size(); i++){
						if(idCardlist.get(i).startsWith("http://"))
							idCardlist.set(i, ImagePool.getInstance().getSavePath(idCardlist.get(i)));
					}
					setIDCardData(idCardlist);
				}
			}
		});
		
		// netLayout shows only while offline; tapping it retries the fetch.
		netLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getIDCardData();
			}
		});
		
		getIDCardData();
	}
	
	@Override
	public void onClose() {
		// Server URLs map to the local copy ImagePool saved; any other entry is treated as a local
		// path, such as crop output.
		if(idCardlist!=null && idCardlist.size()>0){
			for(int i = 0; i < idCardlist.size(); i++) {
				String image = idCardlist.get(i);
				if(image.startsWith("http://")) {
					RegHelper.deleteImages(ImagePool.getInstance().getSavePath(image));
				} else {
					RegHelper.deleteImages(image);
				}
			}
		}
		super.onClose();
	}
	
	private void onCameraImage() {
		// The camera writes straight to the fixed path; onActivityResult derives that same path
		// again instead of reading the returned intent.
		String filepath = getImageSavePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_CAMERA);
	}

	public String getImageSavePath() {
		// Used only if reading the external storage directory throws. Every capture reuses one
		// file name and overwrites the last, and the parent directories are created when missing.
		String imagepath = "/mnt/image.jpg";
		try {
			imagepath = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomi/picture/image.jpg";
		} catch (Exception e) {}
		final File dir = new File(imagepath).getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return imagepath;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture returns a different result code and leaves the slot unchanged.
		if(requestCode ==CODE_CAMERA && resultCode == RESULT_OK){
			openCroper(getImageSavePath());
		}
	}
	
	public void openCroper(String filepath) {
		Bundle extras = new Bundle();
		extras.putString("filepath", filepath);
		PageIntent intent = new PageIntent(this, ImageCroper.class);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_COPRER);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data){
		// A successful login after an error_code 2 response runs the fetch again.
		if(requestCode==REQUEST_LOGIN && resultCode==RESULT_OK&&data!=null){
			if(data.getBoolean("login")){
				getIDCardData();
			}
		}
		// The cropped path goes into the current slot and the slot's placeholder is swapped for
		// the image; the raw camera file is then deleted, leaving only the crop.
		if(requestCode==REQUEST_COPRER && resultCode==RESULT_OK){
			String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
			if(styeId==0){
	    		idCardZheng.setVisibility(View.GONE);
	    		idZhengImage.setVisibility(View.VISIBLE);
	    		ImagePool.getInstance().displayLocalImage(idZhengImage, filepath);
			}else if(styeId==1){
				idCardFan.setVisibility(View.GONE);
				idFanImage.setVisibility(View.VISIBLE);
				ImagePool.getInstance().displayLocalImage(idFanImage, filepath);
			}
			idCardlist.set(styeId, filepath);
			RegHelper.deleteImages(getImageSavePath());
		}
		// Clearing a slot brings back its placeholder and stores "", which the confirm button
		// treats as empty.
		if(requestCode==REQUEST_DELETE && resultCode==RESULT_OK&&data!=null){
			if(data.getBoolean("delete")){
				if(styeId==0){
					idCardZheng.setVisibility(View.VISIBLE);
		    		idZhengImage.setVisibility(View.GONE);
				}else if(styeId==1){
					idCardFan.setVisibility(View.VISIBLE);
					idFanImage.setVisibility(View.GONE);
				}
				idCardlist.set(styeId, "");
			}
		}
		// GroupPhotoPage's result is passed up unchanged and this page closes.
		if(requestCode==REQUEST_IDPHOTO && resultCode==RESULT_OK){
			setResult(RESULT_OK, data);
			close();
		}
	}
	
	private void getIDCardData(){
		// When offline only netLayout shows and no request is sent.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(RegHelper.isNetwork(getActivity())){
			// The loading animation runs until onGetResult clears it, on success and failure
			// alike.
			AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
			
			JSONObject json = new JSONObject();
			try {
				json.put("uid", uid);
			} catch (Exception e) { e.printStackTrace(); }
			
			HttpRequest.getInstance().executePost(true, Constants.API_ID_PHOTO_GET, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response){
					onGetResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onGetResult(null);
				}
			});
		}
	}
	private void onGetResult(String response){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// A fresh list of two "" entries is built before parsing, so a response without data
		// leaves both slots empty; array entries then fill the slots by position.
		idCardlist = new ArrayList<String>();
		idCardlist.add(0, "");
		idCardlist.add(1, "");
		int error_code = -1;
		String message = null;
		try {
			// the response payload is wrapped in an encrypted "safejson" field
			String safejson = new JSONObject(response).getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json,"message");
			if(error_code==0){
				if(RegHelper.getJSONObjectText(json,"data")){
					JSONArray array = json.getJSONArray("data");
					for(int i=0;i<array.length();i++){
						idCardlist.set(i, array.getString(i));
					}
				}
			}
		} catch (Exception e) {
			// A null response from a request error makes parsing throw, and this branch picks the
			// no-network message; other parse failures get the JSON-error message.
			e.printStackTrace();
			error_code = -1;
			message =getResources().getString(response==null?R.string.no_network:R.string.json_exception);
		}
		// Each slot shows its image when it holds a value and its placeholder when it is "".
		if(error_code==0){
			idCardZheng.setVisibility(idCardlist.get(0).equals("")?View.VISIBLE:View.GONE);
    		idZhengImage.setVisibility(idCardlist.get(0).equals("")?View.GONE:View.VISIBLE);
    		idCardFan.setVisibility(idCardlist.get(1).equals("")?View.VISIBLE:View.GONE);
    		idFanImage.setVisibility(idCardlist.get(1).equals("")?View.GONE:View.VISIBLE);
    		if(!idCardlist.get(0).equals("")){
    			ImagePool.getInstance().displayCloudImage(idZhengImage, idCardlist.get(0));
    		}
    		if(!idCardlist.get(1).equals("")){
    			ImagePool.getInstance().displayCloudImage(idFanImage, idCardlist.get(1));
    		}
		}else{
			// error_code 2 clears the stored token and opens LoginPage for a result, so a
			// successful login reloads the slots; the message is toasted for every non-zero code.
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(IDPhotoPage.this,LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);	
		}
	}
	
	/**
	 * The parameter shadows the field. Offline, no upload is tried; otherwise uid goes as a form
	 * value along with the files named in the list.
	 */
	private void setIDCardData(ArrayList<String> idCardlist){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			
			Map<String,String> map = new HashMap<String,String>();
			try {
				map.put("uid", uid+"");
			} catch (Exception e) { e.printStackTrace(); }
			
			HttpRequest.getInstance().uploadFiles(true, Constants.API_ID_PHOTO_SUBMIT, map, idCardlist, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response){
					onSetResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onSetResult(null);
				}
			});
		}
	}
	/**
	 * Decodes and handles errors the same way as onGetResult; success opens GroupPhotoPage with
	 * the same extras the confirm button uses.
	 */
	private void onSetResult(String response){
		loadDialog.hide();
		
		int error_code = -1;
		String message = null;
		try {
			String safejson = new JSONObject(response).getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json,"message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message =getResources().getString(response==null?R.string.no_network:R.string.json_exception);
		}
		if(error_code==0){
			PageIntent intent = new PageIntent(IDPhotoPage.this,GroupPhotoPage.class);
			Bundle extras = new Bundle();
			extras.putInt("loanid",loanid);
			extras.putInt("uid",uid);
			extras.putInt("choosetype",choosetype);
			intent.setExtras(extras);
			startPagementForResult(intent, REQUEST_IDPHOTO);
		}else{
			// Unlike onGetResult, LoginPage opens without a result request, so logging in does not
			// retry the upload.
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(IDPhotoPage.this,LoginPage.class);
				startPagement(intent);
			}
			doToast(message);	
		}
	}

}
