/*
 * Lets the user pick members of their group from a list and returns the picks to the page that
 * opened it. onBuild wires the views and calls getGroupData, which posts the stored user id and
 * token. onGroupResult then decrypts the safejson field, builds MemberObject rows with a grouping
 * letter taken from the pinyin of each real name, sorts them with PinYinComparator and hands them
 * to MemberAdapter. The select-all image, each row's select image and the confirm button all work
 * on the shared datalist. The confirm button returns the selected u_id values and a short name
 * summary. Error code 2 sends the user to LoginPage, and a successful login reloads the list.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.CharacterParser;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.SideBarView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectGroupMember extends PageSingle
{
	/**
	 * Request code for the login page opened on error_code 2; onPagementResult matches it to
	 * reload the list.
	 */
	private static final int REQUEST_LOGIN = 1;
	ListView listview = null;
	ImageView allSelect = null;
	TextView selectText = null;
	Button sureBttn = null;
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;

	MemberAdapter mAdapter = null;
	/**
	 * Replaced by a new list on each server reply; on success the adapter is built over that same
	 * list, so both see the same MemberObject instances.
	 */
	List<MemberObject> datalist = new ArrayList<MemberObject>();
	
	@Override
	public void onBuild()
	{
		super.onBuild();
		setContentView(R.layout.select_group_member);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		
		listview = (ListView)findViewById(R.id.listview);
		SideBarView sidebar = (SideBarView)findViewById(R.id.sidebar);
		allSelect = (ImageView)findViewById(R.id.allSelect);
		selectText = (TextView)findViewById(R.id.selectText);
		sureBttn = (Button)findViewById(R.id.sureBttn);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		netLayout = (LinearLayout)findViewById(R.id.netLayout);
		nullLayout = (LinearLayout)findViewById(R.id.nullLayout);

		sidebar.setOnTouchSelectListener(new SideBarView.OnTouchSelectListener()
		{
			@Override
			public void onTouchListener(String string)
			{
				// Maps a sidebar letter to the first row in that group. -1 means no member has
				// that letter (or nothing is loaded yet), so the list stays where it is.
				int position = mAdapter == null ? -1 : mAdapter.getPositionForSection(string.charAt(0));
				if(position != -1)
				{
					listview.setSelection(position);
				}
			}
		});
		allSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(datalist != null)
				{
					// Toggles relative to the image's own selected state, not the rows, so a
					// second tap clears what the first tap set.
					boolean newState = allSelect.isSelected() ? false : true;
					int number = 0;
					if(datalist.size() > 0)
					{
						for(MemberObject item : datalist)
						{
							// Rows with is_job other than 0 are neither changed nor counted.
							// Example: 5 rows, 2 of them with is_job 1, gives a count of 3.
							if(item.is_job == 0)
							{
								item.isSelect = newState;
								number += 1;
							}
						}
						// Kept inside the size check because mAdapter exists only after a
						// successful load, and datalist starts out empty.
						mAdapter.notifyDataSetChanged();
					}
					allSelect.setSelected(newState);
					// Shows the number of rows just changed, or 0 when clearing.
					setSelectNumber(newState ? number : 0);
				}
			}
		});
		sureBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// sid follows list order, which is the sorted display order.
				ArrayList<Integer> sid = new ArrayList<Integer>();
				String sname = "";
				// sid collects every selected member. The first three selected members add a name.
				List<MemberObject> picked = new ArrayList<MemberObject>();
				for(MemberObject item : datalist) if(item.isSelect) picked.add(item);
				for(int i=0; i<picked.size(); i++)
				{
					MemberObject item = picked.get(i);
					if(item.isSelect)
					{
						sid.add(item.u_id);
						// Example: with four picked A, B, C, D, rows 0 and 1 add their name and a
						// comma, row 2 adds its name and the count suffix with 4, and D adds
						// nothing to sname. With two picked, both names and the suffix with 2 are
						// added.
						if(picked.size() >= 3)
						{
							if(i <= 2)
								sname += item.realname + (i == 2 ? "等" + picked.size() + "人" : ",");
						}
						else if(picked.size() == 2)
						{
							if(i <= 1)
								sname += item.realname + (i == 1 ? "等2人" : ",");
						}
						else if(picked.size() == 1)
						{
							sname += item.realname + "等1人";
						}
					}
				}
				// With nothing picked, sname is empty and sid is an empty list, but isSelect is
				// still true and the result is still RESULT_OK.
				Bundle bundle = new Bundle();
				bundle.putString("sname", sname);
				bundle.putIntegerArrayList("sid", sid);
				bundle.putBoolean("isSelect", true);
				setResult(Activity.RESULT_OK, bundle);
				close();
			}
		});
		netLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getGroupData();
			}
		});
		getGroupData();
		// The counter starts at 0 before any reply arrives.
		setSelectNumber(0);
	}

	/**
	 * Flips one row and recounts every selected row from scratch, so the counter stays right after
	 * select-all too. The select-all image itself is not updated here.
	 */
	private void setClickChange(MemberObject item)
	{
		item.isSelect = !item.isSelect;
		mAdapter.notifyDataSetChanged();
		int selCount = 0;
		for(MemberObject obj : datalist)
			selCount += obj.isSelect ? 1 : 0;
		setSelectNumber(selCount);
	}

	private void setSelectNumber(int number)
	{
		// Html.fromHtml colors only the number; the surrounding text keeps the view's own color.
		selectText.setText(Html.fromHtml("已选<font color=#0090f9>" + number + "</font>人"));
	}
	
	private void getGroupData()
	{
		// The retry layout shows only when there is no network, and tapping it calls this method
		// again. With no network nothing is requested and the list keeps its current content.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(RegHelper.isNetwork(getActivity()))
		{
			// The animation runs until onGroupResult clears the drawable.
			AnimationDrawable mAnime = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(mAnime);
			loadImage.setVisibility(View.VISIBLE);
			mAnime.start();

			JSONObject json = new JSONObject();
			App application = (App)getApplication();
			UserData userToken = application.getUserToken();
			try
			{
				json.put("userid", userToken.getUserid());
				json.put("token", userToken.getToken());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Both outcomes go to onGroupResult. An error passes null, which ends in the catch
			// block and selects load_exception rather than json_exception.
			HttpRequest.getInstance().executePost(true, Constants.API_MY_GROUP, json, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String result)
				{
					onGroupResult(result);
				}
				@Override
				public void onErrorResult(String erraResult)
				{
					onGroupResult(null);
				}
			});		
		}
	}
	
	private void onGroupResult(String result)
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// A fresh list is built for each reply. The adapter is replaced only on success.
		datalist = new ArrayList<MemberObject>();
		int error_code = -1;
		String message = null;
		try
		{
			JSONObject finalObject = new JSONObject(result);
			// The reply wraps an encrypted payload under safejson. The decrypted text is parsed
			// again to get error_code, message and data.
			String safejson = finalObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			finalObject = new JSONObject(safejson);
			error_code = finalObject.getInt("error_code");
			message = RegHelper.getJSONString(finalObject, "message");
			if(error_code == 0)
			{
				if(RegHelper.getJSONObjectText(finalObject, "data"))
				{
					JSONObject dataObject = finalObject.getJSONObject("data");
					if(RegHelper.getJSONObjectText(dataObject, "userInfo"))
					{
						JSONArray dataArray = dataObject.getJSONArray("userInfo");
						int arraySize = dataArray.length();
						for(int i=0; i<arraySize; i++)
						{
							JSONObject mObject = dataArray.getJSONObject(i);
							// getSpelling turns the real name into pinyin; only its first letter
							// is kept for grouping.
							String pinyin = CharacterParser.getInstance().getSpelling(RegHelper.getJSONString(mObject, "realname"));
							// An empty name (empty pinyin) goes under "#".
							String firstUpString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase(Locale.US) : "#";
							// Anything other than one Latin letter A to Z, such as a digit, falls
							// into the # group. Example: pinyin starting with z gives Z.
							if(firstUpString.matches("[A-Z]"))
								firstUpString = firstUpString.toUpperCase(Locale.US);
							else
								firstUpString = "#";
							// is_job is kept so that select-all and the row's select image can
							// decide whether the row may be selected.
							datalist.add(new MemberObject(RegHelper.getJSONInt(mObject, "id"), RegHelper.getJSONInt(mObject, "u_id"),
								RegHelper.getJSONInt(mObject, "o_id"), RegHelper.getJSONInt(mObject, "start"), RegHelper.getJSONString(mObject, "apply_time"),
								RegHelper.getJSONString(mObject, "handle_time"), RegHelper.getJSONString(mObject, "realname"), RegHelper.getJSONString(mObject, "username"),
								RegHelper.getJSONString(mObject, "school_name"), RegHelper.getJSONString(mObject, "picurl"), RegHelper.getJSONInt(mObject, "is_job"), firstUpString));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error_code = -1;
			// A null result means the request failed, so the load message is used. Otherwise the
			// reply could not be parsed.
			message = getResources().getString(result == null ? R.string.load_exception : R.string.json_exception);
		}
		if(error_code == 0)
		{
			// The empty view shows when the reply had no userInfo or an empty array.
			nullLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			// Sorting happens in place before the adapter is built, so positions in datalist match
			// list positions.
			Collections.sort(datalist, new PinYinComparator());
			mAdapter = new MemberAdapter(getLayoutInflater(), datalist);
			listview.setAdapter(mAdapter);
		}
		else
		{
			// error_code 2 drops the stored token and opens LoginPage; the message toast is still
			// shown.
			if(error_code == 2)
			{
				App application = (App)getApplication();
				application.setUserToken(null);
				PageIntent pageIntent = new PageIntent(this, LoginPage.class);
				startPagementForResult(pageIntent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data)
	{
		// Reloads only when the login page returns OK with login set to true.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null)
		{
			boolean isGo = data.getBoolean("login");
			if(isGo)
				getGroupData();
		}
	}

	/**
	 * Shows one row per MemberObject and works out letter headers from the sorted list, so a
	 * header appears only on the first row of each letter group.
	 */
	class MemberAdapter extends BaseAdapter
	{
		LayoutInflater inflater = null;
		List<MemberObject> datalist = null;

		public MemberAdapter(LayoutInflater inflater, List<MemberObject> datalist)
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}
		@Override
		public int getCount()
		{
			return datalist.size();
		}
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
		public View getView(int position, View view, ViewGroup parent)
		{
			if(view == null)
				view = inflater.inflate(R.layout.item_select_group_member, null);
			TextView contChar = (TextView)view.findViewById(R.id.contChar);
			ImageView selectImage = (ImageView)view.findViewById(R.id.selectImage);
			ImageView imagePic = (ImageView)view.findViewById(R.id.imagePic);
			TextView nameText = (TextView)view.findViewById(R.id.nameText);
			TextView phoneText = (TextView)view.findViewById(R.id.phoneText);
			TextView schoolText = (TextView)view.findViewById(R.id.schoolText);
			final MemberObject data = datalist.get(position);

			ImagePool.getInstance().displayCloudImage(imagePic, data.picurl);
			nameText.setText(data.realname);
			phoneText.setText(data.username);
			schoolText.setText(data.school_name);
			// Example: rows sorted A, A, B show headers on rows 0 and 2, because
			// getPositionForSection returns the first row with the same letter. This relies on
			// equal letters sitting together after sorting.
			int firstChar = getSectionForPosition(position);
			int firstPosition = getPositionForSection(firstChar);
			contChar.setVisibility(position == firstPosition ? View.VISIBLE : View.GONE);
			contChar.setText(data.firstChar);
			selectImage.setSelected(data.isSelect);
			// The listener is set again on every bind because a recycled view still carries the
			// previous row's listener.
			selectImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setClickChange(data);
				}
			});
			// Rows with is_job 1 cannot be toggled by tap, while select-all skips any is_job other
			// than 0.
			selectImage.setClickable(data.is_job != 1 ? true : false);
			return view;
		}
		
		private int getSectionForPosition(int position)
		{
			// Returns the letter's char code, so sections are compared as chars.
			return datalist.get(position).firstChar.charAt(0);
		}
		/**
		 * Linear search for the first row whose letter matches, or -1 if none. Example: section C
		 * on rows A, B, C returns 2.
		 */
		private int getPositionForSection(int section)
		{
			for(int i = 0; i < getCount(); i++)
			{
				String sortStr = datalist.get(i).firstChar;
				char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
				if(firstChar == section)
				{
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * One group member parsed from userInfo, plus the selection flag and the grouping letter. Each
	 * reply creates new objects, so selections start false after every load.
	 */
	class MemberObject
	{
		int id = 0;
		int u_id = 0;
		int o_id = 0;
		int start = 0;
		String apply_time = null;
		String handle_time = null;
		String realname = null;
		String username = null;
		String school_name = null;
		String picurl = null;
		int is_job = 0;
		boolean isSelect = false;
		String firstChar = null;
		
		public MemberObject(int id, int u_id, int o_id, int start, String apply_time, String handle_time,
			String realname, String username, String school_name, String picurl, int is_job, String firstChar)
		{
			this.id = id;
			this.u_id = u_id;
			this.o_id = o_id;
			this.start = start;
			this.apply_time = apply_time;
			this.handle_time = handle_time;
			this.realname = realname;
			this.username = username;
			this.school_name = school_name;
			this.picurl = picurl;
			this.is_job = is_job;
			this.firstChar = firstChar;
			isSelect = false;
		}
	}

	/**
	 * Orders rows by grouping letter, with @ before everything and # after everything. Example: B,
	 * #, A sorts to A, B, #. Equal letters compare as 0, and Collections.sort is stable, so rows
	 * inside a group keep their server order.
	 */
	private class PinYinComparator implements Comparator<MemberObject>
	{
		public int compare(MemberObject o1, MemberObject o2)
		{
			if(o1.firstChar.equals(o2.firstChar))
				return 0;
			if(o1.firstChar.equals("@") || o2.firstChar.equals("#"))
				return -1;
			else if(o1.firstChar.equals("#") || o2.firstChar.equals("@"))
				return 1;
	        else
	        	return o1.firstChar.compareTo(o2.firstChar);
		}
	}
}
