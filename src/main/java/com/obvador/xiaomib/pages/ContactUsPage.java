/*
 * Builds a contact page with four tappable rows. One opens the dialer with a phone number, and one
 * opens an email draft to a fixed address. The other two open a profile link or a chat link in a
 * particular installed app. For those two, the app's presence is checked by scanning the installed
 * package list for an exact package name. If the package is missing, a dialog with a message is
 * shown instead.
 */
package com.obvador.xiaomib.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.dialog.AlertDialog;

import java.util.List;

public class ContactUsPage extends PageSingle {

	AlertDialog alertDialog = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.contact_us_page);
		
		alertDialog = new AlertDialog(getActivity());
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout phoneFrame = (FrameLayout) findViewById(R.id.phoneFrame);
		phoneFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mPhone = "400-000-0000";
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + mPhone));
				// The new-task flag starts the dialer activity in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		FrameLayout sinaFrame = (FrameLayout) findViewById(R.id.sinaFrame);
		sinaFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The profile link is opened only when the package check finds the app; otherwise
				// the shared dialog shows a message.
				if (isSinaClientAvailable(getActivity())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("sinaweibo://userinfo?uid=0000000000"));
					startActivity(intent);
				}else{
					alertDialog.setMessage("您的手机暂未安装新浪客户端");
					alertDialog.show();
				}
			}
		});
		
		FrameLayout emalFrame = (FrameLayout) findViewById(R.id.emalFrame);
		emalFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SENDTO with a mailto URI limits the choice to apps that handle email addresses.
				Intent data = new Intent(Intent.ACTION_SENDTO);
				data.setData(Uri.parse("mailto:contact@mail.example"));
				startActivity(data);
			}
		});
		
		FrameLayout qqFrame = (FrameLayout) findViewById(R.id.qqFrame);
		qqFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Like the profile row, the chat link is opened only when its package is found.
				if (isQQClientAvailable(getActivity())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mqqwpa://im/chat?chat_type=crm&uin=0000000000&version=1&src_type=web&web_src=http:://wpa.b.qq.com"));
					startActivity(intent);
				}else{
					alertDialog.setMessage("您的手机暂未安装QQ客户端");
					alertDialog.show();
				}
			}
		});
	}
	
	/**
	 * Walks every installed package and returns true at the first exact name match, or false when
	 * none matches or the list is null.
	 */
	public static boolean isQQClientAvailable(Context context) {
	     final PackageManager packageManager = context.getPackageManager();
	     final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
	     if (pinfo != null) {
	         for (int i = 0; i < pinfo.size(); i++) {
	             String pn = pinfo.get(i).packageName;
	        	 if (pn.equals("com.tencent.mobileqq")){
	        		 return true;
	        	 }
	        	 // Each package name checked before a match is logged at error level under the tag
	        	 // "QQ".
	        	 Log.e("QQ",pn);
	         }
	     }
	     return false; 
	 }
	
	 /**
	  * Same linear scan as isQQClientAvailable but for a different package name, and with no
	  * logging.
	  */
	 public static boolean isSinaClientAvailable(Context context) {
	     final PackageManager packageManager = context.getPackageManager();
	     final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
	     if (pinfo != null) {
	         for (int i = 0; i < pinfo.size(); i++) {
	             String pn = pinfo.get(i).packageName;
	        	 if (pn.equals("com.sina.weibo")){
	        		 return true;
	        	 }
	         }
	     }
	     
	     return false; 
	 }
}
