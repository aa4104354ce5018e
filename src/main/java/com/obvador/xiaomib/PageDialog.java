/*
 * Dialog drawn as a full-screen translucent overlay inside the page's activity rather than as a
 * separate window. show and hide pass the overlay to the page's agent and keep the page's dialogs
 * list in step; PageSingle uses that list to find the top dialog and to hide every dialog when the
 * page closes. The isShowing flag makes a repeated show or hide do nothing.
 */
package com.obvador.xiaomib;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/***
 * 页面内的对话框，盖在PageAgent容器之上的视图层
 *
 */
public class PageDialog {
	public interface OnClickListener {
		void onClick(PageDialog dialog);
	}

	/** 所属页面 */
	PageSingle page;
	/** 全屏根视图(半透明底) */
	FrameLayout container;
	View contentView;
	/** 点击外部关闭 */
	boolean closeTouchOutSide = false;
	boolean isShowing = false;

	public PageDialog(PageSingle pageToken) {
		page = pageToken;
		container = new FrameLayout(pageToken.getActivity());
		// 0x80000000 is black at half alpha, dimming the page behind.
		container.setBackgroundColor(0x80000000);
		// Only clicks outside the content reach this listener, because the content view is made
		// clickable.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeTouchOutSide)
					hide();
			}
		});
	}

	public void setContentView(int layoutResId) {
		container.removeAllViews();
		// The container is passed only for inflation; the view is then added with
		// getDefaultLayoutParams, full width, wrapped height and centred, which subclasses can
		// override.
		contentView = getLayoutInflater().inflate(layoutResId, container, false);
		// 内容区吞掉点击，不算外部
		contentView.setClickable(true);
		container.addView(contentView, getDefaultLayoutParams());
	}

	public View findViewById(int id) {
		return container.findViewById(id);
	}

	public Resources getResources() {
		return page.getResources();
	}

	public Context getContext() {
		return page.getActivity();
	}

	public LayoutInflater getLayoutInflater() {
		return page.getLayoutInflater();
	}

	public void hideInputMethod() {
		page.hideInputMethod();
	}

	public void setCloseTouchOutSide(boolean close) {
		closeTouchOutSide = close;
	}

	public void show() {
		if (isShowing)
			return;
		isShowing = true;
		page.agent.showDialog(this);
		page.dialogs.add(this);
	}

	public void hide() {
		if (!isShowing)
			return;
		isShowing = false;
		page.agent.hideDialog(this);
		page.dialogs.remove(this);
	}

	public FrameLayout.LayoutParams getDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, getDefaultLayoutGravity());
	}

	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

	/**
	 * Consumes every key down event, whatever the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	// 返回键关闭
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			hide();
		// Every key up is consumed too, not only back.
		return true;
	}
}
