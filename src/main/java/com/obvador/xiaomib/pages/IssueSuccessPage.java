/*
 * Result page whose two buttons both return RESULT_OK and close; the "status" int, 1 or 0, tells
 * the opener which one was pressed.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

/**
 * 兼职发布成功：完成返回status 1（发布页面一并关闭），继续发布返回status 0
 */
public class IssueSuccessPage extends PageSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.issue_success_page);

		Button backBttn = (Button) findViewById(R.id.backBttn);
		backBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStatus(1);
			}
		});

		Button newBttn = (Button) findViewById(R.id.newBttn);
		newBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStatus(0);
			}
		});
	}

	/**
	 * The result has to be set before close, because closing hands the result code and data to the
	 * opener.
	 */
	private void onStatus(int status) {
		Bundle data = new Bundle();
		data.putInt("status", status);
		setResult(Activity.RESULT_OK, data);
		close();
	}
}
