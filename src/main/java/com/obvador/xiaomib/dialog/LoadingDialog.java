/*
 * Shows a full-screen loading indicator: the constructor inflates the layout, puts the frame
 * animation drawable into its image view and starts it, so the animation runs from construction
 * on.
 */
package com.obvador.xiaomib.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class LoadingDialog extends PageDialog{
	
	public LoadingDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_loading);
		
		ImageView loadImage = (ImageView)findViewById(R.id.loadImage);
		AnimationDrawable aDraw = (AnimationDrawable)this.getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(aDraw);
		aDraw.start();
	}
	
	@Override
	public FrameLayout.LayoutParams getDefaultLayoutParams() {
		// Fills the parent in both directions, so the indicator covers the whole host.
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	} 
}
