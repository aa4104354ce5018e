/*
 * Shows one student's details from the StudentObject passed in the "studata" extra: labelled text
 * rows, a student card image that opens enlarged in ImageBigDialog on tap, and a call button that
 * opens the dialer with the student's phone. On close it passes the card image's ImagePool save
 * path to RegHelper.deleteImages.
 */
package com.obvador.xiaomib.pages;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.dialog.ImageBigDialog;
import com.obvador.xiaomib.object.StudentObject;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;

public class LockMemberMessage extends PageSingle {

	ImageBigDialog imageDialog = null;
	StudentObject stuData = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.lock_member_message);
		imageDialog = new ImageBigDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		TextView nameText = (TextView) findViewById(R.id.nameText);
		LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
		TextView phoneText = (TextView) findViewById(R.id.phoneText);
		ImageView callBttn = (ImageView) findViewById(R.id.callBttn);
		TextView schoolText = (TextView) findViewById(R.id.schoolText);
		TextView comText = (TextView) findViewById(R.id.comText);
		TextView addressText = (TextView) findViewById(R.id.addressText);
		TextView areaText = (TextView) findViewById(R.id.areaText);
		
		FrameLayout studentFrame = (FrameLayout) findViewById(R.id.studentFrame);
		ImageView studentImage = (ImageView) findViewById(R.id.studentImage);
		
		int mWindowWidth = getResources().getDisplayMetrics().widthPixels;

		// The card frame is as tall as the screen is wide, with margins of 30/750 of the width,
		// for example 1080 * 30 / 750 = 43 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mWindowWidth);
		params.topMargin = mWindowWidth * 30 / 750;
		params.leftMargin = mWindowWidth * 30 / 750;
		params.rightMargin = mWindowWidth * 30 / 750;
		params.bottomMargin = mWindowWidth * 30 / 750;
		studentFrame.setLayoutParams(params);
		
		
		// With no extra, every row keeps its layout text and no click handlers are set.
		stuData = getExtras().getParcelable("studata");
		if(stuData != null)
		{
			// The phone row is shown only when the phone string has more than one character.
			phoneLayout.setVisibility(stuData.getPhone().length()>1?View.VISIBLE:View.GONE);
			// Each value is wrapped in a font tag so Html.fromHtml colours the value and leaves
			// the label as it is.
			nameText.setText(Html.fromHtml("学生姓名："+"<font color=#b8b8c0>"+stuData.getRealname()+"</font>"));
			phoneText.setText(Html.fromHtml("联系电话："+"<font color=#b8b8c0>"+stuData.getPhone()+"</font>"));
			schoolText.setText(Html.fromHtml("学校名称："+"<font color=#b8b8c0>"+stuData.getSchool_name()+"</font>"));
			comText.setText(Html.fromHtml("入学时间："+"<font color=#b8b8c0>"+stuData.getEntryyear()+"</font>"));
			addressText.setText(Html.fromHtml("宿舍地址："+"<font color=#b8b8c0>"+stuData.getDormitory()+"</font>"));
			areaText.setText(Html.fromHtml("所在地区："+"<font color=#b8b8c0>"+stuData.getSchool_address()+"</font>"));

			// The same card URL loads the thumbnail here and the enlarged image in the dialog.
			ImagePool.getInstance().displayCloudImage(studentImage, stuData.getStudentcard());
			studentImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageDialog.setImageURL(stuData.getStudentcard());
					imageDialog.show();
				}
			});

			callBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:"+stuData.getPhone()));
					// The dial intent gets FLAG_ACTIVITY_NEW_TASK before it is started.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Runs the image cleanup before super.onClose.
	 */
	@Override
	public void onClose() {
		if(stuData != null)
		{
			String uri = stuData.getStudentcard();
			// Skips cleanup when the card URL is empty or the literal text "null".
			if(!uri.equals("") && !uri.equals("null"))
			{
				String savePath = ImagePool.getInstance().getSavePath(uri);
				RegHelper.deleteImages(savePath);
			}
		}
		super.onClose();
	}
}
