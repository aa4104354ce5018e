/*
 * Wraps its first child ListView, adding a header TextView above it and a non-selectable footer
 * row to the list. When the list is at its top, a drag that is mostly downward is intercepted and
 * moves both header and list by half the finger distance. Releasing beyond the header height
 * enters refresh mode and calls onRefresh; scrolling until the footer is visible calls onGetmore
 * unless all data is marked loaded. mode allows only one of the two at a time, and the owner must
 * call noticeRefreshDone or noticeGetmoreDone to return to idle.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.R;

/**
 * 包住列表的刷新布局：列表在顶部时下拉刷新，滑到列表底部时加载更多
 */
public class FreshLayout extends FrameLayout implements AbsListView.OnScrollListener {

	static final int MODE_IDLE = 0, MODE_REFRESH = 1, MODE_GETMORE = 2;

	RefreshOrLoadListener mListener = null;
	ListView listView;
	TextView headerText, footerText;
	/**
	 * Read from the header's layout params rather than measured, and used both as the hidden
	 * offset and as the release threshold.
	 */
	int headerHeight;
	int mTouchSlop;
	int mode = MODE_IDLE;
	boolean allLoaded = false;
	boolean pulling = false;
	float downX, downY;
	int scrollState = SCROLL_STATE_IDLE;

	public FreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must declare a ListView as the first child, or this cast fails.
		listView = (ListView) getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headerText = (TextView) inflater.inflate(R.layout.uiheader_default, this, false);
		headerHeight = headerText.getLayoutParams().height;
		// Starts shifted up by its own height, just out of sight above the list.
		headerText.setTranslationY(-headerHeight);
		addView(headerText);
		footerText = (TextView) inflater.inflate(R.layout.uifooter_default, listView, false);
		listView.addFooterView(footerText, null, false);
		listView.setOnScrollListener(this);
	}

	public void setRefreshOrLoadListener(RefreshOrLoadListener l) {
		mListener = l;
	}

	public void noticeRefreshDone(boolean ok) {
		// Ignored unless a refresh is running, so a done call with no refresh in progress changes
		// nothing.
		if (mode != MODE_REFRESH) return;
		mode = MODE_IDLE;
		setPull(0);
	}

	public void noticeGetmoreDone(boolean ok) {
		if (mode != MODE_GETMORE) return;
		mode = MODE_IDLE;
	}

	public void noticeDataAllLoad(boolean allLoaded) {
		this.allLoaded = allLoaded;
		footerText.setText(allLoaded ? R.string.refresh_no_more : R.string.refresh_get_more);
	}

	/** 列表已在顶部 */
	boolean isListTop() {
		// True when position 0 is first and its top has not scrolled above the list's top padding;
		// an empty list also counts as at the top.
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	void setPull(float pull) {
		// A pull of 0 hides the header completely, and a pull of headerHeight shows all of it
		// directly above the shifted list.
		headerText.setTranslationY(pull - headerHeight);
		listView.setTranslationY(pull);
		if (mode == MODE_REFRESH) headerText.setText(R.string.refresh_refreshing);
		else headerText.setText(pull > headerHeight ? R.string.refresh_release : R.string.refresh_pull);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mode == MODE_IDLE) {
			float dy = ev.getY() - downY;
			// Re-evaluated on every move while idle: interception starts once the downward
			// distance exceeds touch slop, beats the horizontal distance, and the list is at its
			// top. With slop 16, a move of dy 20, dx 5 at the top intercepts, and dy 20, dx 30
			// does not.
			pulling = dy > mTouchSlop && dy > Math.abs(ev.getX() - downX) && isListTop();
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Half the finger distance, never below 0, so a 300 px drag pulls 150 px.
			if (mode == MODE_IDLE) setPull(Math.max(0, (ev.getY() - downY) / 2));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			// With headerHeight 100, a 240 px drag leaves translation 120, which starts a refresh
			// and holds the list at 100. A 180 px drag leaves 90 and springs back to 0.
			if (mode == MODE_IDLE && listView.getTranslationY() > headerHeight && mListener != null) {
				mode = MODE_REFRESH;
				setPull(headerHeight);
				mListener.onRefresh();
			} else if (mode == MODE_IDLE) setPull(0);
			return true;
		}
		return true;
	}

	/** 列表底部（页脚）可见时加载更多 */
	void checkGetmore() {
		// The data row count excludes the footer. The footer sits at position count, so
		// lastVisible >= count means it is on screen.
		int count = listView.getCount() - listView.getFooterViewsCount();
		if (mode == MODE_IDLE && !allLoaded && mListener != null && count > 0
				&& listView.getLastVisiblePosition() >= count) {
			mode = MODE_GETMORE;
			mListener.onGetmore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
		// Checked when scrolling comes to rest; onScroll covers the moments while it is still
		// moving.
		if (state == SCROLL_STATE_IDLE) checkGetmore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll calls made while idle are skipped, since the move to idle has already run the
		// check.
		if (scrollState != SCROLL_STATE_IDLE) checkGetmore();
	}

	public static interface RefreshOrLoadListener {
		void onRefresh();
		void onGetmore();
	}
}
