/*
 * Bottom share sheet with six tappable layouts and a cancel text. When a listener is set, each
 * layout hides the dialog and then reports its own fixed id, from 1 to 6, through onChannelId.
 * Cancel just hides the sheet, and setSaveShow can take the sixth entry out of view.
 */
package com.obvador.xiaomib.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class UMShareDialog extends PageDialog{
	/**
	 * Kept as a field, unlike the other entries, because setSaveShow changes its visibility after
	 * construction.
	 */
	LinearLayout saveLayout = null;
	private OnChannelIdListener mListener = null;
	
	public UMShareDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_um_share);
		setCloseTouchOutSide(false);
		
		LinearLayout wxLayout = (LinearLayout)findViewById(R.id.wxLayout);
		wxLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener set, the tap does nothing at all, not even hide, so the sheet
				// stays open.
				if(mListener != null){
					hide();
					// hide is called before the listener, so the listener runs after the sheet has
					// been told to close.
					mListener.onChannelId(1);
				}
			}
		});
		
		LinearLayout sinaLayout = (LinearLayout)findViewById(R.id.sinaLayout);
		sinaLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					hide();
					mListener.onChannelId(2);
				}
			}
		});
		
		LinearLayout qqzLayout = (LinearLayout)findViewById(R.id.qqzLayout);
		qqzLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					hide();
					mListener.onChannelId(3);
				}
			}
		});
		
		LinearLayout wxcLayout = (LinearLayout)findViewById(R.id.wxcLayout);
		wxcLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					hide();
					mListener.onChannelId(4);
				}
			}
		});
		
		LinearLayout qqLayout = (LinearLayout)findViewById(R.id.qqLayout);
		qqLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					hide();
					mListener.onChannelId(5);
				}
			}
		});
		
		saveLayout = (LinearLayout)findViewById(R.id.saveLayout);
		saveLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					hide();
					mListener.onChannelId(6);
				}
			}
		});
		
		TextView cancelText = (TextView)findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	public void setSaveShow(boolean isShow){
		// GONE takes the entry out of the layout so the remaining entries close up, where
		// INVISIBLE would leave a gap.
		saveLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	public void setOnChannelIdListener(OnChannelIdListener listener){
		this.mListener = listener;
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}

	public interface OnChannelIdListener{
		public void onChannelId(int channelId);
	}
}
