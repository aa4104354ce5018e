/*
 * Bottom picker over a list of options. setOptionData feeds the list to an adapter that is created
 * once and then updated in place. The pick list reports position changes, which are mapped back to
 * the option held in datalist. Each of the two bottom texts hides the dialog and then passes the
 * current option to the picker listener when both exist. Touching outside closes it.
 */
package com.obvador.xiaomib.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.object.PickerOption;
import com.obvador.xiaomib.widget.PickListView;

import java.util.List;

public class SelectListDialog extends PageDialog{
	PickListView dialogList = null;
	PickerAdapter mAdapter;
	
	/**
	 * Stays null until the list reports a pick change, so a tap before any change reports nothing.
	 * It also keeps the last pick across later shows and new data.
	 */
	PickerOption selected;
	List<PickerOption> datalist;
	OnPickerListener listener;
	
	TextView cancelText;
	TextView sureText;
	
	public SelectListDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_select_list);
		setCloseTouchOutSide(true);
		
		dialogList = (PickListView)findViewById(R.id.dialogList);
		dialogList.setOnPickChangeListener(new PickListView.OnPickChangeListener() {
			public void onPickChange(int position) {
				// position indexes the dialog's datalist, so setOptionData must run before any
				// pick change arrives.
				selected = datalist.get(position);
			}
		});
		
		cancelText = (TextView)findViewById(R.id.cancelText);
		sureText = (TextView)findViewById(R.id.sureText);
		
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
				if(listener != null && selected != null) listener.onPickerOption(selected);
			}
		});
		sureText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
				if(listener != null && selected != null) listener.onPickerOption(selected);
			}
		});
	}
	
	public void setOptionData(List<PickerOption> datalist){
		this.datalist = datalist;
		// The adapter is built on the first call only. Later calls swap its list and notify, so
		// the list view keeps the same adapter.
		if(mAdapter == null){
			mAdapter = new PickerAdapter(getLayoutInflater(),datalist);
			dialogList.setAdapter(mAdapter);
		}else{
			mAdapter.updateList(datalist);
		}
	}
	
	public void setOnPickerListener(OnPickerListener listener){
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
			if(convertView == null){
				// Reuses a recycled row when one is passed in and inflates the item layout only
				// otherwise.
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
	
	public interface OnPickerListener{
		public void onPickerOption(PickerOption option);
	}
}
