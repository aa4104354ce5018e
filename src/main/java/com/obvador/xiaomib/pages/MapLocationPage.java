/*
 * Lets the user pick a place from a Baidu map and returns its coordinates and address as the page
 * result. The location client delivers fixes to LocationListenner, and the first usable fix
 * centres the map. Each finished pan or zoom calls setPointerMove, which runs a nearby POI search;
 * OnGetPoiSearchListener puts the results into datalist, and LoactionAdapter shows them. Tapping
 * firstFrame switches to a keyword search within the current city, and back switches again to the
 * map. The TitleMenu flags and isLocation record which mode is active. Tapping a row ends the page
 * with that row's data.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class MapLocationPage extends PageSingle {
	
	FrameLayout firstFrame = null;
	LinearLayout secondLayout = null;
	EditText searchEdit = null;
	Button searchBttn = null;
	FrameLayout mapFrame = null;
	
	ListView listView = null;
	/**
	 * Shared with mAdapter, which holds this same list; POI results refill it in place, and the
	 * mode switches rewrite each item's isLocation flag.
	 */
	List<LocationObject> datalist = null;
	LoactionAdapter mAdapter = null;
	
	MapView mMapView = null;
	ImageView resetLocation = null;
	BaiduMap mBaiduMap = null;
	LocationClient mLocClient = null;
    private LocationListenner locationListener = new LocationListenner();
    boolean isFirstLoc = true; // 是否首次定位
	ImageView pointerView = null;
	private OnGetPoiSearchListener onGetPoiListener = new OnGetPoiSearchListener();
	private OnGetSuggestionListener onGetSuggestListener = new OnGetSuggestionListener();
	PoiSearch mPoiSearch = null;
	SuggestionSearch mSuggestionSearch = null;
	private static final int accuracyCircleFillColor = 0xAAFFFF88;
	private static final int accuracyCircleStrokeColor = 0xAA00FF00;
	/**
	 * Stay empty until a GPS or network fix fills them; city is what the keyword search sends.
	 */
	String province = "";
	String city = "";
	TitleMenu titleMenu = null;
	/**
	 * Null until the first accepted fix; the reset button and the return from search mode do
	 * nothing with the map while it is null.
	 */
	LatLng locationLatLng = null;
	/**
	 * True in map mode, false in search mode; every new LocationObject copies it when the POI
	 * results arrive.
	 */
	boolean isLocation = true;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.map_location_page);
		titleMenu = new TitleMenu(true, false);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		// These listeners use fields looked up further down, which is fine because clicks arrive
		// only after onBuild has finished.
		appBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// In map mode back closes the page; in search mode it restores the map, the
				// pointer search and map-style icons instead.
				if (titleMenu.isFirst && !titleMenu.isSecond) {
					close();
				}
				if (!titleMenu.isFirst && titleMenu.isSecond) {
					isLocation = true;
					titleMenu.isFirst = true;
					titleMenu.isSecond = false;
					mapFrame.setVisibility((titleMenu.isFirst && !titleMenu.isSecond) ? View.VISIBLE : View.GONE);
					firstFrame.setVisibility((titleMenu.isFirst && !titleMenu.isSecond) ? View.VISIBLE : View.GONE);
					secondLayout.setVisibility((!titleMenu.isFirst || titleMenu.isSecond) ? View.VISIBLE : View.GONE);
					if (locationLatLng != null) {
						setPointerMove(locationLatLng);
					}
					for (LocationObject data : datalist) {
						data.isLocation = true;
					}
					mAdapter.updateDataList(datalist);
				}
			}
		});
		firstFrame = (FrameLayout) findViewById(R.id.firstFrame);
		secondLayout = (LinearLayout) findViewById(R.id.secondLayout);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchBttn = (Button) findViewById(R.id.searchBttn);
		mapFrame = (FrameLayout) findViewById(R.id.mapFrame);
		// Tapping the top frame enters search mode: it hides the map, shows the search layout and
		// redraws the current rows with search-style icons.
		firstFrame.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				isLocation = false;
				titleMenu.isFirst = false;
				titleMenu.isSecond = true;
				mapFrame.setVisibility((titleMenu.isFirst && !titleMenu.isSecond) ? View.VISIBLE : View.GONE);
				firstFrame.setVisibility((titleMenu.isFirst && !titleMenu.isSecond) ? View.VISIBLE : View.GONE);
				secondLayout.setVisibility((!titleMenu.isFirst && titleMenu.isSecond) ? View.VISIBLE : View.GONE);
				for (LocationObject data : datalist) {
					data.isLocation = false;
				}
				mAdapter.updateDataList(datalist);
			}
		});
		searchBttn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String searchWord = searchEdit.getText().toString().trim();
				// Searches by keyword within the city from the latest GPS or network fix; results
				// arrive through onGetPoiResult, as with the nearby searches.
				mPoiSearch.searchInCity((new PoiCitySearchOption()).city(city).keyword(searchWord));
			}
		});
		
		pointerView = (ImageView) findViewById(R.id.pointerView);
		resetLocation = (ImageView) findViewById(R.id.resetLocation);
		resetLocation.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// No fix yet means no position to return to.
				if (locationLatLng == null) {
					return;
				}
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(locationLatLng).zoom(18.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				// The animated move also ends in onMapStatusChangeFinish, which calls
				// setPointerMove and runs a nearby search of its own.
				mPoiSearch.searchNearby(new PoiNearbySearchOption().location(locationLatLng).keyword("大厦").radius(1000));
			}
		});
		mMapView = (MapView) findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(locationListener); 
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll is Baidu's latitude/longitude system; MapStatus and POI searches use the same
        // coordinates, so fixes go to them unconverted.
        option.setCoorType("bd09ll");
        option.setServiceName("com.baidu.location.service_v2.9");
        // Address details are requested so that getProvince and getCity return values for network
        // and GPS fixes.
        option.setAddrType("all");
        // A scan span of 1000 ms asks for a fresh fix about once a second, so onReceiveLocation
        // keeps being called for the life of the page.
        option.setScanSpan(1000);
        option.disableCache(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
        
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(onGetPoiListener);
        
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(onGetSuggestListener);
        
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			
			public void onMapStatusChangeStart(MapStatus mapStatus) {
				
			}
			
			// Fires at the end of every pan or zoom, including the animated centring after the
			// first fix, so the list follows the map centre under the pointer.
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				Log.e("MAP LATLNG", mapStatus.target.latitude + "||" + mapStatus.target.longitude);
				setPointerMove(mapStatus.target);
			}
			
			public void onMapStatusChange(MapStatus mapStatus) {
				
			}
		});
        
        listView = (ListView) findViewById(R.id.listView);
        datalist = new ArrayList<LocationObject>();
        
        mAdapter = new LoactionAdapter(getLayoutInflater(), datalist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// Reads datalist directly, because the adapter's getItem returns null; every stored
			// item has a non-null latLng, since the POI listener skips those without a location.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationObject object = datalist.get(position);
				Bundle data = new Bundle();
				data.putString("latitude", String.valueOf(object.latLng.latitude));
				data.putString("longitude", String.valueOf(object.latLng.longitude));
				data.putString("address", object.address);
				setResult(Activity.RESULT_OK, data);
				close();
			}
		});
	}
	
	private void setPointerMove(LatLng latlng) {
		// Searches within 1000 m of the given point, using a fixed keyword.
		mPoiSearch.searchNearby(new PoiNearbySearchOption().location(latlng).keyword("大厦").radius(1000));
		AnimatorSet mAnimatorSet = new AnimatorSet();
		// Lifts the pointer icon 70 px over 500 ms, then onAnimationEnd drops it back over another
		// 500 ms, so each map move plays a one-second bounce.
		mAnimatorSet.playTogether(ObjectAnimator.ofFloat(pointerView, "translationY", 0.0f, -70f));
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			
			public void onAnimationStart(Animator animator) {
				
			}
			
			public void onAnimationRepeat(Animator animator) {
				
			}
			
			public void onAnimationEnd(Animator animator) {
				AnimatorSet backAnimatorSet = new AnimatorSet();
				backAnimatorSet.playTogether(ObjectAnimator.ofFloat(pointerView, "translationY", -70f, 0f));
				backAnimatorSet.setDuration(500);
				backAnimatorSet.start();
			}
			
			public void onAnimationCancel(Animator animator) {
				
			}
		});
		mAnimatorSet.setDuration(500);
		mAnimatorSet.start();
	}
	
	public void onFocus() {
		mMapView.onResume();
		super.onFocus();
	}
	
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	/**
	 * Stops the per-second fixes and releases both searches; mMapView is then set to null, so a
	 * fix that still arrives is ignored by the check in onReceiveLocation.
	 */
	public void onClose() {
		super.onClose();
		mLocClient.stop();
		mPoiSearch.destroy();
		mSuggestionSearch.destroy();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
	}
	
    private class LocationListenner implements BDLocationListener {

		public void onReceiveLocation(BDLocation location) {
			if (location != null && mMapView != null) {
				// Draws the blue-dot marker with the reported accuracy radius; the direction is
				// fixed at 100 and does not follow any compass reading.
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);	// 设置定位数据
				// The first successful fix (GPS, network or offline) centres the map at zoom 18 and
				// stores locationLatLng for the reset button and for returning from search mode.
				int locType = location.getLocType();
				// Any failure type, for example a server or network error, leaves isFirstLoc true,
				// so a later successful fix still centres the map.
				if (isFirstLoc && (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
						|| locType == BDLocation.TypeOffLineLocation)) {
					isFirstLoc = false;
					locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(locationLatLng).zoom(18.0f);
					mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				if (location != null && location.getLocType() != BDLocation.TypeServerError) {
					StringBuffer sb = new StringBuffer(256);
					sb.append("A time : ");
					sb.append(location.getTime());
                    sb.append("\nA error code : ");
                    sb.append(location.getLocType());
                    sb.append("\nA latitude : ");
                    sb.append(location.getLatitude());
                    sb.append("\nA lontitude : ");
                    sb.append(location.getLongitude());
                    sb.append("\nA radius : ");
                    sb.append(location.getRadius());
                    if (location.getLocType() == BDLocation.TypeGpsLocation){
                        sb.append("\nA speed : ");
                        sb.append(location.getSpeed());
                        sb.append("\nA satellite : ");
                        sb.append(location.getSatelliteNumber());
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());
                        sb.append("\ndescribe : ");
                        sb.append("gps定位成功");
                        // Only GPS and network fixes update province and city; an offline fix
                        // keeps the previous values, the empty initial ones if nothing else has
                        // come.
                        province = location.getProvince();
                        city = location.getCity();
                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                        sb.append("\nA 省：");
                        sb.append(location.getProvince());
                        sb.append("\nA 市：");
                        sb.append(location.getCity());
                        sb.append("\nA 区/县：");
                        sb.append(location.getDistrict());
                        sb.append("\nA addr : ");
                        sb.append(location.getAddrStr());
                        sb.append("\ndescribe : ");
                        sb.append("网络定位成功");
                        province = location.getProvince();
                        city = location.getCity();
                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                        sb.append("\ndescribe : ");
                        sb.append("离线定位成功，离线定位结果也是有效的");
                    } else if (location.getLocType() == BDLocation.TypeServerError) {
                        sb.append("\ndescribe : ");
                        sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        sb.append("\ndescribe : ");
                        sb.append("网络不同导致定位失败，请检查网络是否通畅");
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        sb.append("\ndescribe : ");
                        sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                    }
                    sb.append("\nA sdk version : ");
                    sb.append("\nA isCellChangeFlag : ");
                    sb.append(location.isCellChangeFlag());
				}
			}
		}
    	
    }
	
	/**
	 * The code keeps the two flags opposite: (true, false) is map mode and (false, true) is search
	 * mode.
	 */
	class TitleMenu {
		
		boolean isFirst = false;
		boolean isSecond = false;
		
		public TitleMenu(boolean isFirst, boolean isSecond) {
			this.isFirst = isFirst;
			this.isSecond = isSecond;
		}
	}
	
	private class 	OnGetPoiSearchListener implements OnGetPoiSearchResultListener {

		public void onGetPoiResult(PoiResult result) {
			// On null or not-found results the toast appears and the list keeps its previous rows.
			if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				doToast("未找到结果");
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				// Clears and refills the same list object, so the adapter's reference stays valid;
				// POIs without a location are skipped because a row's latLng is read when it is
				// tapped.
				datalist.clear();
				for (int i=0; i<result.getAllPoi().size(); i++) {
					if (result.getAllPoi().get(i).location != null) {
						datalist.add(new LocationObject(isLocation, result.getAllPoi().get(i).address, result.getAllPoi().get(i).city, 
								result.getAllPoi().get(i).location, result.getAllPoi().get(i).name, 
								result.getAllPoi().get(i).phoneNum, result.getAllPoi().get(i).uid));
					}
				}
				mAdapter.updateDataList(datalist);
			}
			// An ambiguous keyword leaves the list unchanged and lists the suggested cities in a
			// toast; with cities A and B the text holds "A,B," between the fixed prefix and
			// suffix.
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
				String strInfo = "在";
				for (CityInfo cityInfo : result.getSuggestCityList()) {
					strInfo += cityInfo.city;
					strInfo += ",";
				}
				strInfo += "找到结果";
				doToast(strInfo);
			}
		}

		public void onGetPoiDetailResult(PoiDetailResult result) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
				doToast("抱歉，未找到结果");
			} else {
				doToast(result.getName() + ": " + result.getAddress());
			}
		}
		
	}
	
	private class OnGetSuggestionListener implements OnGetSuggestionResultListener {

		public void onGetSuggestionResult(SuggestionResult result) {
			
		}
		
	}
	
	class LoactionAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<LocationObject> datalist;
		
		public LoactionAdapter(LayoutInflater inflater, List<LocationObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * The page always passes the list the adapter already holds, so this amounts to a redraw.
		 */
		public void updateDataList(List<LocationObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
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

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_map_location, null);
			}
			ImageView areaLogo = (ImageView) convertView.findViewById(R.id.areaLogo);
			TextView areaName = (TextView) convertView.findViewById(R.id.areaName);
			TextView areaAddress = (TextView) convertView.findViewById(R.id.areaAddress);
			LocationObject data = datalist.get(position);
			areaName.setText(data.name);
			areaAddress.setText(data.address);
			// Map mode shows the icon on every row and selects only row 0; search mode shows it
			// only on row 0, unselected. Both branches set visibility and selection, because
			// recycled rows keep the state of their last use.
			if (data.isLocation) {
				areaLogo.setVisibility(View.VISIBLE);
				areaLogo.setSelected(position == 0 ? true : false);
			} else {
				areaLogo.setSelected(false);
				areaLogo.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * One POI row; only isLocation changes after construction, when the mode switches rewrite it.
	 */
	class LocationObject {
		boolean isLocation;
		String address;
		String city;
		LatLng latLng;
		String name;
		String phoneNum;
		String uid;
		
		public LocationObject(boolean isLocation, String address, String city, LatLng latLng, String name, String phoneNum, String uid) {
			this.isLocation = isLocation;
			this.address = address;
			this.city = city;
			this.latLng = latLng;
			this.name = name;
			this.phoneNum = phoneNum;
			this.uid = uid;
		}
	}

}
