/*
 * Bottom picker for a time option with a start/end tab pair. setOptionData sets the options and an
 * itemStyle value that is passed back unchanged, and the two tabs set styleId to 1 or 2 and toggle
 * their selected state. Confirm hides the dialog and, once a listener and a pick exist, reports
 * itemStyle, styleId and the option, then resets the tabs to start. The adapter and the pick
 * handling work as in SelectListDialog.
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
import com.obvador.xiaomib.object.PickerOption;
import com.obvador.xiaomib.widget.PickListView;

import java.util.List;

public class SelectTimeDialog extends PageDialog{
	PickListView dialogTime = null;
	PickerAdapter mAdapter;
	
	PickerOption selected;
	List<PickerOption> datalist;
	OnPickerTimeListener listener;

	TextView cancelText;
	TextView sureText;
	
	/**
	 * -1 until setOptionData supplies a value; it is only echoed back to the listener.
	 */
	int itemStyle = -1;
	/**
	 * 1 means the start tab is chosen and 2 the end tab; it starts at 1 to match the start tab
	 * being selected at construction.
	 */
	int styleId = 1;
	
	public SelectTimeDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_select_time);
		setCloseTouchOutSide(false);
		
		dialogTime = (PickListView)findViewById(R.id.dialogTime);
		dialogTime.setOnPickChangeListener(new PickListView.OnPickChangeListener() {
			public void onPickChange(int position) {
				// Maps the picked row back to its option in datalist. Before a first pick change
				// selected stays null, and confirm then reports nothing.
				selected = datalist.get(position);
			}
		});
		
		cancelText = (TextView)findViewById(R.id.cancelText);
		// Kept as locals; the click handlers use them as captured, effectively final variables.
		Button startTime = (Button)findViewById(R.id.startTime);
		Button endTime = (Button)findViewById(R.id.endTime);
		sureText = (TextView)findViewById(R.id.sureText);
	
		startTime.setSelected(true);
		endTime.setSelected(false);
		
		startTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				styleId = 1;
				startTime.setSelected(true);
				endTime.setSelected(false);
			}
		});
		
		endTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				styleId = 2;
				startTime.setSelected(false);
				endTime.setSelected(true);
			}
		});
		
		// Cancel reports nothing. The tabs reset to start only after a first pick, otherwise the
		// end tab stays chosen for the next show.
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
				if(listener != null && selected != null){
					styleId = 1;
					startTime.setSelected(true);
					endTime.setSelected(false);
				}
			}
		});
		sureText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
				if(listener != null && selected != null){
					// E.g. after tapping end and picking row 0, with itemStyle 7 from
					// setOptionData, this reports (7, 2, datalist[0]).
					listener.onPickerOption(itemStyle,styleId,selected);
					styleId = 1;
					startTime.setSelected(true);
					endTime.setSelected(false);
				}
			}
		});
	}
	
	public void setOptionData(List<PickerOption> datalist,int itemStyle){
		this.datalist = datalist;
		this.itemStyle = itemStyle;
		// Built once; later calls keep the adapter and only swap its list.
		if(mAdapter == null){
			mAdapter = new PickerAdapter(getLayoutInflater(),datalist);
			dialogTime.setAdapter(mAdapter);
		}else{
			mAdapter.updateList(datalist);
		}
	}
	
	public void setOnPickerListener(OnPickerTimeListener listener){
		this.listener = listener;
	}
	
	class PickerAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<PickerOption> datalist;
		
		public PickerAdapter(LayoutInflater inflater,List<PickerOption> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateList(List<PickerOption> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows and inflates only when none is passed in.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_select_list, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.title);
			title.setText(datalist.get(position).pickerVal);
			return convertView;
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
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	public interface OnPickerTimeListener{
		public void onPickerOption(int itemStyle,int styleId,PickerOption option);
	}
}
