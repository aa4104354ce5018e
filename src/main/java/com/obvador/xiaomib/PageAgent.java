/*
 * Hosts every in-app page as a view stacked in one FrameLayout, pushing pages with a slide
 * animation and popping them with a delayed view removal. Pages are built by reflection from a
 * PageIntent, get an increasing index, and are kept in pagestack, whose last element is the
 * focused top page. Resume, pause, back-key events and activity results go to the top page, its
 * top dialog, or the page whose index is packed into the request code. Notification extras from
 * the launch or a new intent open a web page or move the App to a pending page, and push tags are
 * set from the tag loader after resume.
 */
package com.obvador.xiaomib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obvador.xiaomib.dialog.AlertDialog;
import com.obvador.xiaomib.object.Constants;
import com.obvador.xiaomib.object.JPushTagLoader;
import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.WebViewPage;
import com.obvador.xiaomib.utils.RegHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Constructor;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/***
 * 容器总管，所有page将附加这容器上
 *
 */
public class PageAgent extends Activity implements PageInterface,JPushTagLoader.OnJPushTagListener {
	/**
	 * Request code with no page index in its upper 16 bits, so onActivityResult handles it in its
	 * own branch and clears startGesture.
	 */
	final int REQUEST_GESTURE = 1;
	/**
	 * Created with the activity on the main thread, so Finallize and FinishTask run there,
	 * alongside the views they touch.
	 */
	Handler uiHandler = new Handler();
	/** 容器视图 */
	FrameLayout container;
	/** page堆栈 */
	Vector<PageSingle> pagestack;
	/** 对话框 */
	PageDialog keyDialog;
	/** page管理索引 */
	int pageIndex = 0;
	/** 动画时间 */
	int animation = 360;
	/** 激活标志 */
	boolean isResumed = false;
	/** 返回事件标志 */
	boolean onBackcode = false;
	/** 返回事件的Page */
	PageSingle eventPage = null;
	/** 是否开始手势彩蛋 */
	boolean startGesture = false;
	/** 当前提示框 */
	AlertDialog dialog;
	/**
	 * Started in onResume and paused in onPause; it reports tags back through onTagListener.
	 */
	JPushTagLoader jptagLoader = new JPushTagLoader();
	/** 上次按返回键的时间 */
	long oldTime = 0;

	/**
	 * True only between onResume and onPause of this activity.
	 */
	public static boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MessageReceiver messageReceiver;
	private IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_REGISTER_APP_ID");
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(messageReceiver, filter);

		dialog = new AlertDialog(this);
		App app = (App)getApplication();
		// 如果返回TRUE，则是回复现场
		if (app.canResume()) {
			// This branch skips creating pagestack, container and the home page; App.onResumed is
			// handed this activity instead.
			app.onResumed(this);
		}else{
			// Fresh start: an empty stack, a container as the whole content view, the home page
			// pushed without a slide because the stack is empty, then the loading overlay above
			// it.
			pagestack = new Vector<PageSingle>();
			container =  new FrameLayout(getApplicationContext());

			setContentView(container);

			PageIntent intent = new PageIntent(this,
					HomePage.class);
			startPagement(intent);
			startAnimation();
		}


		// Published on the App and cleared again in onDestroy.
		app.currAgent = this;

		jptagLoader.setJPushTagListener(this);
		// A launch from a notification carries its extras in the starting intent; later intents
		// arrive through onNewIntent.
		showImDialog(getIntent().getExtras());
	}
	//显示启动动画图片
	public void startAnimation() {
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The overlay is added as the last child so it covers the home page; it fades from alpha 1
		// to 0 over 100 ms after a 1200 ms delay, so it is gone about 1300 ms after start and is
		// then removed.
		final FrameLayout startView = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.loading_view, null);
		container.addView(startView, container.getChildCount(), p);
		// Consumes every touch so the page underneath can't be tapped while the overlay shows.
		startView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});
		AnimatorSet set = new AnimatorSet();

		set.playTogether(
				ObjectAnimator.ofFloat(startView, "alpha", 1f, 0f));
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				container.removeView(startView);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		set.setStartDelay(1200);
		set.setDuration(100);
		set.start();
	}
	@Override
	public void onTagListener(String pushTags) {
		// The single loaded tag is sent as a one-element set.
		Set<String> stringSet = new LinkedHashSet<>();
		stringSet.add(pushTags);
		JPushInterface.setTags(this, stringSet, new TagAliasCallback() {
			@Override
			public void gotResult(int i, String s, Set<String> set) {

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		JPushInterface.onResume(this);
		isResumed = true;
		// Only the top page gets focus; the pages below it stay paused.
		PageSingle page = getTopInstance();
		if (page != null)
			page.doFocus();
		App app = (App) getApplication();
		UserData user=app.getUserToken();
		// user may be null when nobody is logged in; the loader receives it as is.
		jptagLoader.startTagLoading(user);
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
		JPushInterface.onPause(this);
		jptagLoader.pauseTagLoading();
		isResumed = false;
		PageSingle page = getTopInstance();
		if (page != null)
			page.doPause();
	}

	@Override
	public void onDestroy() {
		App app = (App) getApplication();
		app.currAgent = null;
		unregisterReceiver(messageReceiver);
		// When App will not restore this activity, FinishTask closes every page 2000 ms later.
		if (!app.canResume()) {
			uiHandler.postDelayed(new FinishTask(), 2000);
		}
		super.onDestroy();

	}

	@Override
	public void onNewIntent(Intent intent){
		// Extras of a later intent are handled the same way as those of the launch intent.
		showImDialog(intent.getExtras());
	}
	//推送弹框
	public void showImDialog(Bundle bundles){

		// Only notification extras with a non-empty JSON payload are handled; "{}" has no fields
		// to route by.
		if (bundles!=null&&bundles.containsKey(JPushInterface.EXTRA_EXTRA)) {
			String msg = bundles.getString(JPushInterface.EXTRA_EXTRA);
			if (msg != null && !msg.equals("{}")) {
				try {
					JSONObject json = new JSONObject(msg);
					String content = bundles.getString(JPushInterface.EXTRA_ALERT);
					int id = RegHelper.getJSONInt(json, "id");
					int secondid = RegHelper.getJSONInt(json, "secondid");
					int isneedlogin = RegHelper.getJSONInt(json, "isneedlogin");
					int topage = RegHelper.getJSONInt(json, "topage");
					String pageurl = RegHelper.getJSONString(json, "pageurl");
					App app = (App) getApplication();
					UserData user = app.getUserToken();
					// topage picks the action: 1 opens pageurl in a WebViewPage titled with the
					// alert text, 13 and 14 move the App to a pending page for a logged-in user,
					// and any other value does nothing.
					if (topage == 1) {
						PageIntent jpushintent = new PageIntent(this, WebViewPage.class);
						Bundle extras = new Bundle();
						extras.putString("title", content);
						if (isneedlogin == 1) {
							if (user == null) {
								Toast.makeText(getBaseContext(), "请登录", Toast.LENGTH_SHORT).show();
								// Without a user the web page is not opened at all.
								return;
							}
							// the session goes only to the app's own hosts: its server and its web pages
							String host = Uri.parse(pageurl).getHost();
							if (Constants.WEB_HOST.equals(host) || Uri.parse(Constants.DOMAIN_STRING).getHost().equals(host))
								pageurl = pageurl + "&userid=" + user.getUserid() + "&token=" + user.getToken();
						}
						extras.putString("url", pageurl);
						jpushintent.setExtras(extras);
						startPagement(jpushintent);
					} else if (topage == 13) {
						if (user != null) {
							app.updateToPage(App.JPUSH_PAGE_PEND_RUSH);
						} else {
							Toast.makeText(getBaseContext(), "请登录", Toast.LENGTH_SHORT).show();
						}

					} else if (topage == 14) {
						if (user != null) {
							app.updateToPage(App.JPUSH_PAGE_PEND_INTERVIEW);
						} else {
							Toast.makeText(getBaseContext(), "请登录", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any failure while parsing or routing is logged, and the notification is
					// otherwise ignored.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		App app = (App) getApplication();
		// Both save and restore hand this activity to App.onRestore.
		app.onRestore(this);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		App app = (App) getApplication();
		app.onRestore(this);
	}

	// 消息机制
	void sendMessage(int message) {
		// Delivered bottom to top to every page in the stack, not just the visible one.
		for (PageSingle page : pagestack) {
			page.onMessage(message);
		}
	}

	// 显示对话框
	void showDialog(PageDialog dialog) {
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Added after the pages, so the dialog lies above every page that exists now.
		container.addView(dialog.container, p);

	}

	// 隐藏对话框
	void hideDialog(PageDialog dialog) {
		container.removeView(dialog.container);
	}

	// 销毁页面
	void destroyInstance(PageSingle instance) {
		// 多页面切换时
		if (pagestack.contains(instance)) {
			// Closing the top page slides the one below back in; closing a buried page just drops
			// it without animation.
			PageSingle toppage = getTopInstance();
			if (toppage == instance) {
				PageSingle prepage = getPreInstance();
				pagestack.remove(instance); // 先出栈：结果回调里接着关闭的下层页面也按顶部页面关闭
				if (prepage != null) {
					// Both slides use the same duration, so they run side by side.
					prepage.doSlide(true, 0, animation);
					toppage.doSlide(false, 2, animation);
				
					toppage.doPause();
					toppage.doClose();
					// The revealed page gets focus only while the activity is resumed; otherwise
					// onResume focuses it later.
					if (isResumed)
						prepage.doFocus();
				}else{
					toppage.doPause();
					toppage.doClose();
					// Closing the last page closes the activity.
					finish();
				}
				
				// The view stays until the slide-out has run, then Finallize removes it.
				uiHandler.postDelayed(new Finallize(instance), animation);
			} else {
				instance.doPause();
				instance.doClose();
				pagestack.remove(instance);
				// No animation to wait for, so the view is removed on the next pass of the main
				// loop.
				uiHandler.post(new Finallize(instance));
			}
		}
	}
	// 先得到页面
	PageSingle getPreInstance() {
		int size = pagestack.size();
		// Second page from the top; null when there are fewer than two pages.
		return size > 1 ? pagestack.get(size - 2) : null;
	}
	// 得到顶部页面
	PageSingle getTopInstance() {
		int size = pagestack.size();
		return size > 0 ? pagestack.get(size - 1) : null;
	}
	// 开启Page
	public void startPagement(PageIntent intent) {
		startPagementForResult(intent, -1);

	}
	// 主要步骤 new->setup->build->slide->focus
	public void startPagementForResult(PageIntent intent, int requestCode) {
		try {
			// The index is taken before construction, so a failed construction still uses up a
			// number.
			pageIndex++;
			PageSingle oldInstance = getTopInstance();
			// The page class needs a public no-arg constructor; any failure here is rethrown
			// unchecked.
			Constructor<? extends PageSingle> structure = intent.openObject.getConstructor();
			PageSingle newInstance = structure.newInstance();
			newInstance.extrasData = intent.extrasData;
			newInstance.callObject = intent.callObject;
			newInstance.requestCode = requestCode;
			newInstance.doSetup(pageIndex, this);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			int count = container.getChildCount();
			// Added at the end of the child list, so the new page draws above older pages and
			// above any dialog already shown.
			container.addView(newInstance.decorView, count, p);
			pagestack.add(newInstance);
			newInstance.doBuild();
			if (oldInstance == null) {
				// The first page appears without a slide; later ones slide in over the old page
				// for animation ms.
				newInstance.doSlide(true, 1, 0);
			} else {
				newInstance.doSlide(true, 1, animation);
				oldInstance.doSlide(false, 0, animation);
			}
			// When the activity is not resumed, focusing is left to onResume.
			if (isResumed == true) {
				if (oldInstance != null)
					oldInstance.doPause();
				newInstance.doFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	// agent的onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The page index rides in the upper 16 bits and the page's own code in the lower 16:
		// 0x00030005 gives index 3 and reaches page 3 as code 5. Codes under 65536,
		// REQUEST_GESTURE included, give index 0.
		int index = requestCode >> 16;

		if (index > 0) {
			PageSingle receive = null;
			for (PageSingle page : pagestack) {
				Log.i("---","debug");
				// A group searches its own pages for the index; the loop stops at the first match.
				if (page instanceof PageGroup) {
					PageGroup group = (PageGroup) page;
					receive = group.findPageByIndex(index);
				} else if (page.pageIndex == index) {
					receive = page;
				}
				if (receive != null)
					break;
			}
			if (receive != null) {
				receive.onActivityResult(requestCode & 0x0000FFFF, resultCode,
						data);
			}

		} else if (requestCode == REQUEST_GESTURE) {
			// startGesture is cleared whatever the result code.
			startGesture = false;
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {

	}
	// 消息广播-key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always reports handled, so the default back action never runs; other keys go to the
		// superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackcode = true;
			eventPage = getTopInstance();
			if (eventPage != null)
				keyDialog = eventPage.getTopDialog();
			// The top page's dialog gets the key first and always ends the back handling;
			// otherwise the page decides, and onBackcode stays true only when the page did not
			// consume the key.
			if (keyDialog != null) {
				keyDialog.onKeyDown(keyCode, event);
				onBackcode = false;
			} else if (eventPage != null) {
				onBackcode = !eventPage.onKeyDown(keyCode, event);
			}
			if (onBackcode) {
				// An unhandled back forgets the page, so onKeyUp falls through to the exit check.
				eventPage = null;
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Key up goes to the same dialog or page that took key down, and afterwards all back
			// state resets.
			if (keyDialog != null) {
				keyDialog.onKeyUp(keyCode, event);
			} else if (eventPage != null) {
				eventPage.onKeyUp(keyCode, event);
			} else if (onBackcode) {
				// 两次回退退出系统
				if (System.currentTimeMillis() - oldTime < 2000) {
					// Presses at 10000 ms and 11500 ms give 1500 < 2000, so the app exits. oldTime
					// starts at 0, so the first press only shows the toast.
					finish();
					System.exit(0);
				} else {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
				}
				// oldTime is updated on every unhandled back, toast or exit.
				oldTime = System.currentTimeMillis();
			}
			onBackcode = false;
			keyDialog = null;
			eventPage = null;
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	// 销毁子page的操作
	class Finallize implements Runnable {
		PageSingle instance;

		public Finallize(PageSingle instance) {
			this.instance = instance;
		}

		@Override
		public void run() {
			// Detaches the page view from the container and empties it; the page's pause and close
			// callbacks have already run.
			container.removeView(instance.decorView);
			instance.decorView.removeAllViews();

		}
	}
	// 销毁堆栈中的所有页面
	class FinishTask implements Runnable {

		@Override
		public void run() {
			// Iterates a copy because destroyInstance removes from pagestack. From [A,B,C], A and
			// B are buried and dropped at once, then C is the top with none below, so the activity
			// finishes.
			for (PageSingle instance : new Vector<PageSingle>(pagestack)) {
				destroyInstance(instance);
			}
		}

	}

	//推送消息接收
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the message and, when present, the extras in a short toast.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!TextUtils.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				Toast.makeText(getApplicationContext(), showMsg.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
