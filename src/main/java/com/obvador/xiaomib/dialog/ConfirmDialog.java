/*
 * Two-button message dialog; each button runs its listener with this dialog, or falls back to
 * hide(). Unlike the other dialogs here it never calls setCloseTouchOutSide, so PageDialog's
 * default for outside touches applies.
 */
package com.obvador.xiaomib.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class ConfirmDialog extends PageDialog {
	
	TextView	message;
	Button		positive;
	Button	    negative;
	
	OnClickListener plistener;
	OnClickListener nlistener;
	
	public ConfirmDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_confirm);
		
		message = (TextView)findViewById(R.id.message);
		
		positive = (Button)findViewById(R.id.positive);
		negative = (Button)findViewById(R.id.negative);
		
		positive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (plistener != null){
					plistener.onClick(ConfirmDialog.this);
				}else{
					hide();
				}
			}
		});
		
		negative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (nlistener != null){
					nlistener.onClick(ConfirmDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setMessage(String msg){
		message.setText(msg);
	}
	
	/**
	 * res is a string resource id that the TextView resolves to text; an unknown id throws
	 * Resources.NotFoundException.
	 */
	public void setMessage(int res){
		message.setText(res);
	}
	
	public void setPositiveButton(String lable,OnClickListener listener){
		positive.setText(lable);
		plistener = listener;
	}
	
	public void setNegativeButton(String lable,OnClickListener listener){
		negative.setText(lable);
		nlistener = listener;
	}
	
}
