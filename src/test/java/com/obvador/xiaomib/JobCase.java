package com.obvador.xiaomib;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvador.xiaomib.pages.ParttimeManagePage;
import com.obvador.xiaomib.widget.PickListView;

import org.json.JSONObject;

/** The part-time tests' way in: HomePage's style 1002 entry, then the hub's sub-menus (10021 … 10024 in order). */
abstract class JobCase extends AppTest {
	protected ParttimeManagePage openHub(String phone, String password) throws Exception {
		return openHub(phone, password, 1, ParttimeManagePage.class, R.id.gridView);
	}

	protected <T extends PageSingle> T openMenu(int sort, Class<T> page) {
		clickItem(R.id.gridView, sort - 10021);
		return waitForPage(page);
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
		touch(wheel, t, MotionEvent.ACTION_DOWN, 10, 0);
		touch(wheel, t + 10, MotionEvent.ACTION_MOVE, 10, -100); // past the touch slop
		touch(wheel, t + 20, MotionEvent.ACTION_MOVE, 10, -dy);
		for (int i = 1; i <= 5; i++) // held still: no fling
			touch(wheel, t + 20 + i * 50, MotionEvent.ACTION_MOVE, 10, -dy);
		touch(wheel, t + 300, MotionEvent.ACTION_UP, 10, -dy);
		for (int i = 0; i < 20; i++) {
			pass(50);
			wheel.computeScroll();
		}
		idle();
	}
}
