/*
 * Application-wide state for the page framework: on startup it restores a saved login from the
 * "app" preferences, starts the image pool and the crash upload, and chains a handler that writes
 * stack traces to files. Login, avatar and payment amounts live here so every page inside the
 * single PageAgent activity can reach them. Login and avatar changes are written to preferences
 * and then signalled to the current agent as messages 1 and 2. onRestore, canResume and onResumed
 * hand one PageAgent's container, page stack and index over to the next agent.
 */
package com.obvador.xiaomib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvador.xiaomib.object.Constants;
import com.obvador.xiaomib.object.CrashReporter;
import com.obvador.xiaomib.utils.ImagePool;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/***
 * 应用：登录状态、推送跳转、现场保存
 *
 */
public class App extends Application {
	/** 应用内广播：推送跳转到待抢单/待面试 */
	public static final String JPUSH_PAGE_PEND_RUSH = "com.obvador.xiaomib.JPUSH_PAGE_PEND_RUSH";
	public static final String JPUSH_PAGE_PEND_INTERVIEW = "com.obvador.xiaomib.JPUSH_PAGE_PEND_INTERVIEW";
	/** 应用内广播：微信支付结果(int "errCode") */
	public static final String INDEX_WEIXIN_PAY = "com.obvador.xiaomib.INDEX_WEIXIN_PAY";
	/**
	 * Static so getVersionName works without an instance; it stays null until onCreate runs.
	 */
	static Context appContext;
	/** 当前容器 */
	PageAgent currAgent;
	SharedPreferences prefs;
	UserData userToken;
	String pushToken = "";
	String payMoney;
	String stillpayMoney;
	/** 保存的现场 */
	FrameLayout saveContainer;
	Vector<PageSingle> saveStack;
	int saveIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		prefs = getSharedPreferences("app", MODE_PRIVATE);
		// Only the presence of "token" decides whether a saved login exists; any other missing key
		// falls back to 0 or an empty string.
		if (prefs.contains("token")) {
			userToken = new UserData(prefs.getInt("userid", 0), prefs.getString("username", ""),
					prefs.getString("token", ""), prefs.getString("usrImage", ""));
		}
		ImagePool.init(this);
		// 上传保存的崩溃日志；未捕获的异常把堆栈存为 <日期>.txt，再交给原来的处理者
		new CrashReporter(Constants.CRASH_DIR, getVersionName()).start();
		// The previous handler is kept so the platform's normal crash handling still runs after
		// the trace is saved.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					StringWriter trace = new StringWriter();
					ex.printStackTrace(new PrintWriter(trace));
					new File(Constants.CRASH_DIR).mkdirs();
					// CRASH_DIR is joined to the timestamp with no separator, so it must end with
					// its own path separator.
					FileWriter writer = new FileWriter(Constants.CRASH_DIR
							+ new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".txt");
					writer.write(trace.toString());
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	public static String getVersionName() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives "1.0", so CrashReporter always receives a version string.
			return "1.0";
		}
	}

	public UserData getUserToken() {
		return userToken;
	}

	// null为退出登录；登录后通知页面刷新(消息1)
	public void setUserToken(UserData user) {
		userToken = user;
		SharedPreferences.Editor editor = prefs.edit();
		if (user == null) {
			// Removing all four keys makes the next onCreate start logged out; the last login
			// phone under "userId" is kept.
			editor.remove("userid").remove("username").remove("token").remove("usrImage");
		} else {
			editor.putInt("userid", user.userid).putString("username", user.username)
					.putString("token", user.token).putString("usrImage", user.usrImage);
		}
		editor.apply();
		// Logging out sends no message; only a new login triggers message 1.
		if (user != null && currAgent != null)
			currAgent.sendMessage(1);
	}

	// 登录账号(setUserId写，getLastUserId读)
	public void setUserId(String phone) {
		prefs.edit().putString("userId", phone).apply();
	}

	public String getLastUserId() {
		return prefs.getString("userId", "");
	}

	public String getPushToken() {
		return pushToken;
	}

	// 更新头像并通知页面(消息2)
	public void updateUsrImage(String url) {
		if (userToken == null)
			return;
		userToken.usrImage = url;
		prefs.edit().putString("usrImage", url).apply();
		if (currAgent != null)
			currAgent.sendMessage(2);
	}

	// 发应用内广播，HomePage接收后跳转
	public void updateToPage(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public String getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(String money) {
		payMoney = money;
	}

	public String getStillpayMoney() {
		return stillpayMoney;
	}

	public void setStillpayMoney(String money) {
		stillpayMoney = money;
	}

	// 保存现场
	void onRestore(PageAgent agent) {
		// Saves references to the agent's view tree and page stack, not copies, so the next agent
		// can take them over with every page intact.
		saveContainer = agent.container;
		saveStack = agent.pagestack;
		saveIndex = agent.pageIndex;
	}

	boolean canResume() {
		return saveContainer != null;
	}

	// 把现场移到新的PageAgent
	void onResumed(PageAgent agent) {
		// A view can have only one parent, so the container is detached from the old activity
		// before setContentView attaches it to the new one.
		ViewGroup parent = (ViewGroup) saveContainer.getParent();
		if (parent != null)
			parent.removeView(saveContainer);
		agent.container = saveContainer;
		agent.pagestack = saveStack;
		agent.pageIndex = saveIndex;
		agent.setContentView(saveContainer);
		// Each page is repointed at the new agent so later calls such as close() or getActivity()
		// reach the live activity.
		for (PageSingle page : saveStack) {
			page.agent = agent;
		}
		// Clearing the saved container makes canResume false, so the saved state is handed over
		// once; saveIndex is simply overwritten by the next onRestore.
		saveContainer = null;
		saveStack = null;
	}
}
