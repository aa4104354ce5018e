/*
 * Base for screens that live as view trees inside one PageAgent activity rather than as activities
 * of their own. The agent drives each page through doSetup, doBuild, doSlide, doFocus, doPause and
 * doClose, which call the overridable on* hooks; pages reach the activity, inflater, resources and
 * navigation through the agent. A result set with setResult goes to the opener's onPagementResult
 * when the page closes, and activity results find their page again through the index packed into
 * the request code.
 */
package com.obvador.xiaomib;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Vector;

/***
 * 页面基类，活在PageAgent这一个Activity里
 *
 */
public class PageSingle implements PageInterface {
	/** 附加数据 */
	Bundle extrasData;
	/** 打开者，接收结果 */
	PageInterface callObject;
	/** 请求码，-1不要结果 */
	int requestCode = -1;
	/** page管理索引 */
	int pageIndex;
	/** 页面根视图 */
	FrameLayout decorView;
	/** 容器总管 */
	PageAgent agent;
	/** 显示中的对话框 */
	Vector<PageDialog> dialogs = new Vector<PageDialog>();
	/** 返回结果 */
	int resultCode = Activity.RESULT_CANCELED;
	Bundle resultData;

	/**
	 * Must run before doBuild, since setContentView inflates into decorView through agent.
	 */
	void doSetup(int pageIndex, PageAgent agent) {
		this.pageIndex = pageIndex;
		this.agent = agent;
		decorView = new FrameLayout(agent);
	}

	void doBuild() {
		onBuild();
	}

	// 滑动切换：1 从侧边进入，0 下层页面，2 离开
	void doSlide(boolean show, int type, int duration) {
		float width = decorView.getResources().getDisplayMetrics().widthPixels;
		// A lower page shifts a third of the screen to the left, while entering or leaving pages
		// use a full width to the right; on a 1080 px wide screen type 0 gives -360 and the others
		// 1080.
		float side = type == 0 ? -width / 3 : width;
		// Stops a slide still running from an earlier call before starting the new one.
		decorView.animate().cancel();
		if (show) {
			decorView.setVisibility(View.VISIBLE);
			// A zero duration shows the page without animating, leaving any earlier translation as
			// is.
			if (duration > 0) {
				decorView.setTranslationX(side);
				decorView.animate().translationX(0).setDuration(duration);
			}
		} else {
			// Hiding always runs the animation, even at zero duration, and GONE is set only once
			// the slide ends.
			decorView.animate().translationX(side).setDuration(duration).withEndAction(new Runnable() {
				@Override
				public void run() {
					decorView.setVisibility(View.GONE);
				}
			});
		}
	}

	void doFocus() {
		onFocus();
	}

	void doPause() {
		onPause();
	}

	// 先onClose，再隐藏对话框，最后把结果交给打开者
	void doClose() {
		onClose();
		// Iterates a copy because hide() removes each dialog from this list.
		for (PageDialog dialog : new Vector<PageDialog>(dialogs)) {
			dialog.hide();
		}
		// The result reaches the opener whenever callObject is set, as RESULT_CANCELED with null
		// data unless setResult was called.
		if (callObject != null)
			callObject.onPagementResult(requestCode, resultCode, resultData);
	}

	PageDialog getTopDialog() {
		// The last dialog shown is the top one, because show appends to the list.
		return dialogs.isEmpty() ? null : dialogs.lastElement();
	}

	public void onBuild() {
	}

	public void onFocus() {
	}

	public void onPause() {
	}

	public void onClose() {
	}

	public void onMessage(int what) {
	}

	// 有下层页面时返回键由本页处理，根页面交给PageAgent(再按一次退出)
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Claims back key-down only for pages above the root of the agent's stack; the root, or a
		// page not in the stack, returns false so the agent handles it.
		return keyCode == KeyEvent.KEYCODE_BACK && agent.pagestack.indexOf(this) > 0;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
	}

	public void setContentView(int layoutResId) {
		decorView.removeAllViews();
		agent.getLayoutInflater().inflate(layoutResId, decorView);
	}

	public View findViewById(int id) {
		return decorView.findViewById(id);
	}

	public Activity getActivity() {
		return agent;
	}

	public Application getApplication() {
		return agent.getApplication();
	}

	public Context getApplicationContext() {
		return agent.getApplicationContext();
	}

	public Resources getResources() {
		return agent.getResources();
	}

	public LayoutInflater getLayoutInflater() {
		return agent.getLayoutInflater();
	}

	public Bundle getExtras() {
		return extrasData;
	}

	public void doToast(String text) {
		Toast.makeText(agent, text, Toast.LENGTH_SHORT).show();
	}

	public void doToast(int resId) {
		Toast.makeText(agent, resId, Toast.LENGTH_SHORT).show();
	}

	public void startPagement(PageIntent intent) {
		agent.startPagement(intent);
	}

	public void startPagementForResult(PageIntent intent, int requestCode) {
		agent.startPagementForResult(intent, requestCode);
	}

	public void setResult(int resultCode, Bundle data) {
		this.resultCode = resultCode;
		resultData = data;
	}

	// 关闭页面，重复调用无效(PageAgent已不在堆栈中)
	public void close() {
		agent.destroyInstance(this);
	}

	public void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) agent.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
	}

	public void startActivity(Intent intent) {
		agent.startActivity(intent);
	}

	// 高16位为page索引，PageAgent据此回传
	public void startActivityForResult(Intent intent, int requestCode) {
		// Page index 3 with request code 7 gives 0x30007; only the low 16 bits of the request code
		// survive.
		agent.startActivityForResult(intent, (pageIndex << 16) | (requestCode & 0xFFFF));
	}

	// 应用内广播，API 33起须声明不导出
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33)
			return agent.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return agent.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		agent.unregisterReceiver(receiver);
	}
}
