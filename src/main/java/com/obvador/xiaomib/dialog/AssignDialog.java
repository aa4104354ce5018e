/*
 * Two-button dialog with a title and an optional coloured message. Each button calls its own
 * listener with this dialog, or hides the dialog when no listener was set. setPositiveButton and
 * setNegativeButton replace a button's label and listener together.
 */
package com.obvador.xiaomib.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class AssignDialog extends PageDialog {
	
	Button	  positiveBttn;
	Button	  negativeBttn;
	
	OnClickListener plistener;
	OnClickListener nlistener;
	
	public AssignDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_assign);
		
		setCloseTouchOutSide(false);
		
		positiveBttn = (Button)findViewById(R.id.positiveBttn);
		negativeBttn = (Button)findViewById(R.id.negativeBttn);
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (plistener != null){
					plistener.onClick(AssignDialog.this);
				}else{
					// Without a listener the click only hides the dialog and reports nothing.
					hide();
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (nlistener != null){
					nlistener.onClick(AssignDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setTitle(String title){
		TextView titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText(title);
	}
	
	/**
	 * color is a colour resource id resolved through getResources().getColor, not a packed ARGB
	 * value. An empty message hides the text view, and a null message throws on equals.
	 */
	public void setMessage(int color,String message){
		TextView messageText = (TextView)findViewById(R.id.messageText);
		messageText.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
		messageText.setTextColor(getResources().getColor(color));
		messageText.setText(message);
	}
	
	public void setPositiveButton(String lable,OnClickListener listener){
		positiveBttn.setText(lable);
		plistener = listener;
	}
	
	public void setNegativeButton(String lable,OnClickListener listener){
		negativeBttn.setText(lable);
		nlistener = listener;
	}
}
