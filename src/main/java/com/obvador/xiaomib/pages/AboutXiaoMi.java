/*
 * Shows the about page: inflates its layout, makes the back image close the page and writes a
 * fixed prefix followed by App.getVersionName() into the version text.
 */
package com.obvador.xiaomib.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class AboutXiaoMi extends PageSingle {

	/**
	 * 页面构造事件
	 */
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.about_xiaomi);
		
		//关闭按钮
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();	
			}			
		});
		
		//版本号
		TextView appVersion = (TextView) findViewById(R.id.appVersion);
		// The prefix and the version name are joined with no separator between them.
		appVersion.setText("校米"+App.getVersionName());
	}

}
