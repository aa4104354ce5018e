/*
 * Runs the home screen: it shows the user's profile and a grid of menu tiles from the server,
 * opens pages from taps, push broadcasts and message results, and checks for an app update.
 * onBuild registers the push receiver, asks for login when there is no token, posts the update
 * check and, if logged in, loads the home data. isHomeData posts the request, and isHome decrypts
 * the reply, rebuilds datalist and binds it to the grid. datalist is shared by the grid, the click
 * listener, the receiver and onPagementResult, all of which look up menu ids by styleId. An
 * accepted update downloads through AppLoader, whose callbacks drive the progress dialog, and
 * onComplete installs the file only after checking its package name and signatures.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import android.widget.Toast;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.ConfirmDialog;
import com.obvador.xiaomib.dialog.ProgressDialog;
import com.obvador.xiaomib.object.AppLoader;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.object.MenuObject;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.CircleImage;
import com.obvador.xiaomib.object.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AppLoader.OnLoaderListener so the download started in onVersionResult reports
 * progress, failure and completion back to this page.
 */
public class HomePage extends PageSingle implements AppLoader.OnLoaderListener {
	/**
	 * Request codes that onPagementResult uses to tell the login result from the message-center
	 * result.
	 */
	private static final int REQUEST_LOGIN        = 1;
	private static final int REQUEST_MESSAGE        = 2;
	CircleImage photoImage = null;
	TextView nameText = null;
	TextView jobsText = null;
	ImageView medalImage = null;
	LinearLayout messageLayout = null;
	ImageView messageImage = null;
	GridView homeGrid = null;
	HomeAdapter mAdapter = null;
	/**
	 * isHome swaps in a new list on every response, so each successful load hands the adapter a
	 * fresh list.
	 */
	List<MenuObject> datalist = new ArrayList<MenuObject>(); // empty until the menu loads; the push receiver reads it
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	/**
	 * Screen width in pixels, read once in onBuild; HomeAdapter uses it to size each grid cell.
	 */
	int mWindowWidth = 0;
	//定义动画
	AnimationDrawable drawable = null;
	/**
	 * Kept as a field so onClose can unregister the same instance that onBuild registered.
	 */
	MainBroadcastReceiver mReceiver = null;
	/**
	 * Both push actions open loan management and then the matching pending page. The menu id is
	 * looked up in datalist at the moment the broadcast arrives.
	 */
	class MainBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(App.JPUSH_PAGE_PEND_RUSH)) {
            	// The loop keeps the last item whose styleId is 1001. If the menu has not loaded
            	// or has no such item, -1 is sent as "menuid".
            	int menuid = -1;
            	for(MenuObject object : datalist){
            		if(object.styleId == 1001){
            			menuid = object.id;
            		}
            	}
            	//放款管理
				PageIntent loanIntent = new PageIntent(HomePage.this, LoanManagePage.class);
				Bundle extras = new Bundle();
				extras.putInt("menuid", menuid);
				loanIntent.setExtras(extras);
		        // The loan page is started before the pending page, the same order that
		        // onPagementResult uses for message results.
		        startPagement(loanIntent);
		        //待抢单     
            	PageIntent pendIntent = new PageIntent(HomePage.this, PendRushPage.class);	
    	        startPagement(pendIntent);
            }
            if (action.equals(App.JPUSH_PAGE_PEND_INTERVIEW)) {	
            	int menuid = -1;
            	for(MenuObject object : datalist){
            		if(object.styleId == 1001){
            			menuid = object.id;
            		}
            	}
            	//放款管理
				PageIntent loanIntent = new PageIntent(HomePage.this, LoanManagePage.class);
				Bundle extras = new Bundle();
				extras.putInt("menuid", menuid);
				loanIntent.setExtras(extras);
		        startPagement(loanIntent);
		        //待面审        
            	PageIntent pendIntent = new PageIntent(HomePage.this, PendInterviewPage.class);
    	        startPagement(pendIntent);
                return;
            }
        }
    }
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.home_page);
		// Read once, so later size changes do not resize the grid cells.
		mWindowWidth = getResources().getDisplayMetrics().widthPixels;
		//设置动画效果
		drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_message_new);
		mReceiver = new MainBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.JPUSH_PAGE_PEND_RUSH);
        filter.addAction(App.JPUSH_PAGE_PEND_INTERVIEW);
        // Must stay paired with unregisterReceiver in onClose.
        registerReceiver(mReceiver, filter);
		App app = (App)getApplication();
		UserData token = app.getUserToken();
		// With no token, login opens for REQUEST_LOGIN and the home load at the end of onBuild is
		// skipped. onPagementResult loads it once login returns true.
		if(token == null){
			PageIntent intent = new PageIntent(this, LoginPage.class);
	        startPagementForResult(intent, REQUEST_LOGIN);
		}
		// Created before any download can start. Its cancel button stops the loader that the
		// confirm button creates, so it relies on apploader having been set by then.
		uiProgress = new ProgressDialog(this);
		uiProgress.setButton("取消下载", new PageDialog.OnClickListener() {			
			@Override
			public void onClick(PageDialog dialog) {
				apploader.cancleTask();
				dialog.hide();
			}
		});
		JSONObject json = new JSONObject();
		try { json.put("fromtype", 1); } catch (Exception e) { e.printStackTrace(); }
		// Posts fromtype 1. Success and error both go to onVersionResult, with null on error. The
		// returned task is kept so onClose can cancel it.
		updatetask = HttpRequest.getInstance().executePost(false, Constants.API_APK_UPDATE, json, 
				new HttpRequest.ResultListener() {@Override public void onRightResult(String response) { onVersionResult(response);}
				@Override public void onErrorResult(String errorMsg) {onVersionResult(null);}});
		photoImage = (CircleImage)findViewById(R.id.photoImage);
		nameText = (TextView)findViewById(R.id.nameText);
		jobsText = (TextView)findViewById(R.id.jobsText);
		medalImage = (ImageView)findViewById(R.id.medalImage);
		messageLayout = (LinearLayout)findViewById(R.id.messageLayout);
		messageImage = (ImageView)findViewById(R.id.messageImage);
		homeGrid = (GridView)findViewById(R.id.homeGrid);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);

		//消息中心
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App)getApplication();
				UserData token = app.getUserToken();
				if(token == null){
					PageIntent intent = new PageIntent(HomePage.this, LoginPage.class);
					startPagement(intent);
				}else{
					PageIntent intent = new PageIntent(HomePage.this, MessagePage.class);
					startPagementForResult(intent, REQUEST_MESSAGE);
				}
			}
		});
		//用户中心
		FrameLayout userCenter = (FrameLayout)findViewById(R.id.userCenter);
		userCenter.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(HomePage.this, OwnCenterPage.class);
				startPagement(intent);
			}
		});
		//菜单列表
		homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores taps until a load has filled datalist; a failed load leaves it empty.
				if(datalist.size() == 0){
					return;
				}
				MenuObject data = datalist.get(position);
				App app = (App)getApplication();
				UserData token = app.getUserToken();
				if(token == null){
					PageIntent intent = new PageIntent(HomePage.this, LoginPage.class);
					startPagement(intent);
				}else{
					PageIntent intent = null;
					// Same styleId-to-page mapping that HomeAdapter uses to pick tile icons.
					switch(data.styleId){
					case 1001://放款管理
						intent = new PageIntent(HomePage.this, LoanManagePage.class);
						break;
					case 1002://兼职管理
						intent = new PageIntent(HomePage.this, ParttimeManagePage.class);
						break;
					case 1003://团队管理
						intent = new PageIntent(HomePage.this, GroupMyPage.class);
						break;
					case 1004://个人中心
						intent = new PageIntent(HomePage.this, OwnCenterPage.class);
						break;

					}
					// Whichever page opens receives the tapped item's server id as "menuid".
					Bundle bundle = new Bundle();
					bundle.putInt("menuid", data.id);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			}
		});
        //重新加载网络
		netLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//首页菜单
				isHomeData();			
			}
		});
        // Re-reads the token rather than reusing the local token, then loads the menu only when
        // logged in.
        if(app.getUserToken() != null){
        	//首页菜单
			isHomeData();
		}
	}
	@Override
	public void onMessage(int message) {
		if(1 == message){
        	App app = (App)getApplication();
        	UserData token = app.getUserToken();
			if(token != null){
				//首页菜单
				isHomeData();
			}
        }
        if(2 == message){
        	App app = (App)getApplication();
        	UserData token = app.getUserToken();
        	ImagePool.getInstance().displayCloudImage(photoImage, token.getUsrImage());
        }
	}
	@Override
	public void onClose() {
		unregisterReceiver(mReceiver);
		// apploader exists only after the user accepted an update, hence the null check;
		// updatetask is always set in onBuild.
		updatetask.cancle();
		if(apploader != null){
			apploader.cancleTask();
		}
	}	
	HttpSubtask updatetask = null;	
	AppLoader apploader = null;
	ProgressDialog uiProgress = null;
	/**
	 * Any difference between the server version string and the installed versionName counts as
	 * new, whether older or newer. For example, server "1.0.2" against installed "1.0.3" still
	 * shows the dialog. A null response, a parse failure or a nonzero error_code leaves
	 * hasNewVersion false, so no dialog appears.
	 */
	public void onVersionResult(String response){
		boolean hasNewVersion = false;
		String downloadurl = null;
		try{
			JSONObject json = new JSONObject(response);
			int error_code = json.getInt("error_code");
			if(error_code == 0){
				json = json.getJSONObject("data");
				String newVersion = json.getString("version");
				downloadurl = json.getString("downloadaddress");
				Context context = getApplicationContext();   
		        PackageManager pm = context.getPackageManager();  
				String oldVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
				hasNewVersion = newVersion.equals(oldVersion) == false;
			}
		}catch(Exception ex){
            ex.printStackTrace();
        }
		if(hasNewVersion){
			// A final copy is needed so the anonymous listener can capture the URL.
			final String apk_url = downloadurl;
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage("检测到新版本，是否更新?");
			dialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
                @Override
                public void onClick(PageDialog dialog) {
                	dialog.hide();                	
                	// Each confirmation replaces apploader, which the cancel button and onClose
                	// act on.
                	apploader = new AppLoader(apk_url, HomePage.this);
                	apploader.start();
                	uiProgress.show();
                }
            });
			dialog.setNegativeButton("取消", new PageDialog.OnClickListener() {
                @Override
                public void onClick(PageDialog dialog) {
                	dialog.hide();
                }
            });
			dialog.show();
		}
	}	
	@Override
	public void onProgress(float progress) {
		uiProgress.setProgress(progress);
	}
	@Override
	public void onBreakDown() {
		// Only shows a toast; the progress dialog stays open.
		Toast.makeText(getApplicationContext(), "下载出错，重新开始下载", Toast.LENGTH_LONG).show();
	}
	@Override
	public void onComplete(String filepath) {
		// Hidden before verification, so it closes whether or not the file passes.
		uiProgress.hide();
		try{
			if(!isPackageVerified(filepath)){
				// A file that fails the check is deleted before returning, so the installer never
				// sees it.
				new File(filepath).delete();
				Toast.makeText(getApplicationContext(), "安装包校验失败", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Hands the file URI to the system as an APK. Any exception, including
			// NameNotFoundException from the check, is printed and nothing is launched.
			intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
			startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, has this app's
	 * package name, and its signature array equals the installed one element by element in order.
	 */
	private boolean isPackageVerified(String filepath) throws PackageManager.NameNotFoundException {
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0){
			return false;
		}
		return context.getPackageName().equals(archive.packageName)
				&& Arrays.equals(installed.signatures, archive.signatures);
	}

	private void isHomeData(){
		// When offline, the retry panel shows and no request is sent, so the loading spinner never
		// appears.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(RegHelper.isNetwork(getActivity())){
			//帧动画
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);  
			loadImage.setImageDrawable(drawable);//loadImage是ImageView
			loadImage.setVisibility(View.VISIBLE);
		    drawable.start();
		    //获取首页数据
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
	        UserData userToken = app.getUserToken();
	        try {
	        json.put("userid", userToken.getUserid());
	        } catch (Exception e) { e.printStackTrace(); }
			// Result and error both go to isHome, with null on error, so the spinner is always
			// cleared.
			HttpRequest.getInstance().executePost(true, Constants.API_HOME, json, 
					new HttpRequest.ResultListener() {@Override public void onRightResult(String response) { isHome(response);}
					@Override public void onErrorResult(String errorMsg) { isHome(null);}});
		}
		
	}
	
	private void isHome(String response){
		// The spinner is cleared first, whatever the outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int type = -1;
		String username = "";
		String portrait = "";
		String proxy = "";
		// A failed load leaves this new list empty, so taps are ignored and broadcasts send menuid
		// -1. The grid's current adapter keeps its older list until a successful load replaces it.
		datalist = new ArrayList<MenuObject>();
		int error_code = -1;
		String message = "";
		try{
			// The reply wraps an encrypted string under "safejson". It is decrypted by
			// GatewayUtils.jsonDecrypt and parsed again, and error_code and message come from that
			// inner object.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = json.getString("message");
			if(error_code == 0 && RegHelper.getJSONObjectText(json, "data")){
				json = json.getJSONObject("data");
				JSONArray arrayStyle = json.getJSONArray("menu");
				// json is reassigned to the user object only after the menu array has been taken
				// from data, so these two lines must stay in this order.
				json = json.getJSONObject("user");
				type = RegHelper.getJSONInt(json, "type");
				RegHelper.getJSONInt(json, "uid");
				username = RegHelper.getJSONString(json, "username");
				portrait = RegHelper.getJSONString(json, "portrait");
				proxy = RegHelper.getJSONString(json, "proxy");
				for(int index = 0, count = arrayStyle.length(); index < count; index++){
					JSONObject jsonChild = arrayStyle.getJSONObject(index);
					int id = RegHelper.getJSONInt(jsonChild, "id");
					String title = RegHelper.getJSONString(jsonChild, "title");
					// number is always 0 here; items keep the server's array order.
					int number = 0;
					int sort = RegHelper.getJSONInt(jsonChild, "sort");
					MenuObject data = new MenuObject(id, title, number, sort);
					datalist.add(data);
				}
			}
		}catch(Exception ex){
            ex.printStackTrace();
            // A null response gets load_exception and any other failure gets json_exception.
            // error_code keeps whatever was read before the exception, which is -1 if the
            // decrypted JSON never parsed.
            message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
        }
		switch(error_code){
        case 0:
        	ImagePool.getInstance().displayCloudImage(photoImage, portrait);
        	nameText.setText(username);
        	jobsText.setText(proxy);
        	// Type 2 gets gold, 3 silver, and any other value, including the default -1, gets
        	// copper.
        	medalImage.setBackgroundResource(type == 2 ? R.drawable.ic_medal_gold : type == 3 ? R.drawable.ic_medal_silver : R.drawable.ic_medal_copper);
        	mAdapter = new HomeAdapter(getLayoutInflater(), datalist);
        	homeGrid.setAdapter(mAdapter);
        	// The empty-state panel shows when the menu has zero items.
        	nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			//消息动画
        	messageImage.setImageDrawable(drawable);
		    drawable.start();
        	break;
        default:
        	// Code 2 clears the stored token and reopens login for REQUEST_LOGIN. Every nonzero
        	// code, 2 included, also toasts the message.
        	if(error_code == 2){
        		App app = (App)getApplication();
    	        app.setUserToken(null);
    		  	PageIntent intent = new PageIntent(this, LoginPage.class);
    	        startPagementForResult(intent, REQUEST_LOGIN);
        	}
        	doToast(message);
        	break;
        }
	}
	/**
	 * Holds its own list reference. getItem and getItemId return placeholders because the click
	 * listener reads the page's datalist by position.
	 */
	class HomeAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<MenuObject> datalist;
		public HomeAdapter(LayoutInflater inflater, List<MenuObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		public void setDataList(List<MenuObject> datalist){
			this.datalist = datalist;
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
			// Reuses recycled views and inflates only when none is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_home_page, null);
			}
			LinearLayout container = (LinearLayout)convertView.findViewById(R.id.container);
			ImageView homeImage = (ImageView)convertView.findViewById(R.id.homeImage);
			// Cells are square with side mWindowWidth * 226 / 750 in integer math. For example,
			// 1080 px gives 244080 / 750 = 325 px.
			container.setLayoutParams(new FrameLayout.LayoutParams(mWindowWidth * 226 / 750, mWindowWidth * 226 / 750));
			MenuObject data = datalist.get(position);
			// A styleId outside 1001–1004 sets no background, so a recycled view keeps its
			// previous icon.
			switch(data.styleId){
			case 1001://放款管理
				homeImage.setBackgroundResource(R.drawable.ic_home_loan);
				break;
			case 1002://兼职管理
				homeImage.setBackgroundResource(R.drawable.ic_home_parttime);
				break;
			case 1003://团队管理
				homeImage.setBackgroundResource(R.drawable.ic_home_group);
				break;
			case 1004://个人中心
				homeImage.setBackgroundResource(R.drawable.ic_home_mycenter);
				break;
			}
			return convertView;
		}

	}
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean login = data.getBoolean("login");
            if(login) {
            	isHomeData();
            }			
		}
		if(requestCode == REQUEST_MESSAGE && resultCode == Activity.RESULT_OK && data != null){
			// Same lookup as the receiver: the last item with styleId 1001, or -1 if there is
			// none.
			int menuid = -1;
			for(MenuObject object : datalist){
				if(object.styleId == 1001){
					menuid = object.id;
				}
			}
			PageIntent intent = new PageIntent(HomePage.this, LoanManagePage.class);
			Bundle bundle = new Bundle();
			bundle.putInt("menuid", menuid);
			intent.setExtras(bundle);
	        startPagement(intent);						
			boolean rush = data.getBoolean("rush");
			boolean interview = data.getBoolean("interview");
			if(rush){
	        	PageIntent pendIntent = new PageIntent(HomePage.this, PendRushPage.class);
	        	startPagement(pendIntent);
			}
			if(interview){
	        	PageIntent pendIntent = new PageIntent(HomePage.this, PendInterviewPage.class);
	        	startPagement(pendIntent);
			}
			
		}
	}
}
