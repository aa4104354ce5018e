// Stand-in for the Baidu search SDK: reverse geocoding through the place service (POST /reverse).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceService;
import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONObject;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the Baidu SDK, which asks Baidu's servers, this stub sends the point to the place
	 * service at the baidu.place.url system property, or a local port by default.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		JSONObject body = new JSONObject();
		try {
			body.put("lat", option.location.latitude);
			body.put("lng", option.location.longitude);
		} catch (Exception e) {
			body = null; // 没有位置：请求按失败回报
		}
		PlaceService.post("/reverse", body, new PlaceService.Reply() {
			public void onReply(JSONObject json) {
				ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				try {
					result.setAddress(json.getString("address"));
					result.setLocation(new LatLng(json.getDouble("lat"), json.getDouble("lng")));
				} catch (Exception e) {
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				}
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
