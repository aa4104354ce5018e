/*
 * Shows the signed-in user's profile (avatar, nickname, username, role name and medal icon)
 * fetched from the server, and lets the user replace the avatar. The profile loads on build and
 * again whenever the offline banner is tapped. Both requests answer with a "safejson" envelope
 * that GatewayUtils decrypts before error_code, message and data are read. An avatar change runs
 * camera or album, then one fixed local image file, then the ImageCroper page, then local display
 * and upload, and the server-returned URL is handed to App. An error_code of 2 from either request
 * clears the stored token and opens LoginPage.
 */
package com.obvador.xiaomib.pages;

import static android.app.Activity.RESULT_OK;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.ModifyPhotoDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.FileHelper;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.CircleImage;
import com.obvador.xiaomib.object.Constants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserDataPage extends PageSingle {


    /**
     * Request codes shared by two result paths: onActivityResult handles the camera and album
     * codes, and onPagementResult handles the login and cropper codes.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int CODE_CAMERA_PHOTO   = 2;
    private static final int CODE_ALBUM_PHOTO    = 3;
    private static final int REQUEST_COPRER		 = 4;
    
    CircleImage userimage = null; //用户头像
    TextView userName = null;  //用户昵称
    TextView userPhone = null;  //用户手机号
    TextView manageName = null;  //用户权限名称
    ImageView manageIcon = null;  //权限图标

    ImageView loadImage = null;
    LinearLayout netLayout = null;
    
    ModifyPhotoDialog photoDialog = null;
    LoadingDialog loadDialog = null;
    /**
     * Holds the "username" value of the last successful profile response; this is the text the
     * phone row displays.
     */
    String username = "";



    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.user_data_page);
        photoDialog = new ModifyPhotoDialog(this);
        loadDialog = new LoadingDialog(this);

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        FrameLayout photoFrame = (FrameLayout)findViewById(R.id.photoFrame);
        userimage = (CircleImage)findViewById(R.id.userimage);
        userName = (TextView)findViewById(R.id.userName);
        FrameLayout phoneFrame = (FrameLayout)findViewById(R.id.phoneFrame);
        userPhone = (TextView)findViewById(R.id.userPhone);
        manageName = (TextView)findViewById(R.id.manageName);
        manageIcon = (ImageView)findViewById(R.id.manageIcon);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        netLayout = (LinearLayout)findViewById(R.id.netLayout);
        photoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.show();
            }
        });
        photoDialog.setOnPhotoListener(new ModifyPhotoDialog.OnPhotoListener() {
            @Override
            public void onCameraListener() {
                // The camera writes straight to this fixed path, and onActivityResult recomputes
                // the same path instead of reading the returned Intent.
                String filepath = getImageSavePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent. putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
                startActivityForResult(intent, CODE_CAMERA_PHOTO);
            }

            @Override
            public void onAlbumListener() {
                // ACTION_PICK returns a content Uri in the result data, which onActivityResult
                // copies into a local file before cropping.
                Intent intent =  new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*"); //选择图片
                startActivityForResult(intent, CODE_ALBUM_PHOTO);
            }
        });

        phoneFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(UserDataPage.this, ModifyPhonePage.class);
                startPagement(intent);
            }
        });

        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserData();
            }
        });

        // Loads the profile as soon as the page is built; netLayout's click listener repeats this
        // call after a failure caused by having no network.
        getUserData();
    }

    /**
     * Builds the one image path shared by the camera and album flows, so each new photo overwrites
     * the previous one. If building the external-storage path throws, the fallback path is kept.
     * Parent directories are created before returning so callers can open the file directly.
     */
    public String getImageSavePath() {
        String imagepath = "/mnt/image.jpg";
        try {
            imagepath = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomiq/picture/image.jpg";
        } catch (Exception e) {
        }
        File dir = new File(imagepath).getParentFile();
        if(!dir.exists()) dir.mkdirs();
        return imagepath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches end in the cropper with a local file path; a cancelled capture or pick
        // (resultCode other than RESULT_OK) does nothing.
        if( requestCode == CODE_CAMERA_PHOTO && resultCode == RESULT_OK){
            openCroper(getImageSavePath());
        }
        if(requestCode == CODE_ALBUM_PHOTO && resultCode == RESULT_OK){
        	// The picked image is copied from its content Uri into the shared path so ImageCroper
        	// always receives a plain file. Any failure while opening, copying or closing is only
        	// logged, and the cropper is then not opened.
        	try {
        		ContentResolver cr = getApplicationContext().getContentResolver();
        		Uri uri = data.getData();
        		String filepath = getImageSavePath();
                InputStream is = cr.openInputStream(uri);
        		try {
        			FileHelper.writeToFile(filepath, is);
        		} finally {
        			is.close();
        		}
                openCroper(filepath);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Passes the path under the "filepath" key; the cropped result comes back through
     * onPagementResult with REQUEST_COPRER.
     */
    public void openCroper(String filepath){
    	Bundle extras = new Bundle();
    	extras.putString("filepath", filepath);
    	PageIntent intent = new PageIntent(this, ImageCroper.class);
    	intent.setExtras(extras);
    	startPagementForResult(intent, REQUEST_COPRER);
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
    	// The profile is fetched again only when the login page reports success with a true
    	// "login" flag.
    	if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null &&
    			data.getBoolean("login")) {	
    		getUserData();
    	}
    	if(requestCode == REQUEST_COPRER && resultCode == RESULT_OK) {
    		String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
    		// The cropped image is shown locally before the upload finishes; uploadResult later
    		// passes the server URL to App.
    		ImagePool.getInstance().displayLocalImage(userimage, filepath);
    		uploadImage(filepath);
    	}
    }

    private void getUserData() {
    	// netLayout works as an offline banner: it is visible without a network and hidden
    	// otherwise, and no request is made while offline.
    	netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
    	if(!RegHelper.isNetwork(getActivity())) return;
    	
    	// The loading animation keeps running until onUserResult clears it, which happens on both
    	// the success and the error callback.
    	AnimationDrawable drawable =  (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
    	loadImage.setImageDrawable(drawable);
    	loadImage.setVisibility(View.VISIBLE);
    	drawable.start();

        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserData user = app.getUserToken();
        // A failed put is only logged, so the request is still sent without that field.
        try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
        HttpRequest.getInstance().executePost(true, Constants.API_MODIFY_DATA, json,
           new HttpRequest.ResultListener() {
               @Override
               public void onRightResult(String response) {
                   onUserResult(response);
               }
               @Override
               public void onErrorResult(String errorMsg) {
                   // Passing null makes parsing fail in onUserResult, which then shows the
                   // load_exception message instead of json_exception.
                   onUserResult(null);
               }
        });
    	
    }
    private void onUserResult(String response) {
    	loadImage.setImageDrawable(null);
    	loadImage.setVisibility(View.GONE);
        int error_code ; String message; String nickname = ""; 
        String typename = ""; int type = -1; String portrait = "";
        // The do-while(false) lets each check break out early. After a break with error_code 0 but
        // no "data" object, the display fields keep their defaults: empty strings and type -1.
        do {
            try {
                String safejson = new JSONObject(response).getString("safejson");
                safejson = GatewayUtils.jsonDecrypt(safejson);
                JSONObject	json = new JSONObject(safejson);
                error_code = json.getInt("error_code");
                message = RegHelper.getJSONString(json, "message");
                if(error_code != 0 ) break;

                if(!RegHelper.getJSONObjectText(json, "data")) break;
                json =  json.getJSONObject("data");
                RegHelper.getJSONInt(json, "uid");
                username = RegHelper.getJSONString(json, "username");
                nickname = RegHelper.getJSONString(json, "nickname");
                typename = RegHelper.getJSONString(json, "typename");
                type = RegHelper.getJSONInt(json, "type");
                portrait = RegHelper.getJSONString(json, "portrait");
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                // A null response means the network callback failed. A non-null response that
                // cannot be parsed or decrypted counts as a JSON error. Both cases set error_code
                // to -1.
                message = getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
            }
        }while (false);

        if(error_code == 0) {
            ImagePool.getInstance().displayCloudImage(userimage, portrait);
            userName.setText(nickname);
            userPhone.setText(username);
            manageName.setText(typename);
            // Type 2 maps to the gold medal and 3 to silver. Any other value, including the
            // default -1, maps to copper.
            manageIcon.setBackgroundResource(type==2?R.drawable.ic_medal_gold:type==3?R.drawable.ic_medal_silver:R.drawable.ic_medal_copper);
        } else {
        	// For error_code 2 the stored token is dropped and LoginPage is started for
        	// REQUEST_LOGIN, so a successful login reloads this profile. The message is still
        	// toasted.
        	if(error_code == 2){
                App app = (App) getApplication();
				app.setUserToken(null);
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagementForResult(intent, REQUEST_LOGIN);
        	}
            doToast(message);
        }
    }

    
    /**
     * Sends userid and token as parameters together with the cropped file path. The loading dialog
     * stays up until uploadResult hides it, which happens on either callback.
     */
    public void uploadImage(String filepath) {
    	do {
    		// The do-while(false) lets the no-network case toast and break without starting the
    		// upload.
    		if(!RegHelper.isNetwork(getActivity())) {
    			doToast(R.string.no_network); break;
    		}
    		loadDialog.show();
    		App app = (App) getApplication();
    		UserData user = app.getUserToken();
    		
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("userid", String.valueOf(user.getUserid()));
    		params.put("token", user.getToken());
    		
    		List<String> filelist = new ArrayList<String>();
    		filelist.add(filepath);

    		HashMap<String, File> files = new HashMap<String, File>();
    		files.put("download", new File(filepath));
    		
    		HttpRequest.getInstance().uploadFiles(false, Constants.API_CHANGE_PORTRAIT, params, filelist,
    			new HttpRequest.ResultListener() {
	    			@Override
	    			public void onRightResult(String response) {
	    				uploadResult(response);
	    			}
	    			@Override
	    			public void onErrorResult(String errorMsg) {
	    				uploadResult(null);
	    			}
    		});
    	} while(false);
    }

    /**
     * Parses the same encrypted envelope as onUserResult. On success the "imgstr" value of data
     * goes to App.updateUsrImage and the server message is toasted.
     */
    public void uploadResult(String response) {
    	loadDialog.hide();
        int error_code ; String message; String pic_url = "";
        do {
            try {
                String safejson = new JSONObject(response).getString("safejson");
                safejson = GatewayUtils.jsonDecrypt(safejson);
                JSONObject	json = new JSONObject(safejson);
                error_code = json.getInt("error_code");
                message = RegHelper.getJSONString(json, "message");
                if(error_code != 0) break;
                if(!RegHelper.getJSONObjectText(json, "data")) break;

                json =  json.getJSONObject("data");
                pic_url = RegHelper.getJSONString(json, "imgstr");
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                message = getResources().getString(response==null?R.string.load_exception:R.string.json_exception);
            }
        }while (false);
        
        if(error_code == 0) {
        	App app = (App) this.getApplication();
        	app.updateUsrImage(pic_url);
            doToast(message);
        }else{
        	// Here the login page is started without a request code, so onPagementResult triggers
        	// no reload after this login.
        	if(error_code == 2){
                App app = (App) getApplication();
				app.setUserToken(null);
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagement(intent);
        	}
            doToast(message);
        }
    }
    
    
    
    
}
