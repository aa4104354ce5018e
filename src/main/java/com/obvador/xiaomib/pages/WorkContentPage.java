/*
 * Text entry page: submit trims the input, refuses empty text with a toast and stays open, and
 * otherwise returns the text as "content" with RESULT_OK.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

/**
 * 填写工作内容，提交后以content返回
 */
public class WorkContentPage extends PageSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.work_content_page);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow closes with RESULT_CANCELED and no data.
				close();
			}
		});

		final EditText contentEdit = (EditText) findViewById(R.id.contentEdit);
		TextView appSubmit = (TextView) findViewById(R.id.appSubmit);
		appSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first so it does not stay up after the page closes.
				hideInputMethod();
				String content = contentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content)) doToast("请填写工作内容");
				else {
					Bundle data = new Bundle();
					data.putString("content", content);
					setResult(Activity.RESULT_OK, data);
					close();
				}
			}
		});
	}
}
