/*
 * Builds a form for publishing a part-time job and posts it to the server. onBuild inflates the
 * layout, wires the picker dialogs and the sub-pages, and calls getPartTimeData. onDataResult
 * fills the cost, settlement, promotion and sex option lists from the response and preselects the
 * first entry of each. Dialog callbacks and onPagementResult write the user's choices into the
 * page's fields. The issue button checks the fields in a fixed order and calls setIssueData, and
 * onIssueResult then opens either the payment page or the success page.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.DateTimeDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.SelectListDialog;
import com.obvador.xiaomib.dialog.SelectTimeDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.object.HttpRequest.ResultListener;
import com.obvador.xiaomib.object.PickerOption;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.WrapListView;
import com.obvador.xiaomib.object.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兼职发布页
 */
public class IssuePartTimePage extends PageSingle{
	/**
	 * View references start as null and are bound by findViewById in onBuild, so they must not be
	 * used before onBuild runs.
	 */
	EditText 		titleEdit 			= null;		//兼职标题
	TextView  		statusText 			= null;		//类型
	TextView 		contextText			= null;		//工作内容
	TextView 		dataText 			= null;		//日期
	WrapListView 	timeList 			= null;		//时间列表
	TimeAdapter 	timeAdapter 		= null;
	
	EditText 		numberEdit 			= null;		//需要人数
	EditText 		enrolEdit 			= null;		//报名人数
	EditText 		moneyEdit 			= null;		//工资待遇
	TextView 		moneyStatus 		= null;		//计算方式
	TextView 		settleStatus 		= null;		//结算方式
	TextView 		sexStatus 			= null;		//性别要求
	TextView 		addressText 		= null;		//兼职地点
	EditText 		addressEdit 		= null;		//详细地址
	TextView 		widenedText 		= null;		//推广
	
	TextView		groupMember 		= null;		//选择组织成员
	
	ImageView 		loadImage 			= null;		//加载动画
	LinearLayout 	netLayout 			= null;		//网络加载层
	LoadingDialog 	loadDialog 			= null;
	
	DateTimeDialog  dataDialog 			= null;		//时间日期选择器
	SelectTimeDialog timeDialog 		= null;		//时间选择器
	SelectListDialog moneyDialog 		= null;		//工资结算
	SelectListDialog settleDialog 		= null;		//结算周期
	SelectListDialog sexDialog 			= null;		//需求性别
	SelectListDialog widenedDialog 		= null;		//推广范围
	
	/**
	 * The same list instance is handed to timeAdapter. Code that edits it in place then calls
	 * updateListData so the rows redraw.
	 */
	List<TimeObject>	timelist		= null;
	List<PickerOption> 	costlist 		= new ArrayList<PickerOption>();		//计算方式
	List<PickerOption> 	settlelist 		= new ArrayList<PickerOption>();		//结算周期
	List<NeedMoney>    	networklist 	= new ArrayList<NeedMoney>();		//网络推广
	List<PickerOption> 	sexlist 		= new ArrayList<PickerOption>();		//性别要求
	
	/**
	 * Taken from the promotion option the user selected. It sets the issue button's label and
	 * becomes the price passed to PayPage.
	 */
	float 	money					= 0;		//推广一人费用
	/**
	 * -1 marks "not chosen". Only job_type is checked before publishing; the other -1 values are
	 * posted as they stand when no option was loaded.
	 */
	int 	job_type 				= -1;		//兼职类型
	String 	job_content 			= "";		//工作内容
	/**
	 * These stay empty until the date dialog sets them, and the issue handler rejects empty
	 * values.
	 */
	String 	start_time 				= "";		//开始时间
	String 	end_time 				= "";		//结束时间
	int 	wages_reckon_type 		= -1;		//结算方式
	int 	wages_settlement_type 	= -1;		//结算方式周期
	int 	sex 					= -1;		//性别要求
	int 	is_network				= -1; 		//网络推广
	/**
	 * The area text returned by the map page. It is prefixed to the typed detail address when
	 * publishing.
	 */
	String 	areaAddress 			= "";		//描述地址
	String 	longitude 				= "";
	String 	latitude 				= "";
	
	/**
	 * Member ids from SelectGroupMember, joined with commas into the "organization" field.
	 */
	ArrayList<Integer> memberlist   = new ArrayList<Integer>();	   //组织成员
	
	/**
	 * One start/end pair. It serves as a time slot in timelist and, in onBuild, as the date range.
	 * timeId is what the time dialog reports back so its callback can find the row. allHas is set
	 * only on the date range, once an end date is accepted.
	 */
	class TimeObject{
		int timeId = 0;
		String startTime = null;
		String endTime = null;
		boolean allHas = false;
		public TimeObject(int timeId,String startTime,String endTime){
			this.timeId = timeId;
			this.startTime = startTime;
			this.endTime = endTime;
			allHas = false;
		}
	}
	
	/**
	 * Renders one row per slot. Row 0 carries the section title and a selected image that adds a
	 * slot; the images on the other rows remove their own slot.
	 */
	class TimeAdapter extends BaseAdapter{
		
		LayoutInflater inflater = null;
		List<TimeObject> datalist = null;
		
		public TimeAdapter(LayoutInflater inflater,List<TimeObject> list) {
			this.inflater =inflater;
			this.datalist = list;
		}
		
		/**
		 * Replaces the backing reference and asks the list to redraw. Passing the same list that
		 * was edited in place is enough to refresh it.
		 */
		public void updateListData(List<TimeObject> list){
			datalist = list;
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
				// Inflated with a null parent and reused through convertView, so every per-row
				// setting below must be reapplied on each call.
				convertView = inflater.inflate(R.layout.item_issue_time, null);
			}
			View lineView =	convertView.findViewById(R.id.lineView);
			TextView timeTitle = (TextView) convertView.findViewById(R.id.timeTitle);
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			ImageView timeImage = (ImageView) convertView.findViewById(R.id.timeImage);
			
			// The divider is hidden and the title shown only on the first row.
			lineView.setVisibility((position==0)?View.GONE:View.VISIBLE);
			timeTitle.setVisibility((position==0)?View.VISIBLE:View.GONE);
			
			final TimeObject data = datalist.get(position);
			timeText.setText(MessageFormat.format("{0}\u3000--\u3000{1}", data.startTime,data.endTime));
			timeText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the picker with the fixed half-hour list and this row's timeId. The
					// dialog returns that id as itemStyle, so the callback in onBuild updates the
					// right row.
					timeDialog.setOptionData(getTimeList(),data.timeId);
					timeDialog.show();
				}
			});
			// The selected state is the signal setTimeCancel reads: selected means add, unselected
			// means remove.
			timeImage.setSelected((position==0)?true:false);
			timeImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setTimeCancel(v,data);
				}
			});
			return convertView;
		}
	}
	
	/**
	 *取消或添加新的时间段
	 */
	private void setTimeCancel(View v,TimeObject data){
		if(!v.isSelected()){
			timelist.remove(data);
			// The rows are copied out first because timelist itself is cleared and refilled, and
			// the adapter holds that same instance.
			List<TimeObject> restlist = new ArrayList<TimeObject>();
			restlist.addAll(timelist);
			timelist.clear();
			for(int i=0;i<restlist.size();i++){
				timelist.add(new TimeObject(i, restlist.get(i).startTime, restlist.get(i).endTime));
			}
			timeAdapter.updateListData(timelist);
		}else{
			if(timelist.size()<4){
				// These placeholder strings are what the issue handler looks for to detect a slot
				// that is still incomplete.
				timelist.add(new TimeObject(timelist.size()+1, "开始时间", "结束时间"));
				timeAdapter.updateListData(timelist);
			}
		}
	}

	@Override
	public void onBuild() {
		super.onBuild();
		// ADJUST_PAN pans the window so the focused EditText stays visible above the keyboard
		// instead of resizing the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.issue_parttime_page);
		
		// Each dialog is created once and reused. Only their option data changes between shows.
		dataDialog = new DateTimeDialog(this);
		timeDialog = new SelectTimeDialog(this);
		moneyDialog = new SelectListDialog(this);
		settleDialog = new SelectListDialog(this);
		sexDialog = new SelectListDialog(this);
		widenedDialog = new SelectListDialog(this);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IssuePartTimePage.this.close();
			}
		});
		
		// The type id and its label come from the caller's extras. Bundle.getInt returns 0 when
		// the key is absent.
		job_type = getExtras().getInt("job_type");
		String statu = getExtras().getString("statu");
		
		titleEdit = (EditText) findViewById(R.id.titleEdit);
		statusText = (TextView) findViewById(R.id.statusText);
		contextText = (TextView) findViewById(R.id.contextText);
		dataText = (TextView) findViewById(R.id.dataText);
		timeList = (WrapListView) findViewById(R.id.timeList);
		
		numberEdit = (EditText) findViewById(R.id.numberEdit);
		enrolEdit = (EditText) findViewById(R.id.enrolEdit);
		moneyEdit = (EditText) findViewById(R.id.moneyEdit);
		moneyStatus = (TextView) findViewById(R.id.moneyStatus);
		settleStatus = (TextView) findViewById(R.id.settleStatus);
		sexStatus = (TextView) findViewById(R.id.sexStatus);
		addressText = (TextView) findViewById(R.id.addressText);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		widenedText = (TextView) findViewById(R.id.widenedText);
		groupMember = (TextView) findViewById(R.id.groupMember);
		Button issueBttn = (Button) findViewById(R.id.issueBttn);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		netLayout = (LinearLayout) findViewById(R.id.netLayout);
		//兼职类型
		statusText.setText(statu);
		statusText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				// IssuePage is opened with isPart=true; its answer arrives in onPagementResult
				// under REQUEST_SATAU.
				PageIntent intent = new PageIntent(IssuePartTimePage.this,IssuePage.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isPart", true);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_SATAU);
			}
		});
		//工作内容
		contextText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				PageIntent intent = new PageIntent(IssuePartTimePage.this,WorkContentPage.class);
				startPagementForResult(intent, REQUEST_CONTENT);
			}
		});
		// Holds the date range for this page only. The placeholder texts remain until dates are
		// picked.
		final TimeObject dataObject = new TimeObject(0, "开始日期", "结束日期");
		//选择兼职的日期
		dataText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				dataDialog.show();
			}
		});
		dataDialog.setOnDateChangeListener(new DateTimeDialog.OnDateChangeListener() {
			@Override
			public void onDateChange(int styleId, String dataTime) {
				// styleId 1 is the start date and 2 the end date. Dates are compared with
				// String.compareTo, which matches date order only when both strings share one
				// fixed-width format.
				if(styleId == 1){
					// A new start is checked against the end only once an end has been accepted
					// (allHas). Before that, endTime is still placeholder text.
					if(dataObject.allHas && dataTime.compareTo(dataObject.endTime)>0){
						doToast("结束日期必须大于开始日期");
					}else{
						dataObject.startTime = dataTime;
						start_time = dataObject.startTime;
					}
				}else if(styleId == 2){
					// If no start is set yet, the end is compared against the start placeholder
					// text.
					if(dataObject.startTime.compareTo(dataTime)>0){
						doToast("结束日期必须大于开始日期");
					}else{
						dataObject.endTime = dataTime;
						dataObject.allHas = true;
						// Accepting an end date also copies the start, so start_time and end_time
						// are set together here.
						start_time = dataObject.startTime;
						end_time = dataObject.endTime;
					}
				}
				// The label is redrawn after every pick, including rejected ones, so it always
				// shows the stored range.
				dataText.setText(MessageFormat.format("{0}\u3000--\u3000{1}", dataObject.startTime,dataObject.endTime));
			}
		});
		
		timelist = new ArrayList<IssuePartTimePage.TimeObject>();
		// The first slot has id 1, which is the id TimeAdapter passes to the dialog for row 0.
		timelist.add(new TimeObject(1, "开始时间", "结束时间"));
		timeAdapter = new TimeAdapter(getLayoutInflater(), timelist);
		timeList.setAdapter(timeAdapter);
		timeDialog.setOnPickerListener(new SelectTimeDialog.OnPickerTimeListener() {
			@Override
			public void onPickerOption(int itemStyle, int styleId, PickerOption option) {
				// itemStyle is the timeId sent at show time. styleId 1 sets the start and 2 sets
				// the end.
				for(TimeObject object:timelist){
					if(object.timeId == itemStyle){
						if(styleId == 1){
							object.startTime = option.pickerVal;
						}else if(styleId == 2){
							// "HH:mm" is turned into a float by replacing the colon with a dot.
							// Example: "09:30" becomes 9.3 and "10:00" becomes 10.0. Because
							// minutes are only 00 or 30, float order matches clock order. A
							// placeholder start has no colon and maps to -1, so any end is
							// accepted.
							float startTime = object.startTime.contains(":")?Float.valueOf(object.startTime.replace(":", ".")):-1;
							float endTime = Float.valueOf(option.pickerVal.replace(":", "."));
							// The end must be strictly later. Picking "09:30" as the end of a slot
							// starting at "09:30" gives 9.3 < 9.3, which is false, so the toast
							// shows.
							if(startTime<endTime){
								object.endTime = option.pickerVal;
							}else{
								doToast("结束时间不小于开始时间");
							}
						}
						timeAdapter.updateListData(timelist);
					}
				}
			}
		});
		//工资结算
		moneyStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				// costlist stays empty until onDataResult succeeds, so a toast replaces the dialog
				// until then.
				if(costlist.size()>0){
					moneyDialog.setOptionData(costlist);
					moneyDialog.show();
				}else{
					doToast("暂无结算类型");
				}
			}
		});
		moneyDialog.setOnPickerListener(new SelectListDialog.OnPickerListener() {
			@Override
			public void onPickerOption(PickerOption option) {
				// The server id is parsed as an int; Integer.parseInt throws NumberFormatException
				// on non-numeric text.
				wages_reckon_type = Integer.parseInt(option.pickerKey);
				// The unit prefix "元/" is prepended to the option name, matching the default label
				// set in onDataResult.
				moneyStatus.setText("元/"+option.pickerVal);
			}
		});
		//结算周期
		settleStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				if(settlelist.size()>0){
					settleDialog.setOptionData(settlelist);
					settleDialog.show();
				}else{
					doToast("暂无结算类型");
				}
			}
		});
		settleDialog.setOnPickerListener(new SelectListDialog.OnPickerListener() {
			@Override
			public void onPickerOption(PickerOption option) {
				wages_settlement_type = Integer.parseInt(option.pickerKey);
				settleStatus.setText(option.pickerVal);
			}
		});
		//性别要求
		sexStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				if(sexlist.size()>0){
					sexDialog.setOptionData(sexlist);
					sexDialog.show();
				}else{
					doToast("暂无性别要求");
				}
			}
		});
		sexDialog.setOnPickerListener(new SelectListDialog.OnPickerListener() {
			@Override
			public void onPickerOption(PickerOption option) {
				sex= Integer.parseInt(option.pickerKey);
				sexStatus.setText(option.pickerVal);
			}
		});
		//选择地址
		addressText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				PageIntent intent = new PageIntent(IssuePartTimePage.this,MapLocationPage.class);
				startPagementForResult(intent, REQUEST_LOCATION);
			}
		});
		//网络推广
		widenedText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				if(networklist.size()>0){
					// The picker list is rebuilt from networklist on each tap, pairing each id
					// with its type_name.
					List<PickerOption> arealist = new ArrayList<PickerOption>();
					for(int index=0;index<networklist.size();index++){
						NeedMoney data = networklist.get(index);
						arealist.add(new PickerOption(data.id, data.type_name));
					}
					widenedDialog.setOptionData(arealist);
					widenedDialog.show();
				}else{
					doToast("暂无接收范围");
				}
			}
		});
		widenedDialog.setOnPickerListener(new SelectListDialog.OnPickerListener() {
			@Override
			public void onPickerOption(PickerOption option) {
				// The price is looked up by id. If nothing matches, money keeps its previous
				// value.
				for(int index=0;index<networklist.size();index++){
					if(networklist.get(index).id.equals(option.pickerKey)){
						money = networklist.get(index).money;
					}
				}
				is_network = Integer.parseInt(option.pickerKey);
				widenedText.setText(option.pickerVal);
				// The label switches to pay-and-publish when the chosen promotion costs more than
				// zero.
				issueBttn.setText(money>0?"支付并发布":"发布");
			}
		});
		//选择组织成员
		groupMember.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				PageIntent intent = new PageIntent(IssuePartTimePage.this,SelectGroupMember.class);
				startPagementForResult(intent, REQUEST_MEMBER);
			}
		});
		//发布兼职
		issueBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				String job_title = titleEdit.getText().toString().trim();
				String need_people_number = numberEdit.getText().toString().trim();
				String allow_entered_people_number = enrolEdit.getText().toString().trim();
				String wages = moneyEdit.getText().toString().trim();
				String address = addressEdit.getText().toString().trim();
				boolean istime = false;
				// istime becomes true if any slot still holds a placeholder start or end.
				for(TimeObject data:timelist){
					if(data.startTime.equals("开始时间")||data.endTime.equals("结束时间")){
						istime = true;
					}
				}
				
				// The checks run in order and only the first failure shows its toast. setIssueData
				// is reached only when every check passes.
				if(TextUtils.isEmpty(job_title)){
					doToast("请填写兼职标题");
				}else if(job_type<0){
					doToast("请选择兼职类型");
				}else if(TextUtils.isEmpty(job_content)){
					doToast("请填写工作内容");
				}else if(TextUtils.isEmpty(start_time)){
					doToast("请选择开始工作日期");
				}else if(TextUtils.isEmpty(end_time)){
					doToast("请选择结束工作日期");
				}else if(istime){
					doToast("请填写完整时间");
				}else if(TextUtils.isEmpty(need_people_number)){
					doToast("请填写需要人数");
				}else if(TextUtils.isEmpty(allow_entered_people_number)){
					doToast("请填写可报名人数");
				}else if(TextUtils.isEmpty(wages)){
					doToast("请填写工资待遇");
				}else if(TextUtils.isEmpty(wages)){
					doToast("请填写工资待遇");
				}else if(TextUtils.isEmpty(latitude)&&TextUtils.isEmpty(longitude)){
					doToast("请定位地址");
				}else if(TextUtils.isEmpty(address)){
					doToast("请填写详细地址");
				}else{
					// The posted address is the map's area text followed directly by the typed
					// detail.
					setIssueData(job_title, need_people_number, allow_entered_people_number, wages, areaAddress+address);
				}
			}
		});
		//重新加载
		netLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPartTimeData();
			}
		});
		// Loads the option lists as soon as the page is built.
		getPartTimeData();
	}
	
	/**
	 * 获取发布配置信息
	 */
	private void getPartTimeData(){
		// When offline, the retry layer is shown and no request is made, so the option lists keep
		// their current contents.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(RegHelper.isNetwork(getActivity())){
			// Starts the loading animation; onDataResult stops showing it by clearing the drawable
			// and hiding the view.
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
			JSONObject json = new JSONObject();
			String url = Constants.API_JOB_TYPE;
			// The request body is an empty JSON object.
			HttpRequest.getInstance().executePost(true,url, json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onDataResult(result);
				}
				@Override
				public void onErrorResult(String result) {
					// Passing null makes the JSONObject constructor in onDataResult throw, so the
					// catch block chooses the load_exception message.
					onDataResult(null);
				}
			});
		}
	}
	
	/**
	 * 配置数据加载分析
	 */
	private void onDataResult(String buffer){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		// New lists are created before parsing, so a failed load leaves every option list empty
		// and the dialogs then show their "none" toasts.
		costlist = new ArrayList<PickerOption>();
		settlelist = new ArrayList<PickerOption>();
		networklist = new ArrayList<NeedMoney>();
		sexlist = new ArrayList<PickerOption>();
		try {
			// The real payload is the "safejson" string, passed through GatewayUtils.jsonDecrypt
			// and parsed as JSON a second time.
			JSONObject json = new JSONObject(buffer);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			// 0 is success. 2 clears the stored user token and opens LoginPage; any other value
			// only shows the message.
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if(error_code==0){
				// Each section is read only when RegHelper.getJSONObjectText accepts that key, so
				// a missing section simply leaves its list empty.
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					JSONArray array;
					JSONObject jsonChild;
					int length = 0;
					
					if(RegHelper.getJSONObjectText(json, "wagesReckonType")){
						array = json.getJSONArray("wagesReckonType");
						length = array.length();
						for(int index=0;index<length;index++){
							jsonChild = array.getJSONObject(index);
							costlist.add(new PickerOption(RegHelper.getJSONString(jsonChild, "id"),
									RegHelper.getJSONString(jsonChild, "type_name")));
						}
					}
					if(RegHelper.getJSONObjectText(json, "wagesSettlementType")){
						array = json.getJSONArray("wagesSettlementType");
						length = array.length();
						for(int index=0;index<length;index++){
							jsonChild = array.getJSONObject(index);
							settlelist.add(new PickerOption(RegHelper.getJSONString(jsonChild, "id"),
									RegHelper.getJSONString(jsonChild, "type_name")));
						}
					}
					if(RegHelper.getJSONObjectText(json, "networktype")){
						array = json.getJSONArray("networktype");
						length = array.length();
						for(int index=0;index<length;index++){
							jsonChild = array.getJSONObject(index);
							networklist.add(new NeedMoney(RegHelper.getJSONString(jsonChild, "id"),
									RegHelper.getJSONString(jsonChild, "type_name"),
									RegHelper.getJSONFloat(jsonChild, "money")));
						}
					}
					if(RegHelper.getJSONObjectText(json, "sextype")){
						array = json.getJSONArray("sextype");
						length = array.length();
						for(int index=0;index<length;index++){
							jsonChild = array.getJSONObject(index);
							sexlist.add(new PickerOption(RegHelper.getJSONString(jsonChild, "id"),
									RegHelper.getJSONString(jsonChild, "type_name")));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null buffer means the request itself failed; otherwise parsing failed.
			message = getResources().getString(buffer==null?R.string.load_exception:R.string.json_exception);
		}
		if(error_code==0){
			// The first option of each list becomes the default. Example: a first wagesReckonType
			// entry with id "1" sets wages_reckon_type to 1 and labels the field "元/" plus its
			// type_name.
			if(costlist.size()>0){
				wages_reckon_type = Integer.parseInt(costlist.get(0).pickerKey);
				moneyStatus.setText("元/"+costlist.get(0).pickerVal);
			}
			if(settlelist.size()>0){
				wages_settlement_type = Integer.parseInt(settlelist.get(0).pickerKey);
				settleStatus.setText(settlelist.get(0).pickerVal);
			}
			if(sexlist.size()>0){
				sex = Integer.parseInt(sexlist.get(0).pickerKey);
				sexStatus.setText(sexlist.get(0).pickerVal);
			}
			if(networklist.size()>0){
				is_network = Integer.parseInt(networklist.get(0).id);
				money = networklist.get(0).money;
				((Button) findViewById(R.id.issueBttn)).setText(money>0?"支付并发布":"发布");
				widenedText.setText(networklist.get(0).type_name);
			}
		}else{
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this,LoginPage.class);
				// It is started for REQUEST_LOGIN; onPagementResult reloads the options when the
				// login page returns login=true.
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * 发布兼职数据请求
	 */
	private void setIssueData(String title,String number,String enrol,String wages,String address){
		// Offline: show the retry layer and a toast, and send nothing.
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			// The dialog stays up until onIssueResult hides it.
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			// The user id and token come from the App's stored token, which a logged-in user is
			// expected to have.
			UserData user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("job_title", title);
				json.put("job_type", job_type);
				json.put("job_content", job_content);
				json.put("start_time", start_time);
				json.put("end_time", end_time);
				JSONArray array = new JSONArray();
				// Each slot becomes a {start, end} object, in list order.
				for(int index=0;index<timelist.size();index++){
					JSONObject jsonChild = new JSONObject();
					jsonChild.put("start", timelist.get(index).startTime.trim());
					jsonChild.put("end", timelist.get(index).endTime.trim());
					array.put(jsonChild);
				}
				json.put("job_time", array);
				json.put("need_people_number", number);
				json.put("allow_entered_people_number", enrol);
				json.put("wages", wages);
				json.put("wages_reckon_type", wages_reckon_type);
				json.put("wages_settlement_type", wages_settlement_type);
				json.put("sex", sex);
				json.put("is_network", is_network);
				json.put("address", address);
				json.put("longitude", longitude);
				json.put("latitude", latitude);
				// Joins the ids with commas. Example: [3, 7, 9] gives "3,7,9"; an empty list gives
				// "".
				String sid = "";
				for(int index=0;index<memberlist.size();index++){
					if(index==memberlist.size()-1){
						sid +=memberlist.get(index);
					}else{
						sid=sid+memberlist.get(index)+",";
					}
				}
				json.put("organization", sid);
			} catch (Exception e) {
				// A failure while building is only logged, and the request is still sent with
				// whatever fields were already put.
				e.printStackTrace();
			}
			String url = Constants.API_JOB_ISSUE;
			HttpRequest.getInstance().executePost(true,url, json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onIssueResult(result);
				}
				@Override
				public void onErrorResult(String result) {
					onIssueResult(null);
				}
			});
		}
	}
	
	/**
	 * 返回发布结果请求
	 */
	private void onIssueResult(String buffer){
		// Any earlier JSON failure lands in the catch block and sets the message from the
		// resources.
		loadDialog.hide();
		int error_code = -1;
		int no_free = -1;
		int jobid = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(buffer);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = RegHelper.getJSONString(json, "message");
			if(error_code==0){
				if(RegHelper.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					// no_free 1 means payment is required, and only then is jobid read.
					no_free = json.getInt("no_free");
					if(no_free==1){
						jobid = json.getInt("jobid");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(buffer==null?R.string.load_exception:R.string.json_exception);
		}
		if(error_code==0){
			// A payment-required result opens PayPage with jobid and the promotion price. Example:
			// money 5.0 is passed as "5.0". Any other success opens IssueSuccessPage. Both answer
			// under REQUEST_SUCCESS.
			if(no_free==1){
				PageIntent intent = new PageIntent(this,PayPage.class);
				Bundle extras = new Bundle();
				extras.putInt("styeId", 2);
				extras.putInt("jobid", jobid);
				extras.putString("price", String.valueOf(money));
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_SUCCESS);
			}else{
				PageIntent intent = new PageIntent(this,IssueSuccessPage.class);
				startPagementForResult(intent, REQUEST_SUCCESS);
			}
		}else{
			// Unlike the option load, this login page is started without a request code, so no
			// automatic retry follows.
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this,LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * Request codes that route sub-page answers in onPagementResult.
	 */
	private final static int REQUEST_LOGIN 		= 1;
	private final static int REQUEST_CONTENT 	= 2;
	private final static int REQUEST_SATAU 		= 3;
	private final static int REQUEST_LOCATION 	= 4;
	private final static int REQUEST_MEMBER 	= 5;
	private final static int REQUEST_SUCCESS 	= 6;
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode == REQUEST_LOGIN&&resultCode==Activity.RESULT_OK&&data!=null){
			if(data.getBoolean("login")){
				getPartTimeData();
			}
		}
		if(requestCode == REQUEST_SUCCESS&&resultCode==Activity.RESULT_OK&&data!=null){
			// The success or payment page's result is passed on to this page's caller, and this
			// page closes.
			setResult(Activity.RESULT_OK, data);
			close();
		}
		if(requestCode == REQUEST_CONTENT&&resultCode==Activity.RESULT_OK&&data!=null){
			job_content = data.getString("content");
			contextText.setText(data.getString("content"));
		}
		if(requestCode == REQUEST_SATAU&&resultCode==Activity.RESULT_OK&&data!=null){
			job_type = data.getInt("job_type");
			statusText.setText(data.getString("statu"));
		}
		if(requestCode == REQUEST_LOCATION&&resultCode==Activity.RESULT_OK&&data!=null){
			latitude = data.getString("latitude");
			longitude = data.getString("longitude");
			areaAddress = data.getString("address");
			// The location label's text color changes once a real address is shown.
			addressText.setText(areaAddress);
			addressText.setTextColor(getResources().getColor(R.color.color1b1b1b));
		}
		if(requestCode == REQUEST_MEMBER&&resultCode==Activity.RESULT_OK){
			// The member selection is reset on every OK return, even without data. An empty
			// "sname" falls back to the prompt text.
			memberlist = new ArrayList<Integer>();
			if(data!=null&&data.getBoolean("isSelect")){
				groupMember.setText(data.getString("sname").equals("")?
						"请选择推荐成员":data.getString("sname"));
				memberlist.addAll(data.getIntegerArrayList("sid"));
			}else{
				groupMember.setText("请选择推荐成员");
			}
		}
	}
	
	/**
	 * A promotion option: the server id, its display name and its price, which feeds money.
	 */
	class NeedMoney{
		String id;
		String type_name;
		float money;
		public NeedMoney(String id,String name,float money){
			this.id = id;
			this.type_name = name;
			this.money = money;
		}
	}
	
	/**
	 * Builds 48 half-hour options from "00:00" to "23:30"; each key is its index, so key "19" is
	 * "09:30". A new list is created per call, and the end-time check in onBuild relies on this
	 * "HH:mm" form.
	 */
	private List<PickerOption> getTimeList(){
		List<PickerOption> datalist = new ArrayList<PickerOption>();
		datalist.add(new PickerOption("0", "00:00"));
		datalist.add(new PickerOption("1", "00:30"));
		datalist.add(new PickerOption("2", "01:00"));
		datalist.add(new PickerOption("3", "01:30"));
		datalist.add(new PickerOption("4", "02:00"));
		datalist.add(new PickerOption("5", "02:30"));
		datalist.add(new PickerOption("6", "03:00"));
		datalist.add(new PickerOption("7", "03:30"));
		datalist.add(new PickerOption("8", "04:00"));
		datalist.add(new PickerOption("9", "04:30"));
		datalist.add(new PickerOption("10", "05:00"));
		datalist.add(new PickerOption("11", "05:30"));
		datalist.add(new PickerOption("12", "06:00"));
		datalist.add(new PickerOption("13", "06:30"));
		datalist.add(new PickerOption("14", "07:00"));
		datalist.add(new PickerOption("15", "07:30"));
		datalist.add(new PickerOption("16", "08:00"));
		datalist.add(new PickerOption("17", "08:30"));
		datalist.add(new PickerOption("18", "09:00"));
		datalist.add(new PickerOption("19", "09:30"));
		datalist.add(new PickerOption("20", "10:00"));
		datalist.add(new PickerOption("21", "10:30"));
		datalist.add(new PickerOption("22", "11:00"));
		datalist.add(new PickerOption("23", "11:30"));
		datalist.add(new PickerOption("24", "12:00"));
		datalist.add(new PickerOption("25", "12:30"));
		datalist.add(new PickerOption("26", "13:00"));
		datalist.add(new PickerOption("27", "13:30"));
		datalist.add(new PickerOption("28", "14:00"));
		datalist.add(new PickerOption("29", "14:30"));
		datalist.add(new PickerOption("30", "15:00"));
		datalist.add(new PickerOption("31", "15:30"));
		datalist.add(new PickerOption("32", "16:00"));
		datalist.add(new PickerOption("33", "16:30"));
		datalist.add(new PickerOption("34", "17:00"));
		datalist.add(new PickerOption("35", "17:30"));
		datalist.add(new PickerOption("36", "18:00"));
		datalist.add(new PickerOption("37", "18:30"));
		datalist.add(new PickerOption("38", "19:00"));
		datalist.add(new PickerOption("39", "19:30"));
		datalist.add(new PickerOption("40", "20:00"));
		datalist.add(new PickerOption("41", "20:30"));
		datalist.add(new PickerOption("42", "21:00"));
		datalist.add(new PickerOption("43", "21:30"));
		datalist.add(new PickerOption("44", "22:00"));
		datalist.add(new PickerOption("45", "22:30"));
		datalist.add(new PickerOption("46", "23:00"));
		datalist.add(new PickerOption("47", "23:30"));
		return datalist;
	}
}
