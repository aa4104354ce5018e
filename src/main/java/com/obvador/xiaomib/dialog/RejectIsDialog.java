/*
 * Centered dialog that asks for a reject reason. The positive button hides the keyboard, trims the
 * input and refuses empty text with a toast. Otherwise it runs the positive handler or hides the
 * dialog, then passes the reason to the reason listener and clears the field. The negative button
 * runs its handler or hides.
 */
package com.obvador.xiaomib.dialog;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class RejectIsDialog extends PageDialog{
	TextView titleText;
	EditText reasonEdit;
	Button positiveBttn;
	Button negativeBttn;
	
	OnRejectReasonListener mListener;
	
	public RejectIsDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_is_reject);
		setCloseTouchOutSide(false);
		
		titleText = (TextView)findViewById(R.id.titleText);
		reasonEdit = (EditText)findViewById(R.id.reasonEdit);
		positiveBttn = (Button)findViewById(R.id.positiveBttn);
		negativeBttn = (Button)findViewById(R.id.negativeBttn);
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInputMethod();
				String reason = reasonEdit.getText().toString().trim();
				// A reason made only of spaces trims to empty and is refused in the same way, and
				// the dialog stays open.
				if(TextUtils.isEmpty(reason)){
					Toast.makeText(getContext(), "请输入驳回原因", Toast.LENGTH_SHORT).show();
				}else{
					if(plistener != null){
						plistener.onClick(RejectIsDialog.this);
					}else{
						hide();
					}
					
					// Runs after the positive handler or hide. The field is cleared only when a
					// reason listener exists, so without one the old text stays for the next show.
					if(mListener != null){
						mListener.onReasonListener(reason);
						reasonEdit.setText("");
					}
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(nlistener != null){
					nlistener.onClick(RejectIsDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setTitle(String title){
		titleText.setText(title);
	}
	
	/**
	 * Both null by default, which makes each button fall back to hiding the dialog.
	 */
	OnClickListener nlistener;
	OnClickListener plistener;
	
	public void setPositiveButton(String lable, OnClickListener listener) {
		positiveBttn.setText(lable);
		plistener = listener;
	}

	public void setNegativeButton(String lable, OnClickListener listener) {
		negativeBttn.setText(lable);
		nlistener = listener;
	}
	
	public void setOnRejectReasonListener(OnRejectReasonListener listener){
		this.mListener = listener;
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

	public interface OnRejectReasonListener {
		public void onReasonListener(String reason);
	}
}
