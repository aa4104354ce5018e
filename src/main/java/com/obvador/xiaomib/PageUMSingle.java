/*
 * Page base class that adds sharing: UMSharedInterface posts the user id to the share API,
 * onUMShared decrypts the reply and opens a share panel with the returned icon, title, text and
 * link, and umShareListener toasts the outcome. loadDialog is created in doBuild, so sharing can
 * start only after the page is built. Activity results are passed on to the share SDK as well.
 */
package com.obvador.xiaomib;

import android.content.Intent;

import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import android.util.Log;

import org.json.JSONObject;

/***
 * 带分享功能的page基类
 *
 *
 */
public class PageUMSingle extends PageSingle {
	/**
	 * Created in doBuild; shown while the share request runs and hidden when the reply is handled.
	 */
	LoadingDialog loadDialog = null;
	int page = -1;
	int flagid = -10;
	@Override
	void doBuild() {
		super.doBuild();
		loadDialog = new LoadingDialog(this);
	}
	// 请求分享内容
	public void UMSharedInterface(){
		loadDialog.show();
		JSONObject postdata=new JSONObject();
		App app=(App)getApplication();
		UserData userToken=app.getUserToken();
		try{
			// With no logged-in user the null token throws here; the exception is caught, and the
			// request goes out without userid.
			postdata.put("userid",userToken.getUserid());
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,Constants.API_UMENG_SHARED_CODE, postdata,new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onUMShared(result);
			}
	
			@Override
			public void onErrorResult(String result) {
				// A failed request passes null, so onUMShared reports a load failure.
				onUMShared(null);
			}
		});
	}
	public void onUMShared(String result){
		loadDialog.hide();
		int error_code=-1;
		String message="";
		String icon="";
		String title="";
		String description="";
		String weburl="";
		try 
		{
			// The reply wraps an encrypted safejson string holding error_code, message and data;
			// null or malformed input ends up in the catch.
			JSONObject json=new JSONObject(result);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=RegHelper.getJSONString(json, "message");
			if(error_code==0){
				if(RegHelper.getJSONObjectText(json, "data")){
					json=json.getJSONObject("data");
					icon=json.getString("icon");
					title=json.getString("title");
					description=json.getString("description");
					weburl=json.getString("weburl");
				}

			}
		}catch(Exception e){
			e.printStackTrace();
			// A null result means the request failed, anything else a parse failure; error_code
			// stays -1 in that case, so the message is toasted.
			message=getResources().getString(result==null ? R.string.load_exception : R.string.json_exception);
		}
		if(error_code==0){
			UMImage img=new UMImage(getActivity(), icon);
			new ShareAction(getActivity()).setDisplayList(SHARE_MEDIA.SINA,SHARE_MEDIA.QQ,
					SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.TENCENT)
			.withTitle(title)
			.withText(description)
			.withMedia(img)
			.withTargetUrl(weburl)
			.setCallback(umShareListener)
			.open();	
		}else{

			// error_code 2 also drops the stored user token before the message shows.
			if (error_code==2){
				((App)getApplication()).setUserToken(null);
			}
			doToast(message);
		}
	}
	/**
	 * Each callback toasts the platform name with the outcome.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat","platform"+platform);

			doToast(platform + " 分享成功啦");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			doToast(platform + " 分享失败啦");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			doToast(platform + " 分享取消了");
		}
	};
	// 上报分享渠道
	private void isShared(SHARE_MEDIA platform){
		int channelid=0;
		if(platform.toString().equals("weixin")){
			channelid=1;
		}else if(platform.toString().equals("qq")){
			channelid=2;
		}else if(platform.toString().equals("sina")){
			channelid=3;
		}else if(platform.toString().equals("weixin_circle")){
			channelid=4;
		}else if(platform.toString().equals("qzone")){
			channelid=5;
		}else if(platform.toString().equals("tencent")){
			channelid=6;
		}
		JSONObject postdata=new JSONObject();
		App app=(App)getApplication();
		UserData userToken=app.getUserToken();
		try{
			postdata.put("userid",userToken.getUserid());
			postdata.put("channelid",channelid);
			postdata.put("posid",page);
			postdata.put("flagid",flagid);
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,Constants.API_UMENG_SHARED_CODE, postdata,new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onSharedResult(result);
			}
	
			@Override
			public void onErrorResult(String result) {
				onSharedResult(null);
			}
		});
	}
	public void onSharedResult(String result){
		int error_code=-1;
		String message="";
		try 
		{
			// Decodes the reply the same way as onUMShared, but shows a fixed text on success.
			JSONObject json=new JSONObject(result);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=RegHelper.getJSONString(json, "message");
		}catch(Exception e){
			e.printStackTrace();
			message=getResources().getString(result==null ? R.string.load_exception : R.string.json_exception);
		}
		if(error_code==0){
			doToast(" 分享成功啦1");
		}else{

			if (error_code==2){
				((App)getApplication()).setUserToken(null);
			}
			doToast(message);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded after the page's own handling, so the share SDK also receives activity
		// results.
		UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
	}
}
