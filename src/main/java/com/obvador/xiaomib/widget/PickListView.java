/*
 * A vertical wheel picker built on AdapterView: adapter rows of one fixed height are stacked in
 * content coordinates, and scrollY decides which row sits in the centre slot, which is framed by
 * two lines and fading shadows. Children are rebuilt inside onMeasure whenever the adapter, its
 * data, the padding or the size changes. While dragging or animating, freshActives keeps only the
 * rows within about half a view height of the visible area and recycles the rest. Touches drag
 * scrollY directly, while flings and taps start the OverScroller that computeScroll advances.
 * scrollExactly then snaps to a row boundary, and checkPositionChange reports the centred row to
 * OnPickChangeListener.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.OverScroller;

import com.obvador.xiaomib.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class PickListView extends AdapterView<BaseAdapter> {
	//存储每行View的Map
	HashMap<View,String>positionMap;
	//保存正在显示的View
	LinkedList<View> activesList;
	//保存已经复用的View
	LinkedList<View> recycleList;
	//保存待删除的View
	LinkedList<View>destroyList;
	//用于实现异步同步的锁对象
	Object lockObject;
	//附属的Adapter
	BaseAdapter listAdapter;
	//Adapter监听器
	ListDataSetObserver dataObserver;
	//滑动器
	OverScroller mScroller;
	//收拾控制时单点移动最小距离
	final int mTouchSlop;
	//拖动时最小惯性移动速度
	final int minumFling;
	//拖动时最大惯性移动速度
	final int maxumFling;
	//单项的高度
	int pickItemHeight;
	//线和阴影的颜色
	int pickLineColor;
	int pickShadowColor;
	//过度拉伸边界
	final int boudLength;
	//用于绘制线条及阴影的画笔
	Paint headerPaint;
	Paint footerPaint;
	Paint line_paint;
	//指示阴影是否有必要重绘
	int headerShadow;
	int footerShadow;
	//阴影绘制区域矩形
	Rect shadowRect;
	//数据是否已经变化
	boolean dataChanged;
	//控件整体是否需要重置滑动为中间所选项
	boolean resetScroll;
	//价差旧数据用
	int oldPaddingLeft;
	int oldPaddingTop;
	int oldPaddingRight;
	int oldPaddingBottom;
	int oldListWidth;
	int oldListHeight;

	/**
	 * Last position passed to the listener; -1 means none, so after setAdapter the next centred
	 * row is reported even if it has the same index.
	 */
	int oldPosition;
	//选择居中监听回调
	OnPickChangeListener mListener;
	//触屏拖动事件用
	int pointerId;
	boolean allow_slop;
	float touchFromY;
	int flingFromY;
	VelocityTracker vcTracker;

	public PickListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		oldPaddingLeft=0;
		oldPaddingTop=0;
		oldPaddingRight=0;
		oldPaddingBottom=0;
		oldListWidth=0;
		oldListHeight=0;
		oldPosition=-1;
		headerShadow=0;
		footerShadow=0;
		// Drives fling, snap and tap-to-centre animations, which computeScroll applies frame by
		// frame.
		mScroller=new OverScroller(context);
		ViewConfiguration conf=ViewConfiguration.get(context);
		mTouchSlop=conf.getScaledTouchSlop();
		minumFling=conf.getScaledMinimumFlingVelocity();
		maxumFling=conf.getScaledMaximumFlingVelocity();
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PickListView);
        final float density = context.getResources().getDisplayMetrics().density;
        // Item height defaults to 32dp and the shadow colour to opaque white.
        pickItemHeight = typedArray.getDimensionPixelSize(R.styleable.PickListView_pickItemHeight, (int) (32 * density));
        pickShadowColor = typedArray.getColor(R.styleable.PickListView_pickShadowColor, Color.WHITE);
        typedArray.recycle();
        // Vertical overscroll allowed past either end of a fling, fixed at 32dp.
        boudLength=(int)(32*density);
        dataObserver=new ListDataSetObserver();
        positionMap=new HashMap<View, String>();
        activesList=new LinkedList<View>();
        recycleList=new LinkedList<View>();
        destroyList=new LinkedList<View>();
        lockObject=new Object();
        this.line_paint = new Paint();
		this.line_paint.setAntiAlias(true);
		this.line_paint.setColor(Color.parseColor("#a0a0a0"));
        shadowRect=new Rect();
        headerPaint=new Paint();
        footerPaint=new Paint();
	}
	
	public PickListView(Context context) {
        this(context, null);
    }

    public PickListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


	@Override
	public BaseAdapter getAdapter() {
		return listAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		
	}
	/**
	 * Moves the observer to the new adapter, stops any animation and flags a full rebuild with the
	 * scroll reset to row 0. The rebuild itself happens in the onMeasure that requestLayout leads
	 * to.
	 */
	@Override
	public void setAdapter(BaseAdapter adapter) {
		if(listAdapter!=null){
			listAdapter.unregisterDataSetObserver(dataObserver);
		}
		listAdapter=adapter;
		if(listAdapter!=null){
			listAdapter.registerDataSetObserver(dataObserver);
		}
		//abort scrolling
		if(!mScroller.isFinished()){
			mScroller.abortAnimation();
		}
		dataChanged=true;
		resetScroll=true;
		oldPosition=-1;
		requestLayout();
	}
	
	public void setOnPickChangeListener(OnPickChangeListener listener){
		this.mListener=listener;
	}

	/**
	 * Children are rebuilt here rather than in onLayout. A change in padding or size marks the
	 * data as changed, and any pending change recycles all rows and reinstalls those around the
	 * current scroll.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode=MeasureSpec.getMode(widthMeasureSpec);
		int heightMode=MeasureSpec.getMode(heightMeasureSpec);
		int widthSize=MeasureSpec.getSize(widthMeasureSpec);
		int heightSize=MeasureSpec.getSize(heightMeasureSpec);		
		int listWidth=0;
		int listHeight=0;		
		// wrap_content (AT_MOST) takes the width it is offered, like match_parent.
		if(widthMode!=MeasureSpec.UNSPECIFIED){
			listWidth=widthSize;
		}else{
			listWidth=getPaddingLeft()+getPaddingRight();
		}
		// Any height mode other than EXACTLY shows seven rows, e.g. 7*96 = 672 px plus padding.
		if(heightMode==MeasureSpec.EXACTLY){
			listHeight=heightSize;
		}else{
			listHeight=getPaddingTop()+getPaddingBottom()+7*pickItemHeight;
		}
		setMeasuredDimension(listWidth, listHeight);		
		int paddingTop=getPaddingTop();
		int paddingLeft=getPaddingLeft();
		int paddingRight=getPaddingRight();
		int paddingBottom=getPaddingBottom();
		// The stored padding and size let repeated measure passes with unchanged values skip the
		// rebuild.
		if(oldPaddingLeft!=paddingLeft||oldPaddingTop!=paddingTop||
				oldPaddingRight!=paddingRight||oldPaddingBottom!=paddingBottom||
				listWidth!=oldListWidth||listHeight!=oldListHeight){
			oldListWidth=listWidth;
			oldListHeight=listHeight;
			oldPaddingLeft=paddingLeft;
			oldPaddingTop=paddingTop;
			oldPaddingRight=paddingRight;
			oldPaddingBottom=paddingBottom;
			dataChanged=true;
		}	
		if(dataChanged){
			dataChanged=false;
			destroyViews();
			installViews();
		}
	}

	/**
	 * Draws the rows first, then overlays that stay put on screen, because translating by scrollY
	 * cancels the scroll applied to the canvas. With height 672 and row 96, offsetY is 288: the
	 * top gradient covers 0..288, the bottom one 384..672, and the lines sit at 288 and 384.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.save();
		canvas.translate(0, getScrollY());
		//绘制衬底线
		int listwith = getMeasuredWidth();
		int listHeight = getMeasuredHeight();
		int offsetY = (listHeight - pickItemHeight)/2;
		shadowRect.left=0;
		shadowRect.right=listwith;
		shadowRect.top=0;
		shadowRect.bottom=offsetY;
		// The top gradient goes from opaque at the edge, through alpha 224, to 96 at the centre
		// slot; the footer mirrors it, so rows fade toward both edges.
		if(headerShadow!=offsetY){
			int r=Color.red(pickShadowColor);
			int g=Color.green(pickShadowColor);
			int b=Color.blue(pickShadowColor);
			int color1 = Color.argb(255, r, g, b);
			int color2 = Color.argb(224, r, g, b);
			int color3 = Color.argb(96, r, g, b);
			Shader mShader = new LinearGradient(0, 0, 0, offsetY, new int[]{color1,color2,color3}, null, Shader.TileMode.REPEAT);
			headerPaint.setShader(mShader);
		}
		canvas.drawRect(shadowRect, headerPaint);
		shadowRect.bottom=listHeight;
		shadowRect.top=listHeight-offsetY;	
		if(footerShadow!=offsetY){
			int r=Color.red(pickShadowColor);
			int g=Color.green(pickShadowColor);
			int b=Color.blue(pickShadowColor);
			int color1 = Color.argb(96, r, g, b);
			int color2 = Color.argb(224, r, g, b);
			int color3 = Color.argb(255, r, g, b);
			Shader mShader = new LinearGradient(0, shadowRect.top, 0, shadowRect.bottom, 
					new int[]{color1,color2,color3}, null, Shader.TileMode.REPEAT);
			footerPaint.setShader(mShader);
		}
		canvas.drawRect(shadowRect, footerPaint);
		canvas.drawLine(0, (listHeight - pickItemHeight)/2, listwith, (listHeight - pickItemHeight)/2, this.line_paint);  //画直线
		canvas.drawLine(0, listHeight - (listHeight - pickItemHeight)/2, listwith, listHeight - (listHeight - pickItemHeight)/2, this.line_paint);  //画直线
		canvas.restore();
	}
	
	int getListCount(){
		if(listAdapter!=null){
			return listAdapter.getCount();
		}else{
			return 0;
		}
	}
	
	/**
	 * This offset centres row 0 in the padded area: half a row minus half the content height. With
	 * row 96 and content 672 it is 48-336 = -288, so the space above the first row shows empty.
	 */
	int getMinScroll(){
		int listCount=getListCount();
		if(listCount>0){
			int listHeight = getMeasuredHeight();
			listHeight=listHeight-getPaddingTop()-getPaddingBottom();	
			return pickItemHeight/2-listHeight/2;
		}else{
			return 0;
		}
	}
	/**
	 * This offset centres the last row: with 10 rows of 96 in 672 px it is 960-336-48 = 576, which
	 * equals -288 + 9*96. Both bounds are 0 when there are no rows.
	 */
	int getMaxScroll(){
		int listCount=getListCount();
		if(listCount>0){
			int listHeight = getMeasuredHeight();
			listHeight=listHeight-getPaddingTop()-getPaddingBottom();
			return pickItemHeight*listCount-listHeight/2-pickItemHeight/2;
		}else{
			return 0;
		}
	}

	/**
	 * Detaches each active row into the recycle list and drops it from positionMap. It walks
	 * backward so that remove(i) does not shift indices still to be visited.
	 */
	void destroyViews(){
		synchronized (lockObject) {
			int count=activesList.size();
			for(int i=count-1;i>=0;i--){
				View vw=activesList.remove(i);
				positionMap.remove(vw);
				removeViewInLayout(vw);
				recycleList.add(vw);
			}
		}
	}

	/**
	 * The same steps as destroyViews, for one view; freshActives calls it while holding
	 * lockObject.
	 */
	void destroyChild(View vChild){
		activesList.remove(vChild);
		positionMap.remove(vChild);
		removeViewInLayout(vChild);
		recycleList.add(vChild);
	}

	/**
	 * A null result makes the adapter create a fresh view.
	 */
	View obtainChild(){
		if(recycleList.isEmpty()){
			return null;
		}else{
			return recycleList.remove(0);
		}
	}


	/**
	 * Snaps to the row boundary at or before scrollY, measured from getMinScroll, and clamps it to
	 * the scroll range. With min -288 and row 96, scrollY -100 gives offset 188 % 96 = 92 and
	 * target -192. Below the range, -320 gives the Java remainder -32 and target -288. A mismatch
	 * starts an animation of 4 ms per pixel, capped at 240 ms, whose end computeScroll routes back
	 * here; once aligned, the centred row is reported.
	 */
	void scrollExactly(boolean toEnd){
		int scrollY=getScrollY();
		int offset=(scrollY-getMinScroll())%pickItemHeight;
		int target=scrollY-offset;
		target=Math.max(target, getMinScroll());
		target=Math.min(target, getMaxScroll());
		if(target!=scrollY){
			int duration=Math.abs(target-scrollY)*4;
			duration=Math.min(240, duration);
			mScroller.startScroll(0, scrollY, 0, target-scrollY, duration);
			invalidate();
		}else{
			checkPositionChange(getScrollY());
		}
	}

	/**
	 * Runs after destroyViews, so no row views remain and every row in the band is added anew. A
	 * pending reset scrolls to getMinScroll (row 0 centred) first, and the final scrollExactly
	 * aligns a scroll left mid-row by an earlier size.
	 */
	void installViews(){
		if(!mScroller.isFinished()){
			mScroller.abortAnimation();
		}
		if(listAdapter!=null){
			int scrollY=getScrollY();
			if(resetScroll){
				scrollY=getMinScroll();
				resetScroll=false;
				scrollTo(0, scrollY);
			}
			freshActives(scrollY, true);
			scrollExactly(false);
		}
	}

	/**
	 * Keeps views only for rows from (scrollY - h/2)/row to (scrollY + 3h/2)/row, where h is the
	 * padded height, clamped to the adapter range. With h 672, row 96 and scrollY -288 that is -6
	 * → 0 up to 7. Rows leaving the band are recycled before new ones are added, so their views
	 * can be reused. toEnd adds rows in ascending order, otherwise descending.
	 */
	void freshActives(int scrollY, boolean toEnd){
		int listHeight = getMeasuredHeight();
		listHeight=listHeight-getPaddingTop()-getPaddingBottom();
		int top=(scrollY-listHeight/2)/pickItemHeight;
		int bottom=(scrollY+listHeight+listHeight/2)/pickItemHeight;
		// With an empty adapter bottom becomes -1, so every existing row is removed and none is
		// added.
		int listCount=getListCount()-1;
		bottom=Math.min(listCount, bottom);
		top=Math.max(0, top);
		synchronized(lockObject){
			Set<View> vset=positionMap.keySet();
			for(View vw:vset){
				String value=positionMap.get(vw);
				int pos=Integer.parseInt(value);
				if(pos<top||pos>bottom){
					destroyList.add(vw);
				}
			}
			for(View vw:destroyList){
				destroyChild(vw);
			}
			destroyList.clear();
			if(toEnd){
				for(int i=top;i<=bottom;i++){
					String value=String.valueOf(i);
					if(!positionMap.containsValue(value)){
						addChildView(i, toEnd);
					}
				}
			}else{
				for(int i=bottom;i>=top;i--){
					String value=String.valueOf(i);
					if(!positionMap.containsValue(value)){
						addChildView(i, toEnd);
					}
				}
			}
		}
	}

	/**
	 * Binds one row: a recycled view has its layout state cleared before the adapter gets it as
	 * convertView. The row is then registered in positionMap and activesList, attached without a
	 * new layout request, measured to the padded width and row height, and placed at paddingTop +
	 * row*position. For example, position 3 with row 96 and no padding spans 288..384.
	 */
	void addChildView(int position, boolean toEnd){

		View convertView=obtainChild();
		if(convertView!=null){
			cleanupLayoutState(convertView);
		}
		convertView=listAdapter.getView(position, convertView, this);
		int width=getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
		int widthSpec=MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec=MeasureSpec.makeMeasureSpec(pickItemHeight, MeasureSpec.EXACTLY);
		int top=getPaddingTop()+pickItemHeight*position;
		int left=getPaddingLeft();

		positionMap.put(convertView, String.valueOf(position));
		activesList.add(convertView);
		// toEnd appends the child; otherwise it is inserted first, matching the order in which
		// freshActives adds rows.
		addViewInLayout(convertView, toEnd?getChildCount():0, 
				new AbsListView.LayoutParams(width, pickItemHeight));
		convertView.measure(widthSpec, heightSpec);
		convertView.layout(left, top, left+width, top+pickItemHeight);
	}

	/**
	 * When the followed finger lifts, tracking switches to the other of the first two pointers.
	 * touchFromY and flingFromY are re-based at the current scroll so the next move continues
	 * without a jump, and clearing the tracker drops the lifted finger's velocity samples.
	 */
	void onSecondaryPointerUp(MotionEvent ev){
		final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == this.pointerId) {
			if (vcTracker != null) {
				vcTracker.clear();
			}
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			this.pointerId = ev.getPointerId(newPointerIndex);
			this.touchFromY = ev.getY(newPointerIndex);
			this.flingFromY = getScrollY();
		}
	}

	/**
	 * A down while the scroller runs takes the gesture at once, so the touch stops the motion.
	 * Otherwise the start is recorded, and the gesture is taken only after a vertical move beyond
	 * the touch slop, which also asks ancestors not to intercept.
	 */
	@Override	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();      
		boolean result = false;
		switch(action){
		case MotionEvent.ACTION_DOWN:
			if(!mScroller.isFinished()){
				result=true;
			}else{
				pointerId = ev.getPointerId(0);
				flingFromY = getScrollY();
				touchFromY = ev.getY();
				allow_slop = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerIndex = ev.findPointerIndex(pointerId);
			int diffy = (int)(ev.getY(pointerIndex) - touchFromY);
			if(Math.abs(diffy)>mTouchSlop){
				ViewParent vp=getParent();
				if(vp!=null){
					vp.requestDisallowInterceptTouchEvent(true);	
				}
				result = true;
				// touchFromY stays at the down point, so the first move seen by onTouchEvent
				// scrolls by the full distance, slop included.
				allow_slop = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		return result;
	}
	 
	/**
	 * Consumes every event. A down during an animation stops it and counts as a drag already past
	 * the slop, so the next move scrolls immediately.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(vcTracker==null){
			vcTracker=VelocityTracker.obtain();
		}
		vcTracker.addMovement(ev);
		final int action = ev.getActionMasked();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			if(!mScroller.isFinished()){
				mScroller.abortAnimation();
				allow_slop=true;
			}else{
				allow_slop=false;
			}
			pointerId = ev.getPointerId(0);
			flingFromY = getScrollY();
			touchFromY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerIndex = ev.findPointerIndex(pointerId);
			// A finger moving up makes diffy positive and raises scrollY: from flingFromY 0 and
			// touchFromY 500, a move to y 380 gives target 120. No clamping happens here, so the
			// scroll can pass either end until release.
			int diffy = (int)(touchFromY-ev.getY(pointerIndex));
			if(allow_slop){
				int target=flingFromY+diffy;
				// Rows for the target are filled before scrolling so they exist when drawn.
				freshActives(target, target>=getScrollY());
				scrollTo(0, target);
			}else if(Math.abs(diffy)>mTouchSlop){
				allow_slop=true;
				ViewParent vp=getParent();
				if(vp!=null){
					vp.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onEventFinish(ev);
			break;
		case MotionEvent.ACTION_UP:
			onEventFinish(ev);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}	
		return true;
	}
	/**
	 * Ends a gesture on up or cancel, reading the tracker in pixels per second and then releasing
	 * it. After a drag, the view flings against the finger velocity within
	 * getMinScroll..getMaxScroll, with boudLength of overscroll. After a tap, it animates the
	 * tapped row to the centre.
	 */
	private void onEventFinish(MotionEvent ev){
		vcTracker.computeCurrentVelocity(1000);
		int velocityY = (int)vcTracker.getYVelocity();
		vcTracker.recycle();
		vcTracker=null;
		if(allow_slop){
			int minScroll=getMinScroll();
			int maxScroll=getMaxScroll();
			mScroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 
					minScroll, maxScroll, 0, boudLength);
		}else{
			//scroll to center
			int pointerIndex = ev.findPointerIndex(pointerId);
			int ty = (int) ev.getY(pointerIndex);
			ty+=getScrollY();
			int listHeight = getMeasuredHeight();
			int offsetY = (listHeight - pickItemHeight)/2;
			// The row under the tap is content y minus getMinScroll minus offsetY, divided by the
			// row height. With row 96, height 672 and row 2 centred at scrollY -96, a tap at y 100
			// gives ty 4 and (4+288-288)/96 = 0. The result is then clamped to the adapter range.
			int itemIndex = (ty-getMinScroll()-offsetY)/pickItemHeight;
			int count=getListCount();
			itemIndex = Math.min(count-1, itemIndex);
			itemIndex = Math.max(0, itemIndex);
			String value=String.valueOf(itemIndex);
			// Only a row that currently has a view is centred; the animation lasts one ms per
			// pixel, kept between 120 and 480 ms.
			if(positionMap.containsValue(value)){
				int target=getMinScroll()+pickItemHeight*itemIndex;
				int current=getScrollY();
				int duration=Math.abs(target-current);
				duration=Math.max(120, duration);
				duration=Math.min(480, duration);
				mScroller.startScroll(0, current, 0, target-current, duration);
			}
		}
		// The redraw leads to computeScroll, which drives any animation started above.
		invalidate();
	}
	
	/**
	 * The centred row is (scrollY - getMinScroll) / row height. It is reported only when a
	 * listener is set, the row is within the adapter and it differs from oldPosition, so repeated
	 * snaps onto one row notify once.
	 */
	private void checkPositionChange(int scrollY){
		scrollY-=getMinScroll();
		int position=scrollY/pickItemHeight;
		int count=getListCount();
		if(position>=0&&position<count){
			if(mListener!=null){
				if(position!=oldPosition){
					oldPosition=position;
					mListener.onPickChange(position);
				}
			}
		}
	}
	
	/**
	 * Advances the scroller each frame, filling rows for the new offset before scrollTo. When the
	 * offset reaches the final one, scrollExactly either starts a short snap, whose end returns
	 * here, or reports the centred row; until then invalidate requests the next frame.
	 */
	@Override
	public void computeScroll() {
		if(mScroller.computeScrollOffset()){
			int scrollY=mScroller.getCurrY();
			freshActives(scrollY, scrollY>=getScrollY());
			scrollTo(0, scrollY);
			int finY=mScroller.getFinalY();
			if(finY==scrollY){
				int startY=mScroller.getStartY();
				scrollExactly(finY>=startY);
			}else{
				invalidate();
			}
		}
	}
	
	/**
	 * Adapter changes only flag a rebuild and request layout. The next onMeasure reinstalls the
	 * rows at the current scroll, since resetScroll is left as it is.
	 */
	class ListDataSetObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			dataChanged=true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged=true;
			requestLayout();
		}
	}
	
	/**
	 * Receives the adapter position of the row that came to rest in the centre slot.
	 */
	public interface OnPickChangeListener{
		public void onPickChange(int position);
	}

}
