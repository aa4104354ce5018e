/*
 * Bottom-anchored picker for a date from today onward, reported for one of two slots, start or
 * end. Three PickListView wheels are chained: a year pick rebuilds the month wheel, a month pick
 * rebuilds the day wheel, and each pick stores its code in pickYear, pickMonth or pickDay. The
 * year wheel is filled lazily on the first show(). Confirm hides the dialog and, once all three
 * picks are set, reports the slot and a yyyy-MM-dd string, then resets the slot to start.
 */
package com.obvador.xiaomib.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.widget.PickListView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimeDialog extends PageDialog {
	
	private TextView cancelText = null;
	private TextView sureText = null;
	
	private PickListView yListView = null;
	private PickListView mListView = null;
	private PickListView dListView = null;
	
	private List<Datedata> yearList = null;
	private List<Datedata> monthList = null;
	private List<Datedata> dayList = null;
	
	private YearAdapter yAdapter = null;
	
	private OnDateChangeListener mListener;
	
	/**
	 * Each of these stays 0 until its wheel reports a pick, and the confirm handler treats 0 as
	 * not yet chosen.
	 */
	private int pickYear;
	private int pickMonth;
	private int pickDay;

	/**
	 * Slot passed to the listener: 1 after the start button, 2 after the end button.
	 */
	int styleId = 1;
	
	/**
	 * These are captured once in the constructor and never updated. curMonth is 1-based, because
	 * Calendar.MONTH is 0-based and one is added.
	 */
	Calendar c=null;
	int curYear=0;
	int curMonth=0;
	int curDate=0;

	/**
	 * Years offered after the current one. The loop is inclusive, so 101 years appear.
	 */
	int longYear = 100;
	
	public DateTimeDialog(PageSingle pageToken) {
		super(pageToken);
		
		setContentView(R.layout.dialog_datatime);
		
		setCloseTouchOutSide(false);
		
        c = Calendar.getInstance();  
		curYear = c.get(Calendar.YEAR);
		curMonth=c.get(Calendar.MONTH) + 1;
		curDate =c.get(Calendar.DATE);
		
		yListView = (PickListView)findViewById(R.id.yListView);
		mListView = (PickListView)findViewById(R.id.mListView);
		dListView = (PickListView)findViewById(R.id.dListView);
		
		cancelText = (TextView)findViewById(R.id.cancelText);
		final Button startTime = (Button) findViewById(R.id.startTime);
		final Button endTime = (Button) findViewById(R.id.endTime);
		sureText = (TextView)findViewById(R.id.sureText);
		
		startTime.setSelected(true);
		endTime.setSelected(false);
		startTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				styleId = 1;
				startTime.setSelected(true);
				endTime.setSelected(false);
			}
		});
		
		endTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				styleId = 2;
				startTime.setSelected(false);
				endTime.setSelected(true);
				
			}
		});
		
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel reports nothing. The slot resets to start only when a listener exists.
				if (mListener != null) {
					styleId = 1;
					startTime.setSelected(true);
					endTime.setSelected(false);
				}
				hide();
			}
		});
		
		sureText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// hide() runs whether or not anything is reported, so confirming before all three
				// wheels have picked just closes the dialog.
				hide();
				if (mListener != null && pickYear > 0 && pickMonth > 0 && pickDay > 0) {
					mListener.onDateChange(styleId, formatDate(pickYear,pickMonth,pickDay));
					// The slot resets to start only after a report has been sent.
					styleId = 1;
					startTime.setSelected(true);
					endTime.setSelected(false);
				}
			}
		});
		
		yListView.setOnPickChangeListener(new PickListView.OnPickChangeListener() {
			
			@Override
			public void onPickChange(int position) {
				// position indexes the list this wheel's adapter was built from, so index 0 is the
				// first value offered, not necessarily 1.
				Datedata d = yearList.get(position);
				pickYear = d.code;
				// Months are rebuilt on every year change so the current-year limit follows the
				// picked year.
				updateMonthList(pickYear);
			}
		});
		
		mListView.setOnPickChangeListener(new PickListView.OnPickChangeListener() {
			
			@Override
			public void onPickChange(int position) {
				Datedata d = monthList.get(position);
				pickMonth = d.code;
				// updateDayList reads pickYear, so the day range depends on the year wheel having
				// picked first.
				updateDayList(pickMonth);
				
			}
		});
		
		dListView.setOnPickChangeListener(new PickListView.OnPickChangeListener() {
			
			@Override
			public void onPickChange(int position) {
				Datedata d = dayList.get(position);
				pickDay = d.code;
			}
		});
	}

	public int getDefaultLayoutGravity(){
		return Gravity.BOTTOM;
	}
	
	public void setOnDateChangeListener(OnDateChangeListener listener){
		mListener = listener;
	}
	
	/**
	 * Code and label are the same number for each year from curYear to curYear+longYear.
	 */
	private void setupYearList(){
		yearList = new ArrayList<Datedata>();
		for (int index = curYear; index <= (curYear + longYear); index++) {
			yearList.add(new Datedata(index, index+""));
		}
	}
	
	public void show(){
		// The adapter is built only on the first show(); later calls reuse the same year list.
		if (yAdapter == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			setupYearList();
			
			yAdapter = new YearAdapter(inflater,yearList);
			yListView.setAdapter(yAdapter);
		}
		super.show();
	}
	
	private void updateMonthList(int year){
		int start=1;
		// For example, with curMonth 9 the current year offers 9, 10, 11 and 12, and any other
		// year offers all twelve months.
		if(year == curYear){
			start=curMonth;
		}
		monthList = new ArrayList<Datedata>();
		for (int index = start; index <= 12 ; index++) {
			monthList.add(new Datedata(index, index+""));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		MonthAdapter adapter = new MonthAdapter(inflater,monthList);
		mListView.setAdapter(adapter);
	}
	
	private void updateDayList(int month){
		dayList = new ArrayList<Datedata>();
		int start=1;
		// 只有当前年份的当前月份才从今天开始
		if(pickYear == curYear && month == curMonth){
			start=curDate;
		}
		// getDay gives the last day. For example, in the current year and month, with curDate 28
		// in a 30-day month, the list is 28, 29, 30.
		for (int index = start; index <= getDay(pickYear,month); index++) {
			dayList.add(new Datedata(index, index+""));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		DayAdapter adapter = new DayAdapter(inflater,dayList);
		dListView.setAdapter(adapter);
	}
	
	/**
	 * Both dates are moved to midnight in the default time zone before subtracting, so only
	 * calendar days count. For example, day 1 at 23:00 to day 3 at 01:00 gives 2. The result is
	 * negative when endDate is earlier.
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(startDate);
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		fromCalendar.set(Calendar.MILLISECOND, 0);
	 
		Calendar toCalendar = Calendar.getInstance();
		toCalendar.setTime(endDate);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.SECOND, 0);
		toCalendar.set(Calendar.MILLISECOND, 0);
	 
		// 1000*60*60*24 is 86,400,000 ms per day, and the int division truncates toward zero.
		return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime()
				.getTime()) / (1000 * 60 * 60 * 24));
	}
	
	/**
	 * 根据给出的年份和月份，返回该月的总天数，闰年二月有29天
	 * 
	 * @param year
	 * @param month 月份
	 * @return 该月的天数
	 */
	private int getDay(int year, int month) {
		// A year divisible by 4 but not by 100 gets 29 days in month 2, as does a year divisible
		// by 400. A year divisible by 100 but not by 400 gets 28.
		boolean isLeap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
		int day = 31;
		// month is 1..12. Any other value, including 4, 6, 9, 11 and out-of-range
		// numbers, falls to 30.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			if (isLeap) {
				day = 29;
			} else {
				day = 28;
			}
			break;
		default:
			day = 30;
		}
		return day;
	}
	
	/**
	 * Month and day are padded to two digits, so month 3 and day 7 become "-03-07" after the year;
	 * the year is appended unchanged.
	 */
	private static String formatDate(int year, int month, int day) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.valueOf(year));
		if (month < 10) {
			builder.append("-0" + month);
		} else {
			builder.append("-" + month);
		}
		if (day < 10) {
			builder.append("-0" + day);
		} else {
			builder.append("-" + day);
		}
		return builder.toString();
	}
	
	public static Date strToDateLong(String strDate) { 
		// Parsing starts at index 0. This ParsePosition overload returns null instead of throwing
		// when the text cannot be parsed.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		ParsePosition pos = new ParsePosition(0); 
		return formatter.parse(strDate, pos); 
	} 

	public interface OnDateChangeListener{
		/**
		 * style is the slot value (1 start, 2 end), and changeTime is the string built by
		 * formatDate.
		 */
		public void onDateChange(int style,String changeTime);
	}
	
	/**
	 * code is the number stored in pickYear, pickMonth or pickDay, and name is the label shown on
	 * the wheel.
	 */
	class Datedata {
		public final int code;
		public final String name;
		
		public Datedata(int code,String name){
			this.code = code;
			this.name = name;
		}
	}
	
	/**
	 * The year, month and day adapters render rows the same way; only the backing list differs.
	 */
	class YearAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		List<Datedata> datalist;
		
		public YearAdapter(LayoutInflater inflater,List<Datedata> list){
			this.inflater = inflater;
			this.datalist = list;
		}
		
		/**
		 * Swaps the backing list and refreshes the rows. The dialog itself builds new adapters
		 * instead of calling this.
		 */
		public void updateList(List<Datedata> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = inflater.inflate(R.layout.item_listpick, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.title);
			String name = datalist.get(position).name;
			// One-character labels get a leading zero, so 7 shows as 07; four-digit years pass
			// through unchanged.
			if (name.length() < 2) {
				name = "0" + name;
			}
			title.setText(name);
			return convertView;
		}
	}
	
	class MonthAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		List<Datedata> datalist;
		
		public MonthAdapter(LayoutInflater inflater,List<Datedata> list){
			this.inflater = inflater;
			this.datalist = list;
		}
		
		public void updateList(List<Datedata> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a null convertView is inflated once, otherwise only its title
			// text is rewritten.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.item_listpick, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.title);
			String name = datalist.get(position).name;
			if (name.length() < 2) {
				name = "0" + name;
			}
			title.setText(name);
			return convertView;
		}
	}
	
	class DayAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		List<Datedata> datalist;
		
		public DayAdapter(LayoutInflater inflater,List<Datedata> list){
			this.inflater = inflater;
			this.datalist = list;
		}
		
		public void updateList(List<Datedata> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same padding as the other adapters, so day 5 shows as 05 while its code stays 5.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.item_listpick, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.title);
			String name = datalist.get(position).name;
			if (name.length() < 2) {
				name = "0" + name;
			}
			title.setText(name);
			return convertView;
		}
	}
}
