/*
 * Shows a list of message rows with a title, time and content for each one. onBuild fills the list
 * with 20 entries made in a loop and binds them through MessageAdapter. The back icon closes the
 * page.
 */
package com.obvador.xiaomib.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

import java.util.ArrayList;
import java.util.List;

public class MessageListPage extends PageSingle {
	
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	
	MessageAdapter mAdapter = null;
	List<MessageObject> datalist = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.message_list_page);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				close();
			}
		});
		
		listView = (ListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		
		datalist = new ArrayList<MessageObject>();
		// Entry i gets "title"+i, "content"+i and "time"+i, so the rows run from title0 to
		// title19.
		for (int i=0; i<20; i++) {
			datalist.add(new MessageObject("title"+i, "content"+i, "time"+i));
		}
		mAdapter = new MessageAdapter(getLayoutInflater(), datalist);
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * Holds the page's list object and reads rows from it by position; getItem and getItemId
	 * return fixed values.
	 */
	class MessageAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<MessageObject> datalist;
		
		public MessageAdapter(LayoutInflater inflater, List<MessageObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public int getCount() {
			return datalist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled row is reused as it is, and all three text fields are set again each time, so
		 * no text stays from an earlier position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_list, null);
			}
			TextView messageTitle = (TextView) convertView.findViewById(R.id.messageTitle);
			TextView messageTime = (TextView) convertView.findViewById(R.id.messageTime);
			TextView messageContent = (TextView) convertView.findViewById(R.id.messageContent);
			
			MessageObject data = datalist.get(position);
			messageTitle.setText(data.title);
			messageTime.setText(data.time);
			messageContent.setText(data.content);
			return convertView;
		}
		
	}
	
	class MessageObject {
		String title;
		String content;
		String time;
		
		public MessageObject(String title, String content, String time) {
			this.title = title;
			this.content = content;
			this.time = time;
		}
	}

}
