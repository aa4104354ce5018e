/*
 * Dialog with a progress bar and one button. setProgress takes a fraction, and setButton sets the
 * button label and a handler that replaces the default hide.
 */
package com.obvador.xiaomib.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class ProgressDialog extends PageDialog{
	ProgressBar progress;
	Button button;
	
	public ProgressDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_progress);
		
		progress = (ProgressBar)findViewById(R.id.progress);
		button = (Button)findViewById(R.id.button);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(plistener != null){
					plistener.onClick(ProgressDialog.this);
				}else{
					hide();
				}
			}
		});
	}

	public void setProgress(float value){
		// Scales the fraction by 100 and truncates, so 0 to 1 maps to 0..100; e.g. 0.456 gives 45.
		progress.setProgress((int)(value*100));
	}
	
	OnClickListener nlistener;
	OnClickListener plistener;

	public void setButton(String lable, OnClickListener listener) {
		button.setText(lable);
		plistener = listener;
	}
}
