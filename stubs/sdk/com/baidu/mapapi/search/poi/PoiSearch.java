// Stand-in for the Baidu search SDK: place search through the place service (POST /nearby, /city).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PlaceService;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** 释放：之后的结果不再交给监听者 */
	public void destroy() {
		listener = null;
	}

	/**
	 * Unlike the Baidu SDK, which searches on Baidu's servers, both searches here go to the place
	 * service, whose base URL the baidu.place.url system property can set.
	 */
	public boolean searchInCity(PoiCitySearchOption option) {
		JSONObject body = new JSONObject();
		try {
			body.put("city", option.city);
			body.put("keyword", option.keyword);
		} catch (Exception e) {
			body = null;
		}
		search("/city", body);
		return true;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		JSONObject body = new JSONObject();
		try {
			body.put("lat", option.location.latitude);
			body.put("lng", option.location.longitude);
			body.put("radius", option.radius);
			body.put("keyword", option.keyword);
		} catch (Exception e) {
			body = null; // 没有位置：请求按失败回报
		}
		search("/nearby", body);
		return true;
	}

	private void search(String path, JSONObject body) {
		PlaceService.post(path, body, new PlaceService.Reply() {
			public void onReply(JSONObject json) {
				PoiResult result = new PoiResult();
				result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				try {
					List<PoiInfo> pois = new ArrayList<PoiInfo>();
					JSONArray array = json.getJSONArray("pois");
					for (int i = 0; i < array.length(); i++) {
						JSONObject p = array.getJSONObject(i);
						PoiInfo poi = new PoiInfo();
						poi.name = p.optString("name", null);
						poi.uid = p.optString("uid", null);
						poi.address = p.optString("address", null);
						poi.city = p.optString("city", null);
						poi.phoneNum = p.optString("phoneNum", null);
						if (p.has("lat") && p.has("lng")) {
							poi.location = new LatLng(p.getDouble("lat"), p.getDouble("lng"));
						}
						pois.add(poi);
					}
					List<CityInfo> cities = new ArrayList<CityInfo>();
					array = json.optJSONArray("cities");
					for (int i = 0; array != null && i < array.length(); i++) {
						CityInfo city = new CityInfo();
						city.city = array.getString(i);
						cities.add(city);
					}
					result.setAllPoi(pois);
					result.setSuggestCityList(cities);
					if (!pois.isEmpty()) {
						result.error = SearchResult.ERRORNO.NO_ERROR;
					} else if (!cities.isEmpty()) {
						result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}
}
