/*
 * Declares native blur routines for a Bitmap or a raw pixel array and loads the "ImageBlur"
 * library when the class loads.
 */
package com.obvador.xiaomib.utils;

import android.graphics.Bitmap;

public class ImageBlur {
	static{
		System.loadLibrary("ImageBlur");
	}
	//通过Bitmap
	public static native void blurBitMap(Bitmap bitmap, int radius);
	//radius 模糊半径
	public static native void blurIntArray(int[] pixels, int aWidth, int aHeight, int radius);
	
	
	
}
