/*
 * Shows the signed-in user's open job postings in a paged, pull-to-refresh list and lets the user
 * withdraw one. getRecruitData posts a page request and onRush parses the decrypted reply into
 * datalist, which the adapter renders. Withdrawing runs either from a row's stop button (confirm
 * dialog, setJobCancel, onCancelResult) or from the details page's result in onPagementResult.
 * Both paths remove the entry from the same datalist the adapter holds. An error_code of 2 from
 * the server clears the stored token and opens the login page.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageDialog;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.AssignDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.FreshLayout;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecruitInPage extends PageSingle
{
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_DETAILS = 1;
	
	FreshLayout freshLayout = null;
	ListView listView = null;
	
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	
	RecruitAdapter mAdapter = null;
	HttpSubtask mRequest;
	List<RecruitObject> datalist = null;
	LoadingDialog loadDialog = null;
	Object syncObject;
	
	AssignDialog cancelDialog = null;
	
	boolean isFirst = true;
	
	/**
	 * Paging state: load_page is the page last requested and curr_page the last page applied
	 * successfully, both starting at 0 so the first fetch asks for page 1.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	
	/**
	 * Remembers the row opened in the details page, so a cancel reported back in onPagementResult
	 * removes that exact object.
	 */
	RecruitObject detailsData = null;
    
    @Override
	public void onBuild()
	{
		super.onBuild();
		setContentView(R.layout.recruit_in_page);
		loadDialog = new LoadingDialog(this);
		cancelDialog = new AssignDialog(this);
		datalist = new ArrayList<RecruitObject>();
		syncObject = new Object();
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				close();
			}
		});
		
		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		listView = (ListView)findViewById(R.id.listView);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);
		
		// A pull refresh reloads from page 1, and a load-more asks for the page after the last one
		// applied.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener(){
			public void onRefresh()
			{
				getRecruitData(true);
			}
			public void onGetmore()
			{
				getRecruitData(false);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes datalist directly, because the adapter's getItem always
				// returns null.
				detailsData = datalist.get(position);
				
				PageIntent intent = new PageIntent(RecruitInPage.this, JobsDetailsPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("classId", 2);
				bundle.putInt("id", detailsData.id);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_DETAILS);
			}
		});
		
		netLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getRecruitData(true);
			}
		});
		
		getRecruitData(true);
	}
	
	
	/**
	 * Starts a page load, replacing any request still in flight; results arrive through onRush
	 * with the same refresh flag. With no network it shows the retry layout and ends both refresh
	 * and load-more as failed without sending anything.
	 */
	private void getRecruitData(final boolean refresh)
	{
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(!RegHelper.isNetwork(getActivity()))
		{
			freshLayout.noticeRefreshDone(false);
			freshLayout.noticeGetmoreDone(false);
			return;
		}
		// The centre spinner shows only until the first response, success or failure, arrives;
		// later loads rely on the FreshLayout indicators.
		if(isFirst)
		{
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
		}
		// The same lock guards the response handlers, so a new request cannot overwrite load_page
		// while a reply is being applied.
		synchronized(syncObject)
		{
			if(mRequest != null)mRequest.cancle();
			// For example, with curr_page at 2, a load-more requests page 3 and a refresh requests
			// page 1.
			load_page = refresh ? PAGE_FROM : curr_page + 1;
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("page", load_page);
				json.put("start", 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRequest = HttpRequest.getInstance().executePost(true, Constants.API_JOB_LIST, json, new HttpRequest.ResultListener(){
				public void onRightResult(String result)
				{
					synchronized(syncObject)
					{
						onRush(result, refresh);						
					}
				}
				public void onErrorResult(String result)
				{
					synchronized(syncObject)
					{
						onRush(null, refresh);
					}
				}
			});
		}
	}
	
	/**
	 * Parses one list response (null means the request failed) and updates the list, footer and
	 * empty view. The page is committed only when error_code is 0.
	 */
	private void onRush(String result , boolean refresh)
	{
		if(isFirst)
		{
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// Drops a reply whose load_page is neither the first page nor the next page after
		// curr_page; a reply for page 1 or curr_page+1 goes through.
		if(load_page == PAGE_FROM || load_page == curr_page + 1)
		{
			int error_code = -1;
			String message = "";
			int length = 0;
			try 
	    	{
				JSONObject json = new JSONObject(result);

				String safejson = json.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				
				json = new JSONObject(safejson);
				error_code = json.getInt("error_code");
				message = RegHelper.getJSONString(json, "message");
				// The old rows are cleared only once a refresh has really succeeded, so a failed
				// refresh keeps the current list visible.
				if(error_code == 0 && refresh)datalist.clear();
				if(error_code == 0 && RegHelper.getJSONObjectText(json, "data"))
				{
					JSONArray array = json.getJSONArray("data");
					length = array.length();
					for(int i=0; i<length; i++)
					{
						JSONObject JSON = array.getJSONObject(i);
						datalist.add(new RecruitObject(RegHelper.getJSONInt(JSON, "id"), 
								RegHelper.getJSONString(JSON, "job_img"), 
								RegHelper.getJSONString(JSON, "job_title"), 
								RegHelper.getJSONString(JSON, "release_time"),
								RegHelper.getJSONString(JSON, "need_people_number"),
								RegHelper.getJSONString(JSON, "up_people_number"),
								RegHelper.getJSONInt(JSON, "is_network"),
								RegHelper.getJSONInt(JSON, "start")));
					}
				}
			}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		error_code = -1;
	    		// A null result fails to parse and reports a load error; a non-null result that
	    		// fails here reports a JSON error.
	    		message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
	    	}
			freshLayout.noticeGetmoreDone(error_code == 0);
			freshLayout.noticeRefreshDone(error_code == 0);
			// A page shorter than PAGE_SIZE ends paging: 7 rows against a size of 10 marks all
			// data loaded.
			freshLayout.noticeDataAllLoad(error_code == 0 && length < PAGE_SIZE);
			if(error_code == 0)
			{
				nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
				if(mAdapter == null)
				{
					mAdapter = new RecruitAdapter(getLayoutInflater(), datalist);
					listView.setAdapter(mAdapter);
				}
				else mAdapter.setDataList(datalist);
				// Advancing curr_page only on success means a failed load-more retries the same
				// page next time.
				curr_page = load_page;
			}
			else
			{
				// Code 2 drops the stored token and asks for login; a successful login result
				// triggers a fresh reload in onPagementResult.
				if(error_code == 2)
				{
					App app = (App)getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}
	/**
	 * Sends a withdraw request for one posting while the loading dialog is shown. This request is
	 * not tracked in mRequest, so it is never cancelled by list loads.
	 */
	private void setJobCancel(final RecruitObject object)
	{
		if(!RegHelper.isNetwork(getActivity()))
		{
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserData user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("id", object.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, Constants.API_JOB_CANCEL, json, new HttpRequest.ResultListener(){
			public void onRightResult(String result)
			{
				onCancelResult(result, object);
			}
			public void onErrorResult(String result)
			{
				onCancelResult(null, object);
			}
		});
	}
	/**
	 * Hides the loading dialog, then on success removes the posting from the shared list. mAdapter
	 * is already set here because this path starts from a rendered row.
	 */
	private void onCancelResult(String result, RecruitObject object)
	{
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try
		{
			JSONObject object1 = new JSONObject(result);
			String safejson = object1.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		if(error_code == 0)
		{
			// Removal is by object identity, so the row goes even if the list was reordered since
			// the dialog opened.
			datalist.remove(object);
			mAdapter.setDataList(datalist);
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
		}
		else
		{
			if(error_code == 2)
			{
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * A result flagged "login" reloads from page 1, and one flagged "cancel" removes the
	 * remembered detailsData row.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data)
	{
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null)
		{
			if(data.getBoolean("login"))getRecruitData(true);
		}
		if(requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK && data != null)
		{
			if(data.getBoolean("cancel"))
			{
				datalist.remove(detailsData);
				mAdapter.setDataList(datalist);
				nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	/**
	 * Renders RecruitObject rows and wires each row's stop button to a confirmation dialog for
	 * withdrawing that posting.
	 */
	class RecruitAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<RecruitObject> datalist;
		
		public RecruitAdapter(LayoutInflater inflater, List<RecruitObject> datalist)
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}
		/**
		 * The page passes its own datalist back here, so this mainly triggers a redraw after
		 * in-place changes.
		 */
		public void setDataList(List<RecruitObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		@Override
		public int getCount()
		{
			return datalist.size();
		}
		/**
		 * Items are not exposed through the adapter; callers read datalist by position instead.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused by the ListView, so every field and the click listener below are
			// rebound on each call.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_recruit_in, null);
			}
			ImageView imagePic = (ImageView)convertView.findViewById(R.id.imagePic);
			TextView nameText = (TextView)convertView.findViewById(R.id.nameText);
			TextView statuText = (TextView)convertView.findViewById(R.id.statuText);
			TextView timeText = (TextView)convertView.findViewById(R.id.timeText);
			TextView memberText = (TextView)convertView.findViewById(R.id.memberText);
			ImageView statuImage = (ImageView)convertView.findViewById(R.id.statuImage);
			Button stopBttn = (Button)convertView.findViewById(R.id.stopBttn);
			// Captured as final so the dialog callback withdraws the posting for this position,
			// not whatever the recycled view shows later.
			final RecruitObject data = datalist.get(position);
			
			ImagePool.getInstance().displayCloudImage(imagePic, data.job_img);
			nameText.setText(data.job_title);
			statuText.setText("招聘中");
			// Shows the count as up/need, with the up_people_number part coloured.
			memberText.setText(Html.fromHtml("<font color="+"#0090f9"+">"+data.up_people_number+"</font>" + "/" + data.need_people_number));
			timeText.setText(data.release_time);
			// The status icon appears only when is_network equals 1.
			statuImage.setVisibility(data.is_network == 1 ? View.VISIBLE : View.GONE);
			
			stopBttn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					cancelDialog.setTitle("是否确定取消发布任务？");
					cancelDialog.setMessage(R.color.colorf5998b, "当天取消三次以上将无法发布任务");
					// bind the confirm button to the item whose stop button was pressed
					cancelDialog.setPositiveButton("确定", new PageDialog.OnClickListener(){
						@Override
						public void onClick(PageDialog pagect)
						{
							pagect.hide();
							setJobCancel(data);
						}
					});
					cancelDialog.show();
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Holds one posting as parsed from the list response. The people counts are kept as strings
	 * and shown without conversion.
	 */
	class RecruitObject
	{
		int id;
		String job_img; 
		String job_title;
		String release_time; 
		String need_people_number; 
		String up_people_number;
		int is_network;
		int start;
		
		public RecruitObject(int id, String job_img, String job_title, String release_time, String need_people_number, String up_people_number, int is_network, int start)
		{
			this.id = id;
			this.job_img = job_img;
			this.job_title = job_title;
			this.release_time = release_time;
			this.need_people_number = need_people_number;
			this.up_people_number = up_people_number;
			this.is_network = is_network;
			this.start = start;
		}
	}
}
