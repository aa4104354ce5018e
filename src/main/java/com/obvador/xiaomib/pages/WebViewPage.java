/*
 * Page that loads the "url" extra in a WebView under the "title" extra; the back arrow and the
 * back key both go through goBack, which steps back through the web history before closing the
 * page.
 */
package com.obvador.xiaomib.pages;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

/**
 * 网页页面：extras title、url；返回先在网页历史中后退，没有历史再关闭
 */
public class WebViewPage extends PageSingle {

	/**
	 * Null until onBuild runs; goBack relies on it being set.
	 */
	WebView webView = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.webview_page);

		Bundle extras = getExtras();
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(extras.getString("title"));

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to a
		// browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(extras.getString("url"));
	}

	void goBack() {
		if (webView.canGoBack()) webView.goBack();
		else close();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Returning here keeps the base onKeyUp, which would close the page, from handling
			// back.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
