/*
 * Draws a vertical index strip of 27 labels, A to Z then '#', in equal rows, and reports which
 * label the finger is over. dispatchTouchEvent maps a touch's y to a row, updates choose, notifies
 * OnTouchSelectListener, shows the label in charText and redraws. onDraw reads choose to embolden
 * that row, and lifting or cancelling the touch clears the selection.
 */
package com.obvador.xiaomib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SideBarView extends View {
	
	
	 Paint paint = new Paint();
	 
	 TextView charText;
	 
	 OnTouchSelectListener listenerT;
	 
	 /**
	  * Index of the highlighted label, -1 while no touch is active.
	  */
	 int choose=-1;
	
	 private static String[]charS={"A","B","C","D","E","F","G","H","I"
			 ,"J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y"
			 ,"Z","#"};
	 
	 
	 public SideBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		charText=new TextView(context);
	}
	
	public SideBarView(Context context) {
      this(context, null);
  }

  public SideBarView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
  }
  
	 public void setOnTouchSelectListener(OnTouchSelectListener listener){
		 listenerT=listener;
	 }
	
	 @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width=getWidth();
		int height=getHeight();
		int count=charS.length;
		//得到每个letter的高度
		int eachHeight=height/count;
		
		for(int i=0;i<count;i++){
			paint.setColor((Color.parseColor("#1b1b1b")));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(spToPixel(14));
			//如果i==选中的letter，则加粗绘制
			if(i==choose){
				paint.setColor(Color.parseColor("#1b1b1b"));
				paint.setFakeBoldText(true);
			}
			float posX=width/2-paint.measureText(charS[i])/2;
			// The label is centred horizontally with its baseline at the bottom of its row, e.g.
			// row 5 of 20 px draws at y 120.
			float postY=eachHeight*i+eachHeight;
			canvas.drawText(charS[i], posX,postY, paint);
			// The reset clears fake bold and all other styling, so every label starts again from
			// defaults.
			paint.reset();
		}
	}
	 
	 public float spToPixel(float sp){
		 // scaledDensity makes the text follow the user's font size setting.
		 final float fontscale=getContext().getResources().getDisplayMetrics().scaledDensity;
		 return sp*fontscale;
	 }
	 public int dpToPiel(int dp){
		 final float density = getContext().getResources().getDisplayMetrics().density;
		 // Adding 0.5 before the cast rounds to the nearest pixel.
		 return (int) (dp*density +0.5f);
	 }
	 @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action=event.getAction();
		//得到当前触摸点的高度
		final float Y=event.getY();
		final int oldChoose=choose;
		final OnTouchSelectListener listener=listenerT;
		//设置当前触摸点应该是第几个索引选中的字母
		final int c=(int)(Y/getHeight()*charS.length);
		
		switch (action) {
		// Lifting or cancelling clears the background and the selection and hides the floating
		// label.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			choose=-1;
			invalidate();
			if(charText!=null){
			charText.setVisibility(View.INVISIBLE); 
			}
			break;
		// Every action except UP and CANCEL selects, including DOWN and MOVE. The listener fires
		// only when the label changes.
		default:
			if(oldChoose!=c){
				if(c>=0&&c<charS.length){
					if(listener!=null){
						listener.onTouchListener(charS[c]);
					}
					if(charText!=null){
					charText.setText(charS[c]);
					charText.setVisibility(View.VISIBLE);
					}
					choose=c;
					invalidate();
				}
			}
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture after the down.
		return true;
	}
	 
	
	/**
	 * Receives the label under the finger, once per change of row.
	 */
	public interface OnTouchSelectListener{
		public void onTouchListener(String key);
	}

}
