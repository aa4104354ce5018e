/*
 * Prompt with a status image and a message that can close itself after a delay. Each setter looks
 * up its view when called. setImagePic makes the image clickable only when asked, and setTime
 * posts one timed callback and hide on the handler created with the dialog.
 */
package com.obvador.xiaomib.dialog;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class PromptDialog extends PageDialog{
	private Handler mHandler = new Handler();
	OnClickListener listener;
	OnTimeDoneListener mListener = null;
	
	public PromptDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_prompt);
		setCloseTouchOutSide(false);
	}
	
	public void setClickButton(OnClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * When isClick is false no click handler is attached, so a handler from an earlier true call
	 * stays in place.
	 */
	public void setImagePic(boolean isClick,int iamge){
		ImageView imageStatu = (ImageView)findViewById(R.id.imageStatu);
		imageStatu.setBackgroundResource(iamge);
		
		if(isClick){
			imageStatu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(listener != null){
						listener.onClick(PromptDialog.this);
					}else{
						hide();
					}
				}
			});
		}
	}
	
	public void setMessage(String msg,int color){
		TextView messageText = (TextView)findViewById(R.id.messageText);
		// color is an R.color resource id, as in setButtonListener elsewhere.
		messageText.setTextColor(getResources().getColor(color));
		messageText.setText(msg);
	}
	
	public void setOnTimeDoneListener(OnTimeDoneListener listener){
		this.mListener = listener;
	}
	
	public void setTime(int time){
		// time is in seconds; e.g. 3 posts the runnable 3000 ms later. Each call posts another
		// runnable.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if(mListener != null){
					mListener.onTimeListener();
				}
				hide();
			}
		}, time*1000);
	}
	
	public interface OnTimeDoneListener{
		void onTimeListener();
	}
}
