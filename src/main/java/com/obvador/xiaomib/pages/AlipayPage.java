/*
 * Shows a list of image URLs in a swipeable pager. onBuild inflates the layout, wires the back
 * button to close the page, and binds an ImageAdapter over imagelist to the UiPagerView. The
 * adapter holds the same list instance as the page, so whatever imagelist contains is what the
 * pager shows. Each position change rewrites the page counter.
 */
package com.obvador.xiaomib.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.widget.UiPagerView;

import java.util.ArrayList;
import java.util.List;

public class AlipayPage extends PageSingle {
	
	TextView pageNumber=null;
	UiPagerView pagerView=null;
	ImageView loadImage=null;
	
	/**
	 * Shared by reference with mAdapter, so the counter text and getCount both read its current
	 * size.
	 */
	List<String> imagelist=null;
	ImageAdapter mAdapter=null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.alipay_page);
		
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		pageNumber=(TextView)findViewById(R.id.pageNumber);
		pagerView=(UiPagerView)findViewById(R.id.pagerView);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		imagelist=new ArrayList<String>();
		mAdapter=new ImageAdapter(getLayoutInflater(), imagelist);
		pagerView.setAdapter(mAdapter);
		pagerView.setPositionListener(new UiPagerView.PositionListener() {
			@Override
			public void onPositionChange(int position) {
				// With three images and position 2 the counter reads 2/3; the position is shown
				// exactly as the listener passes it.
				pageNumber.setText(position+"/"+imagelist.size());
			}
		});
	}
	
	class ImageAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<String> datalist;
		
		public ImageAdapter(LayoutInflater inflater,List<String> datalist) {
			this.inflater=inflater;
			this.datalist=datalist;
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
			if(convertView==null) {
				// Only a fresh row is inflated; a recycled row is reused as is, and its image is
				// rebound below in both cases.
				convertView=inflater.inflate(R.layout.item_alipay_page, null);
			}
			ImageView imageView=(ImageView)convertView.findViewById(R.id.imageView);
			String imageUrl=datalist.get(position);
			// The URL at this position is handed to ImagePool, which loads it into the row's
			// ImageView.
			ImagePool.getInstance().displayCloudImage(imageView, imageUrl);
			return convertView;
		}
		
	}
	
}
