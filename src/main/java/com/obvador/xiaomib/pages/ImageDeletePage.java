/*
 * Previews one image at full screen width and lets the user discard it. The delete button returns
 * RESULT_OK with "delete" set true and the same "image" string, while the back arrow closes
 * without setting a result.
 */
package com.obvador.xiaomib.pages;

import static android.app.Activity.RESULT_OK;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.utils.ImagePool;

public class ImageDeletePage extends PageSingle{
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.image_delete_page);
		
		final String image = getExtras().getString("image");

		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		TextView deleteImage = (TextView) findViewById(R.id.deleteImage);
		ImageView imageView	 = (ImageView) findViewById(R.id.imageView);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
		
		if(image.startsWith("http://")){
			ImagePool.getInstance().displayCloudImage(imageView, image);
		}else{
			ImagePool.getInstance().displayLocalImage(imageView, image);
		}
		
		
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				extras.putString("image", image);
				extras.putBoolean("delete", true);
				setResult(RESULT_OK, extras);
				close();
			}
		});
	}
}
