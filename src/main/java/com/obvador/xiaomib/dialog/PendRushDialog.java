/*
 * Message dialog with a round logo, text, a close image and one action button. setMessage loads
 * the logo through the shared image pool and sets the text, while setButtonListener labels and
 * colours the button and stores its handler. Each of the two clickable views calls its own
 * listener when one is set and otherwise hides the dialog, so a listener that is set takes over
 * closing.
 */
package com.obvador.xiaomib.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.widget.CircleImage;

public class PendRushDialog extends PageDialog{
	
	ImageView hideImage = null;
	CircleImage pendImage = null;
	TextView messageText = null;
	TextView messageBttn = null;
	
	/**
	 * Handler for the close image; once it is set, a tap on that image no longer hides the dialog
	 * by itself.
	 */
	OnClickListener hListener = null;
	OnClickListener mListener = null;
	
	public PendRushDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_pend_rush);
		setCloseTouchOutSide(false);
		
		hideImage = (ImageView)findViewById(R.id.hideImage);
		pendImage = (CircleImage)findViewById(R.id.pendImage);
		messageText = (TextView)findViewById(R.id.messageText);
		messageBttn = (TextView)findViewById(R.id.messageBttn);
		
		hideImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(hListener != null){
					hListener.onClick(PendRushDialog.this);
				}else{
					hide();
				}
			}
		});
		
		messageBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClick(PendRushDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setMessage(String logo,String message){
		ImagePool.getInstance().displayCloudImage(pendImage, logo);
		messageText.setText(message);
	}
	
	public void setHideListener(OnClickListener listener){
		hListener = listener;
	}
	
	public void setButtonListener(String lable,int color,OnClickListener listener){
		messageBttn.setText(lable);
		// color is a colour resource id resolved through the resources, not a raw ARGB value.
		messageBttn.setTextColor(getResources().getColor(color));
		mListener = listener;
	}
}
