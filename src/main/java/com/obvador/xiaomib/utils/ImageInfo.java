/*
 * Holds one cached image entry: its bitmap, whether it came from the cloud or a local path, a use
 * count, and blur and deletion flags.
 */
package com.obvador.xiaomib.utils;

import android.graphics.Bitmap;

public class ImageInfo {

	Bitmap imageBmp;     //图片对象
	boolean cloudImg;    //图片来源
	String imgWhere;     //图片来源
	int usecount;        //图片被使用的次数
	boolean isDelete;
	boolean isblur;

	public ImageInfo(boolean cloudImg, String imgWhere) {
		this.cloudImg=cloudImg ;
		this.imgWhere=imgWhere ;
		this.usecount=0 ;
		this.isDelete=false ;
		this.isblur=false ;
	}
	@Override
	public boolean equals(Object o) {
		if( o instanceof ImageInfo){
			ImageInfo info = (ImageInfo)o;
			if(info.cloudImg == this.cloudImg && info.imgWhere.equals(this.imgWhere)) return true;
		}
		return false;
	}

	/**
	 * Marks the entry deleted and recycles its bitmap, which must not be drawn afterwards.
	 */
	public void delete(){
		isDelete = true;
		if(imageBmp != null){
			imageBmp.recycle();
			imageBmp = null;
		}
	}

}
