package com.obvador.xiaomib.pages;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.dialog.ImageBigDialog;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;

import java.util.ArrayList;

public class IdCardPage extends PageSingle {
	
	ArrayList<String>  idCrdlist 	= null;
	ImageBigDialog	   imageDialog	= null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.idcard_page);
		
		imageDialog = new ImageBigDialog(this);
		
		idCrdlist = getExtras().getStringArrayList("idcardlist");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		FrameLayout idFrame1 = (FrameLayout) findViewById(R.id.idFrame1);
		ImageView idImage1	 = (ImageView) findViewById(R.id.idImage1);
		FrameLayout idFrame2= (FrameLayout) findViewById(R.id.idFrame2);
		ImageView idImage2      = (ImageView) findViewById(R.id.idImage2);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// Height equals the screen width and each margin is 30/750 of it, e.g. a 1080 px screen
		// gives 1080*30/750 = 43 px; with the width matching the parent, the side margins make the
		// frame slightly narrower than tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
		params.topMargin = width*30/750;
		params.leftMargin = width*30/750;
		params.rightMargin = width*30/750;
		params.bottomMargin = width*30/750;
		idFrame1.setLayoutParams(params);
		idFrame2.setLayoutParams(params);
		
		// The size checks keep a one-entry list from filling the second view; the list from the
		// extras must be non-null, since every use calls size on it.
		if(idCrdlist.size()>=1){
			ImagePool.getInstance().displayCloudImage(idImage1, idCrdlist.get(0));
		}
		if(idCrdlist.size()>=2){
			ImagePool.getInstance().displayCloudImage(idImage1, idCrdlist.get(0));
			ImagePool.getInstance().displayCloudImage(idImage2, idCrdlist.get(1));
		}
		idImage1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on a view with no matching entry does nothing.
				if(idCrdlist.size()>=1){
					imageDialog.setImageURL(idCrdlist.get(0));
					imageDialog.show();
				}
			}
		});
		idImage2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(idCrdlist.size()>=2){
					imageDialog.setImageURL(idCrdlist.get(1));
					imageDialog.show();
				}
			}
		});
	}
	
	@Override
	public void onClose() {
		if(idCrdlist.size()>0){
			for(int i = 0; i < idCrdlist.size(); i++) {
				String image = idCrdlist.get(i);
				if(image.startsWith("http://")) {
					RegHelper.deleteImages(ImagePool.getInstance().getSavePath(image));
				} else {
					RegHelper.deleteImages(image);
				}
			}
		}
		super.onClose();
	}

}
