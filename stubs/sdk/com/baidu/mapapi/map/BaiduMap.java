// Stand-in for the Baidu map SDK: keeps the map's state (status, overlays, my-location data) without drawing it.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	public MyLocationData locationData;
	public boolean myLocationEnabled;
	public OnMapStatusChangeListener statusListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	/**
	 * Only records the flag; nothing is drawn, unlike the real map's location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	/**
	 * Applies the change at once, with no animation as the real map gives.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/** 未给出的中心或缩放保持不变；状态变化在主线程回报给监听 */
	public void setMapStatus(MapStatusUpdate update) {
		final MapStatus s = new MapStatus(update.target != null ? update.target : status.target,
				Float.isNaN(update.zoom) ? status.zoom : update.zoom);
		status = s;
		handler.post(new Runnable() {
			public void run() {
				OnMapStatusChangeListener l = statusListener;
				if (l != null) {
					l.onMapStatusChangeStart(s);
					l.onMapStatusChange(s);
					l.onMapStatusChangeFinish(s);
				}
			}
		});
	}

	public void clear() {
		overlays.clear();
	}

	public Overlay addOverlay(OverlayOptions options) {
		overlays.add(options);
		return new Overlay();
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}
}
