package com.obvador.xiaomib;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.pages.ParttimeManagePage;
import com.obvador.xiaomib.widget.PickListView;

import org.json.JSONObject;

/** The part-time tests' way in: HomePage's style 1002 entry, then the hub's sub-menus (10021 … 10024 in order). */
abstract class JobCase extends AppTest {
	protected ParttimeManagePage openHub(String phone, String password) throws Exception {
		launchLoggedIn(phone, password);
		GridView home = view(R.id.homeGrid);
		waitUntil("menu", () -> home.getAdapter() != null && home.getAdapter().getCount() > 1);
		clickItem(R.id.homeGrid, 1);
		ParttimeManagePage hub = waitForPage(ParttimeManagePage.class);
		GridView grid = view(R.id.gridView);
		waitUntil("sub-menus", () -> grid.getAdapter() != null);
		return hub;
	}

	protected <T extends PageSingle> T openMenu(int sort, Class<T> page) {
		clickItem(R.id.gridView, sort - 10021);
		return waitForPage(page);
	}

	/** Waits until the list on top shows this many rows (headers and footers not counted). */
	protected ListView rows(int id, int count) {
		ListView list = view(id);
		waitUntil(count + " rows", () -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count);
		return list;
	}

	/** A view of the list's row (data position, headers skipped) as the adapter builds it. */
	protected <V extends View> V rowView(int listId, int position, int viewId) {
		AdapterView<?> list = view(listId);
		int offset = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		View row = list.getAdapter().getView(position + offset, null, list);
		return row.findViewById(viewId);
	}

	protected String rowText(int listId, int position, int textId) {
		return ((TextView) rowView(listId, position, textId)).getText().toString();
	}

	protected void clickRow(int listId, int position, int viewId) {
		rowView(listId, position, viewId).performClick();
		idle();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected JSONObject job(int id) {
		return backend.store.find("jobs", "id", id);
	}

	/** Drags the wheel until its row `position` is centred and lets it settle (the wheel reports the row it stops on). */
	protected void pick(int wheelId, int position) {
		PickListView wheel = view(wheelId);
		waitUntil("wheel laid out", () -> wheel.getChildCount() > 0);
		int item = wheel.getChildAt(0).getHeight();
		int top = item / 2 - (wheel.getHeight() - wheel.getPaddingTop() - wheel.getPaddingBottom()) / 2; // row 0 centred
		int dy = (position - Math.round((wheel.getScrollY() - top) / (float) item)) * item;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, 0);
		touch(wheel, t + 10, MotionEvent.ACTION_MOVE, -100); // past the touch slop
		touch(wheel, t + 20, MotionEvent.ACTION_MOVE, -dy);
		for (int i = 1; i <= 5; i++) // held still: no fling
			touch(wheel, t + 20 + i * 50, MotionEvent.ACTION_MOVE, -dy);
		touch(wheel, t + 300, MotionEvent.ACTION_UP, -dy);
		for (int i = 0; i < 20; i++) {
			pass(50);
			wheel.computeScroll();
		}
		idle();
	}

	static void touch(View v, long time, int action, float y) {
		MotionEvent ev = MotionEvent.obtain(time, time, action, 10, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
