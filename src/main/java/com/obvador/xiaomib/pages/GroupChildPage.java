/*
 * Shows the members of one organization under letter headers and lets each one be removed. onBuild
 * reads the organization id and title from the page extras, wires the header, the sidebar and the
 * retry layout, then calls getGroupData, which posts the id with the stored user token.
 * onGroupResult decrypts the reply, builds GroupObject rows keyed by an initial letter, sorts them
 * with PinYinComparator and hands them to MemberAdapter. A row's remove button runs setRemoveGroup
 * and then onRemoveResult, which drops the row from the shared datalist on success. Error code 2
 * clears the token and opens LoginPage, and onPagementResult reloads after a successful login or
 * after the new-member page returns OK.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.CharacterParser;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.SideBarView;
import com.obvador.xiaomib.widget.SwipeListView;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChildPage extends PageSingle {
	/**
	 * Request codes passed to startPagementForResult and matched again in onPagementResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_MEMBER = 2;
	
	TextView appTitle = null;
	TextView memberGroup = null;
	FrameLayout memberFrame = null;
	TextView newNumber = null;
	SwipeListView listview = null;
	
	MemberAdapter mAdapter = null;
	List<GroupObject> datalist = null;
	
	ImageView loadImage = null;
	LinearLayout netLayout = null;
	LinearLayout nullLayout = null;
	
	LoadingDialog loadDialog = null;
	
	/**
	 * Organization id taken from the extras and sent as o_id on every load; it stays -1 only until
	 * onBuild runs.
	 */
	int id = -1;

	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.group_child_page);
		
		loadDialog = new LoadingDialog(this);
		
		// The extras "id" and "title" are put by the page that opens this one, such as the item
		// click in GroupMyPage.
		id = getExtras().getInt("id");
		String title = getExtras().getString("title");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				close();
			}
		});
		
		appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText(title);
		
		memberGroup = (TextView) findViewById(R.id.memberGroup);
		memberFrame = (FrameLayout) findViewById(R.id.memberFrame);
		newNumber = (TextView) findViewById(R.id.newNumber);
		listview = (SwipeListView) findViewById(R.id.listview);
		SideBarView sidebar = (SideBarView) findViewById(R.id.sidebar);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		
		memberGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(
						GroupChildPage.this, ModifyOrganizationInformation.class);
				startPagement(intent);
			}
		});
		
		memberFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(
						GroupChildPage.this, GroupNewMemberPage.class);
				// Opened for a result so that onPagementResult can reload the list when the
				// new-member page finishes with RESULT_OK.
				startPagementForResult(intent, REQUEST_MEMBER);
			}
		});
		
		sidebar.setOnTouchSelectListener(new SideBarView.OnTouchSelectListener() {
            public void onTouchListener(String select) {
            	// The sidebar's first character is matched against the rows' firstChar codes; -1
            	// means no row starts with that letter or no list has loaded yet, and the list
            	// then stays where it is.
            	int position = mAdapter == null ? -1 : mAdapter.getPositionForSection(select.charAt(0));
                if(position != -1){
                	listview.setSelection(position);
                }
            }
        });
		
		// This layout is visible only while offline, and tapping it retries the load.
		netLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getGroupData();
			}
		});
		
		getGroupData();
	}
	
	private void getGroupData() {
		// The network check comes first, so offline the page shows the retry layout and sends
		// nothing.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())? View.GONE : View.VISIBLE);
		if (!RegHelper.isNetwork(getActivity())) return;
		
		// The loading animation keeps running until onGroupResult clears it, on success and on
		// failure alike.
		AnimationDrawable imgDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setImageDrawable(imgDraw);
		loadImage.setVisibility(View.VISIBLE);
		imgDraw.start();
		
		JSONObject jsonParm = new JSONObject();
		App app = (App)getApplication();
		UserData userData = app.getUserToken();
		try {
			jsonParm.put("userid", userData.getUserid());
			jsonParm.put("token", userData.getToken());
			jsonParm.put("o_id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both callbacks go to onGroupResult; a failed request passes null, which onGroupResult
		// reports as load_exception rather than json_exception.
		HttpRequest.getInstance().executePost(true, 
				Constants.API_MY_GROUP, jsonParm, 
				new HttpRequest.ResultListener() {
					public void onRightResult(String json) {
						onGroupResult(json);
					}
					public void onErrorResult(String err) {
						onGroupResult(null);
					}
				});
	}
	
	private void onGroupResult(String json) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String err_msg = "";
		String group_name = "";
		int new_user = -1;
		// A fresh list per response, so a reload never appends to the rows of an earlier load.
		datalist = new ArrayList<GroupObject>();
		try {
			JSONObject jsonUpper = new JSONObject(json);
			// The reply wraps an encrypted "safejson" string, and only its decrypted form holds
			// error_code, message and data.
			String safejson = jsonUpper.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			JSONObject jsonRoot = new JSONObject(safejson);
			error_code = jsonRoot.getInt("error_code");
			err_msg = RegHelper.getJSONString(jsonRoot, "message");
			
			if (error_code == 0 && RegHelper.getJSONObjectText(jsonRoot, "data")) {
				JSONObject jsonData = jsonRoot.getJSONObject("data");
				
				group_name = RegHelper.getJSONString(jsonData, "organization_name");
				// no_handle_center is shown in newNumber, beside the entry that opens the
				// new-member page.
				new_user = RegHelper.getJSONInt(jsonData, "no_handle_center");
				
				if (RegHelper.getJSONObjectText(jsonData, "userInfo")) {
					JSONArray jsonList = jsonData.getJSONArray("userInfo");
					int size = jsonList.length();
					for (int i=0;i<size;i++) {
						JSONObject jsonChild = jsonList.getJSONObject(i);
						int id = RegHelper.getJSONInt(jsonChild, "id");
						int u_id = RegHelper.getJSONInt(jsonChild, "u_id");
						int o_id = RegHelper.getJSONInt(jsonChild, "o_id");
						int start = RegHelper.getJSONInt(jsonChild, "start");
						String applytime = RegHelper.getJSONString(jsonChild, "apply_time");
						String handletime = RegHelper.getJSONString(jsonChild, "handle_time");
						String realname = RegHelper.getJSONString(jsonChild, "realname");
						String username = RegHelper.getJSONString(jsonChild, "username");
						String schoolname = RegHelper.getJSONString(jsonChild, "school_name");
						String picurl = RegHelper.getJSONString(jsonChild, "picurl");
						// firstChar is the upper-cased first letter of the spelling
						// CharacterParser gives for realname; an empty spelling or a first
						// character outside A-Z becomes "#". For example, a spelling "zhang" gives
						// "Z", while "3abc" gives "#".
						String firstChar = CharacterParser.getInstance().getSpelling(
								RegHelper.getJSONString(jsonChild, "realname"));
						firstChar = firstChar.length() > 0 ? firstChar.substring(0,1).toUpperCase(Locale.US) : "#";
						if (firstChar.matches("[A-Z]")) {
							firstChar = firstChar.toUpperCase(Locale.US);
						} else {
							firstChar = "#";
						}
						datalist.add(new GroupObject(id, u_id, o_id, start, applytime, 
								handletime, realname, username, schoolname, picurl, firstChar));
					}
				}
			}
			
		} catch (Exception e) {
			// Any parse or decrypt failure lands here; json == null tells a failed request apart
			// from a malformed reply when choosing the toast text.
			e.printStackTrace();
			error_code = -1;
			err_msg = getResources().getString(json == null? 
					R.string.load_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			// An empty member list still counts as success and shows nullLayout instead of rows.
			nullLayout.setVisibility(datalist.size() > 0? View.GONE : View.VISIBLE);
			memberGroup.setText(group_name);
			newNumber.setText(""+new_user);
			
			// Sorting has to happen before the adapter is built, because the section headers rely
			// on rows with the same letter sitting next to each other.
			Collections.sort(datalist, new PinYinComparator());
			
			// A new adapter is built for each load and shares the datalist object, so a later
			// removal from the field changes what it shows.
			mAdapter = new MemberAdapter(getLayoutInflater(), datalist);
			listview.setAdapter(mAdapter);
		} else {
			// Error code 2 is handled as an expired token: the stored token is cleared and login
			// is opened for a result, so the list reloads after the user signs in.
			if (error_code == 2) {
				// Token失效
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(err_msg);
		}
	}
	
	/**
	 * Removes one member row through the server. Offline it only shows a toast; otherwise
	 * loadDialog stays up until onRemoveResult runs. The row's own id is sent as organization_id.
	 */
	private void setRemoveGroup(final GroupObject data) {
		if (!RegHelper.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.show();
		
		JSONObject jsonParm = new JSONObject();
		App app = (App)getApplication();
		UserData userData = app.getUserToken();
		try {
			jsonParm.put("userid", userData.getUserid());
			jsonParm.put("token", userData.getToken());
			jsonParm.put("organization_id", data.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, Constants.API_REMOVE_GROUP, 
				jsonParm, new HttpRequest.ResultListener() {
					public void onRightResult(String json) {
						onRemoveResult(json, data);
					}
					public void onErrorResult(String err) {
						onRemoveResult(null, data);
					}
				});
	}
	
	private void onRemoveResult(String json, final GroupObject data) {
		loadDialog.hide();
		
		int error_code = -1;
		String err_msg = "";
		try {
			JSONObject jsonUpper = new JSONObject(json);
			String safejson = jsonUpper.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			JSONObject jsonRoot = new JSONObject(safejson);
			error_code = jsonRoot.getInt("error_code");
			err_msg = RegHelper.getJSONString(jsonRoot, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			err_msg = getResources().getString(json == null? 
					R.string.load_exception : R.string.json_exception);
		}
		
		// On success the same GroupObject instance is removed from datalist and the adapter
		// redraws; nothing is reloaded from the server.
		if (error_code == 0) {
			doToast(err_msg);
			datalist.remove(data);
			mAdapter.updateListData(datalist);
		} else {
			// Unlike a failed load, this opens login without a request code, so signing in neither
			// reruns the removal nor reloads the list.
			if (error_code == 2) {
				// Token失效
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(err_msg);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// A login triggers a reload only when the returned bundle carries login == true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (bundle != null && bundle.getBoolean("login")) {
				getGroupData();
			}
		}
		if (requestCode == REQUEST_MEMBER && resultCode == Activity.RESULT_OK) {
			getGroupData();
		}
	}
	
	/**
	 * Orders rows by firstChar: "@" sorts before every other key, "#" after every other key, and
	 * letters sort alphabetically. For the keys "B", "#", "A" the order becomes A, B, #. Rows with
	 * the same key compare equal, and Collections.sort is stable, so they keep their server order.
	 */
	private class PinYinComparator implements Comparator<GroupObject> {
		public int compare(GroupObject lhs, GroupObject rhs) {
			if (lhs.firstChar.equals(rhs.firstChar)) {
				return 0;
			} else if (lhs.firstChar.equals("@") || rhs.firstChar.equals("#")) {
				return -1;
			} else if (lhs.firstChar.equals("#") || rhs.firstChar.equals("@")) {
				return 1;
			} else {
				return lhs.firstChar.compareTo(rhs.firstChar);
			}
		}
	}
	
	class MemberAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<GroupObject> datalist = null;
		
		public MemberAdapter(LayoutInflater inflater, List<GroupObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Replaces the list reference and redraws; onRemoveResult passes the same list in after
		 * deleting a row.
		 */
		public void updateListData(List<GroupObject> datalist) {
			this.datalist = datalist;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}
		
		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_group, null);
			}
			
			TextView contChar = (TextView) convertView.findViewById(R.id.contChar);
			ImageView imagePic = (ImageView) convertView.findViewById(R.id.imagePic);
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			TextView phoneText = (TextView) convertView.findViewById(R.id.phoneText);
			TextView schoolText = (TextView) convertView.findViewById(R.id.schoolText);
			Button removeBttn = (Button) convertView.findViewById(R.id.removeBttn);
			
			final GroupObject data = datalist.get(position);
			
			ImagePool.getInstance().displayCloudImage(imagePic, data.picurl);
			nameText.setText(data.realname);
			phoneText.setText(data.username);
			schoolText.setText(data.school_name);
			
			// A letter header is shown only on the first row of its section: for rows A, A, B the
			// header appears at positions 0 and 2.
			int section = getSectionForPosition(position);
			int startpos = getPositionForSection(section);
			contChar.setVisibility(position == startpos? View.VISIBLE : View.GONE);
			contChar.setText(data.firstChar);
			
			// The listener captures this row's GroupObject, and a recycled view gets a new
			// listener bound to its current row.
			removeBttn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setRemoveGroup(data);
				}
			});
			
			return convertView;
		}
		
		/**
		 * The section is the char code of firstChar, for example 65 for "A", which matches the
		 * char the sidebar passes in.
		 */
		private int getSectionForPosition(int position) {
			return datalist.get(position).firstChar.charAt(0);
	    }
		
		/**
		 * A linear scan that returns the first row whose initial equals section, or -1 if none
		 * does. It finds each section's start only because the sort keeps each letter's rows
		 * together.
		 */
		private int getPositionForSection(int section) {
	        for (int i = 0; i < getCount(); i++) {
	            String sortStr = datalist.get(i).firstChar;
	            char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
	            if (firstChar == section) {
	                return i;
	            }
	        }
	        return -1;
	    }
	}
	
	/**
	 * One member record from userInfo; firstChar is the derived section key, and the other fields
	 * are copied from the JSON.
	 */
	class GroupObject {
		int id;
		int u_id;
		int o_id;
		int start;
		String apply_time;
		String handle_time;
		String realname;
		String username;
		String school_name;
		String picurl;
		String firstChar;
		
		public GroupObject(int id, int u_id, int o_id, int start, String apply_time,
				String handle_time, String realname, String username,
				String school_name, String picurl, String firstChar) {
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
			this.firstChar = firstChar;
		}
	}
}
