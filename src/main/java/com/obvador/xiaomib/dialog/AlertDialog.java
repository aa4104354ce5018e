/*
 * A single-button alert built on the platform Dialog. Every constructor runs intialize, which
 * loads the layout, makes the dialog non-cancelable and stretches its window to fill the screen.
 * The button passes the dialog and 0 to the registered listener, or dismisses the dialog when no
 * listener is registered.
 */
package com.obvador.xiaomib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvador.xiaomib.R;

public class AlertDialog extends Dialog {
	
	OnClickListener mListener = null;

	public AlertDialog(Context context, int resId) {
		super(context, resId);
		intialize(context);
	}
	
	protected AlertDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context,cancelable,cancelListener);
		intialize(context);
	}
	
	public AlertDialog(Context context) {
		// Theme id 0 lets Dialog fall back to its default theme.
		this(context, 0);
	}
	
	private void intialize(Context context){
		setContentView(R.layout.dialog_alert);
		
		setCancelable(false);
		// The window attributes are read, set to MATCH_PARENT in both directions, and written back
		// with setAttributes so the new size reaches the window.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params) ;
		
		TextView dialogSure = (TextView)findViewById(R.id.dialogSure);
		dialogSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null){
					// The which argument is always 0, because there is only one button.
					mListener.onClick(AlertDialog.this, 0);
				}else{
					dismiss();
				}
			}
		});
	}
	
	public void setTitle(String title){
		TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
		// An empty title hides the view instead of leaving a blank row. A null title throws on
		// equals, so callers must pass a non-null string.
		dialogTitle.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
		dialogTitle.setText(title);
	}
	
	public void setMessage(String message){
		TextView dialogMessage = (TextView)findViewById(R.id.dialogMessage);
		dialogMessage.setText(message);
	}
	
	public void setButtonListener(OnClickListener listener){
		this.mListener = listener;
	}
}
