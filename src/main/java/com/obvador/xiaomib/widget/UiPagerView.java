/*
 * A horizontal pager fed by a BaseAdapter. populate builds every page view at once, layout puts
 * page i at i times the view width, and the view scrolls its content to show the current page.
 * Drags that are more horizontal than vertical are intercepted and scroll directly; on release
 * moveToPage starts a Scroller animation that computeScroll steps frame by frame. The listener
 * gets page numbers starting at 1 on page changes, on repopulation and when it is registered.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * 横向翻页视图：每页来自BaseAdapter，滑动后停在整页，页码从1开始通知
 */
public class UiPagerView extends ViewGroup {

	BaseAdapter mAdapter = null;
	PositionListener mListener = null;
	Scroller mScroller;
	int mTouchSlop;
	/**
	 * Zero-based, while the listener is given currPage + 1.
	 */
	int currPage = 0;
	float downX, downY;
	int startScroll;
	boolean dragging;

	DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	public UiPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(BaseAdapter adapter) {
		// The old adapter's observer is removed so its changes stop rebuilding this view; the new
		// adapter must not be null.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		populate();
	}

	public void setPositionListener(PositionListener l) {
		mListener = l;
		// Reports the current page at once, so a new listener starts out in step.
		if (mAdapter != null && mAdapter.getCount() > 0) mListener.onPositionChange(currPage + 1);
	}

	void populate() {
		// All page views are rebuilt on every change, and getView receives no convertView to
		// reuse.
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) addView(mAdapter.getView(i, null, this));
		// Clamps the page after the data shrinks; an empty adapter gives min(0, -1) = -1, raised
		// to 0.
		currPage = Math.max(0, Math.min(currPage, getChildCount() - 1));
		// Before the first layout the width is 0, so this scrolls to 0; onLayout aligns the page
		// once the size is known.
		scrollTo(currPage * getWidth(), 0);
		if (mListener != null && getChildCount() > 0) mListener.onPositionChange(currPage + 1);
	}

	void moveToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		// Animates from the current scroll to the page start; with width 1080, scroll 400 and page
		// 1, dx is 680.
		mScroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0);
		invalidate();
		// The listener fires when the animation starts, and only if the page actually changed.
		if (page != currPage) {
			currPage = page;
			if (mListener != null) mListener.onPositionChange(currPage + 1);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation has finished, which ends the redraw
		// chain.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each page is measured at exactly the pager's own size.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
		// After a size change the view scrolls back to the start of the current page at the new
		// width.
		if (changed) scrollTo(currPage * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - downX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
				// The drag starts from the current position, and stopping any running animation
				// keeps it from moving the view during the drag.
				startScroll = getScrollX();
				mScroller.abortAnimation();
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			startScroll = getScrollX();
			mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolling is clamped between the first page and the start of the last page.
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(max, startScroll + (int) (downX - ev.getX()))), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 拖过四分之一页即翻到相邻页
			int diff = getScrollX() - currPage * getWidth();
			moveToPage(Math.abs(diff) > getWidth() / 4 ? currPage + (diff > 0 ? 1 : -1) : currPage);
			dragging = false;
			break;
		}
		// Always true, so the pager keeps receiving the rest of the gesture.
		return true;
	}

	public interface PositionListener {
		void onPositionChange(int position);
	}
}
