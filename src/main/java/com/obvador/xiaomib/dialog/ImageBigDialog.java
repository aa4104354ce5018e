/*
 * Full-screen image viewer. The container is as tall as the screen, and the image sits centred in
 * a square as wide as the screen. Tapping outside the image hides the dialog, while the image
 * itself swallows taps. The picture comes either from a drawable resource or from a URL loaded
 * through ImagePool.
 */
package com.obvador.xiaomib.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.utils.ImagePool;

public class ImageBigDialog extends PageDialog{

	ImageView  bigImage = null;
	
	public ImageBigDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_image_big);
		
		setCloseTouchOutSide(true);
		
		FrameLayout contatiner = (FrameLayout)findViewById(R.id.contatiner);
		bigImage = (ImageView)findViewById(R.id.bigImage);
		
		// Sizes are in pixels. For example, a 1080x1920 screen gives a 1920-pixel-tall container
		// with a 1080x1080 image centred in it.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		
		FrameLayout.LayoutParams paramc = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, height);
		
		contatiner.setLayoutParams(paramc);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, width);
		params.gravity = Gravity.CENTER;
		bigImage.setLayoutParams(params);
		
		contatiner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		bigImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// consume clicks on the image so the dialog stays open
			}
		});
		
	}
	
	public void setImageResure(int resure){
		// This sets the view's background, not its image source, so the drawable is stretched to
		// fill the square.
		bigImage.setBackgroundResource(resure);
	}
	
	public void setImageURL(String url){
		ImagePool.getInstance().displayCloudImage(bigImage, url);
	}

}
