// Stand-in for the Baidu search SDK: places found, or the cities to choose from for an ambiguous keyword.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {
	private List<PoiInfo> allPoi = new ArrayList<PoiInfo>();
	private List<CityInfo> suggestCityList = new ArrayList<CityInfo>();

	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}

	public void setAllPoi(List<PoiInfo> allPoi) {
		this.allPoi = allPoi;
	}

	public List<CityInfo> getSuggestCityList() {
		return suggestCityList;
	}

	public void setSuggestCityList(List<CityInfo> suggestCityList) {
		this.suggestCityList = suggestCityList;
	}
}
