/*
 * A page-bound message dialog with two buttons. Each button runs the listener set for it, or falls
 * back to hide() when none was set. The click handlers read the listener fields only at click
 * time, so labels and listeners can be set or replaced at any point after construction.
 */
package com.obvador.xiaomib.dialog;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class AdvanceIsDialog extends PageDialog {
	
	TextView	messageText;
	Button		positiveBttn;
	Button		negativeBttn;
	
	OnClickListener plistener;
	OnClickListener nlistener;
	
	public AdvanceIsDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_is_advance);
		
		setCloseTouchOutSide(false);
		
		messageText = (TextView)findViewById(R.id.messageText);
		
		positiveBttn = (Button)findViewById(R.id.positiveBttn);
		negativeBttn = (Button)findViewById(R.id.negativeBttn);
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener gets this dialog and decides itself whether to close it; hide()
				// runs only when no listener is set.
				if (plistener != null){
					plistener.onClick(AdvanceIsDialog.this);
				}else{
					hide();
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (nlistener != null){
					nlistener.onClick(AdvanceIsDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setMessage(String msg){
		// The text is parsed as HTML, so markup such as bold tags renders as styling rather than
		// as literal characters.
		messageText.setText(Html.fromHtml(msg));
	}
	
	public void setPositiveButton(String lable,OnClickListener listener){
		positiveBttn.setText(lable);
		plistener = listener;
	}
	
	public void setNegativeButton(String lable,OnClickListener listener){
		negativeBttn.setText(lable);
		nlistener = listener;
	}

	/**
	 * Gives centre gravity as this dialog's default layout gravity.
	 */
	public int getDefaultLayoutGravity(){
		return Gravity.CENTER;
	}
}
