/*
 * Centers a Baidu map on a latitude and longitude passed as string extras, and asks GeoCoder for
 * the address at that point. The GeoCoder reports back to this page as its listener. Each
 * successful callback clears the map, drops one marker at the result location, moves the map there
 * and toasts the coordinates or the address. A null or failed result only shows a toast. A button
 * animates back to the passed point, and the MapView and GeoCoder follow the page's focus, pause
 * and close calls.
 */
package com.obvador.xiaomib.pages;

import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

/**
 * 地理编码搜索页面（用地址检索坐标、用坐标检索地址）
 */
public class MapGeoCoderPage extends PageSingle implements OnGetGeoCoderResultListener {
    /**
     * Created in onBuild and destroyed in onClose; its results are delivered to this page.
     */
    GeoCoder mSearch = null;	// 搜索模块
    
    BaiduMap mBaiduMap = null;
    MapView mMapView = null;
    
    ImageView resetLocation = null;
    
    @Override
    public void onBuild() {
    	super.onBuild();
    	
    	setContentView(R.layout.map_geocoder_page);

    	ImageView appBack = (ImageView)findViewById(R.id.appBack);
    	appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
    	
        // 初始化地图
        mMapView = (MapView) findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        
        // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        // The listener is registered before the request below, so the reverse result reaches
        // onGetReverseGeoCodeResult.
        mSearch.setOnGetGeoCodeResultListener(this);
        
        
        // 位置
		double latitude = Double.valueOf(getExtras().getString("latitude"));
		// Both extras must be numeric strings, because Double.valueOf throws NumberFormatException
		// otherwise, before any search starts.
		double longitude = Double.valueOf(getExtras().getString("longitude"));
        
        // Declared final so the reset listener can capture it. Reset returns to this passed point,
        // not to the geocoded location.
        final LatLng ptCenter = new LatLng(latitude, longitude);
        
        // Reverse Geo Code(地理位置反编码)
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
		
        //重置地理位置
        resetLocation = (ImageView)findViewById(R.id.resetLocation);
        resetLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 地图显示当前位置
		        MapStatus.Builder builder = new MapStatus.Builder();
		        // The map is animated rather than jumped, and the zoom is fixed at 18 each time,
		        // whatever the current zoom.
		        builder.target(ptCenter).zoom(18.0f);
		        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		});
    }
    

    
    /**
     * 地理编码的回调函数(用地址检索坐标)
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            //未检索到结果
        	doToast("抱歉，未能找到结果");
            return;
        }
        
        // Clearing first keeps a single marker on the map, even when several results arrive.
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation())
            .icon(BitmapDescriptorFactory
            .fromResource(R.drawable.ic_pio_location)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory
            .newLatLng(result.getLocation()));
        // %f prints six decimals; for example, 39.9 appears as 39.900000.
        String strInfo = String.format("纬度：%f 经度：%f",
            result.getLocation().latitude, result.getLocation().longitude);
        doToast(strInfo);
    }


	/**
     * 反地理编码的回调函数（用坐标检索地址）
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            //未检索到结果
        	doToast("抱歉，未能找到结果");
            return;
        }
        
        // Same marker handling as the forward path, but the toast shows the address instead of
        // coordinates.
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation())
            .icon(BitmapDescriptorFactory
            .fromResource(R.drawable.ic_pio_location)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory
            .newLatLng(result.getLocation()));
        //-- 地址
        doToast(result.getAddress());
    }
    
    
    /*
    *  地图系统各种生命周期
    */
    @Override
	public void onFocus() {
		// The map is resumed before super.onFocus and paused before super.onPause, so it tracks
		// the page's visibility.
		mMapView.onResume();
		
		super.onFocus();
	}
    
    @Override
	public void onPause() {
    	mMapView.onPause();
    	
		super.onPause();
	}
    
    @Override
    public void onClose() {
    	// Releases the map view and then the search module; neither field is cleared afterwards.
    	mMapView.onDestroy();
    	mSearch.destroy();
    	
    	super.onClose();
    }
}
