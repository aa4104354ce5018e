/*
 * Loads images into ImageViews away from the main thread. display tags the view with its source,
 * shows a placeholder or nothing, and uses a memory-cached bitmap directly when the address is a
 * network one and its disk file still exists. Otherwise a pool worker downloads the file only if
 * it is absent, decodes it downsampled, caches network results, and posts the bitmap to the main
 * thread. There the tag is compared again, so a bitmap that arrives late is dropped for a view
 * already given another address. init must run before any network image is shown, because
 * getSavePath reads the static context.
 */
package com.obvador.xiaomib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.obvador.xiaomib.object.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：网络图片先下载到getSavePath(url)再解码，解码结果放入内存缓存；
 * 视图的tag记录当前地址，晚到的图片不会落到已复用的行上。
 */
public class ImagePool {
	private static final int MAX_SIDE = 1024;   //解码后的最大边长
	private static ImagePool instance = null;
	/**
	 * Set by init to the application context, so keeping it in a static field does not hold on to
	 * an Activity.
	 */
	private static Context context = null;

	/**
	 * Every download and decode runs on these three threads, so at most three loads run at once
	 * and the rest wait in the queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * The budget is one eighth of the maximum heap in bytes, and sizeOf charges each entry its
	 * bitmap's byte count, so eviction goes by memory rather than entry count. For example, a 256
	 * MB heap allows 32 MB, and one 1024x768 ARGB_8888 bitmap costs 1024*768*4 = 3,145,728 bytes.
	 */
	private final LruCache<String, ImageInfo> cache = new LruCache<String, ImageInfo>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, ImageInfo info) {
			return info.imageBmp.getByteCount();
		}
	};

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Creates the shared instance on first use; synchronized so two threads calling at the same
	 * moment get the same object.
	 */
	public static synchronized ImagePool getInstance() {
		if (instance == null) {
			instance = new ImagePool();
		}
		return instance;
	}

	public void displayCloudImage(ImageView view, String url) {
		display(view, true, url, 0);
	}

	public void displayCloudImage(ImageView view, String url, int placeholderRes) {
		display(view, true, url, placeholderRes);
	}

	public void displayLocalImage(ImageView view, String filePath) {
		display(view, false, filePath, 0);
	}

	//网络图片在磁盘上的缓存文件
	public String getSavePath(String url) {
		// Uses the external cache directory and falls back to the internal one when
		// getExternalCacheDir returns null. The file is named by MD5.getCodeMd5(url), so a URL
		// that gives the same name reuses the same file.
		File dir = context.getExternalCacheDir();
		if (dir == null) dir = context.getCacheDir();
		return new File(dir, MD5.getCodeMd5(url)).getAbsolutePath();
	}

	private void display(final ImageView view, final boolean cloud, final String where, int placeholderRes) {
		// The tag is set first, so a load still running for this view's previous address finds a
		// different tag and does not overwrite the view.
		view.setTag(where);
		if (placeholderRes != 0) view.setImageResource(placeholderRes);
		else view.setImageDrawable(null);
		// A null, empty or "null" address leaves only the placeholder. The tag is still updated,
		// so older pending loads for this view are dropped.
		if (where == null || where.length() == 0 || where.equals("null")) return;
		//本地图片（裁剪结果）可能被同名文件覆盖，不进内存缓存
		final ImageInfo cached = cloud ? cache.get(where) : null;
		// A memory hit counts only while the disk file exists; if the file was removed, the load
		// runs again and downloads it afresh.
		if (cached != null && new File(getSavePath(where)).exists()) {
			view.setImageBitmap(cached.imageBmp);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ImageInfo info = new ImageInfo(cloud, where);
				try {
					String path = where;
					if (cloud) {
						path = getSavePath(where);
						// An existing file is reused with no network request; only a missing file
						// triggers a download.
						if (!new File(path).exists()) download(where, path);
					}
					info.imageBmp = decodeFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the download or decode fails, the error is printed, nothing is cached and
				// the placeholder stays.
				if (info.imageBmp == null) return;
				if (cloud) cache.put(where, info);
				// Views may only be changed on the main thread, so the result is posted to its
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Applies the bitmap only if the view still carries this address.
						if (where.equals(view.getTag())) view.setImageBitmap(info.imageBmp);
					}
				});
			}
		});
	}

	private static void download(String url, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status outside 200–299 throws, so display logs it and no file is written.
			if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
			//先写临时文件再改名，避免留下半截的缓存文件
			String tmp = path + "." + Thread.currentThread().getId();
			InputStream is = conn.getInputStream();
			FileHelper.writeToFile(tmp, is);
			is.close();
			// The finished file is renamed into place, so the cache path holds only a fully
			// written file.
			new File(tmp).renameTo(new File(path));
		} finally {
			conn.disconnect();
		}
	}

	private static Bitmap decodeFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the width and height and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// inSampleSize doubles until the longer side divided by it is at most MAX_SIDE. For
		// 4000x3000 the steps are 1 (4000), 2 (2000) and 4 (1000), so the decode gives about
		// 1000x750. An unreadable file leaves the bounds at -1, the loop never runs, and the
		// second decode returns null.
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
