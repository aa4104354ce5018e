/*
 * Shows a bitmap under a centered square crop window that the user drags with one finger and
 * pinches to zoom, and renders what lies inside that window into a new square bitmap.
 * setImageBitmap stores the image and requests recentering. Every onDraw first calls checkMatrix,
 * which clamps the shared scale and translation fields so the image keeps covering the window,
 * then draws the image, dims the area outside the window and strokes its border. Touch and scale
 * callbacks only change those fields and invalidate, leaving the clamping to the next draw;
 * getCropImage reuses the same fields.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.ViewConfiguration;

public class ImageBigView extends View implements OnScaleGestureListener{

	Bitmap mBitmap;
	Matrix matrix;
	Rect bounds;
	int imgSize;
	float imgScale;
	boolean showCenter;
	ScaleGestureDetector scaleDetector;

	int imgTranX;
	int imgTranY;
	int mTouchSlop;

	int pointer_id;
	float lastTouchX;
	float lastTouchY;
	float fromTouchX;
	float fromTouchY;
	boolean allow_slop;

	Paint mPaint;
	Path border;
	public ImageBigView(Context context) {
		this(context, null);
	}

	public ImageBigView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ImageBigView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		bounds = new Rect();
		border = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		matrix = new Matrix();
		imgSize = 0;
		imgScale = 1;
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	public void setImageBitmap(Bitmap bmp)
	{
		mBitmap = bmp;
		// The longest image side caps the crop size in getCropSize and sets the requested size in
		// onMeasure.
		imgSize = Math.max(bmp.getWidth(), bmp.getHeight());
		// Makes the next checkMatrix center the new image instead of clamping the previous offset.
		showCenter = true;
		invalidate();
	}

	public Bitmap getCropImage()
	{
		Bitmap result = null;
		if(mBitmap != null)
		{
			int useSize = getCropSize();
			result = Bitmap.createBitmap(useSize, useSize, Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Matrix matrix = new Matrix();
			matrix.setScale(imgScale, imgScale);
			// The shift is minus the window's left and top edges, so the window lands at the
			// output's origin; for a 1080-wide view with an 800 crop, distanceX = (800 - 1080) / 2
			// = -140.
			int distanceX = (useSize - getMeasuredWidth()) / 2;
		    int distanceY = (useSize - getMeasuredHeight()) / 2;
		    matrix.postTranslate(imgTranX + distanceX, imgTranY + distanceY);
			canvas.drawBitmap(mBitmap, matrix, null);
		}
		return result;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int defaultBorder = 40;
		int useWidth;
		// For any mode other than EXACTLY the view asks for the longest image side plus 40 pixels;
		// before a bitmap is set imgSize is 0, giving 40.
		if(widthMode == MeasureSpec.EXACTLY)
			useWidth = widthSize;
		else
			useWidth = defaultBorder+imgSize;

		int useHeight;
		if(heightMode == MeasureSpec.EXACTLY)
			useHeight = heightSize;
		else
			useHeight = defaultBorder+imgSize;

		setMeasuredDimension(useWidth, useHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(mBitmap != null)
		{
			// Clamping must run before the matrix is built so the frame never shows the image
			// outside its limits.
			checkMatrix();

			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int useSize = getCropSize();

			matrix.reset();
			matrix.setScale(imgScale, imgScale);
			matrix.postTranslate(imgTranX, imgTranY);
			canvas.drawBitmap(mBitmap, matrix, null);


			mPaint.setStyle(Style.FILL);
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(128);

			// The left and right strips span the full height, while the top and bottom strips are
			// only as wide as the window, so no area is dimmed twice.
			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = 0;
			bounds.right = (width - useSize)/2;
			canvas.drawRect(bounds, mPaint);

			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = (width + useSize)/2;
			bounds.right = width;
			canvas.drawRect(bounds, mPaint);

			bounds.top = 0;
			bounds.bottom = (height - useSize)/2;
			bounds.left = (width - useSize)/2;
			bounds.right = (width + useSize)/2;
			canvas.drawRect(bounds, mPaint);

			bounds.top = (height + useSize)/2;
			bounds.bottom = height;
			bounds.left = (width - useSize)/2;
			bounds.right = (width + useSize)/2;
			canvas.drawRect(bounds, mPaint);

			border.reset();
			border.moveTo((width - useSize)/2, (height - useSize)/2);
			border.lineTo((width + useSize)/2, (height - useSize)/2);
			border.lineTo((width + useSize)/2, (height + useSize)/2);
			border.lineTo((width - useSize)/2, (height + useSize)/2);
			border.close();

			// A stroke of 2 density-independent pixels.
			float borderSize = 2 * getContext().getResources().getDisplayMetrics().density;
			mPaint.setStyle(Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(borderSize);
			canvas.drawPath(border, mPaint);
		}
	}

	public void checkMatrix()
	{
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int imgWidth = mBitmap.getWidth();
		int imgHeight = mBitmap.getHeight();
		int useDimen = getCropSize();

		// The larger ratio makes the shorter image side fill the window; with an 800 crop and a
		// 1600x1000 image, the ratios are 0.5 and 0.8, so the minimum scale 0.8 gives 1280x800.
		float minScaleX = (float)useDimen /imgWidth;
		float minScaleY = (float)useDimen /imgHeight;
		float maxScaleX = (float)width/imgWidth;
		float maxScaleY = (float)height/imgHeight;
		float minScale = Math.max(minScaleX, minScaleY);
		float maxScale = Math.max(maxScaleX, maxScaleY);
		// The upper bound is the larger of 2 and twice the minimum scale.
		maxScale = Math.max(2, minScale * 2);
		imgScale = Math.max(minScale, imgScale);
		imgScale = Math.min(maxScale, imgScale);

		// These limits depend on imgScale, so they are read only after the scale has been clamped.
		int maxX = getMaxMoveX();
		int maxY = getMaxMoveY();
		int minX = getMinMoveX();
		int minY = getMinMoveY();
		if(showCenter)
		{
			// Centering uses the midpoint of the allowed translation range on each axis.
			imgTranX = (maxX+minX)/2;
			imgTranY = (maxY+minY)/2;
			showCenter = false;
		}
		else
		{
			imgTranX = Math.min(imgTranX, maxX);
			imgTranX = Math.max(imgTranX, minX);
			imgTranY = Math.min(imgTranY, maxY);
			imgTranY = Math.max(imgTranY, minY);
		}
	}

	public int getMaxMoveX()
	{
		int width = getMeasuredWidth();
		int useDimen = getCropSize();
		// The largest translation puts the image's left edge on the window's left edge.
		return (width-useDimen)/2;
	}

	public int getMaxMoveY()
	{
		int height = getMeasuredHeight();
		int useDimen = getCropSize();
		return (height-useDimen)/2;
	}

	public int getMinMoveX()
	{
		int width = getMeasuredWidth();
		int imgWidth = mBitmap.getWidth();
		int useDimen = getCropSize();
		int baseX = (width+useDimen)/2;
		// The smallest translation puts the scaled image's right edge on the window's right edge;
		// with a 1080 view, 800 crop and 1280 scaled width this is 940 - 1280 = -340.
		return (int)(baseX-imgScale*imgWidth);
	}

	public int getMinMoveY()
	{
		int height = getMeasuredHeight();
		int imgHeight = mBitmap.getHeight();
		int useDimen = getCropSize();
		int baseY = (height+useDimen)/2;
		return (int)(baseY-imgScale*imgHeight);
	}

	public int getCropSize()
	{
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// The crop square is the shorter view side, capped at the longest image side.
		int maxSize = Math.min(width, height);
		return Math.min(maxSize, imgSize);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		// The factor is applied without bounds here; checkMatrix limits it on the next draw.
		imgScale *= scaleFactor;
		invalidate();
		return true;
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		{
			pointer_id = ev.getPointerId(0);
			int index = ev.findPointerIndex(pointer_id);
			fromTouchX = lastTouchX = ev.getX(index);
			fromTouchY = lastTouchY = ev.getY(index);
			allow_slop = false;
		}
		break;
		case MotionEvent.ACTION_MOVE:
		{
			int index = ev.findPointerIndex(pointer_id);
			float ex = ev.getX(index);
			float ey = ev.getY(index);

			// Panning starts only after the finger has moved past the touch slop from where it
			// went down; after that, each move adds the change since the previous event, truncated
			// to whole pixels.
			if(allow_slop)
			{
				int diffX = (int) (ex - lastTouchX);
				int diffY = (int) (ey - lastTouchY);
				imgTranX += diffX;
				imgTranY += diffY;
			}
			else
			{
				int diffX = (int) (ex - fromTouchX);
				int diffY = (int) (ey - fromTouchY);
				// The move that crosses the slop does not pan; it only enables panning for the
				// following moves.
				allow_slop = Math.abs(diffX)> mTouchSlop || Math.abs(diffY)>mTouchSlop;
			}

			lastTouchX = ex;
			lastTouchY = ey;
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		{
			int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
			        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int id = ev.getPointerId(pointerIndex);
			// the tracked pointer went up: continue tracking with the other one
			if(id == pointer_id)
			{
				int newIndex = (pointerIndex==0?1:0);
				pointer_id = ev.getPointerId(newIndex);
				// Resetting both the start and last positions to the remaining finger keeps the
				// image from jumping.
				fromTouchX = lastTouchX = ev.getX(newIndex);
				fromTouchY = lastTouchY = ev.getY(newIndex);
			}
		}
		break;
		}

		// The scale detector sees every event, including those handled above, and returning true
		// keeps this view receiving the rest of the gesture.
		scaleDetector.onTouchEvent(ev);
		invalidate();
		return true;
	}

}
