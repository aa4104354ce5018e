/*
 * Input dialog that collects one trimmed line of text. Confirm rejects empty input with a toast.
 * Otherwise it runs the positive listener (or hides the dialog), then hands the text to the
 * OnChequesListener and clears the field. Cancel runs the negative listener or hides, and leaves
 * any typed text in the field.
 */
package com.obvador.xiaomib.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class ChequesDialog extends PageDialog {
	
	EditText  chequesEdit;
	Button	  positiveBttn;
	Button	  negativeBttn;
	
	OnClickListener plistener;
	OnClickListener nlistener;
	
	OnChequesListener mListener;
	
	public ChequesDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_cheques);
		
		setCloseTouchOutSide(false);
		
		chequesEdit = (EditText)findViewById(R.id.chequesEdit);
		
		positiveBttn = (Button)findViewById(R.id.positiveBttn);
		negativeBttn = (Button)findViewById(R.id.negativeBttn);
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons hide the soft keyboard first, whether or not the input is accepted.
				hideInputMethod();
				String cheques = chequesEdit.getText().toString().trim();
				// Trimming makes whitespace-only input count as empty, so three spaces show the
				// toast and nothing is reported.
				if (TextUtils.isEmpty(cheques)) {
					Toast.makeText(getContext(), "请输入", Toast.LENGTH_SHORT).show();
				}else{
					if (plistener != null){
						plistener.onClick(ChequesDialog.this);
					}else{
						hide();
					}
					// This runs after the positive listener or hide(). The field is cleared only
					// when a text listener exists, so without one the typed text stays for the
					// next showing.
					if (mListener != null) {
						mListener.onChequesListener(cheques);
						chequesEdit.setText("");
					}
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
				if (nlistener != null){
					nlistener.onClick(ChequesDialog.this);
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
	
	public void setPositiveButton(String lable,OnClickListener listener){
		positiveBttn.setText(lable);
		plistener = listener;
	}
	
	public void setNegativeButton(String lable,OnClickListener listener){
		negativeBttn.setText(lable);
		nlistener = listener;
	}
	
	public interface OnChequesListener{
		public void onChequesListener(String cheques);
	}
	
	public void setOnChequesListener(OnChequesListener Listener){
		this.mListener = Listener;
	}
}
