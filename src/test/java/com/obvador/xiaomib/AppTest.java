package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.pages.ImageCroper;
import com.obvador.xiaomib.pages.LoginPage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Base of the app's tests: one backend replacement per sandbox (started before any app class loads, so
 * Constants reads its address), the app started from its launcher intent, and waits that run the main
 * looper until the app's worker threads have answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static Backend backend;
	protected ActivityController<PageAgent> controller;
	protected PageAgent agent;
	private NetworkInfo network;

	/** Runs before Robolectric creates App for the first test of the class. */
	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null)
			backend = new Backend().start(0);
		System.setProperty("xiaomib.domain", backend.url());
		System.setProperty("baidu.place.url", backend.url() + "/place");
	}

	/** Every test starts from the seed; the place service follows this sandbox's backend. */
	@Before
	public void resetBackend() throws Exception {
		startBackend();
		backend.reset();
	}

	protected static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	/** Starts PageAgent as the launcher does: the package's MAIN/LAUNCHER intent. */
	@SuppressWarnings("unchecked")
	protected PageAgent launch() throws Exception {
		Application app = app();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("launcher intent", intent);
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		controller = (ActivityController<PageAgent>) Robolectric.buildActivity(cls.asSubclass(PageAgent.class), intent);
		agent = controller.setup().get();
		idle();
		return agent;
	}

	/** Launches and logs in through LoginPage; returns on HomePage. */
	protected PageAgent launchLoggedIn(String phone, String password) throws Exception {
		launch();
		waitForPage(LoginPage.class);
		login(phone, password);
		return agent;
	}

	/** Logs in, taps the module at this position of HomePage's grid and waits for its page's sub-menu grid (or list). */
	protected <T extends PageSingle> T openHub(String phone, String password, int position, Class<T> page, int gridId) throws Exception {
		launchLoggedIn(phone, password);
		GridView home = view(R.id.homeGrid);
		waitUntil("menu", () -> home.getAdapter() != null && home.getAdapter().getCount() > position);
		clickItem(R.id.homeGrid, position);
		T hub = waitForPage(page);
		AdapterView<?> grid = view(gridId);
		waitUntil("sub-menus", () -> grid.getAdapter() != null);
		return hub;
	}

	/** How many modules HomePage (at the bottom of the stack) shows. */
	protected int homeModules() {
		return ((GridView) pages().get(0).findViewById(R.id.homeGrid)).getAdapter().getCount();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock keeping pace) until the condition holds; fails after 10 s. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Lets the app's timers (animations, splash) run for the given time. */
	protected void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected PageSingle top() {
		return agent.getTopInstance();
	}

	@SuppressWarnings("unchecked")
	protected <T extends PageSingle> T waitForPage(Class<T> page) {
		waitUntil(page.getSimpleName() + " on top (now " + top() + ")", () -> page.isInstance(top()));
		pass(500); // slide-in animation
		return (T) top();
	}

	/** Pages currently stacked, bottom first. */
	protected java.util.List<PageSingle> pages() {
		return new java.util.ArrayList<PageSingle>(agent.pagestack);
	}

	/** The view with this id in the topmost visible layer (dialog or page) that has it. */
	@SuppressWarnings("unchecked")
	protected <V extends View> V view(int id) {
		ViewGroup container = agent.container;
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			View layer = container.getChildAt(i);
			View found = layer.getVisibility() == View.VISIBLE ? layer.findViewById(id) : null;
			if (found != null)
				return (V) found;
		}
		throw new AssertionError("no view " + agent.getResources().getResourceEntryName(id));
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Rows of the list's data (header and footer views not counted). */
	protected static int rowCount(AdapterView<?> list) {
		int count = list.getAdapter().getCount();
		if (list instanceof ListView)
			count -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
		return count;
	}

	/** Waits until the list on top shows this many rows. */
	protected <L extends AdapterView<?>> L waitForRows(int listId, int count) {
		L list = view(listId);
		waitUntil(count + " rows", () -> list.getAdapter() != null && rowCount(list) == count);
		return list;
	}

	/** A view of the list's row (data position, headers skipped) as the adapter builds it. */
	protected <V extends View> V rowView(int listId, int position, int viewId) {
		AdapterView<?> list = view(listId);
		int offset = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		return list.getAdapter().getView(position + offset, null, list).findViewById(viewId);
	}

	protected String rowText(int listId, int position, int textId) {
		return ((TextView) rowView(listId, position, textId)).getText().toString();
	}

	protected void clickRow(int listId, int position, int viewId) {
		rowView(listId, position, viewId).performClick();
		idle();
	}

	/** Sends the view one touch event (down time = event time). */
	protected static void touch(View v, long time, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A slow finger drag over the view (dy > 0 pulls down). */
	protected void drag(int id, float dy) {
		View v = view(id);
		long t = SystemClock.uptimeMillis();
		float y0 = dy > 0 ? 10 : v.getHeight() - 10;
		touch(v, t, MotionEvent.ACTION_DOWN, 10, y0);
		for (int i = 1; i <= 20; i++)
			touch(v, t + i * 50, MotionEvent.ACTION_MOVE, 10, y0 + dy * i / 20);
		touch(v, t + 3000, MotionEvent.ACTION_UP, 10, y0 + dy);
		pass(500);
	}

	/** Takes the device's network away (true) or gives it back (false). */
	protected void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(off ? null : network);
	}

	/** The page's topmost shown dialog, or null. */
	protected PageDialog dialogOf(PageSingle page) {
		return page.getTopDialog();
	}

	protected void click(int id) {
		View v = view(id);
		if (!v.performClick())
			throw new AssertionError("not clickable: " + agent.getResources().getResourceEntryName(id));
		idle();
	}

	protected void clickItem(int listId, int position) {
		AdapterView<?> list = view(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected void type(int id, String text) {
		EditText edit = view(id);
		edit.setText(text);
	}

	/** Fills LoginPage's fields and taps its button. */
	protected void submitLogin(String phone, String password) {
		type(R.id.loginId, phone);
		type(R.id.loginPwd, password);
		click(R.id.loginBttn);
	}

	/** Logs in on the LoginPage on top and waits until it has closed. */
	protected void login(String phone, String password) {
		submitLogin(phone, password);
		waitUntil("login page closed", () -> !(top() instanceof LoginPage));
		pass(500);
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	protected void waitForToast(String text) {
		waitUntil("toast " + text + " (last: " + lastToast() + ")", () -> text.equals(lastToast()));
	}

	/** The dial intent the last tap started: its tel: address. */
	protected String dialed() {
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		return dial.getDataString();
	}

	/** A small JPEG, as a camera or an album leaves it. */
	protected static void writePicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The camera is the device: it writes its picture where the page asked and answers OK; then the crop is confirmed. */
	protected void takePicture() throws Exception {
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(agent).receiveResult(camera, Activity.RESULT_OK, null);
		waitForPage(ImageCroper.class);
		click(R.id.cropSure);
		pass(500);
	}

	protected void assertTop(Class<? extends PageSingle> page) {
		assertEquals(page, top().getClass());
	}
}
