// Stand-in for the Umeng share SDK: sharing is not rebuilt; open()/share() only record the action.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	/** 最近一次 open()/share() 的分享（分享渠道不在，不回调；测试可读并自行触发监听） */
	public static volatile ShareAction last;

	public SHARE_MEDIA[] displayList;
	public SHARE_MEDIA platform;
	public String title, text, targetUrl;
	public UMImage media;
	public UMShareListener listener;

	public ShareAction(Activity activity) {
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Umeng shows its share board here, and share() sends to the chosen platform; this stub does
	 * neither.
	 */
	public void open() {
		last = this;
	}

	public void share() {
		last = this;
	}
}
