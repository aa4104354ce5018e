/*
 * Lets the user choose one product for a given loan and confirm an approval. loanid and money
 * arrive as page extras. isProductDta posts them and onProductResult decrypts the "safejson" reply
 * into a fresh list and adapter. Tapping a row makes it the sole selection through setOnClick. The
 * commit button copies that row's productid and asks for confirmation in AdvanceIsDialog, whose
 * positive button calls setAdvanceDta. onAdvanceResult returns RESULT_OK with "advance" true on
 * success and closes the page. Error code 2 clears the token and opens LoginPage.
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
import com.obvador.xiaomib.dialog.AdvanceIsDialog;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.object.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListPage extends PageSingle {

	private final static int REQUEST_LOGIN=1;
	
	ListView listView=null;
	ImageView loadImage=null;
	List<ProductObject> datalist=new ArrayList<ProductObject>();
	ProductAdapter mAdapter=null;
	LinearLayout netLayout=null;
	LinearLayout nullLayout=null;
	
	LoadingDialog loadDialog=null;
	AdvanceIsDialog advanceDialog=null;
	
	/**
	 * Filled from the extras in onBuild. productid is set by the commit button and sent by
	 * setAdvanceDta, and -1 stands for nothing picked.
	 */
	int loanid=-1;
	String money="";
	int productid=-1;
	
	/**
	 * Compares by identity, so exactly the tapped object becomes selected and all others are
	 * cleared. It runs only from row clicks, which exist only once a successful load has built
	 * mAdapter.
	 */
	private void setOnClick(ProductObject data){
		for(ProductObject object:datalist){
			object.isSelect=data==object;
		}
		mAdapter.updateDataList(datalist);
	}
	
	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.product_list_page);
		
		advanceDialog=new AdvanceIsDialog(this);
		loadDialog=new LoadingDialog(this);
		
		// Read before isProductDta runs at the end of onBuild, since both values go into the
		// product request.
		loanid=getExtras().getInt("loanid");
		money=getExtras().getString("money");
		
		//返回
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		listView=(ListView)findViewById(R.id.listView);
		Button commitBttn=(Button)findViewById(R.id.commitBttn);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		netLayout=(LinearLayout)findViewById(R.id.netLayout);
		nullLayout=(LinearLayout)findViewById(R.id.nullLayout);
		
		//提交批款
		commitBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// setOnClick leaves at most one row selected, so this loop picks the product the
				// user tapped.
				for(ProductObject data:datalist){
					if(data.isSelect){
						productid=data.productid;
					}
				}
				
				// A productid of 0 or less counts as no choice. money is embedded in an HTML font
				// span so the amount shows highlighted in the dialog.
				if(productid>0){
					advanceDialog.setMessage("是否确定批款<font color=#0090f9>"+money+"</font>元？");
					advanceDialog.show();
				}else{
					doToast("请选择类型");
				}
				
			}
		});
		
		//确定批款
		advanceDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				// Relies on productid having just been set by the commit button.
				setAdvanceDta();
			}
		});
		
		//无网络时点击刷新
		netLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isProductDta();
			}
		});
		
		isProductDta();
	}
	
	/**
	 * 获取产品列表
	 */
	private void isProductDta(){
		netLayout.setVisibility(RegHelper.isNetwork(getActivity())?View.GONE:View.VISIBLE);
			
		if(RegHelper.isNetwork(getActivity())){
			// The loading animation runs on every load and is removed when the reply arrives.
			AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
			
			JSONObject json=new JSONObject();
			try {
				json.put("loanid", loanid);
				json.put("money", money);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The error path passes null, which makes parsing throw and selects the load_exception
			// text.
			HttpRequest.getInstance().executePost(true,Constants.API_ADVANCE_PRODUCT_LIST,json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String content) {
					onProductResult(content);
				}
				@Override
				public void onErrorResult(String content) {
					onProductResult(null);
				}
			});
		}
	}
	
	private void onProductResult(String content){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code=-1;
		String message="";
		// A new list is built for each reply, so earlier rows and any selection are dropped.
		datalist=new ArrayList<ProductObject>();
		try {
			JSONObject json=new JSONObject(content);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			JSONObject object=new JSONObject(safejson);
			error_code=object.getInt("error_code");
			message=RegHelper.getJSONString(object, "message");
			// Rows are parsed whatever error_code says, but they are only shown when it is 0.
			if(RegHelper.getJSONObjectText(object,"data")){
				JSONArray data=object.getJSONArray("data");
				int length=data.length();
				for(int i=0;i<length;i++){
					JSONObject obj=data.getJSONObject(i);
					datalist.add(new ProductObject(
							RegHelper.getJSONInt(obj, "productid"),
							RegHelper.getJSONInt(obj, "amount"), 
							RegHelper.getJSONString(obj, "title")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message=getResources().getString(null==content?R.string.load_exception:R.string.json_exception);
			error_code=-1;
		}
				
		// Each success builds a new adapter over the new list.
		if(error_code==0){
			mAdapter=new ProductAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else if(error_code==2){
			App app=(App)getApplication();
			app.setUserToken(null);
			PageIntent intent=new PageIntent(this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		}else{
			doToast(message);
		}
	}
	
	/**
	 * 确定批款
	 */
	private void setAdvanceDta(){
		if(!RegHelper.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
		
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserData user=app.getUserToken();
			
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// The confirm request always sends audittype 1 and an empty reason along with the
				// chosen productid.
				json.put("audittype", 1);
				json.put("loanid", loanid);
				json.put("productid", productid);
				json.put("reason", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true,Constants.API_AUDIT_ACTION, json,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String content) {
					onAdvanceResult(content);
				}
				@Override
				public void onErrorResult(String content) {
					onAdvanceResult(null);
				}
			});
		}
	}
	
	private void onAdvanceResult(String content){
		loadDialog.hide();
		
		int error_code=-1;
		String message="";
		try {
			JSONObject json=new JSONObject(content);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			JSONObject object=new JSONObject(safejson);
			error_code=object.getInt("error_code");
			// org.json's getString throws when "message" is missing, which turns the reply into
			// the json_exception case.
			message=object.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			message=getResources().getString(null==content?R.string.load_exception:R.string.json_exception);
			error_code=-1;
		}
		
		// On success the caller receives a Bundle with "advance" true before this page closes.
		if(error_code==0){
			Bundle exbundle=new Bundle();
			exbundle.putBoolean("advance", true);
			setResult(Activity.RESULT_OK, exbundle);
			close();
		}else if(error_code==2){
			((App)getApplication()).setUserToken(null);
			PageIntent loginIntent=new PageIntent(this, LoginPage.class);
			// Started with startPagement rather than for a result, so this login does not reach
			// onPagementResult's REQUEST_LOGIN branch.
			startPagement(loginIntent);
		}else{
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The products reload only when LoginPage returned RESULT_OK with a true "login" flag.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK){
			if(null!=data&&data.getBoolean("login")){
				isProductDta();
			}
		}
	}
	
	/**
	 * Like RushAdapter, it keeps the list reference it is handed. updateDataList triggers a redraw
	 * after selection flags change.
	 */
	class ProductAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<ProductObject> datalist;

		public ProductAdapter(LayoutInflater inflater,List<ProductObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void updateDataList(List<ProductObject> datalist){
			this.datalist=datalist;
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
		public View getView(int position,View convertView, ViewGroup parent) {
			if(null==convertView){
				convertView=inflater.inflate(R.layout.item_product_list, null);
			}
			
			TextView itemText=(TextView)convertView.findViewById(R.id.itemText);
			final ProductObject data=datalist.get(position);
			itemText.setText(data.title);
			// The selected state drives the row's highlight from isSelect, and it is reapplied for
			// recycled views.
			itemText.setSelected(data.isSelect);
			itemText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setOnClick(data);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * One product from the reply. isSelect starts false and is changed only by setOnClick.
	 */
	class ProductObject{
		
		int productid;
		int amount;
		String title;
		boolean isSelect;
		
		public ProductObject(int productid,int amount,String title){
			this.productid=productid;
			this.amount=amount;
			this.title=title;
			
			isSelect=false;
		}
	}
}
