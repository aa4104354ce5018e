/*
 * Bottom sheet offering camera, album or cancel. Camera and album taps call the matching method on
 * the listener set through setOnPhotoListener, if there is one, and then hide the dialog. Cancel
 * only hides it, and touches outside don't close it.
 */
package com.obvador.xiaomib.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class ModifyPhotoDialog extends PageDialog{
	/**
	 * Null until setOnPhotoListener is called; with no listener, every button still hides the
	 * dialog.
	 */
	OnPhotoListener mListener = null;

	public ModifyPhotoDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_modify_photo);
		setCloseTouchOutSide(false);
		
		TextView cameraText = (TextView)findViewById(R.id.cameraText);
		TextView albumText = (TextView)findViewById(R.id.albumText);
		TextView cancelText = (TextView)findViewById(R.id.cancelText);
		
		cameraText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					mListener.onCameraListener();
				}
				// Hide runs after the callback, so the listener is called while the dialog is
				// still showing.
				hide();
			}
		});
		
		albumText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					mListener.onAlbumListener();
				}
				hide();
			}
		});
		
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	public void setOnPhotoListener(OnPhotoListener listener){
		this.mListener = listener;
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}

	public interface OnPhotoListener{
		public void onCameraListener();
		public void onAlbumListener();
	}
}
