/*
 * A ListView whose rows can be dragged sideways to show child views laid out past the row's right
 * edge. A down event records the touched row and closes any other open row. The first move past
 * touch slop decides the gesture: a horizontal swipe cancels the list's own handling and scrolls
 * the row, while a vertical scroll closes the open row. On release the row snaps fully open or
 * closed at the halfway point, and any change in adapter data closes it.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可侧滑的ListView：横向滑动一行，把行内容左移露出排在行宽之外的操作按钮；
 * 同时只打开一行，点击和竖向滚动照常
 */
public class SwipeListView extends ListView {

	int mTouchSlop;
	float downX, downY;
	int startScroll;
	int state;					//0:未定，1:横向滑动，2:竖向滚动
	View touchRow = null;
	View openRow = null;

	/**
	 * Closes the open row whenever the adapter reports a change, so a shifted row does not stay
	 * open over changed data.
	 */
	DataSetObserver closeObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			closeOpenRow();
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) adapter.registerDataSetObserver(closeObserver);
	}

	/** 行中超出行宽（被隐藏）的宽度，即最大滑动距离 */
	static int hiddenWidth(View row) {
		// Takes the farthest right edge of the visible children minus the row width. For a 400 px
		// row with children ending at 400 and 560 this gives 160; a row that is not a ViewGroup
		// gives 0 and cannot swipe.
		int right = 0;
		if (row instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) row;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != View.GONE) right = Math.max(right, child.getRight());
			}
		}
		return Math.max(0, right - row.getWidth());
	}

	void closeOpenRow() {
		if (openRow != null) openRow.scrollTo(0, 0);
		openRow = null;
	}

	void onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		state = 0;
		int position = pointToPosition((int) downX, (int) downY);
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into a child index.
		touchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		if (openRow != null && openRow != touchRow) closeOpenRow();
		// Remembered so a drag on a row that is already open continues from its offset: from 160,
		// dragging 60 px to the right gives 100.
		startScroll = touchRow == null ? 0 : touchRow.getScrollX();
	}

	boolean checkSwipe(MotionEvent ev) {
		// Once decided, the direction holds for the rest of the gesture.
		if (state != 0) return state == 1;
		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		// Only rows with hidden width can swipe; a horizontal drag on any other row can still turn
		// vertical later.
		if (dx > mTouchSlop && dx > dy && touchRow != null && hiddenWidth(touchRow) > 0) {
			state = 1;
			// A synthetic ACTION_CANCEL sent to the ListView's own handling drops its pending tap
			// and pressed state for the row.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		if (dy > mTouchSlop) {
			state = 2;
			closeOpenRow();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) onDown(ev);
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipe(ev)) return true;
		// A move classed as a swipe returns true above, which takes the gesture away from the
		// row's child views.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) onDown(ev);
		else if (action == MotionEvent.ACTION_MOVE) checkSwipe(ev);
		// Events that are not part of a swipe go to the ListView, so clicks and vertical scrolling
		// behave normally.
		if (state != 1) return super.onTouchEvent(ev);
		int max = hiddenWidth(touchRow);
		if (action == MotionEvent.ACTION_MOVE) {
			// Moving the finger left (downX greater than x) raises the scroll, clamped to 0..max.
			touchRow.scrollTo(Math.max(0, Math.min(max, startScroll + (int) (downX - ev.getX()))), 0);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// With max 160, a scroll of 90 snaps open to 160 and a scroll of 70 snaps closed to 0.
			boolean open = touchRow.getScrollX() > max / 2;
			touchRow.scrollTo(open ? max : 0, 0);
			openRow = open ? touchRow : null;
			state = 0;
		}
		return true;
	}
}
