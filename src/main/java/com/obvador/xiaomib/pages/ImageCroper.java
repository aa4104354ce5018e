/*
 * Page that shows the image at the "filepath" extra in an ImageBigView, decoded at reduced size,
 * and on confirm writes the view's crop as a JPEG next to the source. The new path goes back under
 * CROP_FILE_PATH with RESULT_OK, while cancel, an empty crop or a failed save close the page
 * without setting a result.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.widget.ImageBigView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片裁剪：显示filepath的图片，确定后把方框内的图片另存为同目录下的新文件并返回其路径
 */
public class ImageCroper extends PageSingle {

	public static final String CROP_FILE_PATH = "crop_file_path";

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.image_croper);

		final String filepath = getExtras().getString("filepath");
		final ImageBigView croperView = (ImageBigView) findViewById(R.id.croperView);

		//按边长不超过1280缩小解码
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, opts);
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1280) opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filepath, opts);
		// A file that cannot be decoded leaves the view empty.
		if (bitmap != null) croperView.setImageBitmap(bitmap);

		Button cropCancel = (Button) findViewById(R.id.cropCancel);
		cropCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		Button cropSure = (Button) findViewById(R.id.cropSure);
		cropSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap crop = croperView.getCropImage();
				if (crop == null) {
					close();
					return;
				}
				try {
					// createTempFile picks a unique crop_*.jpg name, so repeated crops overwrite
					// neither each other nor the source.
					File file = File.createTempFile("crop_", ".jpg", new File(filepath).getParentFile());
					FileOutputStream out = new FileOutputStream(file);
					crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					Bundle data = new Bundle();
					data.putString(CROP_FILE_PATH, file.getAbsolutePath());
					setResult(Activity.RESULT_OK, data);
				} catch (Exception e) {
					e.printStackTrace();
					doToast("图片保存失败");
				}
				// The page closes even after a failed save, and the opener then gets
				// RESULT_CANCELED.
				close();
			}
		});
	}
}
