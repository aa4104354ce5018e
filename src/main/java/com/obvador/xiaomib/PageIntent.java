/*
 * Carries the page class to open, the caller that receives results, and an optional extras Bundle
 * into startPagementForResult.
 */
package com.obvador.xiaomib;

import android.os.Bundle;

/***
 * 跳转包装类
 *
 *
 */
public class PageIntent {
	/** 指针引用类 */
	PageInterface callObject;
	/** 跳转类 */
	Class<? extends PageSingle> openObject;
	/** 附加数据 */
	Bundle extrasData;
	
	public PageIntent(PageInterface callClass,Class<? extends PageSingle> openClass){
		callObject =callClass;
		openObject =openClass;
	}
	/** 添加附加数据 */
	public void setExtras(Bundle data){
		extrasData=data;
	}
}
