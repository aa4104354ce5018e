/*
 * A custom-drawn on/off switch. A click flips the state, redraws and notifies the listener;
 * setChecked only stores the state and redraws. onDraw paints a rounded track whose color depends
 * on the state, and a white knob at the right end when checked or the left end when not.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换并通知，setChecked只改变状态不通知
 */
public class SwitchButton extends View {

	boolean mChecked = false;
	onStateChangeListener mListener = null;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Made clickable so taps reach performClick.
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * Stores the listener; a later call replaces it.
	 */
	public void onStateChangeListener(onStateChangeListener l) {
		mListener = l;
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so the listener gets the new value.
		// super.performClick then runs any OnClickListener.
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) mListener.onStateChanged(mChecked);
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the height, so the track ends are semicircles and the knob keeps a 2 px
		// margin. In a 100x40 view the knob has radius 18 and is centered at (80,20) when checked
		// or (20,20) when not.
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? Color.parseColor("#47bb60") : Color.parseColor("#c8c8c8"));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
	}

	public interface onStateChangeListener {
		void onStateChanged(boolean state);
	}
}
