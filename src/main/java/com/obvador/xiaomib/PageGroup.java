/*
 * Page type meant to hold sub-pages; its index lookup matches only this page and returns null for
 * any other index.
 */
package com.obvador.xiaomib;

/***
 * 可容纳子页面的page(目前没有子页面)
 *
 */
public class PageGroup extends PageSingle {
	// 按索引找页面，先看自己
	public PageSingle findPageByIndex(int index) {
		return pageIndex == index ? this : null;
	}
}
